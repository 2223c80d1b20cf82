/*
 * Rewrites sets of world cells for one arm as a single all-or-nothing step, and records why a step
 * was refused. The public entry points build lists of cells and a completion action and pass them
 * to run. run stages everything, opens a thread-local Session naming the arm and the positions it
 * writes, installs the cells, runs the completion and closes the session. While that Session is
 * set, the query methods let the arm's own event handlers recognise its writes. Refusal reasons
 * are kept per arm in ERRORS until the next successful run clears them.
 */
package com.evmevel.neoforge.gear;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

/**
 * The arm's cell journal: capture, materialize, landing, push and harvest sessions that rewrite
 * world cells for one arm controller. A session is all or nothing: every before-image is taken
 * first, every after-image is staged before any cell is written, and a failed write restores the
 * cells already written. Sessions run to completion on the server thread, so a request answers
 * READY (done) or REFUSED (nothing changed, the reason kept for the arm); none stays pending.
 *
 * <p>While a session writes, the positions it owns are known: the arm's own block hooks and the
 * break-hold checks let exactly those mutations through.
 */
public final class NativeGearJournal {
    /**
     * PENDING only comes back from readyToPrepare when the same arm already has a session open on
     * this thread, that is, for a nested request.
     */
    public enum Status { READY, PENDING, REFUSED }

    /** The session writing on this thread, if any. */
    private record Session(NativeGearEntity owner, UUID identity, Set<BlockPos> cells, Level level) {
    }

    /**
     * Per thread, so a session is visible only to code running inside run; run saves and restores
     * any previous value, so sessions can nest.
     */
    private static final ThreadLocal<Session> ACTIVE = new ThreadLocal<>();
    /** The last refusal per arm, shown through error(). */
    private static final Map<NativeGearEntity, String> ERRORS = new WeakHashMap<>();

    private NativeGearJournal() {
    }

    /** Whether a session of this arm is writing now. */
    public static boolean busy(NativeGearEntity owner) {
        Session session = ACTIVE.get();
        return owner != null && session != null && session.owner == owner;
    }

    /** Whether the write at pos is one the arm's running session makes. */
    public static boolean ownsMutation(NativeGearEntity root, BlockPos pos) {
        Session session = ACTIVE.get();
        // Requires the very same arm instance, not an equal one, and a position the session
        // actually writes.
        return root != null && session != null && session.owner == root && session.cells.contains(pos);
    }

    /** A session may start once the arm is on a server and not already writing. */
    public static Status readyToPrepare(NativeGearEntity owner) {
        // Refuses a missing arm, a client level, or a call from any thread other than the server's
        // own, since sessions are only opened there.
        if (owner == null || !(owner.getLevel() instanceof ServerLevel level) || !level.getServer().isSameThread()) {
            return Status.REFUSED;
        }
        return busy(owner) ? Status.PENDING : Status.READY;
    }

    /**
     * Returns the last stored reason for this arm, or the generic text when none is stored, for
     * example after a success cleared it. Access is locked because WeakHashMap is not thread-safe.
     */
    public static String error(NativeGearEntity owner) {
        synchronized (ERRORS) {
            return ERRORS.getOrDefault(owner, "Arm journal refused the change");
        }
    }

    /** The arm identity whose own session makes this break, so its hold does not cancel it. */
    public static UUID breakHoldExemption(BlockEvent.BreakEvent event) {
        Session session = ACTIVE.get();
        // The level is matched by identity and the position against the session's cells; any other
        // break gets null, so the hold applies as usual.
        return session != null && session.level == event.getLevel() && session.cells.contains(event.getPos())
                ? session.identity : null;
    }

    /** The hold a menu session admits for this actor; sessions never outlive a request. */
    public static UUID sessionHold(NativeGearEntity root, net.minecraft.world.entity.player.Player actor) {
        Session session = ACTIVE.get();
        // The position is not checked here: any non-null actor during this arm's session gets the
        // session identity.
        return session != null && session.owner == root && actor != null ? session.identity : null;
    }

    /** Harvest drops are released at once, since no harvest session stays open. */
    public static Status escrowAdmission(Level level) {
        // Any server level admits the drops at once; a client level is refused.
        return level instanceof ServerLevel ? Status.READY : Status.REFUSED;
    }

    /** Whether a harvest session still owns drops of this operation. */
    public static boolean escrowOperation(Level level, UUID operation) {
        // Always false, since harvest releases its drops before returning.
        return false;
    }

    /** Whether any of the cells belongs to a session still writing. */
    public static boolean intersectsTransfer(Level world, Collection<BlockPos> held) {
        Session session = ACTIVE.get();
        // A null collection, no open session, or a session in a different level means no overlap.
        if (session == null || session.level != world || held == null) return false;
        for (BlockPos pos : held) if (session.cells.contains(pos)) return true;
        return false;
    }

    /** Whether protection refuses the arm's actor breaking the pushed source block. */
    public static boolean postPushBreak(NativeGearEntity arm, BlockPos at, BlockState state) {
        ServerPlayer actor = arm.actor();
        // Without an actor, or off a server, the break counts as refused.
        if (actor == null || !(arm.getLevel() instanceof ServerLevel level)) return true;
        // Other handlers see the same BreakEvent that a player break would raise, and a
        // cancellation is read as a refusal; nothing is broken here.
        return NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, at, state, actor)).isCanceled();
    }

    /**
     * Writes the cells and then hands the arm its new payload and stored sections. Used for
     * capture (the selection becomes air), materialize (the endpoint is built) and restoring
     * stored sections.
     */
    public static Status start(NativeGearEntity owner, ServerPlayer actor, List<NativeGearSnapshot.Cell> cells,
            NativeGearPayload payload, NativeGearStoredSections sections) {
        // No cells are cleared; the completion swaps the arm's payload and sections only after
        // every cell has been written.
        return run(owner, actor, cells, List.of(), () -> owner.journalPayload(payload, sections));
    }

    /** A landing: the feet move from their sources to their targets and the root takes its after-image. */
    public static Status adopt(NativeGearEntity owner, ServerPlayer actor, NativeGearLandingPlan plan) {
        // The after-tag is read once, before the session opens. Sources are cleared to air and
        // targets are written; a position in both takes its target.
        CompoundTag after = plan.rootAfter();
        return run(owner, actor, plan.targets(), plan.sources(), () -> owner.journalLanding(after, actor));
    }

    /** A push: the recorded contact is checked again and the blocks move to their after-images. */
    public static Status push(NativeGearEntity arm, ServerPlayer actor, NativeGearPushing.Plan plan) {
        // beforeInstall runs as the check, inside the session but before the first write, so a
        // contact that has changed refuses the push with no cell touched.
        return run(arm, actor, plan.after(), plan.before(), () -> { }, () -> NativeGearPushing.beforeInstall(arm, plan.action()));
    }

    /**
     * Harvests one captured cell: the receipt's drops spawn where the cell is carried, the tool is
     * used, and the payload loses the cell.
     */
    public static Status harvest(NativeGearEntity root, ServerPlayer player, NativeGearHarvestReceipt receipt) {
        // Harvest writes no world cells, so it opens no Session; it only applies the same
        // readiness rule.
        Status ready = readyToPrepare(root);
        if (ready != Status.READY) return ready;
        ServerLevel level = (ServerLevel) root.getLevel();
        NativeGearPayload payload = root.payload();
        List<ItemEntity> spawned = new ArrayList<>();
        boolean replaced = false;
        try {
            // The receipt must still describe the current, unmaterialized payload and the same
            // player. Otherwise nothing has happened yet, and the refusal has no side effects.
            if (payload == null || payload.materialized() || !receipt.sourceMatches(payload) || !receipt.actorMatches(player)) {
                throw new IllegalArgumentException("The captured block changed before harvest");
            }
            NativeGearSnapshot.Cell cell = payload.cells().get(receipt.cell);
            NativeGearPayload next = payload.withoutCell(receipt.cell);
            // Drops are only collected here; they are added to the level after the payload swap.
            for (NativeGearHarvestReceipt.Drop drop : receipt.drops()) {
                spawned.add(receipt.spawn(level, root.getBlockPos(), drop));
            }
            // The payload is swapped before any drop appears, so a failed swap leaves no items in
            // the world; replaced records that the old payload must be put back.
            root.journalPayload(next);
            replaced = true;
            for (ItemEntity item : spawned) level.addFreshEntity(item);
            // Tool use comes last. If it throws, the handler below discards the drops and restores
            // the old payload.
            receipt.finishTool(player, cell.state, cell.pos);
            return Status.READY;
        } catch (RuntimeException refused) {
            // Null entries from spawn are skipped; discarding also removes any drop already added
            // to the level.
            for (ItemEntity item : spawned) {
                if (item != null) item.discard();
            }
            if (replaced) root.journalPayload(payload);
            return refuse(root, refused, "Captured block harvest refused");
        }
    }

    private static Status run(NativeGearEntity owner, ServerPlayer actor, List<NativeGearSnapshot.Cell> after,
            List<NativeGearSnapshot.Cell> cleared, Runnable complete) {
        return run(owner, actor, after, cleared, complete, () -> { });
    }

    /**
     * One session: cleared positions without an after-image become air. check runs just before the
     * first write; complete runs after the last, and a failure there restores every cell too.
     */
    private static Status run(NativeGearEntity owner, ServerPlayer actor, List<NativeGearSnapshot.Cell> after,
            List<NativeGearSnapshot.Cell> cleared, Runnable complete, Runnable check) {
        Status ready = readyToPrepare(owner);
        if (ready != Status.READY) return ready;
        ServerLevel level = (ServerLevel) owner.getLevel();
        // Cleared cells go in first as air, then after-images overwrite by position, so a position
        // both cleared and written keeps its first place in the order but takes its after-image.
        // For sources A,B and targets B,C the order is A(air), B(after), C(after).
        LinkedHashMap<BlockPos, NativeGearSnapshot.Cell> writes = new LinkedHashMap<>();
        for (NativeGearSnapshot.Cell cell : cleared) {
            // The arm's own block is never cleared to air, though an after-image may still rewrite
            // it.
            if (cell.pos.equals(owner.getBlockPos())) continue;
            writes.put(cell.pos, new NativeGearSnapshot.Cell(cell.pos, Blocks.AIR.defaultBlockState(), null));
        }
        for (NativeGearSnapshot.Cell cell : after) writes.put(cell.pos, cell);
        List<NativeGearSnapshot.Cell> before = new ArrayList<>(writes.size());
        List<BlockEntity> staged = new ArrayList<>(writes.size());
        try {
            for (NativeGearSnapshot.Cell cell : writes.values()) {
                // Every position must be loaded before anything is written; one unloaded cell
                // refuses the whole session.
                if (!NativeGearSnapshot.loaded(level, cell.pos)) throw new IllegalArgumentException("Load every arm cell first");
                BlockEntity tile = level.getBlockEntity(cell.pos);
                // Before-images include the block entity's full save data, so a restore brings
                // back its contents too. before and staged share indexes with writes.
                before.add(new NativeGearSnapshot.Cell(cell.pos, level.getBlockState(cell.pos),
                        tile == null ? null : tile.saveWithFullMetadata(level.registryAccess())));
                staged.add(NativeGearSnapshot.stage(level, cell, false));
            }
        } catch (RuntimeException refused) {
            // A failure while reading or staging happens before any write, so the world is
            // unchanged.
            return refuse(owner, refused, "Arm journal refused the cells");
        }
        // The session opens only now, with an immutable copy of the positions, so the ownership
        // checks see exactly the cells about to be written.
        Session prior = ACTIVE.get();
        ACTIVE.set(new Session(owner, owner.identity(), Set.copyOf(writes.keySet()), level));
        List<NativeGearSnapshot.Cell> targets = List.copyOf(writes.values());
        int written = 0;
        try {
            // check runs inside the session, so any writes it makes at these positions pass the
            // arm's hooks; a throw here refuses with written still 0.
            check.run();
            for (int i = 0; i < targets.size(); i++) {
                // written is advanced before the install, so a cell whose install throws partway
                // is restored as well. After a failure on the third cell, written is 3.
                written = i + 1;
                NativeGearSnapshot.install(level, targets.get(i), staged.get(i));
            }
            complete.run();
        } catch (RuntimeException failed) {
            // Restore and neighbour updates cover only the cells attempted; a failure in complete,
            // after every install, restores all of them.
            restore(level, before, written);
            notifyCells(level, before.subList(0, written));
            return refuse(owner, failed, "Arm journal write failed");
        } finally {
            // The previous session comes back even after a failure, so an outer run on this thread
            // keeps its ownership.
            if (prior == null) ACTIVE.remove();
            else ACTIVE.set(prior);
        }
        // Neighbours are notified only after the session has closed, so reactions to these updates
        // are not treated as the arm's own writes.
        notifyCells(level, targets);
        synchronized (ERRORS) {
            // A success clears the stored refusal, so error falls back to the generic text.
            ERRORS.remove(owner);
        }
        return Status.READY;
    }

    /** Puts back the first count before-images, last written first; a cell that cannot be restored is skipped. */
    private static void restore(ServerLevel level, List<NativeGearSnapshot.Cell> before, int count) {
        // Walking backwards undoes the writes in the opposite order from the one in which they
        // were made.
        for (int i = count - 1; i >= 0; i--) {
            NativeGearSnapshot.Cell cell = before.get(i);
            try {
                NativeGearSnapshot.install(level, cell, NativeGearSnapshot.stage(level, cell, false));
            } catch (RuntimeException ignored) {
                // Nothing better can be done for this cell; the others are still restored.
            }
        }
    }

    private static void notifyCells(ServerLevel level, List<NativeGearSnapshot.Cell> cells) {
        for (NativeGearSnapshot.Cell cell : cells) {
            // Uses the state now in the world rather than the listed one; after a restore, that is
            // the before-image.
            BlockState state = level.getBlockState(cell.pos);
            level.sendBlockUpdated(cell.pos, state, state, Block.UPDATE_ALL);
            level.updateNeighborsAt(cell.pos, state.getBlock());
        }
    }

    private static Status refuse(NativeGearEntity owner, RuntimeException failure, String fallback) {
        // An exception without a message stores the caller's fallback text instead.
        remember(owner, Objects.toString(failure.getMessage(), fallback));
        return Status.REFUSED;
    }

    private static void remember(NativeGearEntity owner, String reason) {
        synchronized (ERRORS) {
            // Reasons longer than 256 characters are cut to their first 256.
            ERRORS.put(owner, reason.length() > 256 ? reason.substring(0, 256) : reason);
        }
    }
}
