/*
 * Gets carried tiles ready for client renderers that expect state those tiles normally build for
 * themselves in a world. For each tile in a vehicle view it sets a Mekanism tank's previous fill
 * scale, hands the tile to the Thermal fluiduct helper, and links each Galacticraft screen to a
 * shared drawer owned by the screen group's corner tile. The screen work runs only when the root
 * world at the bottom of any chain of vehicle views is a client world, and a drawer that is
 * already set is left alone.
 */
package com.evmevel.client;

import com.evmevel.vehicle.VehicleWorld;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.fluids.IFluidTank;

/** Adapts foreign block tiles to the external client-only renderers they query. */
public final class ForeignBuildingVisuals {
    private static final String SCREEN =
        "micdoodle8.mods.galacticraft.core.tile.TileEntityScreen";
    /**
     * Cached from the first screen tile seen; it is only read from tiles whose class name equals
     * SCREEN.
     */
    private static Field screenField;

    public static void prepare(VehicleWorld view) {
        World parent = view.parent;
        while (parent instanceof VehicleWorld) parent = ((VehicleWorld) parent).parent;
        if (!parent.field_72995_K) return;
        for (TileEntity tile : view.tiles.values()) {
            prepareTank(tile);
            ThermalFluiductVisuals.prepare(view, tile);
            if (!tile.getClass().getName().equals(SCREEN)) continue;
            try {
                if (screenField == null) screenField = tile.getClass().getField("screen");
                if (screenField.get(tile) != null) continue;

                NBTTagCompound data = tile.func_189515_b(new NBTTagCompound());
                int left = data.func_74762_e("connectionsLeft");
                int right = data.func_74762_e("connectionsRight");
                int up = data.func_74762_e("connectionsUp");
                int down = data.func_74762_e("connectionsDown");
                EnumFacing facing = EnumFacing.func_82600_a(tile.func_145832_p());
                EnumFacing side = facing.func_176740_k().func_176722_c()
                    ? facing.func_176735_f() : EnumFacing.WEST;
                // The corner is reached by moving left steps along the side direction and down
                // steps downward; for the screen at x=1,y=1 in a 2 by 2 group, that is one step
                // sideways and one down.
                BlockPos root = tile.func_174877_v().func_177967_a(side, left).func_177979_c(down);
                TileEntity owner = view.func_175625_s(root);
                // If the corner is not a loaded screen, the tile acts as its own owner and the
                // group is drawn from this tile alone.
                if (owner == null || !owner.getClass().getName().equals(SCREEN)) owner = tile;

                Field screen = screenField;
                Object draw = screen.get(owner);
                // A 2 by 2 group gives width 1+1+0=2 and height 1+0+1=2 from any of its tiles.
                float width = 1 + left + right;
                float height = 1 + up + down;
                // A new drawer is built when the owner has none or its check rejects the current
                // width and height.
                if (draw == null || !(Boolean) draw.getClass().getMethod("check", float.class,
                        float.class).invoke(draw, width, height)) {
                    Class<?> type = screen.getType();
                    Constructor<?> found = null;
                    // Picks the first public constructor taking (float, float, owner type), so it
                    // does not depend on the exact owner class.
                    for (Constructor<?> c : type.getConstructors()) {
                        if (c.getParameterCount() == 3 && c.getParameterTypes()[0] == float.class
                            && c.getParameterTypes()[1] == float.class
                            && c.getParameterTypes()[2].isInstance(owner)) {
                            found = c;
                            break;
                        }
                    }
                    if (found == null) throw new IllegalStateException(
                        "Unsupported Galacticraft screen constructor");
                    draw = found.newInstance(width, height, owner);
                    screen.set(owner, draw);
                    // The corner's own place in the rectangle; later tiles with a drawer are skipped.
                    owner.getClass().getField("screenOffsetx").setInt(owner, 0);
                    owner.getClass().getField("screenOffsetz").setInt(owner, up + down);
                }
                // Each tile shares the owner's drawer; its offsets are left and up, so the
                // top-right screen of a 2 by 2 group gets x 1, z 0.
                screen.set(tile, draw);
                tile.getClass().getField("screenOffsetx").setInt(tile, left);
                tile.getClass().getField("screenOffsetz").setInt(tile, up);
            } catch (ReflectiveOperationException failure) {
                throw new IllegalStateException("Cannot initialize carried Galacticraft display",
                    failure);
            }
        }
    }

    /**
     * Makes the carried tank's previous scale equal its current fill fraction, clamped to 0..1;
     * 4000 of 16000 gives .25, and a capacity of zero or less gives 0.
     */
    private static void prepareTank(TileEntity tile) {
        if (!tile.getClass().getName().equals("mekanism.common.tile.TileEntityFluidTank")) return;
        try {
            IFluidTank tank = (IFluidTank) tile.getClass().getField("fluidTank").get(tile);
            float scale = tank.getCapacity() <= 0 ? 0 : Math.min(1,
                Math.max(0, (float) tank.getFluidAmount() / tank.getCapacity()));
            tile.getClass().getField("prevScale").setFloat(tile, scale);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Cannot initialize carried Mekanism tank", failure);
        }
    }

    private ForeignBuildingVisuals() {}
}
