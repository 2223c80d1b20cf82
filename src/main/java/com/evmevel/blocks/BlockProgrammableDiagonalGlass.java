/*
 * Glass variant of the diagonal programmable wall: it lets light through, sounds like glass and
 * reports the translucent layer. Right-clicks go first to GlassVehicleDisplayHit and fall back to
 * wall behaviour only when that returns false.
 */
package com.evmevel.blocks;

import com.evmevel.tiles.TileEntityAnimatedScreenSelector;

import net.minecraft.block.SoundType;
import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.BlockRenderLayer;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/** Translucent diagonal glass wall. */
public final class BlockProgrammableDiagonalGlass extends BlockProgrammableWall {
    public BlockProgrammableDiagonalGlass() {
        super("programmable_diagonal_glass", Shape.DIAGONAL, Material.field_151592_s);
        func_149713_g(0);
        func_149711_c(0.5F);
        func_149752_b(2.0F);
        func_149672_a(SoundType.field_185853_f);
    }

    @Override public BlockRenderLayer func_180664_k() { return BlockRenderLayer.TRANSLUCENT; }

    @Override
    public boolean func_180639_a(World world, BlockPos pos, IBlockState state, EntityPlayer player,
            EnumHand hand, EnumFacing side, float x, float y, float z) {
        return GlassVehicleDisplayHit.use(world, pos, state, player, hand)
                || super.func_180639_a(world, pos, state, player, hand, side, x, y, z);
    }

    /**
     * Accepted in the solid layer as well as the translucent layer that func_180664_k reports.
     */
    @Override
    public boolean canRenderInLayer(IBlockState state, BlockRenderLayer layer) {
        return layer == BlockRenderLayer.SOLID || layer == BlockRenderLayer.TRANSLUCENT;
    }

    /**
     * New tiles start with glass shade 0.
     */
    @Override
    public TileEntity func_149915_a(World world, int meta) {
        TileEntityAnimatedScreenSelector tile = new TileEntityAnimatedScreenSelector();
        tile.setGlassShade(0);
        return tile;
    }
}
