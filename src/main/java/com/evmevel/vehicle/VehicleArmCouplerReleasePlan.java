/*
 * Prepares a release of one closed coupler pair on a stopped vehicle as a two-step, incremental
 * check. prepare builds a Prepared object, and initialize checks the craft and actor. It then
 * finds the one pair holding the selected head, marks both heads released in an in-memory copy of
 * the structure, and starts an attachment scan from the controller. Repeated step calls share a
 * budget between scans: first the attachment scan, then one scan for the retained vehicle and one
 * for the detached vehicle. When both finish cleanly and the craft is unchanged, step builds a
 * split plan and reports READY; recheck validates that plan again before submission. Every entry
 * point must run on the craft's server thread, and any failure becomes REFUSED with a message.
 */
package com.evmevel.vehicle;

import com.evmevel.blocks.BlockPilotSeat;
import com.evmevel.blocks.BlockVehicleController;
import com.evmevel.coupler.BlockCoupler;
import com.evmevel.gear.ArmPayload;
import com.evmevel.gear.GearTileEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.WorldServer;

public final class VehicleArmCouplerReleasePlan {
    /**
     * PENDING means scans are still running and READY exposes the plan. REFUSED marks a failed
     * check, and CURRENT_GRID_REQUIRED means the release does not produce two separate complete
     * vehicles.
     */
    public enum Status { PENDING, READY, REFUSED, CURRENT_GRID_REQUIRED }

    public static final class Prepared {
        private final EntityGroundVehicle craft;
        private final EntityPlayerMP actor;
        /**
         * NBT snapshot of the craft taken at initialize; same() compares selected keys of it with
         * a fresh snapshot.
         */
        private NBTTagCompound before;
        private VehicleStructure source;
        private VehicleStructure proposed;
        /**
         * originalView is the craft's live view, checked by reference in quick(); view is built
         * over the proposed, released structure.
         */
        private VehicleWorld originalView;
        private VehicleWorld view;
        private VehicleScan component;
        private VehicleScan retained;
        private VehicleScan detached;
        private VehicleArmCouplerReleaseContact contact;
        private BlockPos primary;
        /**
         * Pose captured at initialize; quick() requires exact equality, so any movement refuses
         * the release.
         */
        private double x, y, z;
        private float yaw;
        private VehicleCouplingPlan plan;
        private Status status = Status.PENDING;
        private String error = "Checking separated vehicle validity";

        private Prepared(EntityGroundVehicle craft, EntityPlayerMP actor) {
            this.craft = craft;
            this.actor = actor;
        }

        public Status status() { return status; }
        public String error() { return error; }
        public VehicleCouplingPlan couplingPlan() {
            // refused clears plan, so the plan is only reachable while the status is READY.
            if (status != Status.READY) throw new IllegalStateException("Captured release is not ready");
            return plan;
        }

        private void initialize(VehicleArmCouplers.Address selected) throws Exception {
            thread();
            VehicleCouplingPlan.require(selected != null && available(), "Captured release owner or authorizer unavailable");
            // The craft's current authorizer must have the same identity as the actor who opened
            // the release.
            VehicleCouplingPlan.require(VehicleCouplings.authorizer(craft).func_110124_au().equals(actor.func_110124_au()), "Captured release authorizer changed");
            VehicleCouplingPlan.require(craft.stopped(), "Stop the vehicle before detaching; section remains attached");
            before = craft.func_189511_e(new NBTTagCompound());
            source = craft.structure;
            originalView = craft.view;
            x = craft.field_70165_t; y = craft.field_70163_u; z = craft.field_70161_v; yaw = craft.field_70177_z;
            VehicleArmCouplerPairs.Pair chosen = null;
            // Exactly one discovered pair may contain the selected head; a second match is refused
            // as ambiguous.
            for (VehicleArmCouplerPairs.Pair pair : VehicleArmCouplerPairs.discoverForParking(VehicleArmCouplers.observe(craft)).pairs) {
                if (pair.first.address.equals(selected) || pair.second.address.equals(selected)) {
                    VehicleCouplingPlan.require(chosen == null, "Ambiguous captured release pair");
                    chosen = pair;
                }
            }
            // At least one head of the pair must be carried by an arm (non-null arm address); a
            // pair of two native couplers is rejected here.
            VehicleCouplingPlan.require(chosen != null && (chosen.first.address.arm != null || chosen.second.address.arm != null), "Selected head has no closed captured partner");
            // Neither head may already be released, and at least one of the two must not be in the
            // requested state.
            VehicleCouplingPlan.require(!chosen.first.released && !chosen.second.released && (!chosen.first.requested || !chosen.second.requested), "A closed pair must actually request release");
            contact = VehicleArmCouplerReleaseContact.capture(craft, chosen);
            VehicleArmCouplers.Head clicked = chosen.first.address.equals(selected) ? chosen.first : chosen.second;
            // The clicked head's position is mapped to world coordinates through its carrier, and
            // permission is checked at that block.
            Vec3d c = craft.toWorld(new Vec3d(clicked.x, clicked.y, clicked.z), clicked.carrier);
            VehicleService.permission(actor, new BlockPos(c));

            // Counts native cells plus the cells of every unmaterialized arm payload. addExact
            // throws on overflow, which prepare turns into REFUSED. For example, 30000 native
            // cells plus a 3000-cell payload gives 33000, which is over 32768 and refused.
            int owned = source.cells.size();
            for (TileEntity te : originalView.tiles.values()) {
                if (te instanceof GearTileEntity) {
                    ArmPayload payload = ((GearTileEntity) te).payload();
                    if (payload != null && !payload.materialized()) {
                        owned = Math.addExact(owned, payload.blocks.cells.size());
                        VehicleCouplingPlan.require(owned <= 32768, "Released native/captured ownership exceeds bounded split capacity");
                    }
                }
            }
            // Build the released structure in memory before scanning it.
            Map<BlockPos, VehicleStructure.Cell> patches = new HashMap<>();
            // Modified payloads are keyed by arm root. When both heads sit on the same arm, the
            // second patch starts from the first one's result.
            Map<BlockPos, ArmPayload> payloads = new HashMap<>();
            patch(chosen.first, patches, payloads);
            patch(chosen.second, patches, payloads);
            // Each modified payload is written into its arm's tile data under ArmPayload, and that
            // replaces the arm's root cell in the patch map.
            for (Map.Entry<BlockPos, ArmPayload> entry : payloads.entrySet()) {
                GearTileEntity arm = (GearTileEntity) originalView.tiles.get(entry.getKey());
                VehicleStructure.Cell root = source.at(entry.getKey());
                NBTTagCompound data = arm.currentData(root.tileData());
                data.func_74782_a("ArmPayload", entry.getValue().write());
                patches.put(root.pos, new VehicleStructure.Cell(root.pos, root.state, data));
            }
            List<VehicleStructure.Cell> cells = new ArrayList<>();
            // Keeps the source's cell order and count, and swaps in patched cells by position.
            for (VehicleStructure.Cell cell : source.cells) cells.add(patches.getOrDefault(cell.pos, cell));
            proposed = new VehicleStructure(cells, source.seat, source.facing, source.gearCount);
            proposed.encode();
            VehicleCouplingPlan.require(source.hasDedicatedController(), "Keep a dedicated Vehicle Controller with the retained driver");
            // The dedicated controller's position seeds the attachment scan and is passed to the
            // split plan.
            primary = source.controller().pos;
            view = new VehicleWorld(craft.field_70170_p, proposed, craft.currentCouplerScope());
            view.hover = craft.hover;
            // The scan starts from the controller with no excluded positions. step advances it;
            // this line does no scanning.
            component = VehicleScan.attachment(view, primary, Collections.<BlockPos>emptySet());
        }

        private void patch(VehicleArmCouplers.Head head, Map<BlockPos, VehicleStructure.Cell> patches, Map<BlockPos, ArmPayload> payloads) {
            // Native head: the coupler cell's tile data is flagged released, and its LOCKED
            // property is set to the head's requested flag.
            if (head.address.arm == null) {
                VehicleStructure.Cell cell = source.at(head.address.cell);
                VehicleCouplingPlan.require(cell != null && cell.state.func_177230_c() instanceof BlockCoupler && cell.hasTileData(), "Native release head changed");
                NBTTagCompound data = cell.tileData();
                data.func_74757_a("VehicleArmCouplerReleased", true);
                data.func_74778_a("CouplerStatus", "Released");
                patches.put(cell.pos, new VehicleStructure.Cell(cell.pos, cell.state.func_177226_a(BlockCoupler.LOCKED, head.requested), data));
                return;
            }
            TileEntity te = originalView.tiles.get(head.address.arm);
            VehicleCouplingPlan.require(te instanceof GearTileEntity, "Captured release carrier disappeared");
            GearTileEntity arm = (GearTileEntity) te;
            // Takes an already-patched payload if present, so two heads on one arm are both
            // applied.
            ArmPayload payload = payloads.getOrDefault(head.address.arm, arm.payload());
            VehicleCouplingPlan.require(payload != null && !payload.materialized() && !payload.hasOwnershipJournal(), "Captured release ownership unavailable");
            VehicleStructure.Cell cell = payload.blocks.at(head.address.cell);
            VehicleCouplingPlan.require(cell != null && cell.hasTileData(), "Captured release head disappeared");
            NBTTagCompound data = cell.tileData();
            data.func_74778_a("CouplerStatus", "Released");
            payloads.put(head.address.arm, payload.releaseCoupler(head.address.cell, head.requested, data));
        }

        public Status step(int budget) {
            // Budget must be in 3..8192 and is split three ways. For example, budget 100 gives 33
            // per scan and leaves 1 unused.
            if (budget < 3 || budget > 8192) throw new IllegalArgumentException("Release scan budget");
            thread();
            // Once READY or refused, further calls only return the final status.
            if (status != Status.PENDING) return status;
            try {
                // The cheap identity and pose check runs on every call, before any scan work.
                if (!quick()) return refused(Status.REFUSED, "Vehicle pose, controls, contents or authorizer changed during release preparation");
                int each = budget / 3;
                // A false return means the attachment scan is unfinished; the status stays PENDING
                // until the next call.
                if (!component.step(each)) return status;
                if (component.error != null) return refused(Status.REFUSED, component.error);
                if (retained == null) {
                    Set<BlockPos> kept = new HashSet<>();
                    // Scan results are relative to component.origin, so they are shifted back to
                    // structure coordinates before comparison.
                    for (VehicleStructure.Cell cell : component.result.cells) kept.add(cell.pos.func_177971_a(component.origin));
                    // If the controller still reaches every cell, releasing the pair did not
                    // separate anything.
                    if (kept.size() == source.cells.size()) return refused(Status.CURRENT_GRID_REQUIRED, "Another connection still joins the sections; captured physical-only release is not prepared");
                    BlockPos controller = null, seat = null;
                    // Takes the first controller and the first lower pilot seat outside the kept
                    // set as the detached vehicle's anchors.
                    for (VehicleStructure.Cell cell : proposed.cells) {
                        if (!kept.contains(cell.pos)) {
                            if (cell.state.func_177230_c() instanceof BlockVehicleController && controller == null) controller = cell.pos;
                            if (cell.state.func_177230_c() instanceof BlockPilotSeat && !cell.state.func_177229_b(BlockPilotSeat.UPPER) && seat == null) seat = cell.pos;
                        }
                    }
                    if (controller == null || seat == null) return refused(Status.CURRENT_GRID_REQUIRED, "The released section is not a complete vehicle; native-grid fallback required");
                    // Created once, guarded by the null check; later calls only step these two
                    // scans.
                    retained = new VehicleScan(view, source.seat);
                    detached = new VehicleScan(view, controller);
                }
                // Both scans advance on every call, and both must report finished before going on.
                boolean left = retained.step(each), right = detached.step(each);
                if (!left || !right) return status;
                // Both error texts are joined, so a scan without an error shows as null in the
                // message.
                if (retained.error != null || detached.error != null) return refused(Status.CURRENT_GRID_REQUIRED, "Two complete separated vehicles are required: " + retained.error + " / " + detached.error);
                // Full snapshot comparison just before the plan is built, because the scans may
                // span several ticks.
                if (!same()) return refused(Status.REFUSED, "Vehicle changed before split admission");
                plan = VehicleCouplingPlan.split(craft, actor, primary, proposed, retained, detached, contact);
                status = Status.READY; error = "Ready";
                return status;
            } catch (Exception | LinkageError exception) {
                return refused(Status.REFUSED, message(exception));
            }
        }

        /**
         * Valid only in READY. A changed craft or a failing plan validation moves the status to
         * REFUSED and clears the plan.
         */
        public boolean recheck() {
            thread();
            if (status != Status.READY) return false;
            try {
                if (!same()) { refused(Status.REFUSED, "Vehicle changed before release submission"); return false; }
                plan.validate(actor); return true;
            } catch (Exception | LinkageError exception) {
                refused(Status.REFUSED, message(exception)); return false;
            }
        }

        /**
         * Craft and actor must be live in the same server world, with the craft not blocked,
         * transferring or busy. The craft's view must match its structure, the world must still
         * return this craft for its id, and the actor must be a connected non-spectator player.
         */
        private boolean available() {
            return craft != null && actor != null && craft.field_70170_p instanceof WorldServer && !craft.field_70128_L && !craft.ownershipBlocked && !craft.transferInProgress && craft.couplerScopeReady() && craft.generalPoseReady() && craft.structure != null && craft.view != null && craft.view.craft == craft && craft.view.structure == craft.structure && craft.field_70170_p.func_73045_a(craft.func_145782_y()) == craft && !VehicleCouplingTransfer.busy(craft) && actor.field_70170_p == craft.field_70170_p && !actor.field_70128_L && !actor.func_175149_v() && actor.field_71135_a != null && actor.field_71135_a.field_147371_a.func_150724_d();
        }
        private boolean quick() {
            // Cheap check: reference equality on view and structure plus an exact pose match,
            // without serializing.
            return available() && craft.view == originalView && craft.structure == source && craft.stopped() && craft.field_70165_t == x && craft.field_70163_u == y && craft.field_70161_v == z && craft.field_70177_z == yaw;
        }
        private boolean same() {
            if (!quick()) return false;
            NBTTagCompound now = craft.func_189511_e(new NBTTagCompound());
            // Only these keys are compared. Objects.equals treats a key missing from both
            // snapshots as unchanged.
            for (String key : new String[]{"Craft", "Pos", "Rotation", "CouplerJointPose", "OccupiedPilotSeats", "HoverMode", "HoverTarget", "AutopilotNavigation", "CouplerBodyPose", "CouplerAssociationGenerationMost", "CouplerAssociationGenerationLeast"}) {
                if (!Objects.equals(before.func_74781_a(key), now.func_74781_a(key))) return false;
            }
            return true;
        }
        private void thread() {
            if (craft == null || !(craft.field_70170_p instanceof WorldServer) || !((WorldServer) craft.field_70170_p).func_73046_m().func_152345_ab()) throw new IllegalStateException("Captured release requires owning server thread");
        }
        private Status refused(Status result, String reason) {
            // A null reason gets a default text, and longer reasons are cut to 256 characters.
            status = result; error = reason == null ? "Captured release refused" : reason.length() > 256 ? reason.substring(0, 256) : reason; plan = null; return status;
        }
    }

    public static Prepared prepare(EntityGroundVehicle craft, EntityPlayerMP actor, VehicleArmCouplers.Address selected) {
        Prepared result = new Prepared(craft, actor);
        // Initialization failures never propagate; the caller always receives a Prepared, possibly
        // already REFUSED.
        try { result.initialize(selected); } catch (Exception | LinkageError exception) { result.refused(Status.REFUSED, message(exception)); }
        return result;
    }
    /**
     * Falls back to the exception's simple class name when it has no message.
     */
    private static String message(Throwable failure) { return failure.getMessage() == null ? failure.getClass().getSimpleName() : failure.getMessage(); }
    private VehicleArmCouplerReleasePlan() {}
}
