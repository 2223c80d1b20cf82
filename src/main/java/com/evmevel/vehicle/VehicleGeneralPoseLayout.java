/*
 * Builds a deterministic layout for a vehicle's frame bodies and a hash token of the state that
 * layout depends on. project checks that the structure, coupler topology and constraint frame
 * agree and stay within bounds. It then gives each body a carrier, the smallest native position
 * among the sections mapped to it, and orders the bodies by carrier. Finally it feeds one FNV hash
 * with a header, the native cells, each arm's state in root order and each closed link in
 * head-address order. capture checks the world chain before calling project, and any mismatch
 * throws instead of returning a layout.
 */
package com.evmevel.vehicle;

import com.evmevel.coupler.BlockCoupler;
import com.evmevel.gear.ArmPayload;
import com.evmevel.gear.GearBlock;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.gear.core.GearTopology;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/**
 * Bounded map from frame bodies to their deterministic carrier positions, plus a token hashing the native cells,
 * arm state and closed constraints. Tile-cell arrival order is excluded, while arm roots, closed constraints,
 * and retained artifacts are canonically ordered.
 */
public final class VehicleGeneralPoseLayout {
    /**
     * Mixed into the hash header, so changing it changes every token.
     */
    public static final int VERSION = 1;
    /**
     * Cap on payload cells and on total retained cells: native cells plus stored section cells,
     * plus payload cells of arms whose payload is not materialized, summed over all arms.
     */
    private static final int MAX_OWNERSHIP = 65536;
    /**
     * Orders cells by BlockPos natural order, so the hash input never depends on list order.
     */
    private static final Comparator<VehicleStructure.Cell> CELLS =
            (a, b) -> a.pos.compareTo(b.pos);

    /**
     * Hash produced by project; never zero, because a zero hash is replaced by 1.
     */
    private final long token;
    /**
     * Indexed by frame body; each entry is non-null, distinct, and lies within 0 to MAX_AXIS - 1
     * on every axis.
     */
    private final BlockPos[] carriers;
    /**
     * Body indices sorted by their carrier positions.
     */
    private final int[] canonical;
    private final int root;

    private VehicleGeneralPoseLayout(long token, BlockPos[] carriers, int[] canonical, int root) {
        this.token = token;
        this.carriers = carriers;
        this.canonical = canonical;
        this.root = root;
    }

    public long token() {
        return token;
    }

    public int bodies() {
        return carriers.length;
    }

    public int rootBody() {
        return root;
    }

    /**
     * Throws ArrayIndexOutOfBoundsException for a body outside 0 to bodies() - 1.
     */
    public BlockPos carrier(int frameBody) {
        return carriers[frameBody];
    }

    public int canonicalBody(int index) {
        return canonical[index];
    }

    /**
     * Linear scan; carriers are distinct, so at most one body matches, and -1 means none does.
     */
    public int bodyForCarrier(BlockPos carrier) {
        for (int i = 0; i < carriers.length; i++) {
            if (carriers[i].equals(carrier)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Fixed size estimate rather than a measurement: for example, 3 bodies give 64 + 44 * 3 = 196
     * bytes.
     */
    public long retainedBytes() {
        return 64L + 44L * carriers.length;
    }

    /** Capture {@code frame} against the same native view; only allowed on the physical server thread. */
    public static VehicleGeneralPoseLayout capture(VehicleStructure source, VehicleWorld view,
            VehicleCouplerTopology topology, VehicleArmConstraintFrame frame) {
        // Follows parent links through nested VehicleWorld views down to the base world; a ninth
        // level throws. A view whose parent is a plain World ends with depth 1.
        World physical = view;
        int depth = 0;
        while (physical instanceof VehicleWorld) {
            if (++depth > 8) {
                throw new IllegalArgumentException("Nested general layout bound");
            }
            physical = ((VehicleWorld)physical).parent;
        }
        // The base world must be non-null and pass all three further conditions; otherwise
        // IllegalStateException is thrown and nothing is projected.
        if (physical == null || physical.field_72995_K || physical.func_73046_m() == null
                || !physical.func_73046_m().func_152345_ab()) {
            throw new IllegalStateException("General layout requires the physical server thread");
        }
        return project(source, view, topology, frame);
    }

    /**
     * Package-private entry point that skips the thread and world-chain checks done by capture.
     */
    static VehicleGeneralPoseLayout project(VehicleStructure source, VehicleWorld view,
            VehicleCouplerTopology topology, VehicleArmConstraintFrame frame) {
        // Counts in the frame must equal the topology's, the view must wrap this exact structure,
        // and the limits are 128 sections, 512 links, 64 arms and MAX_BLOCKS native cells.
        if (source == null || view == null || view.structure != source || topology == null || frame == null
                || source.cells.size() > VehicleHullLimits.MAX_BLOCKS
                || topology.sections.size() > 128
                || topology.links.size() > 512
                || frame.sections() != topology.sections.size()
                || frame.physicalLinks() != topology.links.size()
                || frame.arms() > 64) {
            throw new IllegalArgumentException("General layout bounds/source changed");
        }
        // Every body must later receive a carrier from some section, so each body needs at least
        // one section; this bounds count by the section count.
        int count = frame.graph().bodies;
        BlockPos[] carriers = new BlockPos[count];
        // Several sections can share one body, and its carrier becomes the smallest position,
        // under BlockPos compareTo, across all of them. Each position must still be a cell of
        // source and be recorded in the topology under this same section.
        for (int section = 0; section < topology.sections.size(); section++) {
            int body = frame.sectionBody(section);
            if (body < 0 || body >= count) {
                throw new IllegalArgumentException("General frame body disappeared");
            }
            for (BlockPos at : topology.sections.get(section)) {
                if (source.at(at) == null || !Integer.valueOf(section).equals(topology.section.get(at))) {
                    throw new IllegalArgumentException("General native section identity changed");
                }
                if (carriers[body] == null || at.compareTo(carriers[body]) < 0) {
                    carriers[body] = at.func_185334_h();
                }
            }
        }
        // A body left without a carrier, or with one outside 0 to 63 on any axis when MAX_AXIS is
        // 64, is rejected.
        Integer[] order = new Integer[count];
        for (int body = 0; body < count; body++) {
            BlockPos at = carriers[body];
            if (at == null || at.func_177958_n() < 0 || at.func_177958_n() >= VehicleHullLimits.MAX_AXIS
                    || at.func_177956_o() < 0 || at.func_177956_o() >= VehicleHullLimits.MAX_AXIS
                    || at.func_177952_p() < 0 || at.func_177952_p() >= VehicleHullLimits.MAX_AXIS) {
                throw new IllegalArgumentException("General body needs an owned native carrier");
            }
            // Quadratic duplicate check, kept small because count cannot exceed the 128 sections.
            for (int previous = 0; previous < body; previous++) {
                if (at.equals(carriers[previous])) {
                    throw new IllegalArgumentException("Duplicate general body carrier");
                }
            }
            order[body] = body;
        }
        // Sorting indices by carrier gives an order that does not depend on how the frame numbered
        // its bodies.
        Arrays.sort(order, (a, b) -> carriers[a].compareTo(carriers[b]));
        int[] canonical = new int[count];
        for (int i = 0; i < count; i++) {
            canonical[i] = order[i];
        }
        // The frame's root body must be the body that owns the topology's root section.
        if (frame.graph().root != frame.sectionBody(topology.root)) {
            throw new IllegalArgumentException("General root body changed");
        }

        // Header: a tag constant, the version, the body count, the root carrier, the seat, the
        // facing and the six bounds values, followed by every carrier in canonical order.
        Hash hash = new Hash();
        hash.number(0x474C5931L);
        hash.number(VERSION);
        hash.number(count);
        hash.position(carriers[frame.graph().root]);
        hash.position(source.seat);
        hash.number(source.facing.ordinal());
        hash.real(source.bounds.field_72340_a);
        hash.real(source.bounds.field_72338_b);
        hash.real(source.bounds.field_72339_c);
        hash.real(source.bounds.field_72336_d);
        hash.real(source.bounds.field_72337_e);
        hash.real(source.bounds.field_72334_f);
        for (int body : canonical) {
            hash.position(carriers[body]);
        }
        // Each native cell is hashed with its own body's carrier, so moving a section to another
        // body changes the token.
        List<VehicleStructure.Cell> nativeCells = sorted(source.cells);
        hash.number(nativeCells.size());
        for (VehicleStructure.Cell cell : nativeCells) {
            Integer section = topology.section.get(cell.pos);
            if (section == null) {
                throw new IllegalArgumentException("General owned cell lost its body");
            }
            hash.position(cell.pos);
            hash.position(carriers[frame.sectionBody(section)]);
        }

        // First pass validates each arm through owner, enforces the limits after each arm and
        // rejects repeated roots. For example, 100 native cells plus one arm with 10 stored
        // section cells and 20 unmaterialized payload cells give ownership 130 and payloadCells
        // 20.
        List<BlockPos> roots = new ArrayList<BlockPos>();
        long ownership = source.cells.size();
        long payloadCells = 0L;
        for (int i = 0; i < frame.arms(); i++) {
            BlockPos at = frame.arm(i);
            GearTileEntity arm = owner(source, view, at);
            ArmPayload payload = arm.payload();
            payloadCells += payload.blocks.cells.size();
            ownership += arm.storedSectionCells().size();
            if (!payload.materialized()) {
                ownership += payload.blocks.cells.size();
            }
            if (payloadCells > MAX_OWNERSHIP || ownership > MAX_OWNERSHIP) {
                throw new IllegalArgumentException("General retained ownership exceeds bounded descriptor work");
            }
            if (roots.contains(at)) {
                throw new IllegalArgumentException("Duplicate general arm root");
            }
            roots.add(at.func_185334_h());
        }
        // The second pass walks roots in sorted order, so frame arm order does not affect the
        // token; owner runs again for each root.
        Collections.sort(roots);
        hash.number(roots.size());
        for (BlockPos at : roots) {
            GearTileEntity arm = owner(source, view, at);
            ArmPayload payload = arm.payload();
            hash.position(at);
            hash.position(carriers[frame.sectionBody(topology.section.get(at))]);
            hash.text(source.at(at).state.func_177230_c().getRegistryName().toString());
            hash.number(((GearBlock)source.at(at).state.func_177230_c()).kind().ordinal());
            hash.number(arm.mode().ordinal());
            hash.number(arm.mountDirection().ordinal());
            hash.number(arm.direction().ordinal());
            hash.number(arm.armSize());
            hash.number(arm.assembly().columnHeight());
            hash.number(arm.assembly().kind().ordinal());
            hash.number(arm.footFacing().ordinal());
            hash.real(arm.footMountOffset());
            // Copied and sorted before hashing, so the order of columns() does not matter.
            List<BlockPos> columns = new ArrayList<BlockPos>(arm.columns());
            Collections.sort(columns);
            hash.number(columns.size());
            for (BlockPos column : columns) {
                hash.position(column);
            }
            hash.number(arm.assembly().feet().size());
            for (GearTopology.Cell foot : arm.assembly().feet()) {
                hash.number(foot.x);
                hash.number(foot.y);
                hash.number(foot.z);
            }
            GearTopology.Cell contact = arm.assembly().anchorFoot();
            hash.number(contact.x);
            hash.number(contact.y);
            hash.number(contact.z);
            hash.real(arm.activeAngle());
            hash.real(arm.configuredEndAngle());
            hash.real(arm.physicalStartAngle());
            hash.real(arm.configuredActiveExtension());
            hash.number(arm.rotatePayload() ? 1L : 0L);
            hash.number(arm.armRetractionStroke() ? 1L : 0L);
            hash.number(arm.trackRetractionStroke() ? 1L : 0L);
            hash.number(arm.isExtendedTrackStroke() ? 1L : 0L);
            hash.position(payload.offset);
            // Nine ints read as a 3x3 matrix whose identity has 1 at indices 0, 4 and 8 (i % 4 ==
            // 0). Only a non-identity basis is hashed, behind a marker number, so an identity
            // basis adds nothing.
            int[] placedBasis = payload.placedTileBasis();
            boolean turned = false;
            for (int i = 0; i < 9; i++) {
                turned |= placedBasis[i] != ((i % 4 == 0) ? 1 : 0);
            }
            if (turned) {
                hash.number(0x48424631L);
                for (int component : placedBasis) {
                    hash.number(component);
                }
            }
            hash.number(payload.materialized() ? 1L : 0L);
            List<VehicleStructure.Cell> cells = sorted(payload.blocks.cells);
            hash.number(cells.size());
            // placedCellPosition takes an index into the unsorted cell list, while hashing walks
            // the sorted copy, so each position is mapped back to its original index.
            Map<BlockPos, Integer> indexes = null;
            if (payload.materialized()) {
                indexes = new HashMap<BlockPos, Integer>();
                for (int i = 0; i < payload.blocks.cells.size(); i++) {
                    indexes.put(payload.blocks.cells.get(i).pos, i);
                }
            }
            for (VehicleStructure.Cell cell : cells) {
                hash.position(cell.pos);
                if (indexes != null) {
                    hash.position(payload.placedCellPosition(arm, indexes.get(cell.pos)));
                }
            }
            List<VehicleStructure.Cell> stored = sorted(arm.storedSectionCells());
            hash.number(stored.size());
            for (VehicleStructure.Cell cell : stored) {
                hash.position(cell.pos);
            }
        }

        // Each link needs two heads, neither of them released.
        List<Edge> edges = new ArrayList<Edge>();
        for (VehicleCouplerTopology.Link link : topology.links) {
            if (link.headA == null || link.headB == null || link.headA.released || link.headB.released) {
                throw new IllegalArgumentException("General closed constraint lacks stable heads");
            }
            edges.add(new Edge(link));
        }
        // Edges are sorted by first address and then by second address, so equal pairs end up
        // adjacent and the duplicate check only compares each edge with the one before it.
        Collections.sort(edges, (a, b) -> {
            int c = address(a.first.address, b.first.address);
            return c != 0 ? c : address(a.second.address, b.second.address);
        });
        hash.number(edges.size());
        Edge previous = null;
        for (Edge edge : edges) {
            if (previous != null && address(previous.first.address, edge.first.address) == 0
                    && address(previous.second.address, edge.second.address) == 0) {
                throw new IllegalArgumentException("Duplicate general closed pair");
            }
            hash.number(edge.link.articulation ? 1L : 0L);
            head(hash, edge.first, source, view, topology, frame, carriers);
            head(hash, edge.second, source, view, topology, frame, carriers);
            previous = edge;
        }
        // A zero hash becomes 1, which keeps the token non-zero.
        return new VehicleGeneralPoseLayout(hash.value == 0L ? 1L : hash.value,
                carriers, canonical, frame.graph().root);
    }

    /** Resolves the live, operational arm owning {@code at}; failed, taxi and journaled states are rejected. */
    private static GearTileEntity owner(VehicleStructure source, VehicleWorld view, BlockPos at) {
        // The tile at the position must be a live GearTileEntity in this view, and the structure
        // cell there must hold a GearBlock.
        TileEntity raw = view.tiles.get(at);
        VehicleStructure.Cell cell = source.at(at);
        if (!(raw instanceof GearTileEntity) || raw.func_145837_r() || raw.func_145831_w() != view || cell == null
                || !(cell.state.func_177230_c() instanceof GearBlock)) {
            throw new IllegalArgumentException("General arm owner changed");
        }
        GearTileEntity arm = (GearTileEntity)raw;
        // The tile must also name this same position as its owner.
        if (!at.equals(arm.owner()) || !arm.isOperational() || arm.assembly() == null || arm.payload() == null
                || arm.hasFailedArmSnapshot() || arm.hasTaxiData() || arm.payload().hasOwnershipJournal()) {
            throw new IllegalArgumentException("General arm ownership unavailable");
        }
        return arm;
    }

    /**
     * Sorts a copy, so the caller's list keeps its order.
     */
    private static List<VehicleStructure.Cell> sorted(List<VehicleStructure.Cell> cells) {
        List<VehicleStructure.Cell> copy = new ArrayList<VehicleStructure.Cell>(cells);
        Collections.sort(copy, CELLS);
        return copy;
    }

    /**
     * Puts the two heads of a link in address order, so swapping headA and headB yields the same
     * edge and the same hash.
     */
    private static final class Edge {
        final VehicleCouplerTopology.Link link;
        final VehicleArmCouplers.Head first;
        final VehicleArmCouplers.Head second;

        Edge(VehicleCouplerTopology.Link link) {
            this.link = link;
            // Addresses that compare equal leave headB first.
            boolean forward = address(link.headA.address, link.headB.address) < 0;
            first = forward ? link.headA : link.headB;
            second = forward ? link.headB : link.headA;
        }
    }

    /**
     * Addresses without an arm sort before any that have one; after that the arm positions are
     * compared, then the cells.
     */
    private static int address(VehicleArmCouplers.Address a, VehicleArmCouplers.Address b) {
        if (a.arm == null && b.arm != null) {
            return -1;
        }
        if (a.arm != null && b.arm == null) {
            return 1;
        }
        int result = a.arm == null ? 0 : a.arm.compareTo(b.arm);
        return result != 0 ? result : a.cell.compareTo(b.cell);
    }

    /**
     * Hashes the carrier of the head's section, its address and optional native cell, each behind
     * a presence flag, then its legacy and local fields. It then revalidates the original coupler
     * block, taken from the native structure or from the owning arm's payload.
     */
    private static void head(Hash hash, VehicleArmCouplers.Head head, VehicleStructure source,
            VehicleWorld view, VehicleCouplerTopology topology, VehicleArmConstraintFrame frame, BlockPos[] carriers) {
        Integer section = topology.section.get(head.carrier);
        if (section == null) {
            throw new IllegalArgumentException("General head carrier changed");
        }
        hash.position(carriers[frame.sectionBody(section)]);
        // The presence flag before an optional position keeps a missing value and a present one
        // from producing the same byte stream.
        hash.number(head.address.arm == null ? 0L : 1L);
        if (head.address.arm != null) {
            hash.position(head.address.arm);
        }
        hash.position(head.address.cell);
        hash.number(head.nativeCell == null ? 0L : 1L);
        if (head.nativeCell != null) {
            hash.position(head.nativeCell);
        }
        hash.position(head.legacyCell);
        hash.number(head.legacyFacing.ordinal());
        hash.real(head.legacyHeight);
        hash.real(head.localX);
        hash.real(head.localY);
        hash.real(head.localZ);
        hash.number(head.articulated ? 1L : 0L);

        // When the address names an arm, owner revalidates that arm before its payload is read.
        VehicleStructure.Cell original = head.address.arm == null
                ? source.at(head.address.cell)
                : owner(source, view, head.address.arm).payload().blocks.at(head.address.cell);
        if (original == null || !(original.state.func_177230_c() instanceof BlockCoupler)) {
            throw new IllegalArgumentException("General original head disappeared");
        }
        hash.text(original.state.func_177230_c().getRegistryName().toString());
        hash.number(((EnumFacing)original.state.func_177229_b(BlockCoupler.FACING)).ordinal());
        hash.real(BlockCoupler.couplingHeight(original.state));
    }

    /** 64-bit FNV-1a over the little-endian bytes of each hashed value. */
    private static final class Hash {
        long value = 0xcbf29ce484222325L;

        /**
         * Feeds eight bytes, lowest first; for example, 1 feeds byte 01 and then seven 00 bytes.
         */
        void number(long number) {
            for (int i = 0; i < 8; i++) {
                value = (value ^ (number & 0xff)) * 1099511628211L;
                number >>>= 8;
            }
        }

        void position(BlockPos at) {
            number(at.func_177958_n());
            number(at.func_177956_o());
            number(at.func_177952_p());
        }

        void real(double value) {
            if (!Double.isFinite(value)) {
                throw new IllegalArgumentException("Nonfinite general layout geometry");
            }
            // value == 0.0 also holds for -0.0, so both signed zeros hash identically.
            number(Double.doubleToLongBits(value == 0.0D ? 0.0D : value));
        }

        void text(String text) {
            // The length prefix keeps consecutive texts apart: "ab" then "c" hashes differently
            // from "a" then "bc".
            number(text.length());
            for (int i = 0; i < text.length(); i++) {
                number(text.charAt(i));
            }
        }
    }
}
