/*
 * Splits a vehicle's coupler blocks into numbered sections, maps each block position to its
 * section, picks a root section, and records the links that join sections. There are two ways to
 * build it. The plain constructor pairs locked, matching couplers that face each other. The
 * arm-pair path first merges each arm head's section into its carrier's section with a union-find,
 * then builds links from the discovered pairs and checks them against a HingeGraph. of() stores
 * the result on the structure, and sufficientLift stores its own answer in liftReady.
 */
package com.evmevel.vehicle;

import com.evmevel.coupler.BlockCoupler;
import com.evmevel.coupler.TileCoupler;
import com.evmevel.physics.HingeGraph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.block.properties.IProperty;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;

/**
 * Coupler sections of a vehicle structure and the links coupling them.
 */
public final class VehicleCouplerTopology {
    /**
     * Joins two section indices. a and b are the coupled block positions. headA and headB are set
     * only for links built from arm pairs.
     */
    public static final class Link {
        public final BlockPos a;
        public final BlockPos b;
        public final int first;
        public final int second;
        public final boolean articulation;
        public final VehicleArmCouplers.Head headA;
        public final VehicleArmCouplers.Head headB;
        /**
         * Used for block-to-block couplers, so both heads stay null.
         */
        Link(BlockPos a, BlockPos b, int first, int second,
            boolean articulation) {
            this.a = a;
            this.b = b;
            this.first = first;
            this.second = second;
            this.articulation = articulation;
            headB = headA = null;
        }
        /**
         * Positions come from the heads' native cells, and the link is articulated when either
         * head is.
         */
        private Link(VehicleArmCouplerPairs.Pair pair, int first,
                int second) {
            headA = pair.first;
            headB = pair.second;
            a = headA.nativeCell;
            b = headB.nativeCell;
            this.first = first;
            this.second = second;
            articulation = headA.articulated || headB.articulated;
        }
    }
    /**
     * A section's index in this list is its id in section, in root and in each link's first and
     * second.
     */
    public final List<Set<BlockPos>> sections;
    public final Map<BlockPos, Integer> section;
    public final List<Link> links;
    /**
     * This is the section holding the controller, or the seat when there is no controller. It
     * falls back to 0 when that position is in no section.
     */
    public final int root;
    /**
     * Stays null until the first call to sufficientLift.
     */
    private Boolean liftReady;
    private VehicleCouplerTopology(VehicleStructure structure,
        VehicleWorld view) {
        sections = Collections.unmodifiableList(VehicleScan.couplerSections(view));
        Map<BlockPos, Integer> ids = new HashMap<>();
        for (int i = 0; i < sections.size(); i++)
            for (BlockPos p : sections.get(i)) ids.put(p, i);
        section = Collections.unmodifiableMap(ids);
        BlockPos rootPos = structure.controller() == null
            ? structure.seat : structure.controller().pos;
        root = ids.getOrDefault(rootPos, 0);
        List<Link> paired = new ArrayList<>();
        for (VehicleStructure.Cell cell : structure.couplers) {
            // Unlocked couplers never form a link.
            if (!(Boolean) cell.state.func_177229_b((IProperty) BlockCoupler.LOCKED)) continue;
            BlockPos farPos = cell.pos.func_177972_a((EnumFacing) cell.state.func_177229_b((IProperty) BlockCoupler.FACING));
            VehicleStructure.Cell other = structure.at(farPos);
            // Each pair is seen from both of its cells, so only the cell with the lower position
            // goes on. This records each link once. Both cells must match, be locked and be
            // active.
            if (other == null || cell.pos.compareTo(farPos) >= 0
                || !VehicleCouplings.matching(cell.state, other.state)
                || !(Boolean) other.state.func_177229_b((IProperty) BlockCoupler.LOCKED)
                || !structure.isActive(cell.pos) || !structure.isActive(other.pos)) continue;
            int first = ids.get(cell.pos);
            int second = ids.get(farPos);
            // Couplers inside one section add no link.
            if (first == second) continue;
            TileEntity firstTile = view.func_175625_s(cell.pos);
            TileEntity secondTile = view.func_175625_s(farPos);
            // Reads articulation from the live tile entity when there is one, and otherwise from
            // the cell's stored tile data.
            boolean articulatedA = firstTile instanceof TileCoupler
                ? ((TileCoupler) firstTile).articulation()
                : cell.tileBoolean("CouplerArticulation");
            boolean articulatedB = secondTile instanceof TileCoupler
                ? ((TileCoupler) secondTile).articulation()
                : other.tileBoolean("CouplerArticulation");
            paired.add(new Link(cell.pos, farPos, first, second, articulatedA || articulatedB));
        }
        links = Collections.unmodifiableList(paired);
    }
    /**
     * Takes sections and links already worked out by withArmPairs, and rebuilds only the position
     * lookup and the root.
     */
    private VehicleCouplerTopology(VehicleStructure structure,
        List<Set<BlockPos>> groups, List<Link> links) {
        sections = Collections.unmodifiableList(groups);
        Map<BlockPos, Integer> ids = new HashMap<>();
        for (int i = 0; i < groups.size(); i++)
            for (BlockPos pos : groups.get(i)) ids.put(pos, i);
        section = Collections.unmodifiableMap(ids);
        BlockPos at = structure.controller() == null ? structure.seat
            : structure.controller().pos;
        root = ids.getOrDefault(at, 0);
        this.links = Collections.unmodifiableList(links);
    }
    /**
     * Builds with bridge checks. forParking builds without them.
     */
    public static VehicleCouplerTopology withArmPairs(
            VehicleStructure structure, VehicleWorld view,
            VehicleArmCouplerPairs.Snapshot pairs) {
        return withArmPairs(structure, view, pairs, true);
    }
    public static VehicleCouplerTopology forParking(
            VehicleStructure structure, VehicleWorld view,
            VehicleArmCouplerPairs.Snapshot pairs) {
        return withArmPairs(structure, view, pairs, false);
    }
    private static VehicleCouplerTopology withArmPairs(
            VehicleStructure structure, VehicleWorld view,
            VehicleArmCouplerPairs.Snapshot pairs, boolean requireBridges) {
        // The view must belong to this structure, since sections and activity are read from both.
        if (structure == null || view == null || view.structure != structure
                || pairs == null)
            throw new IllegalArgumentException(
                    "Coupler snapshot owner changed");
        List<Set<BlockPos>> original = VehicleScan
            .couplerSections(view);
        Map<BlockPos, Integer> sourceIds = new HashMap<>();
        // Union-find parents. Each original section starts as its own root.
        int[] union = new int[original.size()];
        for (int i = 0; i < original.size(); i++) {
            union[i] = i;
            for (BlockPos pos : original.get(i)) sourceIds.put(pos, i);
        }
        for (VehicleArmCouplerPairs.Pair pair : pairs.pairs)
            for (VehicleArmCouplers.Head head : new VehicleArmCouplers.Head[] {
                pair.first, pair.second }) {
                // Only an arm-mounted head with a native cell merges anything: its cell's section
                // joins its carrier's section. For example, a carrier in section 2 and a native
                // cell in section 5 set union[5] = 2.
                if (head.address.arm == null || head.nativeCell == null) continue;
                Integer carrier = sourceIds.get(head.carrier);
                Integer cell = sourceIds.get(head.nativeCell);
                if (carrier == null || cell == null)
                    throw new IllegalArgumentException(
                        "Materialized Coupler carrier is unavailable");
                union[find(union, cell)] = find(union, carrier);
            }
        // Keys are roots in the order they are first met while scanning from index 0. In the
        // example above, sections 0 to 5 give keys 0, 1, 2, 3 and 4, and section 5's cells are
        // added to group 2. This makes the new ids 0 to 4.
        Map<Integer, Set<BlockPos>> merged = new LinkedHashMap<>();
        for (int i = 0; i < original.size(); i++)
            merged.computeIfAbsent(find(union, i),
                key -> new LinkedHashSet<>()).addAll(original.get(i));
        List<Set<BlockPos>> groups = new ArrayList<>();
        Map<BlockPos, Integer> ids = new HashMap<>();
        for (Set<BlockPos> group : merged.values()) {
            for (BlockPos pos : group) ids.put(pos, groups.size());
            groups.add(Collections.unmodifiableSet(group));
        }
        List<Link> links = new ArrayList<>();
        List<HingeGraph.Edge> edges = new ArrayList<>();
        // Holds the indices of links that involve an arm. These are also their indices in edges,
        // because both lists grow together.
        Set<Integer> armEdges = new HashSet<>();
        for (VehicleArmCouplerPairs.Pair pair : pairs.pairs) {
            Integer firstSection = ids.get(pair.first.carrier);
            Integer secondSection = ids.get(pair.second.carrier);
            if (firstSection == null || secondSection == null)
                throw new IllegalArgumentException(
                    "Coupler carrier section is unavailable");
            boolean arm = pair.first.address.arm != null
                || pair.second.address.arm != null;
            // Under bridge checks, a pair with an inactive carrier is dropped. If the pair
            // involves an arm, it is an error instead.
            if (requireBridges && (!structure.isActive(pair.first.carrier)
                    || !structure.isActive(pair.second.carrier))) {
                if (arm) throw new IllegalArgumentException(
                    "Arm Coupler carrier is inactive");
                continue;
            }
            // Parking keeps pairs within one section as self-links. Bridge mode skips them.
            if (firstSection.equals(secondSection) && requireBridges) continue;
            Link link = new Link(pair, firstSection, secondSection);
            // A rigid arm link is rejected unless VehicleArmCouplers.runtime() is true.
            if (arm && !link.articulation
                    && !VehicleArmCouplers.runtime())
                throw new IllegalArgumentException(
                    "Rigid arm-mounted Coupler constraints are not ready");
            if (arm) armEdges.add(links.size());
            links.add(link);
            edges.add(new HingeGraph.Edge(firstSection, secondSection,
                link.articulation));
        }
        VehicleCouplerTopology result = new VehicleCouplerTopology(
            structure, groups, links);
        // Parking returns before any graph checks.
        if (!requireBridges) return result;
        // Each joint of the graph names an edge index, and these indices form the bridge set. Any
        // arm edge outside that set is rejected unless runtime() is true.
        HingeGraph graph = new HingeGraph(groups.size(), result.root,
            edges);
        Set<Integer> bridges = new HashSet<>();
        for (HingeGraph.Joint joint : graph.joints) bridges.add(joint.edge);
        for (int edge : armEdges)
            if (!bridges.contains(edge) && !VehicleArmCouplers.runtime())
                throw new IllegalArgumentException(
                    "Multi-arm loop/parallel constraints are not ready");
        return result;
    }
    /**
     * Follows parent links until it reaches an index that is its own parent. There is no path
     * compression.
     */
    private static int find(int[] union, int index) {
        int root = index;
        while (union[root] != root) root = union[root];
        return root;
    }
    /** Returns the structure's cached topology, building it from the component view; null when there is no view. */
    public static VehicleCouplerTopology of(VehicleStructure structure) {
        // A cached topology is returned as it is, without being compared to the current cells.
        if (structure.couplerTopology != null) return structure.couplerTopology;
        VehicleWorld view = structure.componentView();
        if (view == null) return null;
        // When the view belongs to another structure, a new view over the same parent is scoped to
        // this structure. This lets withArmPairs pass its ownership check.
        VehicleWorld current = view.structure == structure ? view
            : new VehicleWorld(view.parent, structure, structure.componentScope());
        // Payload heads switch to the arm-pair path. The probe runs before the heads are observed
        // and paired.
        if (VehicleArmCouplers.hasPayloadHeads(current)) {
            VehicleArmCouplerPairProbe.before(structure, current);
            return structure.couplerTopology = withArmPairs(structure, current,
                    VehicleArmCouplerPairs.discover(
                        VehicleArmCouplers.observe(structure, current)));
        }
        // Without payload heads, only the block couplers are paired.
        return structure.couplerTopology = new VehicleCouplerTopology(structure,
            current);
    }
    /** Needs at least three active lift cells in total and in each section on either side of every link; the result is cached. */
    public boolean sufficientLift(VehicleStructure structure) {
        // Once cached, the answer ignores the structure passed on later calls.
        if (liftReady != null) return liftReady;
        int total = 0;
        int[] count = new int[sections.size()];
        for (VehicleStructure.Cell cell : structure.liftCells)
            if (structure.isActive(cell.pos)) {
                // Each active lift cell must lie in a coupler section, because the looked-up index
                // is unboxed.
                count[section.get(cell.pos)]++;
                total++;
            }
        // Example: counts [4, 2] with a link between sections 0 and 1 give a total of 6, which
        // passes here. Section 1 has only 2, so the link check returns false.
        if (total < 3) return liftReady = false;
        // Only sections at the ends of a link are checked one by one. An unlinked section is
        // covered only by the total.
        for (Link link : links)
            if (count[link.first] < 3 || count[link.second] < 3) return liftReady = false;
        return liftReady = true;
    }
}
