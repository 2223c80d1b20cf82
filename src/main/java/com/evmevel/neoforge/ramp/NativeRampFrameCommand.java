/*
 * Validates a proposed ramp frame (occupied cells, motion, belt phase and revision) against the
 * journal, the assembly timeline and the world, then stages it, installs it and commits its
 * riders, returning a Receipt with one of the Outcome values. Every entry point ends in execute,
 * except when advanceBelt cannot build its belt plan. Authority over the touched cells is checked
 * three times: before the swept path is known, after it is known, and after staging. Install and
 * rider commit run inside a NativeRampHeldOwners scope, and a rider failure after install rolls
 * back through restoreLastValid. After success, block updates go out, and updates that could not
 * be sent come back as Notices that retry resends later.
 */
package com.evmevel.neoforge.ramp;

import com.evmevel.ramp.RampBeltPolicy;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Static-only command; callers receive a Receipt rather than an exception for every expected
 * refusal or deferral.
 */
final class NativeRampFrameCommand {
    /**
     * PENDING means the same request may succeed later (unloaded chunks, saving off, journal not
     * ready). REFUSED leaves the before frame in force. RESTORED means the install was rolled back
     * to the before content. HELD_FAILURE carries either no frame or, after a post-commit
     * alignment loss, the candidate frame.
     */
    enum Outcome { INSTALLED, RESTORED, REFUSED, PENDING, HELD_FAILURE }

    /**
     * Positions whose block updates still need sending, plus the last error seen while trying.
     */
    record Notices(Set<BlockPos> pending, String error) {
        /**
         * Copies each position as immutable, so later changes to a mutable BlockPos cannot alter
         * the stored set; a null pending set fails here with a NullPointerException.
         */
        Notices {
            LinkedHashSet<BlockPos> copy = new LinkedHashSet<>();
            for (BlockPos pos : pending) copy.add(pos.immutable());
            // A set of more than 8193 positions throws instead of building the record.
            if (copy.size() > 8193) throw new IllegalArgumentException("Ramp notification budget");
            // Set.copyOf produces an unmodifiable set, so holders of a Notices cannot add or drop
            // pending positions.
            pending = Set.copyOf(copy);
            error = bound(error);
        }
    }

    /**
     * Result of one command. The frame may be null for HELD_FAILURE; correctionFailures counts
     * rider corrections that were not delivered after install.
     */
    record Receipt(
            Outcome outcome,
            NativeRampFramePublisher.Frame frame,
            Notices notices,
            int correctionFailures,
            String error) {
        /**
         * Outcome and notices are mandatory, the count must not be negative, and the error is
         * capped at 256 characters, with null stored as "".
         */
        Receipt {
            Objects.requireNonNull(outcome);
            Objects.requireNonNull(notices);
            if (correctionFailures < 0) throw new IllegalArgumentException("Ramp correction count");
            error = bound(error);
        }
    }

    /**
     * Shared empty result, used whenever nothing is left to resend.
     */
    private static final Notices CLEAR = new Notices(Set.of(), "");

    /**
     * Ordinary movement step: no original alignment, no belt state and no belt plan.
     */
    static Receipt advance(
            ServerLevel level,
            NativeRampJournal.Operation operation,
            ServerPlayer actor,
            NativeRampFramePublisher.Frame before,
            NativeRampFramePublisher.Frame candidate,
            long rollbackRevision,
            NativeRampRiders.Sync sync) {
        return execute(level, operation, actor, before, candidate, rollbackRevision, sync, false, null, null);
    }

    /**
     * Alignment back to the original space without belt state; execute refuses this path when the
     * belt is deployed.
     */
    static Receipt alignOriginal(
            ServerLevel level,
            NativeRampJournal.Operation operation,
            ServerPlayer actor,
            NativeRampFramePublisher.Frame before,
            NativeRampFramePublisher.Frame candidate,
            long rollbackRevision,
            NativeRampRiders.Sync sync) {
        return execute(level, operation, actor, before, candidate, rollbackRevision, sync, true, null, null);
    }

    /**
     * Alignment variant for a deployed belt; the state must belong to this operation, which
     * execute checks.
     */
    static Receipt alignOriginal(
            ServerLevel level,
            NativeRampJournal.Operation operation,
            ServerPlayer actor,
            NativeRampFramePublisher.Frame before,
            NativeRampFramePublisher.Frame candidate,
            long rollbackRevision,
            NativeRampRiders.Sync sync,
            NativeRampBeltRiders.State beltState) {
        return execute(level, operation, actor, before, candidate, rollbackRevision, sync, true,
                Objects.requireNonNull(beltState), null);
    }

    /**
     * Advances a deployed belt by one step. The rider plan is built first, so an obstructed rider
     * refuses before any frame is staged.
     */
    static Receipt advanceBelt(
            ServerLevel level,
            NativeRampJournal.Operation operation,
            ServerPlayer actor,
            NativeRampFramePublisher.Frame before,
            long revision,
            NativeRampRiders.Sync sync,
            NativeRampBeltRiders.State state) {
        NativeRampAssembly assembly = operation.assembly();
        NativeRampBeltRiders.Plan plan = NativeRampBeltRiders.prepare(
                level,
                assembly.footprint(),
                assembly.original().getBlock() instanceof StairBlock,
                state,
                before.belt().observed(),
                before.belt().mode(),
                before.belt().speed());
        // A null plan means a rider could not be moved; the before frame stays in force.
        if (plan == null) return receipt(Outcome.REFUSED, before, "Escalator stopped: a rider is obstructed");
        // Keeps mode and speed, puts the plan's next distance into both distance slots, stamps the
        // current game time and marks the belt running, which satisfies execute's running-belt
        // checks.
        NativeRampPartData.Belt belt = new NativeRampPartData.Belt(
                before.belt().mode(),
                before.belt().speed(),
                plan.nextDistance(),
                level.getGameTime(),
                true,
                plan.nextDistance());
        // Reuses the before motion with cells at the fully deployed pose (1, 1). execute therefore
        // requires that motion to be stopped with observed exactly 1.
        NativeRampFramePublisher.Frame candidate = new NativeRampFramePublisher.Frame(
                assembly.cells(1, 1), before.motion(), belt, revision);
        // The rollback revision is revision + 1; addExact throws ArithmeticException when revision
        // is Long.MAX_VALUE, and that exception escapes this method rather than becoming a
        // Receipt.
        return execute(level, operation, actor, before, candidate, Math.addExact(revision, 1), sync, false, state, plan);
    }

    /**
     * Common view over the ordinary and belt rider plans, so execute can check, commit and count
     * corrections without knowing which plan kind it holds.
     */
    private interface Transport {
        int size();
        NativeRampActorIntent actorIntent(UUID operation);
        List<ServerPlayer> players();
        boolean ready();
        boolean recheck();
        boolean commit(NativeRampRiders.Sync sync);
        int correctionFailures();
    }

    private record OrdinaryTransport(NativeRampRiderPlan plan) implements Transport {
        @Override public int size() { return plan.size(); }
        @Override public NativeRampActorIntent actorIntent(UUID operation) { return plan.actorIntent(operation); }
        @Override public List<ServerPlayer> players() { return plan.players(); }
        @Override public boolean ready() { return plan.ready(); }
        @Override public boolean recheck() { return plan.recheck(); }
        @Override public boolean commit(NativeRampRiders.Sync sync) { return plan.commit(sync); }
        @Override public int correctionFailures() { return plan.correctionFailures(); }
    }

    private record BeltTransport(NativeRampBeltRiders.Plan plan) implements Transport {
        @Override public int size() { return plan.size(); }
        @Override public NativeRampActorIntent actorIntent(UUID operation) { return plan.actorIntent(operation); }
        @Override public List<ServerPlayer> players() { return plan.players(); }
        @Override public boolean ready() { return plan.ready(); }
        @Override public boolean recheck() { return plan.recheck(); }
        @Override public boolean commit(NativeRampRiders.Sync sync) { return plan.commit(sync); }
        @Override public int correctionFailures() { return plan.correctionFailures(); }
    }

    /**
     * Performs all validation, staging, install, rider commit and notification for every kind of
     * command. Each early return reports the before frame, so the caller's state is unchanged
     * unless the outcome says otherwise.
     */
    private static Receipt execute(
            ServerLevel level,
            NativeRampJournal.Operation operation,
            ServerPlayer actor,
            NativeRampFramePublisher.Frame before,
            NativeRampFramePublisher.Frame candidate,
            long rollbackRevision,
            NativeRampRiders.Sync sync,
            boolean originalAlignment,
            NativeRampBeltRiders.State beltState,
            NativeRampBeltRiders.Plan beltPlan) {
        NativeRampRiders.requireThread(level);
        Objects.requireNonNull(before);
        Objects.requireNonNull(candidate);
        Objects.requireNonNull(sync);
        // A PENDING journal status maps to PENDING; any other non-READY status maps to REFUSED.
        NativeRampJournal.Status readiness = NativeRampJournal.frameReadiness(level, operation);
        if (readiness != NativeRampJournal.Status.READY) {
            return receipt(readiness == NativeRampJournal.Status.PENDING ? Outcome.PENDING : Outcome.REFUSED,
                    before, "Ramp publication is not ready");
        }
        // Starts as the union of the old and new cells; the swept path is added later. The same
        // set gates authority and, for unchanged revisions, the notification set.
        LinkedHashSet<BlockPos> changed = new LinkedHashSet<>(before.cells());
        changed.addAll(candidate.cells());
        if (!NativeRampJournal.frameAuthority(level, operation, actor, changed)) {
            return receipt(Outcome.REFUSED, before, "Ramp movement authority changed");
        }
        // A pure stop that keeps every control and only shrinks or keeps the cell set skips the
        // sweep and rider work.
        if (!originalAlignment && beltPlan == null && stopOnly(before, candidate)) {
            return publishStopControls(level, operation, actor, before, candidate, rollbackRevision);
        }
        // Checked before staging so nothing is prepared while the world cannot be saved.
        if (level.noSave) return receipt(Outcome.PENDING, before, "Saving is disabled");

        // Whether the belt is deployed is judged from the before frame only.
        boolean deployed = RampBeltPolicy.deployed(
                before.belt().mode(), before.motion().moving(), before.motion().observed());
        // Alignment must leave the belt with mode 0.
        if (originalAlignment && candidate.belt().mode() != 0) {
            return receipt(Outcome.REFUSED, before, "Original alignment must remove belt controls");
        }
        // A deployed belt can only be reset with transport state recorded for this same operation
        // id.
        if (originalAlignment && deployed && (beltState == null
                || !beltState.operation().equals(operation.id()))) {
            return receipt(Outcome.REFUSED, before, "Belt reset requires its operation-local transport state");
        }
        if (!originalAlignment) {
            // Outside alignment, belt mode and speed are fixed for the whole command.
            if (before.belt().mode() != candidate.belt().mode()
                    || before.belt().speed() != candidate.belt().speed()) {
                return receipt(Outcome.REFUSED, before, "Belt controls changed outside configuration");
            }
            if (beltPlan != null) {
                // A belt step requires a deployed, stopped ramp at observed 1, state of this
                // operation, and a candidate belt phase equal to the planned next distance.
                if (!deployed || candidate.motion().moving() || candidate.motion().observed() != 1
                        || beltState == null
                        || !beltState.operation().equals(operation.id())
                        || candidate.belt().observed() != beltPlan.nextDistance()) {
                    return receipt(Outcome.REFUSED, before, "Invalid deployed belt frame");
                }
            } else if (candidate.belt().observed() != before.belt().observed()
                    || candidate.belt().distance() != before.belt().observed()
                    || candidate.belt().running()) {
                return receipt(Outcome.REFUSED, before, "Belt phase requires its deployed planner");
            }
        }

        Set<BlockPos> swept;
        try {
            NativeRampAssembly assembly = operation.assembly();
            // Pose the candidate motion reaches one tick after now; the movement reservation must
            // cover the cells up to that pose.
            double next = candidate.motion().pose(level.getGameTime() + 1L, 0.0);
            // Alignment must land exactly at rest at 0, with from, target and observed all zero.
            if (originalAlignment && (candidate.motion().from() != 0.0
                    || candidate.motion().target() != 0.0
                    || candidate.motion().observed() != 0.0
                    || candidate.motion().moving())) {
                return receipt(Outcome.REFUSED, before, "Original alignment requires a frozen original-space endpoint");
            }
            // The candidate may not choose its own cells. They must equal what the assembly yields
            // for the original alignment at (0, 0), or for the span from the candidate's observed
            // pose to the next pose.
            if (!candidate.cells().equals(originalAlignment
                    ? assembly.originalAlignment().cells(0, 0)
                    : assembly.cells(candidate.motion().observed(), next))) {
                return receipt(Outcome.REFUSED, before, "Ramp candidate reservation does not match its timeline");
            }
            // The swept region spans from the before pose to the next pose, so cells crossed in
            // between are also checked and authorized. For alignment it is just the candidate
            // cells.
            swept = originalAlignment ? candidate.cells()
                    : assembly.cells(before.motion().observed(), next);
            changed.addAll(swept);
        } catch (RuntimeException failure) {
            return receipt(Outcome.REFUSED, before, message(failure));
        }
        // Rechecked now that the swept cells have been added to changed.
        if (!NativeRampJournal.frameAuthority(level, operation, actor, changed)) {
            return receipt(Outcome.REFUSED, before,
                    "Ramp swept permission or loaded state changed");
        }
        // Only cells the ramp is entering are inspected, and the first occupied one ends the
        // command.
        for (BlockPos pos : swept) {
            if (before.cells().contains(pos)) continue;
            // Shifting block x and z right by 4 gives chunk coordinates; getChunkNow does not
            // load, so an unloaded chunk defers instead.
            LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
            if (chunk == null) return receipt(Outcome.PENDING, before, "Load all platform chunks first");
            // A cell counts as free only with air, no live block entity and no stored block entity
            // NBT.
            if (chunk.getBlockState(pos).isAir() && chunk.getBlockEntities().get(pos) == null
                    && chunk.getBlockEntityNbt(pos) == null) continue;
            // When NativeRampClearance returns a non-null result for an occupied cell, the command
            // waits; otherwise the path is blocked. The last argument is true when the target pose
            // is above 0.
            if (NativeRampClearance.cooperative(
                    level,
                    pos,
                    operation.assembly().settings(),
                    candidate.motion().target() > 0.0) != null) {
                return receipt(Outcome.PENDING, before, "Waiting for canopy to open");
            }
            return receipt(Outcome.REFUSED, before, "Movement path is obstructed");
        }

        // Rider transport is chosen in order: an already built belt plan, a belt reset for a
        // deployed alignment, otherwise an ordinary plan from the before pose to the candidate
        // pose.
        Transport riders;
        NativeRampFramePublisher.Prepared staged;
        try {
            NativeRampAssembly assembly = operation.assembly();
            boolean shaped = assembly.original().getBlock() instanceof StairBlock;
            if (beltPlan != null) {
                riders = new BeltTransport(beltPlan);
            } else if (originalAlignment && deployed) {
                NativeRampBeltRiders.Plan plan = NativeRampBeltRiders.prepareReset(
                        level,
                        assembly.footprint(),
                        shaped,
                        beltState,
                        before.belt().observed(),
                        before.belt().mode(),
                        before.belt().speed());
                if (plan == null) {
                    return receipt(Outcome.REFUSED, before, "Belt reset stopped: a rider is obstructed");
                }
                riders = new BeltTransport(plan);
            } else {
                NativeRampRiderPlan plan = NativeRampRiderPlan.prepare(
                        level,
                        assembly.footprint(),
                        shaped,
                        before.motion().observed(),
                        candidate.motion().observed(),
                        false,
                        originalAlignment);
                if (plan == null) {
                    return receipt(Outcome.REFUSED, before, "Movement stopped: a rider is obstructed");
                }
                riders = new OrdinaryTransport(plan);
            }
            // Alignment stores a durable intent for returning actors before anything is installed;
            // with no riders the intent is passed as null.
            if (originalAlignment) {
                NativeRampJournal.Status durable = NativeRampJournal.prepareOriginalActors(
                        level,
                        operation,
                        riders.size() == 0 ? null : riders.actorIntent(operation.id()),
                        riders.players());
                if (durable != NativeRampJournal.Status.READY) {
                    return receipt(durable == NativeRampJournal.Status.PENDING ? Outcome.PENDING
                            : Outcome.REFUSED, before, "Original actor return waits for its durable intent");
                }
            }
            // Alignment and ordinary frames use different publisher preparation, but both take the
            // same proxy, id, root, assembly, frames and rollback revision.
            staged = originalAlignment
                    ? NativeRampFramePublisher.prepareOriginalAlignment(
                    level, NativeRampJournal.frameProxy(operation), operation.id(), operation.root(),
                    assembly, before, candidate, rollbackRevision)
                    : NativeRampFramePublisher.prepare(
                    level, NativeRampJournal.frameProxy(operation), operation.id(), operation.root(),
                    assembly, before, candidate, rollbackRevision);
        } catch (RuntimeException failure) {
            return receipt(Outcome.REFUSED, before, message(failure));
        }
        // The staged publication is closed on every exit below, including early returns and
        // exceptions.
        try (staged) {
            // Authority and rider readiness are rechecked because preparation ran after the
            // previous checks.
            if (!NativeRampJournal.frameAuthority(level, operation, actor, changed)
                    || !riders.ready()) {
                return receipt(Outcome.REFUSED, before, "Ramp preparation changed");
            }
            // Set only once riders have committed; leaving the scope with it unset throws
            // IllegalStateException at the fence below instead of completing the frame.
            boolean actorsCommitted = false;
            // Install and rider commit happen inside this held-owner scope, which closes when the
            // block is left.
            try (NativeRampHeldOwners.Scope restore = NativeRampHeldOwners.mutate(operation)) {
                if (level.noSave) {
                    return receipt(Outcome.PENDING, before, "Saving was disabled during preparation");
                }
                NativeRampFramePublisher.Result installed = staged.install();
                if (installed.status() != NativeRampFramePublisher.Status.INSTALLED) {
                    // A rollback reports the before content at the rollback revision; a refusal
                    // keeps before; any other status is a held failure with no frame.
                    return switch (installed.status()) {
                        case RESTORED -> receipt(Outcome.RESTORED,
                                restored(before, rollbackRevision), installed.error());
                        case REFUSED -> receipt(Outcome.REFUSED, before, installed.error());
                        default -> receipt(Outcome.HELD_FAILURE, null, installed.error());
                    };
                }
                try {
                    // The frame is already installed here, so a rider that changed, or a commit
                    // that fails or throws, rolls the install back. The outcome is RESTORED only
                    // when that rollback itself succeeded.
                    if (!riders.recheck() || !riders.commit(sync)) {
                        NativeRampFramePublisher.Result result = staged.restoreLastValid();
                        return receipt(result.status() == NativeRampFramePublisher.Status.RESTORED
                                        ? Outcome.RESTORED : Outcome.HELD_FAILURE,
                                result.status() == NativeRampFramePublisher.Status.RESTORED
                                        ? restored(before, rollbackRevision) : null,
                                "Rider changed before physical commit: " + result.error());
                    }
                } catch (RuntimeException failure) {
                    NativeRampFramePublisher.Result result = staged.restoreLastValid();
                    return receipt(result.status() == NativeRampFramePublisher.Status.RESTORED
                                    ? Outcome.RESTORED : Outcome.HELD_FAILURE,
                            result.status() == NativeRampFramePublisher.Status.RESTORED
                                    ? restored(before, rollbackRevision) : null,
                            message(failure) + "; " + result.error());
                }
                actorsCommitted = true;
                // Riders are already physically moved, so the frame is completed and reported as
                // the candidate even though the outcome is HELD_FAILURE.
                if (originalAlignment && !NativeRampJournal.alignedActors(level, operation)) {
                    staged.complete();
                    return receipt(Outcome.HELD_FAILURE, candidate,
                            "Original actor alignment lost its held operation after physical commit");
                }
            }
            if (!actorsCommitted) throw new IllegalStateException("Ramp actor commit fence");

            staged.complete();
            LinkedHashSet<BlockPos> positions = new LinkedHashSet<>();
            // When revision and motion sequence are unchanged, only cells that entered or left are
            // updated. For example, before {A,B}, candidate {B,C} and changed {A,B,C} give {A,C}.
            // Otherwise the root and every old and new cell are updated.
            if (before.revision() == candidate.revision()
                    && before.motion().sequence() == candidate.motion().sequence()) {
                for (BlockPos pos : changed) {
                    if (before.cells().contains(pos) != candidate.cells().contains(pos)) positions.add(pos);
                }
            } else {
                positions.add(operation.root());
                positions.addAll(before.cells());
                positions.addAll(candidate.cells());
            }
            Notices notices = notify(level, operation, positions, candidate.cells());
            // Notification errors take precedence. Undelivered rider corrections only supply the
            // error text when notifications succeeded, and the installed endpoint is kept either
            // way.
            return new Receipt(Outcome.INSTALLED, candidate, notices, riders.correctionFailures(),
                    notices.error().isEmpty() && riders.correctionFailures() > 0
                            ? "Rider correction delivery failed; endpoint retained"
                            : notices.error());
        }
    }

    /**
     * True when the candidate is at rest at the before pose, with belt mode, speed and phase
     * unchanged, the belt stopped, and no cell outside the before cells.
     */
    private static boolean stopOnly(
            NativeRampFramePublisher.Frame before,
            NativeRampFramePublisher.Frame candidate) {
        NativeRampPartData.Motion motion = candidate.motion();
        NativeRampPartData.Belt belt = candidate.belt();
        return !motion.moving()
                && motion.from() == before.motion().observed()
                && motion.target() == motion.from()
                && motion.observed() == motion.from()
                && !belt.running()
                && belt.mode() == before.belt().mode()
                && belt.speed() == before.belt().speed()
                && belt.distance() == before.belt().observed()
                && belt.observed() == before.belt().observed()
                && before.cells().containsAll(candidate.cells());
    }

    /**
     * Publishes stop controls without moving cells: the new motion, belt and revision are paired
     * with the before cells, and there are no riders to commit.
     */
    private static Receipt publishStopControls(
            ServerLevel level,
            NativeRampJournal.Operation operation,
            ServerPlayer actor,
            NativeRampFramePublisher.Frame before,
            NativeRampFramePublisher.Frame candidate,
            long rollbackRevision) {
        // Requires the journal's supported operation to be this very instance, compared by
        // identity; otherwise the command waits.
        if (NativeRampJournal.supportedOperation(level, operation.id()) != operation) {
            return receipt(Outcome.PENDING, before, "Stop controls wait for durable ACTIVE ownership");
        }
        NativeRampFramePublisher.Frame held = new NativeRampFramePublisher.Frame(
                before.cells(), candidate.motion(), candidate.belt(), candidate.revision());
        try (NativeRampFramePublisher.Prepared staged = NativeRampFramePublisher.prepare(
                level, NativeRampJournal.frameProxy(operation), operation.id(), operation.root(),
                operation.assembly(), before, held, rollbackRevision)) {
            // Support and authority over the kept cells are rechecked after staging.
            if (NativeRampJournal.supportedOperation(level, operation.id()) != operation
                    || !NativeRampJournal.frameAuthority(level, operation, actor, before.cells())) {
                return receipt(Outcome.REFUSED, before, "Stop-control authority changed");
            }
            NativeRampFramePublisher.Result installed;
            try (NativeRampHeldOwners.Scope restore = NativeRampHeldOwners.mutate(operation)) {
                installed = staged.install();
            }
            if (installed.status() != NativeRampFramePublisher.Status.INSTALLED) {
                return switch (installed.status()) {
                    case RESTORED -> receipt(
                            Outcome.RESTORED, restored(before, rollbackRevision), installed.error());
                    case REFUSED -> receipt(Outcome.REFUSED, before, installed.error());
                    default -> receipt(Outcome.HELD_FAILURE, null, installed.error());
                };
            }
            // The correction count is 0 because no riders are moved on this path.
            staged.complete();
            LinkedHashSet<BlockPos> changed = new LinkedHashSet<>(held.cells());
            changed.add(operation.root());
            Notices notices = notify(level, operation, changed, held.cells());
            return new Receipt(Outcome.INSTALLED, held, notices, 0, notices.error());
        } catch (RuntimeException failure) {
            return receipt(Outcome.REFUSED, before, message(failure));
        }
    }

    /**
     * Resends outstanding block updates against the caller's current cells; an empty pending set
     * returns CLEAR without touching the world.
     */
    static Notices retry(
            ServerLevel level,
            NativeRampJournal.Operation operation,
            Notices previous,
            Set<BlockPos> currentCells) {
        NativeRampRiders.requireThread(level);
        return previous.pending().isEmpty() ? CLEAR
                : notify(level, operation, previous.pending(), currentCells);
    }

    /**
     * Sends a client block update to each position and collects those that fail. problem keeps
     * only the most recent failure message.
     */
    private static Notices notify(
            ServerLevel level,
            NativeRampJournal.Operation operation,
            Collection<BlockPos> positions,
            Set<BlockPos> currentCells) {
        // Until the controller frame is installed, every position stays pending.
        if (!NativeRampJournal.frameInstalled(level, operation)) {
            return new Notices(new LinkedHashSet<>(positions),
                    "Ramp notifications wait for the installed controller");
        }
        LinkedHashSet<BlockPos> pending = new LinkedHashSet<>();
        String problem = "";
        BlockState proxy = NativeRampJournal.frameProxy(operation);
        for (BlockPos pos : positions) {
            // Positions outside the operation's durable coordinates are never touched.
            if (!NativeRampJournal.frameCoordinate(operation, pos)) {
                pending.add(pos);
                problem = "Ramp notification outside its durable coordinates";
                continue;
            }
            LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
            if (chunk == null) {
                pending.add(pos);
                problem = "Ramp notifications wait for loaded chunks";
                continue;
            }
            BlockState state = chunk.getBlockState(pos);
            BlockEntity tile = chunk.getBlockEntities().get(pos);
            // A current cell must still hold a part entity of this operation and root on the proxy
            // block; otherwise it is left pending and skipped.
            if (currentCells.contains(pos)
                    && (!(tile instanceof NativeRampPartEntity part)
                    || !state.is(proxy.getBlock())
                    || !part.belongs(operation.id(), operation.root()))) {
                pending.add(pos);
                problem = "Ramp notification owner changed";
                continue;
            }
            // The root and current cells with a block entity are marked changed. A failure here
            // keeps the position pending, but the client update below is still attempted.
            if ((pos.equals(operation.root()) || currentCells.contains(pos)) && tile != null) {
                try {
                    tile.setChanged();
                } catch (RuntimeException failure) {
                    pending.add(pos);
                    problem = message(failure);
                }
            }
            try {
                // The root is sent with its own state as the old state; other cells use the proxy
                // as the old state, so clients redraw vacated and filled cells alike.
                level.sendBlockUpdated(
                        pos, pos.equals(operation.root()) ? state : proxy, state, Block.UPDATE_CLIENTS);
            } catch (RuntimeException failure) {
                pending.add(pos);
                problem = message(failure);
            }
        }
        return pending.isEmpty() ? CLEAR : new Notices(pending, problem);
    }

    /**
     * The before content, relabelled with the rollback revision that the publisher restored to.
     */
    private static NativeRampFramePublisher.Frame restored(
            NativeRampFramePublisher.Frame before, long revision) {
        return new NativeRampFramePublisher.Frame(
                before.cells(), before.motion(), before.belt(), revision);
    }

    /**
     * Shorthand for outcomes that sent no notifications and corrected no riders.
     */
    private static Receipt receipt(Outcome outcome, NativeRampFramePublisher.Frame frame, String error) {
        return new Receipt(outcome, frame, CLEAR, 0, error);
    }

    /**
     * Falls back to the exception's simple class name when it has no message.
     */
    private static String message(Throwable failure) {
        String message = failure.getMessage();
        return bound(message == null ? failure.getClass().getSimpleName() : message);
    }

    /**
     * Null becomes ""; longer text is cut to its first 256 characters, so a 300-character message
     * keeps characters 0 to 255.
     */
    private static String bound(String text) {
        return text == null ? "" : text.substring(0, Math.min(256, text.length()));
    }

    /**
     * Not instantiable; all entry points are static.
     */
    private NativeRampFrameCommand() {}
}
