/*
 * Tests pilot seats and seat-backrest canopies in a live world, and require throws
 * IllegalStateException at the first failed check. It first finds one wheeled telescopic landing
 * gear. Then, for each canopy block that supports a seat backrest, each span, each facing in
 * EnumFacing.field_176754_o and both placement orders, it clears a box around (400, 112, 400) and
 * places the seat and canopy. It checks anchoring, joined width and collision heights, boards the
 * seat, builds and scans a grounded vehicle, then removes the canopy and checks that the seat's
 * upper reservation comes back.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockCanopy;
import com.evmevel.blocks.BlockNonWheeledLandingGear;
import com.evmevel.blocks.BlockPilotSeat;
import com.evmevel.blocks.BlockTelescopicLandingGear;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.entity.EntityChairSeat;
import com.evmevel.tiles.TileEntityCanopy;
import com.evmevel.tiles.TileEntityLandingGear;
import com.evmevel.tiles.TileEntityPilotSeat;
import com.evmevel.vehicle.VehicleScan;
import com.evmevel.vehicle.VehicleStructure;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/** Runtime checks for placing pilot seats and canopies together in either order, boarding and scanning. */
final class PilotCanopyRuntimeChecks {
    private static void require(boolean condition, String detail) {
        if (!condition) throw new IllegalStateException("pilot canopy: " + detail);
    }

    static void run(World world, EntityPlayerMP player) {
        BlockPilotSeat seat = (BlockPilotSeat) ModBlocks.PILOT_SEAT;
        BlockTelescopicLandingGear gear = null;
        // The first registry match that is not a BlockNonWheeledLandingGear is used, so registry
        // order decides which gear is picked.
        for (Block block : Block.field_149771_c) if (block instanceof BlockTelescopicLandingGear
                && !(block instanceof BlockNonWheeledLandingGear)) { gear = (BlockTelescopicLandingGear) block; break; }
        require(gear != null, "registered landing gear");
        int cases = 0;
        for (Block block : Block.field_149771_c) {
            if (!(block instanceof BlockCanopy)) continue;
            BlockCanopy candidate = (BlockCanopy) block;
            if (!candidate.supportsSeatBackrest()) continue;
            // Only opening canopies of width 1 are joined side by side, in rows of 1, 3 and 9. All
            // other canopies test span 1 only.
            for (int span : candidate.opening() && candidate.width == 1 ? new int[] {1, 3, 9} : new int[] {1}) for (EnumFacing facing : EnumFacing.field_176754_o)
            for (boolean seatFirst : new boolean[] {false, true}) {
                BlockPos origin = new BlockPos(400, 112, 400);
                // The seat goes under the middle of the row, length - 1 cells back from the front
                // anchor and one level down, so the cell above it is shared with the canopy. width
                // × span / 2 is integer division: with width 1, span 3 shifts by 1 and span 9 by
                // 4, which is the middle part because the parts are laid out in the same
                // direction.
                BlockPos seatPos = origin.func_177967_a(facing.func_176746_e(), candidate.width * span / 2)
                        .func_177967_a(facing.func_176734_d(), candidate.length - 1).func_177977_b();
                // Clears x and z 392–408 and y 109–116. That range reaches the gear two levels
                // below the seat, at y 109, so every case starts from an empty box.
                for (BlockPos clear : BlockPos.func_177980_a(origin.func_177982_a(-8, -3, -8), origin.func_177982_a(8, 4, 8)))
                    world.func_175698_g(clear);
                player.func_70107_b(origin.func_177958_n() + 6, origin.func_177956_o() + 2, origin.func_177952_p() + 6);
                IBlockState seatState = seat.func_176223_P().func_177226_a(BlockPilotSeat.FACING, facing);
                if (seatFirst) {
                    // The seat is set and its placement callback run, so its reservation is
                    // already there when the canopy is checked against it.
                    world.func_180501_a(seatPos, seatState, 3);
                    seat.func_180633_a(world, seatPos, seatState, player, new ItemStack(seat));
                }
                // fits must succeed at the anchor whether or not the seat's reservation fills a
                // canopy cell.
                require(candidate.fits(world, origin, facing), "canopy fits over seat reservation " + candidate.kind + " " + seatFirst);
                IBlockState canopyState = candidate.func_176223_P().func_177226_a(BlockCanopy.FACING, facing);
                for (int part = 0; part < span; part++) {
                    BlockPos one = origin.func_177967_a(facing.func_176746_e(), part * candidate.width);
                    require(candidate.fits(world, one, facing), "joined canopy fits over seat reservation");
                    // Seat-first single canopies are placed with the player's held item by
                    // clicking the seat's upper cell. The held stack is copied first and put back
                    // afterwards.
                    if (seatFirst && span == 1) {
                        ItemStack before = player.func_184614_ca().func_77946_l();
                        player.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(candidate));
                        ItemBlock placer = (ItemBlock) player.func_184614_ca().func_77973_b();
                        // func_179222_a is the item's own placement test, and it must accept the
                        // reserved cell.
                        require(placer.func_179222_a(world, seatPos.func_177984_a(), facing, player, player.func_184614_ca()),
                                "client placement accepts seat backrest");
                        // Seat activation must pass the canopy item through whether or not the player sneaks.
                        for (boolean sneaking : new boolean[] {false, true}) {
                            player.func_70095_a(sneaking);
                            require(!seat.func_180639_a(world, seatPos.func_177984_a(), world.func_180495_p(seatPos.func_177984_a()),
                                    player, EnumHand.MAIN_HAND, facing, 0.5F, 0.5F, 0.5F),
                                    "canopy click passes seat activation");
                        }
                        player.func_70095_a(false);
                        // The server-side interaction must report SUCCESS. Where the canopy lands
                        // is checked against origin below.
                        require(player.field_71134_c.func_187251_a(player, world, player.func_184614_ca(), EnumHand.MAIN_HAND,
                                seatPos.func_177984_a(), facing, 0.5F, 0.5F, 0.5F) == EnumActionResult.SUCCESS,
                                "normal server interaction places canopy over seat");
                        player.func_184611_a(EnumHand.MAIN_HAND, before);
                    } else {
                        // Every other case sets each part directly, placing part i at i × width to
                        // the side of origin, and runs the canopy's placement callback.
                        world.func_180501_a(one, canopyState, 3);
                        candidate.func_180633_a(world, one, canopyState, player, new ItemStack(candidate));
                    }
                }
                // Both paths must leave the tile at origin reporting origin as its constituent
                // position, so a click on the rear backrest cell still anchors the canopy at the
                // front.
                require(((TileEntityCanopy) world.func_175625_s(origin)).constituent().func_174877_v().equals(origin),
                        "rear backrest click places canopy at intended front anchor " + candidate.kind
                        + " facing=" + facing + " seatFirst=" + seatFirst);
                // Joined parts must merge into one owner as wide as the whole row. For example,
                // width 1 with span 9 gives 9.
                require(((TileEntityCanopy) world.func_175625_s(origin)).owner().width() == candidate.width * span,
                        "opening canopy joined width " + span);
                // Canopy placed first: the seat item clicks the shared cell from below. The
                // canopy's activation must return false so the click reaches the item.
                if (!seatFirst) {
                    require(seat.func_176196_c(world, seatPos), "seat fits below " + candidate.kind);
                    ItemStack hand = player.func_184614_ca().func_77946_l(); player.func_70095_a(false);
                    player.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(seat));
                    require(!candidate.func_180639_a(world, seatPos.func_177984_a(), world.func_180495_p(seatPos.func_177984_a()),
                            player, EnumHand.MAIN_HAND, EnumFacing.DOWN, 0.5F, 0.0F, 0.5F), "canopy must pass seat item click through " + candidate.kind);
                    // The failure text adds the world's own placement test result and the player's
                    // position, so a refused placement can be traced.
                    require(player.func_184614_ca().func_77973_b().func_180614_a(player, world, seatPos.func_177984_a(), EnumHand.MAIN_HAND,
                            EnumFacing.DOWN, 0.5F, 0.0F, 0.5F) == EnumActionResult.SUCCESS, "seat item fits below " + candidate.kind
                            + " width=" + span + " mayPlace=" + world.func_190527_a(seat, seatPos, false, EnumFacing.DOWN, player)
                            + " player=" + player.func_174791_d());
                    player.func_184611_a(EnumHand.MAIN_HAND, hand);
                }
                // Both blocks must be present whichever order was used: the seat at seatPos and
                // the canopy in the shared cell above it.
                require(world.func_180495_p(seatPos).func_177230_c() == seat
                        && world.func_180495_p(seatPos.func_177984_a()).func_177230_c() == candidate,
                        "both blocks survive either placement order");
                TileEntityPilotSeat tile = (TileEntityPilotSeat) world.func_175625_s(seatPos);
                tile.setTaxiMode(false);
                // Each seat height step raises the top of the shared backrest collision by an eighth.
                for (int height = 0; height < 4; height++) {
                    tile.setHeight(height);
                    // seatState is never updated, so any change in height must come from
                    // tile.setHeight through the world and position passed in. The expected tops
                    // are 1.5, 1.625, 1.75 and 1.875, all exact binary fractions, so == is
                    // reliable.
                    require(seatState.func_185900_c(world, seatPos).field_72337_e == 1.5 + height / 8.0,
                            "full shared backrest collision");
                }
                // Boarding must still work with the canopy above the seat.
                player.func_70095_a(false);
                // Activates the seat's own cell at hit y 0.3, and the player must end up riding an
                // EntityChairSeat.
                seat.func_180639_a(world, seatPos, seatState, player, EnumHand.MAIN_HAND, facing, 0.5F, 0.3F, 0.5F);
                require(player.func_184187_bx() instanceof EntityChairSeat, "boarding below canopy");
                player.func_184210_p();
                // Build a grounded vehicle on settled landing gear with an engine, then scan it.
                world.func_180501_a(seatPos.func_177977_b(), Blocks.field_150348_b.func_176223_P(), 3);
                world.func_180501_a(seatPos.func_177979_c(2), gear.func_176223_P(), 3);
                require(((TileEntityLandingGear) world.func_175625_s(seatPos.func_177979_c(2))).configure(0, 0, 0, 0), "settled gear");
                for (EnumFacing side : new EnumFacing[] {facing.func_176746_e(), facing.func_176735_f()}) {
                    world.func_180501_a(seatPos.func_177977_b().func_177972_a(side), Blocks.field_150348_b.func_176223_P(), 3);
                    world.func_180501_a(seatPos.func_177979_c(2).func_177972_a(side), gear.func_176223_P(), 3);
                    require(((TileEntityLandingGear) world.func_175625_s(seatPos.func_177979_c(2).func_177972_a(side)))
                            .configure(0, 0, 0, 0), "extra settled gear");
                }
                // The engine goes in front of the seat on the support level and is looked up by
                // registry name.
                world.func_180501_a(seatPos.func_177977_b().func_177972_a(facing), Block.func_149684_b("evmevel:impulse_engine").func_176223_P(), 3);
                VehicleScan scanner = new VehicleScan(world, seatPos);
                // Passes 64 to each step and stops when step returns true or after 100 calls. The
                // next check requires a result and no error.
                for (int guard = 0; guard < 100 && !scanner.step(64); guard++) {}
                require(scanner.result != null && scanner.error == null, "shared backrest vehicle scan " + candidate.kind + ": " + scanner.error);
                // Scan positions are relative to scanner.origin, so each world position is offset
                // by it. The shared cell must hold the canopy block, not the seat.
                require(scanner.result.at(seatPos.func_177984_a().func_177973_b(scanner.origin)).state.func_177230_c() == candidate,
                        "canopy captured without replacing it with seat marker");
                // Every cell of every joined part must be captured as the canopy block.
                for (int part = 0; part < span; part++) for (BlockPos cell : candidate.cells(origin.func_177967_a(facing.func_176746_e(), part * candidate.width), facing)) {
                    VehicleStructure.Cell captured = scanner.result.at(cell.func_177973_b(scanner.origin));
                    require(captured != null && captured.state.func_177230_c() == candidate,
                            "all joined canopy cells captured " + candidate.kind + " width=" + span
                            + " facing=" + facing + " seatFirst=" + seatFirst + " member=" + cell);
                }
                // Motion checks run only for opening canopies facing NORTH with the canopy placed
                // first, which is once per span.
                if (candidate.opening() && facing == EnumFacing.NORTH && !seatFirst)
                    VehicleCanopyMotionRuntimeChecks.run(
                            world, scanner.result, seatPos.func_177984_a().func_177973_b(scanner.origin));
                // Removing the canopy from the shared cell must leave the seat in place and put a
                // seat block with UPPER true back above it.
                world.func_175698_g(seatPos.func_177984_a());
                require(world.func_180495_p(seatPos).func_177230_c() == seat, "removing canopy preserves seat");
                require(world.func_180495_p(seatPos.func_177984_a()).func_177230_c() == seat
                        && (Boolean) world.func_180495_p(seatPos.func_177984_a()).func_177229_b(BlockPilotSeat.UPPER),
                        "canopy removal restores backrest reservation");
                // Removing the seat ends the case. The support blocks, gear and engine stay until
                // the next clear.
                world.func_175698_g(seatPos);
                cases++;
            }
        }
        // Clears the same box as the per-case clear, which removes the last case's support blocks,
        // gear and engine.
        for (BlockPos clear : BlockPos.func_177980_a(new BlockPos(392, 109, 392), new BlockPos(408, 116, 408))) world.func_175698_g(clear);
        // variants counts completed cases: spans × facings × 2 orders, summed over the canopy
        // blocks tested.
        System.out.println("[evmevel][reprolab] pilot-canopy PASS variants=" + cases
                + " both-placement-orders heights boarding scan canopy-removal");
    }
}
