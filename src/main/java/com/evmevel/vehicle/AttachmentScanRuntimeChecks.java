/*
 * Runs a self-checking sequence against a live server world: it builds small block arrangements at
 * offsets from a fixed base position, scans them with VehicleScan in ordinary and attachment
 * modes, and asserts on each outcome. Every scan goes through finish, which drives the incremental
 * scan to a bounded end before its result or error is read. Checks go through require, which
 * counts them and throws IllegalStateException on the first failure. The chest data captured
 * before any scan is compared again after the scans, and the test box is cleared both before setup
 * and in a finally block. One summary line with the assertion count is printed only when every
 * check passes.
 */
package com.evmevel.vehicle;

import com.evmevel.programmer.ProgrammerBlock;
import com.evmevel.tiles.TileEntityConstructorPart;

import java.util.Collections;

import net.minecraft.block.Block;
import net.minecraft.block.BlockBed;
import net.minecraft.block.BlockDoublePlant;
import net.minecraft.block.BlockPistonBase;
import net.minecraft.block.BlockPistonExtension;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntityChest;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

/**
 * Complete graph-boundary contract for section attachment capture, including
 * the exact seed, exclusions, whole programmer cells, Core owner links,
 * and source inventory immutability.
 */
public final class AttachmentScanRuntimeChecks {
    /**
     * Counts every require call reached in the current run, passing or failing; run resets it, and
     * its final value appears in the PASS line.
     */
    private static int assertions;

    /**
     * The counter is incremented before the test, so a failing check is included in the count; the
     * thrown message carries the given detail after a fixed prefix.
     */
    private static void require(boolean condition, String detail) {
        assertions++;
        if (!condition) throw new IllegalStateException("Attachment scan: " + detail);
    }

    /**
     * Calls step(64) until it returns true or 65,536 passes have run; the loop body is empty
     * because the condition does the work. A scan that stops at the cap with neither error nor
     * result set fails the require below, so a scan that never finishes cannot hang the run.
     */
    private static VehicleScan finish(VehicleScan scan) {
        // Step the scan until it reports completion, with a hard cap on iterations.
        for (int step = 0; step < 65_536 && !scan.step(64); step++) {
        }
        require(scan.error != null || scan.result != null, "bounded scan terminates");
        return scan;
    }

    public static void run(WorldServer world) {
        // Reset so the printed count covers only this run.
        assertions = 0;
        BlockPos base = new BlockPos(1204, 112, 260);
        // Looked up by registry name; the same approach is used below for the constructor part.
        Block programmer = Block.func_149684_b("evmevel:data_chip_programmer");
        // Make sure every chunk in the test area is loaded.
        for (BlockPos pos : BlockPos.func_177980_a(base.func_177982_a(-3, -2, -3), base.func_177982_a(21, 3, 3))) {
            world.func_175726_f(pos);
        }
        // Clearing first keeps blocks left from an earlier run from joining the scanned graphs.
        clear(world, base);
        try {
            world.func_180501_a(base, Blocks.field_150348_b.func_176223_P(), 2);
            world.func_180501_a(base.func_177974_f(), Blocks.field_150486_ae.func_176223_P(), 2);
            world.func_180501_a(base.func_177965_g(2), Blocks.field_150336_V.func_176223_P(), 2);
            TileEntityChest chest = (TileEntityChest) world.func_175625_s(base.func_177974_f());
            ItemStack cargo = new ItemStack(Items.field_151045_i, 3);
            cargo.func_151001_c("Coupler cargo");
            chest.func_70299_a(0, cargo);
            // Snapshot of the chest data before any scan, compared with equals after later scans
            // to prove scanning never edits the source inventory.
            NBTTagCompound before = chest.func_189515_b(new NBTTagCompound());

            // The ordinary constructor must fail on this pilotless arrangement, and its error must
            // mention the Pilot Seat.
            VehicleScan normal = finish(new VehicleScan(world, base));
            require(normal.result == null && normal.error.contains("Pilot Seat"),
                    "ordinary assembly still requires a pilot");
            // With no exclusions the attachment scan must capture exactly the three placed blocks
            // and count no gear.
            VehicleScan whole = finish(VehicleScan.attachment(world, base, Collections.<BlockPos>emptySet()));
            require(whole.error == null && whole.result.cells.size() == 3 && whole.result.gearCount == 0,
                    "cargo without pilot or landing supports is an exact display fragment");
            require(whole.result.matches(world, whole.origin)
                            && before.equals(chest.func_189515_b(new NBTTagCompound())),
                    "source block and named inventory data remain unchanged");

            // Excluding the third block cuts that branch, leaving exactly two cells.
            VehicleScan cut = finish(VehicleScan.attachment(world, base, Collections.singleton(base.func_177965_g(2))));
            require(cut.error == null && cut.result.cells.size() == 2,
                    "excluded hull cells terminate ordinary graph branches");

            // The first scan's result is wrapped as a world view, with its origin copied so
            // positions line up. Seeding at the zero position and excluding (1,0,0) must leave a
            // single cell holding the seed's block type.
            VehicleWorld view = new VehicleWorld(world, whole.result);
            view.origin = whole.origin;
            VehicleScan carried = finish(VehicleScan.attachment(view, BlockPos.field_177992_a,
                    Collections.singleton(new BlockPos(1, 0, 0))));
            require(carried.error == null && carried.result.cells.size() == 1
                            && carried.result.at(BlockPos.field_177992_a).state.func_177230_c() == Blocks.field_150348_b,
                    "same graph partitions a read-only carried view without touching its parent");
            require(whole.result.matches(world, whole.origin),
                    "carried partition leaves actual world and source snapshot intact");

            // attachment must throw IllegalArgumentException when the seed is in the exclusion
            // set, so no finish call is made.
            boolean seedExcluded = false;
            try {
                VehicleScan.attachment(world, base, Collections.singleton(base));
            } catch (IllegalArgumentException expected) {
                seedExcluded = true;
            }
            require(seedExcluded, "seed cannot be part of excluded hull");

            // For each facing in this array, four programmer parts are placed at
            // ProgrammerBlock.cell positions with matching FACING and PART. A scan with no
            // exclusions must capture exactly four cells, and excluding part 3 must fail the whole
            // scan rather than return the other three. The parts are removed at the end of each
            // pass so facings do not overlap.
            for (EnumFacing facing : EnumFacing.field_176754_o) {
                BlockPos seed = base.func_177982_a(7, 0, 0);
                for (int part = 0; part < 4; part++) {
                    world.func_180501_a(ProgrammerBlock.cell(seed, facing, part),
                            programmer.func_176223_P().func_177226_a(ProgrammerBlock.FACING, facing)
                                    .func_177226_a(ProgrammerBlock.PART, part), 2);
                }
                VehicleScan all = finish(VehicleScan.attachment(world, seed, Collections.<BlockPos>emptySet()));
                require(all.error == null && all.result.cells.size() == 4,
                        "complete programmer reservations follow every facing");
                BlockPos member = ProgrammerBlock.cell(seed, facing, 3);
                VehicleScan partial = finish(VehicleScan.attachment(world, seed,
                        Collections.singleton(member)));
                require(partial.result == null && partial.error.contains("existing vehicle assembly"),
                        "a reserved member cannot be borrowed from the excluded hull");
                for (int part = 0; part < 4; part++) world.func_175698_g(ProgrammerBlock.cell(seed, facing, part));
            }

            // The third block is replaced with the same block type as the chest to form a pair,
            // then restored after reject confirms that excluding the companion fails.
            world.func_180501_a(base.func_177965_g(2), Blocks.field_150486_ae.func_176223_P(), 2);
            reject(world, base, base.func_177965_g(2), "double chest companion");
            world.func_180501_a(base.func_177965_g(2), Blocks.field_150336_V.func_176223_P(), 2);

            // Both bed halves are placed; excluding the head while seeding at the foot must fail.
            BlockPos bed = base.func_177982_a(11, 0, 0);
            world.func_180501_a(bed, Blocks.field_150324_C.func_176223_P()
                    .func_177226_a(BlockBed.field_185512_D, EnumFacing.EAST)
                    .func_177226_a(BlockBed.field_176472_a, BlockBed.EnumPartType.FOOT), 2);
            world.func_180501_a(bed.func_177974_f(), Blocks.field_150324_C.func_176223_P()
                    .func_177226_a(BlockBed.field_185512_D, EnumFacing.EAST)
                    .func_177226_a(BlockBed.field_176472_a, BlockBed.EnumPartType.HEAD), 2);
            reject(world, bed, bed.func_177974_f(), "bed head");
            world.func_175698_g(bed);
            world.func_175698_g(bed.func_177974_f());

            // Lower and upper plant halves; excluding the upper half must fail.
            BlockPos plant = base.func_177982_a(14, 0, 0);
            world.func_180501_a(plant, Blocks.field_150398_cm.func_176223_P()
                    .func_177226_a(BlockDoublePlant.field_176492_b, BlockDoublePlant.EnumBlockHalf.LOWER), 2);
            world.func_180501_a(plant.func_177984_a(), Blocks.field_150398_cm.func_176223_P()
                    .func_177226_a(BlockDoublePlant.field_176492_b, BlockDoublePlant.EnumBlockHalf.UPPER), 2);
            reject(world, plant, plant.func_177984_a(), "double plant upper half");
            world.func_175698_g(plant);
            world.func_175698_g(plant.func_177984_a());

            // A piston base and its extension; excluding the extension must fail.
            BlockPos piston = base.func_177982_a(16, 0, 0);
            world.func_180501_a(piston, Blocks.field_150331_J.func_176223_P()
                    .func_177226_a(BlockPistonBase.field_176387_N, EnumFacing.EAST)
                    .func_177226_a(BlockPistonBase.field_176320_b, true), 2);
            world.func_180501_a(piston.func_177974_f(), Blocks.field_150332_K.func_176223_P()
                    .func_177226_a(BlockPistonExtension.field_176387_N, EnumFacing.EAST), 2);
            reject(world, piston, piston.func_177974_f(), "extended piston head");
            world.func_175698_g(piston);
            world.func_175698_g(piston.func_177974_f());

            // A constructor part whose tile entity links to an owner two blocks above it; with
            // that owner position excluded, the scan must fail.
            BlockPos part = base.func_177982_a(17, 0, 0);
            BlockPos owner = part.func_177981_b(2);
            Block reserved = Block.func_149684_b("evmevel:constructor_part");
            world.func_180501_a(part, reserved.func_176223_P(), 2);
            ((TileEntityConstructorPart) world.func_175625_s(part)).owner(owner, false);
            VehicleScan orphan = finish(VehicleScan.attachment(world, part,
                    Collections.singleton(owner)));
            require(orphan.result == null && orphan.error.contains("existing vehicle assembly"),
                    "Core owner links cannot cross into excluded hull");
            // Checked last so that every scan above, including the rejected ones, is covered.
            require(before.equals(chest.func_189515_b(new NBTTagCompound())),
                    "all successful and rejected scans preserve source inventories");
        } finally {
            // Runs even when a check throws, so the box is emptied after a failure too.
            clear(world, base);
        }
        System.out.println("[evmevel][reprolab] attachment-scan PASS assertions=" + assertions
                + " pilot/support-free exact cargo normal-assembly guard world/view graphs bounded exclusions"
                + " whole programmer/Core reservations source inventory preservation");
    }

    /**
     * Seeds at one position and excludes another; the scan must fail with the existing-assembly
     * error rather than return a cropped result.
     */
    private static void reject(WorldServer world, BlockPos seed, BlockPos boundary, String contract) {
        VehicleScan scan = finish(VehicleScan.attachment(world, seed, Collections.singleton(boundary)));
        require(scan.result == null && scan.error.contains("existing vehicle assembly"),
                contract + " cannot be cropped from attached section");
    }

    /**
     * Empties the box spanned by the corners at offsets (-3,-2,-3) and (21,3,3) from base, which
     * holds every position placed above.
     */
    private static void clear(WorldServer world, BlockPos base) {
        for (BlockPos pos : BlockPos.func_177980_a(base.func_177982_a(-3, -2, -3), base.func_177982_a(21, 3, 3))) {
            world.func_175698_g(pos);
        }
    }

    /**
     * Private constructor; the class has only static members.
     */
    private AttachmentScanRuntimeChecks() {}
}
