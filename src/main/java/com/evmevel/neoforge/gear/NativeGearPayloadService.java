/*
 * Moves an arm's attachment between native world blocks and a captured payload that rides the arm
 * while it turns. On each tick, beforeTick picks one path. At rest on an endpoint it rebuilds the
 * payload as blocks (materialize). Starting to move from an endpoint it selects cells, widens them
 * to whole surface layers, checks them and captures them (capture). Parked between endpoints it
 * recaptures whatever cells remain (resumeParked). When nothing is selected it puts stored
 * sections back (restoreEmpty). The last three paths and materialize only read and check the
 * world; they hand their resulting cell lists to NativeGearJournal.start, and only after
 * readyToPrepare reports READY and an acting player is present. Waiting and failure messages go
 * back to the owner.
 */
package com.evmevel.neoforge.gear;

import com.evmevel.gear.core.GearTopology;
import com.evmevel.neoforge.EvmeVelBootstrap;
import com.evmevel.neoforge.door.NativeLargeDoorLifecycle;
import com.evmevel.neoforge.shape.NativeProgrammableSlab;
import com.evmevel.neoforge.shape.NativeProgrammableStairs;
import com.evmevel.neoforge.surface.NativeSurfaceBlock;
import com.evmevel.neoforge.surface.NativeSurfaceEntity;
import com.evmevel.neoforge.surface.NativeSurfaceLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TntBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

final class NativeGearPayloadService {
    // Optional observer told about each step of endpoint materialization.
    static volatile java.util.function.BiConsumer<NativeGearEntity, String> endpointProbe;

    private static void probe(NativeGearEntity owner, String step) {
        // Reads the volatile field once, so a concurrent clear between the null check and the call
        // cannot lead to a call on null.
        var observer = endpointProbe;
        if (observer != null) {
            observer.accept(owner, step);
        }
    }

    private static boolean endpoint(double progress) {
        // Exact comparison: any fractional progress, however close to 0 or 1, counts as between
        // endpoints.
        return progress == 0 || progress == 1;
    }

    // Native grid cell below the column foot at the current angle; null when
    // that cell does not land on the grid.
    private static BlockPos tip(NativeGearEntity owner) {
        try {
            // The straight-down offset of columnHeight is turned by the mount orientation; for a
            // height of 3 the unrotated offset is (0, -3, 0).
            return nativeCell(owner, owner.getBlockPos().offset(
                NativeGearOrientation.vector(owner.mount(), new BlockPos(0, -owner.assembly().columnHeight(), 0))));
        } catch (IllegalArgumentException fractional) {
            return null;
        }
    }

    /**
     * Returns true when this service has nothing to do or leaves the attachment as it is, and
     * false when it has handed work to the journal, is waiting, or reported a failure.
     */
    static boolean beforeTick(NativeGearEntity owner) {
        // Applies only to columns with no foot kind, and only on the server side.
        if (owner.assembly() == null || owner.assembly().kind() != GearTopology.FootKind.NONE
            || !(owner.getLevel() instanceof ServerLevel level)) {
            return true;
        }
        if (NativeGearJournal.busy(owner)) {
            return false;
        }
        // A rotating gear at rest at 0 that holds no payload and no stored sections first tries a
        // landing plan; a null plan falls through to normal handling.
        if (owner.progress() == 0 && owner.payload() == null && !owner.hasStoredSections()
            && owner.definition().kind == NativeGearDefinition.Kind.ROTATING) {
            try {
                NativeGearLandingPlan plan = NativeGearLandingPlan.capture(owner);
                if (plan != null) {
                    NativeGearJournal.Status status = NativeGearJournal.adopt(owner, owner.actor(), plan);
                    if (status == NativeGearJournal.Status.PENDING) {
                        owner.journalWaiting("Preparing landing attachment");
                    }
                    // Any non-null plan stops this tick, whatever status adopt returned.
                    return false;
                }
            } catch (RuntimeException refused) {
                owner.journalFailure(java.util.Objects.toString(refused.getMessage(), "Landing attachment refused"));
                return false;
            }
        }
        NativeGearPayload payload = owner.payload();
        // For example, progress 0 with target true gives moving; progress 1 with target true gives
        // at rest.
        boolean moving = owner.progress() != (owner.target() ? 1 : 0);
        if (!moving) {
            // At rest, materialize runs only for a captured, not yet materialized payload sitting
            // exactly on 0 or 1.
            if (payload == null || payload.materialized() || !endpoint(owner.progress())) {
                return true;
            }
            return materialize(owner, level, payload);
        }
        if (owner.blocked()) {
            return true;
        }
        // While moving, an unmaterialized payload is already being carried, so there is nothing to
        // capture.
        if (payload != null && !payload.materialized()) {
            return true;
        }
        try {
            if (!endpoint(owner.progress())) {
                // A payload captured at exactly this fractional progress is resumed; any other
                // mid-way ownership is refused and reported through the catch below.
                if (payload != null && payload.capturePhase() == owner.progress()) {
                    return resumeParked(owner, level, payload);
                }
                if (payload == null && owner.sections() == null) {
                    return true;
                }
                throw new IllegalArgumentException("Attachment ownership is unavailable between endpoints");
            }
            BlockPos source = tip(owner);
            if (source == null) {
                return true;
            }
            if (!NativeGearFormation.loaded(level, source)) {
                owner.journalWaiting("Load the complete attachment first");
                return false;
            }
            BlockState state = level.getBlockState(source);
            // Joined columns map their own selection through nativeCell. A single column takes the
            // tip cell unless it is air, an open large-door passage, or one of this gear's own
            // member blocks.
            Set<BlockPos> selected = owner.columns().size() > 1
                ? NativeGearJoined.selected(owner, cell -> nativeCell(owner, cell))
                : state.isAir() || NativeLargeDoorLifecycle.isOpenPassage(level, source, state)
                        || ownSection(owner, level, source)
                    ? Set.of() : Set.of(source);
            // Nothing to carry: stored sections are put back if present; otherwise any stale
            // payload is dropped and the waiting message cleared.
            if (selected.isEmpty()) {
                if (owner.sections() != null) {
                    return restoreEmpty(owner, level);
                }
                if (payload != null) {
                    owner.journalPayload(null);
                }
                owner.journalWaiting("");
                return true;
            }
            // preflight may throw; the failure lands in the catch below like any other preparation
            // error.
            NativeGearPushing.preflight(owner);
            return capture(owner, level, surfaceLayers(level, selected));
        } catch (RuntimeException failure) {
            String reason = java.util.Objects.toString(failure.getMessage(), "Attachment preparation failed");
            // The failure is reported as a push failure only when pushing is both allowed and
            // turned on in settings.
            if (owner.canPushBlocks() && owner.settings().pushBlocks()) {
                owner.pushFailure(reason);
            } else {
                owner.journalFailure(reason);
            }
            return false;
        }
    }

    // Recaptures a payload parked between endpoints from the cells it still
    // occupies in the world.
    private static boolean resumeParked(NativeGearEntity owner, ServerLevel level, NativeGearPayload payload) {
        // The ordered set keeps the payload's cell order for the recapture.
        LinkedHashSet<BlockPos> selected = new LinkedHashSet<>();
        for (NativeGearSnapshot.Cell row : payload.cells()) {
            // One unloaded cell holds back the whole recapture.
            if (!NativeGearFormation.loaded(level, row.pos)) {
                owner.journalWaiting("Load the complete attachment first");
                return false;
            }
            // Cells now air are left out, so only blocks still present are captured again.
            if (!level.getBlockState(row.pos).isAir()) {
                selected.add(row.pos);
            }
        }
        if (!selected.isEmpty()) {
            return capture(owner, level, surfaceLayers(level, selected));
        }
        if (owner.sections() != null) {
            return restoreEmpty(owner, level);
        }
        owner.journalPayload(null);
        return true;
    }

    /**
     * Widens each selected Surface block to its whole connected layer, and refuses the move if any
     * block in that layer is still claimed.
     */
    private static Set<BlockPos> surfaceLayers(ServerLevel world, Set<BlockPos> selected) {
        LinkedHashSet<BlockPos> expanded = new LinkedHashSet<>(selected);
        HashSet<BlockPos> surfaces = new HashSet<>();
        for (BlockPos cell : selected) {
            // The surfaces set skips cells already covered by an earlier layer, so each layer is
            // collected once.
            if (world.getBlockState(cell).getBlock() instanceof NativeSurfaceBlock && !surfaces.contains(cell)) {
                Set<BlockPos> layer = NativeSurfaceLayout.connected(world, cell, candidate -> true, false);
                for (BlockPos at : layer) {
                    if (!(world.getBlockEntity(at) instanceof NativeSurfaceEntity tile) || !tile.unclaimed()) {
                        throw new IllegalArgumentException("Release the Surface from its controller before moving it");
                    }
                }
                surfaces.addAll(layer);
                expanded.addAll(layer);
                // The limit counts the original selection too: 10 selected cells plus a 8190-block
                // layer gives 8200, which throws.
                if (expanded.size() > 8192) {
                    throw new IllegalArgumentException("Arm attachment exceeds 8192 blocks");
                }
            }
        }
        return expanded;
    }

    private static BlockPos nativeCell(NativeGearEntity owner, BlockPos construction) {
        return nativeCell(owner, construction, NativeGearPayload.frame(owner, owner.progress()));
    }

    // Maps a construction cell through the given payload frame onto the native
    // grid; throws when the result does not land on a whole block position.
    static BlockPos nativeCell(NativeGearEntity owner, BlockPos construction, NativeGearPayload.Transform frame) {
        // Undoes the mount orientation, giving a position relative to the gear before the frame is
        // applied.
        BlockPos local = NativeGearOrientation.inverse(
            owner.mount(), construction.subtract(owner.getBlockPos()));
        // Cell centres are transformed, so a rotation about a block maps centre to centre; the 0.5
        // is removed again below.
        Vec3 point = frame.point(
            local.getX() + 0.5, local.getY() + 0.5, local.getZ() + 0.5);
        double x = point.x - 0.5;
        double y = point.y - 0.5;
        double z = point.z - 0.5;
        // The summed distance to the nearest whole number on all three axes must stay within 1e-8.
        // For example, (2.0, 0.0, -1.0) passes and gives offset (2, 0, -1), while 2.0000001 on one
        // axis fails.
        if (Math.abs(x - Math.rint(x)) + Math.abs(y - Math.rint(y))
            + Math.abs(z - Math.rint(z)) > 1.0e-8) {
            throw new IllegalArgumentException("Joined attachment endpoint is not on the native grid");
        }
        return owner.getBlockPos().offset((int) Math.rint(x), (int) Math.rint(y), (int) Math.rint(z));
    }

    private static boolean capture(NativeGearEntity owner, ServerLevel level, Set<BlockPos> selected) {
        // REFUSED is reported with the journal's own error; any other non-ready status just waits.
        NativeGearJournal.Status ready = NativeGearJournal.readyToPrepare(owner);
        if (ready != NativeGearJournal.Status.READY) {
            if (ready == NativeGearJournal.Status.REFUSED) {
                owner.journalFailure(NativeGearJournal.error(owner));
            } else {
                owner.journalWaiting("Waiting for attachment journal capacity");
            }
            return false;
        }
        // The acting player is needed for the permission and protection checks below.
        net.minecraft.server.level.ServerPlayer actor = owner.actor();
        if (actor == null) {
            owner.journalWaiting("Waiting for the owner to return");
            return false;
        }
        // Observer and builder completion may add cells that must travel with the selection.
        selected = NativeObserverCapture.complete(level, selected);
        selected = NativeGearBuilderCapture.complete(owner, level, selected);
        ArrayList<NativeGearSnapshot.Cell> cells = new ArrayList<>();
        ArrayList<java.util.List<AABB>> shapes = new ArrayList<>();
        LinkedHashMap<BlockPos, NativeGearSnapshot.Cell> after = new LinkedHashMap<>();
        for (BlockPos source : selected) {
            if (!NativeGearFormation.loaded(level, source)) {
                throw new IllegalArgumentException("Load the complete attachment first");
            }
            BlockState state = level.getBlockState(source);
            if (!level.mayInteract(actor, source)
                || !actor.mayUseItemAt(source, Direction.UP, actor.getMainHandItem())) {
                throw new IllegalArgumentException("You cannot move the attachment here");
            }
            if (NativeGearBuilderCapture.breakBlocked(actor, level, source, state)) {
                throw new IllegalArgumentException("A protection rule prevented moving the attachment");
            }
            // Falling blocks, TNT, fluid-bearing states and unbreakable blocks (negative destroy
            // speed) are refused.
            if (state.getBlock() instanceof FallingBlock
                || state.getBlock() instanceof TntBlock
                || !state.getFluidState().isEmpty() || state.getDestroySpeed(level, source) < 0) {
                throw new IllegalArgumentException("Unsupported dynamic arm attachment");
            }
            // Any block passes if it is a programmable slab, stair or block, a vanilla slab or
            // stair, has a block entity, or has a full-cube collision shape.
            if (!(state.getBlock() instanceof NativeProgrammableSlab)
                && !(state.getBlock() instanceof NativeProgrammableStairs)
                && state.getBlock() != EvmeVelBootstrap.PROGRAMMABLE_BLOCK.get()
                && !(state.getBlock() instanceof SlabBlock)
                && !(state.getBlock() instanceof StairBlock)
                && !state.hasBlockEntity() && !state.isCollisionShapeFullBlock(level, source)) {
                throw new IllegalArgumentException("Use supported solid blocks on the arm platform");
            }
            cells.add(NativeGearSnapshot.capture(level, source, false));
            java.util.List<AABB> boxes = state.getCollisionShape(level, source, CollisionContext.empty()).toAabbs();
            // A block with no collision boxes gets a unit box, so each cell keeps at least one box
            // for the payload's shape.
            shapes.add(boxes.isEmpty() ? java.util.List.of(new AABB(0, 0, 0, 1, 1, 1)) : boxes);
            // Each source cell becomes air in the world state handed to the journal.
            after.put(source, new NativeGearSnapshot.Cell(source, Blocks.AIR.defaultBlockState(), null));
        }
        // The completions are recomputed after the checks and must be equal as sets, so any change
        // in observer or builder ownership during the checks aborts the capture.
        if (!NativeObserverCapture.complete(level, selected).equals(selected)) {
            throw new IllegalArgumentException("Observer ownership changed during protection checks");
        }
        if (!NativeGearBuilderCapture.complete(owner, level, selected).equals(selected)) {
            throw new IllegalArgumentException("Builder ownership changed during protection checks");
        }
        // A fresh id; the capture phase is the current progress, and the payload starts
        // unmaterialized with the frame at that progress.
        NativeGearPayload captured = new NativeGearPayload(
            java.util.UUID.randomUUID(), cells, shapes, owner.progress(), false,
            NativeGearPayload.frame(owner, owner.progress()));
        NativeGearBuilderCapture.checkStroke(owner, captured);
        if (owner.sections() != null) {
            for (NativeGearSnapshot.Cell section : owner.sections().cells()) {
                // A stored section may stay only where it is being captured or where the world is
                // now air.
                if (!selected.contains(section.pos) && !level.getBlockState(section.pos).isAir()) {
                    throw new IllegalArgumentException("Clear the stored arm section before extending");
                }
                // Where a section shares a position with a captured cell, put replaces the air
                // entry, so the section's block is restored there instead.
                after.put(section.pos, section);
            }
        }
        captured.view(owner.getBlockPos(), level.registryAccess());
        NativeGearJournal.Status status = NativeGearJournal.start(
            owner, actor, java.util.List.copyOf(after.values()), captured, null);
        if (status == NativeGearJournal.Status.PENDING) {
            owner.journalWaiting("Preparing attachment ownership");
        }
        // Every path returns false; the capture is requested only through the journal.
        return false;
    }

    // Turns a captured payload back into native blocks at an endpoint, storing
    // any blocks it displaces as arm sections.
    private static boolean materialize(NativeGearEntity owner, ServerLevel level, NativeGearPayload payload) {
        probe(owner, "query");
        // A remembered failure for this payload skips all work, so a refused endpoint is not
        // rebuilt every tick.
        if (owner.cachedEndpointFailure(payload) != null) {
            return true;
        }
        try {
            // Wait until the journal can take a new session.
            if (NativeGearJournal.readyToPrepare(owner) != NativeGearJournal.Status.READY) {
                return false;
            }
            java.util.List<NativeGearSnapshot.Cell> endpoint;
            try {
                probe(owner, "build");
                // A refusal here is remembered so the payload stays captured
                // without rebuilding the endpoint every tick.
                endpoint = payload.endpoint(owner, owner.progress());
            } catch (IllegalArgumentException structural) {
                String reason = java.util.Objects.toString(
                    structural.getMessage(), "Attachment remains captured at this angle");
                owner.rememberEndpointFailure(payload, reason);
                owner.journalWaiting(reason);
                return true;
            }
            if (endpoint.isEmpty()) {
                // An empty endpoint is remembered with an empty reason and left captured.
                owner.rememberEndpointFailure(payload, "");
                return true;
            }
            net.minecraft.server.level.ServerPlayer actor = owner.actor();
            if (actor == null) {
                owner.journalWaiting("Waiting for the owner to return");
                return false;
            }
            ArrayList<NativeGearSnapshot.Cell> displaced = new ArrayList<>();
            for (NativeGearSnapshot.Cell cell : endpoint) {
                if (!NativeGearFormation.loaded(level, cell.pos)) {
                    owner.journalWaiting("Load the complete native endpoint first");
                    return false;
                }
                // Only air without a block entity counts as free; anything else must be storable
                // as a section.
                if (level.getBlockState(cell.pos).isAir() && level.getBlockEntity(cell.pos) == null) {
                    continue;
                }
                if (!NativeGearStoredSections.canStore(owner, cell.pos)) {
                    // Thrown inside the try, so this reaches the IllegalArgumentException handler
                    // below and becomes a waiting message.
                    throw new IllegalArgumentException("The native attachment endpoint is occupied");
                }
                displaced.add(NativeGearStoredSections.capture(owner, cell.pos));
            }
            // The materialized payload, the endpoint cells and the merged sections, including the
            // newly displaced blocks, go to the journal together.
            NativeGearPayload nativePayload = payload.materialized(owner, owner.progress(), endpoint);
            nativePayload.view(owner.getBlockPos(), level.registryAccess());
            NativeGearJournal.Status status = NativeGearJournal.start(
                owner, actor, endpoint, nativePayload,
                NativeGearStoredSections.merge(owner.sections(), displaced));
            if (status == NativeGearJournal.Status.PENDING) {
                owner.journalWaiting("Publishing the native attachment endpoint");
            }
            return false;
        } catch (IllegalArgumentException unsupported) {
            owner.journalWaiting(java.util.Objects.toString(
                unsupported.getMessage(), "Attachment remains captured at this angle"));
            return true;
        } catch (RuntimeException failure) {
            owner.journalFailure(java.util.Objects.toString(
                failure.getMessage(), "Native endpoint publication failed"));
            return false;
        }
    }

    /**
     * True only for a member position not already stored as a section, whose gear has the same
     * mount, names this gear's position as owner and has this gear as controller entity.
     */
    private static boolean ownSection(NativeGearEntity owner, ServerLevel level, BlockPos pos) {
        if (!owner.members().contains(pos)
            || owner.sections() != null && owner.sections().at(pos) != null) {
            return false;
        }
        NativeGearEntity member = NativeGearFormation.at(level, pos);
        return member != null && member.mount() == owner.mount() && owner.getBlockPos().equals(member.owner())
            && member.controllerEntity() == owner;
    }

    /**
     * Puts stored sections back when nothing is captured; every section cell must be loaded and
     * air.
     */
    private static boolean restoreEmpty(NativeGearEntity owner, ServerLevel level) {
        if (NativeGearJournal.readyToPrepare(owner) != NativeGearJournal.Status.READY) {
            return false;
        }
        net.minecraft.server.level.ServerPlayer actor = owner.actor();
        if (actor == null) {
            owner.journalWaiting("Waiting for the owner to return");
            return false;
        }
        for (NativeGearSnapshot.Cell cell : owner.sections().cells()) {
            if (!NativeGearFormation.loaded(level, cell.pos) || !level.getBlockState(cell.pos).isAir()) {
                owner.journalWaiting("Clear the stored arm section before extending");
                return false;
            }
        }
        // Passes no payload and no sections along with the restored cells.
        NativeGearJournal.start(owner, actor, owner.sections().cells(), null, null);
        return false;
    }

    private NativeGearPayloadService() {
    }
}
