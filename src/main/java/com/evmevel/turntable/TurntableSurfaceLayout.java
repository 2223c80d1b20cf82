/*
 * Narrows SquareLayout to a turntable type. scan and read build the generic layout and rewrap its
 * cells and normal. reversed keeps the same cells with the opposite normal. Snapshots hold this
 * type, so each way of building one passes through these wrappers.
 */
package com.evmevel.turntable;

import com.evmevel.surface.SquareLayout;

import java.util.Collection;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public final class TurntableSurfaceLayout extends SquareLayout {
    private TurntableSurfaceLayout(Collection<BlockPos> cells, EnumFacing normal) { super(cells, normal); }

    @Override public TurntableSurfaceLayout reversed() {
        return new TurntableSurfaceLayout(cells, normal.func_176734_d());
    }
    public static TurntableSurfaceLayout scan(World world, BlockPos seed) {
        SquareLayout source = SquareLayout.scan(world, seed);
        return new TurntableSurfaceLayout(source.cells, source.normal);
    }
    public static TurntableSurfaceLayout read(NBTTagCompound nbt) {
        SquareLayout source = SquareLayout.read(nbt);
        return new TurntableSurfaceLayout(source.cells, source.normal);
    }
}
