/*
 * Block item for gear parts that either operates an existing swing-arm landing assembly or places
 * its block normally. On use, the clicked gear tile is resolved to its loaded controller. If that
 * controller is an undeployed swing-arm landing assembly and this item's block is a foot but not a
 * track, the click goes to GearInteractions on the server and no block is placed. After a normal
 * placement, placeBlockAt copies track style and mount direction from the clicked neighbour, then
 * asks nearby gear to rebuild.
 */
package com.evmevel.gear;

import com.evmevel.gear.track.TrackTile;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/**
 * Places gear blocks. Using a foot item on an undeployed swing-arm landing
 * assembly operates the assembly instead of placing a block.
 */
public class ItemArm extends ItemBlock
{
    public ItemArm(Block block)
    {
        super(block);
    }

    @Override
    public CreativeTabs[] getCreativeTabs()
    {
        // With no creative tab assigned, an empty array keeps the item out of every tab instead of
        // falling back to the base listing.
        return func_77640_w() == null ? new CreativeTabs[0] : super.getCreativeTabs();
    }

    @Override
    public EnumActionResult func_180614_a(EntityPlayer player, World world, BlockPos pos,
                                          EnumHand hand, EnumFacing side, float hitX, float hitY, float hitZ)
    {
        // The tile is read only at a loaded position; an unloaded one gives null, and any null
        // along this chain ends in ordinary block placement.
        TileEntity bound = world.func_175667_e(pos) ? world.func_175625_s(pos) : null;
        GearTileEntity self = bound instanceof GearTileEntity ? (GearTileEntity) bound : null;
        GearTileEntity controller = self == null ? null : self.loadedController();
        // All six conditions must hold; off-hand uses, deployed assemblies, non-foot items and
        // track blocks are placed as blocks instead.
        if (hand == EnumHand.MAIN_HAND && controller != null
                && controller.isLandingAssembly() && controller.isSwingArmController()
                && !controller.fullyDeployed()
                && ArmLooseGearData.foot(func_179223_d().func_176223_P())
                && ((GearBlock) func_179223_d()).kind() != GearBlock.Kind.TRACK)
        {
            // The client only reports success, so just the server-side player runs the interaction
            // at the clicked position.
            if (!world.field_72995_K && player instanceof EntityPlayerMP)
                try
                {
                    GearInteractions.use((EntityPlayerMP) player, pos);
                }
                catch (IllegalArgumentException e)
                {
                    // Only IllegalArgumentException becomes a controller error with FAIL; other
                    // exceptions propagate.
                    controller.showError(e.getMessage());
                    return EnumActionResult.FAIL;
                }
            return EnumActionResult.SUCCESS;
        }
        return super.func_180614_a(player, world, pos, hand, side, hitX, hitY, hitZ);
    }

    @Override
    public boolean placeBlockAt(ItemStack stack, EntityPlayer player, World world, BlockPos pos,
                                EnumFacing side, float hitX, float hitY, float hitZ, IBlockState state)
    {
        if (!super.placeBlockAt(stack, player, world, pos, side, hitX, hitY, hitZ, state))
            return false;
        TileEntity placed = world.func_175625_s(pos);
        if (placed instanceof GearTileEntity)
        {
            GearTileEntity gear = (GearTileEntity) placed;
            // The neighbour behind the clicked face, seen from the new block, which is normally
            // the block the player clicked on.
            TileEntity clicked = world.func_175625_s(pos.func_177972_a(side.func_176734_d()));
            // A track placed against another track takes that track's style ordinal, unless the
            // stack carries its own TrackStyle entry under ModularGearSettings.
            if (placed instanceof TrackTile && clicked instanceof TrackTile
                    && (!stack.func_77942_o() || !stack.func_77978_p().func_74775_l("ModularGearSettings")
                        .func_150297_b("TrackStyle", 3)))
                ((TrackTile) placed).style(((TrackTile) clicked).style().ordinal());
            // Against an extender the new gear keeps that extender's mount direction; against a
            // foot it takes the opposite of the clicked side, so clicking a foot's top (side UP)
            // gives DOWN; otherwise it uses the side.
            EnumFacing mountSide = clicked instanceof GearTileEntity
                    && GearAssembly.isExtender(world.func_180495_p(pos.func_177972_a(side.func_176734_d())))
                    ? ((GearTileEntity) clicked).mountDirection()
                    : GearAssembly.isFoot(world.func_180495_p(pos.func_177972_a(side.func_176734_d())))
                    ? side.func_176734_d() : side;
            // Extenders from stacks without an ArmRecovery compound take the computed side;
            // anything else only copies a clicked gear's mount direction and keeps its own when no
            // gear was clicked.
            if (GearAssembly.isExtender(state)
                    && (!stack.func_77942_o() || !stack.func_77978_p().func_150297_b("ArmRecovery", 10)))
                gear.setMountDirection(mountSide);
            else if (clicked instanceof GearTileEntity)
                gear.setMountDirection(((GearTileEntity) clicked).mountDirection());
            // Runs after the mount direction is set, so the rebuild sees it.
            GearTileEntity.requestNearbyRebuild(world, pos);
        }
        return true;
    }
}
