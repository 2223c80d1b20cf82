/*
 * Splits an articulated ground vehicle at a Coupler into two saved actors, checking the split
 * first and rejecting any bad case with IllegalArgumentException. All the work happens in the
 * constructor, and callers read the final fields afterwards. It divides the block snapshot into a
 * retained section and a detached section. It places the detached section at the requested
 * destination with the controller's yaw. It then records every body's world pose before and after
 * the split, along with the block positions those bodies sweep through. The static helpers convert
 * between NBT position lists, transformed points and anchor blocks.
 */
package com.evmevel.neoforge.vehicle;

import com.evmevel.neoforge.transfer.NativeRawCell;
import com.evmevel.neoforge.transfer.NativeTransferSnapshot;
import com.evmevel.physics.OrientedBounds;
import com.evmevel.physics.RigidTransform;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class NativeVehicleArticulatedSplit {
    static final String DESTINATION = "DetachedPosition";
    final BlockPos root;
    final BlockPos detachedAnchor;
    final BlockPos clicked;
    final CompoundTag retainedActor;
    final CompoundTag detachedActor;
    /**
     * Immutable set built from the root anchor, the detached anchor, the clicked block and every
     * block a cell's box touches in its before or after pose.
     */
    final Set<BlockPos> held;
    final boolean rigid;
    /**
     * Both arrays are indexed by source body index and hold world poses in source block
     * coordinates. Where a body's pose is unchanged, the before and after entries hold the same
     * object.
     */
    final RigidTransform[] before;
    final RigidTransform[] after;

    NativeVehicleArticulatedSplit(CompoundTag old, NativeGroundVehicle.SavedVehicle saved,
                                  BlockPos head, Vec3 destination, HolderLookup.Provider registries,
                                  boolean manual, boolean continuous) {
        NativeVehicleArticulation source = saved.articulation();
        NativeVehicleCouplings.Sections sections =
                NativeVehicleCouplings.separate(saved.snapshot(), head, manual);
        BlockPos controller = NativeVehicleCouplings.detachedController(sections);
        if (controller == null) {
            throw new IllegalArgumentException("The detached section requires its own Vehicle Controller");
        }

        // A non-joint Coupler gives a rigid split, which is allowed only when continuous is set. A
        // rigid split then lets the destination differ from the controller's current position by
        // only 1e-7.
        rigid = !source.isJoint(head);
        if (rigid && !continuous) {
            throw new IllegalArgumentException("The selected Coupler does not articulate");
        }

        // Shifts the detached blocks so the controller sits at the origin. Later code adds
        // controller back to a detached cell position to find its source position.
        NativeTransferSnapshot detached = NativeVehicleStructure.translate(
                sections.detached(), BlockPos.ZERO.subtract(controller), Rotation.NONE, registries);
        NativeVehicleCouplings.Pilot pilot = NativeVehicleCouplings.pilot(detached);
        Vec3 position = position(old.getList("Pos", 6));
        ListTag rotation = old.getList("Rotation", 5);
        // The heading must be a two-entry list of yaw and pitch, with a finite yaw and a pitch
        // within 0.001 degrees of zero. A missing list is empty, so it fails the size check.
        if (rotation.size() != 2 || !Float.isFinite(rotation.getFloat(0)) || Math.abs(rotation.getFloat(1)) > 1.0E-3) {
            throw new IllegalArgumentException("Invalid articulated source heading");
        }

        root = anchor(position);

        RigidTransform sourceRoot = NativeVehicleHull.transform(
                position, rotation.getFloat(0), 0.0F, 0.0F, saved.facing());
        RigidTransform sourceController = sourceRoot.then(source.body(source.bodyAt(controller), 1.0F, false));
        // World position of the controller block in its current articulated pose, which the
        // destination distance is measured against.
        Vec3 origin = point(sourceController, controller.getX(), controller.getY(), controller.getZ());
        if (!finite(destination) || destination.distanceTo(origin) > (rigid ? 1.0E-7 : 0.750001)) {
            throw new IllegalArgumentException("Detached settling exceeds the Coupler movement limit");
        }
        // Clamping keeps rounding error from pushing the value outside acos's domain. For example,
        // an r[4] of 0.999 gives about 2.56 degrees, which passes the 3-degree limit.
        double tilt = Math.toDegrees(Math.acos(Mth.clamp(sourceController.r[4], -1.0, 1.0)));
        if (tilt > 3.000001) {
            throw new IllegalArgumentException("Settle the detached section within 3 degrees of level before separating");
        }

        // Yaw is taken from rotation entries 6 and 0 of the controller's pose. This makes the
        // detached root inherit the controller's heading rather than the source root's.
        float yaw = Mth.wrapDegrees((float) Math.toDegrees(Math.atan2(sourceController.r[6], sourceController.r[0])));
        RigidTransform detachedRoot = NativeVehicleHull.transform(destination, yaw, 0.0F, 0.0F, pilot.facing());

        detachedAnchor = anchor(destination);

        // Cells are centred on x and z, so y + 0.5 puts the point at the centre of the head cell.
        // The world block containing that point becomes clicked.
        clicked = BlockPos.containing(point(sourceRoot.then(source.body(source.bodyAt(head), 1.0F, false)),
                head.getX(), head.getY() + 0.5, head.getZ()));

        NativeVehicleArticulation retained = NativeVehicleArticulation.build(sections.retained());
        NativeVehicleArticulation split = NativeVehicleArticulation.build(detached);
        retained.copyAngles(source, BlockPos.ZERO);
        // Each new articulation takes its joint angles from the source. The detached one is offset
        // by controller because its cells were shifted to the origin.
        split.copyAngles(source, controller);

        // The retained actor keeps all of the old tag and only has its Vehicle blocks and joint
        // pose replaced.
        retainedActor = old.copy();
        write(retainedActor.getCompound("Vehicle"), sections.retained(), retained);

        detachedActor = new CompoundTag();
        // Only keys present on the old actor are copied. Position and rotation are written fresh
        // below.
        for (String key : Set.of("Motion", "FallDistance", "Fire", "Air", "OnGround",
                "Invulnerable", "PortalCooldown")) {
            if (old.contains(key)) detachedActor.put(key, old.get(key).copy());
        }
        ListTag detachedRotation = new ListTag();
        detachedRotation.add(FloatTag.valueOf(yaw));
        detachedRotation.add(FloatTag.valueOf(0.0F));
        detachedActor.put("Rotation", detachedRotation);
        detachedActor.put("Pos", positionTag(destination));

        CompoundTag body = old.getCompound("Vehicle").copy();
        write(body, detached, split);
        body.putLong("Pilot", pilot.seat().asLong());
        body.putInt("Facing", pilot.facing().get3DDataValue());
        body.putDouble("HoverTarget", destination.y);
        body.remove("PilotAssignment");
        body.remove("SpeedHold");
        body.remove("Autonavigation");
        // Seat assignments and speed carry over only on a continuous split. For example, a motion
        // of (0, 0, 0.4) with a forward direction of (0, 0, 1) gives a Speed of 0.4.
        if (continuous) {
            NativeVehicleSeats.writeAssignments(retainedActor.getCompound("Vehicle"),
                    saved.seatAssignments(), sections.retained(), BlockPos.ZERO);
            NativeVehicleSeats.writeAssignments(body, saved.seatAssignments(), detached, controller);
            Vec3 motion = position(old.getList("Motion", 6));
            Vec3 front = Vec3.atLowerCornerOf(pilot.facing().getNormal());
            Vec3 local = NativeVehicleHull.rotate(front, yaw, 0.0F, pilot.facing());
            body.putDouble("Speed", motion.dot(local));
        }
        detachedActor.put("Vehicle", body);

        before = new RigidTransform[source.bodies()];
        after = new RigidTransform[source.bodies()];
        for (int i = 0; i < before.length; i++) {
            before[i] = after[i] = sourceRoot.then(source.body(i, 1.0F, false));
        }
        LinkedHashSet<Integer> retainedBodies = new LinkedHashSet<>();
        // The first retained cell of each source body sets that body's after pose from the
        // retained articulation. Later cells of the same body are skipped by the set.
        for (NativeRawCell cell : sections.retained().cells()) {
            int previousBody = source.bodyAt(cell.pos);
            if (retainedBodies.add(previousBody)) {
                after[previousBody] = sourceRoot.then(retained.body(retained.bodyAt(cell.pos), 1.0F, false));
            }
        }
        HashMap<Integer, Integer> mapped = new HashMap<>();
        // The shift converts source coordinates into detached coordinates. This makes the detached
        // pose comparable with the source pose stored in before.
        RigidTransform shift = RigidTransform.translation(-controller.getX(), -controller.getY(), -controller.getZ());
        for (NativeRawCell cell : detached.cells()) {
            int prior = source.bodyAt(cell.pos.offset(controller));
            int next = split.bodyAt(cell.pos);
            RigidTransform pose = detachedRoot.then(split.body(next, 1.0F, false)).then(shift);
            // A body that belongs to both sections can stay only in a rigid split, and only if the
            // detached pose matches its retained pose within samePose's tolerance.
            if (retainedBodies.contains(prior)) {
                if (!rigid || !samePose(after[prior], pose)) {
                    throw new IllegalArgumentException("The released rigid Coupler would move a shared body");
                }
                continue;
            }
            // Each source body must map to exactly one detached body. A second, different mapping
            // means the split changed the articulation.
            Integer assigned = mapped.putIfAbsent(prior, next);
            if (assigned != null && assigned != next) {
                throw new IllegalArgumentException("Detached articulated topology changed");
            }
            after[prior] = pose;
        }

        LinkedHashSet<BlockPos> affected = new LinkedHashSet<>();
        affected.add(root);
        affected.add(detachedAnchor);
        affected.add(clicked);
        for (NativeRawCell cell : saved.snapshot().cells()) {
            int index = source.bodyAt(cell.pos);
            // For example, a cell at (2, 0, 3) gives the box x 1.5 to 2.5, y 0 to 1 and z 2.5 to
            // 3.5.
            AABB cell0 = new AABB(cell.pos).move(-0.5, 0.0, -0.5);
            // Shrinking the box by 1e-7 stops a face that lies exactly on a block boundary from
            // pulling in the neighbouring block.
            AABB motion = bounds(cell0, before[index]).minmax(bounds(cell0, after[index])).deflate(1.0E-7);
            for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(motion.minX, motion.minY, motion.minZ),
                    BlockPos.containing(motion.maxX, motion.maxY, motion.maxZ))) {
                affected.add(pos.immutable());
            }
        }
        held = Set.copyOf(affected);
    }

    private static boolean samePose(RigidTransform a, RigidTransform b) {
        // The translations may differ by at most 1e-6 in distance, since the squared limit is
        // 1e-12, and each rotation entry by at most 1e-7.
        if (new Vec3(a.x - b.x, a.y - b.y, a.z - b.z).lengthSqr() > 1.0E-12) return false;
        for (int i = 0; i < a.r.length; i++) if (Math.abs(a.r[i] - b.r[i]) > 1.0E-7) return false;
        return true;
    }

    private static AABB bounds(AABB box, RigidTransform transform) {
        OrientedBounds pose = new OrientedBounds(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ, transform);
        return new AABB(pose.minX, pose.minY, pose.minZ, pose.maxX, pose.maxY, pose.maxZ);
    }

    static BlockPos anchor(Vec3 position) {
        // The x and z values are floored and the y value is rounded. For example, (3.7, 64.6,
        // -1.2) gives the block (3, 65, -2).
        return BlockPos.containing(position.x, Math.round(position.y), position.z);
    }

    static Vec3 point(RigidTransform transform, double x, double y, double z) {
        double[] point = transform.point(x, y, z);
        return new Vec3(point[0], point[1], point[2]);
    }

    private static boolean finite(Vec3 value) {
        return Double.isFinite(value.x) && Double.isFinite(value.y) && Double.isFinite(value.z);
    }

    static Vec3 position(ListTag values) {
        // The three values are read before the size check, so a list of any other length is
        // rejected only after being read.
        Vec3 pos = new Vec3(values.getDouble(0), values.getDouble(1), values.getDouble(2));
        if (values.size() != 3 || !finite(pos)) {
            throw new IllegalArgumentException("Invalid articulated separation position");
        }
        return pos;
    }

    static ListTag positionTag(Vec3 position) {
        ListTag values = new ListTag();
        values.add(DoubleTag.valueOf(position.x));
        values.add(DoubleTag.valueOf(position.y));
        values.add(DoubleTag.valueOf(position.z));
        return values;
    }

    private static void write(CompoundTag data, NativeTransferSnapshot snapshot,
                              NativeVehicleArticulation articulation) {
        data.put("Blocks", snapshot.write());
        CompoundTag pose = articulation.save();
        // Both target tags are copies of the old data, so an empty pose has to delete the copied
        // CouplerJointPose rather than leave a stale one in place.
        if (pose.isEmpty()) data.remove("CouplerJointPose");
        else data.put("CouplerJointPose", pose);
    }
}
