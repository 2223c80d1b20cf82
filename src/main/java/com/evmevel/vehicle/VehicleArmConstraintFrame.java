/*
 * Turns a vehicle's Coupler topology and a list of arm roots into a constraint graph over rigid
 * bodies, plus an endpoint model that places both ends of every constraint link. prepare checks
 * the inputs and the calling thread, then calls project. project numbers bodies with a union-find
 * over sections, captures one model arm per root, computes each link head's face point, and adds
 * offset endpoint pairs for rigid links carried by an arm. The graph's links and the model's
 * endpoints share one order: graph link k uses endpoints 2k and 2k+1.
 */
package com.evmevel.vehicle;

import com.evmevel.coupler.BlockCoupler;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.physics.CouplerGraphConstraint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/**
 * Immutable constraint frame for a vehicle's Coupler topology: the section-to-body mapping, the captured arm roots,
 * and the graph and model built from them. Articulated links never make their sections one body.
 */
public final class VehicleArmConstraintFrame {
    private final CouplerGraphConstraint.Graph graph;
    private final VehicleArmConstraintModel model;
    /**
     * Arm root positions in arm-id order; an endpoint's arm index refers to a position in this
     * list.
     */
    private final List<BlockPos> roots;
    /**
     * Body id of each section, indexed by section; the root section's body is always 0.
     */
    private final int[] sectionBody;
    /**
     * Number of topology links; the model's first 2 × physicalLinks endpoints are their head
     * points, and any later endpoints are the extra pairs for arm-carried rigid links.
     */
    private final int physicalLinks;

    private VehicleArmConstraintFrame(CouplerGraphConstraint.Graph graph, VehicleArmConstraintModel model,
            List<BlockPos> roots, int[] sectionBody, int physicalLinks) {
        // Only roots and sectionBody are copied here; the graph and model are kept as given.
        this.graph = graph;
        this.model = model;
        this.roots = Collections.unmodifiableList(new ArrayList<BlockPos>(roots));
        this.sectionBody = sectionBody.clone();
        this.physicalLinks = physicalLinks;
    }

    public CouplerGraphConstraint.Graph graph() {
        return graph;
    }

    public VehicleArmConstraintModel model() {
        return model;
    }

    public int arms() {
        return roots.size();
    }

    public BlockPos arm(int index) {
        return roots.get(index);
    }

    public int physicalLinks() {
        return physicalLinks;
    }

    /**
     * Returns the arm index carrying a link's head, or -1 for a vehicle-fixed head; side 0 is
     * headA on section first, side 1 is headB on section second. For example, link 3 side 1 reads
     * endpoint 7, so link must be below physicalLinks to name a physical head.
     */
    public int headArm(int link, int side) {
        return model.endpointArm(link * 2 + side);
    }

    public int sections() {
        return sectionBody.length;
    }

    public int sectionBody(int section) {
        return sectionBody[section];
    }

    /**
     * Checks bounds and identity, and that the call runs on the owning server thread of the outermost physical
     * world, then projects the frame.
     */
    public static VehicleArmConstraintFrame prepare(VehicleStructure source, VehicleWorld view,
            VehicleCouplerTopology topology, List<BlockPos> armRoots) {
        // The limits are a non-empty section list of at most 128 sections, at most 512 links and
        // at most 64 arm roots, and the view must wrap this exact structure.
        if (source == null || view == null || view.structure != source || topology == null || armRoots == null
                || topology.sections.isEmpty()
                || topology.sections.size() > 128
                || topology.links.size() > 512
                || armRoots.size() > 64) {
            throw new IllegalArgumentException("Constraint frame bounds/identity");
        }
        // Walks out through nested vehicle views to the first world that is not one; more than 8
        // levels throws, which also ends a parent chain that loops.
        World chain = view;
        int depth = 0;
        while (chain instanceof VehicleWorld) {
            if (++depth > 8) {
                throw new IllegalArgumentException("Nested constraint view bound");
            }
            chain = ((VehicleWorld) chain).parent;
        }
        // A chain that ends in null fails here as well as one that is not on the owning thread.
        if (chain == null || chain.field_72995_K || chain.func_73046_m() == null
                || !chain.func_73046_m().func_152345_ab()) {
            throw new IllegalStateException("Constraint frame requires owning server thread");
        }
        return project(source, view, topology, armRoots);
    }

    /**
     * Builds the body graph and endpoint model. Sections joined by rigid links without arm heads share one body;
     * every arm root must be a live, owning gear tile of the view.
     */
    static VehicleArmConstraintFrame project(VehicleStructure source, VehicleWorld view,
            VehicleCouplerTopology topology, List<BlockPos> armRoots) {
        // project repeats prepare's checks because it can be called directly from this package
        // without the thread check.
        if (source == null || view == null || view.structure != source || topology == null || armRoots == null
                || topology.sections.isEmpty()
                || topology.sections.size() > 128
                || topology.links.size() > 512
                || armRoots.size() > 64) {
            throw new IllegalArgumentException("Constraint frame bounds/identity");
        }
        // Union-find over sections: each section starts as its own set.
        int[] parent = new int[topology.sections.size()];
        for (int index = 0; index < parent.length; index++) {
            parent[index] = index;
        }
        for (VehicleCouplerTopology.Link link : topology.links) {
            // Null heads throw even on articulated links, because this check runs before the skip
            // below.
            if (link.headA == null || link.headB == null) {
                throw new IllegalArgumentException("Constraint frame needs stable head addresses");
            }
            if (link.articulation || link.headA.address.arm != null || link.headB.address.arm != null) {
                continue; // articulated or arm-carried links keep their sections as separate bodies.
            }
            // Hangs second's set under first's representative. For example, rigid links 0–1 and
            // 1–2 leave sections 0, 1 and 2 in one set.
            parent[find(parent, link.second)] = find(parent, link.first);
        }
        // The root section's set is given id 0 first; other sets get ids in order of their lowest
        // section. For example, with three sections, one rigid link 0–1 and root 2, body becomes
        // [1, 1, 0].
        Map<Integer, Integer> roots = new LinkedHashMap<Integer, Integer>();
        roots.put(find(parent, topology.root), 0);
        int[] body = new int[parent.length];
        for (int index = 0; index < body.length; index++) {
            int root = find(parent, index);
            Integer id = roots.get(root);
            if (id == null) {
                id = roots.size();
                roots.put(root, id);
            }
            body[index] = id;
        }
        List<BlockPos> matchedRoots = new ArrayList<BlockPos>();
        Map<BlockPos, Integer> rootIndex = new HashMap<BlockPos, Integer>();
        VehicleArmConstraintModel.Arm[] modelArms = new VehicleArmConstraintModel.Arm[armRoots.size()];
        for (BlockPos original : armRoots) {
            // Null or repeated roots are rejected before any tile is read.
            if (original == null || rootIndex.containsKey(original)) {
                throw new IllegalArgumentException("Duplicate/missing arm root");
            }
            BlockPos root = original.func_185334_h();
            TileEntity tile = view.tiles.get(root);
            // The tile must be a live gear tile in this view, must own itself, and must be the
            // carrier of a topology section.
            if (!(tile instanceof GearTileEntity) || tile.func_145837_r() || tile.func_145831_w() != view
                    || !root.equals(((GearTileEntity) tile).owner())
                    || !topology.section.containsKey(root)) {
                throw new IllegalArgumentException("Constraint arm owner changed");
            }
            // Arm ids follow armRoots order, so modelArms, matchedRoots and rootIndex agree;
            // capture throws if the gear fails its health or pose checks.
            int id = matchedRoots.size();
            rootIndex.put(root, id);
            matchedRoots.add(root);
            modelArms[id] = VehicleArmConstraintModel.Arm.capture((GearTileEntity) tile);
        }
        List<CouplerGraphConstraint.Link> constraints = new ArrayList<CouplerGraphConstraint.Link>();
        List<VehicleArmConstraintModel.Endpoint> endpoints = new ArrayList<VehicleArmConstraintModel.Endpoint>();
        // Pre-sized with nulls so each link can set slots 2k and 2k+1; every slot is filled below,
        // or the method throws.
        for (int index = 0; index < topology.links.size() * 2; index++) {
            endpoints.add(null);
        }
        int physicalLink = 0;
        for (VehicleCouplerTopology.Link link : topology.links) {
            VehicleArmCouplers.Head[] heads = {link.headA, link.headB};
            for (int side = 0; side < 2; side++) {
                VehicleArmCouplers.Head head = heads[side];
                Integer carrier = topology.section.get(head.carrier);
                // A head's carrier must be the section on its own side of the link: first for
                // headA, second for headB.
                if (carrier == null || carrier != (side == 0 ? link.first : link.second)) {
                    throw new IllegalArgumentException("Constraint head carrier changed");
                }
                int arm = -1;
                VehicleStructure.Cell cell;
                // A vehicle-fixed head is looked up in the vehicle structure; an arm head is
                // looked up in that arm's payload blocks and records the arm's model index.
                if (head.address.arm == null) {
                    cell = source.at(head.address.cell);
                } else {
                    Integer id = rootIndex.get(head.address.arm);
                    if (id == null) {
                        throw new IllegalArgumentException("Constraint arm is absent from explicit control frame");
                    }
                    arm = id;
                    GearTileEntity owner = (GearTileEntity) view.tiles.get(head.address.arm);
                    cell = owner.payload().blocks.at(head.address.cell);
                }
                // A wrong block fails the same way as a missing one.
                if (cell == null || !(cell.state.func_177230_c() instanceof BlockCoupler)) {
                    throw new IllegalArgumentException("Original constraint Coupler unavailable");
                }
                IBlockState state = cell.state;
                EnumFacing facing = (EnumFacing) state
                        .func_177229_b((IProperty) BlockCoupler.FACING);
                // The point sits half a block from the cell's centre in the facing direction; for
                // example, a Coupler at (10, 64, 3) facing +x gives x 11.0 and z 3.5, with y taken
                // from couplingHeight. A vertical facing instead puts y on the top or bottom face.
                double x = cell.pos.func_177958_n() + 0.5 + facing.func_82601_c() * 0.5;
                double z = cell.pos.func_177952_p() + 0.5 + facing.func_82599_e() * 0.5;
                double y = cell.pos.func_177956_o()
                        + (facing.func_176740_k() == EnumFacing.Axis.Y
                                ? 0.5 + facing.func_96559_d() * 0.5
                                : BlockCoupler.couplingHeight(state));
                endpoints.set(physicalLink * 2 + side,
                        new VehicleArmConstraintModel.Endpoint(arm, x, y, z));
            }
            // For a rigid link with no arm heads both sections were merged above, so this
            // constraint joins a body to itself.
            constraints.add(new CouplerGraphConstraint.Link(body[link.first], body[link.second]));
            physicalLink++;
        }
        // Rigid links with an arm head get two extra endpoint pairs, offset 16 blocks along the first two native
        // axes of the arm (or the world axes for vehicle-fixed endpoints).
        for (int index = 0; index < topology.links.size(); index++) {
            VehicleCouplerTopology.Link link = topology.links.get(index);
            if (link.articulation
                    || link.headA.address.arm == null && link.headB.address.arm == null) {
                continue;
            }
            for (int axis = 0; axis < 2; axis++) {
                for (int side = 0; side < 2; side++) {
                    // For example, an arm endpoint at (11, 64.7, 3.5) whose placed basis row for
                    // axis 0 is (0, 0, 1) gets a copy at (11, 64.7, 19.5); a vehicle-fixed
                    // endpoint on axis 1 moves 16 up in y.
                    VehicleArmConstraintModel.Endpoint base = endpoints.get(index * 2 + side);
                    double[] position = {base.x, base.y, base.z};
                    for (int component = 0; component < 3; component++) {
                        double movement = 16.0
                                * (base.arm < 0 ? (axis == component ? 1.0 : 0.0)
                                        : modelArms[base.arm].nativeOffset(axis, component));
                        position[component] += movement;
                    }
                    endpoints.add(new VehicleArmConstraintModel.Endpoint(base.arm, position[0],
                            position[1], position[2]));
                }
                // One constraint per axis, matching the two endpoints just appended, which keeps
                // constraint k aligned with endpoints 2k and 2k+1.
                constraints.add(new CouplerGraphConstraint.Link(body[link.first], body[link.second]));
            }
        }
        // The total is the link count plus two for each arm-carried rigid link; for example, 400
        // links with 60 such links make 520 and throw. The same limit keeps the endpoint count
        // within the model's 1024.
        if (constraints.size() > 512) {
            throw new IllegalArgumentException("Rigid Coupler constraint budget");
        }
        // The graph gets the body count, root body 0 and the constraints in endpoint-pair order.
        return new VehicleArmConstraintFrame(
                new CouplerGraphConstraint.Graph(roots.size(), body[topology.root], constraints),
                new VehicleArmConstraintModel(modelArms,
                        endpoints.toArray(new VehicleArmConstraintModel.Endpoint[0])),
                matchedRoots, body, topology.links.size());
    }

    /**
     * Follows parent pointers to the set representative without shortening them, so each call
     * costs the current depth of the tree.
     */
    private static int find(int[] parent, int node) {
        while (parent[node] != node) {
            node = parent[node];
        }
        return node;
    }
}
