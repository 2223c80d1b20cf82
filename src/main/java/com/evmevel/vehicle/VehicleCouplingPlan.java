/*
 * Builds and checks a plan that changes which blocks a ground vehicle owns: attaching a scanned
 * world section, detaching part of the vehicle back into the world, or splitting it through a
 * VehicleSplitPlan. The attach and detach factories compute the combined or retained cell list in
 * vehicle-local coordinates and pass it to the main constructor. That constructor normalizes the
 * cells, enforces the structural rules, derives the new entity position, and ends by calling
 * validate. validate can be called again later; it compares the live vehicle, player and world
 * against the snapshot (structure, pose and association generation) taken when the plan was built.
 */
package com.evmevel.vehicle;

import com.evmevel.config.BlockAvailability;
import com.evmevel.coupler.BlockCoupler;
import com.evmevel.coupler.CouplerAssociation;
import com.evmevel.coupler.CouplerAssociationData;
import com.evmevel.gear.ArmPayload;
import com.evmevel.gear.GearBlock;
import com.evmevel.rack.ModuleAutopilots;
import com.evmevel.world.ProtectionProbe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.WorldServer;
import net.minecraftforge.event.world.BlockEvent;

public final class VehicleCouplingPlan {
    public final EntityGroundVehicle craft;
    /**
     * Non-null only for plans built from a VehicleSplitPlan; validate then hands the whole check
     * to that plan.
     */
    public final VehicleSplitPlan split;
    /**
     * before is the vehicle structure captured when planning, after is the retained or joined
     * structure in its own normalized coordinates, and fragment holds the world-side cells
     * relative to fragmentOrigin.
     */
    public final VehicleStructure before, after, fragment;
    public final BlockPos fragmentOrigin;
    /**
     * primary is in before's local coordinates. afterPrimary is the same coupler moved into
     * after's coordinates, or the cell in front of it when primary itself is not kept.
     */
    public final BlockPos primary, afterPrimary;
    /**
     * True only for attach plans; validate uses it to choose between world-section checks and
     * checks that the detach space is free.
     */
    public final boolean attaching;
    /**
     * x, y, z is the entity position for the after structure; the before values and beforeYaw are
     * the pose snapshot that validate compares against.
     */
    public final double x, y, z, beforeX, beforeY, beforeZ;
    public final float beforeYaw;
    public final VehicleWorld afterView;
    public final VehicleCollision afterCollision;
    public final UUID actor;
    /**
     * Generation used for the external coupler scope of after and of the fragment view; null means
     * those views get no scope.
     */
    final UUID afterGeneration;
    /**
     * Snapshot of the craft's generation at planning time; validate fails when the craft's current
     * value differs.
     */
    private final UUID beforeGeneration;
    final VehicleStructure fragmentGeometry;
    /**
     * Set only by attach when a prospective generation exists; validate rechecks it before
     * trusting the world section.
     */
    private final VehicleArmCouplerNativeReceipt.Prepared nativeReceipt;
    /**
     * Positions next to an attached section that must still be loaded and match at validation;
     * empty for detach and split.
     */
    private final Set<BlockPos> airBoundary;

    /**
     * Uses the craft's current association generation as the generation of the new structure.
     */
    private VehicleCouplingPlan(EntityGroundVehicle craft, EntityPlayerMP actor, VehicleStructure before,
            List<VehicleStructure.Cell> cells, int supports, boolean required, VehicleStructure fragment,
            BlockPos origin, boolean attaching, BlockPos primary, Set<BlockPos> airBoundary)
            throws Exception {
        this(craft, actor, before, cells, supports, required, fragment, origin, attaching, primary,
                airBoundary, craft.couplerAssociationGeneration());
    }

    /**
     * Builds the plan without a native receipt, as detach does.
     */
    private VehicleCouplingPlan(EntityGroundVehicle craft, EntityPlayerMP actor, VehicleStructure before,
            List<VehicleStructure.Cell> cells, int supports, boolean required, VehicleStructure fragment,
            BlockPos origin, boolean attaching, BlockPos primary, Set<BlockPos> airBoundary,
            UUID associationGeneration) throws Exception {
        this(craft, actor, before, cells, supports, required, fragment, origin, attaching, primary,
                airBoundary, associationGeneration, null);
    }

    /**
     * Main constructor. The cells arrive in before's local frame and may have negative
     * coordinates. supports and required come from the caller's support scan.
     */
    private VehicleCouplingPlan(EntityGroundVehicle craft, EntityPlayerMP actor, VehicleStructure before,
            List<VehicleStructure.Cell> cells, int supports, boolean required, VehicleStructure fragment,
            BlockPos origin, boolean attaching, BlockPos primary, Set<BlockPos> airBoundary,
            UUID associationGeneration, VehicleArmCouplerNativeReceipt.Prepared receipt) throws Exception {
        this.nativeReceipt = receipt;
        // With a receipt, fragment checks use the receipt's chosen source instead of the raw
        // scanned fragment.
        this.fragmentGeometry = receipt == null ? fragment : receipt.chosenSource();
        // No general body pose may be active, because ownership changes here assume the plain
        // assembled body.
        require(craft.couplerScopeReady() && craft.generalPoseReady() &&
                craft.currentGeneralPose().bodies.isEmpty(),
                "General body poses need a complete coupling rebase before changing ownership");
        this.beforeGeneration = craft.couplerAssociationGeneration();
        this.afterGeneration = associationGeneration;
        this.split = null;
        this.craft = craft;
        this.actor = actor.func_110124_au();
        this.before = before;
        this.fragment = fragment;
        this.fragmentOrigin = origin;
        this.attaching = attaching;
        this.primary = primary;
        // Copied so later changes to the caller's set cannot alter what validate checks.
        this.airBoundary = new HashSet<BlockPos>(airBoundary);
        beforeX = craft.field_70165_t; beforeY = craft.field_70163_u; beforeZ = craft.field_70161_v; beforeYaw = craft.field_70177_z;
        // The minimums start at 0, so only negative coordinates cause a shift. For example, cells
        // spanning x from -2 to 3 give shift x = 2 and a range of 0 to 5, while cells already at x
        // >= 0 keep x unchanged.
        int minX = 0, minY = 0, minZ = 0;
        for (VehicleStructure.Cell cell : cells) { minX = Math.min(minX, cell.pos.func_177958_n()); minY = Math.min(minY, cell.pos.func_177956_o()); minZ = Math.min(minZ, cell.pos.func_177952_p()); }
        BlockPos shift = new BlockPos(-minX, -minY, -minZ);
        List<VehicleStructure.Cell> normalized = new ArrayList<VehicleStructure.Cell>();
        int controllers = 0, autopilots = 0;
        // Controllers and autonavigation modules are counted across all cells. Each cell is moved
        // by the shift, and its tile data is translated by the same offset.
        for (VehicleStructure.Cell cell : cells) {
            if (cell.state.func_177230_c() instanceof com.evmevel.blocks.BlockVehicleController) controllers++;
            autopilots += ModuleAutopilots.count(cell.tileData());
            normalized.add(new VehicleStructure.Cell(cell.pos.func_177971_a(shift), cell.state,
                    cell.hasTileData() ? VehicleTileData.translated(cell.tileData(), shift) : null));
        }
        require(controllers >= 1, "Keep a Vehicle Controller in the retained vehicle");
        require(autopilots <= 1, "A joined vehicle can contain at most one Autonavigation Module");
        // The limit is checked against the combined cell count, so an attach that pushes the
        // vehicle over the configured maximum fails here.
        require(cells.size() <= BlockAvailability.vehicleMaxBlocks(), "Joined vehicle exceeds the configured block limit");
        // The seat moves with the same shift so it still names the same block in the new
        // coordinates.
        after = new VehicleStructure(normalized, before.seat.func_177971_a(shift), before.facing, supports);
        // When primary is not part of after, for example a detached head, and the old cell was a
        // coupler, the head's facing neighbour becomes the coupling point. Otherwise the shifted
        // primary is kept as it is.
        BlockPos selected = primary.func_177971_a(shift);
        if (after.at(selected) == null) {
            VehicleStructure.Cell old = before.at(primary);
            if (old != null && old.state.func_177230_c() instanceof BlockCoupler) {
                selected = primary.func_177972_a(old.state.func_177229_b(BlockCoupler.FACING)).func_177971_a(shift);
            }
        }
        afterPrimary = selected;
        afterView = new VehicleWorld(craft.field_70170_p, after, afterGeneration == null ? null :
                VehicleWorld.CouplerScope.external(craft.func_110124_au(), afterGeneration));
        VehicleArticulation.requireAssemblyLimit(after);
        // Counts only controllers in the same topology section as the seat. The earlier check
        // accepts a controller anywhere, but here the piloted section itself must hold exactly
        // one.
        VehicleCouplerTopology topology = VehicleCouplerTopology.of(after);
        int drivenControllers = 0;
        for (VehicleStructure.Cell cell : after.cells) {
            if (cell.state.func_177230_c() instanceof com.evmevel.blocks.BlockVehicleController &&
                    topology.section.get(cell.pos).equals(topology.section.get(after.seat))) drivenControllers++;
        }
        require(drivenControllers == 1,
                "Keep exactly one Vehicle Controller in the piloted segment");
        // Support validation runs against the after view before encoding and before the collision
        // shape is built from it.
        MovingBlockSupport.validate(after, afterView);
        after.encode();
        afterCollision = new VehicleCollision(afterView);
        // attach always passes true, while detach passes the retained scan's own support result.
        require(required, "Keep at least three supports or two Track blocks on the retained vehicle");
        // Hovering vehicles need a thruster and must be able to hover after the change. Ground
        // vehicles with active non-wheeled gear must be using skis only.
        if (craft.hover) {
            VehicleFlight.requireThruster(after);
        }
        require(!craft.hover || VehicleFlight.canHover(after), VehicleFlight.hoverRequirement(after));
        require(craft.hover || !after.activeNonWheeledGear() || after.activeSkisOnly(),
                "The retained Taxi vehicle needs wheels or skis");
        // Keeps the retained blocks where they were in the world. The entity centre sits at
        // position plus half the bounds. (dx, dz) is the new centre minus the old centre in the
        // old local frame, and it is rotated by yaw. Example at yaw 0: old width 4 (ox 2), new
        // width 6 (nx 3), shift x 2 gives dx = -1, so x = beforeX - 2, and the old local x 0
        // block, now at local 2, stays put.
        double ox = before.bounds.field_72336_d / 2.0, oz = before.bounds.field_72334_f / 2.0;
        double nx = after.bounds.field_72336_d / 2.0, nz = after.bounds.field_72334_f / 2.0;
        double yaw = Math.toRadians(beforeYaw), cos = Math.cos(yaw), sin = Math.sin(yaw);
        double dx = nx - ox - shift.func_177958_n(), dz = nz - oz - shift.func_177952_p();
        x = beforeX + ox - nx + cos * dx - sin * dz;
        // Height is not rotated, so only the vertical shift moves y.
        y = beforeY - shift.func_177956_o();
        z = beforeZ + oz - nz + sin * dx + cos * dz;
        // Construction fails at once if any world or ownership check already fails.
        validate(actor);
    }

    /**
     * Split plans are built from the VehicleSplitPlan's results; this path does not call validate
     * at construction.
     */
    public static VehicleCouplingPlan split(EntityGroundVehicle craft, EntityPlayerMP actor, BlockPos primary,
            VehicleStructure proposed, VehicleScan retained, VehicleScan detached) throws Exception {
        return new VehicleCouplingPlan(new VehicleSplitPlan(craft, actor, primary, proposed, retained, detached));
    }

    /**
     * Splits the vehicle using a release contact captured by the caller; the contact is required.
     */
    public static VehicleCouplingPlan split(EntityGroundVehicle craft, EntityPlayerMP actor, BlockPos primary,
            VehicleStructure proposed, VehicleScan retained, VehicleScan detached,
            VehicleArmCouplerReleaseContact contact) throws Exception {
        if (contact == null) throw new IllegalArgumentException("Missing captured release contact");
        return new VehicleCouplingPlan(new VehicleSplitPlan(craft, actor, primary, proposed, retained, detached, contact));
    }

    /**
     * Copies the split plan's results. The fragment lies at the zero origin, and there is no air
     * boundary and no receipt.
     */
    private VehicleCouplingPlan(VehicleSplitPlan plan) {
        nativeReceipt = null;
        fragmentGeometry = VehicleStructure.display(plan.detached.cells);
        split = plan;
        craft = plan.craft;
        beforeGeneration = craft.couplerAssociationGeneration();
        afterGeneration = EntityGroundVehicle.readCouplerGeneration(plan.first);
        actor = plan.actor;
        before = craft.structure;
        after = plan.retained;
        fragment = VehicleStructure.display(plan.detached.cells);
        fragmentOrigin = BlockPos.field_177992_a;
        attaching = false;
        primary = plan.primary;
        airBoundary = java.util.Collections.emptySet();
        beforeX = craft.field_70165_t;
        beforeY = craft.field_70163_u;
        beforeZ = craft.field_70161_v;
        beforeYaw = craft.field_70177_z;
        // The new position is the first three entries of the Pos double list in the split plan's
        // first entity data.
        NBTTagList pos = plan.first.func_150295_c("Pos", 6);
        x = pos.func_150309_d(0);
        y = pos.func_150309_d(1);
        z = pos.func_150309_d(2);
        UUID generation = EntityGroundVehicle.readCouplerGeneration(plan.first);
        afterView = new VehicleWorld(craft.field_70170_p, after, generation == null ? null :
                VehicleWorld.CouplerScope.external(craft.func_110124_au(), generation));
        afterCollision = new VehicleCollision(afterView);
        // retainedOrigin maps before's local cells into the retained structure. If primary was not
        // retained, the coupler's facing neighbour is used, read from before's cell at primary.
        BlockPos selected = primary.func_177973_b(plan.retainedOrigin);
        if (after.at(selected) == null) {
            selected = primary.func_177972_a(before.at(primary).state.func_177229_b(BlockCoupler.FACING)).func_177973_b(plan.retainedOrigin);
        }
        afterPrimary = selected;
    }

    /**
     * Every rule in this class fails through this call with IllegalArgumentException, and its
     * message is the text shown to the player.
     */
    public static void require(boolean ok, String message) { if (!ok) throw new IllegalArgumentException(message); }

    /**
     * Snaps a stopped vehicle to quarter turns on the block grid. turns is the quarter-turn count
     * from yaw, placed is the source rotated by it, and origin is the world block of placed's
     * minimum corner.
     */
    public static final class Alignment {
        public final int turns;
        public final BlockPos origin;
        public final VehicleStructure placed;
        Alignment(EntityGroundVehicle craft, VehicleStructure source) {
            this(craft, source, true);
        }

        /**
         * Snaps the stopped vehicle to quarter turns on the block grid. When exact, every corner of
         * the source bounds must already lie on the snapped position.
         */
        Alignment(EntityGroundVehicle craft, VehicleStructure source, boolean exact) {
            craft.articulation.requireAligned();
            require(craft.stopped(), "Stop the vehicle before coupling or detaching");
            turns = VehicleRotation.turns(craft.field_70177_z);
            placed = VehicleRotation.rotate(source, craft.view, turns);
            // cx and cz are the world centre of the source. Subtracting placed's half extents
            // centres the rotated copy on that point, and rounding snaps it. Example: x 10.0 and
            // width 3 give cx 11.5; after one turn a depth-5 source has placed width 5, so origin
            // x = round(9.0) = 9.
            double cx = craft.field_70165_t + source.bounds.field_72336_d / 2.0;
            double cz = craft.field_70161_v + source.bounds.field_72334_f / 2.0;
            origin = new BlockPos(Math.round(cx - placed.bounds.field_72336_d / 2.0),
                    Math.round(craft.field_70163_u),
                    Math.round(cz - placed.bounds.field_72334_f / 2.0));
            // Corner n uses its three low bits to choose min or max on x, y and z. Each corner's
            // live world point is compared with the same corner rotated about the snapped centre,
            // and 0.005625 is 0.075 squared.
            double yaw = Math.toRadians(turns * 90), cos = Math.cos(yaw), sin = Math.sin(yaw);
            // Compare all eight footprint corners with their snapped grid positions.
            for (int n = 0; exact && n < 8; n++) {
                Vec3d local = new Vec3d((n & 1) == 0 ? 0 : source.bounds.field_72336_d,
                        (n & 2) == 0 ? 0 : source.bounds.field_72337_e,
                        (n & 4) == 0 ? 0 : source.bounds.field_72334_f);
                Vec3d actual = craft.toWorld(local);
                double lx = local.field_72450_a - source.bounds.field_72336_d / 2.0;
                double lz = local.field_72449_c - source.bounds.field_72334_f / 2.0;
                Vec3d snapped = new Vec3d(
                        origin.func_177958_n() + placed.bounds.field_72336_d / 2.0 + cos * lx - sin * lz,
                        origin.func_177956_o() + local.field_72448_b,
                        origin.func_177952_p() + placed.bounds.field_72334_f / 2.0 + sin * lx + cos * lz);
                require(actual.func_72436_e(snapped) <= 0.005625,
                        "Align the stopped vehicle precisely to the block grid before coupling");
            }
        }
        /**
         * Maps a cell in source's local frame to its world block, using source's unrotated width
         * and depth for the quarter-turn mapping.
         */
        public BlockPos worldCell(VehicleStructure source, BlockPos local) {
            return origin.func_177971_a(VehicleRotation.cell(local, (int) source.bounds.field_72336_d, (int) source.bounds.field_72334_f, turns));
        }
    }

    /**
     * A new generation is chosen when the runtime setting is on or the craft already has one.
     * Otherwise the attach proceeds with no coupler scope.
     */
    public static VehicleCouplingPlan attach(EntityGroundVehicle craft, EntityPlayerMP actor, BlockPos primary,
            VehicleScan scan) throws Exception {
        return attach(craft, actor, primary, scan,
                (VehicleArmCouplers.runtime() || craft.couplerAssociationGeneration() != null)
                ? UUID.randomUUID() : null);
    }
    public static VehicleCouplingPlan attach(EntityGroundVehicle craft, EntityPlayerMP actor, BlockPos primary,
            VehicleScan scan, UUID prospectiveGeneration) throws Exception {
        // Signals are persisted before craft.structure is captured as the snapshot that validate
        // later compares.
        craft.signals.persist();
        VehicleStructure before = craft.structure;
        Alignment alignment = new Alignment(craft, before);
        // Only a complete display-only scan of the world section is accepted.
        require(scan.result != null && scan.result.displayOnly,
                "The complete world section has not been scanned");
        require(craft.couplerScopeReady() && craft.generalPoseReady() &&
                craft.currentGeneralPose().bodies.isEmpty(),
                "Finish the current body pose before attaching world blocks");
        VehicleArmCouplerNativeReceipt.Prepared receipt = null;
        VehicleStructure retained = before;
        VehicleStructure chosenFragment = scan.result;
        // With a generation, the vehicle's own cells are repartitioned under it and a native
        // receipt is prepared for the world section. The receipt's source becomes the fragment,
        // and its generation must equal the one chosen here.
        if (prospectiveGeneration != null) {
            VehicleArmCouplers.Snapshot observations = VehicleArmCouplers.observe(craft);
            retained = VehicleArmCouplerReceipts.partition(observations, before, before,
                    BlockPos.field_177992_a, craft.func_110124_au(), prospectiveGeneration,
                    java.util.Collections.emptySet());
            receipt = VehicleArmCouplerNativeReceipt.prepare(craft.field_70170_p, scan.result,
                    scan.origin, craft.func_110124_au(), prospectiveGeneration);
            chosenFragment = receipt.chosenSource();
            require(prospectiveGeneration.equals(receipt.generation()),
                    "Attach receipt generation differs from the retained vehicle");
        }
        VehicleWorld.CouplerScope chosenScope = prospectiveGeneration == null ? null :
                VehicleWorld.CouplerScope.external(craft.func_110124_au(), prospectiveGeneration);
        // The fragment is rotated back by the vehicle's turns so its cells line up with the
        // vehicle's local axes.
        VehicleStructure rotated = VehicleRotation.rotate(chosenFragment,
                new VehicleWorld(craft.field_70170_p, chosenFragment, chosenScope), -alignment.turns);
        // The lowest vehicle-local corner of the scanned world box, rounded, becomes the local
        // offset of the fragment's cells.
        double lx = Double.POSITIVE_INFINITY, ly = lx, lz = lx;
        for (int n = 0; n < 8; n++) {
            Vec3d corner = new Vec3d(scan.origin.func_177958_n() + ((n & 1) == 0 ? 0 : scan.result.bounds.field_72336_d),
                    scan.origin.func_177956_o() + ((n & 2) == 0 ? 0 : scan.result.bounds.field_72337_e),
                    scan.origin.func_177952_p() + ((n & 4) == 0 ? 0 : scan.result.bounds.field_72334_f));
            Vec3d local = craft.toLocal(corner);
            lx = Math.min(lx, local.field_72450_a); ly = Math.min(ly, local.field_72448_b); lz = Math.min(lz, local.field_72449_c);
        }
        BlockPos localOrigin = new BlockPos(Math.round(lx), Math.round(ly), Math.round(lz));
        // The combined list starts from the possibly repartitioned retained cells, while overlap
        // is checked against before's positions. Because positions.add fails on a repeat, a
        // fragment cell landing on an existing block or on another fragment cell is rejected.
        List<VehicleStructure.Cell> cells = new ArrayList<VehicleStructure.Cell>(retained.cells);
        Set<BlockPos> positions = new HashSet<BlockPos>();
        Set<BlockPos> newlyOwned = new HashSet<BlockPos>();
        for (VehicleStructure.Cell cell : before.cells) positions.add(cell.pos);
        for (VehicleStructure.Cell cell : rotated.cells) {
            BlockPos at = localOrigin.func_177971_a(cell.pos);
            require(positions.add(at), "The world section overlaps the existing vehicle");
            newlyOwned.add(at);
            cells.add(new VehicleStructure.Cell(at, cell.state, cell.hasTileData() ? VehicleTileData.translated(cell.tileData(), localOrigin) : null));
        }
        // Without a generation, no scope is passed, so scoped association data on the pair is
        // refused.
        if (prospectiveGeneration == null) clearRejoinedProof(cells, before, primary, newlyOwned);
        else clearRejoinedProof(cells, retained, primary, newlyOwned,
                craft.func_110124_au(), prospectiveGeneration);
        // Supports add before's gear count to the scan's count. The fragment passed is the
        // world-orientation scan with its world origin, not the rotated copy.
        return new VehicleCouplingPlan(craft, actor, before, cells, before.gearCount + scan.supportCount(),
                true, scan.result, scan.origin, true, primary, scan.airBoundary,
                prospectiveGeneration == null ? craft.couplerAssociationGeneration()
                        : prospectiveGeneration, receipt);
    }

    /**
     * Clears the release markers of a coupler pair that is being joined again.
     */
    static void clearRejoinedProof(List<VehicleStructure.Cell> cells,
            VehicleStructure before, BlockPos primary, Set<BlockPos> newlyOwned) {
        clearRejoinedProof(cells, before, primary, newlyOwned, null, null);
    }

    /**
     * Needs vehicle and generation to be both null or both set. It only acts when primary is a
     * coupler in before and the cell it faces is in the combined list.
     */
    static void clearRejoinedProof(List<VehicleStructure.Cell> cells,
            VehicleStructure before, BlockPos primary, Set<BlockPos> newlyOwned,
            UUID vehicle, UUID generation) {
        require((vehicle == null) == (generation == null),
                "Complete authenticated Coupler association scope required");
        VehicleStructure.Cell primaryCell = before.at(primary);
        if (primaryCell == null || !(primaryCell.state.func_177230_c() instanceof BlockCoupler)) return;
        BlockPos other = primary.func_177972_a(primaryCell.state.func_177229_b(BlockCoupler.FACING));
        VehicleStructure.Cell otherCell = null;
        for (VehicleStructure.Cell cell : cells) if (cell.pos.equals(other)) { otherCell = cell; break; }
        if (otherCell == null) return;
        NBTTagCompound ad = primaryCell.tileData(), bd = otherCell.tileData();
        // marked is set when either head carries the release marker.
        boolean marked = (ad != null && ad.func_74764_b("VehicleArmCouplerReleased"))
                || (bd != null && bd.func_74764_b("VehicleArmCouplerReleased"));
        // Scoped association data can only be attached through an authenticated receipt.
        if (vehicle == null && ((ad != null && ad.func_74764_b("VehicleArmCouplerAssociation"))
                || (bd != null && bd.func_74764_b("VehicleArmCouplerAssociation")))) {
            throw new IllegalArgumentException(
                    "Scoped Coupler attach requires an authenticated ownership receipt");
        }
        // Unscoped joins of unmarked heads leave the data unchanged. Scoped joins always reach the
        // pair check below.
        if (!marked && vehicle == null) return;
        // The facing head must be newly owned and absent from before, must match primary, and both
        // heads must be locked.
        require(newlyOwned.contains(other) && before.at(other) == null
                && VehicleCouplings.matching(primaryCell.state, otherCell.state)
                && primaryCell.state.func_177229_b(BlockCoupler.LOCKED)
                && otherCell.state.func_177229_b(BlockCoupler.LOCKED),
                "Released heads need an actual newly owned opposing pair before rejoining");
        // Replacement cells are collected by list index and written at the end, so the list is not
        // changed while it is still being read.
        Map<Integer, VehicleStructure.Cell> patches = new java.util.LinkedHashMap<Integer, VehicleStructure.Cell>();
        for (int i = 0; i < cells.size(); i++) {
            VehicleStructure.Cell cell = cells.get(i);
            if (!cell.pos.equals(primary) && !cell.pos.equals(other)) continue;
            NBTTagCompound d = cell.tileData();
            // With a scope, the data is first replaced by the chosen patch for this vehicle and
            // generation. The release marker is then removed, and a Released status becomes Ready.
            if (vehicle != null) d = CouplerAssociationData.chosenPatch(d, vehicle,
                    generation, CouplerAssociation.Boundary.GENUINE_ATTACH, true, true);
            if (d != null && d.func_74764_b("VehicleArmCouplerReleased")) {
                d.func_82580_o("VehicleArmCouplerReleased");
                if ("Released".equals(d.func_74779_i("CouplerStatus"))) d.func_74778_a("CouplerStatus", "Ready");
            }
            if (d != null) patches.put(i, new VehicleStructure.Cell(cell.pos, cell.state, d));
        }
        // For each gear cell holding a materialized arm payload, every embedded coupler header
        // whose placed position matches a patched head copies that head's identity and association
        // data and loses its release marker.
        if (vehicle != null) {
            Map<BlockPos, VehicleStructure.Cell> nativePatches = new HashMap<BlockPos, VehicleStructure.Cell>();
            for (VehicleStructure.Cell patch : patches.values()) nativePatches.put(patch.pos, patch);
            for (int i = 0; i < cells.size(); i++) {
                VehicleStructure.Cell root = cells.get(i);
                if (!(root.state.func_177230_c() instanceof GearBlock)
                        || !root.hasTileKey("ArmPayload", 10)) continue;
                ArmPayload payload = ArmPayload.readForCouplerReceipt(
                        root.tileData().func_74775_l("ArmPayload"));
                if (!payload.materialized()) continue;
                Map<BlockPos, NBTTagCompound> headers =
                        new java.util.LinkedHashMap<BlockPos, NBTTagCompound>();
                for (int j = 0; j < payload.blocks.cells.size(); j++) {
                    VehicleStructure.Cell header = payload.blocks.cells.get(j);
                    if (!(header.state.func_177230_c() instanceof BlockCoupler)) continue;
                    VehicleStructure.Cell nativePatch = nativePatches.get(
                            payload.placedCellPosition(root.pos, j));
                    if (nativePatch == null) continue;
                    NBTTagCompound own = header.tileData();
                    NBTTagCompound physical = nativePatch.tileData();
                    require(own != null && physical != null,
                            "Materialized rejoin head data unavailable");
                    // The embedded header takes over the association of the placed physical head.
                    com.evmevel.coupler.CouplerAssociation proof =
                            com.evmevel.coupler.CouplerAssociationData.read(physical);
                    // The physical head's association must exist with state 2, otherwise the
                    // rejoin is refused.
                    require(proof != null && proof.state == 2,
                            "Materialized rejoin needs the chosen native proof");
                    own.func_186854_a("CouplerControlIdentity", proof.head);
                    own.func_74782_a("VehicleArmCouplerAssociation",
                            physical.func_74781_a("VehicleArmCouplerAssociation").func_74737_b());
                    own.func_82580_o("VehicleArmCouplerReleased");
                    if ("Released".equals(own.func_74779_i("CouplerStatus"))) {
                        own.func_74778_a("CouplerStatus", "Ready");
                    }
                    headers.put(header.pos, own);
                }
                // The gear's payload is rewritten only when at least one header was updated.
                if (!headers.isEmpty()) {
                    NBTTagCompound data = root.tileData();
                    data.func_74782_a("ArmPayload",
                            payload.withRejoinedCouplerAssociations(headers).write());
                    patches.put(i, new VehicleStructure.Cell(root.pos, root.state, data));
                }
            }
        }
        for (Map.Entry<Integer, VehicleStructure.Cell> patch : patches.entrySet())
            cells.set(patch.getKey(), patch.getValue());
    }

    /**
     * Detach uses non-exact alignment, so no corner check is made. keep is built in before's local
     * frame from the retained scan.
     */
    public static VehicleCouplingPlan detach(EntityGroundVehicle craft, EntityPlayerMP actor,
            BlockPos primary, VehicleStructure proposed, VehicleScan retained) throws Exception {
        craft.signals.persist();
        VehicleStructure before = craft.structure;
        Alignment alignment = new Alignment(craft, before, false);
        require(retained.result != null, "The retained vehicle component has not been scanned");
        Set<BlockPos> keep = new HashSet<BlockPos>();
        for (VehicleStructure.Cell cell : retained.result.cells) keep.add(retained.origin.func_177971_a(cell.pos));
        require(keep.contains(before.seat), "Keep the main Pilot Seat with its Vehicle Controller");
        // When a native release is required, its source replaces proposed and a fresh generation
        // is drawn. Otherwise the current generation is reused.
        VehicleArmCouplerNativeRelease release = VehicleArmCouplerNativeRelease.required(craft) ?
                new VehicleArmCouplerNativeRelease(craft, proposed, primary) : null;
        if (release != null) proposed = release.source;
        UUID chosenGeneration = release == null
                ? craft.couplerAssociationGeneration() : UUID.randomUUID();
        List<VehicleStructure.Cell> kept = new ArrayList<VehicleStructure.Cell>(), removed = new ArrayList<VehicleStructure.Cell>();
        for (VehicleStructure.Cell cell : proposed.cells) (keep.contains(cell.pos) ? kept : removed).add(cell);
        // An empty removed list means the released section is still connected to the kept part.
        require(!removed.isEmpty(), "The released section remains attached through another block or coupler");
        // Each passenger's seat must be among the kept cells.
        for (net.minecraft.entity.Entity passenger : craft.func_184188_bt()) {
            require(keep.contains(craft.seatForPassenger(passenger)), "Empty the detached section's seats before releasing it");
        }
        // Both sides are repartitioned under the same generation and released set, and proposed is
        // rebuilt from their union so later rotation sees the partitioned data.
        if (release != null) {
            VehicleStructure retainedCandidate = new VehicleStructure(kept, before.seat,
                    before.facing, retained.supportCount());
            retainedCandidate = VehicleArmCouplerReceipts.partition(release.prior, before,
                    retainedCandidate, BlockPos.field_177992_a, craft.func_110124_au(),
                    chosenGeneration, release.released);
            VehicleStructure nativeCandidate = VehicleArmCouplerReceipts.partition(release.prior,
                    before, VehicleStructure.display(removed), BlockPos.field_177992_a,
                    craft.func_110124_au(), chosenGeneration, release.released);
            kept = new ArrayList<VehicleStructure.Cell>(retainedCandidate.cells);
            removed = new ArrayList<VehicleStructure.Cell>(nativeCandidate.cells);
            List<VehicleStructure.Cell> complete = new ArrayList<VehicleStructure.Cell>(kept);
            complete.addAll(removed);
            proposed = new VehicleStructure(complete, proposed.seat, proposed.facing,
                    proposed.gearCount);
        }
        List<VehicleStructure.Cell> worldCells = new ArrayList<VehicleStructure.Cell>();
        // The whole proposed structure is rotated into world orientation, and each removed cell is
        // found at its rotated position.
        VehicleStructure full = VehicleRotation.rotate(proposed, new VehicleWorld(craft.field_70170_p,
                proposed, chosenGeneration == null ? null : VehicleWorld.CouplerScope.external(
                        craft.func_110124_au(), chosenGeneration)), alignment.turns);
        for (VehicleStructure.Cell cell : removed) {
            BlockPos p = VehicleRotation.cell(cell.pos, (int) proposed.bounds.field_72336_d,
                    (int) proposed.bounds.field_72334_f, alignment.turns);
            worldCells.add(full.at(p));
        }
        // Unlike the constructor, the minimums start at Integer.MAX_VALUE, so the fragment is
        // always rebased to start at zero. Its tile data is translated by -min, and the world
        // origin becomes alignment.origin + min.
        int mx = Integer.MAX_VALUE, my = mx, mz = mx;
        for (VehicleStructure.Cell cell : worldCells) { mx = Math.min(mx, cell.pos.func_177958_n()); my = Math.min(my, cell.pos.func_177956_o()); mz = Math.min(mz, cell.pos.func_177952_p()); }
        BlockPos min = new BlockPos(mx, my, mz);
        List<VehicleStructure.Cell> normalized = new ArrayList<VehicleStructure.Cell>();
        for (VehicleStructure.Cell cell : worldCells) normalized.add(new VehicleStructure.Cell(
                cell.pos.func_177973_b(min), cell.state, cell.hasTileData() ? VehicleTileData.translated(cell.tileData(), BlockPos.field_177992_a.func_177973_b(min)) : null));
        // The kept cells go through the constructor's normalization and checks, and there is no
        // air boundary to watch.
        return new VehicleCouplingPlan(craft, actor, before, kept, retained.supportCount(),
                retained.hasRequiredSupports(), VehicleStructure.display(normalized),
                alignment.origin.func_177971_a(min), false, primary, Collections.<BlockPos>emptySet(),
                chosenGeneration);
    }

    /**
     * Rechecks everything the plan depends on: the same player is still connected, alive and in
     * the vehicle's world; the vehicle is unchanged in blocks, data, pose and generation; and the
     * fragment's world cells are in the expected state.
     */
    public void validate(EntityPlayerMP player) throws Exception {
        if (split != null) { split.validate(player); return; }
        WorldServer world = (WorldServer) craft.field_70170_p;
        require(player != null && player.func_110124_au().equals(actor) && player.field_70170_p == world
                && !player.field_70128_L && !player.func_175149_v()
                && player.field_71135_a != null && player.field_71135_a.field_147371_a.func_150724_d(),
                "The authorizing player must remain online and alive in this dimension");
        require(!craft.field_70128_L && craft.structure != null && !craft.ownershipBlocked
                && craft.couplerScopeReady() && craft.generalPoseReady()
                && java.util.Objects.equals(beforeGeneration,
                        craft.couplerAssociationGeneration()),
                "Vehicle ownership is unavailable or changed");
        // Comparing the written forms catches any change in blocks, settings or stored contents
        // since planning.
        require(craft.structure.write().equals(before.write()), "Vehicle blocks, settings or stored contents changed before coupling");
        // Position must match within 1e-6, and yaw within 1e-5 after wrapping, so a full-turn
        // difference still counts as equal.
        require(Math.abs(craft.field_70165_t - beforeX) < 1.0e-6 && Math.abs(craft.field_70163_u - beforeY) < 1.0e-6
                && Math.abs(craft.field_70161_v - beforeZ) < 1.0e-6 && Math.abs(MathHelper.func_76142_g(craft.field_70177_z - beforeYaw)) < 1.0e-5,
                "Vehicle pose changed before coupling");
        // The joined or retained vehicle must be loadable at the planned pose.
        require(afterCollision.loaded(world, x, y, z, 0.0, 0.0, 0.0, beforeYaw),
                "Load the complete joined vehicle and its boundary inside the world");
        for (VehicleStructure.Cell cell : fragment.cells) {
            BlockPos at = fragmentOrigin.func_177971_a(cell.pos);
            VehicleService.permission(player, at);
            if (attaching) {
                // Block states are shared instances, so comparing by identity checks the exact
                // state. For detach, each target cell must pass both world checks, or the message
                // names its coordinates.
                require(world.func_180495_p(at) == cell.state, "World section changed before coupling");
                require(!ProtectionProbe.refused(new BlockEvent.BreakEvent(world, at, cell.state, player)),
                        "A protection rule prevents coupling this section");
            } else {
                require(world.func_175623_d(at) && world.func_175625_s(at) == null,
                        "Detaching is blocked at " + at.func_177958_n() + ", " + at.func_177956_o() + ", " + at.func_177952_p());
            }
        }
        // For attach, the receipt is rechecked, the whole section is compared against the world,
        // and each boundary cell must still pass its checks.
        if (attaching) {
            if (nativeReceipt != null) nativeReceipt.recheck();
            require(fragment.matches(world, fragmentOrigin), "World section contents changed before coupling");
            for (BlockPos at : airBoundary) require(world.func_175667_e(at) && world.func_175623_d(at),
                    "World section connections changed before coupling");
        }
        // The fragment is checked for support at its world origin, using the after generation's
        // scope.
        VehicleWorld fragmentView = new VehicleWorld(world, fragmentGeometry, afterGeneration == null
                ? null : VehicleWorld.CouplerScope.external(craft.func_110124_au(), afterGeneration));
        fragmentView.origin = fragmentOrigin;
        MovingBlockSupport.validate(fragmentGeometry, fragmentView);
        VehicleCollision geometry = new VehicleCollision(fragmentView);
        // Any live entity inside the slightly enlarged fragment box fails the check, and so does
        // any other vehicle entity near it.
        AxisAlignedBB area = fragment.bounds.func_186670_a(fragmentOrigin).func_186662_g(0.01);
        for (net.minecraft.entity.Entity entity : world.func_72839_b(craft, area)) require(entity.field_70128_L, "Clear entities and occupied seats from the coupled section");
        for (EntityGroundVehicle other : VehicleLookup.near(world, area)) require(other == craft, "Move other vehicle entities clear; coupling world blocks does not merge vehicles");
        // For detach, each fragment box, shrunk by 1e-3, must be clear of the world and must not
        // intersect any retained hull box placed at the new pose.
        if (!attaching) {
            VehiclePose retainedPose = new VehiclePose(x, y, z, beforeYaw);
            for (AxisAlignedBB part : geometry.boxes) {
                AxisAlignedBB actual = part.func_186670_a(fragmentOrigin);
                require(world.func_184144_a(craft, actual.func_186664_h(1.0E-3)).isEmpty(),
                        "Detached section would collide with terrain or another mechanism");
                for (AxisAlignedBB box : afterCollision.boxes) {
                    require(!retainedPose.world(box, after.bounds.field_72336_d / 2.0, after.bounds.field_72334_f / 2.0)
                            .func_186664_h(1.0E-3).func_72326_a(actual.func_186664_h(1.0E-3)),
                            "Align the detached section clear of the retained hull");
                }
            }
        }
    }
}
