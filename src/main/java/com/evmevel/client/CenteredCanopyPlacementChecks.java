/*
 * Runs placement checks for a two-by-one canopy block: for each horizontal facing it clears a box
 * around a fixed click cell and takes the item's three-cell footprint. It then checks two refusals
 * of the third cell: first a placed block sits in it, then it is empty but denied to a fixture
 * player whose edit check reads a shared set. Each refusal must return FAIL, keep both items and
 * leave no partial canopy. The first unmet expectation throws; otherwise a pass line is printed.
 */
package com.evmevel.client;

import com.mojang.authlib.GameProfile;
import com.evmevel.blocks.BlockCanopy;
import com.evmevel.canopy.LargeCanopyOwnership;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.server.management.PlayerInteractionManager;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;

/** For each cardinal facing, placement refuses an obstructed or protected third cell without partial placement. */
final class CenteredCanopyPlacementChecks {
    /**
     * The box cleared on each pass spans four cells around this cell horizontally, one below and
     * three above.
     */
    private static final BlockPos CLICKED = new BlockPos(8, 100, 8);

    /**
     * Every check goes through this method, so the first false value stops the whole run.
     */
    private static void require(boolean value, String what) {
        if (!value) throw new IllegalStateException("centered canopy: " + what);
    }

    /**
     * The world must be a WorldServer, or the cast throws ClassCastException.
     */
    static void check(World real) {
        WorldServer world = (WorldServer) real;
        BlockCanopy block = (BlockCanopy) Block.func_149684_b("evmevel:space_visor_2x1");
        for (EnumFacing facing : EnumFacing.field_176754_o) {
            // Clearing on each pass stops the previous facing's blocks from affecting this one.
            for (BlockPos pos : BlockPos.func_177980_a(CLICKED.func_177982_a(-4, -1, -4), CLICKED.func_177982_a(4, 3, 4))) world.func_175698_g(pos);
            BlockPos anchor = block.placementAnchor(CLICKED, facing);
            // The third cell lies two steps from the anchor along the facing's turned direction.
            BlockPos third = anchor.func_177967_a(facing.func_176746_e(), 2);
            // The set starts empty, so the first phase tests only the physical block.
            Set<BlockPos> denied = new HashSet<>();
            EntityPlayerMP player = new EntityPlayerMP(world.func_73046_m(), world, new GameProfile(UUID.randomUUID(), "CanopyFixture"), new PlayerInteractionManager(world)) {
                @Override
                public boolean func_175151_a(BlockPos pos, EnumFacing side, ItemStack stack) {
                    return !denied.contains(pos);
                }
            };
            player.field_70177_z = facing.func_185119_l();
            // A stack of two makes any consumed item show as a count change.
            player.func_184611_a(net.minecraft.util.EnumHand.MAIN_HAND, new ItemStack(block, 2));
            List<BlockPos> cells = LargeCanopyOwnership.itemCells(block, anchor, facing, player.func_184614_ca());
            require(cells.size() == 3 && cells.contains(third), "preflight includes third reserved cell");
            // The block below the click cell gives the use call a face to click.
            world.func_180501_a(CLICKED.func_177977_b(), Blocks.field_150348_b.func_176223_P(), 2);
            world.func_180501_a(third, Blocks.field_150348_b.func_176223_P(), 2);
            require(!LargeCanopyOwnership.fitsItem(block, world, anchor, facing, player.func_184614_ca()), "third-cell obstruction rejected");
            require(player.func_184614_ca().func_77973_b().func_180614_a(player, world, CLICKED.func_177977_b(), net.minecraft.util.EnumHand.MAIN_HAND, EnumFacing.UP, .5f, 1, .5f) == net.minecraft.util.EnumActionResult.FAIL, "item refuses blocked third cell");
            require(world.func_180495_p(third).func_177230_c() == Blocks.field_150348_b && player.func_184614_ca().func_190916_E() == 2, "obstruction and item count preserved");
            for (BlockPos pos : cells) if (!pos.equals(third)) require(world.func_175623_d(pos), "blocked placement leaves no partial canopy");
            // Emptying the cell and denying it leaves only permission to block placement.
            world.func_175698_g(third); denied.add(third);
            require(LargeCanopyOwnership.fitsItem(block, world, anchor, facing, player.func_184614_ca()), "permission fixture is physically clear");
            require(player.func_184614_ca().func_77973_b().func_180614_a(player, world, CLICKED.func_177977_b(), net.minecraft.util.EnumHand.MAIN_HAND, EnumFacing.UP, .5f, 1, .5f) == net.minecraft.util.EnumActionResult.FAIL, "item refuses protected third cell");
            // The whole footprint, the third cell included, must stay empty.
            for (BlockPos pos : cells) require(world.func_175623_d(pos), "permission denial leaves entire footprint untouched");
            require(player.func_184614_ca().func_190916_E() == 2, "permission denial does not consume item");
        }
        System.out.println("[evmevel][reprolab] centered-canopy-preflight PASS third-cell-obstruction third-cell-permission facings=4 no-partial-placement");
    }
}
