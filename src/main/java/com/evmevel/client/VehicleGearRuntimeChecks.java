/*
 * Exercises landing-gear support detection in a live server world, and require throws
 * IllegalStateException at the first failed expectation. For every telescopic gear size, run
 * builds a floor, a pilot seat and three gear roots, using scan and insufficient to check that one
 * or two roots are refused. It then checks parking restoration, rotated footprints, the collision
 * bottom, a half-block mismatch and a moving gear. Each size's region is cleared before the next
 * size is built, because all fixtures share one world. The ski, wheel and top-slab checks follow,
 * and the pass line prints only if every require held.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockNonWheeledLandingGear;
import com.evmevel.blocks.BlockPilotSeat;
import com.evmevel.blocks.BlockTelescopicLandingGear;
import com.evmevel.blocks.BlockWheel;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.tiles.TileEntityLandingGear;
import com.evmevel.vehicle.VehicleLandingGear;
import com.evmevel.vehicle.VehicleRotation;
import com.evmevel.vehicle.VehicleScan;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.BlockSlab;
import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

/**
 * Runtime checks for landing-gear support detection, wheel placement and
 * top-slab contact.
 */
final class VehicleGearRuntimeChecks {
    /**
     * Stops the whole run at the first false condition by throwing IllegalStateException with the
     * given message.
     */
    private static void require(boolean value, String message) {
        if (!value) {
            throw new IllegalStateException(message);
        }
    }

    /**
     * Drives a fresh scan until step returns true. The pre-increment allows at most 1024 step
     * calls, and a scan still unfinished after the 1024th call fails the bound check.
     */
    private static VehicleScan scan(WorldServer world, BlockPos seat) {
        VehicleScan scan = new VehicleScan(world, seat);
        int slices = 0;
        while (!scan.step(1) && ++slices < 1024) {
            // Step the scan until it finishes or the slice bound is reached.
        }
        require(slices < 1024, "gear scan remains bounded");
        return scan;
    }

    /**
     * Passes only when the scan has no required supports, no result, and an error text containing
     * both "landing gear" and "supports". The caller's reason is prefixed to that error in the
     * failure message.
     */
    private static void insufficient(VehicleScan scan, String why) {
        require(!scan.hasRequiredSupports() && scan.result == null &&
                scan.error != null && scan.error.contains("landing gear") &&
                scan.error.contains("supports"), why + ": " + scan.error);
    }

    /**
     * Takes the telescopic gear block under test and leaves the fixture regions emptied after each
     * check group.
     */
    static void run(WorldServer world, BlockTelescopicLandingGear block) {
        BlockPos base = new BlockPos(320, 170, 80);
        BlockPos seat = base.func_177982_a(2, 5, 0);
        // Indices 19–20 and 4–5 neighbour base's x 320/16 = 20 and z 80/16 = 5. The cleanup box
        // later reaches x 318 and z 78, which fall at index 19 and 4.
        world.func_72863_F().func_186028_c(19, 4);
        world.func_72863_F().func_186028_c(19, 5);
        world.func_72863_F().func_186028_c(20, 4);
        world.func_72863_F().func_186028_c(20, 5);

        // Each pass rebuilds the floor, seat and roots from empty, so one size never sees another
        // size's gear.
        for (int size = 0; size < BlockTelescopicLandingGear.SIZES.length;
                size++) {
            for (int x = 0; x <= 8; x++) {
                world.func_180501_a(base.func_177982_a(x, 4, 0),
                        Blocks.field_150348_b.func_176223_P(), 2);
            }
            world.func_180501_a(seat, ModBlocks.PILOT_SEAT.func_176223_P(), 2);
            world.func_180501_a(seat.func_177984_a(), ModBlocks.PILOT_SEAT.func_176223_P()
                    .func_177226_a(BlockPilotSeat.UPPER, true), 2);

            TileEntityLandingGear[] roots = new TileEntityLandingGear[3];
            // The scan runs before roots 1 and 2 are placed, so it sees exactly one and then two
            // roots, and both counts must be refused.
            for (int i = 0; i < 3; i++) {
                if (i > 0) {
                    insufficient(scan(world, seat),
                            "one and two ordinary independent gear roots cannot convert");
                }
                // Roots sit at x 0, 4 and 8 and at mount heights 0, 1 and 2. Their extensions of
                // 16, 32 and 48 pixels (1, 2 and 3 blocks) put every bottom at 0 − 1 = 1 − 2 = 2 −
                // 3 = −1.
                BlockPos at = base.func_177982_a(i * 4, i, 0);
                world.func_180501_a(at, block.func_176223_P(), 2);
                roots[i] = (TileEntityLandingGear)world.func_175625_s(at);
                require(roots[i].configure(0, 0, 16 * (i + 1), size),
                        "gear size configuration");
                require(block.setExtended(world, at, true),
                        "reserve extended gear footprint");
                // Equal progress and previous marks the gear as settled; the check at the end of
                // this size shows that a difference is refused as moving.
                roots[i].progress = roots[i].previous = i + 1;
                // Fills the column from just above the root up to y 3, meeting the floor row at y
                // 4. Root 0 gets y 1–3, and root 2 gets only y 3.
                for (int y = i + 1; y < 4; y++) {
                    world.func_180501_a(base.func_177982_a(i * 4, y, 0),
                            Blocks.field_150348_b.func_176223_P(), 2);
                }
            }

            // Succeeds only because the three bottoms coincide at −1, even though mount heights
            // and extensions all differ.
            VehicleScan aligned = scan(world, seat);
            require(aligned.error == null && aligned.result != null &&
                    aligned.result.gearCount == 3,
                    "different mount heights and extension lengths share a support plane, size=" +
                    size + ": " + aligned.error);
            // Copies every cell, but roots (non-LOWER gear cells) get Progress 0 and EXTENDED
            // false. This gives parking a fully retracted structure to restore.
            List<VehicleStructure.Cell> retracted = new ArrayList<>();
            for (VehicleStructure.Cell cell : aligned.result.cells) {
                NBTTagCompound data = cell.tileData();
                IBlockState state = cell.state;
                if (state.func_177230_c() == block && !state.func_177229_b(
                        BlockTelescopicLandingGear.LOWER)) {
                    data.func_74776_a("Progress", 0.0F);
                    state = state.func_177226_a(
                            BlockTelescopicLandingGear.EXTENDED, false);
                }
                retracted.add(new VehicleStructure.Cell(cell.pos, state, data));
            }
            VehicleRotation.Plan restored = VehicleLandingGear.parking(
                    new VehicleStructure(retracted, aligned.result.seat,
                    aligned.result.facing, 3), aligned.origin);
            VehicleWorld restoredView = new VehicleWorld(world, restored.structure);
            int restoredRoots = 0;
            for (VehicleStructure.Cell cell : restored.structure.cells) {
                if (cell.state.func_177230_c() == block && !cell.state.func_177229_b(
                        BlockTelescopicLandingGear.LOWER)) {
                    TileEntityLandingGear root =
                            (TileEntityLandingGear)restoredView.func_175625_s(cell.pos);
                    restoredRoots++;
                    // A root restored to 48 pixels must read progress 3.0, matching
                    // getExtensionPixels() / 16.
                    require(cell.state.func_177229_b(
                            BlockTelescopicLandingGear.EXTENDED) &&
                            root.progress == root.getExtensionPixels() / 16.0F,
                            "parking extends and settles each gear size");
                    // Walks ceil(progress) cells below the root, plus one more when size ≥ 3. For
                    // example, progress 3 at size 3 checks four cells, and each must resolve back
                    // to this root.
                    for (int down = 1; down <= Math.ceil(root.progress) +
                            (size >= 3 ? 1 : 0); down++) {
                        require(block.root(restoredView, cell.pos.func_177979_c(down)) == root,
                                "extended parking footprint resolves its owner");
                    }
                }
            }
            require(restoredRoots == 3, "parking retains all gear roots");
            VehicleStructure originalRetracted = new VehicleStructure(retracted,
                    aligned.result.seat, aligned.result.facing, 3);
            // Repeats parking after each of the four quarter turns of the same retracted
            // structure. This catches LOWER cells that rotation could leave outside the owning
            // root's footprint.
            for (int turn = 0; turn < 4; turn++) {
                VehicleStructure rotated = VehicleRotation.rotate(
                        originalRetracted,
                        new VehicleWorld(world, originalRetracted), turn);
                VehicleRotation.Plan rotation = VehicleLandingGear.parking(
                        rotated, aligned.origin);
                VehicleWorld local = new VehicleWorld(world, rotation.structure);
                for (VehicleStructure.Cell cell : rotation.structure.cells) {
                    if (cell.state.func_177230_c() == block &&
                            cell.state.func_177229_b(BlockTelescopicLandingGear.LOWER)) {
                        TileEntityLandingGear root = block.root(local, cell.pos);
                        require(root != null, "rotated gear reservation has a root");
                        BlockPos delta = cell.pos.func_177973_b(root.func_174877_v());
                        // The allowed horizontal range is −radius..radius, except size 4, which is
                        // 0..1. Vertically it runs from −count to 0. For example, size 4 with 48
                        // pixels gives count 3 + 1 = 4, so x and z fall in 0..1 and y falls in
                        // −4..0.
                        int radius = size >= 3 ? 1 : 0;
                        int minimum = size == 4 ? 0 : -radius;
                        int count = (int)Math.ceil(root.getExtensionPixels() / 16.0) +
                                (size >= 3 ? 1 : 0);
                        require(delta.func_177958_n() >= minimum && delta.func_177958_n() <= radius &&
                                delta.func_177952_p() >= minimum && delta.func_177952_p() <= radius &&
                                delta.func_177956_o() >= -count && delta.func_177956_o() <= 0,
                                "parking removes obsolete rotated gear cells");
                    }
                }
            }

            // Starting at positive infinity lets the first box set the value. If no box were
            // emitted it would stay infinite and the comparison with vertexBottomY would fail.
            double bottom = Double.POSITIVE_INFINITY;
            List<AxisAlignedBB> collision = new ArrayList<>();
            for (VehicleStructure.Cell cell : aligned.result.cells) {
                if (cell.state.func_177230_c() == block) {
                    // The query box spans base −2..11 horizontally and −7..7 vertically, wide
                    // enough for all three roots and their extended cells.
                    cell.state.func_185908_a(world, aligned.origin.func_177971_a(cell.pos),
                            new AxisAlignedBB(base.func_177982_a(-2, -7, -2),
                            base.func_177982_a(11, 7, 3)), collision, null, false);
                }
            }
            for (AxisAlignedBB box : collision) {
                bottom = Math.min(bottom, box.field_72338_b);
            }
            require(Math.abs(bottom - block.vehicleBottomY(world, base)) < 0.001,
                    "support plane agrees with emitted collision geometry for size=" +
                    size);

            // 24 pixels is 1.5 blocks, so root 1 mounted at y 1 now bottoms at −0.5 while the
            // others stay at −1. Only two roots are left on the lowest plane, so the scan is
            // refused.
            require(roots[1].configure(0, 0, 24, size),
                    "half-block mismatch configuration");
            TileEntityLandingGear gear = roots[1];
            // gear aliases roots[1], so previous and progress both become 1.5 and the refusal
            // cannot come from motion.
            roots[1].previous = 1.5F;
            gear.progress = 1.5F;
            VehicleScan mismatch = scan(world, seat);
            insufficient(mismatch,
                    "two ordinary supports on the lowest plane cannot convert, size=" +
                    size);

            // Only progress changes, so progress 1.49 against previous 1.5 must give the "stop
            // moving" error instead of the supports error.
            roots[1].progress = 1.49F;
            VehicleScan moving = scan(world, seat);
            require(moving.result == null && moving.error != null &&
                    moving.error.contains("stop moving"), "moving gear remains refused");
            // Empties the box from base (−2, −6, −2) to (10, 6, 2), calling the tile-removal
            // method before writing air at each position.
            for (BlockPos at : BlockPos.func_177980_a(base.func_177982_a(-2, -6, -2),
                    base.func_177982_a(10, 6, 2))) {
                world.func_175713_t(at);
                world.func_180501_a(at, Blocks.field_150350_a.func_176223_P(), 2);
            }
        }

        BlockPos skiBase = base.func_177981_b(20);
        skiSupports(world, skiBase);

        BlockPos wheelAt = base.func_177981_b(12);
        // Sizes are found by registry name. Only "large" must reserve four members; small and
        // medium reserve one.
        for (String size : new String[] { "small", "medium", "large" }) {
            BlockWheel wheel = (BlockWheel)Block.func_149684_b(
                    "evmevel:wheel_" + size);
            // The slab goes at the position the wheel is checked against for NORTH, and it is
            // removed together with the members at the end of each pass.
            world.func_180501_a(wheelAt.func_177968_d(),
                    Blocks.field_150333_U.func_176223_P(), 2);
            require(wheel.func_176198_a(world, wheelAt, EnumFacing.NORTH),
                    "wheel mounts on slab behind it: " + size);
            IBlockState state = wheel.func_176223_P();
            world.func_180501_a(wheelAt, state, 2);
            // Runs with null and the empty ItemStack. The member check after it expects the
            // footprint this call leaves, numbered so that PART equals the list index.
            wheel.func_180633_a(world, wheelAt, state, null, ItemStack.field_190927_a);
            List<BlockPos> members = wheel.members(wheelAt, state);
            require(members.size() == (size.equals("large") ? 4 : 1),
                    "wheel footprint " + size);
            for (int n = 0; n < members.size(); n++) {
                require(world.func_180495_p(members.get(n)).func_177230_c() == wheel &&
                        world.func_180495_p(members.get(n)).func_177229_b(BlockWheel.PART) == n,
                        "wheel reserves correctly numbered parts");
            }
            for (BlockPos member : members) {
                world.func_175698_g(member);
            }
            world.func_175698_g(wheelAt.func_177968_d());
        }

        // Stone directly below a top-half slab must not count as touching, checked from both
        // sides. The second check guards against only one direction being excluded.
        BlockPos slabAt = wheelAt.func_177981_b(4);
        world.func_180501_a(slabAt.func_177977_b(), Blocks.field_150348_b.func_176223_P(), 2);
        IBlockState topSlab = Blocks.field_150333_U.func_176223_P().func_177226_a(
                BlockSlab.field_176554_a, BlockSlab.EnumBlockHalf.TOP);
        world.func_180501_a(slabAt, topSlab, 2);
        require(!VehicleScan.touches(world, slabAt, topSlab, EnumFacing.DOWN),
                "top slabs exclude the separated floor below");
        require(!VehicleScan.touches(world, slabAt.func_177977_b(),
                Blocks.field_150348_b.func_176223_P(), EnumFacing.UP),
                "top-slab floor exclusion is symmetric");
        world.func_175698_g(slabAt);
        world.func_175698_g(slabAt.func_177977_b());

        // Reached only when no require has thrown.
        System.out.println("[evmevel][reprolab] vehicle-gear PASS five-sizes" +
                " minimum-three-ordinary-roots two-independent-skis" +
                " equal-bottom-Y unequal-mounts unequal-extensions half-block-refused" +
                " moving-refused collision-plane bounded-scan");
    }

    /**
     * Uses the first registered BlockNonWheeledLandingGear with ski set, in registry iteration
     * order. It shows that two separate ski roots on one plane satisfy the support minimum while
     * one does not.
     */
    private static void skiSupports(WorldServer world, BlockPos base) {
        BlockNonWheeledLandingGear ski = null;
        for (net.minecraft.block.Block block : net.minecraft.block.Block.field_149771_c) {
            if (block instanceof BlockNonWheeledLandingGear &&
                    ((BlockNonWheeledLandingGear)block).ski) {
                ski = (BlockNonWheeledLandingGear)block;
                break;
            }
        }
        require(ski != null, "Ski support fixture registered");
        // The seat is at (4, 3, 0) on a floor row at y 2. Both skis sit at y 1 with 16 pixels of
        // extension, so both bottom at y 0.
        BlockPos seat = base.func_177982_a(4, 3, 0);
        for (int x = 0; x <= 8; x++) {
            world.func_180501_a(base.func_177982_a(x, 2, 0),
                    Blocks.field_150348_b.func_176223_P(), 2);
        }
        world.func_180501_a(seat, ModBlocks.PILOT_SEAT.func_176223_P(), 2);
        world.func_180501_a(seat.func_177984_a(), ModBlocks.PILOT_SEAT.func_176223_P()
                .func_177226_a(BlockPilotSeat.UPPER, true), 2);
        BlockPos[] positions = new BlockPos[] { base.func_177984_a(), base.func_177982_a(8, 1, 0) };
        TileEntityLandingGear first = null;
        for (int n = 0; n < positions.length; n++) {
            BlockPos at = positions[n];
            world.func_180501_a(at, ski.func_176223_P(), 2);
            TileEntityLandingGear root = (TileEntityLandingGear)world.func_175625_s(at);
            require(root != null && root.configure(0, 0, 16, 0) &&
                    ski.setExtended(world, at, true),
                    "independent complete Ski root configured");
            root.previous = 1.0F;
            root.progress = 1.0F;
            // Each ski must be its own root and its own connected position, so the scan counts two
            // roots rather than cells of one shared footprint.
            require(ski.root(world, at) == root && ski.connectedRoot(world, at).equals(at),
                    "each Ski owns a separate complete footprint");
            if (first == null) {
                first = root;
            } else {
                require(first != root, "two Skis count separate roots rather than reserved cells");
            }
            VehicleScan checked = scan(world, seat);
            // After the first ski the scan must be refused for supports. After the second it must
            // convert with exactly two gears.
            if (n == 0) {
                insufficient(checked, "one Ski root cannot convert");
            } else {
                require(checked.hasRequiredSupports() && checked.result != null &&
                        checked.error == null && checked.result.gearCount == 2,
                        "two independent equal-plane Ski roots can convert: " +
                        checked.error);
            }
        }
        // This cleanup box extends to −3..11 horizontally and −3..5 vertically around the ski
        // base, wider than the fixture it removes.
        for (BlockPos at : BlockPos.func_177980_a(base.func_177982_a(-3, -3, -3),
                base.func_177982_a(11, 5, 3))) {
            world.func_175713_t(at);
            world.func_180501_a(at, Blocks.field_150350_a.func_176223_P(), 2);
        }
    }
}
