/*
 * Runs an in-world regression check of door fluid spilling, using a fake player to open and close
 * a real two-block door and checking the blocks that result. The first nested loop covers each
 * horizontal facing, stored-fluid side, door half and fluid kind; the second loop covers four
 * outlet situations on a north-facing door. Each case wipes a fixed region through clear before
 * building, and flow drives liquid updates along the exit channel alongside the door's own update
 * ticks. A failed require aborts the run with an exception, and the finally block still wipes the
 * region and restores the player.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockConfigurableSpaceDoor;
import com.evmevel.blocks.BlockVandorDoor;
import com.evmevel.blocks.ContainedFluids;
import com.evmevel.blocks.OpeningFluids;
import com.evmevel.blocks.WaterloggedParts;
import com.evmevel.tiles.TileEntitySpaceDoor;

import net.minecraft.block.Block;
import net.minecraft.block.BlockDoor;
import net.minecraft.block.BlockLiquid;
import net.minecraft.block.material.Material;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.util.FakePlayerFactory;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

final class DoorWaterGushChecks {
    /**
     * Throws instead of logging, so the first failed expectation stops the whole run; the prefix
     * marks where the failure came from.
     */
    private static void require(boolean ok, String message) { if (!ok) throw new IllegalStateException("door gush: " + message); }

    static void run(WorldServer world) {
        EntityPlayerMP player = FakePlayerFactory.getMinecraft(world);
        BlockPos origin = new BlockPos(304, 40, 146);
        // The creative flag and main-hand item are saved here and put back in finally, so later
        // users of the same fake player see them unchanged.
        boolean wasCreative = player.field_71075_bZ.field_75098_d; ItemStack previous = player.func_184614_ca(); int total = 0;
        try {
            // Creative off and an empty hand give every case the same player state, however the
            // fake player was left.
            player.field_71075_bZ.field_75098_d = false; player.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
            BlockConfigurableSpaceDoor door = (BlockConfigurableSpaceDoor) Block.func_149684_b("evmevel:programmable_door");
            // With the four facings the pass message names, this is 4×2×2×3 = 48 cases, each
            // adding one to total.
            for (EnumFacing facing : EnumFacing.field_176754_o) for (int side = 0; side < 2; side++) for (int half = 0; half < 2; half++)
            for (int fluid = 0; fluid < 3; fluid++) { // water, both sides water, lava
                // Clearing first removes fluid left by the previous case; the block placed below
                // origin is what the lower door half stands on.
                clear(world, origin); world.func_180501_a(origin.func_177977_b(), Blocks.field_150348_b.func_176223_P(), 2);
                IBlockState state = door.func_176223_P().func_177226_a(BlockVandorDoor.FACING, facing);
                world.func_180501_a(origin, state, 2); world.func_180501_a(origin.func_177984_a(), state.func_177226_a(BlockVandorDoor.HALF, BlockDoor.EnumDoorHalf.UPPER), 2);
                TileEntitySpaceDoor tile = (TileEntitySpaceDoor) world.func_175625_s(origin); tile.setPanelMode(0);
                // half 0 picks the lower block and half 1 the upper; side is filled, and fluid 1
                // also fills the opposite side so both are wet.
                ContainedFluids saved = WaterloggedParts.data(world.func_175625_s(origin.func_177981_b(half)));
                saved.set(side, new FluidStack(fluid == 2 ? FluidRegistry.LAVA : FluidRegistry.WATER, 1000));
                if (fluid == 1) saved.set(1 - side, new FluidStack(FluidRegistry.WATER, 1000));
                // Projects the plane vector onto each facing's X/Z offsets, with the sign flipped
                // for side 1, and keeps a facing whose projection exceeds 0.5; for example a
                // vector (1, y, 0) picks the +X facing on side 0 and the −X facing on side 1.
                double[] hinge = OpeningFluids.plane(world, origin); EnumFacing exit = null;
                for (EnumFacing candidate : EnumFacing.field_176754_o) {
                    double projected = (side == 0 ? 1 : -1) * (hinge[0] * candidate.func_82601_c() + hinge[2] * candidate.func_82599_e());
                    if (projected > 0.5D) exit = candidate; }
                // If several facings pass, the last one wins; boundary is the block beside the wet
                // half in that direction.
                require(exit != null, "dry exit direction"); BlockPos boundary = origin.func_177981_b(half).func_177972_a(exit);
                // Activates the door as the player clicking its top face, so the door's own open
                // path is what runs.
                door.func_180639_a(world, origin, state, player, EnumHand.MAIN_HAND, EnumFacing.UP, .5F, .2F, .5F);
                require(world.func_180495_p(origin).func_177229_b(BlockVandorDoor.OPEN), "real manual door opens");
                IBlockState opened = world.func_180495_p(boundary);
                // Only single-sided water must leave a level-0 water block at the boundary; the
                // both-wet and lava cases must leave no water there.
                require(fluid == 0 ? opened.func_177230_c() == Blocks.field_150358_i && opened.func_177229_b(BlockLiquid.field_176367_b) == 0 : opened.func_185904_a() != Material.field_151586_h, "one-sided water only");
                // Opening must not empty the filled side, and the other side stays wet only in the
                // both-wet case.
                require(saved.occupied(side) && saved.occupied(1 - side) == (fluid == 1), "saved sides remain independent");
                if (fluid == 0) {
                    // Lays a floor and side walls for nine blocks along exit, so the spilled water
                    // runs in a straight channel.
                    for (int i = 1; i <= 9; i++) {
                        BlockPos floor = origin.func_177981_b(half).func_177967_a(exit, i);
                        world.func_180501_a(floor.func_177977_b(), Blocks.field_150348_b.func_176223_P(), 2);
                        world.func_180501_a(floor.func_177972_a(exit.func_176746_e()), Blocks.field_150348_b.func_176223_P(), 2);
                        world.func_180501_a(floor.func_177972_a(exit.func_176735_f()), Blocks.field_150348_b.func_176223_P(), 2);
                    }
                    // Forty rounds of channel updates plus door ticks let the flow settle while
                    // the door keeps its outlet fed.
                    for (int tick = 0; tick < 40; tick++) { flow(world, origin.func_177981_b(half), exit); door.func_180650_b(world, origin, world.func_180495_p(origin), world.field_73012_v); }
                    require(world.func_180495_p(boundary).func_177229_b(BlockLiquid.field_176367_b) == 0, "outlet sustains source");
                    require(world.func_180495_p(origin.func_177981_b(half).func_177967_a(exit, 6)).func_185904_a() == Material.field_151586_h, "continuous flow reaches channel end");
                    // Writes the tile to NBT and reads it back before onLoad, so outlet ownership
                    // must survive that round trip.
                    NBTTagCompound tag = tile.func_189515_b(new NBTTagCompound()); tile.func_145839_a(tag); tile.onLoad();
                    require(tile.waterOutlets() != 0, "source ownership survives save/load");
                    door.func_180639_a(world, origin, world.func_180495_p(origin), player, EnumHand.MAIN_HAND, EnumFacing.UP, .5F, .2F, .5F);
                    require(!world.func_180495_p(origin).func_177229_b(BlockVandorDoor.OPEN), "real door closes");
                    // Twice as many rounds as for filling, giving the channel time to drain after
                    // closing.
                    for (int tick = 0; tick < 80; tick++) { flow(world, origin.func_177981_b(half), exit); door.func_180650_b(world, origin, world.func_180495_p(origin), world.field_73012_v); }
                    require(world.func_180495_p(boundary).func_185904_a() != Material.field_151586_h, "closed door outlet drains");
                    require(world.func_180495_p(origin.func_177981_b(half).func_177967_a(exit, 6)).func_185904_a() != Material.field_151586_h, "closed channel drains");
                    require(tile.waterOutlets() == 0, "source ownership released");
                }
                total++;
            }
            // All four modes use a north-facing door with water stored on side 0 and the block
            // north of origin as outlet.
            for (int mode = 0; mode < 4; mode++) { // existing source, drained door, removal, blocked outlet
                clear(world, origin); world.func_180501_a(origin.func_177977_b(), Blocks.field_150348_b.func_176223_P(), 2);
                IBlockState state = door.func_176223_P().func_177226_a(BlockVandorDoor.FACING, EnumFacing.NORTH);
                world.func_180501_a(origin, state, 2); world.func_180501_a(origin.func_177984_a(), state.func_177226_a(BlockVandorDoor.HALF, BlockDoor.EnumDoorHalf.UPPER), 2);
                TileEntitySpaceDoor tile = (TileEntitySpaceDoor) world.func_175625_s(origin); tile.setPanelMode(0); tile.fluids.set(0, new FluidStack(FluidRegistry.WATER, 1000));
                BlockPos outlet = origin.func_177978_c();
                // Mode 0 places water at the outlet beforehand and mode 3 places stone there, so
                // the door must leave both alone.
                if (mode == 0) world.func_180501_a(outlet, Blocks.field_150355_j.func_176223_P(), 2);
                if (mode == 3) world.func_180501_a(outlet, Blocks.field_150348_b.func_176223_P(), 2);
                door.func_180639_a(world, origin, state, player, EnumHand.MAIN_HAND, EnumFacing.UP, .5F, .2F, .5F);
                // The settings an item would copy must not carry the outlet-ownership key.
                require(!tile.itemSettings().func_74764_b("DoorWaterOutlets"), "copied settings exclude outlet ownership");
                if (mode == 0) {
                    require(tile.waterOutlets() == 0, "existing source never claimed");
                    door.func_180639_a(world, origin, world.func_180495_p(origin), player, EnumHand.MAIN_HAND, EnumFacing.UP, .5F, .2F, .5F);
                    require(world.func_180495_p(outlet).func_177229_b(BlockLiquid.field_176367_b) == 0, "existing source retained after close");
                } else if (mode == 1) {
                    // Emptying the stored fluid and ticking once must give up the outlet, so its
                    // water drops below level 0.
                    tile.fluids.set(0, null); door.func_180650_b(world, origin, world.func_180495_p(origin), world.field_73012_v);
                    require(tile.waterOutlets() == 0 && world.func_180495_p(outlet).func_177229_b(BlockLiquid.field_176367_b) > 0, "drained open door releases source");
                } else if (mode == 2) {
                    // Removing the lower door block must give up the outlet in the same way.
                    world.func_175698_g(origin);
                    require(world.func_180495_p(outlet).func_177229_b(BlockLiquid.field_176367_b) > 0, "removed door releases source");
                } else {
                    require(world.func_180495_p(outlet).func_177230_c() == Blocks.field_150348_b && tile.waterOutlets() == 0, "solid outlet obstruction preserved");
                }
                total++;
            }
        } finally { clear(world, origin); player.field_71075_bZ.field_75098_d = wasCreative; player.func_184611_a(EnumHand.MAIN_HAND, previous); }
        // Reached only after every case has passed.
        System.out.println("[evmevel][reprolab] door-water-gush PASS cases=" + total
                + " real opening/closing four facings both source sides independent halves sustained vanilla channel flow save/load and drainage both-wet and lava preserved");
    }

    private static void flow(WorldServer world, BlockPos first, EnumFacing exit) {
        // Runs the water block's update tick directly on each of the nine channel blocks that hold
        // water, so spreading does not wait for scheduled ticks.
        for (int i = 1; i <= 9; i++) { BlockPos candidate = first.func_177967_a(exit, i); IBlockState state = world.func_180495_p(candidate);
            if (state.func_185904_a() == Material.field_151586_h) Blocks.field_150358_i.func_180650_b(world, candidate, state, world.field_73012_v); }
    }

    private static void clear(WorldServer world, BlockPos origin) {
        // Sets to air every block from 11 out on each horizontal side and from 2 below to 3 above
        // origin, a 23×6×23 box that holds the nine-block channel in any facing.
        for (BlockPos pos : BlockPos.func_177980_a(origin.func_177982_a(-11, -2, -11), origin.func_177982_a(11, 3, 11))) world.func_180501_a(pos, Blocks.field_150350_a.func_176223_P(), 2);
    }
}
