/*
 * Builds a collision model for a vehicle from its block cells and answers pose queries against it
 * for movement, turning, flight, rider cabins and ray picking. The constructor turns each non-air
 * cell into local boxes offset by half a block in X and Z and groups its collision boxes by
 * 4-block region, body, wheel flag and coupler. Mechanism and canopy shapes are grouped lazily by
 * mechanismGroups whenever the supplier hands back a different map instance. Every world query
 * poses a group with transform(...).then(frame.bodies[body]) and gathers terrain through contacts
 * and blocked, or through a per-tick ArticulatedMove that samples motion, proposes articulation
 * frames and checks each sampled pose under one shared work budget before commit.
 */
package com.evmevel.neoforge.vehicle;

import com.google.common.collect.Iterables;
import com.evmevel.neoforge.coupler.NativeCouplerBlock;
import com.evmevel.neoforge.landing.NativeSideWheel;
import com.evmevel.physics.OrientedBounds;
import com.evmevel.physics.RigidTransform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/// Collision hulls for native vehicles and sample-projected articulation.
final class NativeVehicleHull {
    /**
     * Tolerance used to inflate sweep envelopes, to loosen build-height checks and to ignore
     * shapes that only touch a rider's face in clipCabin.
     */
    private static final double EPSILON = 1e-6;
    /**
     * The constructor throws once the running count of collision boxes over all cells and bodies
     * passes 131072.
     */
    private static final int MAX_SHAPES = 1 << 17;

    /// Accepted vehicle cells contributing to this body.
    private final List<Group> groups;
    /**
     * Per-cell selection shapes in local coordinates, read only by trace; built from outline
     * shapes, so arm cells that add no collision can still be picked.
     */
    private final List<Target> targets;
    /**
     * Positions of coupler blocks, recorded before the canopy and mechanism filter, so any coupler
     * cell counts here.
     */
    private final Set<BlockPos> couplers;
    /// Local bound of every cell and collision shape.
    private final AABB bounds;
    /**
     * Upper bound on how far any point of the static bounds can lie from the local origin, used to
     * size rotation steps.
     */
    private final double radius;
    /**
     * Driven side-wheel boxes on body 0, keyed by the root position each wheel reports, with all
     * boxes of one wheel merged into one.
     */
    private final Map<BlockPos, NativeTaxiWheels.Wheel> wheels;
    /**
     * Lowest minY of any body-0 collision box; stays positive infinity when body 0 has none.
     */
    private final double contactFloor;
    /**
     * Facing the cached taxiWheels were built for; null until the first call, so the first call
     * always builds.
     */
    private Direction measuredFacing;
    private NativeTaxiWheels taxiWheels;
    /**
     * May be null; the identity of the map it returns decides when mechanism groups are rebuilt.
     */
    private final Supplier<Map<BlockPos, List<AABB>>> mechanism;
    private final Map<BlockPos, List<AABB>> canopy;
    private final NativeVehicleArticulation articulation;
    /**
     * Per-body union of cell cubes and collision groups, indexed by the articulation's body index.
     */
    private final AABB[] bodyBounds;
    /**
     * Compared by reference only, never by content.
     */
    private Map<BlockPos, List<AABB>> priorMechanism;

    /**
     * Result of flightContact: no sweep hit, hits by wheel groups only, or some other hit or
     * unknown terrain.
     */
    enum FlightContact {
        CLEAR,
        WHEEL,
        OBSTRUCTION
    }

    /**
     * Grouping key; because equality covers every field, wheel and non-wheel boxes in one 4-block
     * region form separate groups, and each coupler cell gets its own group while articulation is
     * active.
     */
    private record Cluster(BlockPos origin, boolean wheel, int body, BlockPos coupler) {
    }

    /**
     * One broad-phase unit: bounds is the union of shapes and is tested first so most shape pairs
     * are never compared.
     */
    private record Group(AABB bounds, List<AABB> shapes, boolean wheel, int body, BlockPos coupler) {
    }

    /**
     * A candidate pair of a posed hull box and a world-fixed terrain box; blocked later runs the
     * exact sweep test on it.
     */
    private record Contact(OrientedBounds hull, OrientedBounds terrain, boolean wheel) {
    }

    private record Target(BlockPos pos, List<AABB> shapes) {
    }

    /**
     * Cache filled by mechanismGroups; empty until the first rebuild.
     */
    private List<Group> mechanicalGroups = List.of();
    /**
     * Union of all mechanism and canopy shapes; null when there are none, which activeBounds,
     * activeRadius and supportFloor treat as nothing to add.
     */
    private AABB mechanicalBounds;

    boolean isCoupler(BlockPos at) {
        return couplers.contains(at);
    }

    /**
     * The array of body bounds must be sized before the loop because each cell writes its body's
     * slot; the inputs are read once here, except mechanism, which is kept and polled later.
     */
    NativeVehicleHull(
            Map<BlockPos, BlockState> cells,
            Supplier<Map<BlockPos, List<AABB>>> mechanism,
            Map<BlockPos, List<AABB>> customCollision,
            Map<BlockPos, List<AABB>> canopy,
            NativeVehicleArticulation articulation) {
        this.mechanism = mechanism;
        this.canopy = canopy;
        this.articulation = articulation;
        bodyBounds = new AABB[articulation.bodies()];
        // Shape queries see only the copied vehicle cells; any other position reads as air, so
        // neighbour-dependent shapes are judged inside the vehicle alone.
        BlockGetter shapes = new SnapshotBlocks(Map.copyOf(cells));
        // Insertion order is kept so groups follow the iteration order of the cells map.
        var clusters = new LinkedHashMap<Cluster, List<AABB>>();
        var targets = new ArrayList<Target>();
        var couplers = new HashSet<BlockPos>();
        var wheels = new LinkedHashMap<BlockPos, AABB>();
        var bounds = (AABB) null;
        var floor = Double.POSITIVE_INFINITY;
        var shapeCount = 0;

        for (var entry : cells.entrySet()) {
            var at = entry.getKey();
            var state = entry.getValue();
            // Air adds nothing, not even to the bounds.
            if (state.isAir())
                continue;
            if (state.getBlock() instanceof NativeCouplerBlock)
                couplers.add(at);

            var body = articulation.bodyAt(at);
            // The unit cube is shifted so the cell at x 0, z 0 is centred on the origin: cell (2,
            // 1, -1) becomes x 1.5..2.5, y 1..2, z -1.5..-0.5.
            var element = new AABB(at).move(-0.5, 0.0, -0.5);
            // Bounds and body bounds include every non-air cell, even canopy and mechanism blocks
            // that add no collision box below.
            bounds = bounds == null ? element : bounds.minmax(element);
            bodyBounds[body] = bodyBounds[body] == null ? element : bodyBounds[body].minmax(element);
            // Canopy and mechanism blocks add neither selection nor collision here; their shapes
            // come in through the canopy map and the supplier.
            if (NativeVehicleCanopies.block(state) || NativeVehicleMechanisms.block(state))
                continue;
            // A custom list, when present, replaces both the outline and the collision shape; it
            // is in cell-local coordinates since it is moved by the cell position.
            var components = customCollision.get(at);
            var targetShapes = components != null ? components
                    : state.getShape(shapes, at, CollisionContext.empty()).toAabbs();
            if (!targetShapes.isEmpty())
                targets.add(new Target(at, targetShapes.stream().map(shape -> shape.move(at).move(-0.5, 0.0, -0.5)).toList()));
            // With a mechanism supplier, arm blocks stay selectable through targets but add no
            // collision box.
            if (mechanism != null && NativeVehicleArms.block(state))
                continue;
            var components2 = components != null ? components
                    : state.getCollisionShape(shapes, at, CollisionContext.empty()).toAabbs();
            for (var component : components2) {
                // The count rises before each box is kept, so exactly 131072 boxes pass and the
                // next one throws.
                if (++shapeCount > MAX_SHAPES)
                    throw new IllegalArgumentException("Vehicle collision shape limit");
                var world = component.move(at).move(-0.5, 0.0, -0.5);
                // Arithmetic shift floors negatives into 4-block regions: x 3 gives 0, x 4 gives
                // 1, x -1 gives -1.
                var cluster = new BlockPos(at.getX() >> 2, at.getY() >> 2, at.getZ() >> 2);
                // Only side wheels the articulation lists as driven are flagged as wheels, which
                // flightContact later treats as acceptable contact.
                var wheel = state.getBlock() instanceof NativeSideWheel
                        && articulation.drivenCells().contains(at);
                // Only driven wheels on body 0 feed the taxi wheels, merged under the wheel's root
                // so a multi-cell wheel gives one box.
                if (body == 0 && wheel && state.getBlock() instanceof NativeSideWheel side)
                    wheels.merge(side.root(at, state), world, AABB::minmax);
                if (body == 0)
                    floor = Math.min(floor, world.minY);
                // Coupler cells get their own key only when articulation is active; otherwise the
                // coupler field is null and they merge with their region.
                var attachedBase = articulation.active() && state.getBlock()
                        instanceof NativeCouplerBlock ? at : null;
                clusters.computeIfAbsent(new Cluster(cluster, wheel, body, attachedBase),
                        ignored -> new ArrayList<>()).add(world);
            }
        }

        this.couplers = Set.copyOf(couplers);
        // All-air cells, or cells that yield no collision box at all, such as only canopy,
        // mechanism or empty shapes, are rejected.
        if (bounds == null || shapeCount == 0)
            throw new IllegalArgumentException("Vehicle has no collision shape");
        var accepted = new ArrayList<Group>(clusters.size());
        for (var cluster : clusters.entrySet()) {
            var members = cluster.getValue();
            // Each list holds at least one box, since a key is only created together with its
            // first add.
            var cellBounds = members.getFirst();
            for (var component : members)
                cellBounds = cellBounds.minmax(component);
            // Boxes reaching outside their own cell, for example from custom collision, can widen
            // the overall and per-body bounds here.
            bounds = bounds.minmax(cellBounds);
            var bodyIndex = cluster.getKey().body;
            // The slot is already set, because the cell that made this cluster wrote its body's
            // bounds in the first loop.
            bodyBounds[bodyIndex] = bodyBounds[bodyIndex].minmax(cellBounds);
            accepted.add(new Group(cellBounds, List.copyOf(members), cluster.getKey().wheel,
                    cluster.getKey().body, cluster.getKey().coupler));
        }
        this.groups = List.copyOf(accepted);
        this.targets = List.copyOf(targets);
        this.bounds = bounds;
        // Uses the static bounds only; activeRadius widens it with mechanism and canopy shapes.
        radius = radius(this.bounds);

        var measured = new LinkedHashMap<BlockPos, NativeTaxiWheels.Wheel>();
        for (var contact : wheels.entrySet()) {
            // The wheel size is read from the block stored at each wheel's root position.
            var block = (NativeSideWheel) cells.get(contact.getKey()).getBlock();
            measured.put(contact.getKey(), new NativeTaxiWheels.Wheel(contact.getValue(), block.size()));
        }
        this.wheels = Collections.unmodifiableMap(measured);
        contactFloor = floor;
    }

    /**
     * Rebuilt only when the facing differs from the last call, otherwise the cached instance is
     * returned.
     */
    NativeTaxiWheels taxiWheels(Direction facing) {
        if (measuredFacing != facing) {
            measuredFacing = facing;
            taxiWheels = new NativeTaxiWheels(wheels, contactFloor, facing);
        }
        return taxiWheels;
    }

    /**
     * Takes the farthest extent on each axis, so the result covers every corner: x -2..3, y 0..1,
     * z -0.5..0.5 gives sqrt(9 + 0.25 + 1) ≈ 3.2.
     */
    private static double radius(AABB bounds) {
        var x = Math.max(Math.abs(bounds.minX), Math.abs(bounds.maxX));
        var z = Math.max(Math.abs(bounds.minZ), Math.abs(bounds.maxZ));
        var y = Math.max(Math.abs(bounds.minY), Math.abs(bounds.maxY));
        return Math.sqrt(x * x + z * z + y * y);
    }

    AABB bounds(Vec3 at, float yaw, float pitch, float bank, Direction facing) {
        return bounds(transform(at, yaw, pitch, bank, facing), articulation.current());
    }

    /// Returns a broad pose bound including every rigid body and mechanism shape.
    private AABB bounds(RigidTransform root, NativeVehicleArticulation.Frame frame) {
        // With articulation inactive one box is posed by the root alone, so the frame is ignored;
        // activeBounds already includes mechanism and canopy shapes.
        if (!articulation.active())
            return broad(shape(activeBounds(), root));
        AABB result = null;
        // Each body is posed by root then its frame transform and the results are unioned;
        // mechanism groups are added after, since they can lie outside the body bounds.
        for (var body = 0; body < bodyBounds.length; body++) {
            var part = broad(shape(bodyBounds[body], root.then(frame.bodies[body])));
            result = result == null ? part : result.minmax(part);
        }
        for (var group : mechanismGroups())
            result = result.minmax(broad(shape(group.bounds, root.then(frame.bodies[group.body]))));
        return result;
    }

    /**
     * Returns no groups when there is neither a supplier nor a canopy; otherwise rebuilds on the
     * first call and whenever the supplier returns another map instance.
     */
    private List<Group> mechanismGroups() {
        if (mechanism == null && canopy.isEmpty()) return List.of();
        // Rebuild clusters only when the supplied map identity changes.
        var current = mechanism == null ? Map.<BlockPos, List<AABB>>of() : mechanism.get();
        if (current != priorMechanism) {
            priorMechanism = current;
            var clusters = new LinkedHashMap<Cluster, List<AABB>>();
            var enclosing = (AABB) null;
            // Canopy entries are regrouped on every rebuild together with the current mechanism
            // map.
            for (var component : Iterables.concat(current.entrySet(), canopy.entrySet())) {
                var body = articulation.bodyAt(component.getKey());
                for (var shape : component.getValue()) {
                    var center = shape.getCenter();
                    // Shapes are used as given, without the cell offset the constructor applies,
                    // and grouped by the 4-block region of their centre rather than of their cell.
                    var cluster = new BlockPos(Mth.floor(center.x) >> 2, Mth.floor(center.y) >> 2,
                            Mth.floor(center.z) >> 2);
                    // Wheel is false and coupler null, so these groups never report wheel contact
                    // in flightContact.
                    clusters.computeIfAbsent(new Cluster(cluster, false, body, null), ignored -> new ArrayList<>()).add(shape);
                    enclosing = enclosing == null ? shape : enclosing.minmax(shape);
                }
            }
            var groups = new ArrayList<Group>(clusters.size());
            for (var group : clusters.entrySet()) {
                var members = group.getValue();
                // orElseThrow cannot fire, since each list got at least one shape.
                groups.add(new Group(members.stream().reduce(AABB::minmax).orElseThrow(),
                        members, false, group.getKey().body, null));
            }
            mechanicalGroups = List.copyOf(groups);
            mechanicalBounds = enclosing;
        }
        return mechanicalGroups;
    }

    /// Returns the vehicle bound including mechanism and canopy shapes.
    private AABB activeBounds() {
        // Called for its side effect of refreshing mechanicalBounds before it is read.
        mechanismGroups();
        return mechanicalBounds == null ? bounds : bounds.minmax(mechanicalBounds);
    }

    /// Returns a circumscribing radius for rotations including mechanism and canopy shapes.
    private double activeRadius() {
        // Same refresh; the mechanism radius is taken about the local origin just like the static
        // one.
        mechanismGroups();
        return mechanicalBounds == null ? radius : Math.max(radius, radius(mechanicalBounds));
    }

    /**
     * Builds the pose: a local point is banked about the facing axis first, then turned by the yaw
     * and pitch joint about that axis, then translated to the position; zero bank skips the extra
     * rotation.
     */
    static RigidTransform transform(Vec3 at, float yaw, float pitch, float bank, Direction facing) {
        var attitude = RigidTransform.translation(at.x, at.y, at.z)
                .then(RigidTransform.joint(0, 0, 0, facing.getStepX(), facing.getStepZ(), yaw, pitch));
        return bank == 0 ? attitude : attitude.then(RigidTransform.rotation(
                facing.getStepX(), 0.0, facing.getStepZ(), bank));
    }

    /**
     * Passes zero bank, so only yaw and pitch turn the point.
     */
    static Vec3 rotate(Vec3 point, float yaw, float pitch, Direction facing) {
        return rotate(point, yaw, pitch, 0.0F, facing);
    }

    /**
     * Uses the origin as position, so only the rotation is applied, never a translation.
     */
    static Vec3 rotate(Vec3 point, float yaw, float pitch, float bank, Direction facing) {
        var result = transform(Vec3.ZERO, yaw, pitch, bank, facing)
                .point(point.x, point.y, point.z);
        return new Vec3(result[0], result[1], result[2]);
    }

    /**
     * Maps a world point back into hull-local coordinates for the given pose.
     */
    static Vec3 inverse(Vec3 point, Vec3 at, float yaw, float pitch, float bank, Direction facing) {
        var result = transform(at, yaw, pitch, bank, facing).inverse(point.x, point.y, point.z);
        return new Vec3(result[0], result[1], result[2]);
    }

    /**
     * Wraps a local box with its pose; callers pass the identity for world-fixed boxes such as
     * terrain and entities.
     */
    private static OrientedBounds shape(AABB box, RigidTransform transform) {
        return new OrientedBounds(box.minX, box.minY, box.minZ,
                box.maxX, box.maxY, box.maxZ, transform);
    }

    /**
     * Copies the min and max fields into an AABB; callers use it as the world-aligned envelope of
     * a posed box.
     */
    private static AABB broad(OrientedBounds box) {
        return new AABB(box.minX, box.minY, box.minZ,
                box.maxX, box.maxY, box.maxZ);
    }

    /// World-space broad bound of a local box on the craft's current pose.
    static AABB worldBox(NativeGroundVehicle craft, AABB local) {
        return broad(shape(local,
                transform(craft.position(), craft.getYRot(), craft.hullPitch(), craft.hullBank(),
                        craft.facing())));
    }

    /// Tests a local box posed on its owner's body against other bodies, terrain and entities.
    boolean armSweepClear(NativeGroundVehicle craft, BlockPos owner, AABB local) {
        // The owner's body transform relative to the root; when several bodies exist the box is
        // first checked against every other body in vehicle space, since all bodies share the
        // root.
        var body = articulation.bodyAt(owner);
        var relative = articulation.current().bodies[body];
        if (articulation.active()) {
            var posed = shape(local, relative);
            if (intersectsOtherBody(posed, body, groups)
                    || intersectsOtherBody(posed, body, mechanismGroups())) {
                return false;
            }
        }
        // The second phase poses the box in the world with root then the body transform.
        var root = transform(craft.position(), craft.getYRot(), craft.hullPitch(), craft.hullBank(),
                craft.facing());
        var posed = shape(local, root.then(relative));
        var bounds = broad(posed);
        var level = craft.level();
        // Unloaded chunks or a box crossing the world border count as not clear.
        if (!loadedColumns(level, bounds) || !level.getWorldBorder().isWithinBounds(bounds))
            return false;
        for (var shape : level.getBlockCollisions(craft, bounds)) {
            for (var obstacle : shape.toAabbs())
                if (posed.intersects(shape(obstacle, RigidTransform.IDENTITY))) return false;
        }
        // Spectators and entities riding this craft are ignored; any other overlapping entity
        // blocks the sweep.
        for (var entity : level.getEntities(craft, bounds,
                target -> !target.isSpectator() && target.getRootVehicle() != craft)) {
            if (posed.intersects(shape(entity.getBoundingBox(), RigidTransform.IDENTITY)))
                return false;
        }
        return true;
    }

    /**
     * Skips the owner's body, tests each group's posed bounds first and only then its individual
     * shapes.
     */
    private boolean intersectsOtherBody(OrientedBounds sweep, int owner,
            List<Group> candidates) {
        for (var group : candidates) {
            if (group.body == owner) continue;
            var pose = articulation.current().bodies[group.body];
            if (!sweep.intersects(shape(group.bounds, pose))) continue;
            for (var local : group.shapes)
                if (sweep.intersects(shape(local, pose))) return true;
        }
        return false;
    }

    /**
     * Converts the floored bounds to chunk indices: minX -0.5 floors to -1, giving chunk -1;
     * getChunkNow is used so no chunk is loaded, and any missing chunk returns false.
     */
    static boolean loadedColumns(Level world, AABB bounds) {
        var minChunkX = Mth.floor(bounds.minX) >> 4;
        var maxChunkX = Mth.floor(bounds.maxX) >> 4;
        var minChunkZ = Mth.floor(bounds.minZ) >> 4;
        var maxChunkZ = Mth.floor(bounds.maxZ) >> 4;
        for (var chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (var chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                if (world.getChunkSource().getChunkNow(chunkX, chunkZ) == null)
                    return false;
            }
        }
        return true;
    }

    /**
     * Returns null when the swept envelope leaves the world border, touches an unloaded chunk,
     * goes below the minimum build height, or goes above the maximum outside the overworld;
     * callers treat null as blocked or unknown.
     */
    private List<Contact> contacts(NativeGroundVehicle craft, Vec3 at, float yaw, float pitch,
            float bank, Vec3 travel) {
        var pose = transform(at, yaw, pitch, bank, craft.facing());
        var frame = articulation.current();
        var envelope = bounds(pose, frame).expandTowards(travel).inflate(EPSILON);
        if (!craft.level().getWorldBorder().isWithinBounds(envelope)
                || !loadedColumns(craft.level(), envelope)
                || envelope.minY < craft.level().getMinBuildHeight() - EPSILON
                || (craft.level().dimension() != Level.OVERWORLD
                        && envelope.maxY > craft.level().getMaxBuildHeight() + EPSILON))
            return null;
        // An empty list means no terrain near the sweep.
        var result = new ArrayList<Contact>();
        for (var group : groups)
            appendContacts(craft, group, pose.then(frame.bodies[group.body]), travel, result);
        for (var group : mechanismGroups())
            appendContacts(craft, group, pose.then(frame.bodies[group.body]), travel, result);
        return result;
    }

    private static void appendContacts(NativeGroundVehicle craft, Group group, RigidTransform pose,
            Vec3 travel, List<Contact> result) {
        // One block-collision query per group over its swept envelope keeps terrain lookups per
        // group rather than per shape.
        var groupBounds = broad(shape(group.bounds, pose)).expandTowards(travel).inflate(EPSILON);
        var obstacles = new ArrayList<AABB>();
        for (var shape : craft.level().getBlockCollisions(craft, groupBounds))
            obstacles.addAll(shape.toAabbs());
        // Groups with no terrain nearby are skipped before any shape is posed.
        if (obstacles.isEmpty()) return;
        for (var local : group.shapes) {
            var hull = shape(local, pose);
            // Pairs are only candidates, chosen by swept broad overlap; blocked runs the exact
            // sweep later.
            var cellBounds = broad(hull).expandTowards(travel);
            for (var obstacle : obstacles) {
                if (cellBounds.intersects(obstacle))
                    result.add(new Contact(hull, shape(obstacle, RigidTransform.IDENTITY), group.wheel));
            }
        }
    }

    ArticulatedMove articulate(NativeGroundVehicle craft, double airborne) {
        return new ArticulatedMove(craft, airborne);
    }

    // Tick-local transition cache; terrain may change between ticks.
    final class ArticulatedMove {
        /**
         * Once spent, spend fails, so safe checks and sweeps return false and further motion is
         * rejected until a new instance is made.
         */
        private static final int MAX_WORK = 800_000;
        /**
         * Largest corner travel allowed between sweep samples: a corner travel of 0.5 needs
         * ceil(0.5 / 0.08) = 7 samples.
         */
        private static final double SAMPLE = 0.08;

        private final NativeGroundVehicle craft;
        private final double airborne;
        private final NativeVehicleArticulation.Frame base = articulation.current();
        private final RigidTransform original;
        /**
         * Snapshot of collision and mechanism groups taken at construction, so a later supplier
         * change does not affect this move.
         */
        private final List<Group> activeGroups;
        /**
         * Terrain boxes per 4-block region, filled on first use by obstacles.
         */
        private final Map<BlockPos, List<AABB>> terrain = new HashMap<>();
        private int work;

        record Pose(Vec3 position, float yaw, float pitch, float bank,
                NativeVehicleArticulation.Frame frame) {
        }

        ArticulatedMove(NativeGroundVehicle craft, double airborne) {
            this.craft = craft;
            this.airborne = airborne;
            original = transform(craft.position(), craft.getYRot(), craft.hullPitch(),
                    craft.hullBank(), craft.facing());
            var gathered = new ArrayList<>(groups);
            gathered.addAll(mechanismGroups());
            activeGroups = List.copyOf(gathered);
        }

        Pose start() {
            return new Pose(craft.position(), craft.getYRot(), craft.hullPitch(),
                    craft.hullBank(), base);
        }

        /**
         * Only the frame is passed on to the articulation; position and angles of the pose are not
         * applied here.
         */
        void commit(Pose pose) {
            articulation.commit(pose.frame);
        }

        /**
         * Compares against the remaining budget instead of adding first so large products cannot
         * overflow; on failure the budget is set to full so loops guarded by the work limit stop
         * too.
         */
        private boolean spend(int amount) {
            if (amount > MAX_WORK - work) {
                work = MAX_WORK;
                return false;
            }
            work += amount;
            return true;
        }

        /// Advances toward at through the furthest proven articulation.
        /// Bisection recovers useful motion before wall contact.
        Pose advance(Pose from, Vec3 at, float yaw, float pitch, float bank) {
            var accepted = from;
            // An unchanged target returns the starting pose without spending work.
            if (at.equals(from.position) && yaw == from.yaw && pitch == from.pitch
                    && bank == from.bank) {
                return accepted;
            }
            // Takes the larger of a distance count and an angle count, capped at 256: moving 1.0
            // gives ceil(6.25) = 7, a 10 degree yaw gives ceil(12.5) = 13, so 13 samples are used.
            var samples = Math.max(1, (int) Math.ceil(from.position.distanceTo(at) / 0.16));
            samples = Math.min(256, Math.max(samples, (int) Math.ceil((Math.abs(Mth.wrapDegrees(yaw - from.yaw))
                    + Math.abs(pitch - from.pitch)
                    + Math.abs(Mth.wrapDegrees(bank - from.bank))) / 0.8)));
            var coveredFraction = 0.0;
            // Each accepted sample becomes the start of the next check; the loop also ends once
            // the work budget is spent.
            for (var sample = 1; sample <= samples && work < MAX_WORK; sample++) {
                var fraction = (double) sample / samples;
                var position = from.position.lerp(at, fraction);
                var nextYaw = Mth.rotLerp((float) fraction, from.yaw, yaw);
                var nextPitch = Mth.lerp((float) fraction, from.pitch, pitch);
                var nextBank = Mth.rotLerp((float) fraction, from.bank, bank);
                var root = transform(position, nextYaw, nextPitch, nextBank, craft.facing());
                // The frame is proposed from the starting frame and root for this sampled root,
                // with ground as the terrain probe.
                var frame = articulation.propose(base, original, root, airborne, this::ground);
                var candidate = next(accepted, position, nextYaw, nextPitch, nextBank, frame);
                if (candidate != null) {
                    accepted = candidate;
                    coveredFraction = fraction;
                    continue;
                }

                // Bisect between the last accepted and the rejected fraction.
                var rejectedFraction = fraction;
                // Nine halvings shrink the gap between covered and rejected fractions to 1/512 of
                // one sample step; each success moves accepted forward, so earlier progress is
                // never lost.
                for (var refinement = 0; refinement < 9 && work < MAX_WORK; refinement++) {
                    var middle = (coveredFraction + rejectedFraction) / 2.0;
                    position = from.position.lerp(at, middle);
                    nextYaw = Mth.rotLerp((float) middle, from.yaw, yaw);
                    nextPitch = Mth.lerp((float) middle, from.pitch, pitch);
                    nextBank = Mth.rotLerp((float) middle, from.bank, bank);
                    root = transform(position, nextYaw, nextPitch, nextBank, craft.facing());
                    frame = articulation.propose(base, original, root, airborne, this::ground);
                    candidate = next(accepted, position, nextYaw, nextPitch, nextBank, frame);
                    if (candidate != null) {
                        accepted = candidate;
                        coveredFraction = middle;
                    } else {
                        rejectedFraction = middle;
                    }
                }
                // After the first rejection later samples are never tried, even if they would fit.
                break;
            }
            return accepted;
        }

        /**
         * Tries frames in a fixed order and returns the first whose sweep from the previous pose
         * passes: kept frame for a straight drop, proposed frame, supported pitch, released pitch,
         * halfway blend, and finally the kept frame; null when none fits.
         */
        private Pose next(Pose from, Vec3 at, float yaw, float pitch, float bank,
                NativeVehicleArticulation.Frame frame) {
            var exact = new Pose(at, yaw, pitch, bank, from.frame);
            // A straight grounded-mode drop first tries keeping the current frame.
            var raise = airborne == 0 && !craft.onGround() && at.y < from.position.y
                    && at.x == from.position.x && at.z == from.position.z && yaw == from.yaw;
            if (raise && sweeps(from, exact))
                return exact;
            var field = new Pose(at, yaw, pitch, bank, frame);
            if (sweeps(from, field))
                return field;
            var supported = articulation.withPitch(frame, from.frame, false);
            // Identity comparison: the same instance means no change, so the same sweep is not
            // paid for twice.
            if (supported != frame) {
                var emergency = new Pose(at, yaw, pitch, bank, supported);
                if (sweeps(from, emergency))
                    return emergency;
            }
            // The released frame is only tried when descending in grounded mode and when it
            // differs from both frames already tried.
            if (at.y < from.position.y && airborne == 0) {
                var release = articulation.withPitch(frame, base, true);
                if (release != frame && release != supported) {
                    var level = new Pose(at, yaw, pitch, bank, release);
                    if (sweeps(from, level))
                        return level;
                }
            }
            var between = new Pose(at, yaw, pitch, bank,
                    articulation.between(from.frame, frame, 0.5));
            if (sweeps(from, between))
                return between;
            // The kept frame is tried last unless it was already tried first for a straight drop.
            return !raise && sweeps(from, exact) ? exact : null;
        }

        /// Re-proposes a frame at the given pose, keeping the pose when nothing fits.
        Pose settle(Pose pose) {
            // Proposes a frame in place and checks it with a sweep from the pose to itself; when
            // nothing fits the old pose is returned unchanged.
            var root = transform(pose.position, pose.yaw, pose.pitch, pose.bank, craft.facing());
            var frame = articulation.propose(base, original, root, airborne, this::ground);
            var settled = next(pose, pose.position, pose.yaw, pose.pitch, pose.bank, frame);
            return settled == null ? pose : settled;
        }

        /// Spatially samples the transition between two sets of body transforms.
        /// Endpoint contact alone would miss a transient wall hit on a valid arc.
        boolean releaseSweep(RigidTransform[] source, RigidTransform[] target) {
            // Sample count follows the farthest corner travel of any group: a travel of 0.1 gives
            // ceil(0.1 / 0.045) = 3 samples; travel above 1.5 is rejected without sampling.
            var displacement = 0.0;
            for (var group : activeGroups)
                displacement = Math.max(displacement,
                        NativeVehicleHull.displacement(group.bounds, source[group.body], target[group.body]));
            var samples = Math.max(1, (int) Math.ceil(displacement / 0.045));
            if (displacement > 1.5) return false;
            for (var sample = 1; sample <= samples; sample++) {
                var fraction = (double) sample / samples;
                var sampled = new RigidTransform[source.length];
                for (var body = 0; body < sampled.length; body++) {
                    // Each body's transform is interpolated on its own, not through the root pose,
                    // and every sample goes through the full safe check and its budget.
                    sampled[body] = RigidTransform.interpolate(source[body],
                            target[body], fraction);
                }
                if (!safe(sampled)) return false;
            }
            return true;
        }

        /// True when the pose is clear but a small drop below it would collide.
        boolean stopSupported(Pose pose) {
            var root = transform(pose.position, pose.yaw, pose.pitch, pose.bank, craft.facing());
            // Shifts the posed hull 0.035 down in world Y, applied after the root.
            var below = RigidTransform.translation(0.0, -0.035, 0.0).then(root);
            // The budget test comes last because an exhausted budget also makes the lowered check
            // fail, which would otherwise read as support.
            return safe(root, pose.frame) && !safe(below, pose.frame) && work < MAX_WORK;
        }

        /// Tests the starting pose with the starting frame.
        boolean clearPose() {
            return safe(original, base);
        }

        /// Tests a spatial segment between two poses by sampling along it.
        private boolean sweeps(Pose before, Pose after) {
            // Charges 8 per group up front, then takes the farthest corner travel of any group
            // between the two body sets; more than 256 samples, over 20.48 of travel, is rejected
            // outright.
            var beforeRoot = transform(before.position, before.yaw, before.pitch, before.bank, craft.facing());
            var afterRoot = transform(after.position, after.yaw, after.pitch, after.bank, craft.facing());
            var startBodies = bodyTransforms(beforeRoot, before.frame);
            var endBodies = bodyTransforms(afterRoot, after.frame);
            if (!spend(8 * activeGroups.size())) return false;
            var distance = 0.0;
            for (var group : activeGroups) {
                distance = Math.max(distance, NativeVehicleHull.displacement(
                        group.bounds, startBodies[group.body], endBodies[group.body]));
            }
            var required = Math.max(1, (int) Math.ceil(distance / SAMPLE));
            if (required > 256) return false;
            // Sampling starts at the first step, so the starting pose is not retested; each sample
            // blends position, angles and frame by the same fraction.
            for (var sample = 1; sample <= required; sample++) {
                var fraction = (double) sample / required;
                var position = before.position.lerp(after.position, fraction);
                var root = transform(position,
                        Mth.rotLerp((float) fraction, before.yaw, after.yaw),
                        Mth.lerp((float) fraction, before.pitch, after.pitch),
                        Mth.rotLerp((float) fraction, before.bank, after.bank),
                        craft.facing());
                if (!safe(root, articulation.between(before.frame, after.frame, fraction))) return false;
            }
            return true;
        }

        /**
         * Probes a 0.3-wide column from 2 below to 0.5 above the point and returns the highest
         * qualifying top; at y 64.2 a top at 64.0 counts, a top at 65.0 is ignored; unloaded
         * chunks, a spent budget or no hit return the point's own y.
         */
        private double ground(Vec3 horizontal) {
            var probe = new AABB(horizontal.x - 0.15, horizontal.y - 2.0,
                    horizontal.z - 0.15, horizontal.x + 0.15,
                    horizontal.y + 0.5, horizontal.z + 0.15);
            var obstacles = obstacles(probe);
            if (obstacles == null) return horizontal.y;
            var result = Double.NEGATIVE_INFINITY;
            // Only surfaces up to half a block above the point count as support.
            for (var obstacle : obstacles) {
                if (obstacle.intersects(probe) && obstacle.maxY <= horizontal.y + 0.50001)
                    result = Math.max(result, obstacle.maxY);
            }
            return result == Double.NEGATIVE_INFINITY ? horizontal.y : result;
        }

        /**
         * Region indices come from floored coordinates shifted by 2, so regions span 4 blocks;
         * fetching a new region costs 128 and reading one costs its box count; null means unloaded
         * or over budget.
         */
        private List<AABB> obstacles(AABB query) {
            if (!loadedColumns(craft.level(), query)) return null;
            var result = new ArrayList<AABB>();
            for (var chunkX = Mth.floor(query.minX) >> 2; chunkX <= (Mth.floor(query.maxX) >> 2); chunkX++) {
                for (var chunkY = Mth.floor(query.minY) >> 2; chunkY <= (Mth.floor(query.maxY) >> 2); chunkY++) {
                    for (var chunkZ = Mth.floor(query.minZ) >> 2; chunkZ <= (Mth.floor(query.maxZ) >> 2); chunkZ++) {
                        var key = new BlockPos(chunkX, chunkY, chunkZ);
                        var cached = terrain.get(key);
                        if (cached == null) {
                            if (!spend(128)) return null;
                            cached = new ArrayList<>();
                            // The region box covers exactly 4 blocks per axis from the region
                            // index times 4.
                            var chunk = new AABB(chunkX * 4, chunkY * 4, chunkZ * 4,
                                    chunkX * 4 + 4, chunkY * 4 + 4, chunkZ * 4 + 4);
                            for (var shape : craft.level().getBlockCollisions(craft, chunk))
                                cached.addAll(shape.toAabbs());
                            terrain.put(key, cached);
                        }
                        if (!spend(cached.size())) return null;
                        for (var obstacle : cached) {
                            if (obstacle.intersects(query)) result.add(obstacle);
                        }
                    }
                }
            }
            return result;
        }

        /**
         * Poses every body by the root and frame and runs the group checks.
         */
        boolean safe(RigidTransform root, NativeVehicleArticulation.Frame frame) {
            return safe(bodyTransforms(root, frame));
        }

        private boolean safe(RigidTransform[] transforms) {
            // Charges 15 per group first; any failed spend reports the pose as not clear.
            if (!spend(15 * activeGroups.size())) return false;
            var bounds = new AABB[activeGroups.size()];
            var posed = new OrientedBounds[activeGroups.size()][];
            for (var index = 0; index < activeGroups.size(); index++) {
                var group = activeGroups.get(index);
                var transform = transforms[group.body];
                var groupBounds = broad(shape(group.bounds, transform));
                bounds[index] = groupBounds;
                var border = craft.level().getWorldBorder();
                // Checks the world border edges and build limits directly on each group's
                // envelope; the upper build limit is not enforced in the overworld.
                if (groupBounds.minX < border.getMinX() || groupBounds.maxX > border.getMaxX()
                        || groupBounds.minZ < border.getMinZ()
                        || groupBounds.maxZ > border.getMaxZ()
                        || groupBounds.minY < craft.level().getMinBuildHeight() - EPSILON
                        || (craft.level().dimension() != Level.OVERWORLD
                                && groupBounds.maxY > craft.level().getMaxBuildHeight() + EPSILON))
                    return false;
                var obstacles = obstacles(groupBounds);
                if (obstacles == null) return false;
                // Groups with no terrain nearby are not posed yet; the pair loop poses them lazily
                // if needed.
                if (obstacles.isEmpty()) continue;
                if (!spend(group.shapes.size() * obstacles.size())) return false;
                posed[index] = posed(group, transform);
                for (var obstacle : obstacles) {
                    var fixed = shape(obstacle, RigidTransform.IDENTITY);
                    for (var part : posed[index])
                        if (part.intersects(fixed)) return false;
                }
            }
            // Only groups on different bodies are compared, because shapes of one body move
            // rigidly together; pairs whose envelopes do not meet are skipped before shapes are
            // posed.
            for (var left = 0; left < activeGroups.size(); left++) {
                var a = activeGroups.get(left);
                for (var right = left + 1; right < activeGroups.size(); right++) {
                    var b = activeGroups.get(right);
                    if (a.body == b.body) continue;
                    if (!spend(1)) return false;
                    if (!bounds[left].intersects(bounds[right])) continue;
                    // Paired couplers overlap by design.
                    if (articulation.paired(a.coupler, b.coupler)) continue;
                    // Shape-pair work is charged as the product of both shape counts before any
                    // pair is tested.
                    if (!spend(a.shapes.size() * b.shapes.size())) return false;
                    if (posed[left] == null) posed[left] = posed(a, transforms[a.body]);
                    if (posed[right] == null) posed[right] = posed(b, transforms[b.body]);
                    for (var aPart : posed[left]) {
                        for (var bPart : posed[right]) {
                            if (aPart.intersects(bPart)) return false;
                        }
                    }
                }
            }
            return true;
        }

        /**
         * Composes root with each body's frame transform, one entry per body in the frame.
         */
        private RigidTransform[] bodyTransforms(RigidTransform root, NativeVehicleArticulation.Frame frame) {
            var result = new RigidTransform[frame.bodies.length];
            for (var index = 0; index < result.length; index++)
                result[index] = root.then(frame.bodies[index]);
            return result;
        }

        /**
         * Poses every shape of a group with the same transform, in shape order.
         */
        private OrientedBounds[] posed(Group group, RigidTransform transform) {
            var shapes = new OrientedBounds[group.shapes.size()];
            for (var index = 0; index < shapes.length; index++)
                shapes[index] = shape(group.shapes.get(index), transform);
            return shapes;
        }
    }

    /// Exactly tests the posed shapes of two vehicles against each other.
    boolean intersects(NativeGroundVehicle first, NativeGroundVehicle second) {
        // The entity bounding boxes act as a quick reject before any hull shape is posed.
        if (!first.getBoundingBox().intersects(second.getBoundingBox())) return false;
        var aRoot = transform(first.position(), first.getYRot(), first.hullPitch(),
                first.hullBank(), first.facing());
        var bRoot = transform(second.position(), second.getYRot(), second.hullPitch(),
                second.hullBank(), second.facing());
        var aFrame = articulation.current();
        var other = second.hull();
        // Each vehicle is posed with its own current frame and its own groups, so the two hulls
        // may differ in body count.
        var bFrame = other.articulation.current();
        var work = 0;
        // Exceeding the work budget is treated as an intersection.
        for (var a : Iterables.concat(groups, mechanismGroups())) {
            var aTransform = aRoot.then(aFrame.bodies[a.body]);
            var aBounds = broad(shape(a.bounds, aTransform));
            for (var b : Iterables.concat(other.groups, other.mechanismGroups())) {
                // Counts group pairs and shape pairs together against one limit of 800000.
                if (++work > 800_000) return true;
                var bTransform = bRoot.then(bFrame.bodies[b.body]);
                if (!aBounds.intersects(broad(shape(b.bounds, bTransform)))) continue;
                for (var aShape : a.shapes) {
                    var aPose = shape(aShape, aTransform);
                    for (var bShape : b.shapes) {
                        if (++work > 800_000 || aPose.intersects(shape(bShape, bTransform)))
                            return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the largest distance any corner of the box moves between the two poses; the
     * displacement is affine in the point, so its length peaks at a corner, and squared lengths
     * are compared before one square root.
     */
    private static double displacement(AABB bounds, RigidTransform first, RigidTransform second) {
        var result = 0.0;
        for (var corner = 0; corner < 8; corner++) {
            var x = (corner & 1) == 0 ? bounds.minX : bounds.maxX;
            var y = (corner & 2) == 0 ? bounds.minY : bounds.maxY;
            var z = (corner & 4) == 0 ? bounds.minZ : bounds.maxZ;
            var a = first.point(x, y, z);
            var b = second.point(x, y, z);
            var dx = a[0] - b[0];
            var dy = a[1] - b[1];
            var dz = a[2] - b[2];
            result = Math.max(result, dx * dx + dy * dy + dz * dz);
        }
        return Math.sqrt(result);
    }

    double length(Direction facing) {
        // Uses the static bounds only, so mechanism and canopy shapes do not lengthen the vehicle
        // here.
        return facing.getAxis() == Direction.Axis.X ? bounds.getXsize() : bounds.getZsize();
    }

    int launchTicks() {
        // Grows with the active radius but never goes below 5: radius 9 gives ceil(2.79) + 2 = 5,
        // radius 10 gives ceil(3.1) + 2 = 6.
        return Math.max(5, (int) Math.ceil(activeRadius() * 0.31) + 2);
    }

    /// Computes a conservative hull-induced flight ceiling.
    double ceiling(NativeGroundVehicle craft, float yaw, float pitch, float bank) {
        // Poses the hull at the origin and subtracts its top from the maximum build height: a top
        // of 4.5 under a limit of 320 gives 315.5.
        return craft.level().getMaxBuildHeight()
                - bounds(Vec3.ZERO, yaw, pitch, bank, craft.facing()).maxY;
    }

    /// Finds the gap to support below the craft's bounding box.
    float clearance(NativeGroundVehicle craft) {
        // Unlimited depth lets the scan reach down to the minimum build height.
        return clearance(craft, Double.POSITIVE_INFINITY);
    }

    /// Returns the gap to support within an explicit descent probe, or -1 if none is found.
    ///
    /// Missing chunks are unknown support, not depth.
    float clearance(NativeGroundVehicle craft, double maxDepth) {
        // Returns -1 at Y 256 or above, when a chunk under the box is unloaded, or when no support
        // is found.
        if (craft.getY() >= 256.0) return -1.0F;
        Level world = craft.level();
        AABB box = craft.getBoundingBox();
        if (!loadedColumns(world, box)) return -1.0F;
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        double floor = Double.NEGATIVE_INFINITY;

        // Each column is scanned from the lower of the box bottom and the heightmap value
        // downward.
        int top = Math.min(world.getMaxBuildHeight() - 1, Mth.floor(box.minY));
        // The scan stops at the minimum build height or maxDepth below the box bottom, whichever
        // is higher.
        int bottom = (int) Math.max(world.getMinBuildHeight(),
                Math.floor(box.minY - maxDepth));
        // The 0.001 inset keeps an edge lying exactly on a block boundary out of the next column:
        // minX 3.0 and maxX 5.0 scan columns 3 and 4.
        for (int x = Mth.floor(box.minX + 0.001); x <= Mth.floor(box.maxX - 0.001); x++) {
            for (int z = Mth.floor(box.minZ + 0.001); z <= Mth.floor(box.maxZ - 0.001); z++) {
                LevelChunk chunk = world.getChunkSource().getChunkNow(x >> 4, z >> 4);
                int start = Math.min(top, chunk.getHeight(
                        Heightmap.Types.MOTION_BLOCKING, x & 15, z & 15));
                // Stops once a block cannot reach above the support already found, so lower blocks
                // are not read.
                for (int y = start; y >= bottom && y + 1 > floor; y--) {
                    probe.set(x, y, z);
                    BlockState state = chunk.getBlockState(probe);
                    if (state.isAir() || state.liquid()) continue;
                    VoxelShape shape = state.getCollisionShape(world, probe);
                    if (shape.isEmpty()) continue;
                    double support = y + shape.max(Direction.Axis.Y);
                    // Tops above the box bottom by more than 0.001 are beside or inside the box,
                    // not under it, and are ignored.
                    if (support <= box.minY + 0.001)
                        floor = Math.max(floor, support);
                }
                // Returns 0 as soon as any support lies within 0.001 of the box bottom, without
                // scanning further columns.
                if (floor >= box.minY - 0.001) return 0.0F;
            }
        }
        // A box bottom at 64.3 over a full block at 63 finds support 64.0 and returns 0.3.
        return floor == Double.NEGATIVE_INFINITY
                ? -1.0F : (float) Math.max(0.0, box.minY - floor);
    }

    /// Tests whether the hull meets terrain within a downward sweep of the given distance.
    boolean groundWithin(NativeGroundVehicle craft, double distance) {
        // Sweeps the current pose straight down by distance and reports whether any contact is hit
        // over the full sweep; unknown terrain counts as no ground.
        var contacts = contacts(craft, craft.position(), craft.getYRot(), craft.hullPitch(),
                craft.hullBank(), new Vec3(0.0, -distance, 0.0));
        return contacts != null && blocked(contacts, new Vec3(0.0, -distance, 0.0), 1.0);
    }

    /// Checks whether a candidate pose can rest immediately at its position.
    boolean supportedPose(NativeGroundVehicle craft, Vec3 position, float yaw) {
        // Pitch and bank are forced to zero: the pose must be clear where it stands yet hit
        // something when lowered 0.04.
        var nudge = new Vec3(0.0, -0.04, 0.0);
        var contacts = contacts(craft, position, yaw, 0.0F, 0.0F, nudge);
        return contacts != null && !blocked(contacts, Vec3.ZERO, 0.0)
                && blocked(contacts, nudge, 1.0);
    }

    boolean clearPose(NativeGroundVehicle craft, Vec3 position, float yaw) {
        // Pitch and bank are forced to zero; null contacts count as not clear.
        var contacts = contacts(craft, position, yaw, 0.0F, 0.0F, Vec3.ZERO);
        return contacts != null && !blocked(contacts, Vec3.ZERO, 0.0);
    }

    /// Returns the lowest support point, including mechanism and canopy shapes.
    double supportFloor() {
        // Refreshes mechanism bounds and takes the lower of the body-0 floor and their bottom.
        mechanismGroups();
        return mechanicalBounds == null ? contactFloor : Math.min(contactFloor, mechanicalBounds.minY);
    }

    /// Classifies contact while rotating toward the target attitude and moving by delta.
    ///
    /// Wheel-only contact reports WHEEL; any other contact is an obstruction.
    FlightContact flightContact(NativeGroundVehicle craft, float yaw, float pitch,
            float bank, Vec3 delta) {
        // Angle differences are wrapped so a turn from 350 to 10 degrees is 20 degrees, not 340.
        var yawDelta = Mth.wrapDegrees(yaw - craft.getYRot());
        var pitchDelta = pitch - craft.hullPitch();
        var bankDelta = Mth.wrapDegrees(bank - craft.hullBank());
        // Step count keeps the arc at the active radius near 0.15 per step: radius 5 and a 30
        // degree yaw give ceil(17.45) = 18 steps.
        var steps = Math.max(1, (int) Math.ceil(activeRadius()
                * Math.toRadians(Math.abs(yawDelta) + Math.abs(pitchDelta)
                        + Math.abs(bankDelta)) / 0.15));
        FlightContact wheel = FlightContact.CLEAR;
        for (int step = 1; step <= steps; step++) {
            float part = (float) step / steps;
            // Each step applies the full delta from a partly rotated pose, so contact anywhere
            // along the rotation is caught.
            var contacts = contacts(craft, craft.position(), craft.getYRot() + yawDelta * part,
                    craft.hullPitch() + pitchDelta * part, craft.hullBank() + bankDelta * part, delta);
            if (contacts == null)
                return FlightContact.OBSTRUCTION;
            for (var contact : contacts) {
                if (!contact.hull.sweepsInto(contact.terrain, delta.x, delta.y, delta.z))
                    continue;
                if (!contact.wheel)
                    return FlightContact.OBSTRUCTION;
                // A wheel hit is remembered but scanning continues, since a later non-wheel hit
                // still turns the result into an obstruction.
                wheel = FlightContact.WHEEL;
            }
        }
        return wheel;
    }

    float turn(NativeGroundVehicle craft, float yaw, float target) {
        return turn(craft, yaw, target, Vec3.ZERO);
    }

    float turn(NativeGroundVehicle craft, float yaw, float target, Vec3 swivel) {
        // Target is a yaw change; zero returns the starting yaw without checks.
        if (target == 0.0F)
            return yaw;
        // Cell shapes and an offset pivot may exceed the nominal radius.
        var length = activeRadius() + swivel.horizontalDistance();
        // Step count keeps the arc of the farthest point near 0.15 per step: radius 4 and 90
        // degrees give ceil(41.9) = 42 steps.
        var steps = Math.max(1, (int) Math.ceil(length * Math.abs(Math.toRadians(target)) / 0.15));
        var result = yaw;
        for (var step = 1; step <= steps; step++) {
            var nextYaw = yaw + target * step / steps;
            // The hull origin is shifted so the swivel point keeps its world position while the
            // yaw changes.
            var position = craft.position().add(pivotShift(craft.facing(), swivel, yaw, nextYaw));
            var contacts = contacts(craft, position, nextYaw, craft.hullPitch(), craft.hullBank(), Vec3.ZERO);
            // Turning stops at the first blocked or unknown step, and the last clear yaw is
            // returned.
            if (contacts == null || blocked(contacts, Vec3.ZERO, 0.0))
                break;
            result = nextYaw;
        }
        return result;
    }

    /// Returns a swivel's centre displacement between two hull yaw values.
    static Vec3 pivotShift(Direction facing, Vec3 swivel, float fromYaw, float toYaw) {
        if (swivel.equals(Vec3.ZERO) || fromYaw == toYaw)
            return Vec3.ZERO;
        // Subtracting the swivel rotated to the new yaw from it rotated at the old yaw gives the
        // origin shift that keeps the swivel fixed.
        return rotate(swivel, fromYaw, 0.0F, facing)
                .subtract(rotate(swivel, toYaw, 0.0F, facing));
    }

    /**
     * Moves along one axis; unknown terrain allows no movement, a clear sweep allows all of it.
     */
    double clip(NativeGroundVehicle craft, Vec3 position, float yaw, double delta, Direction.Axis axis) {
        if (delta == 0.0)
            return 0.0;
        var desired = switch (axis) {
            case X -> new Vec3(delta, 0.0, 0.0);
            case Y -> new Vec3(0.0, delta, 0.0);
            case Z -> new Vec3(0.0, 0.0, delta);
        };
        // Contacts are gathered once for the full sweep and reused, since every shorter fraction
        // sweeps a subset of it.
        var contacts = contacts(craft, position, yaw, craft.hullPitch(), craft.hullBank(), desired);
        if (contacts == null)
            return 0.0;
        if (!blocked(contacts, desired, 1.0))
            return delta;
        var safe = 0.0;
        var unsafe = 1.0;
        // Thirteen halvings resolve the allowed fraction to 1/8192 of delta; if contact starts at
        // 0.4 of delta, the result approaches 0.4 from below.
        for (var test = 0; test < 13; test++) {
            var middle = (safe + unsafe) / 2.0;
            if (blocked(contacts, desired, middle))
                unsafe = middle;
            else
                safe = middle;
        }
        // Tiny remainders are snapped to zero so a blocked axis reports no movement.
        return Math.abs(delta * safe) < EPSILON ? 0.0 : delta * safe;
    }

    /// Tests whether a rider box lies within a body's bounds, extended two blocks vertically.
    boolean cabinInside(int body, AABB rider) {
        // Tests the static body bounds extended two blocks both up and down, not the individual
        // shapes.
        return bodyBounds[body].inflate(0.0, 2.0, 0.0).intersects(rider);
    }

    boolean cabinClear(int body, AABB rider) {
        // True only when neither collision nor mechanism shapes of that body overlap the rider;
        // other bodies are ignored.
        return cabinClear(groups, body, rider) && cabinClear(mechanismGroups(), body, rider);
    }

    private static boolean cabinClear(List<Group> groups, int body, AABB rider) {
        for (var group : groups) {
            if (group.body != body || !group.bounds.intersects(rider))
                continue;
            for (var shape : group.shapes)
                if (shape.intersects(rider))
                    return false;
        }
        return true;
    }

    /// Clips a rider's movement along one axis against the shapes of its body.
    double clipCabin(int body, AABB rider, double desired, Direction.Axis axis) {
        if (desired == 0.0)
            return 0.0;
        // The sweep covers the rider's full requested travel so every shape it could meet passes
        // the group filter.
        var sweep = rider.expandTowards(axis == Direction.Axis.X ? desired : 0.0,
                axis == Direction.Axis.Y ? desired : 0.0,
                axis == Direction.Axis.Z ? desired : 0.0)
                .inflate(EPSILON);
        // Collision shapes clip first and mechanism shapes then clip the shortened value, so the
        // smaller allowance wins.
        desired = clipCabin(groups, body, rider, sweep, desired, axis);
        return clipCabin(mechanismGroups(), body, rider, sweep, desired, axis);
    }

    private static double clipCabin(List<Group> groups, int body, AABB rider, AABB sweep, double desired,
            Direction.Axis axis) {
        // The two other axes: for X they are Y and Z, for Y they are Z and X, for Z they are X and
        // Y; a shape must overlap the rider on both by more than the tolerance to clip.
        var side = Direction.Axis.values()[(axis.ordinal() + 1) % 3];
        var floor = Direction.Axis.values()[(axis.ordinal() + 2) % 3];
        for (var group : groups) {
            if (group.body != body || !group.bounds.intersects(sweep))
                continue;
            for (var shape : group.shapes) {
                if (shape.min(side) >= rider.max(side) - EPSILON
                        || shape.max(side) <= rider.min(side) + EPSILON
                        || shape.min(floor) >= rider.max(floor) - EPSILON
                        || shape.max(floor) <= rider.min(floor) + EPSILON)
                    continue;
                // Only shapes fully ahead in the moving direction clip: rider maxX 2.0, desired
                // 0.5, shape minX 2.3 gives 0.3.
                if (desired > 0.0 && shape.min(axis) >= rider.max(axis) - EPSILON)
                    desired = Math.min(desired, Math.max(0.0, shape.min(axis) - rider.max(axis)));
                else if (desired < 0.0 && shape.max(axis) <= rider.min(axis) + EPSILON)
                    desired = Math.max(desired, Math.min(0.0, shape.max(axis) - rider.min(axis)));
            }
        }
        return desired;
    }

    /**
     * Distance is squared, as measured along the ray of the hit's body.
     */
    record TargetHit(BlockPos pos, double distance) {
    }

    /// Tests a ray against every member shape list and returns the nearest cell.
    TargetHit trace(NativeGroundVehicle craft, NativeGroundVehicle.Ray ray, Set<BlockPos> exempt, float partial) {
        BlockPos targetPos = null;
        var distance = ray.start().distanceToSqr(ray.end());

        // Single-body craft use the ray as given; otherwise body 0 reuses the given ray and other
        // bodies get a transformed ray on first need.
        var bodyRays = craft.bodyCount() > 1 ? new NativeGroundVehicle.Ray[craft.bodyCount()] : null;
        if (bodyRays != null)
            bodyRays[0] = ray;
        for (var target : targets) {
            // Exempt positions are skipped for cell shapes only, not for mechanism selection or
            // arm payloads.
            if (exempt.contains(target.pos))
                continue;
            var targetRay = targetRay(craft, ray, bodyRays, target.pos, partial);
            for (var shape : target.shapes) {
                var hit = shape.clip(targetRay.start(), targetRay.end());
                if (hit.isEmpty())
                    continue;
                var hitDistance = targetRay.start().distanceToSqr(hit.get());
                if (hitDistance < distance) {
                    distance = hitDistance;
                    targetPos = target.pos;
                }
            }
        }
        // Mechanism selection shapes.
        for (var selected : craft.mechanisms().selection().entrySet()) {
            var targetRay = targetRay(craft, ray, bodyRays, selected.getKey(), partial);
            for (var shape : selected.getValue()) {
                var hit = shape.clip(targetRay.start(), targetRay.end());
                if (hit.isEmpty()) continue;
                var hitDistance = targetRay.start().distanceToSqr(hit.get());
                if (hitDistance < distance) {
                    distance = hitDistance;
                    targetPos = selected.getKey();
                }
            }
        }
        var payload = new TargetHit(targetPos, distance);
        // Each arm payload root may replace the current best hit when the craft reports a closer
        // payload along that body's ray.
        for (var base : craft.armPayloadRoots()) {
            var targetRay = targetRay(craft, ray, bodyRays, base, partial);
            payload = craft.closerArmPayload(base, targetRay.start(), targetRay.end(),
                    payload);
        }
        return payload;
    }

    private static NativeGroundVehicle.Ray targetRay(NativeGroundVehicle craft,
            NativeGroundVehicle.Ray ray, NativeGroundVehicle.Ray[] bodyRays, BlockPos at,
            float partial) {
        if (bodyRays == null)
            return ray;
        // Caches one transformed ray per body for this trace, built from that body's transform at
        // the given partial tick.
        var body = craft.bodyAt(at);
        if (bodyRays[body] == null)
            bodyRays[body] = ray.inBody(craft.bodyTransform(body, partial));
        return bodyRays[body];
    }

    /**
     * Scales the delta by the fraction and reports whether any candidate pair collides over that
     * sweep.
     */
    private static boolean blocked(List<Contact> contacts, Vec3 delta, double fraction) {
        for (var contact : contacts) {
            if (contact.hull.sweepsInto(contact.terrain,
                    delta.x * fraction, delta.y * fraction, delta.z * fraction)) return true;
        }
        return false;
    }

    /**
     * Read-only view used only for shape queries in the constructor; it has no block entities,
     * fluids come from the stored states and its height range is fixed.
     */
    private record SnapshotBlocks(Map<BlockPos, BlockState> states) implements BlockGetter {
        @Override
        public BlockEntity getBlockEntity(BlockPos pos) {
            return null;
        }

        @Override
        public BlockState getBlockState(BlockPos pos) {
            return states.getOrDefault(pos, Blocks.AIR.defaultBlockState());
        }

        @Override
        public FluidState getFluidState(BlockPos pos) {
            return getBlockState(pos).getFluidState();
        }

        @Override
        public int getHeight() {
            return 128;
        }

        @Override
        public int getMinBuildHeight() {
            return -64;
        }
    }
}
