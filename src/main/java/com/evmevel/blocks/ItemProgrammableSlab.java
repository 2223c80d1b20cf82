/*
 * Lets the programmable slab item merge into an existing slab of its own block, turning that cell
 * into the full programmable block while keeping the slab's facing and tile data; any other use
 * places normally. func_180614_a sends use on a slab's open face, or on a face whose neighbouring
 * cell holds such a slab, into combine(), and func_179222_a repeats the same test so the two
 * agree.
 */
package com.evmevel.blocks;

import com.evmevel.tiles.TileEntityAnimatedScreenSelector;

import net.minecraft.block.Block;
import net.minecraft.block.BlockSlab;
import net.minecraft.block.SoundType;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public final class ItemProgrammableSlab extends ItemBlock {

    public ItemProgrammableSlab(Block slab) {
        super(slab);
    }

    @Override
    public EnumActionResult func_180614_a(EntityPlayer player, World world, BlockPos pos,
            EnumHand hand, EnumFacing side, float x, float y, float z) {
        IBlockState state = world.func_180495_p(pos);
        if (state.func_177230_c() == field_150939_a) {
            boolean upper = state.func_177229_b(BlockProgrammableSlab.HALF)
                    == BlockSlab.EnumBlockHalf.TOP;
            // A top slab merges only when its underside is clicked and a bottom slab only when its
            // top is, since that face borders the empty half.
            if (side == (upper ? EnumFacing.DOWN : EnumFacing.UP)) {
                return combine(player, world, pos, hand, side);
            }
        }
        // Otherwise the cell across the clicked face is tried; that slab's half is not checked,
        // and the original side is passed on.
        BlockPos adjacent = pos.func_177972_a(side);
        if (world.func_180495_p(adjacent).func_177230_c() == field_150939_a) {
            return combine(player, world, adjacent, hand, side);
        }
        return super.func_180614_a(player, world, pos, hand, side, x, y, z);
    }

    private EnumActionResult combine(EntityPlayer player, World world, BlockPos pos,
            EnumHand hand, EnumFacing side) {
        ItemStack stack = player.func_184586_b(hand);
        if (stack.func_190926_b()
                || !player.func_175151_a(pos, side, stack)
                || !world.func_175660_a(player, pos)
                || !world.func_72855_b(new AxisAlignedBB(pos))) {
            return EnumActionResult.FAIL;
        }
        TileEntity raw = world.func_175625_s(pos);
        if (!(raw instanceof TileEntityAnimatedScreenSelector)) {
            return EnumActionResult.FAIL;
        }
        // Tile data is written out before the block changes because setting the new state replaces
        // the tile entity at pos; it is then loaded into the new one fetched afterwards.
        NBTTagCompound saved = raw.func_189515_b(new NBTTagCompound());
        IBlockState full = ModBlocks.PROGRAMMABLE_BLOCK.func_176223_P().func_177226_a(
                BlockAnimatedScreenSelector.FACING,
                world.func_180495_p(pos).func_177229_b(BlockAnimatedScreenSelector.FACING));
        if (!world.func_180501_a(pos, full, 3)) {
            return EnumActionResult.FAIL;
        }
        raw = world.func_175625_s(pos);
        if (raw != null) {
            raw.func_145839_a(saved);
            raw.func_70296_d();
        }
        world.func_184138_a(pos, full, full, 3);
        SoundType sound = full.func_177230_c().getSoundType(full, world, pos, player);
        // Volume is moved halfway toward 1 and pitch is lowered: a sound type with volume 1.0 and
        // pitch 1.0 plays at 1.0 and 0.8.
        world.func_184133_a(player, pos, sound.func_185841_e(), SoundCategory.BLOCKS,
                (sound.func_185843_a() + 1.0F) / 2.0F, sound.func_185847_b() * 0.8F);
        // One item is taken from the held stack unless the player's capability flag is set.
        if (!player.field_71075_bZ.field_75098_d) {
            stack.func_190918_g(1);
        }
        return EnumActionResult.SUCCESS;
    }

    /**
     * Returns true wherever func_180614_a would route use into combine(), and otherwise defers to
     * the superclass.
     */
    @Override
    public boolean func_179222_a(World world, BlockPos pos, EnumFacing side, EntityPlayer player,
            ItemStack stack) {
        IBlockState state = world.func_180495_p(pos);
        if (state.func_177230_c() == field_150939_a) {
            EnumFacing target = state.func_177229_b(BlockProgrammableSlab.HALF)
                    == BlockSlab.EnumBlockHalf.TOP ? EnumFacing.DOWN : EnumFacing.UP;
            if (side == target) {
                return true;
            }
        }
        return world.func_180495_p(pos.func_177972_a(side)).func_177230_c() == field_150939_a
                || super.func_179222_a(world, pos, side, player, stack);
    }
}
