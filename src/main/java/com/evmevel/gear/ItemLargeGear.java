/*
 * Item for multi-block large gears that checks the whole footprint before placing and undoes the
 * placement if it throws. A use on the top or bottom of an existing large gear is first moved to
 * that gear's component root, then handled by ItemArm. placeBlockAt walks the width-by-width
 * footprint and refuses at the first unsuitable slot. It snapshots each slot, delegates to
 * ItemArm.placeBlockAt, and restores the snapshots when a runtime exception escapes.
 */
package com.evmevel.gear;

import com.evmevel.EvmeVel;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.common.util.BlockSnapshot;

/**
 * Places a large gear only when every component position is loaded,
 * replaceable and editable by the player; rolls back if placement fails.
 */
public final class ItemLargeGear extends ItemArm
{
    public ItemLargeGear(LargeGearBlock block)
    {
        super(block);
    }

    @Override
    public EnumActionResult func_180614_a(EntityPlayer player, World world, BlockPos pos,
                                          EnumHand hand, EnumFacing side, float hitX,
                                          float hitY, float hitZ)
    {
        IBlockState target = world.func_180495_p(pos);
        // Only vertical faces are redirected, so a stacked gear lines up with the whole gear
        // rather than the clicked component.
        if (side.func_176740_k() == EnumFacing.Axis.Y
                && target.func_177230_c() instanceof LargeGearBlock)
            pos = ((LargeGearBlock) target.func_177230_c()).componentRoot(world, pos, target);
        return super.func_180614_a(player, world, pos, hand, side, hitX, hitY, hitZ);
    }

    @Override
    public boolean placeBlockAt(ItemStack stack, EntityPlayer player, World world, BlockPos pos,
                                EnumFacing side, float hitX, float hitY, float hitZ, IBlockState state)
    {
        EnumFacing facing = state.func_177229_b(GearBlock.FACING);
        List<BlockSnapshot> before = new ArrayList<BlockSnapshot>();
        // Each index packs a column in bit 0 and a row in the higher bits; with width 2, indices 0
        // to 3 give (0,0), (1,0), (0,1), (1,1).
        for (int index = 0; index < ((LargeGearBlock) this.field_150939_a).width()
                * ((LargeGearBlock) this.field_150939_a).width(); ++index)
        {
            BlockPos slot = pos.func_177971_a(ArmFootComponentFrame.offset(
                    ArmFootComponentFrame.placement(), facing, index & 1, index >> 1));
            // Loading is tested first so no block is read at an unloaded slot; any failing slot
            // returns false before anything in the world changes.
            if (!GearAssembly.loaded(world, slot)
                    || !world.func_180495_p(slot).func_177230_c().func_176200_f(world, slot)
                    || !player.func_175151_a(slot, side, stack) || !world.func_175660_a(player, slot))
                return false;
            // Snapshots are taken before placement so a rollback can put the original blocks back.
            before.add(BlockSnapshot.getBlockSnapshot(world, slot));
        }
        try
        {
            return super.placeBlockAt(stack, player, world, pos, side, hitX, hitY, hitZ, state);
        }
        catch (RuntimeException failure)
        {
            // A successful rollback reports no placement; if rollback fails the placed blocks
            // remain, so the exception is logged and true is returned instead of rethrowing.
            if (LargeGearBlock.restorePlacement((LargeGearBlock) this.field_150939_a, world, before))
                return false;
            EvmeVel.logger.warn(
                    "Large landing gear placement retained after failed rollback", failure);
            return true;
        }
    }
}
