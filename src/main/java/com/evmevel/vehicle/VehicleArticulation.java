/*
 * Poses a ground vehicle that is split into rigid bodies joined at coupler hinges, and keeps that
 * pose collision-free as the vehicle moves. bind() hashes the structure and, when it changes,
 * rebuilds the hinge graph, per-body collision shapes and joints, carrying old joint angles or
 * body poses over. Movement is bracketed: begin() snapshots the pose, turn() and clip() probe
 * candidate root poses through propose() and safe(), and end() sweeps to the last clear pose and
 * moves the craft. Joints are driven either by yaw/pitch arrays that build() turns into body
 * transforms, or, when closed arm loops exist, by a VehicleArmCouplerRuntime solver that owns the
 * transforms directly. The pose is also saved to NBT, sent as packed shorts and re-checked when a
 * vehicle is split.
 */
package com.evmevel.vehicle;

import com.evmevel.EvmeVel;
import com.evmevel.blocks.BlockCanopy;
import com.evmevel.blocks.BlockTelescopicLandingGear;
import com.evmevel.config.BlockAvailability;
import com.evmevel.coupler.BlockCoupler;
import com.evmevel.coupler.TileCoupler;
import com.evmevel.gear.ArmPayload;
import com.evmevel.gear.GearBlock;
import com.evmevel.gear.GearGeometry;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.physics.CouplerBodyPrior;
import com.evmevel.physics.HingeGraph;
import com.evmevel.physics.OrientedBounds;
import com.evmevel.physics.RigidTransform;
import com.evmevel.tiles.TileEntityCanopy;
import com.evmevel.tiles.TileEntityLandingGear;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.WorldServer;

public final class VehicleArticulation {
    /**
     * Degree cap applied to each joint through RigidTransform.limitedAngles and re-checked in
     * read(), where yaw, pitch and the joint's combined rotation angle must all stay within it.
     */
    public static final double MAX_ANGLE = 75.0D;
    public static final int MAX_JOINTS = 16384;
    /**
     * Throws IllegalArgumentException when the hinge graph built from the structure's coupler
     * links has more joints than BlockAvailability.vehicleMaxArticulationPoints() allows; a
     * structure with no coupler topology passes. The graph is built with the plain constructor,
     * unlike bind(), which adds arm links and the closed flag when a solver is needed.
     */
    public static void requireAssemblyLimit(VehicleStructure structure) {
        VehicleCouplerTopology topology = VehicleCouplerTopology.of(structure);
        if (topology == null) return;
        List<HingeGraph.Edge> edges = new ArrayList<HingeGraph.Edge>();
        for (VehicleCouplerTopology.Link link : topology.links) {
            edges.add(new HingeGraph.Edge(link.first, link.second, link.articulation));
        }
        int limit = BlockAvailability.vehicleMaxArticulationPoints();
        if (new HingeGraph(topology.sections.size(), topology.root, edges).joints.size() > limit)
            throw new IllegalArgumentException("Vehicle exceeds the configured limit of " + limit
                + " independent articulation points; use rigid couplers for additional sections");
    }
    /**
     * The vehicle this instance poses; every query reads its structure, view, world, position and
     * yaw.
     */
    private final EntityGroundVehicle craft;
    /**
     * Structure object seen by the last bind(); compared by identity, so an unchanged structure
     * object returns at once.
     */
    private VehicleStructure observed;
    /**
     * Hash of the bound structure's content; Long.MIN_VALUE means none, so the next enabled bind()
     * rebuilds.
     */
    private long signature = Long.MIN_VALUE;
    private VehicleCouplerTopology topology;
    private HingeGraph graph;
    /**
     * Set only when closed arm constraints need the general solver; while set, body transforms
     * come from the solver and yaw and pitch stay zero.
     */
    private VehicleArmCouplerRuntime general;
    /**
     * Solution from fitArmPoses() waiting for armPosesCommitted() to adopt it.
     */
    private VehicleArmCouplerRuntime.Motion pendingArmMotion;
    private RigidTransform[] previousGeneral;
    /**
     * Maps each structure cell to its body index; body 0 is the root, which follows the craft's
     * own position and yaw.
     */
    private Map<BlockPos, Integer> bodyAt = Collections.emptyMap();
    /**
     * Joints in the graph's order; build() and renderRadius() rely on each parent body being
     * placed before any joint that uses it as parent.
     */
    private List<Joint> joints = Collections.emptyList();
    /**
     * Per-body collision shapes in body-local coordinates; shapeIndexes holds a search tree for
     * each body and shapeCount their total.
     */
    private List<List<Shape>> shapes = Collections.emptyList();
    private AxisAlignedBB[] bodyBounds = new AxisAlignedBB[0];
    private List<ShapeIndex> shapeIndexes = Collections.emptyList();
    private VehicleCollision observedCollision;
    /**
     * Current joint angles in degrees, indexed like joints; previous* hold last tick's values for
     * render interpolation and target* hold remote values being eased toward.
     */
    private double[] yaw = new double[0];
    private double[] pitch = new double[0];
    private double[] previousYaw = new double[0];
    private double[] previousPitch = new double[0];
    private double[] targetYaw = new double[0];
    private double[] targetPitch = new double[0];
    /**
     * Ticks left to ease yaw and pitch toward targetYaw and targetPitch in clientTick().
     */
    private int remoteTicks;
    /**
     * Body transforms relative to the vehicle's local frame, indexed by body; the array is
     * replaced, never written into, which lets collisionBoxes() compare it by identity.
     */
    private RigidTransform[] matrices = new RigidTransform[]{RigidTransform.IDENTITY};
    /**
     * Render-interpolated transforms cached for visualPartial (and generalVisualTime in solver
     * mode); null forces a rebuild.
     */
    private RigidTransform[] visualMatrices;
    private float visualPartial = Float.NaN;
    private double generalVisualTime = Double.NaN;
    /**
     * Hash of the joints' cell pairs; network data carries it so joint angles are applied only to
     * the layout they were made for.
     */
    private long topologyId;
    /**
     * Joint pose tag kept from NBT until read() applies it, or written back by write() while the
     * craft has no structure.
     */
    private NBTTagCompound retained;
    /**
     * Joint data received before the topology matched its token; bind() applies it once topologyId
     * and joint count agree.
     */
    private short[] pendingNetwork;
    private long pendingTopology;
    /**
     * Pose snapshot taken by begin(); non-null means a movement bracket is open, which also turns
     * on the work budget in spend().
     */
    private Frame base;
    /**
     * Key of the collisionBoxes() cache: the transform array, collision object, position and yaw
     * it was built for.
     */
    private RigidTransform[] collisionMatrices;
    private VehicleCollision collisionSource;
    private double collisionX;
    private double collisionY;
    private double collisionZ;
    private float collisionYaw;
    private List<AxisAlignedBB> cachedCollision = Collections.emptyList();
    /**
     * Root transform at begin(), paired with base to give the starting world pose of every body.
     */
    private RigidTransform baseRoot;
    /**
     * Boxes from func_184144_a cached per 8-block cell for one bracket or check; cleared at both
     * ends so world changes are seen next time.
     */
    private final Map<BlockPos, List<AxisAlignedBB>> terrain =
        new HashMap<BlockPos, List<AxisAlignedBB>>();
    /**
     * Position correction found by turn() that keeps the root pivot still while yawing;
     * applyTurn() adds it only if the craft took turnYaw.
     */
    private double turnX;
    private double turnZ;
    private float turnYaw;
    /**
     * Craft position and yaw at begin(); end() interpolates from these to the craft's current
     * values.
     */
    private double baseX;
    private double baseY;
    private double baseZ;
    private float baseYaw;
    /**
     * Key of the renderRadius() cache: collision object and topologyId.
     */
    private VehicleCollision radiusSource;
    private long radiusTopology;
    private double radius;
    /**
     * Cells of body 0, and the X/Z centre of their block bounds, used as the yaw pivot in turn()
     * and as the root anchor in renderRadius().
     */
    private Set<BlockPos> rootCells = Collections.emptySet();
    private double pivotX;
    private double pivotZ;
    /**
     * Diagnostic counters of shape and topology rebuilds, pose checks, terrain lookups and tree
     * node and exact-box tests.
     */
    public long topologyBuilds;
    public long shapeBuilds;
    public long poseChecks;
    public long terrainQueries;
    public long broadChecks;
    public long narrowChecks;
    /**
     * Work units one movement bracket may spend; callers charge, for example, 1 per tree node, 8
     * per exact box test and 1024 per uncached terrain cell.
     */
    public static final int MAX_STEP_WORK = 1000000;
    private int shapeCount;
    private int stepWork;
    private boolean stepLimited;
    public long budgetStops;
    public int peakStepWork;
    /**
     * Charges work against the bracket budget and reports whether it fits; with no bracket open
     * (base null) all work is free. Once a charge fails, stepLimited latches and every later
     * charge fails until begin() or alignSplit() resets it. The test work > MAX - stepWork avoids
     * overflowing the sum; with stepWork 999,990, spend(16) fails. Callers turn a failure into
     * "blocked": intersects() reports a hit, safeIndexed() a failure and obstacles() the whole
     * query area.
     */
    private boolean spend(int work) {
        if (base == null) return true;
        if (stepLimited) return false;
        if (work > MAX_STEP_WORK - stepWork) {
            stepLimited = true;
            budgetStops++;
            return false;
        }
        stepWork += work;
        peakStepWork = Math.max(peakStepWork, stepWork);
        return true;
    }
    /**
     * Set by the system property evmevel.traceArticulation; only then does lastObstruction record
     * what stopped a pose.
     */
    private static final boolean TRACE_COLLISION =
        Boolean.getBoolean("evmevel.traceArticulation");
    public String lastObstruction = "";
    /**
     * When the property evmevel.compareArticulationCollision is set, safe() reruns each check with
     * safeReference() and throws if the two disagree.
     */
    private static final boolean COMPARE_COLLISION =
        Boolean.getBoolean("evmevel.compareArticulationCollision");

    /**
     * One collision box in body-local coordinates; coupler is the cell of the coupler it belongs
     * to, or null for merged body geometry, and exempt() uses it to let linked coupler heads
     * overlap.
     */
    private static final class Shape {
        final AxisAlignedBB box;
        final BlockPos coupler;
        Shape(AxisAlignedBB box, BlockPos coupler) {
            this.box = box;
            this.coupler = coupler;
        }
    }

    /**
     * Bounding-box tree over one body's shapes, queried in body-local coordinates by intersects();
     * leaves hold up to 8 shape indices, inner nodes hold two children.
     */
    private static final class ShapeIndex {
        final AxisAlignedBB bounds;
        final ShapeIndex left;
        final ShapeIndex right;
        final int[] indices;

        /**
         * Builds a node for order[start..end), which must be non-empty: bounds is the union of
         * those boxes; more than 8 entries sort the range in place by box centre on the longest
         * axis and split at the midpoint. Children share the order array, each sorting only its
         * own range. Example: 20 shapes split 10/10, and each 10 splits again into leaves of 5.
         */
        ShapeIndex(List<Shape> shapes, Integer[] order, int start, int end) {
            AxisAlignedBB b = shapes.get(order[start]).box;
            for (int n = start + 1; n < end; n++) b = b.func_111270_a(shapes.get(order[n]).box);
            bounds = b;
            if (end - start <= 8) {
                indices = new int[end - start];
                for (int n = start; n < end; n++) indices[n - start] = order[n];
                left = right = null;
                return;
            }
            indices = null;
            double dx = b.field_72336_d - b.field_72340_a;
            double dy = b.field_72337_e - b.field_72338_b;
            double dz = b.field_72334_f - b.field_72339_c;
            // Ties favour x, then y; sorting by min+max orders by centre without halving.
            final int axis = dx >= dy && dx >= dz ? 0 : dy >= dz ? 1 : 2;
            Arrays.sort(order, start, end, Comparator.comparingDouble(i -> {
                AxisAlignedBB q = shapes.get(i).box;
                return axis == 0 ? q.field_72340_a + q.field_72336_d
                    : axis == 1 ? q.field_72338_b + q.field_72337_e
                    : q.field_72339_c + q.field_72334_f;
            }));
            int mid = (start + end) / 2;
            left = new ShapeIndex(shapes, order, start, mid);
            right = new ShapeIndex(shapes, order, mid, end);
        }
    }

    /**
     * Scratch arrays reused by every safeIndexed() call to avoid per-check allocation;
     * poseArrayAllocations counts each time they had to be reallocated.
     */
    private final CollisionPose collisionPose = new CollisionPose();
    long poseArrayAllocations;
    private VehicleArmCouplerControls capturedControls;

    /**
     * World-space pose of all shapes for one candidate frame: each body's transform, lazily built
     * oriented boxes and one enclosing world box per body for broad tests.
     */
    private final class CollisionPose {
        RigidTransform[] transforms = new RigidTransform[0];
        OrientedBounds[][] exact = new OrientedBounds[0][];
        AxisAlignedBB[] bounds = new AxisAlignedBB[0];

        /**
         * Composes root with each body transform and computes every body's world bounds from its
         * shapes' rotated boxes: the centre is mapped through the transform, and each world
         * half-extent is the sum of |rotation entry| times the local half-sizes. Arrays are
         * reallocated only when the body or shape count changed; otherwise they are cleared so
         * entries from the previous frame cannot be reused.
         */
        void reset(Frame frame, RigidTransform root) {
            int count = shapes.size();
            if (transforms.length != count) {
                transforms = new RigidTransform[count];
                exact = new OrientedBounds[count][];
                bounds = new AxisAlignedBB[count];
                poseArrayAllocations += 3L;
            }
            // A body with no shapes keeps null bounds, which callers take as nothing to test.
            Arrays.fill(bounds, null);
            for (int body = 0; body < count; body++) {
                RigidTransform t = transforms[body] = root.then(frame.bodies[body]);
                double[] r = t.r;
                List<Shape> members = shapes.get(body);
                if (exact[body] == null || exact[body].length != members.size()) {
                    exact[body] = new OrientedBounds[members.size()];
                    poseArrayAllocations++;
                } else Arrays.fill(exact[body], null);
                double x0 = Double.POSITIVE_INFINITY, y0 = x0, z0 = x0;
                double x1 = Double.NEGATIVE_INFINITY, y1 = x1, z1 = x1;
                for (Shape shape : members) {
                    AxisAlignedBB b = shape.box;
                    double cx = (b.field_72340_a + b.field_72336_d) / 2.0D;
                    double cy = (b.field_72338_b + b.field_72337_e) / 2.0D;
                    double cz = (b.field_72339_c + b.field_72334_f) / 2.0D;
                    // Half-sizes shrink by 1e-7, so boxes that only touch face to face do not
                    // count as overlapping in the broad test; Math.max keeps thin boxes from going
                    // negative.
                    double hx = Math.max(0.0D, (b.field_72336_d - b.field_72340_a) / 2.0D - 1.0E-7D);
                    double hy = Math.max(0.0D, (b.field_72337_e - b.field_72338_b) / 2.0D - 1.0E-7D);
                    double hz = Math.max(0.0D, (b.field_72334_f - b.field_72339_c) / 2.0D - 1.0E-7D);
                    double x = t.x + r[0] * cx + r[1] * cy + r[2] * cz;
                    double y = t.y + r[3] * cx + r[4] * cy + r[5] * cz;
                    double z = t.z + r[6] * cx + r[7] * cy + r[8] * cz;
                    double dx = Math.abs(r[0]) * hx + Math.abs(r[1]) * hy + Math.abs(r[2]) * hz;
                    double dy = Math.abs(r[3]) * hx + Math.abs(r[4]) * hy + Math.abs(r[5]) * hz;
                    double dz = Math.abs(r[6]) * hx + Math.abs(r[7]) * hy + Math.abs(r[8]) * hz;
                    x0 = Math.min(x0, x - dx); y0 = Math.min(y0, y - dy); z0 = Math.min(z0, z - dz);
                    x1 = Math.max(x1, x + dx); y1 = Math.max(y1, y + dy); z1 = Math.max(z1, z + dz);
                }
                if (!members.isEmpty()) bounds[body] = new AxisAlignedBB(x0, y0, z0, x1, y1, z1);
            }
        }

        /**
         * Oriented box of one shape under the current pose, built on first use and cached until
         * the next reset(); unlike bounds it is not shrunk.
         */
        OrientedBounds box(int body, int index) {
            OrientedBounds result = exact[body][index];
            if (result == null) {
                AxisAlignedBB b = shapes.get(body).get(index).box;
                exact[body][index] = result = new OrientedBounds(b.field_72340_a, b.field_72338_b,
                    b.field_72339_c, b.field_72336_d, b.field_72337_e, b.field_72334_f,
                    transforms[body]);
            }
            return result;
        }
    }

    /**
     * Encloses a world box in a body's local frame: subtracts the body translation and applies the
     * transposed rotation, which undoes a rotation, then pads 1e-6 per axis. Example: identity
     * rotation with translation (10,0,0) maps world x 10..11 to local 0..1, padded. Used to query
     * a body's ShapeIndex, which stores local boxes.
     */
    private static AxisAlignedBB inverseBounds(AxisAlignedBB b, RigidTransform t) {
        double cx = (b.field_72340_a + b.field_72336_d) / 2.0D - t.x;
        double cy = (b.field_72338_b + b.field_72337_e) / 2.0D - t.y;
        double cz = (b.field_72339_c + b.field_72334_f) / 2.0D - t.z;
        double hx = (b.field_72336_d - b.field_72340_a) / 2.0D;
        double hy = (b.field_72337_e - b.field_72338_b) / 2.0D;
        double hz = (b.field_72334_f - b.field_72339_c) / 2.0D;
        double[] r = t.r;
        double x = r[0] * cx + r[3] * cy + r[6] * cz;
        double y = r[1] * cx + r[4] * cy + r[7] * cz;
        double z = r[2] * cx + r[5] * cy + r[8] * cz;
        double dx = Math.abs(r[0]) * hx + Math.abs(r[3]) * hy + Math.abs(r[6]) * hz + 1.0E-6D;
        double dy = Math.abs(r[1]) * hx + Math.abs(r[4]) * hy + Math.abs(r[7]) * hz + 1.0E-6D;
        double dz = Math.abs(r[2]) * hx + Math.abs(r[5]) * hy + Math.abs(r[8]) * hz + 1.0E-6D;
        return new AxisAlignedBB(x - dx, y - dy, z - dz, x + dx, y + dy, z + dz);
    }

    /**
     * Reports whether any shape of body in the subtree under index overlaps other, descending only
     * where node bounds meet the local query box. At leaves the local boxes are pre-tested,
     * coupler pairs exempt with source are skipped, then the exact oriented test runs. A null tree
     * is empty; running out of budget returns true so the pose counts as blocked.
     */
    private boolean intersects(ShapeIndex index, AxisAlignedBB query, CollisionPose pose,
        int body, OrientedBounds other, Shape source) {
        if (index == null) return false;
        if (!spend(1)) return true;
        broadChecks++;
        if (!index.bounds.func_72326_a(query)) return false;
        if (index.indices == null)
            return intersects(index.left, query, pose, body, other, source)
                || intersects(index.right, query, pose, body, other, source);
        for (int n : index.indices) {
            Shape shape = shapes.get(body).get(n);
            if (!shape.box.func_72326_a(query) || (source != null && exempt(source, shape)))
                continue;
            if (!spend(8)) return true;
            narrowChecks++;
            if (pose.box(body, n).intersects(other)) return true;
        }
        return false;
    }

    /**
     * Hinge between parent and child bodies. a and b are the coupler cells on each side, pivot is
     * where the child hangs and axle is the bottom centre of the child's bounds. hx, hz is the
     * unit horizontal heading from pivot to axle, used as the joint's rest direction.
     */
    private static final class Joint {
        final BlockPos a;
        final BlockPos b;
        final int parent;
        final int child;
        final double px;
        final double py;
        final double pz;
        final double hx;
        final double hz;
        final double[] axle;
        final VehicleArmCouplers.Head parentHead;
        final VehicleArmCouplers.Head childHead;
        final double[] armParent;
        final double[] armChild;
        Joint(BlockPos a, BlockPos b, int parent, int child, double[] pivot, double[] axle) {
            this(a, b, parent, child, pivot, axle, null, null);
        }
        /**
         * armParent and armChild exist only when either head sits on an arm, matching dynamic();
         * build() refills them with live anchor points on every call.
         */
        Joint(BlockPos a, BlockPos b, int parent, int child, double[] pivot, double[] axle,
            VehicleArmCouplers.Head parentHead, VehicleArmCouplers.Head childHead) {
            this.parentHead = parentHead;
            this.childHead = childHead;
            boolean dynamic = parentHead != null
                && (parentHead.address.arm != null || childHead.address.arm != null);
            armParent = dynamic ? new double[3] : null;
            armChild = dynamic ? new double[3] : null;
            this.a = a;
            this.b = b;
            this.parent = parent;
            this.child = child;
            this.px = pivot[0];
            this.py = pivot[1];
            this.pz = pivot[2];
            this.axle = axle;
            double x = axle[0] - px;
            double z = axle[2] - pz;
            // Headings under 0.01 blocks fall back to (0, 1); example: pivot (0,0,0) and axle
            // (3,y,4) give length 5 and heading (0.6, 0.8).
            double length = Math.hypot(x, z);
            this.hx = length > 0.01D ? x / length : 0.0D;
            this.hz = length > 0.01D ? z / length : 1.0D;
        }
    }

    /**
     * Candidate pose: joint angles plus body transforms. It keeps the arrays it is given without
     * copying, so callers must not write into them afterwards.
     */
    private static final class Frame {
        final double[] yaw;
        final double[] pitch;
        final RigidTransform[] bodies;
        Frame(double[] yaw, double[] pitch, RigidTransform[] bodies) {
            this.yaw = yaw;
            this.pitch = pitch;
            this.bodies = bodies;
        }
    }

    /**
     * Created on first use and then reused for this vehicle.
     */
    VehicleArmCouplerControls capturedControls() {
        if (capturedControls == null)
            capturedControls = new VehicleArmCouplerControls(craft);
        return capturedControls;
    }

    void tickCapturedControls() {
        if (VehicleArmCouplers.runtime()) capturedControls().tick();
    }

    public VehicleArticulation(EntityGroundVehicle craft) {
        this.craft = craft;
    }

    /**
     * One XOR-then-multiply step of the structure hash; long overflow wraps, which the hash relies
     * on.
     */
    private static long mix(long h, long value) {
        return (h ^ value) * 1099511628211L;
    }

    /**
     * Rebinds to craft.structure when its object changed. With no articulated coupler and no arm
     * payload heads everything resets to one identity body. Otherwise the content is hashed, and
     * an equal hash reattaches the cached topology. A new hash rebuilds topology, hinge graph,
     * cell-to-body map, root pivot, shapes and joints, carries old joint angles over by cell pair,
     * seeds solver poses from the old body poses, and applies network data that was waiting for
     * this layout.
     */
    public void bind() {
        if (craft.structure == observed) return;
        // Previous state is kept before it is overwritten so poses can be carried into the rebuilt
        // layout.
        VehicleStructure priorStructure = observed;
        Map<BlockPos, Integer> priorBodies = bodyAt;
        List<Joint> priorJoints = joints;
        RigidTransform[] priorPoses = matrices;
        VehicleStructure structure = observed = craft.structure;
        if (structure == null) return;
        boolean enabled = false;
        for (VehicleStructure.Cell cell : structure.couplers) {
            TileEntity raw = craft.view.func_175625_s(cell.pos);
            if (raw instanceof TileCoupler && ((TileCoupler) raw).articulation()) {
                enabled = true;
                break;
            }
        }
        boolean armHeads = VehicleArmCouplers.hasPayloadHeads(craft.view);
        enabled |= armHeads;
        // Disabled: signature becomes MIN_VALUE so re-enabling rebuilds, and the structure's own
        // couplerTopology is kept instead of computing one.
        if (!enabled) {
            signature = Long.MIN_VALUE;
            topologyId = 0L;
            topology = structure.couplerTopology;
            general = null;
            pendingArmMotion = null;
            previousGeneral = null;
            craft.generalPoseReceiver(null);
            graph = null;
            shapes = Collections.emptyList();
            shapeIndexes = Collections.emptyList();
            shapeCount = 0;
            bodyBounds = new AxisAlignedBB[0];
            observedCollision = null;
            collisionMatrices = null;
            cachedCollision = Collections.emptyList();
            joints = Collections.emptyList();
            bodyAt = Collections.emptyMap();
            double[] ds = new double[0];
            targetPitch = ds;
            targetYaw = ds;
            previousPitch = ds;
            previousYaw = ds;
            pitch = ds;
            yaw = ds;
            matrices = new RigidTransform[]{RigidTransform.IDENTITY};
            visualMatrices = null;
            return;
        }
        // Seat, facing, each cell's position and state id, each coupler's articulation flag, the
        // arm head signature and the coupler scope's identifiers all feed the key, so a change to
        // any of them forces a rebuild.
        long key = 1469598103934665603L;
        key = mix(key, structure.seat.func_177986_g());
        key = mix(key, structure.facing.func_176745_a());
        if (!structure.couplers.isEmpty()) {
            for (VehicleStructure.Cell cell : structure.cells) {
                key = mix(key, cell.pos.func_177986_g());
                key = mix(key, Block.func_176210_f(cell.state));
                if (cell.state.func_177230_c() instanceof BlockCoupler) {
                    TileEntity raw = craft.view.func_175625_s(cell.pos);
                    key = mix(key, raw instanceof TileCoupler && ((TileCoupler) raw).articulation() ? 1L : 0L);
                }
            }
        }
        if (armHeads) key = mix(key, VehicleArmCouplers.signature(craft.view));
        VehicleWorld.CouplerScope scope = craft.view.couplerScope();
        if (scope != null) {
            key = mix(key, scope.owner.getMostSignificantBits());
            key = mix(key, scope.owner.getLeastSignificantBits());
            key = mix(key, scope.generation.getMostSignificantBits());
            key = mix(key, scope.generation.getLeastSignificantBits());
        }
        // Same content in a new structure object: the cached topology is handed to it and all
        // joints, angles and poses stay.
        if (key == signature) {
            structure.couplerTopology = topology;
            return;
        }
        signature = key;
        structure.componentView(craft.view);
        structure.couplerTopology = null;
        // Old angles are saved by unordered cell pair so a joint keeps its angle if the same two
        // cells still form it after the rebuild.
        Map<String, double[]> old = new HashMap<String, double[]>();
        for (int i = 0; i < joints.size(); i++)
            old.put(id(joints.get(i)), new double[]{yaw[i], pitch[i]});
        // With no couplers and no arm heads there are no joints and the vehicle is one identity
        // body.
        if (structure.couplers.isEmpty() && !armHeads) {
            topology = null;
            graph = null;
            joints = Collections.emptyList();
            bodyAt = Collections.emptyMap();
            double[] ds = new double[0];
            targetPitch = ds;
            targetYaw = ds;
            previousPitch = ds;
            previousYaw = ds;
            pitch = ds;
            yaw = ds;
            matrices = new RigidTransform[]{RigidTransform.IDENTITY};
            visualMatrices = null;
            return;
        }
        topology = VehicleCouplerTopology.of(structure);
        List<HingeGraph.Edge> edges = new ArrayList<HingeGraph.Edge>();
        for (VehicleCouplerTopology.Link link : topology.links)
            edges.add(new HingeGraph.Edge(link.first, link.second, link.articulation));
        // When the solver is needed, links carrying an arm head count as hinge edges even if not
        // articulated, and the graph is built in closed mode.
        boolean closed = VehicleArmCouplerRuntime.needed(topology);
        if (closed) {
            edges.clear();
            for (VehicleCouplerTopology.Link link : topology.links)
                edges.add(new HingeGraph.Edge(link.first, link.second,
                    link.articulation || armLink(link)));
        }
        graph = new HingeGraph(topology.sections.size(), topology.root, edges, closed);
        // Section indices from the topology become body indices through graph.body.
        Map<BlockPos, Integer> ids = new HashMap<BlockPos, Integer>();
        for (Map.Entry<BlockPos, Integer> entry : topology.section.entrySet())
            ids.put(entry.getKey(), graph.body[entry.getValue()]);
        bodyAt = Collections.unmodifiableMap(ids);
        Set<BlockPos> rootSet = new HashSet<BlockPos>();
        AxisAlignedBB rootBounds = null;
        // Root cells are those in body 0; the pivot below assumes body 0 owns at least one cell.
        // Example: root blocks at x 0, 1 and 2 give bounds 0..3 and pivotX 1.5.
        for (Map.Entry<BlockPos, Integer> e : ids.entrySet()) {
            if (e.getValue() == 0) {
                rootSet.add(e.getKey());
                rootBounds = rootBounds == null ? new AxisAlignedBB(e.getKey())
                    : rootBounds.func_111270_a(new AxisAlignedBB(e.getKey()));
            }
        }
        rootCells = Collections.unmodifiableSet(rootSet);
        pivotX = (rootBounds.field_72340_a + rootBounds.field_72336_d) / 2.0D;
        pivotZ = (rootBounds.field_72339_c + rootBounds.field_72334_f) / 2.0D;
        topologyBuilds++;
        // Clearing observedCollision makes captureShapes() rebuild for the new bodies even though
        // craft.collision is unchanged; it must run before the joints, whose axles read
        // bodyBounds.
        observedCollision = null;
        captureShapes();
        List<Joint> created = new ArrayList<Joint>();
        long token = 1469598103934665603L;
        // For each graph joint, forward tells whether link.first lies on the parent side, which
        // picks parent and child heads and cells. Arm heads supply their own pivot and legacy
        // cell; a plain coupler pivots at its block centre plus half its facing's offsets, with y
        // replaced by couplingHeight when the facing's axis is not Y. Example: a coupler at
        // (2,1,0) with offsets (1,0,0) gives (3.0, 1.5, 0.5), then y = 1 + couplingHeight.
        for (HingeGraph.Joint edge : graph.joints) {
            VehicleCouplerTopology.Link link = topology.links.get(edge.edge);
            boolean forward = graph.body[link.first] == edge.parent;
            VehicleArmCouplers.Head ph = forward ? link.headA : link.headB;
            VehicleArmCouplers.Head ch = forward ? link.headB : link.headA;
            BlockPos a = ph == null ? (forward ? link.a : link.b) : ph.legacyCell;
            BlockPos b = ch == null ? (forward ? link.b : link.a) : ch.legacyCell;
            double[] pivot;
            if (ph != null) pivot = new double[]{ph.x, ph.y, ph.z};
            else {
                VehicleStructure.Cell cell = structure.at(a);
                EnumFacing facing = (EnumFacing) cell.state.func_177229_b(BlockCoupler.FACING);
                pivot = new double[]{a.func_177958_n() + 0.5D + facing.func_82601_c() * 0.5D,
                    a.func_177956_o() + 0.5D + facing.func_96559_d() * 0.5D,
                    a.func_177952_p() + 0.5D + facing.func_82599_e() * 0.5D};
                if (facing.func_176740_k() != EnumFacing.Axis.Y)
                    pivot[1] = a.func_177956_o() + BlockCoupler.couplingHeight(cell.state);
            }
            AxisAlignedBB bounds = bodyBounds[edge.child];
            double[] axle = {(bounds.field_72340_a + bounds.field_72336_d) / 2.0D, bounds.field_72338_b,
                (bounds.field_72339_c + bounds.field_72334_f) / 2.0D};
            created.add(new Joint(a, b, edge.parent, edge.child, pivot, axle, ph, ch));
            // Cell pairs are hashed in joint order into topologyId, so reordered joints also give
            // a different token.
            token = mix(token, a.func_177986_g());
            token = mix(token, b.func_177986_g());
        }
        joints = Collections.unmodifiableList(created);
        topologyId = token;
        yaw = new double[joints.size()];
        pitch = new double[joints.size()];
        for (int i = 0; i < joints.size(); i++) {
            double[] angle = old.get(id(joints.get(i)));
            if (angle != null) {
                yaw[i] = angle[0];
                pitch[i] = angle[1];
            }
        }
        // Solver mode seeds each new body with an old pose: a new cell is looked up at its old
        // position, shifted by the seat move, and when several old bodies feed one new body the
        // shallowest in the old joint tree wins. Example: seat moved from (0,0,0) to (2,0,0), so
        // new cell (7,0,0) reads old cell (5,0,0). If the solve fails, bind() throws.
        general = closed ? new VehicleArmCouplerRuntime(craft, topology) : null;
        pendingArmMotion = null;
        if (general != null) {
            RigidTransform[] prior = new RigidTransform[general.bodies()];
            Arrays.fill(prior, RigidTransform.IDENTITY);
            int[] depths = new int[priorPoses.length];
            int[] best = new int[prior.length];
            Arrays.fill(best, Integer.MAX_VALUE);
            // Depths assume the old joint list names each parent before its children.
            for (Joint joint : priorJoints)
                if (joint.child < depths.length && joint.parent < depths.length)
                    depths[joint.child] = depths[joint.parent] + 1;
            BlockPos shift = priorStructure == null ? BlockPos.field_177992_a
                : structure.seat.func_177973_b(priorStructure.seat);
            for (Map.Entry<BlockPos, Integer> entry : bodyAt.entrySet()) {
                Integer previous = priorBodies.get(entry.getKey().func_177973_b(shift));
                int body = entry.getValue();
                if (previous == null || previous >= priorPoses.length) continue;
                if (depths[previous] < best[body]) {
                    best[body] = depths[previous];
                    // Conjugating with the seat shift restates the old pose in the new cell
                    // coordinates.
                    prior[body] = RigidTransform.translation(shift.func_177958_n(),
                        shift.func_177956_o(), shift.func_177952_p()).then(priorPoses[previous])
                        .then(RigidTransform.translation(-shift.func_177958_n(),
                        -shift.func_177956_o(), -shift.func_177952_p()));
                }
            }
            VehicleArmCouplerRuntime.Motion fit = general.solve(Collections.emptyMap(), prior, false);
            if (fit == null)
                throw new IllegalArgumentException("Closed arm constraints have no valid current pose");
            matrices = fit.bodies;
            // Angles are zeroed because the solver's transforms now carry the pose.
            Arrays.fill(yaw, 0.0D);
            Arrays.fill(pitch, 0.0D);
            previousGeneral = matrices.clone();
            craft.generalPoseReceiver(this::receiveGeneralPose);
        } else {
            matrices = build(yaw, pitch);
            previousGeneral = null;
            craft.generalPoseReceiver(null);
        }
        // previous and target start equal to the current angles, so there is nothing to
        // interpolate or ease toward right after a rebind.
        previousYaw = yaw.clone();
        previousPitch = pitch.clone();
        targetYaw = yaw.clone();
        targetPitch = pitch.clone();
        visualMatrices = null;
        // Waiting network data is applied only when its token and length match this layout.
        if (pendingNetwork != null && pendingTopology == topologyId && pendingNetwork.length == joints.size() * 2) {
            applyNetwork(pendingNetwork);
            pendingNetwork = null;
        }
    }

    /**
     * Order-independent key built from the two cells' packed positions.
     */
    private static String id(Joint j) {
        return Math.min(j.a.func_177986_g(), j.b.func_177986_g()) + ":"
            + Math.max(j.a.func_177986_g(), j.b.func_177986_g());
    }

    /**
     * Binds first, so every public query sees the current structure; true only when at least one
     * joint exists.
     */
    public boolean active() {
        bind();
        return craft.structure != null && !joints.isEmpty();
    }

    /**
     * Body of a cell, else of its first neighbour found in EnumFacing.field_82609_l order, else
     * the root; 0 whenever there are no joints.
     */
    public int bodyAt(BlockPos pos) {
        bind();
        if (joints.isEmpty()) return 0;
        Integer id = bodyAt.get(pos);
        if (id != null) return id;
        for (EnumFacing side : EnumFacing.field_82609_l) {
            id = bodyAt.get(pos.func_177972_a(side));
            if (id != null) return id;
        }
        return 0;
    }

    public Set<BlockPos> rootCells() {
        bind();
        return rootCells;
    }

    /**
     * Shapes are rebuilt only when craft.collision is a different object or observedCollision was
     * cleared; with no graph nothing is built.
     */
    private void captureShapes() {
        if (graph == null || observedCollision == craft.collision) return;
        collectShapes(craft.view, craft.structure);
        observedCollision = craft.collision;
    }

    private void collectShapes(VehicleWorld view, VehicleStructure structure) {
        collectShapes(view, structure, null);
    }

    /**
     * Sorts every cell's collision boxes into its body. Canopies add their owner's boxes once per
     * owner; telescopic gear adds vehicleBoxes; operational gear controllers add GearGeometry
     * boxes at the desired phase or current progress. Other boxes come from the block state's
     * func_185908_a against the structure bounds grown by 16. Coupler boxes stay separate, tagged
     * with their cell; the rest of each body is merged by VehicleCollision.prepare. Results
     * replace shapes, shapeIndexes, shapeCount and bodyBounds, which permits() and
     * permitsArmPose() restore afterwards.
     */
    private void collectShapes(VehicleWorld view, VehicleStructure structure,
        Map<BlockPos, ? extends Number> desired) {
        boolean armShapes = VehicleArmCouplers.hasPayloadHeads(view);
        shapeBuilds++;
        List<List<AxisAlignedBB>> merge = new ArrayList<List<AxisAlignedBB>>();
        List<List<Shape>> result = new ArrayList<List<Shape>>();
        for (int i = 0; i < graph.bodies; i++) {
            merge.add(new ArrayList<AxisAlignedBB>());
            result.add(new ArrayList<Shape>());
        }
        Set<BlockPos> canopyOwners = new HashSet<BlockPos>();
        AxisAlignedBB query = structure.bounds.func_186662_g(16.0D);
        for (VehicleStructure.Cell cell : structure.cells) {
            List<AxisAlignedBB> boxes = new ArrayList<AxisAlignedBB>();
            if (cell.state.func_177230_c() instanceof BlockCanopy) {
                TileEntity raw = view.func_175625_s(cell.pos);
                if (raw instanceof TileEntityCanopy) {
                    TileEntityCanopy owner = ((TileEntityCanopy) raw).owner();
                    if (owner.draws() && canopyOwners.add(owner.func_174877_v()))
                        boxes.addAll(owner.boxes());
                }
            } else if (cell.state.func_177230_c() instanceof BlockTelescopicLandingGear) {
                boxes.addAll(((BlockTelescopicLandingGear) cell.state.func_177230_c()).vehicleBoxes(view, cell.pos));
            } else if (armShapes && cell.state.func_177230_c() instanceof GearBlock) {
                TileEntity raw = view.func_175625_s(cell.pos);
                if (raw instanceof GearTileEntity) {
                    GearTileEntity gear = (GearTileEntity) raw;
                    if (gear.isOperational() && gear.isController()) {
                        Number phase = desired == null ? null : desired.get(cell.pos);
                        List<AxisAlignedBB> component = GearGeometry.boxes(gear,
                            phase == null ? gear.progress() : phase.doubleValue());
                        ArmPayload payload = gear.payload();
                        int payloadCount = payload == null ? 0 : payload.collisionBoxCount(gear);
                        // Payload boxes are the last payloadCount of the component list. Example:
                        // 12 boxes with payloadCount 3 makes indices 9, 10 and 11 payload, mapped
                        // through collisionCellIndex 0..2; only payload cells whose block is a
                        // coupler get a coupler tag.
                        int begin = component.size() - payloadCount;
                        int body = bodyAt.getOrDefault(cell.pos, 0);
                        for (int i = 0; i < component.size(); i++) {
                            AxisAlignedBB box = component.get(i);
                            BlockPos identity = null;
                            if (i >= begin && payload != null) {
                                int originalIndex = payload.collisionCellIndex(gear, i - begin);
                                VehicleStructure.Cell owner = payload.blocks.cells.get(originalIndex);
                                if (owner.state.func_177230_c() instanceof BlockCoupler)
                                    identity = payload.placedCellPosition(gear, originalIndex);
                            }
                            if (identity == null) merge.get(body).add(box);
                            else result.get(body).add(new Shape(box, identity));
                        }
                        // Gear boxes skip the thin-box filter below; a gear that is not an
                        // operational controller falls through to its block state boxes.
                        continue;
                    }
                }
                cell.state.func_185908_a(view, cell.pos, query, boxes, null, false);
            } else
                cell.state.func_185908_a(view, cell.pos, query, boxes, null, false);
            int body = bodyAt.getOrDefault(cell.pos, 0);
            // Boxes 1e-8 or thinner on any axis are dropped.
            for (AxisAlignedBB box : boxes)
                if (box.field_72336_d - box.field_72340_a > 1.0E-8D
                    && box.field_72337_e - box.field_72338_b > 1.0E-8D
                    && box.field_72334_f - box.field_72339_c > 1.0E-8D) {
                    if (cell.state.func_177230_c() instanceof BlockCoupler)
                        result.get(body).add(new Shape(box, cell.pos));
                    else merge.get(body).add(box);
                }
        }
        bodyBounds = new AxisAlignedBB[graph.bodies];
        int total = 0;
        for (int body = 0; body < graph.bodies; body++) {
            if (!merge.get(body).isEmpty())
                for (AxisAlignedBB box : VehicleCollision.prepare(new VehicleCollision.Raw(merge.get(body),
                    structure.bounds.field_72336_d / 2.0D, structure.bounds.field_72334_f / 2.0D, 0L,
                    null, true)).boxes)
                    result.get(body).add(new Shape(box, null));
            // Body bounds cover only untagged shapes; a body with none falls back to the union of
            // its cells' blocks.
            AxisAlignedBB bounds = null;
            for (Shape shape : result.get(body))
                if (shape.coupler == null)
                    bounds = bounds == null ? shape.box : bounds.func_111270_a(shape.box);
            if (bounds == null)
                for (Map.Entry<BlockPos, Integer> entry : bodyAt.entrySet())
                    if (entry.getValue() == body)
                        bounds = bounds == null ? new AxisAlignedBB(entry.getKey())
                            : bounds.func_111270_a(new AxisAlignedBB(entry.getKey()));
            bodyBounds[body] = bounds;
            total += result.get(body).size();
        }
        // More than 8192 boxes across all bodies throws.
        if (total > 8192) throw new IllegalArgumentException("Articulated collision exceeds 8192 boxes");
        shapeCount = total;
        shapes = result;
        List<ShapeIndex> indexes = new ArrayList<ShapeIndex>();
        for (List<Shape> members : result) {
            Integer[] order = new Integer[members.size()];
            for (int n = 0; n < order.length; n++) order[n] = n;
            // Empty bodies get a null tree, which intersects() treats as empty.
            indexes.add(order.length == 0 ? null : new ShapeIndex(members, order, 0, order.length));
        }
        shapeIndexes = indexes;
    }

    /**
     * Builds from the craft's own view at the current arm phases.
     */
    private RigidTransform[] build(double[] ys, double[] ps) {
        return build(ys, ps, craft.view, null);
    }

    /**
     * Places each child as its parent's transform times the joint's local transform, in joint
     * order; bodies no joint reaches stay identity. A static joint rotates by yaw and pitch about
     * its pivot. An arm joint rotates about the origin and then translates so the child anchor
     * lands on the parent anchor: t = armParent − R·armChild. Example: identity R, parent anchor
     * (1,2,3) and child anchor (1,2,1) give translation (0,0,2).
     */
    private RigidTransform[] build(double[] ys, double[] ps, VehicleWorld view,
        Map<BlockPos, ? extends Number> desired) {
        RigidTransform[] result = new RigidTransform[graph == null ? 1 : graph.bodies];
        Arrays.fill(result, RigidTransform.IDENTITY);
        for (int i = 0; i < joints.size(); i++) {
            Joint j = joints.get(i);
            RigidTransform relative;
            if (dynamic(j)) {
                VehicleArmCouplers.point(j.parentHead, view, desired, j.armParent);
                VehicleArmCouplers.point(j.childHead, view, desired, j.armChild);
                RigidTransform rotation = RigidTransform.joint(0.0D, 0.0D, 0.0D,
                    j.hx, j.hz, ys[i], ps[i]);
                double[] r = rotation.r;
                relative = new RigidTransform(r,
                    j.armParent[0] - r[0] * j.armChild[0] - r[1] * j.armChild[1] - r[2] * j.armChild[2],
                    j.armParent[1] - r[3] * j.armChild[0] - r[4] * j.armChild[1] - r[5] * j.armChild[2],
                    j.armParent[2] - r[6] * j.armChild[0] - r[7] * j.armChild[1] - r[8] * j.armChild[2]);
            } else relative = RigidTransform.joint(j.px, j.py, j.pz, j.hx, j.hz, ys[i], ps[i]);
            result[j.child] = result[j.parent].then(relative);
        }
        return result;
    }

    /**
     * True when the joint has heads and either sits on an arm, so its anchors move with arm phase.
     */
    private static boolean dynamic(Joint joint) {
        return joint.parentHead != null && (joint.parentHead.address.arm != null
            || joint.childHead.address.arm != null);
    }

    /**
     * True when the arm rooted at root is bound into this vehicle's pose, either inside the solver
     * or through a dynamic joint; false whenever the arm runtime is off.
     */
    public boolean constrainsArm(BlockPos root) {
        if (!VehicleArmCouplers.runtime()) return false;
        bind();
        if (general != null && general.contains(root)) return true;
        for (Joint joint : joints)
            if (dynamic(joint) && (root.equals(joint.parentHead.address.arm)
                || root.equals(joint.childHead.address.arm))) return true;
        return false;
    }

    private static boolean armLink(VehicleCouplerTopology.Link link) {
        return link.headA != null && (link.headA.address.arm != null
            || link.headB.address.arm != null);
    }

    /**
     * For an arm link with a head at address, the head at the other end; null when none matches or
     * the runtime is off.
     */
    public VehicleArmCouplers.Address capturedPartner(VehicleArmCouplers.Address address) {
        if (!VehicleArmCouplers.runtime()) return null;
        bind();
        if (topology != null) for (VehicleCouplerTopology.Link link : topology.links)
            if (armLink(link)) {
                if (link.headA.address.equals(address)) return link.headB.address;
                if (link.headB.address.equals(address)) return link.headA.address;
            }
        return null;
    }

    /**
     * The first arm link touching nativeCell decides: true only if both its heads report locked.
     */
    public boolean capturedClosed(BlockPos nativeCell) {
        if (!VehicleArmCouplers.runtime()) return false;
        bind();
        if (topology != null) for (VehicleCouplerTopology.Link link : topology.links)
            if (armLink(link) && (nativeCell.equals(link.headA.legacyCell)
                || nativeCell.equals(link.headB.legacyCell)))
                return VehicleArmCouplers.locked(craft, link.headA.address)
                    && VehicleArmCouplers.locked(craft, link.headB.address);
        return false;
    }

    public boolean capturedPair(BlockPos nativeCell) {
        if (!VehicleArmCouplers.runtime()) return false;
        bind();
        if (topology != null) for (VehicleCouplerTopology.Link link : topology.links)
            if (armLink(link) && (nativeCell.equals(link.headA.legacyCell)
                || nativeCell.equals(link.headB.legacyCell)))
                return true;
        return false;
    }

    /**
     * Adopts the arm motion after arm phases are committed. In solver mode it uses the motion from
     * fitArmPoses() or, if none, re-solves the current pose and throws when that fails; where
     * craft.field_70170_p.field_72995_K is false it also notifies passive gears and publishes the
     * pose. Without the solver it rebuilds transforms only when a dynamic joint exists, because
     * those follow live arm anchors. Either way visual and collision caches are dropped.
     */
    public void armPosesCommitted() {
        if (!VehicleArmCouplers.runtime()) return;
        if (general != null && pendingArmMotion == null) {
            VehicleArmCouplerRuntime.Motion retained = general.solve(Collections.emptyMap(), matrices, false);
            if (retained == null)
                throw new IllegalArgumentException("Current arm contact frame is unavailable");
            pendingArmMotion = retained;
        }
        if (general != null && pendingArmMotion != null) {
            matrices = pendingArmMotion.bodies;
            if (!craft.field_70170_p.field_72995_K) {
                for (BlockPos at : pendingArmMotion.passive)
                    ((GearTileEntity) craft.view.tiles.get(at)).acceptCouplerPassive();
                publishGeneral();
            }
            pendingArmMotion = null;
            visualMatrices = null;
            collisionMatrices = null;
            observedCollision = null;
            craft.applyPendingGeneralPose();
            return;
        }
        for (Joint joint : joints) if (dynamic(joint)) {
            matrices = build(yaw, pitch);
            visualMatrices = null;
            collisionMatrices = null;
            observedCollision = null;
            break;
        }
    }

    /**
     * Solves for the requested arm phases from the current pose and keeps the motion for
     * armPosesCommitted(); the solver's phases are written back into desired, which may add or
     * change entries. False when no pose fits; true at once without the solver.
     */
    public boolean fitArmPoses(Map<BlockPos, Double> desired) {
        bind();
        if (general == null) return true;
        pendingArmMotion = general.solve(desired, matrices, true);
        if (pendingArmMotion == null) return false;
        desired.putAll(pendingArmMotion.phases);
        return true;
    }

    public double[] visualArmReferences() { bind(); return general == null ? new double[0] : general.visualReferences(); }

    /**
     * Null unless craft.field_70170_p.field_72995_K is set and the solver exists.
     */
    public VehicleArmVisualFrame fitVisualArmFrame(long layout, double[] phases,
        double[] minimum, double[] maximum, RigidTransform[] orientations) {
        return !craft.field_70170_p.field_72995_K || general == null ? null
            : general.visualFrame(layout, phases, minimum, maximum, orientations);
    }

    /**
     * Refreshes the render cache through renderBody(1, partial) when the solver has more than one
     * body; false if the arm is not part of the solver.
     */
    public boolean prepareVisualArmFrame(BlockPos root, float partial) {
        bind();
        if (general == null || !general.contains(root)) return false;
        if (general.bodies() > 1) renderBody(1, partial);
        return true;
    }

    public RigidTransform[] fitVisualArmPoses(long layout, double[] phases,
        RigidTransform[] orientations) {
        return !craft.field_70170_p.field_72995_K || general == null ? null
            : general.visual(layout, phases, orientations);
    }

    public boolean coupledStateFrames() { bind(); return general != null; }

    public VehicleArmMotionFrame armMotion() {
        bind();
        return general == null ? VehicleArmMotionFrame.NONE : general.motion();
    }

    /**
     * Without the solver, only motion that names no arms is acceptable. Body frames must pass
     * received() first; collision caches drop only if the motion was applied.
     */
    public boolean receiveArmMotion(VehicleArmMotionFrame motion,
        VehicleBodyPoseFrame bodies, long tick) {
        bind();
        if (general == null) return motion.arms.isEmpty();
        if (general.received(bodies, motion) == null) return false;
        boolean applied = general.receiveMotion(motion, tick);
        if (applied) {
            collisionMatrices = null;
            observedCollision = null;
        }
        return applied;
    }

    /**
     * Acts only in a WorldServer where field_72995_K is false and func_73046_m().func_152345_ab()
     * holds, for a craft not flagged field_70128_L, ownership-blocked or in transfer, and which
     * the world finds by its own id. If the saved pose's layout differs from the solver token, and
     * it is not the case that nothing is saved while the pose is neutral, the current pose is
     * re-solved and published; an unsolvable pose throws. write() calls this before saving.
     */
    private void reconcileControlEnvelope() {
        if (craft.field_70170_p.field_72995_K || !(craft.field_70170_p instanceof WorldServer)
            || !((WorldServer) craft.field_70170_p).func_73046_m().func_152345_ab() || craft.field_70128_L
            || craft.ownershipBlocked || craft.transferInProgress
            || craft.field_70170_p.func_73045_a(craft.func_145782_y()) != craft) return;
        if (general == null || craft.currentGeneralPose().layout == general.token()
            || craft.currentGeneralPose().bodies.isEmpty() && general.neutral(matrices)) return;
        VehicleArmCouplerRuntime.Motion proof = general.solve(Collections.emptyMap(), matrices, false);
        if (proof == null)
            throw new IllegalArgumentException("Configured Coupler layout has no matching saved pose");
        matrices = proof.bodies;
        publishGeneral();
        visualMatrices = null;
        collisionMatrices = null;
        observedCollision = null;
    }

    /**
     * A neutral pose is published as an empty pose with layout 0, and only when something was
     * saved; any other pose is saved with the solver token.
     */
    private void publishGeneral() {
        if (craft.field_70170_p.field_72995_K) return;
        if (general.neutral(matrices)) {
            if (!craft.currentGeneralPose().bodies.isEmpty())
                craft.commitGeneralPose(0L, Collections.emptyList());
            return;
        }
        craft.commitGeneralPose(general.token(), general.saved(matrices));
    }

    /**
     * Callback handed to the craft in bind(). Without the solver it reports frame.reset(); frames
     * the solver rejects return false. When craft.field_70170_p.field_72995_K is set,
     * previousGeneral is seeded only once, since clientTick() refreshes it each tick for
     * interpolation.
     */
    private boolean receiveGeneralPose(VehicleBodyPoseFrame frame, boolean localDriver) {
        if (general == null) return frame.reset();
        RigidTransform[] received = general.received(frame);
        if (received == null) return false;
        if (previousGeneral == null || !craft.field_70170_p.field_72995_K)
            previousGeneral = received.clone();
        matrices = received;
        visualMatrices = null;
        collisionMatrices = null;
        observedCollision = null;
        return true;
    }

    /**
     * Solver-mode propose(): for each joint it builds a rotation prior for the child that keeps
     * its old axle centre, hangs it from the parent's arm anchor under newRoot and aims at a
     * target height, then lets the solver align and fit. The fit is kept if affordable and safe;
     * otherwise the start pose is held if it is safe and budget remains. Null means the root may
     * not move there.
     */
    private Frame proposeGeneral(RigidTransform newRoot) {
        if (!spend(joints.size() * 32)) return null;
        RigidTransform[] prior = base.bodies.clone();
        for (Joint joint : joints) {
            RigidTransform parent = newRoot.then(prior[joint.parent]);
            RigidTransform old = baseRoot.then(base.bodies[joint.child]);
            double[] anchor = new double[3];
            VehicleArmCouplers.point(joint.parentHead, craft.view, null, anchor);
            double[] pivot = parent.point(anchor[0], anchor[1], anchor[2]);
            double[] center = old.point(joint.axle[0], joint.axle[1], joint.axle[2]);
            double[] neutral = parent.point(joint.axle[0], joint.axle[1], joint.axle[2]);
            // Hovering eases 35% toward the neutral height (old 10, neutral 12 gives 10.7);
            // otherwise the child settles on the ground under its centre, and a NaN from ground()
            // rejects the move.
            double targetY = craft.hover ? center[1] + (neutral[1] - center[1]) * 0.35D
                : ground(center[0], center[1], center[2]);
            if (!Double.isFinite(targetY)) return null;
            double[] rotation = new double[9];
            CouplerBodyPrior.Status status = CouplerBodyPrior.write(old.r,
                center[0], center[1], center[2], pivot[0], pivot[1], pivot[2],
                center[0], targetY, center[2], Math.toRadians(4.0D), rotation);
            if (status == CouplerBodyPrior.Status.INVALID) return null;
            // Only the rotation, relative to the new root, is set; translation is left at zero for
            // align() and solve() to fill.
            prior[joint.child] = new RigidTransform(
                VehicleArmCouplerRuntime.relative(newRoot.r, rotation), 0.0D, 0.0D, 0.0D);
        }
        prior = general.align(prior);
        if (prior == null) return null;
        VehicleArmCouplerRuntime.Motion fit = general.solve(Collections.emptyMap(), prior, false);
        if (fit != null && spend(fit.evaluations * Math.max(1, topology.links.size()) * 24)) {
            Frame next = new Frame(base.yaw, base.pitch, fit.bodies);
            if (safe(next, newRoot)) return next;
        }
        Frame held = new Frame(base.yaw, base.pitch, base.bodies);
        return !stepLimited && safe(held, newRoot) ? held : null;
    }

    /**
     * Ends a solver-mode bracket: proposes the final root pose, then sweeps body orientations from
     * base toward it in steps of at most 0.025 blocks of corner travel, re-solving and checking
     * each step while the root moves proportionally. The last clear step wins; with no proposal
     * the craft stays at its start. Any shortfall zeroes the craft's velocities and drive speed;
     * the result is published and the bracket closed.
     */
    private void endGeneral() {
        Frame accepted = stepLimited ? null : propose(root());
        double targetX = craft.field_70165_t;
        double targetY = craft.field_70163_u;
        double targetZ = craft.field_70161_v;
        float targetYaw = craft.field_70177_z;
        Frame last = base;
        double fraction = 0.0D;
        if (accepted != null) {
            double distance = 0.0D;
            RigidTransform endRoot = root();
            for (int body = 0; body < bodyBounds.length; body++) {
                AxisAlignedBB box = bodyBounds[body];
                RigidTransform a = baseRoot.then(base.bodies[body]);
                RigidTransform b = endRoot.then(accepted.bodies[body]);
                for (int n = 0; n < 8; n++) {
                    double x = (n & 1) == 0 ? box.field_72340_a : box.field_72336_d;
                    double y = (n & 2) == 0 ? box.field_72338_b : box.field_72337_e;
                    double z = (n & 4) == 0 ? box.field_72339_c : box.field_72334_f;
                    double[] p = a.point(x, y, z), q = b.point(x, y, z);
                    distance = Math.max(distance, Math.sqrt((p[0] - q[0]) * (p[0] - q[0])
                        + (p[1] - q[1]) * (p[1] - q[1]) + (p[2] - q[2]) * (p[2] - q[2])));
                }
            }
            // Example: 0.1 blocks of greatest corner travel gives 4 steps at t = 0.25, 0.5, 0.75
            // and 1.
            int steps = Math.max(1, (int) Math.ceil(distance / 0.025D));
            for (int n = 1; n <= steps && !stepLimited; n++) {
                double t = n / (double) steps;
                RigidTransform[] orientation = new RigidTransform[matrices.length];
                for (int i = 0; i < orientation.length; i++)
                    orientation[i] = VehicleArmCouplerRuntime.interpolate(base.bodies[i], accepted.bodies[i], t);
                VehicleArmCouplerRuntime.Motion fit = general.solve(Collections.emptyMap(), orientation, false);
                if (fit == null || !spend(fit.evaluations
                    * Math.max(1, topology.links.size()) * 24)) break;
                Frame trial = new Frame(base.yaw, base.pitch, fit.bodies);
                RigidTransform posedRoot = root(baseX + (targetX - baseX) * t,
                    baseY + (targetY - baseY) * t, baseZ + (targetZ - baseZ) * t,
                    baseYaw + MathHelper.func_76142_g(targetYaw - baseYaw) * (float) t);
                if (!safe(trial, posedRoot)) break;
                last = trial;
                fraction = t;
            }
        }
        matrices = last.bodies;
        visualMatrices = null;
        collisionMatrices = null;
        craft.field_70177_z = baseYaw + MathHelper.func_76142_g(targetYaw - baseYaw) * (float) fraction;
        craft.func_70107_b(baseX + (targetX - baseX) * fraction,
            baseY + (targetY - baseY) * fraction,
            baseZ + (targetZ - baseZ) * fraction);
        if (fraction < 1.0D)
            craft.field_70179_y = craft.field_70181_x = craft.field_70159_w =
                craft.driveSpeed = 0.0D;
        publishGeneral();
        base = null;
        terrain.clear();
    }

    public RigidTransform body(int id, float partial) {
        return body(id, partial, false);
    }

    public RigidTransform renderBody(int id, float partial) {
        return body(id, partial, true);
    }

    RigidTransform physicalBody(int id) {
        return active() && id != 0 ? matrices[id] : RigidTransform.IDENTITY;
    }

    /**
     * Gives a body's transform, identity for the root or when inactive. Where field_72995_K is
     * false, during transfer, or for a non-render call at partial ≥ 1 the stored pose is returned.
     * In solver mode the proxy fits render poses, cached by partial and its visual clock, falling
     * back to the stored pose. Otherwise angles are interpolated from last tick, clamped only
     * below at 0, and rebuilt, cached by partial.
     */
    private RigidTransform body(int id, float partial, boolean render) {
        bind();
        if (!active() || id == 0) return RigidTransform.IDENTITY;
        if (!craft.field_70170_p.field_72995_K || craft.transferInProgress
            || partial >= 1.0F && !render) return matrices[id];
        if (general != null) {
            double now = EvmeVel.proxy.vehicleBodyVisualClock();
            if (visualMatrices == null || visualPartial != partial
                || generalVisualTime != now) {
                RigidTransform[] fitted = EvmeVel.proxy.vehicleBodyVisuals(
                    craft, general.token(), general.roots(), general.carriers(),
                    matrices, partial);
                visualMatrices = fitted == null ? matrices : fitted;
                visualPartial = partial;
                generalVisualTime = now;
            }
            return visualMatrices[id];
        }
        if (visualMatrices == null || visualPartial != partial) {
            double[] y = new double[yaw.length];
            double[] p = new double[yaw.length];
            for (int i = 0; i < y.length; i++) {
                y[i] = previousYaw[i] + (yaw[i] - previousYaw[i]) * Math.max(0.0F, partial);
                p[i] = previousPitch[i] + (pitch[i] - previousPitch[i]) * Math.max(0.0F, partial);
            }
            visualMatrices = build(y, p);
            visualPartial = partial;
        }
        return visualMatrices[id];
    }

    /**
     * Vehicle-local to world: rotates by -yaw about the vertical axis through half the structure
     * bounds' field_72336_d and field_72334_f, the same centre clip() gives OrientedBox, then
     * moves to (x, y, z).
     */
    private RigidTransform root(double x, double y, double z, float yaw) {
        double px = craft.structure.bounds.field_72336_d / 2.0D;
        double pz = craft.structure.bounds.field_72334_f / 2.0D;
        return RigidTransform.translation(x + px, y, z + pz)
            .then(RigidTransform.rotation(0.0D, 1.0D, 0.0D, -yaw))
            .then(RigidTransform.translation(-px, 0.0D, -pz));
    }

    private RigidTransform root() {
        return root(craft.field_70165_t, craft.field_70163_u, craft.field_70161_v, craft.field_70177_z);
    }

    /**
     * Maps a local point through the pose of the body owning owner, interpolated by partial.
     */
    public Vec3d point(Vec3d local, BlockPos owner, float partial) {
        double[] p = body(bodyAt(owner), partial).point(local.field_72450_a, local.field_72448_b,
            local.field_72449_c);
        return new Vec3d(p[0], p[1], p[2]);
    }

    /**
     * Inverse map at partial 1, which body() resolves to the stored pose.
     */
    public Vec3d inverse(Vec3d posed, BlockPos owner) {
        double[] p = body(bodyAt(owner), 1.0F).inverse(posed.field_72450_a, posed.field_72448_b,
            posed.field_72449_c);
        return new Vec3d(p[0], p[1], p[2]);
    }

    public AxisAlignedBB localBounds(AxisAlignedBB box, int body, float partial) {
        if (body == 0) return box;
        return transformBounds(box, body(body, partial));
    }

    /**
     * Encloses a transformed box: the centre is mapped, and each world half-extent is the sum of
     * |rotation entry| times the local half-sizes. Example: a unit cube turned 45° about Y has x
     * half-extent 0.5·(0.707+0.707) ≈ 0.707.
     */
    private static AxisAlignedBB transformBounds(AxisAlignedBB b, RigidTransform t) {
        double cx = (b.field_72340_a + b.field_72336_d) / 2.0D;
        double cy = (b.field_72338_b + b.field_72337_e) / 2.0D;
        double cz = (b.field_72339_c + b.field_72334_f) / 2.0D;
        double hx = (b.field_72336_d - b.field_72340_a) / 2.0D;
        double hy = (b.field_72337_e - b.field_72338_b) / 2.0D;
        double hz = (b.field_72334_f - b.field_72339_c) / 2.0D;
        double[] r = t.r;
        double x = t.x + r[0] * cx + r[1] * cy + r[2] * cz;
        double y = t.y + r[3] * cx + r[4] * cy + r[5] * cz;
        double z = t.z + r[6] * cx + r[7] * cy + r[8] * cz;
        double dx = Math.abs(r[0]) * hx + Math.abs(r[1]) * hy + Math.abs(r[2]) * hz;
        double dy = Math.abs(r[3]) * hx + Math.abs(r[4]) * hy + Math.abs(r[5]) * hz;
        double dz = Math.abs(r[6]) * hx + Math.abs(r[7]) * hy + Math.abs(r[8]) * hz;
        return new AxisAlignedBB(x - dx, y - dy, z - dz, x + dx, y + dy, z + dz);
    }

    private static AxisAlignedBB broad(OrientedBounds box) {
        return new AxisAlignedBB(box.minX, box.minY, box.minZ,
            box.maxX, box.maxY, box.maxZ);
    }

    /**
     * Union over all bodies of body bounds and coupler shapes placed at the given root, using
     * stored transforms; null when there are no body bounds.
     */
    public AxisAlignedBB worldBounds(double x, double y, double z, float yaw) {
        bind();
        captureShapes();
        RigidTransform root = root(x, y, z, yaw);
        AxisAlignedBB result = null;
        for (int i = 0; i < bodyBounds.length; i++) {
            AxisAlignedBB b = bodyBounds[i];
            RigidTransform t = root.then(matrices[i]);
            AxisAlignedBB next = transformBounds(b, t);
            for (Shape shape : shapes.get(i))
                if (shape.coupler != null) next = next.func_111270_a(transformBounds(shape.box, t));
            result = result == null ? next : result.func_111270_a(next);
        }
        return result;
    }

    /**
     * World boxes of every shape at the current pose, cached until the transform array, collision
     * object, position or yaw changes. Each rotated shape becomes its enclosing axis-aligned box,
     * so tilted bodies collide with larger boxes than their exact shape.
     */
    public List<AxisAlignedBB> collisionBoxes() {
        bind();
        captureShapes();
        if (collisionMatrices == matrices && collisionSource == craft.collision
            && collisionX == craft.field_70165_t && collisionY == craft.field_70163_u
            && collisionZ == craft.field_70161_v && collisionYaw == craft.field_70177_z)
            return cachedCollision;
        List<AxisAlignedBB> result = new ArrayList<AxisAlignedBB>();
        RigidTransform root = root();
        for (int i = 0; i < shapes.size(); i++) {
            RigidTransform t = root.then(matrices[i]);
            for (Shape shape : shapes.get(i)) result.add(transformBounds(shape.box, t));
        }
        collisionMatrices = matrices;
        collisionSource = craft.collision;
        collisionX = craft.field_70165_t;
        collisionY = craft.field_70163_u;
        collisionZ = craft.field_70161_v;
        collisionYaw = craft.field_70177_z;
        return cachedCollision = Collections.unmodifiableList(result);
    }

    /**
     * Checks whether moving parts to the desired progress values leaves the vehicle clear; true
     * when inactive or when field_72995_K is set. Arm-bound entries go through permitsArmPose().
     * Otherwise a probe VehicleWorld gets the values on its canopy, gear and landing gear tiles
     * and is checked with permits(), the joint pose unchanged.
     */
    public boolean permitsPose(VehicleWorld source, Map<BlockPos, ? extends Number> desired) {
        if (!active() || craft.field_70170_p.field_72995_K) return true;
        if (VehicleArmCouplers.runtime()) {
            boolean arm = false;
            for (BlockPos pos : desired.keySet()) arm |= constrainsArm(pos);
            if (arm) return permitsArmPose(source, desired);
        }
        VehicleWorld probe = new VehicleWorld(craft.field_70170_p, source.structure,
            source.couplerScope());
        for (Map.Entry<BlockPos, ? extends Number> e : desired.entrySet()) {
            TileEntity tile = probe.func_175625_s(e.getKey());
            double value = e.getValue().doubleValue();
            if (tile instanceof TileEntityCanopy) ((TileEntityCanopy) tile).progress = (float) value;
            else if (tile instanceof GearTileEntity)
                ((GearTileEntity) tile).captureProgress(value);
            else if (tile instanceof TileEntityLandingGear)
                ((TileEntityLandingGear) tile).progress = (float) value;
        }
        return permits(probe, source.structure);
    }

    /**
     * Rebuilds shapes at the desired phases and requires the resulting pose to pass safe(). Each
     * body whose translation moved must then pass func_175706_a over its swept box and get an
     * empty func_184144_a result inside it; bodies that only rotate skip the sweep. The original
     * shape state is restored in finally, even on exceptions.
     */
    private boolean permitsArmPose(VehicleWorld view, Map<BlockPos, ? extends Number> desired) {
        captureShapes();
        List<List<Shape>> old = shapes;
        List<ShapeIndex> oldIndexes = shapeIndexes;
        int oldCount = shapeCount;
        AxisAlignedBB[] oldBounds = bodyBounds;
        RigidTransform[] before = matrices;
        try {
            collectShapes(view, view.structure, desired);
            RigidTransform[] next = general != null && pendingArmMotion != null
                ? pendingArmMotion.bodies : build(yaw, pitch, view, desired);
            terrain.clear();
            if (!safe(new Frame(yaw, pitch, next), root())) return false;
            RigidTransform worldRoot = root();
            for (int body = 1; body < next.length; body++) {
                // A sum of absolute translation changes under 1e-10 counts as unmoved.
                if (Math.abs(before[body].x - next[body].x)
                    + Math.abs(before[body].y - next[body].y)
                    + Math.abs(before[body].z - next[body].z) < 1.0E-10D) continue;
                AxisAlignedBB local = bodyBounds[body];
                for (Shape shape : shapes.get(body)) local = local.func_111270_a(shape.box);
                AxisAlignedBB swept = transformBounds(local, worldRoot.then(before[body]))
                    .func_111270_a(transformBounds(local, worldRoot.then(next[body])))
                    .func_186664_h(1.0E-6D);
                if (!craft.field_70170_p.func_175706_a(
                    new BlockPos(swept.field_72340_a, swept.field_72338_b, swept.field_72339_c),
                    new BlockPos(swept.field_72336_d, swept.field_72337_e, swept.field_72334_f),
                    false) || !craft.field_70170_p.func_184144_a(craft, swept).isEmpty())
                    return false;
            }
            return true;
        } finally {
            shapes = old;
            shapeIndexes = oldIndexes;
            shapeCount = oldCount;
            bodyBounds = oldBounds;
            terrain.clear();
        }
    }

    /**
     * Tests the current pose against shapes collected from another view and structure, then
     * restores this vehicle's shapes.
     */
    public boolean permits(VehicleWorld view, VehicleStructure structure) {
        if (!active()) return true;
        captureShapes();
        List<List<Shape>> old = shapes;
        List<ShapeIndex> oldIndexes = shapeIndexes;
        int oldCount = shapeCount;
        AxisAlignedBB[] oldBounds = bodyBounds;
        try {
            collectShapes(view, structure);
            // The terrain cache is cleared on both sides so the check reads the world fresh and
            // leaves nothing behind.
            terrain.clear();
            return safe(new Frame(yaw, pitch, matrices), root());
        } finally {
            shapes = old;
            shapeIndexes = oldIndexes;
            shapeCount = oldCount;
            bodyBounds = oldBounds;
            terrain.clear();
        }
    }

    /**
     * Upper bound on how far the vehicle reaches from its centre, for rendering, cached per
     * collision object and topology. Each body's anchor is its joint pivot, at a chain distance
     * equal to its parent's distance plus the pivot-to-pivot length; body 0 anchors at the root
     * pivot. Reach is the largest distance plus the farthest corner of that body's bounds, widened
     * by its cells, from its anchor; the pivot's offset from the structure centre and 2 blocks are
     * added. Example: one body, farthest corner (3,4,0) from a centred pivot, gives 5 + 0 + 2 = 7.
     */
    public double renderRadius() {
        bind();
        captureShapes();
        if (radiusSource == craft.collision && radiusTopology == topologyId) return radius;
        double[] distance = new double[bodyBounds.length];
        double[][] anchor = new double[bodyBounds.length][3];
        anchor[0] = new double[]{pivotX, 0.0D, pivotZ};
        for (Joint j : joints) {
            double[] parent = anchor[j.parent];
            double dx = j.px - parent[0];
            double dy = j.py - parent[1];
            double dz = j.pz - parent[2];
            distance[j.child] = distance[j.parent] + Math.sqrt(dx * dx + dy * dy + dz * dz);
            anchor[j.child] = new double[]{j.px, j.py, j.pz};
        }
        AxisAlignedBB[] visible = bodyBounds.clone();
        for (Map.Entry<BlockPos, Integer> cell : bodyAt.entrySet()) {
            int body = cell.getValue();
            visible[body] = visible[body].func_111270_a(new AxisAlignedBB(cell.getKey()));
        }
        double reach = 0.0D;
        for (int body = 0; body < bodyBounds.length; body++) {
            AxisAlignedBB b = visible[body];
            double[] at = anchor[body];
            double dx = Math.max(Math.abs(b.field_72340_a - at[0]), Math.abs(b.field_72336_d - at[0]));
            double dy = Math.max(Math.abs(b.field_72338_b - at[1]), Math.abs(b.field_72337_e - at[1]));
            double dz = Math.max(Math.abs(b.field_72339_c - at[2]), Math.abs(b.field_72334_f - at[2]));
            reach = Math.max(reach, distance[body] + Math.sqrt(dx * dx + dy * dy + dz * dz));
        }
        radiusSource = craft.collision;
        radiusTopology = topologyId;
        return radius = reach + Math.hypot(pivotX - craft.structure.bounds.field_72336_d / 2.0D,
            pivotZ - craft.structure.bounds.field_72334_f / 2.0D) + 2.0D;
    }

    /**
     * Near-straight test: every non-root body turns at most 0.25 by angle() in solver mode, and
     * every joint angle is within 0.25 degrees.
     */
    public boolean aligned() {
        if (!active()) return true;
        if (general != null)
            for (int body = 1; body < matrices.length; body++)
                if (matrices[body].angle() > 0.25D) return false;
        for (int i = 0; i < yaw.length; i++)
            if (Math.abs(yaw[i]) > 0.25D || Math.abs(pitch[i]) > 0.25D) return false;
        return true;
    }

    public void requireAligned() {
        if (!aligned())
            throw new IllegalArgumentException("Straighten articulated sections on level ground before parking, coupling or detaching");
    }

    /**
     * Parking test: joints within 5° yaw and 3° pitch, each non-root body rotated at most 7.5 and
     * each corner of its bounds within 0.75 blocks (0.5625 squared) of its unposed place.
     */
    public boolean parkable() {
        if (!active()) return true;
        captureShapes();
        for (int i = 0; i < yaw.length; i++)
            if (Math.abs(yaw[i]) > 5.0D || Math.abs(pitch[i]) > 3.0D) return false;
        for (int body = 1; body < bodyBounds.length; body++) {
            AxisAlignedBB box = bodyBounds[body];
            if (matrices[body].angle() > 7.5D) return false;
            for (int n = 0; n < 8; n++) {
                double x = (n & 1) == 0 ? box.field_72340_a : box.field_72336_d;
                double y = (n & 2) == 0 ? box.field_72338_b : box.field_72337_e;
                double z = (n & 4) == 0 ? box.field_72339_c : box.field_72334_f;
                double[] p = matrices[body].point(x, y, z);
                if ((p[0] - x) * (p[0] - x) + (p[1] - y) * (p[1] - y) + (p[2] - z) * (p[2] - z) > 0.5625D)
                    return false;
            }
        }
        return true;
    }

    public void requireParkable() {
        if (!parkable())
            throw new IllegalArgumentException("Straighten trailers before parking (within 5 degrees yaw, 3 degrees pitch and 0.75 block of the grid)");
    }

    /**
     * Like parkable() but without the corner test, and throws with the failing limit instead of
     * returning false.
     */
    public void requireArmParkable() {
        if (!active()) return;
        captureShapes();
        for (int i = 0; i < yaw.length; i++)
            if (Math.abs(yaw[i]) > 5.0D || Math.abs(pitch[i]) > 3.0D)
                throw new IllegalArgumentException("Straighten articulated sections before parking (within 5 degrees yaw and 3 degrees pitch)");
        for (int body = 1; body < bodyBounds.length; body++)
            if (matrices[body].angle() > 7.5D)
                throw new IllegalArgumentException("Straighten articulated sections before parking (within 7.5 degrees of the grid)");
    }

    /**
     * Requires every corner of the carrier's body bounds to land within 0.75 blocks of its native
     * place after removing the expected offset (dx, dy, dz). Example: a corner posed 1 block along
     * +x with dx = 1 leaves zero error. When inactive, any non-zero offset throws.
     */
    public void requireArmBodyParkable(BlockPos carrier,
        long dx, long dy, long dz) {
        int body = bodyAt(carrier);
        if (!active()) {
            if (dx != 0L || dy != 0L || dz != 0L)
                throw new IllegalArgumentException("Arm sections are not at their current native grid positions; use Safe Park");
            return;
        }
        captureShapes();
        AxisAlignedBB box = bodyBounds[body];
        RigidTransform transform = matrices[body];
        double[] r = transform.r;
        for (int n = 0; n < 8; n++) {
            double x = (n & 1) == 0 ? box.field_72340_a : box.field_72336_d;
            double y = (n & 2) == 0 ? box.field_72338_b : box.field_72337_e;
            double z = (n & 4) == 0 ? box.field_72339_c : box.field_72334_f;
            double ex = transform.x + r[0] * x + r[1] * y + r[2] * z - x - dx;
            double ey = transform.y + r[3] * x + r[4] * y + r[5] * z - y - dy;
            double ez = transform.z + r[6] * x + r[7] * y + r[8] * z - z - dz;
            if (ex * ex + ey * ey + ez * ez > 0.5625D)
                throw new IllegalArgumentException("Align articulated sections within 0.75 block of their native arm positions before parking, or use Safe Park");
        }
    }

    /**
     * Decides whether a coupler may switch articulation; turning it on, or any change while
     * inactive, is allowed. Turning off is refused for an arm link to a non-articulated head when
     * the solver sees the two carriers' bodies offset by more than 1e-7, or when a solver cannot
     * make the link rigid. Without the solver, a joint at the cell must be within 0.25° unless its
     * other coupler stays articulated.
     */
    public boolean canConfigure(BlockPos at, boolean value) {
        if (value || !active()) return true;
        if (VehicleArmCouplers.runtime() && topology != null) for (VehicleCouplerTopology.Link link : topology.links) {
            VehicleArmCouplers.Head first = link.headA, second = link.headB;
            if (first == null || second == null) continue;
            VehicleArmCouplers.Head other = at.equals(first.legacyCell) ? second
                : at.equals(second.legacyCell) ? first : null;
            if (other == null || other.articulated) continue;
            if (first.address.arm == null && second.address.arm == null) {
                if (general != null) {
                    RigidTransform a = matrices[bodyAt.getOrDefault(first.carrier, 0)];
                    RigidTransform b = matrices[bodyAt.getOrDefault(second.carrier, 0)];
                    double[] offset = a.inverse(b.x, b.y, b.z);
                    RigidTransform relative = new RigidTransform(
                        VehicleArmCouplerRuntime.relative(a.r, b.r),
                        offset[0], offset[1], offset[2]);
                    if (VehicleArmCouplerRuntime.distance(relative, RigidTransform.IDENTITY) > 1.0E-7D)
                        return false;
                }
                continue;
            }
            // Without a live solver a temporary one is built for this test.
            VehicleArmCouplerRuntime candidate = general != null ? general
                : new VehicleArmCouplerRuntime(craft, topology);
            if (!candidate.canMakeRigid(topology.links.indexOf(link), matrices)) return false;
        }
        if (general != null) return true;
        for (int i = 0; i < joints.size(); i++) {
            Joint j = joints.get(i);
            if (at.equals(j.a) || at.equals(j.b)) {
                TileEntity other = craft.view.func_175625_s(at.equals(j.a) ? j.b : j.a);
                if (other instanceof TileCoupler && ((TileCoupler) other).articulation()) return true;
                if (Math.abs(yaw[i]) > 0.25D || Math.abs(pitch[i]) > 0.25D) return false;
            }
        }
        return true;
    }

    /**
     * Opens a movement bracket: resets the budget and snapshots angles, body transforms, root and
     * craft position and yaw. False with no joints; turn() and clip() call it themselves if no
     * bracket is open.
     */
    public boolean begin() {
        if (!active()) return false;
        captureShapes();
        stepWork = 0;
        stepLimited = false;
        base = new Frame(yaw.clone(), pitch.clone(), matrices);
        baseRoot = root();
        baseX = craft.field_70165_t;
        baseY = craft.field_70163_u;
        baseZ = craft.field_70161_v;
        baseYaw = craft.field_70177_z;
        terrain.clear();
        return true;
    }

    /**
     * Height the ground supports at (x, z): the highest obstacle top in a 0.3-wide column from y-3
     * up to y+0.5. Example: y = 10 and a slab top at 9.5 give 9.5; a top at 10.6 is ignored. No
     * support gives y - 0.04 so the body sinks slightly; a column failing func_175667_e at the
     * clamped height gives NaN.
     */
    private double ground(double x, double y, double z) {
        int bx = MathHelper.func_76128_c(x);
        int bz = MathHelper.func_76128_c(z);
        if (!craft.field_70170_p.func_175667_e(new BlockPos(bx,
            MathHelper.func_76125_a((int) y, 0, 255), bz))) return Double.NaN;
        double best = Double.NEGATIVE_INFINITY;
        for (AxisAlignedBB box : obstacles(new AxisAlignedBB(x - 0.15D, Math.max(0.0D, y - 3.0D),
            z - 0.15D, x + 0.15D, Math.min(craft.field_70170_p.func_72800_K(), y + 0.5D), z + 0.15D))) {
            if (box.field_72337_e <= y + 0.50001D && box.field_72337_e >= y - 3.0D
                && box.field_72336_d > x - 0.15D && box.field_72340_a < x + 0.15D
                && box.field_72334_f > z - 0.15D && box.field_72339_c < z + 0.15D)
                best = Math.max(best, box.field_72337_e);
        }
        return best == Double.NEGATIVE_INFINITY ? y - 0.04D : best;
    }

    /**
     * Boxes from func_184144_a overlapping area, fetched per 8-block cell and cached in terrain; a
     * set removes boxes returned by more than one cell. Example: x from -1 to 7 covers cells -1
     * and 0. Out of budget, the area itself comes back as one obstacle, so the caller sees it as
     * blocked.
     */
    private List<AxisAlignedBB> obstacles(AxisAlignedBB area) {
        Set<AxisAlignedBB> result = new HashSet<AxisAlignedBB>();
        for (int x = MathHelper.func_76128_c(area.field_72340_a) >> 3;
            x <= MathHelper.func_76128_c(area.field_72336_d) >> 3; x++)
            for (int y = MathHelper.func_76128_c(area.field_72338_b) >> 3;
                y <= MathHelper.func_76128_c(area.field_72337_e) >> 3; y++)
                for (int z = MathHelper.func_76128_c(area.field_72339_c) >> 3;
                    z <= MathHelper.func_76128_c(area.field_72334_f) >> 3; z++) {
                    BlockPos key = new BlockPos(x, y, z);
                    List<AxisAlignedBB> boxes = terrain.get(key);
                    if (boxes == null) {
                        if (!spend(1024)) return Collections.singletonList(area);
                        boxes = craft.field_70170_p.func_184144_a(craft,
                            new AxisAlignedBB(x * 8, y * 8, z * 8, x * 8 + 8, y * 8 + 8, z * 8 + 8)
                                .func_186662_g(1.0E-6D));
                        terrain.put(key, boxes);
                        terrainQueries++;
                    }
                    for (AxisAlignedBB b : boxes) if (b.func_72326_a(area)) result.add(b);
                }
        return new ArrayList<AxisAlignedBB>(result);
    }

    /**
     * Joint-mode candidate pose for a new root. In joint order, each child swings so its old axle
     * point aims at the target height, moving at most 4° per call and capped by MAX_ANGLE. If the
     * whole frame is unsafe, joints are backed off from the last: the first one whose reset makes
     * the frame safe is bisected to the largest safe fraction of its change. If none works, the
     * start pose is held when safe; null means the root may not move there.
     */
    private Frame propose(RigidTransform newRoot) {
        if (general != null) return proposeGeneral(newRoot);
        if (!spend(joints.size() * 16)) return null;
        double[] ys = base.yaw.clone();
        double[] ps = base.pitch.clone();
        RigidTransform[] next = build(ys, ps);
        for (int i = 0; i < joints.size(); i++) {
            Joint j = joints.get(i);
            RigidTransform parent = newRoot.then(next[j.parent]);
            RigidTransform oldBody = baseRoot.then(base.bodies[j.child]);
            double[] pivot = parent.point(j.px, j.py, j.pz);
            double[] old = oldBody.point(j.axle[0], j.axle[1], j.axle[2]);
            double[] neutral = parent.point(j.axle[0], j.axle[1], j.axle[2]);
            double targetY = craft.hover ? old[1] + (neutral[1] - old[1]) * 0.35D
                : ground(old[0], old[1], old[2]);
            if (!Double.isFinite(targetY)) return null;
            double[] target = parent.inverse(old[0], targetY, old[2]);
            double lx = j.axle[0] - j.px;
            double ly = j.axle[1] - j.py;
            double lz = j.axle[2] - j.pz;
            double desiredYaw;
            // With the axle about over the pivot there is no lever to aim, so the child keeps its
            // old heading as seen from the new parent.
            if (Math.hypot(lx, lz) <= 0.01D) {
                double ox = oldBody.r[0] * j.hx + oldBody.r[2] * j.hz;
                double oy = oldBody.r[3] * j.hx + oldBody.r[5] * j.hz;
                double oz = oldBody.r[6] * j.hx + oldBody.r[8] * j.hz;
                double hx = parent.r[0] * ox + parent.r[3] * oy + parent.r[6] * oz;
                double hz = parent.r[2] * ox + parent.r[5] * oy + parent.r[8] * oz;
                desiredYaw = Math.hypot(hx, hz) < 1.0E-9D ? base.yaw[i]
                    : Math.toDegrees(Math.atan2(hz, hx) - Math.atan2(j.hz, j.hx));
            } else {
                desiredYaw = Math.toDegrees(Math.atan2(target[2] - j.pz, target[0] - j.px)
                    - Math.atan2(lz, lx));
            }
            desiredYaw = MathHelper.func_76138_g(desiredYaw);
            desiredYaw = approach(base.yaw[i], desiredYaw, 4.0D);
            double[] h = RigidTransform.rotation(0.0D, 1.0D, 0.0D, -desiredYaw)
                .vector(j.hx, 0.0D, j.hz);
            double[] wh = parent.vector(h[0], h[1], h[2]);
            double[] up = parent.vector(0.0D, 1.0D, 0.0D);
            // Solves pitch θ from a·cos θ + b·sin θ = targetY − pivotY, written as r·sin(θ +
            // atan2(a, b)); the ratio is clamped to [-1, 1] so an unreachable height gives the
            // nearest angle.
            double length = Math.hypot(lx, lz);
            double a = wh[1] * length + up[1] * ly;
            double b = -wh[1] * ly + up[1] * length;
            double r = Math.hypot(a, b);
            double desiredPitch = r < 1.0E-9D ? base.pitch[i]
                : Math.toDegrees(Math.asin(MathHelper.func_151237_a((targetY - pivot[1]) / r, -1.0D, 1.0D))
                - Math.atan2(a, b));
            desiredPitch = approach(base.pitch[i], MathHelper.func_76138_g(desiredPitch), 4.0D);
            double[] limited = RigidTransform.limitedAngles(desiredYaw, desiredPitch, MAX_ANGLE);
            ys[i] = limited[0];
            ps[i] = limited[1];
            // Static joints extend the child from its parent directly; dynamic ones rebuild fully
            // to read live arm anchors.
            next[j.child] = dynamic(j) ? build(ys, ps)[j.child]
                : next[j.parent].then(RigidTransform.joint(j.px, j.py, j.pz, j.hx, j.hz, ys[i], ps[i]));
        }
        Frame result = new Frame(ys, ps, next);
        if (safe(result, newRoot)) return result;
        // A reset that does not help leaves that joint at its target while earlier joints are
        // tried.
        for (int i = joints.size() - 1; i >= 0; i--) {
            if (stepLimited) return null;
            double ty = ys[i];
            double tp = ps[i];
            ys[i] = base.yaw[i];
            ps[i] = base.pitch[i];
            Frame old = new Frame(ys, ps, build(ys, ps));
            if (!safe(old, newRoot)) {
                ys[i] = ty;
                ps[i] = tp;
                continue;
            }
            double lo = 0.0D, hi = 1.0D;
            // Twelve halvings find the safe fraction to within 1/4096 of the change.
            for (int n = 0; n < 12; n++) {
                double t = (lo + hi) / 2.0D;
                ys[i] = base.yaw[i] + (ty - base.yaw[i]) * t;
                ps[i] = base.pitch[i] + (tp - base.pitch[i]) * t;
                Frame trial = new Frame(ys, ps, build(ys, ps));
                if (safe(trial, newRoot)) lo = t;
                else hi = t;
            }
            ys[i] = base.yaw[i] + (ty - base.yaw[i]) * lo;
            ps[i] = base.pitch[i] + (tp - base.pitch[i]) * lo;
            return new Frame(ys, ps, build(ys, ps));
        }
        if (stepLimited) return null;
        Frame held = new Frame(base.yaw, base.pitch, base.bodies);
        return safe(held, newRoot) ? held : null;
    }

    /**
     * Moves old toward target by at most step; example: 10 toward 20 with step 4 gives 14.
     */
    private static double approach(double old, double target, double step) {
        return old + MathHelper.func_151237_a(target - old, -step, step);
    }

    /**
     * Two coupler shapes may overlap when their cells are the two ends of a link (in solver mode)
     * or of a joint; untagged shapes are never exempt.
     */
    private boolean exempt(Shape a, Shape b) {
        if (a.coupler == null || b.coupler == null) return false;
        if (general != null) for (VehicleCouplerTopology.Link link : topology.links) {
            BlockPos first = link.headA == null ? link.a : link.headA.legacyCell;
            BlockPos second = link.headB == null ? link.b : link.headB.legacyCell;
            if (a.coupler.equals(first) && b.coupler.equals(second)
                || a.coupler.equals(second) && b.coupler.equals(first)) return true;
        }
        for (Joint j : joints)
            if (a.coupler.equals(j.a) && b.coupler.equals(j.b)
                || a.coupler.equals(j.b) && b.coupler.equals(j.a)) return true;
        return false;
    }

    /**
     * The reference comparison is skipped once the budget is spent, since the indexed check then
     * fails on purpose.
     */
    private boolean safe(Frame frame, RigidTransform root) {
        poseChecks++;
        boolean result = safeIndexed(frame, root);
        if (COMPARE_COLLISION && !stepLimited && result != safeReference(frame, root))
            throw new IllegalStateException("Articulated collision broadphase disagrees with exact previous geometry");
        return result;
    }

    /**
     * Indexed pose check. For each body with shapes, its world bounds must lie between 0 and
     * func_72800_K, pass func_175723_af().func_177746_a at both corners, every 16-block column
     * they cover must pass func_175667_e, and no terrain box may meet its shapes. Then each pair
     * of bodies whose bounds overlap is tested shape by shape through the other body's tree.
     * Shapes of one body are never tested against each other.
     */
    private boolean safeIndexed(Frame frame, RigidTransform root) {
        if (!spend(shapeCount + shapes.size() * 16)) return false;
        CollisionPose pose = collisionPose;
        pose.reset(frame, root);
        for (int body = 0; body < shapes.size(); body++) {
            AxisAlignedBB area = pose.bounds[body];
            if (area == null) continue;
            if (area.field_72338_b < 0.0D
                || area.field_72337_e >= craft.field_70170_p.func_72800_K()
                || !craft.field_70170_p.func_175723_af().func_177746_a(
                new BlockPos(area.field_72340_a, area.field_72338_b, area.field_72339_c))
                || !craft.field_70170_p.func_175723_af().func_177746_a(
                new BlockPos(area.field_72336_d, area.field_72337_e, area.field_72334_f)))
                return false;
            for (int x = MathHelper.func_76128_c(area.field_72340_a) >> 4;
                x <= MathHelper.func_76128_c(area.field_72336_d) >> 4; x++)
                for (int z = MathHelper.func_76128_c(area.field_72339_c) >> 4;
                    z <= MathHelper.func_76128_c(area.field_72334_f) >> 4; z++)
                    if (!craft.field_70170_p.func_175667_e(new BlockPos(x * 16, 64, z * 16)))
                        return false;
            // Terrain boxes are queried in the body's local frame through its tree, then tested
            // exactly in world space.
            for (AxisAlignedBB obstacle : obstacles(area)) {
                OrientedBounds terrainBox = new OrientedBounds(obstacle.field_72340_a,
                    obstacle.field_72338_b, obstacle.field_72339_c, obstacle.field_72336_d,
                    obstacle.field_72337_e, obstacle.field_72334_f, RigidTransform.IDENTITY);
                if (intersects(shapeIndexes.get(body), inverseBounds(obstacle,
                    pose.transforms[body]), pose, body, terrainBox, null)) {
                    if (TRACE_COLLISION) lastObstruction =
                        "terrain body=" + body + " " + obstacle;
                    return false;
                }
            }
        }
        // Each body pair is visited once (b > a), and only when their broad bounds overlap.
        for (int a = 0; a < shapes.size(); a++)
            for (int b = a + 1; b < shapes.size(); b++) {
                if (pose.bounds[a] == null || pose.bounds[b] == null
                    || !pose.bounds[a].func_72326_a(pose.bounds[b])) continue;
                for (int n = 0; n < shapes.get(a).size(); n++) {
                    OrientedBounds box = pose.box(a, n);
                    if (intersects(shapeIndexes.get(b), inverseBounds(broad(box),
                        pose.transforms[b]), pose, b, box, shapes.get(a).get(n))) {
                        if (TRACE_COLLISION) lastObstruction = "self bodies=" + a + "," + b;
                        return false;
                    }
                }
            }
        return true;
    }

    /**
     * Brute-force version of safeIndexed() used only for comparison: unshrunk world bounds, every
     * shape pair tested, and no budget on the shape tests.
     */
    private boolean safeReference(Frame frame, RigidTransform root) {
        List<List<OrientedBounds>> boxes = new ArrayList<List<OrientedBounds>>();
        AxisAlignedBB[] bounds = new AxisAlignedBB[shapes.size()];
        for (int body = 0; body < shapes.size(); body++) {
            List<OrientedBounds> posed = new ArrayList<OrientedBounds>();
            RigidTransform t = root.then(frame.bodies[body]);
            for (Shape shape : shapes.get(body)) {
                AxisAlignedBB b = shape.box;
                OrientedBounds box = new OrientedBounds(b.field_72340_a, b.field_72338_b, b.field_72339_c,
                    b.field_72336_d, b.field_72337_e, b.field_72334_f, t);
                posed.add(box);
                AxisAlignedBB broad = broad(box);
                bounds[body] = bounds[body] == null ? broad : bounds[body].func_111270_a(broad);
            }
            boxes.add(posed);
            AxisAlignedBB area = bounds[body];
            if (area == null) continue;
            if (area.field_72338_b < 0.0D
                || area.field_72337_e >= craft.field_70170_p.func_72800_K()
                || !craft.field_70170_p.func_175723_af().func_177746_a(
                new BlockPos(area.field_72340_a, area.field_72338_b, area.field_72339_c))
                || !craft.field_70170_p.func_175723_af().func_177746_a(
                new BlockPos(area.field_72336_d, area.field_72337_e, area.field_72334_f)))
                return false;
            for (int x = MathHelper.func_76128_c(area.field_72340_a) >> 4;
                x <= MathHelper.func_76128_c(area.field_72336_d) >> 4; x++)
                for (int z = MathHelper.func_76128_c(area.field_72339_c) >> 4;
                    z <= MathHelper.func_76128_c(area.field_72334_f) >> 4; z++)
                    if (!craft.field_70170_p.func_175667_e(new BlockPos(x * 16, 64, z * 16)))
                        return false;
            for (AxisAlignedBB obstacle : obstacles(area)) {
                OrientedBounds terrainBox = new OrientedBounds(obstacle.field_72340_a,
                    obstacle.field_72338_b, obstacle.field_72339_c, obstacle.field_72336_d,
                    obstacle.field_72337_e, obstacle.field_72334_f, RigidTransform.IDENTITY);
                for (OrientedBounds box : posed) if (box.intersects(terrainBox)) return false;
            }
        }
        for (int a = 0; a < shapes.size(); a++)
            for (int b = a + 1; b < shapes.size(); b++) {
                if (bounds[a] == null || bounds[b] == null || !bounds[a].func_72326_a(bounds[b])) continue;
                for (int i = 0; i < boxes.get(a).size(); i++)
                    for (int n = 0; n < boxes.get(b).size(); n++) {
                        if (exempt(shapes.get(a).get(i), shapes.get(b).get(n))) continue;
                        if (boxes.get(a).get(i).intersects(boxes.get(b).get(n))) return false;
                    }
            }
        return true;
    }

    /**
     * Turns the yaw by change in sub-steps of at most 0.25° about the root pivot, shifting x and z
     * so the pivot stays put, and stops at the first sub-step propose() rejects. Example: change
     * 1° gives 4 sub-steps. Returns the yaw reached and leaves its shift in turnX and turnZ for
     * applyTurn(); nothing is committed until end().
     */
    public float turn(double x, double y, double z, float from, float change) {
        if (base == null) begin();
        turnZ = 0.0D;
        turnX = 0.0D;
        turnYaw = from;
        if (Math.abs(change) < 1.0E-7D) return from;
        double px = pivotX;
        double pz = pivotZ;
        double[] anchor = root(x, y, z, from).point(px, 0.0D, pz);
        int steps = Math.max(1, (int) Math.ceil(Math.abs(change) / 0.25D));
        float accepted = from;
        for (int i = 1; i <= steps; i++) {
            float next = from + change * i / steps;
            double[] moved = root(x, y, z, next).point(px, 0.0D, pz);
            double dx = anchor[0] - moved[0];
            double dz = anchor[2] - moved[2];
            if (propose(root(x + dx, y, z + dz, next)) == null) break;
            accepted = next;
            turnX = dx;
            turnZ = dz;
        }
        turnYaw = accepted;
        return accepted;
    }

    /**
     * Applies the pivot shift only if the craft really took the yaw turn() returned, then clears
     * it either way.
     */
    public void applyTurn() {
        if (active() && craft.field_70177_z == turnYaw && (turnX != 0.0D || turnZ != 0.0D))
            craft.func_70107_b(craft.field_70165_t + turnX, craft.field_70163_u,
                craft.field_70161_v + turnZ);
        turnZ = 0.0D;
        turnX = 0.0D;
    }

    /**
     * Requires the world bounds at the offset position, grown 1 block, to lie between 0 and
     * func_72800_K, pass func_175723_af().func_177746_a at both corners, and have every covered
     * 16-block column pass func_175667_e.
     */
    public boolean loaded(double x, double y, double z, double dx, double dy, double dz, float yaw) {
        AxisAlignedBB b = worldBounds(x + dx, y + dy, z + dz, yaw).func_186662_g(1.0D);
        if (b.field_72338_b < 0.0D || b.field_72337_e >= craft.field_70170_p.func_72800_K()) return false;
        if (!craft.field_70170_p.func_175723_af().func_177746_a(
            new BlockPos(b.field_72340_a, b.field_72338_b, b.field_72339_c))
            || !craft.field_70170_p.func_175723_af().func_177746_a(
            new BlockPos(b.field_72336_d, b.field_72337_e, b.field_72334_f))) return false;
        for (int cx = MathHelper.func_76128_c(b.field_72340_a) >> 4;
            cx <= MathHelper.func_76128_c(b.field_72336_d) >> 4; cx++)
            for (int cz = MathHelper.func_76128_c(b.field_72339_c) >> 4;
                cz <= MathHelper.func_76128_c(b.field_72334_f) >> 4; cz++)
                if (!craft.field_70170_p.func_175667_e(new BlockPos(cx * 16, 64, cz * 16)))
                    return false;
        return true;
    }

    /**
     * Limits a move of amount along axis (0 x, 1 y, 2 z) for the root at yaw. Root shapes first
     * clip against terrain as oriented boxes. The rest goes to propose() in steps of at most 0.04;
     * at the first rejected step, 14 halvings between the last accepted and rejected distances
     * give the result. Example: 0.1 gives 3 steps of about 0.033. Remainders under 1e-8 return 0.
     */
    public double clip(double x, double y, double z, double amount, int axis, float yaw) {
        if (base == null) begin();
        if (amount == 0.0D) return 0.0D;
        double angle = Math.toRadians(yaw);
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        double px = craft.structure.bounds.field_72336_d / 2.0D;
        double pz = craft.structure.bounds.field_72334_f / 2.0D;
        for (Shape shape : shapes.get(0)) {
            VehicleCollision.OrientedBox box = new VehicleCollision.OrientedBox(shape.box,
                px, pz, cos, sin);
            AxisAlignedBB query = box.broad.func_72317_d(x, y, z).func_72321_a(
                axis == 0 ? amount : 0.0D, axis == 1 ? amount : 0.0D, axis == 2 ? amount : 0.0D);
            for (AxisAlignedBB obstacle : obstacles(query)) {
                double was = amount;
                amount = box.clip(obstacle.func_72317_d(-x, -y, -z), amount, axis);
                if (TRACE_COLLISION && was != amount) lastObstruction =
                    "root clip axis=" + axis + " obstacle=" + obstacle;
            }
        }
        if (Math.abs(amount) < 1.0E-8D) return 0.0D;
        int steps = Math.max(1, (int) Math.ceil(Math.abs(amount) / 0.04D));
        double accepted = 0.0D;
        for (int n = 1; n <= steps; n++) {
            double next = amount * n / steps;
            if (propose(root(x + (axis == 0 ? next : 0.0D), y + (axis == 1 ? next : 0.0D),
                z + (axis == 2 ? next : 0.0D), yaw)) == null) {
                double lo = accepted, hi = next;
                for (int i = 0; i < 14; i++) {
                    double mid = (lo + hi) / 2.0D;
                    if (propose(root(x + (axis == 0 ? mid : 0.0D), y + (axis == 1 ? mid : 0.0D),
                        z + (axis == 2 ? mid : 0.0D), yaw)) != null) lo = mid;
                    else hi = mid;
                }
                return lo;
            }
            accepted = next;
        }
        return amount;
    }

    /**
     * Closes the bracket. In joint mode it proposes the pose at the final root, then sweeps angles
     * and root together from the start, in steps of at most 0.025 blocks of corner travel, keeping
     * the last clear step. If propose() fails or the budget is spent, the craft returns to where
     * begin() found it. A partial move zeroes the craft's velocities and drive speed; solver mode
     * uses endGeneral().
     */
    public void end() {
        if (base == null) return;
        if (general != null) {
            endGeneral();
            return;
        }
        Frame accepted = stepLimited ? null : propose(root());
        double targetX = craft.field_70165_t;
        double targetY = craft.field_70163_u;
        double targetZ = craft.field_70161_v;
        float targetYaw = craft.field_70177_z;
        if (accepted != null) {
            double distance = 0.0D;
            RigidTransform endRoot = root();
            for (int body = 0; body < bodyBounds.length; body++) {
                AxisAlignedBB box = bodyBounds[body];
                RigidTransform before = baseRoot.then(base.bodies[body]);
                RigidTransform after = endRoot.then(accepted.bodies[body]);
                for (int n = 0; n < 8; n++) {
                    double x = (n & 1) == 0 ? box.field_72340_a : box.field_72336_d;
                    double y = (n & 2) == 0 ? box.field_72338_b : box.field_72337_e;
                    double z = (n & 4) == 0 ? box.field_72339_c : box.field_72334_f;
                    double[] p = before.point(x, y, z), q = after.point(x, y, z);
                    distance = Math.max(distance, Math.sqrt((p[0] - q[0]) * (p[0] - q[0])
                        + (p[1] - q[1]) * (p[1] - q[1]) + (p[2] - q[2]) * (p[2] - q[2])));
                }
            }
            int steps = Math.max(1, (int) Math.ceil(distance / 0.025D));
            Frame last = base;
            double fraction = 0.0D;
            for (int n = 1; n <= steps; n++) {
                double t = (double) n / steps;
                double[] y = new double[yaw.length], p = new double[pitch.length];
                for (int i = 0; i < y.length; i++) {
                    y[i] = base.yaw[i] + (accepted.yaw[i] - base.yaw[i]) * t;
                    p[i] = base.pitch[i] + (accepted.pitch[i] - base.pitch[i]) * t;
                }
                Frame trial = new Frame(y, p, build(y, p));
                RigidTransform r = root(baseX + (targetX - baseX) * t, baseY + (targetY - baseY) * t,
                    baseZ + (targetZ - baseZ) * t,
                    baseYaw + MathHelper.func_76142_g(targetYaw - baseYaw) * (float) t);
                if (!safe(trial, r)) break;
                last = trial;
                fraction = t;
            }
            // A purely upward hover move that stopped short retries the rise with the start pose
            // held, and keeps it if it climbs further; example: articulated pose clear to t = 0.3,
            // held pose to 0.8, so 0.8 wins.
            if (craft.hover && targetY > baseY && Math.abs(targetX - baseX) < 1.0E-9D
                && Math.abs(targetZ - baseZ) < 1.0E-9D
                && Math.abs(MathHelper.func_76142_g(targetYaw - baseYaw)) < 1.0E-6D
                && fraction < 1.0D && !stepLimited) {
                double heldFraction = 0.0D;
                for (int n = 1; n <= steps; n++) {
                    double t = (double) n / steps;
                    RigidTransform r = root(baseX + (targetX - baseX) * t, baseY + (targetY - baseY) * t,
                        baseZ + (targetZ - baseZ) * t,
                        baseYaw + MathHelper.func_76142_g(targetYaw - baseYaw) * (float) t);
                    if (!safe(base, r)) break;
                    heldFraction = t;
                }
                if (heldFraction > fraction) {
                    last = base;
                    fraction = heldFraction;
                }
            }
            yaw = last.yaw;
            pitch = last.pitch;
            matrices = last.bodies;
            visualMatrices = null;
            craft.field_70177_z = baseYaw + MathHelper.func_76142_g(targetYaw - baseYaw) * (float) fraction;
            craft.func_70107_b(baseX + (targetX - baseX) * fraction,
                baseY + (targetY - baseY) * fraction,
                baseZ + (targetZ - baseZ) * fraction);
            if (fraction < 1.0D) craft.field_70179_y = craft.field_70181_x =
                craft.field_70159_w = craft.driveSpeed = 0.0D;
        } else {
            craft.field_70177_z = baseYaw;
            craft.func_70107_b(baseX, baseY, baseZ);
            craft.field_70179_y = craft.field_70181_x = craft.field_70159_w =
                craft.driveSpeed = 0.0D;
        }
        base = null;
        terrain.clear();
    }

    /**
     * In solver mode, saves last tick's poses for interpolation and applies any pending pose. In
     * joint mode it eases angles toward remote targets by 1/remoteTicks of the gap; with 3 ticks,
     * yaw 0 toward 9 goes 3, 6, 9.
     */
    public void clientTick() {
        if (!active() || craft.transferInProgress) return;
        if (general != null) {
            previousGeneral = matrices.clone();
            craft.applyPendingGeneralPose();
            return;
        }
        previousYaw = yaw.clone();
        previousPitch = pitch.clone();
        if (remoteTicks > 0) {
            for (int i = 0; i < yaw.length; i++) {
                yaw[i] += (targetYaw[i] - yaw[i]) / remoteTicks;
                pitch[i] += (targetPitch[i] - pitch[i]) / remoteTicks;
            }
            remoteTicks--;
            matrices = build(yaw, pitch);
        }
        visualMatrices = null;
    }

    public int jointCount() {
        bind();
        return joints.size();
    }

    public double jointYaw(int joint) {
        bind();
        return yaw[joint];
    }

    public double jointPitch(int joint) {
        bind();
        return pitch[joint];
    }

    /**
     * Checks the current pose with a fresh terrain cache; true when inactive.
     */
    public boolean validPose() {
        if (!active()) return true;
        captureShapes();
        terrain.clear();
        try {
            return safe(new Frame(yaw, pitch, matrices), root());
        } finally {
            terrain.clear();
        }
    }

    /**
     * Angles packed as hundredths of a degree in shorts, yaw then pitch per joint; a 75° angle
     * becomes 7500, within short range. Example: 12.34 becomes 1234.
     */
    public short[] network() {
        if (!active()) return new short[0];
        short[] result = new short[yaw.length * 2];
        for (int i = 0; i < yaw.length; i++) {
            result[i * 2] = (short) Math.round(yaw[i] * 100.0D);
            result[i * 2 + 1] = (short) Math.round(pitch[i] * 100.0D);
        }
        return result;
    }

    public long topologyId() {
        bind();
        return topologyId;
    }

    /**
     * Ignored in solver mode. Data for another layout, or arriving while inactive, waits in
     * pendingNetwork for bind(). Local data is applied at once; remote data sets targets and, if
     * any changed, eases over 3 ticks.
     */
    public void receive(long token, short[] data, boolean local) {
        bind();
        if (general != null) return;
        if (!active() || token != topologyId || data.length != yaw.length * 2) {
            pendingNetwork = data.clone();
            pendingTopology = token;
            return;
        }
        if (local) applyNetwork(data);
        else {
            boolean changed = false;
            for (int i = 0; i < yaw.length; i++) {
                double[] limited = RigidTransform.limitedAngles(data[i * 2] / 100.0D,
                    data[i * 2 + 1] / 100.0D, MAX_ANGLE);
                changed |= targetYaw[i] != limited[0] || targetPitch[i] != limited[1];
                targetYaw[i] = limited[0];
                targetPitch[i] = limited[1];
            }
            if (changed) remoteTicks = 3;
        }
    }

    /**
     * Decodes hundredths of a degree and clamps each pair with limitedAngles before rebuilding.
     */
    private void applyNetwork(short[] data) {
        for (int i = 0; i < yaw.length; i++) {
            double[] angle = RigidTransform.limitedAngles(data[i * 2] / 100.0D, data[i * 2 + 1] / 100.0D, MAX_ANGLE);
            yaw[i] = angle[0];
            pitch[i] = angle[1];
        }
        matrices = build(yaw, pitch);
        visualMatrices = null;
    }

    /**
     * Saves joint angles under CouplerJointPose, version 1, as rows of packed cell pair plus yaw
     * and pitch. Without a structure, a copy of the retained tag is written. Solver mode removes
     * the tag after reconcileControlEnvelope(). Joints with |yaw| + |pitch| ≤ 1e-8 are left out,
     * and an empty list removes the tag.
     */
    public void write(NBTTagCompound tag) {
        if (craft.structure == null && retained != null) {
            tag.func_74782_a("CouplerJointPose", retained.func_74737_b());
            return;
        }
        if (!active()) {
            tag.func_82580_o("CouplerJointPose");
            return;
        }
        reconcileControlEnvelope();
        if (general != null) {
            tag.func_82580_o("CouplerJointPose");
            return;
        }
        NBTTagCompound saved = new NBTTagCompound();
        saved.func_74768_a("Version", 1);
        NBTTagList list = new NBTTagList();
        for (int i = 0; i < joints.size(); i++) {
            if (Math.abs(yaw[i]) + Math.abs(pitch[i]) <= 1.0E-8D) continue;
            Joint j = joints.get(i);
            NBTTagCompound n = new NBTTagCompound();
            n.func_74772_a("A", j.a.func_177986_g());
            n.func_74772_a("B", j.b.func_177986_g());
            n.func_74780_a("Yaw", yaw[i]);
            n.func_74780_a("Pitch", pitch[i]);
            list.func_74742_a(n);
        }
        saved.func_74782_a("Joints", list);
        if (list.func_74745_c() > 0) tag.func_74782_a("CouplerJointPose", saved);
        else tag.func_82580_o("CouplerJointPose");
    }

    /**
     * Derives this vehicle's joint angles from the body poses of source, where this vehicle's
     * cells sit at cell + origin. For each joint the relative rotation R = Aᵀ·B is split into
     * pitch about the axis across the joint heading and then yaw. Rebuilding the joint from those
     * must agree with R within 3°, otherwise the split is refused. Non-zero joints become rows in
     * the layout write() uses.
     */
    NBTTagCompound splitPose(EntityGroundVehicle source, BlockPos origin) {
        bind();
        NBTTagCompound out = new NBTTagCompound();
        NBTTagCompound saved = new NBTTagCompound();
        NBTTagList rows = new NBTTagList();
        saved.func_74768_a("Version", 1);
        for (Joint joint : joints) {
            RigidTransform a = source.articulation.body(source.articulation.bodyAt(
                (joint.parentHead == null ? joint.a : joint.parentHead.carrier).func_177971_a(origin)), 1.0F);
            RigidTransform b = source.articulation.body(source.articulation.bodyAt(
                (joint.childHead == null ? joint.b : joint.childHead.carrier).func_177971_a(origin)), 1.0F);
            double[] r = new double[9];
            for (int i = 0; i < 3; i++) for (int j = 0; j < 3; j++)
                for (int k = 0; k < 3; k++)
                    r[i * 3 + j] += a.r[k * 3 + i] * b.r[k * 3 + j];
            double p = Math.toDegrees(Math.atan2(r[3] * joint.hx + r[5] * joint.hz, r[4]));
            RigidTransform tilt = RigidTransform.rotation(-joint.hz, 0.0D, joint.hx, p);
            double r0 = 0.0D, r6 = 0.0D;
            for (int k = 0; k < 3; k++) {
                r0 += r[k] * tilt.r[k];
                r6 += r[6 + k] * tilt.r[k];
            }
            double y = Math.toDegrees(Math.atan2(r6, r0));
            RigidTransform test = RigidTransform.joint(0.0D, 0.0D, 0.0D,
                joint.hx, joint.hz, y, p);
            double trace = 0.0D;
            for (int i = 0; i < 9; i++) trace += test.r[i] * r[i];
            // The angle between two rotations is acos((trace − 1) / 2): trace 3 is 0°, trace 1 is
            // 90°.
            VehicleCouplingPlan.require(Math.toDegrees(Math.acos(MathHelper.func_151237_a((trace - 1.0D) / 2.0D, -1.0D, 1.0D)))
                <= 3.0D, "Level the detached driver's segment before separating this tilted joint");
            if (Math.abs(y) + Math.abs(p) <= 1.0E-8D) continue;
            NBTTagCompound row = new NBTTagCompound();
            row.func_74772_a("A", joint.a.func_177986_g());
            row.func_74772_a("B", joint.b.func_177986_g());
            row.func_74780_a("Yaw", y);
            row.func_74780_a("Pitch", p);
            rows.func_74742_a(row);
        }
        saved.func_74782_a("Joints", rows);
        if (rows.func_74745_c() > 0) out.func_74782_a("CouplerJointPose", saved);
        return out;
    }

    void alignSplit(EntityGroundVehicle target, BlockPos origin, BlockPos head) {
        alignSplit(target, origin, head, null);
    }

    void alignSplit(EntityGroundVehicle target, BlockPos origin,
        VehicleArmCouplerReleaseContact contact) {
        if (contact == null) throw new IllegalArgumentException("Missing captured release contact");
        alignSplit(target, origin, null, contact);
    }

    /**
     * Checks that the detached section (target) can settle into its own pose without hitting
     * anything. It must run outside a bracket; it borrows base and the budget and restores them in
     * finally. Up to five tries nudge the target 0.1 further along away each time, lift it so its
     * rotation cannot dig in, and require every moved body to rotate at most 3°, every shape
     * corner to move at most 0.75 blocks and travel to stay within 6.4. The move is swept in 0.025
     * steps, then the released heads must be apart.
     */
    private void alignSplit(EntityGroundVehicle target, BlockPos origin, BlockPos head,
        VehicleArmCouplerReleaseContact contact) {
        bind();
        captureShapes();
        VehicleCouplingPlan.require(base == null, "Finish vehicle movement before separating");
        Frame savedBase = base;
        int savedWork = stepWork;
        boolean savedLimited = stepLimited;
        RigidTransform[] start = new RigidTransform[matrices.length];
        RigidTransform oldRoot = root();
        for (int i = 0; i < start.length; i++) start[i] = oldRoot.then(matrices[i]);
        // Maps each of this vehicle's bodies to the target body holding the same cells, offset by
        // origin.
        Map<Integer, Integer> moved = new HashMap<Integer, Integer>();
        for (VehicleStructure.Cell cell : target.structure.cells)
            moved.put(bodyAt(cell.pos.func_177971_a(origin)), target.articulation.bodyAt(cell.pos));
        BlockPos other = null;
        double[] away;
        // Without a captured contact, away is the facing of the coupler on the side that stays;
        // with one it is the normal of the contact body left behind.
        if (contact == null) {
            other = head.func_177972_a((EnumFacing) craft.structure.at(head).state.func_177229_b(BlockCoupler.FACING));
            BlockPos fixed = moved.containsKey(bodyAt(head)) ? other : head;
            EnumFacing face = (EnumFacing) craft.structure.at(fixed).state.func_177229_b(BlockCoupler.FACING);
            away = start[bodyAt(fixed)].vector(face.func_82601_c(), face.func_96559_d(), face.func_82599_e());
        } else {
            VehicleCouplingPlan.require(bodyAt(contact.firstCarrier) == contact.firstBody
                && bodyAt(contact.secondCarrier) == contact.secondBody,
                "Captured release body mapping changed");
            boolean first = moved.containsKey(contact.firstBody);
            boolean second = moved.containsKey(contact.secondBody);
            VehicleCouplingPlan.require(first != second, "Released section must contain exactly one contact body");
            away = first ? new double[]{contact.secondNx, contact.secondNy, contact.secondNz}
                : new double[]{contact.nx, contact.ny, contact.nz};
        }
        double x = target.field_70165_t, y = target.field_70163_u, z = target.field_70161_v;
        base = new Frame(yaw, pitch, matrices);
        stepWork = 0;
        stepLimited = false;
        terrain.clear();
        try {
            VehicleCouplingPlan.require(safe(new Frame(yaw, pitch, start), RigidTransform.IDENTITY),
                "Clear the vehicle's existing terrain collision before separating");
            for (int attempt = 0; attempt <= 4 && !stepLimited; attempt++) {
                double nudge = attempt * 0.1D;
                target.func_70107_b(x + away[0] * nudge, y + away[1] * nudge, z + away[2] * nudge);
                RigidTransform[] end = splitWorldFrames(target, origin, start, moved);
                double lift = 0.0D;
                for (Integer integer : moved.keySet()) {
                    int body = integer;
                    double angle = rotationDistance(start[body], end[body]);
                    VehicleCouplingPlan.require(angle <= Math.toRadians(3.0D) + 1.0E-7D,
                        "Level the detached driver's segment before separating");
                    // Lift covers a rotation of angle radians at shapeRadius minus any rise
                    // already made; example: 0.02 rad at radius 5 needs 0.1, and with 0.03 risen
                    // the lift is 0.07.
                    lift = Math.max(lift, angle * shapeRadius(body) - (end[body].y - start[body].y));
                }
                if (lift > 1.0E-7D) {
                    target.func_70107_b(target.field_70165_t, target.field_70163_u + lift + 1.0E-5D,
                        target.field_70161_v);
                    end = splitWorldFrames(target, origin, start, moved);
                }
                boolean bounded = true;
                double distance = 0.0D;
                for (Integer integer : moved.keySet()) {
                    int body = integer;
                    double dx = end[body].x - start[body].x;
                    double dy = end[body].y - start[body].y;
                    double dz = end[body].z - start[body].z;
                    distance = Math.max(distance, Math.sqrt(dx * dx + dy * dy + dz * dz)
                        + rotationDistance(start[body], end[body]) * shapeRadius(body));
                    for (Shape shape : shapes.get(body)) for (int corner = 0; corner < 8; corner++) {
                        AxisAlignedBB b = shape.box;
                        double px = (corner & 1) == 0 ? b.field_72340_a : b.field_72336_d;
                        double py = (corner & 2) == 0 ? b.field_72338_b : b.field_72337_e;
                        double pz = (corner & 4) == 0 ? b.field_72339_c : b.field_72334_f;
                        double[] a = start[body].point(px, py, pz), v = end[body].point(px, py, pz);
                        double ddx = a[0] - v[0], ddy = a[1] - v[1], ddz = a[2] - v[2];
                        if (ddx * ddx + ddy * ddy + ddz * ddz > 0.5625D) bounded = false;
                    }
                }
                // A try that moves too far or too much is abandoned for the next, larger nudge.
                if (!bounded || distance > 6.4D) continue;
                boolean clear = true;
                int steps = Math.max(1, (int) Math.ceil(distance / 0.025D));
                for (int step = 1; step <= steps; step++) {
                    double t = step / (double) steps;
                    RigidTransform[] trial = start.clone();
                    for (Integer integer : moved.keySet())
                        trial[integer] = between(start[integer], end[integer], t);
                    // Start frames are world poses, so the check uses an identity root.
                    if (!safe(new Frame(yaw, pitch, trial), RigidTransform.IDENTITY)) {
                        clear = false;
                        break;
                    }
                }
                // On success the target's hoverTarget is set to its settled height.
                if (clear && (contact == null ? splitHeadsClear(end, head, other) : splitHeadsClear(end, contact))) {
                    target.hoverTarget = target.field_70163_u;
                    return;
                }
            }
            throw new IllegalArgumentException("Clear space around the detached section before separating; its small leveling motion is blocked");
        } finally {
            base = savedBase;
            stepWork = savedWork;
            stepLimited = savedLimited;
            terrain.clear();
        }
    }

    /**
     * World poses of the target's bodies, restated in this vehicle's cell coordinates by undoing
     * origin; bodies not in moved keep their start pose.
     */
    private RigidTransform[] splitWorldFrames(EntityGroundVehicle target, BlockPos origin,
        RigidTransform[] start, Map<Integer, Integer> moved) {
        RigidTransform[] result = start.clone();
        RigidTransform root = target.articulation.root();
        for (Map.Entry<Integer, Integer> e : moved.entrySet()) result[e.getKey()] = root
            .then(target.articulation.body(e.getValue(), 1.0F))
            .then(RigidTransform.translation(-origin.func_177958_n(), -origin.func_177956_o(),
                -origin.func_177952_p()));
        return result;
    }

    /**
     * Distance from the body's local origin to the farthest shape corner, taken per axis; it
     * bounds how far any shape point travels per radian of rotation about that origin.
     */
    private double shapeRadius(int body) {
        double radius = 0.0D;
        for (Shape shape : shapes.get(body)) {
            AxisAlignedBB b = shape.box;
            double x = Math.max(Math.abs(b.field_72340_a), Math.abs(b.field_72336_d));
            double y = Math.max(Math.abs(b.field_72338_b), Math.abs(b.field_72337_e));
            double z = Math.max(Math.abs(b.field_72339_c), Math.abs(b.field_72334_f));
            radius = Math.max(radius, Math.sqrt(x * x + y * y + z * z));
        }
        return radius;
    }

    /**
     * True unless a shape tagged a in a's body overlaps a shape tagged b in b's body in the given
     * frame, or the budget runs out.
     */
    private boolean splitHeadsClear(RigidTransform[] frame, BlockPos a, BlockPos b) {
        int first = bodyAt(a), second = bodyAt(b);
        for (Shape one : shapes.get(first)) {
            if (!a.equals(one.coupler)) continue;
            for (Shape two : shapes.get(second)) {
                if (!b.equals(two.coupler)) continue;
                if (!spend(8)) return false;
                AxisAlignedBB p = one.box, q = two.box;
                if (new OrientedBounds(p.field_72340_a, p.field_72338_b, p.field_72339_c,
                    p.field_72336_d, p.field_72337_e, p.field_72334_f, frame[first]).intersects(
                    new OrientedBounds(q.field_72340_a, q.field_72338_b, q.field_72339_c,
                    q.field_72336_d, q.field_72337_e, q.field_72334_f, frame[second])))
                    return false;
            }
        }
        return true;
    }

    /**
     * Like the cell version, but also false when no tagged shape is found on either side.
     */
    private boolean splitHeadsClear(RigidTransform[] frame, VehicleArmCouplerReleaseContact contact) {
        boolean first = false, second = false;
        for (Shape one : shapes.get(contact.firstBody)) {
            if (!contact.firstAlias.equals(one.coupler)) continue;
            first = true;
            for (Shape two : shapes.get(contact.secondBody)) {
                if (!contact.secondAlias.equals(two.coupler)) continue;
                second = true;
                if (!spend(8)) return false;
                AxisAlignedBB p = one.box, q = two.box;
                if (new OrientedBounds(p.field_72340_a, p.field_72338_b, p.field_72339_c,
                    p.field_72336_d, p.field_72337_e, p.field_72334_f, frame[contact.firstBody])
                    .intersects(new OrientedBounds(q.field_72340_a, q.field_72338_b, q.field_72339_c,
                    q.field_72336_d, q.field_72337_e, q.field_72334_f, frame[contact.secondBody])))
                    return false;
            }
        }
        return first && second;
    }

    /**
     * Angle in radians between two rotations from the trace of AᵀB; identical rotations give 0.
     */
    private static double rotationDistance(RigidTransform a, RigidTransform b) {
        double trace = 0.0D;
        for (int i = 0; i < 9; i++) trace += a.r[i] * b.r[i];
        return Math.acos(MathHelper.func_151237_a((trace - 1.0D) / 2.0D, -1.0D, 1.0D));
    }

    /**
     * Partial motion from a to b: rotation about the axis from the skew part of AᵀB by t of the
     * full angle, translation linear. t ≥ 1 returns b itself, and a near-zero angle keeps a's
     * rotation.
     */
    private static RigidTransform between(RigidTransform a, RigidTransform b, double t) {
        if (t >= 1.0D) return b;
        double angle = rotationDistance(a, b);
        RigidTransform rotation = a;
        if (angle > 1.0E-8D) {
            double[] r = new double[9];
            for (int i = 0; i < 3; i++) for (int j = 0; j < 3; j++)
                for (int k = 0; k < 3; k++)
                    r[i * 3 + j] += a.r[k * 3 + i] * b.r[k * 3 + j];
            rotation = a.then(RigidTransform.rotation(r[7] - r[5], r[2] - r[6], r[3] - r[1],
                Math.toDegrees(angle) * t));
        }
        return new RigidTransform(rotation.r, a.x + (b.x - a.x) * t,
            a.y + (b.y - a.y) * t, a.z + (b.z - a.z) * t);
    }

    /**
     * Keeps a copy of CouplerJointPose if it is a compound tag (type 10), else null.
     */
    public void retain(NBTTagCompound tag) {
        retained = tag.func_150297_b("CouplerJointPose", 10)
            ? tag.func_74775_l("CouplerJointPose").func_74737_b() : null;
    }

    /**
     * Restores joint angles from NBT after binding. In solver mode a saved CouplerBodyPose takes
     * over and the joint pose is dropped. Otherwise rows must be version 1, no more than the joint
     * count, each naming an existing joint by cell pair at most once, with finite angles whose
     * yaw, pitch and combined rotation stay within MAX_ANGLE; anything else throws. Joints without
     * a row keep their current angles.
     */
    public void read(NBTTagCompound tag) {
        retain(tag);
        bind();
        if (general != null && tag.func_74764_b("CouplerBodyPose")) {
            retained = null;
            return;
        }
        if (retained == null) return;
        if (retained.func_74762_e("Version") != 1)
            throw new IllegalArgumentException("Unknown articulated pose version");
        NBTTagList list = retained.func_150295_c("Joints", 10);
        if (list.func_74745_c() > joints.size())
            throw new IllegalArgumentException("Articulated joint count changed");
        Set<String> seen = new HashSet<String>();
        for (int n = 0; n < list.func_74745_c(); n++) {
            NBTTagCompound data = list.func_150305_b(n);
            BlockPos a = BlockPos.func_177969_a(data.func_74763_f("A"));
            BlockPos b = BlockPos.func_177969_a(data.func_74763_f("B"));
            int found = -1;
            for (int i = 0; i < joints.size(); i++)
                if (joints.get(i).a.equals(a) && joints.get(i).b.equals(b)
                    || joints.get(i).a.equals(b) && joints.get(i).b.equals(a)) {
                    found = i;
                    break;
                }
            if (found < 0 || !seen.add(id(joints.get(found))))
                throw new IllegalArgumentException("Unknown or duplicate articulated joint");
            double y = data.func_74769_h("Yaw");
            double p = data.func_74769_h("Pitch");
            if (!Double.isFinite(y) || !Double.isFinite(p)
                || Math.abs(y) > MAX_ANGLE || Math.abs(p) > MAX_ANGLE
                || RigidTransform.joint(0.0D, 0.0D, 0.0D, joints.get(found).hx, joints.get(found).hz, y, p).angle()
                > MAX_ANGLE + 1.0E-6D)
                throw new IllegalArgumentException("Invalid articulated joint angles");
            yaw[found] = y;
            pitch[found] = p;
        }
        matrices = build(yaw, pitch);
        // In solver mode the legacy angles only seed the solver, which must find a pose or read()
        // throws.
        if (general != null) {
            VehicleArmCouplerRuntime.Motion proof = general.solve(Collections.emptyMap(), matrices, false);
            if (proof == null) throw new IllegalArgumentException("Legacy joint pose conflicts with closed arm contacts");
            matrices = proof.bodies;
            Arrays.fill(yaw, 0.0D);
            Arrays.fill(pitch, 0.0D);
        }
        previousYaw = yaw.clone();
        previousPitch = pitch.clone();
        visualMatrices = null;
        retained = null;
    }
}
