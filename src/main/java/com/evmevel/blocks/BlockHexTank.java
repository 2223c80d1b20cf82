/*
 * Hexagonal fuel tank block whose tile entity is a TileEntityHexTank. Its two world-change hooks
 * invalidate HexTankGroups for the whole world, and its redstone level comes from
 * StorageChannelOutput reading that tile entity. A right-click first tries a Forge fluid transfer
 * with the held item, then falls back to opening a GUI.
 */
package com.evmevel.blocks;

import com.evmevel.EvmeVel;
import com.evmevel.redstone.StorageChannelOutput;
import com.evmevel.tiles.HexTankGroups;
import com.evmevel.tiles.TileEntityHexTank;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;
import net.minecraftforge.fluids.FluidUtil;

/**
 * Hexagonal fuel tank block.
 *
 * <p>Invalidates {@link com.evmevel.tiles.HexTankGroups} caches on placement and break.
 *
 * @see com.evmevel.tiles.TileEntityHexTank
 * @see com.evmevel.tiles.HexTankGroups
 */
public final class BlockHexTank extends BlockAnimatedScreenSelector {

    public BlockHexTank() {
        super("hexagonal_fuel_tank");
    }

    @Override
    public void func_176213_c(World world, BlockPos pos, IBlockState state) {
        super.func_176213_c(world, pos, state);
        // Invalidation runs after the superclass handling, so the block is already in place.
        HexTankGroups.invalidate(world);
    }

    @Override
    public void func_180663_b(World world, BlockPos pos, IBlockState state) {
        // Here invalidation runs before the superclass handling, the reverse of the hook above.
        HexTankGroups.invalidate(world);
        super.func_180663_b(world, pos, state);
    }

    @Override
    public TileEntity func_149915_a(World world, int meta) {
        return new TileEntityHexTank();
    }

    public boolean func_149662_c(IBlockState state) {
        return false;
    }

    @Override
    public boolean func_149686_d(IBlockState state) {
        return false;
    }

    @Override
    public boolean func_149744_f(IBlockState state) {
        return true;
    }

    @Override
    public int func_180656_a(IBlockState state, IBlockAccess world, BlockPos pos, EnumFacing side) {
        // The side is ignored, so every face reports the same level taken from this position's
        // tile entity.
        return StorageChannelOutput.localLevel(world.func_175625_s(pos));
    }

    /**
     * Uses the clicked face as the block's facing.
     */
    @Override
    protected EnumFacing placementFacing(World world, BlockPos pos,
                                         EnumFacing clicked, EntityLivingBase placer) {
        // The placer's orientation is ignored, so the block faces whichever face was clicked.
        return clicked;
    }

    @Override
    public boolean func_180639_a(World world, BlockPos pos, IBlockState state, EntityPlayer player,
            EnumHand hand, EnumFacing side, float x, float y, float z) {
        TileEntity raw = world.func_175625_s(pos);
        if (!(raw instanceof TileEntityHexTank)) {
            return false;
        }

        ItemStack stack = player.func_184586_b(hand);
        // Returning false leaves an item-block click unhandled, so the tank never takes it as a
        // fluid or GUI action.
        if (stack.func_77973_b() instanceof ItemBlock) {
            return false;
        }

        // The cast depends on the instanceof check above; true means a fluid transfer took place.
        if (FluidUtil.interactWithFluidHandler(player, hand, (TileEntityHexTank) raw)) {
            return true;
        }

        if (!world.field_72995_K) {
            player.openGui(EvmeVel.instance, 21,
                    world, pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p());
        }
        // True is returned on both sides, so the click counts as handled even where no GUI is
        // opened.
        return true;
    }
}
