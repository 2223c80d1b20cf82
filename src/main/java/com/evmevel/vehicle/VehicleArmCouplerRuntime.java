/*
 * Keeps the bodies of a vehicle that are joined through arm-mounted couplers in a consistent pose,
 * by turning each arm's stroke progress into head frames and solving the coupler graph for body
 * rotations. The constructor collects the distinct arm positions as sorted roots, then builds the
 * constraint frame and layout, a breadth-first angular tree over physical links, and a forest over
 * rigid links. Most entry points first call refresh, which rebuilds the frame, workspaces and
 * caches when any root cell's configuration identity changes. solve, visualFrame, received and
 * neutral all run the shared solver and then the same angular admission pass, which reads the
 * points and headFrames buffers that the preceding evaluate and rotations calls filled. align and
 * canMakeRigid reuse those buffers at the arms' current progress.
 */
package com.evmevel.vehicle;

import com.evmevel.EvmeVel;
import com.evmevel.gear.ArmGridMapping;
import com.evmevel.gear.ArmPayload;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.physics.CouplerAngularAdmission;
import com.evmevel.physics.CouplerArmConstraint;
import com.evmevel.physics.CouplerGraphConstraint;
import com.evmevel.physics.CouplerLineConstraint;
import com.evmevel.physics.HingeGraph;
import com.evmevel.physics.RigidTransform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;

/**
 * Arm index i means the same arm in every per-arm array here: roots, configurations, headFrames,
 * neutralGrid, strokes and solver progress.
 */
final class VehicleArmCouplerRuntime {
    private final EntityGroundVehicle craft;
    private final VehicleCouplerTopology topology;
    /**
     * True when some non-articulated link has an arm on one of its heads; only then does
     * coupledModel route rotations through rigidRotations.
     */
    private final boolean hasRigid;
    private CouplerGraphConstraint.Model coupledModel;
    /**
     * Forest over non-articulated links: rigidOrder lists bodies parents first, rigidParents maps
     * each body to its parent (a tree root to itself), and rigidEdges holds the physical link that
     * attached it, or -1 for a tree root.
     */
    private int[] rigidOrder;
    private int[] rigidParents;
    private int[] rigidEdges;
    /**
     * Per-arm 3x3 head rotations, row-major at offset arm * 9, written by the model's rotations
     * call and read through head(); they hold whatever phases that call last used.
     */
    private double[] headFrames;

    /**
     * Outcome of solve: body rotations, the new progress of every arm that moved by more than
     * 1e-12, the subset of those that were not requested, and the solver's evaluation count.
     */
    static final class Motion {
        final RigidTransform[] bodies;
        final Map<BlockPos, Double> phases;
        final Set<BlockPos> passive;
        final int evaluations;
        Motion(RigidTransform[] bodies, Map<BlockPos, Double> phases, Set<BlockPos> passive, int evaluations) {
            this.bodies = bodies;
            this.phases = phases;
            this.passive = passive;
            this.evaluations = evaluations;
        }
    }
    /**
     * Reused 3x3 product buffer for rigidRotations, so each call overwrites it.
     */
    private final double[] rigidScratch = new double[9];

    private final List<BlockPos> roots = new ArrayList<>();
    /**
     * Read-only view over roots, so it follows the list without a copy.
     */
    private final List<BlockPos> rootLabels = Collections.unmodifiableList(roots);
    /**
     * Configuration identities captured at the last rebuild; refresh compares them by reference.
     */
    private Object[] configurations;
    private VehicleArmConstraintFrame frame;
    private VehicleGeneralPoseLayout layout;
    private CouplerGraphConstraint.Workspace workspace;
    private double[] points;
    private double[] visualPhases;
    private CouplerGraphConstraint.Workspace visualWorkspace;
    private CouplerGraphConstraint.Model visualModel;

    private List<BlockPos> carriers;
    /**
     * Breadth-first tree over physical links from the graph root: angularOrder lists bodies
     * parents first and angularParents holds each body's parent, with the root pointing to itself.
     */
    private int[] angularOrder;
    private int[] angularParents;
    /**
     * For each physical link, the index of another link joining the same two bodies or -1, and
     * whether that peer lists the bodies in swapped order.
     */
    private int[] pairPeers;
    private boolean[] peerReversed;
    /**
     * One law per physical link, left null for links that join a body to itself.
     */
    private AngularLaw[] angularLaws;

    /**
     * Per arm and per stroke end (0 or 1): 0 means not yet looked up, 1 means a grid mapping
     * exists, -1 means none; replaced on every rebuild.
     */
    private byte[][] neutralGrid;
    /**
     * Memo of the last neutral proof, keyed by the frame instance and the bit mask of arms resting
     * at end 1.
     */
    private VehicleArmConstraintFrame neutralModel;
    private long neutralMask;
    private boolean neutralResult;

    /**
     * Constraint for a single articulated link: parent and child bodies plus the unit horizontal
     * direction from the parent-side anchor to the child's footprint centre.
     */
    private static final class AngularLaw {
        final int parent;
        final int child;
        final double hx;
        final double hz;
        AngularLaw(int parent, int child, double hx, double hz) {
            this.parent = parent;
            this.child = child;
            // Normalises (hx, hz); for example (3, 4) becomes (0.6, 0.8). Offsets of length 0.01
            // or less fall back to (0, 1).
            double r = Math.hypot(hx, hz);
            this.hx = r > 0.01 ? hx / r : 0.0;
            this.hz = r > 0.01 ? hz / r : 1.0;
        }
    }

    VehicleArmCouplerRuntime(EntityGroundVehicle craft, VehicleCouplerTopology topology) {
        this.craft = craft;
        this.topology = topology;
        // A link counts toward hasRigid only when it is not articulated, has heads, and at least
        // one head sits on an arm; headB is dereferenced whenever headA is non-null.
        boolean rigid = false;
        for (VehicleCouplerTopology.Link link : topology.links)
            rigid |= !link.articulation && link.headA != null
                && (link.headA.address.arm != null || link.headB.address.arm != null);
        hasRigid = rigid;
        // Each arm position is collected once from either head, then sorted so arm indices stay
        // stable for a given set of arms.
        for (VehicleCouplerTopology.Link link : topology.links)
            for (VehicleArmCouplers.Head head : new VehicleArmCouplers.Head[] {link.headA, link.headB})
                if (head != null && head.address.arm != null && !roots.contains(head.address.arm))
                    roots.add(head.address.arm);
        Collections.sort(roots);
        // Order matters: prepareAngular needs the frame and layout built by refresh, and
        // prepareRigid walks angularOrder.
        refresh();
        prepareAngular();
        prepareRigid();
    }

    /**
     * Returns false when VehicleArmCouplers.runtime() is off; otherwise returns true only if some
     * arm-bearing link joins two sections that the plain hinge graph already merges into one body.
     */
    static boolean needed(VehicleCouplerTopology topology) {
        if (!VehicleArmCouplers.runtime()) return false;
        List<HingeGraph.Edge> edges = new ArrayList<>();
        for (VehicleCouplerTopology.Link link : topology.links)
            edges.add(new HingeGraph.Edge(link.first, link.second, link.articulation));
        HingeGraph ordinary = new HingeGraph(topology.sections.size(), topology.root, edges);
        for (VehicleCouplerTopology.Link link : topology.links)
            if (link.headA != null && (link.headA.address.arm != null || link.headB.address.arm != null)
                && ordinary.body[link.first] == ordinary.body[link.second]) return true;
        return false;
    }

    /**
     * The index is a position in roots; the tile stored at that position is cast to
     * GearTileEntity.
     */
    private GearTileEntity arm(int index) {
        return (GearTileEntity) craft.view.tiles.get(roots.get(index));
    }

    private void refresh() {
        // A rebuild happens on the first call, or when any root cell is gone or reports a
        // configuration identity other than the captured object.
        boolean changed = frame == null;
        if (!changed) for (int i = 0; i < roots.size(); i++) {
            VehicleStructure.Cell cell = craft.structure.at(roots.get(i));
            if (cell == null || cell.gearConfigurationIdentity() != configurations[i]) {
                changed = true;
                break;
            }
        }
        if (!changed) return;
        frame = VehicleArmConstraintFrame.project(craft.structure, craft.view, topology, roots);
        layout = VehicleGeneralPoseLayout.project(craft.structure, craft.view, topology, frame);
        workspace = new CouplerGraphConstraint.Workspace(frame.graph(), roots.size());
        headFrames = new double[roots.size() * 9];
        // With rigid links the model keeps the frame's position evaluation but swaps rotations for
        // rigidRotations, which pins rigidly linked bodies to their parents.
        coupledModel = hasRigid ? new CouplerGraphConstraint.DynamicModel() {
            @Override public boolean evaluate(double[] phase, double[] out) { return frame.model().evaluate(phase, out); }
            @Override public boolean rotations(double[] phase, double[] desired, double[] out) {
                return rigidRotations(phase, desired, out);
            }
        } : frame.model();
        // Six values per link: the first head's point, then the second head's point, in the layout
        // that angular and align index.
        points = new double[frame.graph().links() * 6];
        // Fresh grid caches keep neutral from reusing answers from the old configuration; the
        // neutral memo also stops matching because neutralModel is no longer the current frame.
        neutralGrid = new byte[roots.size()][2];
        visualWorkspace = new CouplerGraphConstraint.Workspace(frame.graph(), roots.size());
        visualPhases = new double[roots.size()];
        visualModel = coupledModel;
        List<BlockPos> labels = new ArrayList<>();
        for (int i = 0; i < layout.bodies(); i++) labels.add(layout.carrier(i));
        carriers = Collections.unmodifiableList(labels);
        configurations = new Object[roots.size()];
        for (int i = 0; i < roots.size(); i++) {
            VehicleStructure.Cell cell = craft.structure.at(roots.get(i));
            configurations[i] = cell == null ? null : cell.gearConfigurationIdentity();
        }
    }

    boolean contains(BlockPos root) {
        return roots.contains(root);
    }

    private void prepareAngular() {
        // Builds an undirected, deduplicated adjacency over physical links, ignoring links that
        // join a body to itself.
        int count = frame.graph().bodies;
        List<List<Integer>> neighbours = new ArrayList<>();
        for (int i = 0; i < count; i++) neighbours.add(new ArrayList<>());
        for (int i = 0; i < frame.physicalLinks(); i++) {
            CouplerGraphConstraint.Link link = frame.graph().link(i);
            if (link.first == link.second) continue;
            if (!neighbours.get(link.first).contains(link.second)) neighbours.get(link.first).add(link.second);
            if (!neighbours.get(link.second).contains(link.first)) neighbours.get(link.second).add(link.first);
        }
        // Sorting neighbours by carrier position makes the breadth-first tree independent of link
        // order.
        for (List<Integer> adjacent : neighbours)
            adjacent.sort((a, b) -> layout.carrier(a).compareTo(layout.carrier(b)));
        angularOrder = new int[count];
        angularParents = new int[count];
        int[] depth = new int[count];
        Arrays.fill(angularParents, -1);
        int head = 0;
        int tail = 1;
        // Breadth-first search from the graph root; the root is its own parent, and a parent of -1
        // marks a body not yet visited.
        angularOrder[0] = frame.graph().root;
        angularParents[frame.graph().root] = frame.graph().root;
        while (head < tail) {
            int parent = angularOrder[head++];
            for (int child : neighbours.get(parent)) if (angularParents[child] < 0) {
                angularParents[child] = parent;
                depth[child] = depth[parent] + 1;
                angularOrder[tail++] = child;
            }
        }
        // Every body must be reachable through physical links, otherwise construction fails.
        if (tail != count) throw new IllegalArgumentException("Disconnected angular constraint bodies");
        // Per-body horizontal bounds of the structure cells, each cell spanning one unit from its
        // coordinate; a body without cells keeps its infinite starting values.
        double[] minX = new double[count];
        double[] maxX = new double[count];
        double[] minZ = new double[count];
        double[] maxZ = new double[count];
        Arrays.fill(minX, Double.POSITIVE_INFINITY);
        Arrays.fill(minZ, Double.POSITIVE_INFINITY);
        Arrays.fill(maxX, Double.NEGATIVE_INFINITY);
        Arrays.fill(maxZ, Double.NEGATIVE_INFINITY);
        for (VehicleStructure.Cell cell : craft.structure.cells) {
            int body = frame.sectionBody(topology.section.get(cell.pos));
            minX[body] = Math.min(minX[body], cell.pos.func_177958_n());
            maxX[body] = Math.max(maxX[body], cell.pos.func_177958_n() + 1);
            minZ[body] = Math.min(minZ[body], cell.pos.func_177952_p());
            maxZ[body] = Math.max(maxZ[body], cell.pos.func_177952_p() + 1);
        }
        angularLaws = new AngularLaw[frame.physicalLinks()];
        pairPeers = new int[angularLaws.length];
        peerReversed = new boolean[angularLaws.length];
        Arrays.fill(pairPeers, -1);
        for (int i = 0; i < angularLaws.length; i++) {
            CouplerGraphConstraint.Link edge = frame.graph().link(i);
            if (edge.first == edge.second) continue;
            // The shallower endpoint becomes the parent; equal depths fall back to carrier order,
            // so each link gets one fixed direction.
            boolean forward = depth[edge.first] < depth[edge.second]
                || depth[edge.first] == depth[edge.second] && layout.carrier(edge.first).compareTo(layout.carrier(edge.second)) < 0;
            int parent = forward ? edge.first : edge.second;
            int child = forward ? edge.second : edge.first;
            // The anchor is the head on the parent side: headA when the link runs forward, headB
            // otherwise.
            VehicleArmCouplers.Head anchor = forward ? topology.links.get(i).headA : topology.links.get(i).headB;
            // The anchor point is legacyCell's centre moved half a unit by legacyFacing's offsets.
            double px = anchor.legacyCell.func_177958_n() + 0.5 + anchor.legacyFacing.func_82601_c() * 0.5;
            double pz = anchor.legacyCell.func_177952_p() + 0.5 + anchor.legacyFacing.func_82599_e() * 0.5;
            // The law's direction runs from that anchor point to the centre of the child's
            // footprint.
            angularLaws[i] = new AngularLaw(parent, child,
                (minX[child] + maxX[child]) / 2 - px, (minZ[child] + maxZ[child]) / 2 - pz);
            // Only the first other link between the same two bodies is recorded as the peer;
            // peerReversed marks a peer that lists them in swapped order.
            for (int j = 0; j < angularLaws.length; j++) if (j != i) {
                CouplerGraphConstraint.Link other = frame.graph().link(j);
                if (other.first == edge.first && other.second == edge.second) {
                    pairPeers[i] = j;
                    break;
                }
                if (other.second == edge.first && other.first == edge.second) {
                    pairPeers[i] = j;
                    peerReversed[i] = true;
                    break;
                }
            }
        }
    }

    private void prepareRigid() {
        // Trees are seeded in angularOrder, so the tree holding the graph root starts there, and
        // each tree grows only across non-articulated links; physical link indices must match
        // between topology.links and the frame graph.
        int count = frame.graph().bodies;
        rigidOrder = new int[count];
        rigidParents = new int[count];
        rigidEdges = new int[count];
        Arrays.fill(rigidParents, -1);
        Arrays.fill(rigidEdges, -1);
        int used = 0;
        for (int anchor : angularOrder) if (rigidParents[anchor] < 0) {
            int head = used;
            rigidOrder[used++] = anchor;
            rigidParents[anchor] = anchor;
            while (head < used) {
                int parent = rigidOrder[head++];
                for (int edge = 0; edge < frame.physicalLinks(); edge++) {
                    VehicleCouplerTopology.Link physical = topology.links.get(edge);
                    if (physical.articulation) continue;
                    CouplerGraphConstraint.Link link = frame.graph().link(edge);
                    int child = link.first == parent ? link.second : link.second == parent ? link.first : -1;
                    if (child >= 0 && rigidParents[child] < 0) {
                        rigidParents[child] = parent;
                        rigidEdges[child] = edge;
                        rigidOrder[used++] = child;
                    }
                }
            }
        }
    }

    /**
     * Reads entry (row, column) of the head frame on one side of a physical link; a head not on an
     * arm (variable below zero) reads as the identity.
     */
    private double head(int physical, int side, int row, int column) {
        int variable = frame.headArm(physical, side);
        return variable < 0 ? row == column ? 1 : 0 : headFrames[variable * 9 + row * 3 + column];
    }

    /**
     * Fills headFrames for the given phases, copies the solver's desired rotations, then
     * overwrites every body reached through a rigid link. Because rigidOrder lists parents first,
     * each child is computed from its parent's final value as R_child = R_parent * H_parent *
     * H_child^T, which makes the two head frames coincide. Returns false when head frames cannot
     * be computed.
     */
    private boolean rigidRotations(double[] phase, double[] desired, double[] out) {
        if (!frame.model().rotations(phase, headFrames)) return false;
        System.arraycopy(desired, 0, out, 0, desired.length);
        for (int child : rigidOrder) {
            int parent = rigidParents[child];
            if (child == parent) continue;
            int edge = rigidEdges[child];
            boolean forward = frame.graph().link(edge).first == parent;
            int ps = forward ? 0 : 1;
            int cs = forward ? 1 : 0;
            for (int row = 0; row < 3; row++) for (int col = 0; col < 3; col++) {
                double value = 0;
                for (int k = 0; k < 3; k++)
                    value += out[parent * 9 + row * 3 + k] * head(edge, ps, k, col);
                rigidScratch[row * 3 + col] = value;
            }
            for (int row = 0; row < 3; row++) for (int col = 0; col < 3; col++) {
                double value = 0;
                for (int k = 0; k < 3; k++)
                    value += rigidScratch[row * 3 + k] * head(edge, cs, col, k);
                out[child * 9 + row * 3 + col] = value;
            }
        }
        return true;
    }

    /**
     * Returns the child head's rotation relative to the parent head, (R_parent H_parent)^T
     * (R_child H_child); the identity means the heads are aligned.
     */
    private double[] jointFrame(int physical, int parent, int child, RigidTransform[] bodies) {
        boolean forward = frame.graph().link(physical).first == parent;
        int ps = forward ? 0 : 1;
        int cs = forward ? 1 : 0;
        double[] first = new double[9];
        double[] second = new double[9];
        for (int row = 0; row < 3; row++) for (int col = 0; col < 3; col++) for (int k = 0; k < 3; k++) {
            first[row * 3 + col] += bodies[parent].r[row * 3 + k] * head(physical, ps, k, col);
            second[row * 3 + col] += bodies[child].r[row * 3 + k] * head(physical, cs, k, col);
        }
        return relative(first, second);
    }

    int body(int section) {
        return frame.sectionBody(section);
    }

    int bodies() {
        return frame.graph().bodies;
    }

    /**
     * Refreshes first, so the token reflects the current configuration.
     */
    long token() {
        refresh();
        return layout.token();
    }

    /**
     * Lists every body except the root, in canonical layout order and paired with its carrier
     * position; refreshes first so the carriers match the current layout.
     */
    List<VehicleBodyPoseFrame.Body> saved(RigidTransform[] bodies) {
        refresh();
        List<VehicleBodyPoseFrame.Body> result = new ArrayList<>();
        for (int n = 0; n < layout.bodies(); n++) {
            int body = layout.canonicalBody(n);
            if (body != layout.rootBody())
                result.add(new VehicleBodyPoseFrame.Body(layout.carrier(body), bodies[body]));
        }
        return result;
    }

    List<BlockPos> roots() {
        return rootLabels;
    }

    List<BlockPos> carriers() {
        return carriers;
    }

    /**
     * basis is read as a row-major 3x3 matrix whose columns must equal the components of the
     * mapped EAST, UP and SOUTH facings.
     */
    private static boolean sameBasis(int[] basis, ArmGridMapping mapping) {
        EnumFacing[] axes = {EnumFacing.EAST, EnumFacing.UP, EnumFacing.SOUTH};
        for (int col = 0; col < 3; col++) {
            EnumFacing value = mapping.facing(axes[col]);
            if (basis[col] != value.func_82601_c() || basis[3 + col] != value.func_96559_d()
                || basis[6 + col] != value.func_82599_e()) return false;
        }
        return true;
    }

    /**
     * For each arm, looks for a stroke end at which the payload grid mapping keeps the placed
     * basis and sends every payload cell to its placed position, trying 1 before 0; an arm with no
     * such end stays NaN.
     */
    double[] visualReferences() {
        refresh();
        double[] result = new double[roots.size()];
        Arrays.fill(result, Double.NaN);
        for (int n = 0; n < result.length; n++) {
            GearTileEntity arm = arm(n);
            ArmPayload payload = arm.payload();
            int[] basis = payload.placedTileBasis();
            for (double phase : new double[] {1, 0}) {
                ArmGridMapping mapping = payload.gridMapping(arm, phase);
                if (mapping == null || !sameBasis(basis, mapping)) continue;
                boolean same = true;
                for (int i = 0; i < payload.blocks.cells.size(); i++)
                    if (!mapping.cell(payload.blocks.cells.get(i).pos)
                        .equals(payload.placedCellPosition(arm, i))) {
                        same = false;
                        break;
                    }
                if (same) {
                    result[n] = phase;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Passes phases as wish, minimum and maximum at once, so every stroke is fixed and passive
     * arms get no slack.
     */
    RigidTransform[] visual(long token, double[] phases, RigidTransform[] orientations) {
        VehicleArmVisualFrame result = visualFrame(token, phases, phases, phases, orientations);
        return result == null ? null : result.bodies;
    }

    VehicleArmVisualFrame visualFrame(long token, double[] wishes, double[] minimum,
                                      double[] maximum, RigidTransform[] orientations) {
        refresh();
        // Rejects a stale layout token, or any array whose length differs from the arm count.
        if (token != layout.token()
            || wishes.length != roots.size()
            || minimum.length != roots.size()
            || maximum.length != roots.size()) return null;
        CouplerArmConstraint.Stroke[] strokes = new CouplerArmConstraint.Stroke[roots.size()];
        for (int i = 0; i < roots.size(); i++) {
            double lo = minimum[i];
            double hi = maximum[i];
            double wish = wishes[i];
            // Bounds must be finite and ordered within [0, 1], and the wish is then clamped; for
            // example, wish 1.2 with bounds [0.2, 0.9] becomes 0.9.
            if (!Double.isFinite(lo) || !Double.isFinite(hi) || !Double.isFinite(wish)
                || lo < 0 || hi > 1 || lo > hi) return null;
            wish = Math.max(lo, Math.min(hi, wish));
            // A materialized payload stays pinned at its current progress.
            if (arm(i).payload().materialized()) {
                double phase = arm(i).progress();
                strokes[i] = new CouplerArmConstraint.Stroke(phase, phase, phase);
            } else {
                // A passive arm may settle anywhere in [lo, hi], starting from the wish; any other
                // arm is held at the wish.
                strokes[i] = arm(i).couplerPassive()
                    ? new CouplerArmConstraint.Stroke(lo, hi, wish)
                    : new CouplerArmConstraint.Stroke(wish, wish, wish);
            }
        }
        CouplerGraphConstraint.Result result = CouplerGraphConstraint.solve(
            visualModel, strokes, orientations, visualWorkspace);
        if (!result.accepted()) return null;
        for (int i = 0; i < roots.size(); i++) visualPhases[i] = result.progress(i);
        // Points and head frames are recomputed at the solved phases because angular reads both
        // buffers.
        if (!frame.model().evaluate(visualPhases, points)) return null;
        if (!frame.model().rotations(visualPhases, headFrames)) return null;
        if (!angular(result)) return null;
        RigidTransform[] bodies = new RigidTransform[result.bodies()];
        for (int i = 0; i < bodies.length; i++) bodies[i] = result.transform(i);
        // visualPhases is reused across calls, so the frame gets a copy.
        return new VehicleArmVisualFrame(bodies, visualPhases.clone());
    }

    boolean neutral(RigidTransform[] bodies) {
        refresh();
        if (bodies.length != frame.graph().bodies) return false;
        // A neutral pose needs every body within 1e-9 of the identity in summed distance, and
        // every arm exactly at 0 or 1 with a grid mapping at that end.
        for (RigidTransform body : bodies) if (distance(body, RigidTransform.IDENTITY) > 1.0e-9) return false;
        long mask = 0;
        for (int i = 0; i < roots.size(); i++) {
            GearTileEntity arm = arm(i);
            double phase = arm.progress();
            // Only arms resting at either end of their stroke can be neutral.
            if (phase != 0 && phase != 1) return false;
            int end = (int) phase;
            // Grid mapping lookups are cached per arm and per end; 0 means the lookup has not run
            // yet.
            if (neutralGrid[i][end] == 0) neutralGrid[i][end]
                = (byte) (arm.payload().gridMapping(arm, phase) == null ? -1 : 1);
            if (neutralGrid[i][end] < 0) return false;
            // Bit i records that arm i rests at 1, so the memo below is keyed by which end each
            // arm is at.
            if (end == 1) mask |= 1L << i;
        }
        if (neutralModel == frame && neutralMask == mask) return neutralResult;
        RigidTransform[] identity = new RigidTransform[bodies.length];
        Arrays.fill(identity, RigidTransform.IDENTITY);
        // With no requests and passive mode off, every arm is held at its current progress; the
        // pose is neutral only if the solver accepts identity orientations and returns them
        // unchanged.
        Motion proof = solve(Collections.emptyMap(), identity, false);
        boolean accepted = proof != null;
        if (accepted) for (RigidTransform body : proof.bodies)
            accepted &= distance(body, RigidTransform.IDENTITY) <= 1.0e-9;
        neutralModel = frame;
        neutralMask = mask;
        neutralResult = accepted;
        return accepted;
    }

    /**
     * Snapshot of each arm's revision, progress, target and passive flag, stamped with the layout
     * token that receiveMotion checks.
     */
    VehicleArmMotionFrame motion() {
        refresh();
        List<VehicleArmMotionFrame.Arm> values = new ArrayList<>();
        for (int i = 0; i < roots.size(); i++) {
            GearTileEntity arm = arm(i);
            values.add(new VehicleArmMotionFrame.Arm(roots.get(i), arm.motionRevision(),
                arm.progress(), arm.target(), arm.couplerPassive()));
        }
        return new VehicleArmMotionFrame(layout.token(), values);
    }

    boolean receiveMotion(VehicleArmMotionFrame packet, long tick) {
        refresh();
        // The packet must carry the current layout and exactly one row count per arm.
        if (packet == null || packet.layout != layout.token()
            || packet.arms.size() != roots.size()) return false;
        // Every row is checked with canAcceptCouplerFrame before any row is applied, so an unknown
        // root or a row rejected in this pass leaves all arms untouched.
        for (VehicleArmMotionFrame.Arm row : packet.arms) {
            int index = roots.indexOf(row.root);
            if (index < 0 || !arm(index).canAcceptCouplerFrame(row.revision, tick, row.progress))
                return false;
        }
        EvmeVel.proxy.vehicleArmVisualSupport(craft, rootLabels);
        for (VehicleArmMotionFrame.Arm row : packet.arms) {
            if (!arm(roots.indexOf(row.root)).acceptCouplerFrame(
                row.revision, tick, row.target, row.passive, row.progress)) return false;
        }
        EvmeVel.proxy.vehicleArmVisualSupport(craft, rootLabels);
        return true;
    }

    RigidTransform[] received(VehicleBodyPoseFrame packet) {
        return received(packet, VehicleArmMotionFrame.NONE);
    }

    RigidTransform[] received(VehicleBodyPoseFrame packet, VehicleArmMotionFrame motion) {
        refresh();
        // A reset packet skips the layout and count checks and starts every body at the identity;
        // otherwise exactly one transform must arrive for each non-root body, and the root is set
        // to the identity.
        if (!packet.present() || !packet.reset()
            && (packet.layout != layout.token() || packet.bodies.size() != layout.bodies() - 1))
            return null;
        RigidTransform[] result = new RigidTransform[layout.bodies()];
        if (packet.reset()) Arrays.fill(result, RigidTransform.IDENTITY);
        else result[layout.rootBody()] = RigidTransform.IDENTITY;
        for (VehicleBodyPoseFrame.Body body : packet.bodies) {
            int id = layout.bodyForCarrier(body.carrier);
            // Unknown carriers, the root and duplicates each reject the packet; together with the
            // count check, this fills every slot of a non-reset packet.
            if (id < 0 || id == layout.rootBody() || result[id] != null) return null;
            result[id] = body.transform();
        }
        Map<BlockPos, Double> phases = new LinkedHashMap<>();
        // An empty arm list adds no phases, so every arm is held at its current progress;
        // otherwise the frame must match the layout and name only known roots.
        if (!motion.arms.isEmpty()) {
            if (motion.layout != layout.token() || motion.arms.size() != roots.size())
                return null;
            for (VehicleArmMotionFrame.Arm row : motion.arms) {
                if (!roots.contains(row.root)) return null;
                phases.put(row.root, row.progress);
            }
        }
        // The received pose is accepted only if re-solving from it reproduces each body within
        // 1e-5 summed distance.
        Motion checked = solve(phases, result, false);
        if (checked == null) return null;
        for (int i = 0; i < result.length; i++)
            if (distance(result[i], checked.bodies[i]) > 1.0e-5) return null;
        return result;
    }

    Motion solve(Map<BlockPos, ? extends Number> requested, RigidTransform[] orientation,
                 boolean passive) {
        refresh();
        // The root body must be present and unrotated, with an angle no greater than 1e-7.
        if (orientation == null || orientation.length != frame.graph().bodies
            || orientation[frame.graph().root] == null || orientation[frame.graph().root].angle() > 1.0e-7) return null;
        CouplerArmConstraint.Stroke[] strokes = new CouplerArmConstraint.Stroke[roots.size()];
        double[] progress = new double[roots.size()];
        for (int i = 0; i < roots.size(); i++) {
            GearTileEntity arm = arm(i);
            double before = arm.progress();
            Number desired = requested.get(roots.get(i));
            double next = desired == null ? before : desired.doubleValue();
            progress[i] = next;
            // An unrequested arm may drift by at most 1/24 of its stroke only when passive mode is
            // on and the arm is not parking-held; for example, progress 0.5 gives [0.4583, 0.5417]
            // and progress 0.01 gives [0, 0.0517].
            double step = 1.0 / 24.0;
            boolean free = passive && desired == null && !arm.parkingHeld();
            strokes[i] = free
                ? new CouplerArmConstraint.Stroke(Math.max(0, before - step), Math.min(1, before + step), before)
                : new CouplerArmConstraint.Stroke(next, next, next);
        }
        CouplerGraphConstraint.Result result = CouplerGraphConstraint.solve(coupledModel, strokes, orientation, workspace);
        if (!result.accepted()) return null;
        CouplerArmConstraint.Stroke[] endpoints = strokes.clone();
        boolean snap = false;
        // Snapping to an end of the stroke tolerates a wider overshoot when the
        // request itself targets an endpoint.
        boolean requestedEndpoint = false;
        for (Number value : requested.values()) requestedEndpoint |= value.doubleValue() == 0
            || value.doubleValue() == 1;
        // Unrequested arms that end within 1e-3 of 0 or 1 snap to that end if it stays inside
        // their stroke bounds. For example, a free arm at 0.0004 in [0, 0.0517] snaps to 0, while
        // a held arm at 0.9995 has max 0.9995, so it snaps to 1 only under the wider tolerance.
        for (int i = 0; i < endpoints.length; i++) {
            double phase = result.progress(i);
            double end = phase < 1.0e-3 ? 0 : phase > 0.999 ? 1 : phase;
            if (!requested.containsKey(roots.get(i)) && end != phase
                && end >= strokes[i].min - (requestedEndpoint ? 1.0e-3 : 1.0e-12)
                && end <= strokes[i].max + (requestedEndpoint ? 1.0e-3 : 1.0e-12)) {
                endpoints[i] = new CouplerArmConstraint.Stroke(end, end, end);
                snap = true;
            }
        }
        if (snap) {
            // The snapped strokes are re-solved; if that solve fails, the unsnapped result stands.
            CouplerGraphConstraint.Result exact = CouplerGraphConstraint.solve(coupledModel,
                endpoints, orientation, workspace);
            if (exact.accepted()) result = exact;
        }
        for (int i = 0; i < progress.length; i++) progress[i] = result.progress(i);
        // The buffers are refreshed at the final phases before the angular check reads them.
        if (!frame.model().evaluate(progress, points)) return null;
        if (!frame.model().rotations(progress, headFrames)) return null;
        if (!angular(result)) return null;
        RigidTransform[] bodies = new RigidTransform[result.bodies()];
        for (int i = 0; i < bodies.length; i++) bodies[i] = result.transform(i);
        Map<BlockPos, Double> phases = new LinkedHashMap<>();
        Set<BlockPos> followers = new LinkedHashSet<>();
        // Only arms whose progress changed by more than 1e-12 are reported, and those moved
        // without being requested are also listed as followers.
        for (int i = 0; i < roots.size(); i++)
            if (Math.abs(result.progress(i) - arm(i).progress()) > 1.0e-12) {
                phases.put(roots.get(i), result.progress(i));
                if (!requested.containsKey(roots.get(i)))
                    followers.add(roots.get(i));
            }
        return new Motion(bodies, phases, followers, result.evaluations);
    }

    /**
     * Admits a solved pose only if every physical link between distinct bodies keeps its law; it
     * reads points and headFrames, so callers must fill both at the solved phases first.
     */
    private boolean angular(CouplerGraphConstraint.Result result) {
        RigidTransform[] bodies = new RigidTransform[result.bodies()];
        for (int i = 0; i < bodies.length; i++) bodies[i] = result.transform(i);
        for (int i = 0; i < frame.physicalLinks(); i++) {
            CouplerGraphConstraint.Link edge = frame.graph().link(i);
            if (edge.first == edge.second) continue;
            double[] r = jointFrame(i, edge.first, edge.second, bodies);
            if (!topology.links.get(i).articulation) {
                // Rigid links need the joint frame to match the identity within 1e-7 per entry; n
                // % 4 == 0 selects the diagonal indices 0, 4 and 8.
                for (int n = 0; n < 9; n++) if (Math.abs(r[n] - (n % 4 == 0 ? 1 : 0)) > 1.0e-7) return false;
                continue;
            }
            int other = pairPeers[i];
            boolean reverse = peerReversed[i];
            if (other >= 0) {
                // With a peer link, a is the vector from this link's first point to the peer's
                // point on the same body, and b is the same on the second body, each expressed in
                // that side's head frame; the peer's points are taken in swapped order when it is
                // reversed.
                int at = i * 6;
                int bt = other * 6 + (reverse ? 3 : 0);
                int ct = other * 6 + (reverse ? 0 : 3);
                double[] a = headVector(i, 0, points[bt] - points[at],
                    points[bt + 1] - points[at + 1], points[bt + 2] - points[at + 2]);
                double[] b = headVector(i, 1, points[ct] - points[at + 3],
                    points[ct + 1] - points[at + 4], points[ct + 2] - points[at + 5]);
                if (CouplerAngularAdmission.line(r, a[0], a[1], a[2], b[0], b[1], b[2])
                    != CouplerAngularAdmission.Result.ADMITTED) return false;
            } else {
                AngularLaw law = angularLaws[i];
                if (CouplerAngularAdmission.ordinary(jointFrame(i, law.parent, law.child, bodies),
                    law.hx, law.hz) != CouplerAngularAdmission.Result.ADMITTED) return false;
            }
        }
        return true;
    }

    /**
     * Multiplies by the transposed head frame, giving the vector's components along the head's
     * axes.
     */
    private double[] headVector(int edge, int side, double x, double y, double z) {
        double[] result = new double[3];
        for (int col = 0; col < 3; col++)
            result[col] = head(edge, side, 0, col) * x
                + head(edge, side, 1, col) * y + head(edge, side, 2, col) * z;
        return result;
    }

    /**
     * Builds the child rotation R_parent * H_parent * joint * H_child^T with zero translation, so
     * jointFrame on the result gives back joint.
     */
    private RigidTransform bodyFrame(int edge, int parent, RigidTransform parentFrame, double[] joint) {
        boolean forward = frame.graph().link(edge).first == parent;
        int ps = forward ? 0 : 1;
        int cs = forward ? 1 : 0;
        double[] clean = new double[9];
        double[] first = new double[9];
        double[] second = new double[9];
        for (int row = 0; row < 3; row++) for (int col = 0; col < 3; col++) for (int k = 0; k < 3; k++)
            clean[row * 3 + col] += parentFrame.r[row * 3 + k] * head(edge, ps, k, col);
        for (int row = 0; row < 3; row++) for (int col = 0; col < 3; col++) for (int k = 0; k < 3; k++)
            first[row * 3 + col] += clean[row * 3 + k] * joint[k * 3 + col];
        for (int row = 0; row < 3; row++) for (int col = 0; col < 3; col++) for (int k = 0; k < 3; k++)
            second[row * 3 + col] += first[row * 3 + k] * head(edge, cs, col, k);
        return new RigidTransform(second, 0, 0, 0);
    }

    /**
     * True when, at the arms' current progress, the two heads of the given link are already
     * aligned within 1e-7 per entry, which is the test angular applies to rigid links.
     */
    boolean canMakeRigid(int physical, RigidTransform[] bodies) {
        refresh();
        if (physical < 0 || physical >= frame.physicalLinks() || bodies.length != frame.graph().bodies) return false;
        double[] phases = new double[roots.size()];
        for (int i = 0; i < phases.length; i++) phases[i] = arm(i).progress();
        if (!frame.model().rotations(phases, headFrames)) return false;
        CouplerGraphConstraint.Link edge = frame.graph().link(physical);
        double[] relative = jointFrame(physical, edge.first, edge.second, bodies);
        for (int i = 0; i < 9; i++) if (Math.abs(relative[i] - (i % 4 == 0 ? 1 : 0)) > 1.0e-7) return false;
        return true;
    }

    /**
     * Walks the angular tree parents first and rebuilds each child's rotation from its already
     * aligned parent, while the root keeps its preferred value. Returns null when evaluation or a
     * multi-link fit fails.
     */
    RigidTransform[] align(RigidTransform[] preferred) {
        refresh();
        double[] phases = new double[roots.size()];
        for (int i = 0; i < phases.length; i++) phases[i] = arm(i).progress();
        if (!frame.model().evaluate(phases, points) || !frame.model().rotations(phases, headFrames)) return null;
        RigidTransform[] result = preferred.clone();
        for (int pass = 1; pass < angularOrder.length; pass++) {
            int child = angularOrder[pass];
            int parent = angularParents[child];
            int first = -1;
            int rigid = -1;
            List<CouplerLineConstraint.Anchor> anchors = new ArrayList<>();
            // Gathers every link between this parent and child, with each anchor's parent-side
            // point first.
            for (int edge = 0; edge < frame.physicalLinks(); edge++) {
                CouplerGraphConstraint.Link link = frame.graph().link(edge);
                boolean forward = link.first == parent && link.second == child;
                if (!forward && (link.second != parent || link.first != child)) continue;
                if (first < 0) first = edge;
                if (!topology.links.get(edge).articulation) rigid = edge;
                int at = edge * 6;
                anchors.add(forward
                    ? new CouplerLineConstraint.Anchor(points[at], points[at + 1], points[at + 2],
                        points[at + 3], points[at + 4], points[at + 5])
                    : new CouplerLineConstraint.Anchor(points[at + 3], points[at + 4], points[at + 5],
                        points[at], points[at + 1], points[at + 2]));
            }
            // A rigid link fixes the child exactly; if there are several, the last one found is
            // used.
            if (rigid >= 0) {
                result[child] = bodyFrame(rigid, parent, result[parent], RigidTransform.IDENTITY.r);
            } else if (anchors.size() > 1) {
                RigidTransform prior = new RigidTransform(relative(result[parent].r, result[child].r), 0, 0, 0);
                CouplerLineConstraint.Result fit = CouplerLineConstraint.solve(anchors, prior, 0, 180);
                if (!fit.accepted()) return null;
                result[child] = new RigidTransform(result[parent].then(fit.transform).r, 0, 0, 0);
            } else {
                // With a single articulated link, the pitch about the axis perpendicular to the
                // law's direction is measured and removed, and the remaining yaw is read from rows
                // 0 and 2. Both angles are limited with limitedAngles, and the child is rebuilt
                // through the resulting joint.
                AngularLaw law = angularLaws[first];
                double[] r = jointFrame(first, law.parent, law.child, result);
                double pitch = Math.toDegrees(Math.atan2(r[3] * law.hx + r[5] * law.hz, r[4]));
                RigidTransform tilt = RigidTransform.rotation(-law.hz, 0, law.hx, pitch);
                double r0 = 0;
                double r6 = 0;
                for (int k = 0; k < 3; k++) {
                    r0 += r[k] * tilt.r[k];
                    r6 += r[6 + k] * tilt.r[k];
                }
                double[] limited = RigidTransform.limitedAngles(Math.toDegrees(Math.atan2(r6, r0)), pitch, 75);
                RigidTransform constrained = RigidTransform.joint(0, 0, 0, law.hx, law.hz, limited[0], limited[1]);
                result[child] = bodyFrame(first, parent, result[parent], constrained.r);
            }
        }
        return result;
    }

    /**
     * Computes a^T b for row-major 3x3 matrices; for rotations, this is b expressed in a's frame.
     */
    static double[] relative(double[] a, double[] b) {
        double[] r = new double[9];
        for (int row = 0; row < 3; row++) for (int col = 0; col < 3; col++) for (int k = 0; k < 3; k++)
            r[row * 3 + col] += a[k * 3 + row] * b[k * 3 + col];
        return r;
    }

    /**
     * L1 distance: the summed absolute differences of the translations and of all nine matrix
     * entries, compared against the fixed tolerances used above.
     */
    static double distance(RigidTransform a, RigidTransform b) {
        double difference = Math.abs(a.x - b.x) + Math.abs(a.y - b.y) + Math.abs(a.z - b.z);
        for (int i = 0; i < 9; i++) difference += Math.abs(a.r[i] - b.r[i]);
        return difference;
    }

    static RigidTransform interpolate(RigidTransform a, RigidTransform b, double t) {
        return RigidTransform.interpolate(a, b, t);
    }
}
