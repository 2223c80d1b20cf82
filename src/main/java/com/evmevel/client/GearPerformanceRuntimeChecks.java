/*
 * Runs a runtime self-check of gear performance on a live ground vehicle and throws
 * IllegalStateException at the first failed expectation. It poses one operational gear at several
 * progress values and compares cached collision against freshly built collision. It then checks
 * motion revision handling, NBT-driven geometry invalidation for gear and taxi-arm cells, and a
 * hand-encoded MessageGearMotion payload. Last, it checks each gear's render path. The gear's
 * progress and the cache are restored before the later checks reuse the gear.
 */
package com.evmevel.client;

import com.evmevel.gear.GearTileEntity;
import com.evmevel.gear.client.GearRenderer;
import com.evmevel.network.MessageGearMotion;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleCollision;
import com.evmevel.vehicle.VehicleCollisionCache;
import com.evmevel.vehicle.VehicleStructure;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.AxisAlignedBB;

/** Checks that modular gear geometry is retained across independent poses and exercises compact sequenced motion. */
final class GearPerformanceRuntimeChecks {
    static void run(EntityGroundVehicle craft) throws Exception {
        VehicleStructure baseline = craft.structure;
        List<GearTileEntity> roots = new ArrayList<GearTileEntity>();
        // Only operational gears qualify, and the first one found becomes the posed root, so the
        // check needs at least one in the vehicle's tiles.
        for (TileEntity tile : craft.view.tiles.values()) {
            if (tile instanceof GearTileEntity && ((GearTileEntity) tile).isOperational()) roots.add((GearTileEntity) tile);
        }
        require(!roots.isEmpty(), "operational modular gear fixture");

        VehicleCollisionCache cache = new VehicleCollisionCache();
        cache.reset(craft.view, new VehicleCollision(craft.view));
        GearTileEntity root = roots.get(0);
        double saved = root.progress();
        // The build counter is read after reset, so the loop below must trigger exactly one
        // modular hull build in total.
        long builds = cache.modularHullBuilds();
        try {
            // Seven poses, including repeats of 1.0 and 0.5, cover both directions of travel and
            // re-entry into a pose that was already seen.
            for (double p : new double[] { 1.0, 0.875, 0.5, 0.125, 0.0, 0.5, 1.0 }) {
                root.captureProgress(p);
                VehicleCollision split = cache.collision(craft.view);
                // A collision built directly from the view at each pose is the reference that the
                // cached result must match.
                VehicleCollision fresh = new VehicleCollision(craft.view);
                require(split.bounds.equals(fresh.bounds), "split local bounds at " + p);
                // Checking coverage both ways proves the two box lists fill the same volume, even
                // when they split it into different boxes.
                require(covers(split.boxes, fresh.boxes) && covers(fresh.boxes, split.boxes), "exact occupied-volume parity at " + p);
                // The yaws include angles that are not right angles, so rotated bounds are
                // compared with a tolerance rather than by equality.
                for (float yaw : new float[] { 0f, 23f, 90f, 179.5f }) {
                    require(close(split.bounds(yaw), fresh.bounds(yaw)), "posed bounds at " + p + " yaw=" + yaw
                            + " split=" + split.bounds(yaw) + " fresh=" + fresh.bounds(yaw));
                }
            }
            require(cache.modularHullBuilds() == builds + 1L, "one rigid hull build across seven independent gear poses");
        } finally {
            // Restoring progress and clearing the cache in finally leave the vehicle as it was,
            // even after a failed check.
            root.captureProgress(saved);
            cache.clear();
        }

        // Motion revisions reject duplicate and non-current sequenced updates.
        NBTTagCompound data = root.func_189515_b(new NBTTagCompound());
        GearTileEntity copy = new GearTileEntity(); copy.func_145834_a(craft.view); copy.func_145839_a(data);
        // The same revision at tick 100 is accepted once, then rejected at that tick, then
        // rejected at tick 101 with the next revision.
        require(copy.acceptMotion(copy.motionRevision(), 100L, true, false), "current motion revision accepted");
        require(!copy.acceptMotion(copy.motionRevision(), 100L, false, true), "duplicate tick rejected");
        require(!copy.acceptMotion(copy.motionRevision() + 1, 101L, false, true), "different topology revision rejected");
        copy.correctProgress(0.25D);
        // The copy was loaded from data written after the restore, so partial 0 must give the
        // saved progress and partial 1 the corrected 0.25.
        require(Math.abs(copy.renderProgress(0f) - saved) < 1e-9D && Math.abs(copy.renderProgress(1f) - 0.25D) < 1e-9D,
            "correction preserves interpolation endpoints");

        VehicleStructure.Cell before = baseline.at(root.func_174877_v());
        NBTTagCompound animated = before.tileData();
        animated.func_74780_a("GearProgress", 0.375D);
        animated.func_74757_a("GearBlocked", true);
        animated.func_74768_a("GearRevision", 100);
        animated.func_74757_a("SurfaceDepartureActive", true);
        VehicleStructure.Cell pose = new VehicleStructure.Cell(before.pos, before.state, animated);
        // Changing only progress, blocked state, revision and departure must leave the cell's gear
        // configuration equal.
        require(before.sameGearConfiguration(pose), "pose and revision preserve baked hull geometry");
        // Swapping EAST for WEST, or setting EAST otherwise, always changes the direction, so the
        // next check cannot pass by accident.
        animated.func_74778_a("GearDirection", "EAST".equals(animated.func_74779_i("GearDirection")) ? "WEST" : "EAST");
        require(!before.sameGearConfiguration(new VehicleStructure.Cell(before.pos, before.state, animated)), "configuration still invalidates geometry");

        // Taxi arm pose levels keep the baked rigid hull; retained topology changes invalidate it.
        NBTTagCompound taxiA = before.tileData(), taxiB = before.tileData();
        NBTTagCompound taxiState = new NBTTagCompound();
        taxiState.func_74768_a("Schema", 1); taxiState.func_74768_a("Phase", 0); taxiState.func_74768_a("Height", 3); taxiState.func_74768_a("Amount", 2);
        // taxiA receives a copy taken before the later edits, while taxiB receives taxiState
        // itself, so later changes to taxiState reach only taxiB.
        taxiState.func_74780_a("Level", 0.25D); taxiA.func_74782_a("TaxiArm", taxiState.func_74737_b());
        taxiState.func_74780_a("Level", 1.5D); taxiState.func_74768_a("Settle", 4); taxiState.func_74757_a("Expand", true); taxiB.func_74782_a("TaxiArm", taxiState);
        require(new VehicleStructure.Cell(before.pos, before.state, taxiA).sameGearConfiguration(new VehicleStructure.Cell(before.pos, before.state, taxiB)),
            "Taxi pose levels reuse the baked rigid hull");
        // After this line taxiB holds Amount 1 and taxiA holds Amount 2, so the retained topology
        // differs between the two cells.
        taxiState.func_74768_a("Amount", 1);
        require(!new VehicleStructure.Cell(before.pos, before.state, taxiA).sameGearConfiguration(new VehicleStructure.Cell(before.pos, before.state, taxiB)),
            "Taxi retained topology still invalidates the baked hull");

        // The payload is written field by field: two ints from the craft, the two halves of its
        // UUID, tick 100, a pose count of 1, then one pose made of position, revision, progress
        // 0.5 and two flags.
        ByteBuf bytes = Unpooled.buffer();
        bytes.writeInt(craft.field_71093_bK); bytes.writeInt(craft.func_145782_y());
        bytes.writeLong(craft.func_110124_au().getMostSignificantBits()); bytes.writeLong(craft.func_110124_au().getLeastSignificantBits());
        bytes.writeLong(100L); bytes.writeByte(1); bytes.writeLong(root.func_174877_v().func_177986_g());
        bytes.writeInt(root.motionRevision()); bytes.writeDouble(0.5D); bytes.writeBoolean(true); bytes.writeBoolean(false);
        MessageGearMotion packet = new MessageGearMotion(); packet.fromBytes(bytes);
        require(packet.poses.size() == 1 && packet.poses.get(0).progress == 0.5D, "bounded pose packet round trip");
        bytes.release();

        // Every gear has a batchable world render path, and bound members are emitted only by their controller.
        for (TileEntity tile : craft.view.tiles.values()) {
            if (!(tile instanceof GearTileEntity)) continue;
            GearTileEntity gear = (GearTileEntity) tile;
            require(gear.hasFastRenderer(), "gear uses shared world buffer");
            // A member bound to a different loaded controller must not be visible, so only the
            // controller draws the group.
            if (gear.loadedController() != null && gear.loadedController() != gear) require(!GearRenderer.visible(gear), "bound member emits no duplicate group");
        }
        System.out.println("[quillworks][reprolab] gear-performance PASS exact-volume split-hull-reuse baked-pose-invalidation interpolation revision bounded-packet batched-members");
    }

    /**
     * Returns true when every non-degenerate box in source lies inside the union of target. Each
     * source box is cut by every target box in turn, and any fragment left at the end fails the
     * check. For example, cutting [0,2]^3 by [1,3]x[0,2]x[0,2] leaves only [0,1]x[0,2]x[0,2].
     */
    private static boolean covers(List<AxisAlignedBB> source, List<AxisAlignedBB> target) {
        for (AxisAlignedBB original : source) {
            // Boxes with zero or negative extent on any axis hold no volume and are skipped.
            if (original.field_72336_d <= original.field_72340_a || original.field_72337_e <= original.field_72338_b || original.field_72334_f <= original.field_72339_c) continue;
            List<AxisAlignedBB> pending = new ArrayList<AxisAlignedBB>();
            pending.add(original);
            for (AxisAlignedBB cover : target) {
                List<AxisAlignedBB> next = new ArrayList<AxisAlignedBB>();
                for (AxisAlignedBB b : pending) {
                    if (!b.func_72326_a(cover)) { next.add(b); continue; }
                    AxisAlignedBB i = b.func_191500_a(cover);
                    // The uncovered part of b is split into six slabs: below and above the
                    // intersection on x, then y inside the intersection's x range, then z inside
                    // its x and y range.
                    add(next, b.field_72340_a, b.field_72338_b, b.field_72339_c, i.field_72340_a, b.field_72337_e, b.field_72334_f);
                    add(next, i.field_72336_d, b.field_72338_b, b.field_72339_c, b.field_72336_d, b.field_72337_e, b.field_72334_f);
                    add(next, i.field_72340_a, b.field_72338_b, b.field_72339_c, i.field_72336_d, i.field_72338_b, b.field_72334_f);
                    add(next, i.field_72340_a, i.field_72337_e, b.field_72339_c, i.field_72336_d, b.field_72337_e, b.field_72334_f);
                    add(next, i.field_72340_a, i.field_72338_b, b.field_72339_c, i.field_72336_d, i.field_72337_e, i.field_72339_c);
                    add(next, i.field_72340_a, i.field_72338_b, i.field_72334_f, i.field_72336_d, i.field_72337_e, b.field_72334_f);
                }
                pending = next;
                if (pending.isEmpty()) break;
            }
            if (!pending.isEmpty()) return false;
        }
        return true;
    }
    /**
     * Fragments thinner than 1e-10 on any axis are dropped, so float slivers and zero-width slabs
     * do not count as uncovered volume.
     */
    private static void add(List<AxisAlignedBB> out, double x, double y, double z, double xx, double yy, double zz) { if (xx - x > 1e-10D && yy - y > 1e-10D && zz - z > 1e-10D) out.add(new AxisAlignedBB(x, y, z, xx, yy, zz)); }
    /**
     * Compares all six box coordinates with an absolute tolerance of 1e-9.
     */
    private static boolean close(AxisAlignedBB a, AxisAlignedBB b) { return Math.abs(a.field_72340_a - b.field_72340_a) < 1e-9D && Math.abs(a.field_72338_b - b.field_72338_b) < 1e-9D && Math.abs(a.field_72339_c - b.field_72339_c) < 1e-9D && Math.abs(a.field_72336_d - b.field_72336_d) < 1e-9D && Math.abs(a.field_72337_e - b.field_72337_e) < 1e-9D && Math.abs(a.field_72334_f - b.field_72334_f) < 1e-9D; }
    private static void require(boolean ok, String reason) { if (!ok) throw new IllegalStateException("gear performance: " + reason); }
}
