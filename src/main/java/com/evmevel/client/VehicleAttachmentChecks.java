/*
 * Runs slab-attachment and overhang checks against a live world and throws on the first mismatch.
 * run calls overhang first, then tries every combination of slab block, slab half, side of the
 * wall and wall facing and inversion at one fixed spot, checking contact in both directions. It
 * then replaces the wall with field_150348_b and checks that contact is unchanged. Each case
 * clears its slab before the next one, and the finally block clears the wall and both vertical
 * neighbours, whatever fails. overhang builds a small craft and runs a real VehicleScan to check
 * ceiling capture across a diagonal wall.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockPilotSeat;
import com.evmevel.blocks.BlockProgrammableLightSlab;
import com.evmevel.blocks.BlockProgrammableSlab;
import com.evmevel.blocks.BlockProgrammableWall;
import com.evmevel.blocks.BlockRampControllerSlab;
import com.evmevel.blocks.BlockTelescopicLandingGear;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityLandingGear;
import com.evmevel.vehicle.VehicleScan;

import net.minecraft.block.Block;
import net.minecraft.block.BlockSlab;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/** Symmetric slab attachment; overlap without a face pair remains disconnected. */
final class VehicleAttachmentChecks {
    static void run(World world) {
        overhang(world);
        // Every case reuses this position; the slab goes one block above or below it.
        BlockPos wall = new BlockPos(60, 80, 60);
        // Counts completed cases for the PASS line; an exception skips the print.
        int cases = 0;
        try {
        for (Block slab : new Block[]{Blocks.field_150333_U, ModBlocks.PROGRAMMABLE_SLAB,
                ModBlocks.PROGRAMMABLE_RAMP_SLAB,
                Block.func_149684_b("evmevel:programmable_light_slab")}) {
            for (boolean slabTop : new boolean[]{false, true})
                for (EnumFacing slabSide : new EnumFacing[]{EnumFacing.UP, EnumFacing.DOWN})
                    for (EnumFacing wallFacing : EnumFacing.field_176754_o)
                        for (boolean inverted : new boolean[]{false, true}) {
                // The wall state is rebuilt each case from the default state of the block
                // registered under that name, with only FACING and INVERTED set.
                IBlockState wallState = Block.func_149684_b("evmevel:programmable_diagonal_wall").func_176223_P()
                        .func_177226_a((IProperty) BlockProgrammableWall.FACING, wallFacing)
                        .func_177226_a((IProperty) BlockProgrammableWall.INVERTED, inverted);
                IBlockState slabState = slab.func_176223_P();
                // Each slab block carries its half under its own property, so the matching
                // property is picked by identity; anything not listed falls through to
                // BlockProgrammableLightSlab.HALF.
                if (slab == Blocks.field_150333_U) slabState = slabState.func_177226_a(BlockSlab.field_176554_a, slabTop ? BlockSlab.EnumBlockHalf.TOP : BlockSlab.EnumBlockHalf.BOTTOM);
                else if (slab == ModBlocks.PROGRAMMABLE_SLAB) slabState = slabState.func_177226_a(BlockProgrammableSlab.HALF, slabTop ? BlockSlab.EnumBlockHalf.TOP : BlockSlab.EnumBlockHalf.BOTTOM);
                else if (slab == ModBlocks.PROGRAMMABLE_RAMP_SLAB) slabState = slabState.func_177226_a(BlockRampControllerSlab.HALF, slabTop ? BlockSlab.EnumBlockHalf.TOP : BlockSlab.EnumBlockHalf.BOTTOM);
                else slabState = slabState.func_177226_a(BlockProgrammableLightSlab.HALF, slabTop ? BlockSlab.EnumBlockHalf.TOP : BlockSlab.EnumBlockHalf.BOTTOM);
                BlockPos slabPos = wall.func_177972_a(slabSide);
                world.func_180501_a(wall, wallState, 2);
                world.func_180501_a(slabPos, slabState, 2);
                // Contact exists only when the slab's filled half faces the wall: a slab above
                // (UP) must be a bottom half, and a slab below must be a top half. For example, UP
                // with slabTop true leaves the empty lower half against the wall, so expected is
                // false.
                boolean expected = slabSide == EnumFacing.UP ? !slabTop : slabTop;
                require(VehicleScan.touches(world, wall, wallState, slabSide) == expected, "decorative wall to slab");
                // Asking from the slab's side with the opposite face must give the same answer, so
                // attachment is symmetric.
                require(VehicleScan.touches(world, slabPos, slabState, slabSide.func_176734_d()) == expected, "symmetric slab attachment");
                world.func_180501_a(wall, Blocks.field_150348_b.func_176223_P(), 2);
                // With field_150348_b in the wall's place, the slab's half alone still decides the
                // result.
                require(VehicleScan.touches(world, wall, Blocks.field_150348_b.func_176223_P(), slabSide) == expected, "solid floor separation retained");
                // Clearing the slab keeps it from lingering when the next case puts its slab on
                // the other side.
                world.func_175698_g(slabPos);
                cases++;
            }
        }
        } finally {
            // slabPos is always one of these three positions, so clearing them undoes a case that
            // failed partway.
            world.func_175698_g(wall);
            world.func_175698_g(wall.func_177984_a());
            world.func_175698_g(wall.func_177977_b());
        }
        System.out.println("[evmevel][reprolab] vehicle-slab-attachments PASS cases=" + cases + " decorative ceiling capture, symmetric empty-half exclusion and solid floor separation");
    }

    private static void overhang(World world) {
        BlockPos base = new BlockPos(76, 90, 60);
        // roof sits one block above the wall and shifted sideways, so it shares no face with the
        // wall; the require messages treat it as the ceiling on the overhang.
        BlockPos wall = base.func_177982_a(4, 2, 4), roof = wall.func_177984_a().func_177968_d();
        // decoy is also one up and offset, but on another horizontal side, giving a corner-only
        // contact.
        BlockPos decoy = wall.func_177984_a().func_177974_f();
        try {
            // Empties a margin one block wider than the fixture, so leftover blocks cannot join
            // the scan.
            for (BlockPos p : BlockPos.func_177980_a(base.func_177982_a(-1, -1, -1), base.func_177982_a(7, 5, 7))) {
                world.func_175726_f(p);
                world.func_175698_g(p);
            }
            // A 5x5 floor one block above base; the wall at offset (4,2,4) stands directly on its
            // corner at (4,1,4).
            for (int x = 0; x < 5; x++)
                for (int z = 0; z < 5; z++)
                    world.func_180501_a(base.func_177982_a(x, 1, z), Blocks.field_150348_b.func_176223_P(), 2);
            BlockTelescopicLandingGear gear = (BlockTelescopicLandingGear) Block.func_149684_b("evmevel:landing_gear");
            // Legs go at base and two blocks along each horizontal axis from base, under the
            // floor, each configured with zeros.
            for (BlockPos leg : new BlockPos[]{base, base.func_177965_g(2), base.func_177970_e(2)}) {
                world.func_180501_a(leg, gear.func_176223_P(), 2);
                ((TileEntityLandingGear) world.func_175625_s(leg)).configure(0, 0, 0, 0);
            }
            BlockPos seat = base.func_177982_a(1, 2, 1);
            world.func_180501_a(seat, ModBlocks.PILOT_SEAT.func_176223_P(), 2);
            world.func_180501_a(seat.func_177984_a(), ModBlocks.PILOT_SEAT.func_176223_P().func_177226_a((IProperty) BlockPilotSeat.UPPER, true), 2);
            world.func_180501_a(base.func_177982_a(2, 2, 1), ModBlocks.VEHICLE_CONTROLLER.func_176223_P(), 2);
            world.func_180501_a(wall, ModBlocks.PROGRAMMABLE_DIAGONAL_WALL.func_176223_P()
                    .func_177226_a((IProperty) BlockProgrammableWall.FACING, EnumFacing.NORTH), 2);
            ((TileEntityAnimatedScreenSelector) world.func_175625_s(wall)).setDiagonalFullWidth(true);
            world.func_180501_a(roof, Block.func_149684_b("evmevel:programmable_light_slab").func_176223_P(), 2);
            world.func_180501_a(decoy, Blocks.field_150348_b.func_176223_P(), 2);
            // The scan starts from the lower seat cell, and the controller stands next to it on
            // the floor.
            VehicleScan scan = new VehicleScan(world, seat);
            // Runs at most 1000 steps of budget 128 and stops early when step returns true; the
            // require below catches a scan that never produced a result.
            for (int i = 0; i < 1000 && !scan.step(128); i++) { }
            require(scan.result != null && scan.error == null, "overhanging wall fixture scan: " + scan.error);
            // Positions are looked up relative to scan.origin, so the world positions are shifted
            // by it.
            require(scan.result.at(roof.func_177973_b(scan.origin)) != null, "ceiling on diagonal overhang joins craft outside six-neighbour path");
            require(scan.result.at(decoy.func_177973_b(scan.origin)) == null, "corner-only contact does not capture unrelated block");
            System.out.println("[evmevel][reprolab] vehicle-overhang-discovery PASS real bounded scan captures attached ceiling and excludes corner contact");
        } finally {
            for (BlockPos p : BlockPos.func_177980_a(base.func_177982_a(-1, -1, -1), base.func_177982_a(7, 5, 7))) world.func_175698_g(p);
        }
    }

    private static void require(boolean ok, String message) {
        if (!ok) throw new IllegalStateException("Vehicle attachment: " + message);
    }
}
