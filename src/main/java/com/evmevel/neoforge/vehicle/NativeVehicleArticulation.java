/*
 * Splits a vehicle's cells into rigid bodies joined by Coupler hinges and tracks a yaw and a pitch
 * angle for each hinge. build groups snapshot cells into sections, lets HingeGraph turn them into
 * bodies and a joint tree rooted at the body holding the origin cell, and the constructor derives
 * each joint's pivot, axle point and horizontal heading. Each update, propose fits new angles so
 * every child body's axle follows the ground or eases toward its neutral height, and commit
 * installs the chosen frame. Poses are saved and restored, sent to clients as packed ints and
 * blended across client ticks, while layout and fromLayout rebuild the bodies and hinge tree
 * without a snapshot.
 */
package com.evmevel.neoforge.vehicle;

import com.evmevel.neoforge.coupler.NativeCouplerBlock;
import com.evmevel.neoforge.propulsion.NativePropulsionBlock;
import com.evmevel.neoforge.transfer.NativeRawCell;
import com.evmevel.neoforge.transfer.NativeTransferSnapshot;
import com.evmevel.physics.HingeGraph;
import com.evmevel.physics.RigidTransform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.ToDoubleFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Physical articulation state behind movable Coupler-connected sections.
 */
final class NativeVehicleArticulation {
    /**
     * Tag keys for the pose and body layout, visible to the rest of the package; CARGO is written
     * and read only inside this class.
     */
    static final String POSE = "CouplerJointPose";
    static final String LAYOUT = "CouplerBodies";
    private static final String CARGO = "ParkedCargo";
    /**
     * Angles are in degrees: MAX_ANGLE caps each joint angle and, in restore, the combined joint
     * rotation; MAX_RATE is the most approach lets an angle change per call.
     */
    private static final double MAX_ANGLE = 75.0;
    private static final double MAX_RATE = 4.0;
    /**
     * Checked against the joint count in build and, with one more for the root, against the body
     * count in fromLayout.
     */
    private static final int MAX_JOINTS = NativeVehicleStructure.LIMITS.cells() / 2;

    /**
     * Ordered pair of Coupler head cells. In contacts the first head compares lower; in joints the
     * first head lies in the parent body.
     */
    record Contact(BlockPos first, BlockPos second) {
    }

    /**
     * pivot is the contact point on the first head's face, axle is the bottom centre of the
     * child's bounds, and (hx, hz) is the unit horizontal heading from pivot to child centre,
     * which serves as the hinge's zero-yaw direction.
     */
    private record Joint(Contact heads, int parent, int child, Vec3 pivot, Vec3 axle,
                         double hx, double hz) {
    }

    /**
     * angles holds yaw at i*2 and pitch at i*2+1 for joint i; bodies holds each body's transform
     * relative to body 0, which is the identity.
     */
    static final class Frame {
        final double[] angles;
        final RigidTransform[] bodies;

        Frame(double[] angles, RigidTransform[] bodies) {
            this.angles = angles;
            this.bodies = bodies;
        }
    }

    /**
     * bodyAt maps every cell to its body index, and bounds[b] is the union of that body's cell
     * boxes.
     */
    private final Map<BlockPos, Integer> bodyAt;
    private final List<Joint> joints;
    private final Set<Contact> contacts;
    private final AABB[] bounds;
    private final boolean sectionLift;
    private final Set<BlockPos> drivenCells;
    /**
     * current is the committed pose, previous the pose at the last client tick, destination the
     * latest received or restored target, render a cached blend for renderedPartial, and
     * interpolation the client ticks left before current reaches destination.
     */
    private Frame current;
    private Frame previous;
    private Frame destination;
    private Frame render;
    private float renderedPartial;
    private int interpolation;

    private NativeVehicleArticulation(Map<BlockPos, Integer> bodyAt, List<Contact> edges,
                                      Map<BlockPos, BlockState> states, int bodies,
                                      Set<Contact> contacts, boolean sectionLift,
                                      Set<BlockPos> drivenCells) {
        this.bodyAt = Map.copyOf(bodyAt);
        this.contacts = Set.copyOf(contacts);
        this.sectionLift = sectionLift;
        this.drivenCells = Set.copyOf(drivenCells);
        bounds = new AABB[bodies];
        bodyAt.forEach((pos, body) -> {
            // Shifting by -0.5 on x and z centres each box horizontally on the cell coordinate;
            // cell (2,0,3) gives x 1.5..2.5, y 0..1, z 2.5..3.5.
            AABB cellBox = new AABB(pos).move(-0.5, 0.0, -0.5);
            bounds[body] = bounds[body] == null ? cellBox : bounds[body].minmax(cellBox);
        });
        List<Joint> linked = new ArrayList<>(edges.size());
        for (Contact heads : edges) {
            BlockPos first = heads.first;
            BlockState state = states.get(first);
            Direction direction = NativeCouplerBlock.facing(state);
            int parent = bodyAt.get(first);
            int child = bodyAt.get(heads.second);
            // The pivot sits half a block along the facing; for a vertical facing its height is
            // the cell's bottom (down) or top (up), otherwise contactHeight. Facing east from
            // (4,1,0) with no HALF property gives (4.5, 1.5, 0).
            Vec3 pivot = new Vec3(first.getX() + direction.getStepX() * 0.5,
                    first.getY() + (direction.getAxis().isVertical()
                            ? 0.5 + direction.getStepY() * 0.5 : contactHeight(state)),
                    first.getZ() + direction.getStepZ() * 0.5);
            AABB box = bounds[child];
            Vec3 center = box.getCenter();
            Vec3 axle = new Vec3(center.x, box.minY, center.z);
            double hx = center.x - pivot.x;
            double hz = center.z - pivot.z;
            double length = Math.hypot(hx, hz);
            // When the child's centre lies almost straight above or below the pivot, the heading
            // falls back to the coupler facing, and for a vertical facing to +z, so it stays a
            // unit vector.
            if (length < 0.01) {
                hx = direction.getStepX();
                hz = direction.getStepZ();
                if (hx == 0.0 && hz == 0.0) hz = 1.0;
            } else {
                hx /= length;
                hz /= length;
            }
            linked.add(new Joint(heads, parent, child, pivot, axle, hx, hz));
        }
        joints = List.copyOf(linked);
        current = previous = destination = frame(new double[joints.size() * 2]);
    }

    static NativeVehicleArticulation build(NativeTransferSnapshot snapshot) {
        // Sort cells by coordinate so body numbering is independent of
        // hash-map iteration order.
        Map<BlockPos, NativeRawCell> cells = new HashMap<>();
        Map<BlockPos, BlockState> states = new HashMap<>();
        List<BlockPos> ordered = new ArrayList<>();
        for (NativeRawCell cell : snapshot.cells()) {
            cells.put(cell.pos, cell);
            states.put(cell.pos, cell.state);
            ordered.add(cell.pos);
        }
        ordered.sort(Vec3i::compareTo);
        // Cells driven by active propulsion; the rest is parked cargo.
        Set<BlockPos> driven = NativeVehicleCouplings.activeCells(cells);
        // Sections are flood-filled from each unassigned cell in sorted order, so section ids
        // follow the order of each section's first cell.
        Map<BlockPos, Integer> sections = new HashMap<>();
        int count = 0;
        for (BlockPos at : ordered) {
            if (sections.containsKey(at)) continue;
            for (BlockPos member : NativeVehicleCouplings.section(cells, at)) {
                sections.put(member, count);
            }
            count++;
        }
        List<Contact> pairs = new ArrayList<>();
        List<HingeGraph.Edge> edges = new ArrayList<>();
        // Counts driven lift nozzles per section for the sectionLift test below.
        int[] supports = new int[count];
        for (BlockPos at : ordered) {
            NativeRawCell cell = cells.get(at);
            if (driven.contains(at) && lift(cell.state)) supports[sections.get(at)]++;
            if (!(cell.state.getBlock() instanceof NativeCouplerBlock)) continue;
            Direction side = NativeCouplerBlock.facing(cell.state);
            BlockPos peer = at.relative(side);
            NativeRawCell mate = cells.get(peer);
            // Each head pair is taken once, from the lower-ordered head, and only when the peer
            // exists and the two blocks pair; couplers within one section form no hinge.
            if (mate == null || at.compareTo(peer) >= 0
                    || !NativeCouplerBlock.pair(cell.state, mate.state, side)) continue;
            int first = sections.get(at);
            int second = sections.get(peer);
            if (first == second) continue;
            pairs.add(new Contact(at, peer));
            // The edge flag is true only when both heads are driven and at least one carries the
            // CouplerArticulation tile flag.
            edges.add(new HingeGraph.Edge(first, second, driven.contains(at)
                    && driven.contains(peer) && (articulated(cell) || articulated(mate))));
        }
        // The root is the section holding the origin cell; the snapshot must contain that cell,
        // since unboxing a missing section would fail.
        HingeGraph graph = new HingeGraph(count, sections.get(BlockPos.ZERO), edges);
        if (graph.joints.size() > MAX_JOINTS) {
            throw new IllegalArgumentException("Too many articulated Coupler joints");
        }
        Map<BlockPos, Integer> bodyAt = new HashMap<>();
        sections.forEach((at, section) -> bodyAt.put(at, graph.body[section]));
        List<Contact> joints = new ArrayList<>();
        for (HingeGraph.Joint joint : graph.joints) {
            Contact pair = pairs.get(joint.edge);
            // Orients each joint's contact so its first head lies in the parent body, which the
            // constructor relies on for pivot placement.
            joints.add(bodyAt.get(pair.first) == joint.parent
                    ? pair : new Contact(pair.second, pair.first));
        }
        // True when every driven-to-driven coupler pair joins two sections that each have at least
        // three lift nozzles, and also when there is no such pair; sections with 3 and 2 nozzles
        // make it false.
        boolean sectionLift = pairs.stream()
                .filter(pair -> driven.contains(pair.first) && driven.contains(pair.second))
                .allMatch(pair -> supports[sections.get(pair.first)] >= 3
                        && supports[sections.get(pair.second)] >= 3);
        // contacts keeps every coupled section pair, including those HingeGraph did not turn into
        // joints.
        return new NativeVehicleArticulation(
                bodyAt, joints, states, graph.bodies, Set.copyOf(pairs), sectionLift, driven);
    }

    private static boolean articulated(NativeRawCell cell) {
        return cell.hasTile() && cell.tile().getBoolean("CouplerArticulation");
    }

    /**
     * Only these three propulsion definitions count as lift.
     */
    private static boolean lift(BlockState state) {
        return state.getBlock() instanceof NativePropulsionBlock nozzle
                && switch (nozzle.definition().id) {
                    case "antigravity_plate", "repulsor_array",
                            "vertical_hover_thruster" -> true;
                    default -> false;
                };
    }

    /**
     * Top-half blocks contact at 0.75, bottom-half at 0.25, and blocks without a HALF property at
     * mid-height.
     */
    private static double contactHeight(BlockState state) {
        return state.hasProperty(BlockStateProperties.HALF)
                ? state.getValue(BlockStateProperties.HALF) == Half.TOP ? 0.75 : 0.25 : 0.5;
    }

    boolean active() {
        return !joints.isEmpty();
    }

    boolean isJoint(BlockPos head) {
        return joints.stream().anyMatch(joint ->
                joint.heads.first.equals(head) || joint.heads.second.equals(head));
    }

    boolean sectionLift() {
        return sectionLift;
    }

    Set<BlockPos> drivenCells() {
        return drivenCells;
    }

    int bodies() {
        return bounds.length;
    }

    /**
     * Horizontal centre of the root body's bounds, at height 0.
     */
    Vec3 pivot() {
        Vec3 root = bounds[0].getCenter();
        return new Vec3(root.x, 0.0, root.z);
    }

    /**
     * Cells not in the map fall back to the root body.
     */
    int bodyAt(BlockPos pos) {
        return bodyAt.getOrDefault(pos, 0);
    }

    Frame current() {
        return current;
    }

    /**
     * Orders the two cells the way build stored them, lower first, so the lookup matches; it
     * covers all coupled section pairs, and a layout-built instance has none.
     */
    boolean paired(BlockPos a, BlockPos b) {
        return a != null && b != null
                && contacts.contains(a.compareTo(b) < 0 ? new Contact(a, b) : new Contact(b, a));
    }

    private RigidTransform joint(Joint joint, double yaw, double pitch) {
        Vec3 pivot = joint.pivot;
        return RigidTransform.joint(pivot.x, pivot.y, pivot.z, joint.hx, joint.hz, yaw, pitch);
    }

    /**
     * Forward kinematics: each child's transform is its parent's transform followed by the joint
     * rotation, so every parent must come before its children in joints, the order fromLayout
     * checks.
     */
    private Frame frame(double[] angles) {
        RigidTransform[] transforms = new RigidTransform[bodies()];
        transforms[0] = RigidTransform.IDENTITY;
        for (int i = 0; i < joints.size(); i++) {
            Joint joint = joints.get(i);
            transforms[joint.child] = transforms[joint.parent]
                    .then(joint(joint, angles[i * 2], angles[i * 2 + 1]));
        }
        return new Frame(angles, transforms);
    }

    /**
     * Returns an input frame unchanged at either end; otherwise each angle is lerped and
     * transforms rebuilt, so yaw 10 to 20 at 0.5 gives 15.
     */
    Frame between(Frame start, Frame end, double fraction) {
        if (fraction == 0.0 || start == end) return start;
        if (fraction == 1.0) return end;
        double[] angles = new double[start.angles.length];
        for (int i = 0; i < angles.length; i++) {
            angles[i] = Mth.lerp(fraction, start.angles[i], end.angles[i]);
        }
        return frame(angles);
    }

    /**
     * Works through joints parent first, building next relative to nextRoot. For each child it
     * takes the axle's world position under the old pose, picks a target height, expresses that
     * point in the new parent's frame, then solves yaw around the pivot and pitch so the axle
     * reaches the height. Each angle moves at most MAX_RATE from base and is then limited with
     * MAX_ANGLE.
     */
    Frame propose(Frame base, RigidTransform oldRoot, RigidTransform nextRoot,
                  double airborne, ToDoubleFunction<Vec3> ground) {
        RigidTransform[] next = new RigidTransform[bodies()];
        next[0] = RigidTransform.IDENTITY;
        double[] angles = new double[joints.size() * 2];
        for (int i = 0; i < joints.size(); i++) {
            Joint joint = joints.get(i);
            RigidTransform parent = nextRoot.then(next[joint.parent]);
            RigidTransform oldBody = oldRoot.then(base.bodies[joint.child]);
            Vec3 axle = joint.axle;
            Vec3 pivot = joint.pivot;
            double[] old = oldBody.point(axle.x, axle.y, axle.z);
            double[] neutral = parent.point(axle.x, axle.y, axle.z);
            // A positive airborne fraction blends from the old height toward the height the unbent
            // parent would carry the axle (old 64, neutral 62, 0.5 gives 63); otherwise the ground
            // function sets it.
            double y = airborne > 0.0
                    ? Mth.lerp(airborne, old[1], neutral[1])
                    : ground.applyAsDouble(new Vec3(old[0], old[1], old[2]));
            double[] target = parent.inverse(old[0], y, old[2]);
            double dx = axle.x - pivot.x;
            double dy = axle.y - pivot.y;
            double dz = axle.z - pivot.z;
            double length = Math.hypot(dx, dz);
            double yaw;
            // With the axle almost over the pivot, yaw comes from the child's old heading
            // re-expressed in the parent frame; if that heading is vertical too, the base yaw is
            // kept.
            if (length <= 0.01) {
                double[] oldAxis = oldBody.vector(joint.hx, 0.0, joint.hz);
                double[] heading = parent.inverseVector(oldAxis[0], oldAxis[1], oldAxis[2]);
                yaw = Math.hypot(heading[0], heading[2]) < 1.0e-9
                        ? base.angles[i * 2]
                        : Math.toDegrees(Math.atan2(heading[2], heading[0])
                                - Math.atan2(joint.hz, joint.hx));
            } else {
                yaw = Math.toDegrees(
                        Math.atan2(target[2] - pivot.z, target[0] - pivot.x)
                                - Math.atan2(dz, dx));
            }
            // Caps the step from the base angle: base 10 and proposed 20 give 14.
            yaw = approach(base.angles[i * 2], Mth.wrapDegrees(yaw));
            double[] axis = RigidTransform.rotation(0.0, 1.0, 0.0, -yaw)
                    .vector(joint.hx, 0.0, joint.hz);
            double[] line = parent.vector(axis[0], 0.0, axis[2]);
            double[] up = parent.vector(0.0, 1.0, 0.0);
            // The axle's height above the pivot as a function of pitch t is a cos t + b sin t =
            // radius sin(t + atan2(a, b)), so the asin below inverts it; clamping picks the
            // nearest extreme when the target height is out of reach.
            double a = line[1] * length + up[1] * dy;
            double b = -line[1] * dy + up[1] * length;
            double radius = Math.hypot(a, b);
            double pitch = radius < 1.0e-9
                    ? base.angles[i * 2 + 1]
                    : Math.toDegrees(Math.asin(Mth.clamp(
                    (y - parent.point(pivot.x, pivot.y, pivot.z)[1]) / radius, -1.0, 1.0))
                    - Math.atan2(a, b));
            pitch = approach(base.angles[i * 2 + 1], Mth.wrapDegrees(pitch));
            double[] limited = RigidTransform.limitedAngles(yaw, pitch, MAX_ANGLE);
            angles[i * 2] = limited[0];
            angles[i * 2 + 1] = limited[1];
            next[joint.child] = next[joint.parent].then(joint(joint, limited[0], limited[1]));
        }
        return new Frame(angles, next);
    }

    /**
     * Combines yaws from one frame with pitches from another; with level set each pitch eases
     * toward 0 by at most MAX_RATE. The yaw frame is returned as is when no angle changed,
     * skipping a rebuild.
     */
    Frame withPitch(Frame yaw, Frame pitch, boolean level) {
        double[] angles = yaw.angles.clone();
        for (int i = 1; i < angles.length; i += 2) {
            double value = level ? approach(pitch.angles[i], 0.0) : pitch.angles[i];
            double[] limited = RigidTransform.limitedAngles(angles[i - 1], value, MAX_ANGLE);
            angles[i - 1] = limited[0];
            angles[i] = limited[1];
        }
        return Arrays.equals(angles, yaw.angles) ? yaw : frame(angles);
    }

    private static double approach(double old, double next) {
        return old + Mth.clamp(next - old, -MAX_RATE, MAX_RATE);
    }

    void commit(Frame next) {
        current = next;
    }

    /**
     * The root is always the identity. The server, or a full partial tick, reads current; the
     * client caches one blend of previous and current per partial value, and receive and
     * clientTick clear it.
     */
    RigidTransform body(int index, float partial, boolean client) {
        if (index == 0) return RigidTransform.IDENTITY;
        if (!client || partial >= 1.0f) return current.bodies[index];
        if (render == null || renderedPartial != partial) {
            renderedPartial = partial;
            render = between(previous, current, Mth.clamp(partial, 0.0f, 1.0f));
        }
        return render.bodies[index];
    }

    /**
     * True only when every yaw and pitch is within a quarter degree of zero.
     */
    boolean aligned() {
        for (double angle : current.angles) {
            if (Math.abs(angle) > 0.25) return false;
        }
        return true;
    }

    /**
     * Requires joints within 5° yaw and 3° pitch, each non-root body rotated at most 7.5°, and
     * every corner of its bounds moved no more than 0.75 blocks by its transform.
     */
    boolean parkable() {
        for (int i = 0; i < joints.size(); i++) {
            if (Math.abs(current.angles[i * 2]) > 5.0
                    || Math.abs(current.angles[i * 2 + 1]) > 3.0) return false;
        }
        for (int i = 1; i < bounds.length; i++) {
            if (current.bodies[i].angle() > 7.5) return false;
            AABB box = bounds[i];
            for (int corner = 0; corner < 8; corner++) {
                // Bits 0, 1 and 2 of corner choose the max or min on x, y and z, so 0 to 7 covers
                // all eight corners.
                double x = (corner & 1) == 0 ? box.minX : box.maxX;
                double y = (corner & 2) == 0 ? box.minY : box.maxY;
                double z = (corner & 4) == 0 ? box.minZ : box.maxZ;
                double[] point = current.bodies[i].point(x, y, z);
                if (new Vec3(point[0] - x, point[1] - y, point[2] - z).lengthSqr()
                        > 0.75 * 0.75) return false;
            }
        }
        return true;
    }

    CompoundTag save() {
        CompoundTag saved = new CompoundTag();
        ListTag rows = new ListTag();
        for (int i = 0; i < joints.size(); i++) {
            Contact heads = joints.get(i).heads;
            // Zero-angle joints are skipped, so restore leaves them at 0; Version and Joints are
            // written only when some row exists.
            if (current.angles[i * 2] == 0.0 && current.angles[i * 2 + 1] == 0.0) continue;
            CompoundTag row = new CompoundTag();
            row.putLong("Parent", heads.first.asLong());
            row.putLong("Child", heads.second.asLong());
            row.putDouble("Yaw", current.angles[i * 2]);
            row.putDouble("Pitch", current.angles[i * 2 + 1]);
            rows.add(row);
        }
        if (!rows.isEmpty()) {
            saved.putInt("Version", 1);
            saved.put("Joints", rows);
        }
        return saved;
    }

    void restore(Tag encoded) {
        if (encoded == null) return;
        // Requires exactly the Version and Joints keys, version 1, a list of compounds and no more
        // rows than joints; a null tag leaves the pose untouched.
        if (!(encoded instanceof CompoundTag saved)
                || !saved.getAllKeys().equals(Set.of("Version", "Joints"))
                || !saved.contains("Version", Tag.TAG_INT) || saved.getInt("Version") != 1
                || !(saved.get("Joints") instanceof ListTag rows)
                || rows.getElementType() != Tag.TAG_COMPOUND || rows.size() > joints.size()) {
            throw new IllegalArgumentException("Invalid articulated vehicle pose");
        }
        Map<Contact, Integer> indices = new HashMap<>();
        for (int i = 0; i < joints.size(); i++) indices.put(joints.get(i).heads, i);
        Set<Integer> seen = new HashSet<>();
        double[] angles = new double[joints.size() * 2];
        for (Tag entry : rows) {
            CompoundTag row = (CompoundTag) entry;
            Contact heads = new Contact(BlockPos.of(row.getLong("Parent")),
                    BlockPos.of(row.getLong("Child")));
            Integer index = indices.get(heads);
            double yaw = row.getDouble("Yaw");
            double pitch = row.getDouble("Pitch");
            // Each row needs exactly its four typed keys, heads matching a joint in the same
            // orientation, a joint not yet seen, finite angles each within MAX_ANGLE, and a
            // combined joint rotation within MAX_ANGLE plus a small tolerance.
            if (!row.getAllKeys().equals(Set.of("Parent", "Child", "Yaw", "Pitch"))
                    || !row.contains("Parent", Tag.TAG_LONG)
                    || !row.contains("Child", Tag.TAG_LONG) || !row.contains("Yaw", Tag.TAG_DOUBLE)
                    || !row.contains("Pitch", Tag.TAG_DOUBLE) || index == null
                    || !seen.add(index) || !Double.isFinite(yaw) || !Double.isFinite(pitch)
                    || Math.abs(yaw) > MAX_ANGLE || Math.abs(pitch) > MAX_ANGLE
                    || joint(joints.get(index), yaw, pitch).angle() > MAX_ANGLE + 1.0e-6) {
                throw new IllegalArgumentException("Invalid saved Coupler joint");
            }
            angles[index * 2] = yaw;
            angles[index * 2 + 1] = pitch;
        }
        // Setting all three frames together leaves no interpolation pending.
        destination = frame(angles);
        previous = current = destination;
    }

    /** Copies hinge angles from the source for joints whose heads match after the offset. */
    void copyAngles(NativeVehicleArticulation source, BlockPos offset) {
        Map<Contact, Integer> byHeads = new HashMap<>();
        for (int i = 0; i < source.joints.size(); i++) {
            byHeads.put(source.joints.get(i).heads, i);
        }
        double[] angles = new double[joints.size() * 2];
        for (int i = 0; i < joints.size(); i++) {
            Contact pair = joints.get(i).heads;
            // Joints whose shifted heads aren't in the source start at 0; a match in reversed
            // order throws, since parent and child would be swapped.
            Integer previous = byHeads.get(
                    new Contact(pair.first.offset(offset), pair.second.offset(offset)));
            if (previous == null) {
                if (byHeads.containsKey(
                        new Contact(pair.second.offset(offset), pair.first.offset(offset)))) {
                    throw new IllegalArgumentException(
                            "The Coupler release would reverse a retained hinge");
                }
                continue;
            }
            angles[i * 2] = source.current.angles[previous * 2];
            angles[i * 2 + 1] = source.current.angles[previous * 2 + 1];
        }
        destination = frame(angles);
        previous = destination;
        current = destination;
    }

    CompoundTag network() {
        CompoundTag tag = new CompoundTag();
        if (!active()) return tag;
        int[] packed = new int[joints.size()];
        for (int i = 0; i < packed.length; i++) {
            // Each angle becomes signed hundredths of a degree in 16 bits, so yaw 12.345 becomes
            // 1235 and pitch -3.2 becomes -320; ±327.67° fits, well beyond MAX_ANGLE.
            short yaw = (short) Math.round(current.angles[i * 2] * 100.0);
            short pitch = (short) Math.round(current.angles[i * 2 + 1] * 100.0);
            // Masking yaw stops its sign extension from overwriting the pitch in the upper 16
            // bits.
            packed[i] = (yaw & 0xffff) | (pitch << 16);
        }
        tag.putIntArray("Angles", packed);
        return tag;
    }

    /**
     * Ignored while inactive, for an empty tag, or when the joint count differs. The short casts
     * restore each sign, an unchanged destination is a no-op, initial snaps straight to it, and
     * otherwise three client ticks blend toward it.
     */
    void receive(CompoundTag tag, boolean initial) {
        if (!active() || tag.isEmpty()) return;
        int[] packed = tag.getIntArray("Angles");
        if (packed.length != joints.size()) return;
        double[] angles = new double[packed.length * 2];
        for (int i = 0; i < packed.length; i++) {
            double[] limited = RigidTransform.limitedAngles(
                    (short) packed[i] / 100.0, (short) (packed[i] >> 16) / 100.0, MAX_ANGLE);
            angles[i * 2] = limited[0];
            angles[i * 2 + 1] = limited[1];
        }
        if (Arrays.equals(destination.angles, angles)) return;
        destination = frame(angles);
        if (initial) {
            current = previous = destination;
        } else {
            interpolation = 3;
        }
        render = null;
    }

    /**
     * Fractions 1/3, 1/2 then 1 reach the destination exactly on the third tick: 0 toward 30 gives
     * 10, 20, 30.
     */
    void clientTick() {
        previous = current;
        if (interpolation > 0) {
            current = between(current, destination, 1.0 / interpolation--);
        }
        render = null;
    }

    /**
     * ParkedCargo lists non-driven cells, sorted, whenever any exist; an active instance adds
     * Bodies as (cell, body) pairs and Links as head pairs in joint order.
     */
    CompoundTag layout() {
        CompoundTag result = new CompoundTag();
        if (bodyAt.size() != drivenCells.size()) {
            result.putLongArray(CARGO, bodyAt.keySet().stream()
                    .filter(at -> !drivenCells.contains(at))
                    .sorted().mapToLong(BlockPos::asLong).toArray());
        }
        if (!active()) return result;
        long[] members = new long[bodyAt.size() * 2];
        int member = 0;
        for (Map.Entry<BlockPos, Integer> entry : bodyAt.entrySet()) {
            members[member++] = entry.getKey().asLong();
            members[member++] = entry.getValue();
        }
        long[] links = new long[joints.size() * 2];
        for (int i = 0; i < joints.size(); i++) {
            links[i * 2] = joints.get(i).heads.first.asLong();
            links[i * 2 + 1] = joints.get(i).heads.second.asLong();
        }
        result.putLongArray("Bodies", members);
        result.putLongArray("Links", links);
        return result;
    }

    /**
     * Every cell starts as driven and cargo entries remove theirs; the origin can't be cargo, and
     * each cargo cell must exist and appear only once. With no other fields the result is a single
     * body with sectionLift set.
     */
    static NativeVehicleArticulation fromLayout(
            Map<BlockPos, BlockState> states, CompoundTag layout) {
        Map<BlockPos, Integer> bodyAt = new HashMap<>();
        Set<BlockPos> driven = new HashSet<>(states.keySet());
        Set<String> fields = new HashSet<>(layout.getAllKeys());
        if (fields.remove(CARGO)) {
            if (!layout.contains(CARGO, Tag.TAG_LONG_ARRAY)) {
                throw new IllegalArgumentException("Invalid parked cargo layout");
            }
            for (long encoded : layout.getLongArray(CARGO)) {
                BlockPos at = BlockPos.of(encoded);
                if (at.equals(BlockPos.ZERO) || !driven.remove(at)) {
                    throw new IllegalArgumentException("Invalid parked cargo cell");
                }
            }
        }
        if (fields.isEmpty()) {
            states.keySet().forEach(at -> bodyAt.put(at, 0));
            return new NativeVehicleArticulation(
                    bodyAt, List.of(), states, 1, Set.of(), true, driven);
        }
        long[] members = layout.getLongArray("Bodies");
        long[] links = layout.getLongArray("Links");
        // A tree has one more body than links, so at least one link is required.
        int bodies = links.length / 2 + 1;
        if (!fields.equals(Set.of("Bodies", "Links"))
                || members.length != states.size() * 2 || links.length % 2 != 0
                || bodies < 2 || bodies > MAX_JOINTS + 1) {
            throw new IllegalArgumentException("Invalid vehicle articulation layout");
        }
        // The length check plus the duplicate-put check mean every cell is listed exactly once,
        // with an id inside the body range.
        for (int i = 0; i < members.length; i += 2) {
            BlockPos at = BlockPos.of(members[i]);
            long id = members[i + 1];
            if (!states.containsKey(at) || id < 0 || id >= bodies
                    || bodyAt.put(at, (int) id) != null) {
                throw new IllegalArgumentException("Invalid articulated body member");
            }
        }
        if (bodyAt.getOrDefault(BlockPos.ZERO, -1) != 0) {
            throw new IllegalArgumentException("Invalid primary articulated body");
        }
        // Validate the serialized links as a hinge tree rooted at body 0.
        boolean[] reached = new boolean[bodies];
        reached[0] = true;
        List<Contact> joints = new ArrayList<>();
        for (int i = 0; i < links.length; i += 2) {
            BlockPos first = BlockPos.of(links[i]);
            BlockPos second = BlockPos.of(links[i + 1]);
            int parent = bodyAt.getOrDefault(first, -1);
            int child = bodyAt.getOrDefault(second, -1);
            BlockState state = states.get(first);
            // A link must go from an already reached parent to a not yet reached child through a
            // facing, pairing Coupler; with n links each reaching a new body, all n+1 bodies end
            // up reached.
            if (parent < 0 || child < 0 || !reached[parent] || reached[child]
                    || !(state.getBlock() instanceof NativeCouplerBlock)
                    || !first.relative(NativeCouplerBlock.facing(state)).equals(second)
                    || !NativeCouplerBlock.pair(
                            state, states.get(second), NativeCouplerBlock.facing(state))) {
                throw new IllegalArgumentException("Invalid articulated body link");
            }
            reached[child] = true;
            joints.add(new Contact(first, second));
        }
        // contacts is left empty, so paired returns false for a layout-built instance.
        return new NativeVehicleArticulation(
                bodyAt, joints, states, bodies, Set.of(), true, driven);
    }
}
