/*
 * Runs a server-world self-test of an articulated coupler train. VehicleCouplerSectionChecks.train
 * builds a four-section train, which is installed on an EntityGroundVehicle placed over a box of
 * blocks written below base. The vehicle is then stepped through its non-public advance method and
 * checked for joint limits, save and load behaviour, interaction transforms, collision reuse, a
 * hitch lift, rigid fallbacks and hover climbing. Every failed expectation goes through require,
 * which throws IllegalStateException, and run wraps any exception the same way. Its finally block
 * calls func_70106_y on the main vehicle and walks the block box again, while checkNetwork
 * separately round-trips the STATE packet with and without joint angles.
 */
package com.evmevel.vehicle;

import com.evmevel.physics.RigidTransform;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.lang.reflect.Method;
import java.util.Arrays;

import net.minecraft.init.Blocks;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.WorldServer;

/** Checks articulated coupler joints: 75-degree limits, persistence, interaction, hover and network state. */
public final class VehicleCouplerPhysicsChecks {
    /**
     * Single failure path for every check here; the prefix marks a thrown message as coming from
     * these coupler physics checks.
     */
    private static void require(boolean ok, String why) {
        if (!ok) throw new IllegalStateException("coupler physics: " + why);
    }

    public static void run(WorldServer world) {
        BlockPos base = new BlockPos(1000, 100, 1000);
        // Writes one block state at every position one layer below base, a 113 by 113 box (x and z
        // from -48 to +64); the finally block walks the identical box, so the two ranges must stay
        // in step.
        for (BlockPos p : BlockPos.func_177980_a(base.func_177982_a(-48, -1, -48),
                base.func_177982_a(64, -1, 64))) {
            world.func_180501_a(p, Blocks.field_150348_b.func_176223_P(), 2);
        }
        EntityGroundVehicle v = new EntityGroundVehicle(world);
        try {
            // Four sections with three lift blocks each, a single centre coupler pair per gap,
            // connected links and articulation on; four sections give the three joints required
            // below.
            VehicleStructure s = VehicleCouplerSectionChecks.train(world, new int[]{3, 3, 3, 3}, false, false, false,
                    true, true);
            v.install(s);
            v.func_70107_b(base.func_177958_n(), base.func_177956_o(), base.func_177952_p());
            v.view.origin = base;
            require(v.articulation.jointCount() == 3, "three independent native joints");
            require(v.articulation.validPose(), "neutral train must be collision free");
            // advance is not public, so it is reached through reflection; its checked invocation
            // exceptions fall through to the outer catch.
            Method advance = EntityGroundVehicle.class.getDeclaredMethod("advance", boolean.class);
            advance.setAccessible(true);
            v.autopilotControls((byte) 1, (byte) 1, false);
            // Sixty timed steps; after sorting, index 30 is printed as the median and index 57 (57
            // / 60 = 0.95) as the 95th percentile, both in microseconds after dividing nanoseconds
            // by 1000.
            long[] times = new long[60];
            for (int i = 0; i < times.length; ++i) {
                long start = System.nanoTime();
                advance.invoke(v, true);
                times[i] = System.nanoTime() - start;
                // Runs on steps 0, 10, 20, 30, 40 and 50, after that step's time is already
                // stored, so pose validation never lands inside a measured interval.
                if (i % 10 == 0) require(v.articulation.validPose(),
                        "turning train penetrated terrain or itself at step " + i);
            }
            require(Math.abs(v.field_70177_z) > 5f, "tractor turns while towing yaw=" + v.field_70177_z
                    + " speed=" + v.driveSpeed + " poseChecks=" + v.articulation.poseChecks);
            require(Math.abs(v.articulation.jointYaw(0)) > 0.1, "first trailer must articulate");
            // Joints 0 and 1 must differ by more than 0.01, so the trailers cannot all carry one
            // shared angle.
            require(Math.abs(v.articulation.jointYaw(0) - v.articulation.jointYaw(1)) > 0.01,
                    "trailers need independent angles");
            for (int i = 0; i < 3; ++i) {
                // limitedAngles returns yaw and pitch clamped to a 75-degree combined limit; if
                // both come back unchanged within 1e-6, the joint was already inside the limit.
                double[] c = RigidTransform.limitedAngles(v.articulation.jointYaw(i),
                        v.articulation.jointPitch(i), 75d);
                require(Math.abs(c[0] - v.articulation.jointYaw(i)) < 1e-6
                        && Math.abs(c[1] - v.articulation.jointPitch(i)) < 1e-6, "75-degree combined limit");
            }
            NBTTagCompound saved = new NBTTagCompound();
            v.func_189511_e(saved);
            // NBT type id 10 is a compound, so the bent pose must sit under its own
            // CouplerJointPose compound in the entity data.
            require(saved.func_150297_b("CouplerJointPose", 10),
                    "bent pose must persist outside portable block inventory data");
            EntityGroundVehicle loaded = new EntityGroundVehicle(world);
            try {
                loaded.func_70020_e(saved);
                require(loaded.structure != null && loaded.articulation.jointCount() == 3,
                        "saved train restores its joints");
                // Reloaded yaw must match within 1e-8, so saving and loading must not round the
                // angles.
                for (int i = 0; i < 3; ++i) require(Math.abs(loaded.articulation.jointYaw(i)
                        - v.articulation.jointYaw(i)) < 1e-8, "saved joint angle changed");
            } finally {
                loaded.func_70106_y();
            }
            // Copies the saved data and sets the first joint's Yaw to 76, one past the 75 limit
            // checked above, giving a pose the loader must refuse.
            NBTTagCompound invalid = saved.func_74737_b();
            invalid.func_74775_l("CouplerJointPose").func_150295_c("Joints", 10)
                    .func_150305_b(0).func_74780_a("Yaw", 76d);
            EntityGroundVehicle refused = new EntityGroundVehicle(world);
            try {
                refused.func_70020_e(invalid);
                // A refused load leaves no structure, yet writing the entity back must reproduce
                // the Craft and CouplerJointPose tags exactly as given, so the rejected data is
                // kept rather than dropped.
                require(refused.structure == null, "invalid joint pose must remain inert");
                NBTTagCompound reserialized = new NBTTagCompound();
                refused.func_189511_e(reserialized);
                require(invalid.func_74775_l("Craft").equals(reserialized.func_74775_l("Craft"))
                        && invalid.func_74775_l("CouplerJointPose")
                        .equals(reserialized.func_74775_l("CouplerJointPose")),
                        "failed load must retain original craft and pose");
            } finally {
                refused.func_70106_y();
            }
            require(!v.articulation.aligned(), "curved train must require alignment before block parking");
            // Cell (1,0,19) lies in the fourth section, whose floor spans z 18 to 21 (start 3 × 6
            // = 18), so it belongs to the last trailer, body 3; its centre is the cell plus 0.5 on
            // each axis.
            BlockPos offsetCell = new BlockPos(1, 0, 19);
            Vec3d local = new Vec3d(offsetCell).func_72441_c(0.5, 0.5, 0.5);
            // toWorld followed by toLocal must return the same point within 1e-8 for a cell on a
            // bent trailer.
            Vec3d worldPoint = v.toWorld(local, offsetCell);
            require(v.toLocal(worldPoint, offsetCell).func_72438_d(local) < 1e-8,
                    "articulated interaction inverse");
            // A ray from 5 above to 2 below that cell centre, mapped into world space through the
            // posed trailer, must hit a cell that bodyAt assigns to body 3.
            Vec3d across = v.toWorld(local.func_72441_c(0, 5, 0), offsetCell);
            Vec3d lower = v.toWorld(local.func_72441_c(0, -2, 0), offsetCell);
            VehicleSelection.Hit hit = VehicleSelection.trace(v, across, lower, 100d, false);
            require(hit != null && v.articulation.bodyAt(hit.cell.pos) == 3,
                    "ray selects actual trailing section");
            // Reference equality: two calls in a row must return the same box collection instance.
            require(v.articulation.collisionBoxes() == v.articulation.collisionBoxes(),
                    "collision query reuses immutable posed boxes");
            checkNetwork(v);
            // A copy of saved whose lookup of AutopilotNavigation throws, so loading fails when
            // that tag is reached; every other key reads normally.
            NBTTagCompound trailerFailure = new NBTTagCompound() {
                @Override
                public NBTTagCompound func_74775_l(String key) {
                    if ("AutopilotNavigation".equals(key)) {
                        throw new IllegalArgumentException("Injected failure after joint decoding");
                    }
                    return super.func_74775_l(key);
                }
            };
            trailerFailure.func_179237_a(saved);
            EntityGroundVehicle failed = new EntityGroundVehicle(world);
            try {
                failed.func_70020_e(trailerFailure);
                require(failed.structure == null, "late load failure remains inert");
                NBTTagCompound retained = new NBTTagCompound();
                failed.func_189511_e(retained);
                // Compared against saved, since the merge at 114 gives trailerFailure the same
                // Craft and pose tags.
                require(saved.func_74775_l("Craft").equals(retained.func_74775_l("Craft"))
                        && saved.func_74775_l("CouplerJointPose")
                        .equals(retained.func_74775_l("CouplerJointPose")),
                        "late load failure retains original craft and articulated pose");
            } finally {
                failed.func_70106_y();
            }
            // One call before the counter is read, so arrays made on a first call are not counted
            // against the hundred repeated queries.
            v.articulation.validPose();
            long arrays = v.articulation.poseArrayAllocations;
            for (int i = 0; i < 100; ++i) require(v.articulation.validPose(),
                    "reused collision scratch preserves safe pose");
            require(arrays == v.articulation.poseArrayAllocations,
                    "stable geometry must reuse collision pose arrays");
            // previous-minimum is computed from the joint count: 100 × (3 + 3 + 1) = 700 with
            // three joints; the zero allocation figure is literal text backed by the equality
            // check above.
            System.out.println("[evmevel][reprolab] coupler-pose-storage PASS late-load-retention queries=100"
                    + " pose-array-allocations=0 previous-minimum="
                    + (100 * (3 + v.articulation.jointCount() + 1)));
            // A second vehicle shares structure s, placed one block higher; raising the root by
            // 0.25 between begin and end must pitch the first joint past 0.1 while the pose stays
            // valid.
            EntityGroundVehicle hitch = new EntityGroundVehicle(world);
            try {
                hitch.install(s);
                hitch.func_70107_b(base.func_177958_n(), base.func_177956_o() + 1, base.func_177952_p());
                hitch.articulation.begin();
                hitch.func_70107_b(hitch.field_70165_t, hitch.field_70163_u + 0.25, hitch.field_70161_v);
                hitch.articulation.end();
                require(Math.abs(hitch.articulation.jointPitch(0)) > 0.1 && hitch.articulation.validPose(),
                        "Taxi hitch follows vertical motion with underbody clearance pitch="
                        + hitch.articulation.jointPitch(0) + " y=" + hitch.field_70163_u);
            } finally {
                hitch.func_70106_y();
            }
            EntityGroundVehicle rigid = new EntityGroundVehicle(world);
            try {
                // Coupler pairs on both sides (x 0 and 2) must leave articulation off even though
                // the articulation flag is set.
                rigid.install(VehicleCouplerSectionChecks.train(world, new int[]{3, 3, 3},
                        true, false, false, true, true));
                require(!rigid.articulation.active(), "parallel native heads stay rigid");
                // Articulation flag off: the vehicle must stay inactive, and calling active() must
                // not raise shapeBuilds, which is read before that call.
                rigid.install(VehicleCouplerSectionChecks.train(world, new int[]{3, 3, 3},
                        false, false, false, true, false));
                long builds = rigid.articulation.shapeBuilds;
                require(!rigid.articulation.active() && rigid.articulation.shapeBuilds == builds,
                        "legacy default bypasses articulated shape collection");
            } finally {
                rigid.func_70106_y();
            }
            EntityGroundVehicle high = new EntityGroundVehicle(world);
            try {
                high.install(s);
                // Starts 8 above base with a hover target 4 higher; after 45 steps some joint must
                // have pitched past 0.1 and the root must be above base + 9, more than 1 above its
                // start.
                high.func_70107_b(base.func_177958_n(), base.func_177956_o() + 8, base.func_177952_p());
                high.hover = true;
                high.hoverTarget = high.field_70163_u + 4d;
                high.autopilotControls((byte) 1, (byte) 1, false);
                double maxPitch = 0;
                for (int i = 0; i < 45; ++i) {
                    advance.invoke(high, true);
                    for (int j = 0; j < 3; ++j)
                        maxPitch = Math.max(maxPitch, Math.abs(high.articulation.jointPitch(j)));
                    // Pose is validated on every fifth step, nine times in all.
                    if (i % 5 == 0) require(high.articulation.validPose(), "Hover pose terrain/self collision");
                }
                require(maxPitch > 0.1, "Hover climb must articulate vertically: " + maxPitch);
                require(high.field_70163_u > base.func_177956_o() + 9, "Hover climb must move root");
                System.out.println("[evmevel][reprolab] coupler-hover-physics PASS vertical-pitch="
                        + maxPitch + " root-y=" + high.field_70163_u);
            } finally {
                high.func_70106_y();
            }
            Arrays.sort(times);
            System.out.println("[evmevel][reprolab] coupler-physics-native PASS joints=3"
                    + " independent-yaw=" + v.articulation.jointYaw(0) + ","
                    + v.articulation.jointYaw(1) + "," + v.articulation.jointYaw(2)
                    + " median-us=" + times[30] / 1000 + " p95-us=" + times[57] / 1000
                    + " pose-checks=" + v.articulation.poseChecks
                    + " terrain-queries=" + v.articulation.terrainQueries
                    + " exact-reload invalid-pose-retention");
        } catch (Exception e) {
            // Reflection failures and require's own exceptions are both wrapped here, so callers
            // see one IllegalStateException type.
            throw new IllegalStateException(e);
        } finally {
            v.func_70106_y();
            for (BlockPos p : BlockPos.func_177980_a(base.func_177982_a(-48, -1, -48),
                    base.func_177982_a(64, -1, 64))) world.func_175698_g(p);
        }
    }

    /**
     * Encodes into Netty heap buffers and decodes from duplicates, which share bytes but keep
     * separate indices, so the original stays readable for the later copies.
     */
    private static void checkNetwork(EntityGroundVehicle v) {
        VehicleNetwork.Packet base = new VehicleNetwork.Packet(6);
        ByteBuf legacy = Unpooled.buffer();
        base.toBytes(legacy);
        // A packet with no joint data must stay 82 bytes and decode back with an empty angle
        // array.
        require(legacy.readableBytes() == 82, "unchanged legacy STATE bytes");
        VehicleNetwork.Packet legacyRead = new VehicleNetwork.Packet();
        legacyRead.fromBytes(legacy.duplicate());
        require(legacyRead.valid && legacyRead.jointAngles.length == 0, "legacy STATE roundtrip");
        legacy.release();
        VehicleNetwork.Packet p = new VehicleNetwork.Packet(6);
        p.jointTopology = v.articulation.topologyId();
        p.jointAngles = v.articulation.network();
        ByteBuf b = Unpooled.buffer();
        p.toBytes(b);
        int size = b.readableBytes();
        VehicleNetwork.Packet q = new VehicleNetwork.Packet();
        q.fromBytes(b.duplicate());
        require(q.valid && q.jointTopology == p.jointTopology && Arrays.equals(q.jointAngles, p.jointAngles),
                "joint STATE roundtrip");
        // The joint packet is 96 bytes plus 2 per angle, i.e. 14 bytes over the legacy 82 before
        // any angle.
        require(size == 96 + p.jointAngles.length * 2, "STATE measured overhead");
        // Bytes 94 and 95 sit just before the angle data (96 − 2); overwriting them with 32767
        // must make the decoder mark the packet invalid and leave the angle array empty.
        ByteBuf corrupt = b.copy(); corrupt.setShort(94, Short.MAX_VALUE);
        VehicleNetwork.Packet bad = new VehicleNetwork.Packet(); bad.fromBytes(corrupt);
        require(!bad.valid && bad.jointAngles.length == 0, "oversized count rejected before allocation");
        // One extra byte after an otherwise well-formed packet must also be rejected.
        corrupt.release(); corrupt = b.copy(); corrupt.writeByte(0);
        bad = new VehicleNetwork.Packet(); bad.fromBytes(corrupt);
        require(!bad.valid, "trailing state bytes rejected");
        corrupt.release(); b.release();
        System.out.println("[evmevel][reprolab] coupler-network PASS legacy-bytes=82"
                + " three-joint-bytes=" + size + " roundtrip bounded-before-allocation malformed-trailing");
    }
    private VehicleCouplerPhysicsChecks() {}
}
