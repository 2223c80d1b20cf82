/*
 * Builds an unattached tile entity for a block state from saved data, refusing any mismatch in
 * identity. The tag must hold id, x, y and z with the expected tag types, and the target position
 * must be loaded. The block's own factory must produce a tile whose registered id equals the saved
 * id. The tile must still report the same world and position after loading.
 */
package com.evmevel.copier;

import net.minecraft.block.state.IBlockState;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

/** Creates the one physical tile identity permitted for a prepared foreign block state. */
public final class PhysicalTileFactory {
    private PhysicalTileFactory() {}

    public static TileEntity create(WorldServer world, IBlockState state, NBTTagCompound saved) {
        if (world == null || state == null || saved == null || !saved.func_150297_b("id", 8) ||
                !saved.func_150297_b("x", 3) || !saved.func_150297_b("y", 3) ||
                !saved.func_150297_b("z", 3)) throw new IllegalArgumentException("Missing physical tile identity");
        BlockPos pos = new BlockPos(saved.func_74762_e("x"), saved.func_74762_e("y"),
                saved.func_74762_e("z"));
        if (!world.func_175668_a(pos, false)) throw new IllegalArgumentException("Load the physical tile target first");
        // The tile comes from the block state's own factory, never from the saved id, so the id
        // only confirms it.
        TileEntity tile = state.func_177230_c().createTileEntity(world, state);
        if (tile == null) throw new IllegalArgumentException("Missing physical block tile factory");
        ResourceLocation registered = TileEntity.func_190559_a(tile.getClass());
        if (registered == null || !registered.toString().equals(saved.func_74779_i("id")))
            throw new IllegalArgumentException("Physical tile identity does not match its block factory");
        tile.func_145834_a(world);
        tile.func_174878_a(pos);
        tile.func_145839_a(saved.func_74737_b());
        // Saved data that moved the tile or changed its world during loading is rejected, since
        // callers install it at the prepared position.
        if (tile.func_145831_w() != world || !tile.func_174877_v().equals(pos))
            throw new IllegalArgumentException("Physical tile changed its prepared context");
        return tile;
    }
}
