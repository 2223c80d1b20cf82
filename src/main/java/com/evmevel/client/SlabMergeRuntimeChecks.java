/*
 * Checks, on the server, that using a held programmable slab item on a placed programmable slab
 * merges them into a full programmable block, and throws an IllegalStateException at the first
 * unmet expectation. run drives each case: place builds the slab and its tile settings, held gives
 * the player a two-item stack whose block-entity tag carries different values, the item is used on
 * the slab, and combined checks the resulting block, facing, stack count and tile fields. run
 * changes the player's held item and two capability flags for the test and restores them in a
 * finally block, which also clears the test position.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockAnimatedScreenSelector;
import com.evmevel.blocks.BlockProgrammableSlab;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;

import java.util.Arrays;

import net.minecraft.block.BlockSlab;
import net.minecraft.entity.item.EntityArmorStand;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

final class SlabMergeRuntimeChecks
{
    /**
     * Every failed check throws with the "Slab merge: " prefix, so run stops at the first failure
     * and never reaches its PASS line.
     */
    private static void require(boolean value, String message)
    {
        if (!value) throw new IllegalStateException("Slab merge: " + message);
    }

    /**
     * The cast assumes the placed slab state has a TileEntityAnimatedScreenSelector; the values
     * set here are the ones combined expects to survive the merge.
     */
    private static void place(WorldServer world, BlockPos pos, boolean top, EnumFacing facing)
    {
        world.func_180501_a(pos, ModBlocks.PROGRAMMABLE_SLAB.func_176223_P()
                .func_177226_a(BlockProgrammableSlab.HALF, top ? BlockSlab.EnumBlockHalf.TOP : BlockSlab.EnumBlockHalf.BOTTOM)
                .func_177226_a(BlockAnimatedScreenSelector.FACING, facing), 3);
        TileEntityAnimatedScreenSelector tile = (TileEntityAnimatedScreenSelector)world.func_175625_s(pos);
        tile.setHousingTexture(4);
        tile.setSideTexture(7);
        tile.setMainTextureLayout(2);
        tile.setFaceTextures(new com.evmevel.tiles.FaceTextures(false,
                new int[]{1, 2, 3, 4, 5, 6}));
        // combined expects stairGeometry() to read 80 after the merge.
        tile.setStairGeometry(16, 2);
    }

    /**
     * Two items let a successful merge show up as exactly one consumed, and the tag values differ
     * from those set in place so combined can tell whether the placed tile or the item won.
     */
    private static ItemStack held(net.minecraft.entity.player.EntityPlayerMP player)
    {
        ItemStack stack = new ItemStack(ModBlocks.PROGRAMMABLE_SLAB, 2);
        NBTTagCompound different = new NBTTagCompound();
        different.func_74768_a("HousingTextureVersion", 1);
        different.func_74768_a("housingTexture", 9);
        different.func_74768_a("SideTexture", 8);
        stack.func_77983_a("BlockEntityTag", different);
        player.func_184611_a(EnumHand.MAIN_HAND, stack);
        return stack;
    }

    private static void combined(WorldServer world, BlockPos pos, ItemStack stack, EnumFacing facing)
    {
        // The slab must have become the full block with its facing kept, and the stack must have
        // dropped from 2 to 1.
        require(world.func_180495_p(pos).func_177230_c() == ModBlocks.PROGRAMMABLE_BLOCK
                && world.func_180495_p(pos).func_177229_b(BlockAnimatedScreenSelector.FACING) == facing
                && stack.func_190916_E() == 1, "configured cube/facing and one consumed item");
        TileEntityAnimatedScreenSelector tile = (TileEntityAnimatedScreenSelector)world.func_175625_s(pos);
        // The face-texture flag stays false and its choices array must still come through
        // unchanged, even though it is not enabled.
        require(tile.getHousingTexture() == 4 && tile.getSideTexture() == 7
                && tile.getMainTextureLayout() == 2 && !tile.getFaceTextures().enabled
                && Arrays.equals(tile.getFaceTextures().choices(), new int[]{1, 2, 3, 4, 5, 6})
                && tile.stairGeometry() == 80, "placed settings and dormant fields retained over incoming item");
    }

    /**
     * Runs 20 cases in all: 12 direct, 6 adjacent, one edit refusal and one collision refusal.
     */
    static void run(WorldServer world, net.minecraft.entity.player.EntityPlayerMP player)
    {
        BlockPos pos = new BlockPos(304, 40, 146);
        ItemStack previous = player.func_184614_ca();
        boolean creative = player.field_71075_bZ.field_75098_d;
        boolean edit = player.field_71075_bZ.field_75099_e;
        int cases = 0;
        try
        {
            // Creative is turned off so a successful merge visibly uses up an item; the second
            // flag stays on until the refusal case clears it.
            player.field_71075_bZ.field_75098_d = false;
            player.field_71075_bZ.field_75099_e = true;
            // Each of the 6 facings is tried with both halves; the clicked face is the slab's open
            // side, DOWN for a top half and UP for a bottom half.
            for (EnumFacing facing : EnumFacing.values())
            for (boolean top : new boolean[]{false, true})
            {
                place(world, pos, top, facing);
                ItemStack stack = held(player);
                EnumFacing side = top ? EnumFacing.DOWN : EnumFacing.UP;
                require(stack.func_77973_b().func_180614_a(player, world, pos, EnumHand.MAIN_HAND, side, .5f, .5f, .5f)
                        == EnumActionResult.SUCCESS, "direct merge");
                combined(world, pos, stack, facing);
                world.func_175698_g(pos);
                cases++;
            }
            for (EnumFacing side : EnumFacing.values())
            {
                // Clicking side on the neighbour opposite to it aims at pos: for NORTH, clicked is
                // the block south of pos and its north face looks at pos.
                BlockPos clicked = pos.func_177972_a(side.func_176734_d());
                world.func_175698_g(clicked);
                // An even side index picks the top half, so both halves occur across the six
                // cases.
                place(world, pos, side.func_176745_a() % 2 == 0, EnumFacing.EAST);
                ItemStack stack = held(player);
                require(stack.func_77973_b().func_180614_a(player, world, clicked, EnumHand.MAIN_HAND, side, .5f, .5f, .5f)
                        == EnumActionResult.SUCCESS, "adjacent merge independent of target half/face");
                combined(world, pos, stack, EnumFacing.EAST);
                world.func_175698_g(pos);
                cases++;
            }

            // Both refusal cases reuse this bottom-half slab and stack; the flag is cleared only
            // after held, so only the use is affected.
            place(world, pos, false, EnumFacing.NORTH);
            ItemStack stack = held(player);
            player.field_71075_bZ.field_75099_e = false;
            require(stack.func_77973_b().func_180614_a(player, world, pos, EnumHand.MAIN_HAND, EnumFacing.UP, .5f, .5f, .5f)
                    == EnumActionResult.FAIL && stack.func_190916_E() == 2
                    && world.func_180495_p(pos).func_177230_c() == ModBlocks.PROGRAMMABLE_SLAB,
                    "denied merge has no ownership change");
            // Turning the flag back on leaves the occupying entity as the only reason for the next
            // refusal.
            player.field_71075_bZ.field_75099_e = true; cases++;

            // The stand sits in the centre of pos, inside the full cube a merge would create; the
            // inner finally removes it even when the check throws.
            EntityArmorStand occupant = new EntityArmorStand(world, pos.func_177958_n()+0.5, pos.func_177956_o()+0.5,
                    pos.func_177952_p()+0.5);
            occupant.field_70156_m = true;
            require(world.func_72838_d(occupant), "collision fixture spawn");
            try
            {
                require(stack.func_77973_b().func_180614_a(player, world, pos, EnumHand.MAIN_HAND, EnumFacing.UP, .5f, .5f, .5f)
                        == EnumActionResult.FAIL && stack.func_190916_E() == 2
                        && world.func_180495_p(pos).func_177230_c() == ModBlocks.PROGRAMMABLE_SLAB,
                        "occupied full cube refuses without consumption");
            }
            finally { occupant.func_70106_y(); }
            cases++;
        }
        finally
        {
            // Runs whether or not a check failed, putting back the held item and both flags saved
            // at the start.
            world.func_175698_g(pos);
            player.func_184611_a(EnumHand.MAIN_HAND, previous);
            player.field_71075_bZ.field_75098_d = creative;
            player.field_71075_bZ.field_75099_e = edit;
        }
        System.out.println("[evmevel][reprolab] slab-merge-policy PASS serverItemUseCases="
                + cases + " both halves/all6facings/direct+adjacent, placed+dormant settings, survival flag consumption, edit/collision refusal");
    }

    private SlabMergeRuntimeChecks() {}
}
