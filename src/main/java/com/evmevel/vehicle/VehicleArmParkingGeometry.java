/*
 * Converts the craft's coupler topology and each arm's candidate poses into the fixed-point
 * problem the grid parking solver takes. project records one Arm per candidate entry, in map
 * order, as a solver variable whose domain size is its candidate count. It then walks every
 * topology link and turns each distinct coupler head into a Port: a native head has one fixed
 * contact point, and an arm head has one point per candidate pose. Links become pairs of port
 * indices. problem() copies arms, ports and links into GridCouplerParking types, together with the
 * section count and the root.
 */
package com.evmevel.vehicle;

import com.evmevel.coupler.BlockCoupler;
import com.evmevel.gear.ArmGridMapping;
import com.evmevel.gear.ArmParkingCandidates;
import com.evmevel.gear.ArmParkingSource;
import com.evmevel.gear.ArmPayload;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.physics.GridCouplerParking;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;

/**
 * Direct bounded translation from logical Coupler contacts to the closed parking solver.
 */
final class VehicleArmParkingGeometry {
    /**
     * Fixed-point subdivisions per block edge; every contact coordinate is a block coordinate
     * times this.
     */
    static final int SCALE = 1024;
    /**
     * Bounds on arms, sections, distinct ports, and total contact choices across all ports.
     */
    static final int MAX_ARMS = 64;
    static final int MAX_BODIES = 128;
    static final int MAX_PORTS = 512;
    static final int MAX_POINTS = 65536;

    static final class Point {
        final long x;
        final long y;
        final long z;
        final int facing;
        /**
         * Places the contact on the coupler's facing face: x and z start at the cell centre and
         * move half a block along the facing. For an east face in cell x = 3 that gives 3*1024 +
         * 512 + 512 = 4096, the cell's east boundary. Horizontal facings take y from the coupling
         * height, e.g. 0.25 gives cell y*1024 + 256; up and down faces use the cell's top or
         * bottom boundary.
         */
        Point(BlockPos cell, IBlockState state) {
            if (!(state.func_177230_c() instanceof BlockCoupler)) throw new IllegalArgumentException("Parking contact is not a Coupler");
            EnumFacing face = (EnumFacing)state.func_177229_b((IProperty)BlockCoupler.FACING);
            // The face's numeric index travels to the solver with the point.
            facing = face.func_176745_a();
            x = (long)cell.func_177958_n() * SCALE + SCALE / 2 + face.func_82601_c() * SCALE / 2;
            z = (long)cell.func_177952_p() * SCALE + SCALE / 2 + face.func_82599_e() * SCALE / 2;
            y = (long)cell.func_177956_o() * SCALE
                    + (face.func_176740_k() == EnumFacing.Axis.Y
                    ? SCALE / 2 + face.func_96559_d() * SCALE / 2
                    : Math.round(BlockCoupler.couplingHeight(state) * (double)SCALE));
        }
    }

    /**
     * One arm as a solver variable. body is the section holding its gear tile. payload is the
     * prepared source's payload when one exists, otherwise the tile's payload at construction.
     */
    static final class Arm {
        final GearTileEntity owner;
        final ArmPayload payload;
        final ArmPayload originalPayload;
        final ArmParkingSource prepared;
        final ArmParkingCandidates.Result options;
        final int body;

        Arm(GearTileEntity owner, ArmParkingCandidates.Result options, int body, ArmParkingSource prepared) {
            this.owner = owner;
            originalPayload = owner.payload();
            this.prepared = prepared;
            payload = prepared == null ? originalPayload : prepared.payload();
            this.options = options;
            this.body = body;
        }
    }

    /**
     * A distinct coupler head on a section; variable is the index of the arm whose candidate
     * selects the choice, or -1 for a native head with one fixed choice.
     */
    static final class Port {
        final VehicleArmCouplers.Address address;
        final int body;
        final int variable;
        final Point[] choices;
        Port(VehicleArmCouplers.Address address, int body, int variable, Point[] choices) {
            this.address = address;
            this.body = body;
            this.variable = variable;
            this.choices = choices;
        }
    }

    final VehicleCouplerTopology topology;
    final List<Arm> arms;
    final List<Port> ports;
    /**
     * Each row holds the two port indices joined by one topology link, in topology link order.
     */
    final int[][] links;

    private VehicleArmParkingGeometry(VehicleCouplerTopology topology, List<Arm> arms, List<Port> ports, int[][] links) {
        this.topology = topology;
        // Copied into unmodifiable lists so later edits to the builder lists do not reach the
        // geometry.
        this.arms = Collections.unmodifiableList(new ArrayList<>(arms));
        this.ports = Collections.unmodifiableList(new ArrayList<>(ports));
        this.links = links;
    }

    GridCouplerParking.Problem problem() {
        int[] counts = new int[arms.size()];
        // Domain size of arm variable i; choice k of every port on arm i is that contact under
        // candidate k.
        for (int i = 0; i < counts.length; i++) counts[i] = arms.get(i).options.candidates.size();
        List<GridCouplerParking.Port> projected = new ArrayList<>();
        for (Port port : ports) {
            GridCouplerParking.Point[] choices = new GridCouplerParking.Point[port.choices.length];
            for (int i = 0; i < choices.length; i++) {
                Point p = port.choices[i];
                choices[i] = new GridCouplerParking.Point(p.x, p.y, p.z, p.facing);
            }
            projected.add(new GridCouplerParking.Port(port.body, port.variable, choices));
        }
        List<GridCouplerParking.Link> constraints = new ArrayList<>();
        for (int[] link : links) constraints.add(new GridCouplerParking.Link(link[0], link[1]));
        return new GridCouplerParking.Problem(topology.sections.size(), topology.root, counts, projected, constraints);
    }

    static VehicleArmParkingGeometry project(VehicleStructure source, VehicleWorld view,
                                             VehicleCouplerTopology topology,
                                             Map<BlockPos, ArmParkingCandidates.Result> candidates) {
        // Form with no prepared sources, so every arm uses its tile's current payload.
        return project(source, view, topology, candidates, Collections.<BlockPos, ArmParkingSource>emptyMap());
    }

    static VehicleArmParkingGeometry project(VehicleStructure source, VehicleWorld view,
                                             VehicleCouplerTopology topology,
                                             Map<BlockPos, ArmParkingCandidates.Result> candidates,
                                             Map<BlockPos, ArmParkingSource> prepared) {
        // Rejects a view built for another structure, and layouts over the section or arm bounds,
        // before any work.
        if (view == null || view.structure != source || topology == null
                || topology.sections.size() > MAX_BODIES || candidates.size() > MAX_ARMS) {
            throw new IllegalArgumentException("Arm parking layout exceeds its search bounds");
        }
        List<Arm> arms = new ArrayList<>();
        Map<BlockPos, Integer> variables = new LinkedHashMap<>();
        for (Map.Entry<BlockPos, ArmParkingCandidates.Result> entry : candidates.entrySet()) {
            TileEntity raw = view.tiles.get(entry.getKey());
            Integer body = topology.section.get(entry.getKey());
            ArmParkingCandidates.Result options = entry.getValue();
            // Every entry must name a gear tile with a payload that lies in a section and has a
            // complete, non-empty candidate list; one bad entry aborts the whole projection.
            if (!(raw instanceof GearTileEntity) || ((GearTileEntity)raw).payload() == null || body == null
                    || options == null || options.status != ArmParkingCandidates.Status.COMPLETE
                    || options.candidates.isEmpty()) {
                throw new IllegalArgumentException("No complete native arm parking choices");
            }
            ArmParkingSource token = prepared.get(entry.getKey());
            // A prepared source must come from this same structure and tile and still be owned,
            // otherwise its payload may no longer match the tile.
            if (token != null && (token.source() != source || token.owner() != raw || !token.stillOwned())) {
                throw new IllegalArgumentException("Prepared arm parking source changed");
            }
            // The arm index equals insertion order, which is the candidates map's iteration order.
            variables.put(entry.getKey(), arms.size());
            arms.add(new Arm((GearTileEntity)raw, options, body, token));
        }
        Map<VehicleArmCouplers.Address, Integer> indexes = new LinkedHashMap<>();
        List<Port> ports = new ArrayList<>();
        int[][] links = new int[topology.links.size()][2];
        int points = 0;
        int index = 0;
        for (VehicleCouplerTopology.Link link : topology.links) {
            if (link.headA == null || link.headB == null) throw new IllegalArgumentException("Parking topology lacks stable Coupler addresses");
            VehicleArmCouplers.Head[] heads = new VehicleArmCouplers.Head[] { link.headA, link.headB };
            for (int side = 0; side < 2; side++) {
                VehicleArmCouplers.Head head = heads[side];
                // Heads shared by several links map to one port, so their choices count against
                // MAX_POINTS only once.
                Integer known = indexes.get(head.address);
                if (known == null) {
                    if (ports.size() >= MAX_PORTS) throw new IllegalArgumentException("Too many arm parking contacts");
                    Integer body = topology.section.get(head.carrier);
                    if (body == null) throw new IllegalArgumentException("Parking contact carrier disappeared");
                    Point[] choices;
                    int variable = -1;
                    // A head with no arm belongs to the native structure and has a single fixed
                    // contact.
                    if (head.address.arm == null) {
                        VehicleStructure.Cell cell = source.at(head.address.cell);
                        if (cell == null) throw new IllegalArgumentException("Native parking contact disappeared");
                        choices = new Point[] {new Point(cell.pos, cell.state)};
                    } else {
                        Integer found = variables.get(head.address.arm);
                        if (found == null) throw new IllegalArgumentException("Arm parking contact has no phase domain");
                        variable = found;
                        Arm arm = arms.get(variable);
                        // The contact cell is taken from the arm's payload and moved through each
                        // candidate's mapping, so choice k holds the contact's cell and state
                        // under candidate k.
                        VehicleStructure.Cell original = arm.payload.blocks.at(head.address.cell);
                        if (original == null) throw new IllegalArgumentException("Original arm parking contact disappeared");
                        // Long arithmetic keeps the sum from overflowing; e.g. 65000 points so far
                        // plus 600 candidates exceeds 65536 and aborts.
                        if ((long)points + arm.options.candidates.size() > MAX_POINTS) {
                            throw new IllegalArgumentException("Too many arm parking contact choices");
                        }
                        choices = new Point[arm.options.candidates.size()];
                        for (int option = 0; option < choices.length; option++) {
                            ArmGridMapping mapping = arm.options.candidates.get(option).mapping();
                            IBlockState state = mapping.state(original);
                            if (state == null) throw new IllegalArgumentException("Arm parking contact cannot become a native block");
                            choices[option] = new Point(mapping.cell(original.pos), state);
                        }
                    }
                    if ((long)points + choices.length > MAX_POINTS) throw new IllegalArgumentException("Too many arm parking contact choices");
                    points += choices.length;
                    known = ports.size();
                    indexes.put(head.address, known);
                    ports.add(new Port(head.address, body, variable, choices));
                }
                // Side 0 is headA and side 1 is headB, so link rows keep the topology's head
                // order.
                links[index][side] = known;
            }
            index++;
        }
        return new VehicleArmParkingGeometry(topology, arms, ports, links);
    }
}
