/*
 * Moves non-spectator entities standing on a ramp belt in two phases: prepare and commit. prepare
 * checks that the needed chunks are loaded, gathers the entities in the belt's query box,
 * snapshots each one as a Candidate, and asks NativeRampBeltTargets for moves. The result is a
 * Plan tied to the State's epoch and generation and to the current game tick. ready and recheck
 * confirm that nothing has drifted since then. commit applies the moves through
 * NativeRampRiderBatch and stamps each mover's new position into the State's history. A second
 * prepare in the same tick after a commit yields an empty duplicate plan, and a level unload
 * resets every State bound to that level.
 */
package com.evmevel.neoforge.ramp;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;

/**
 * Moves entities riding a ramp belt.
 * The generation-stamped history table remembers the last committed position of each moved entity.
 */
@EventBusSubscriber(modid = "evmevel")
public final class NativeRampBeltRiders {
    /**
     * Registers each live State so clearWorld can find it. Weak keys let a State that nothing else
     * references drop out. Iteration must hold the map's own lock, which clearWorld does.
     */
    private static final Map<State, Boolean> STATES = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Limits how many chunk columns a query box may span. For example, a box that spans 9 by 8
     * chunks gives 72, which is rejected.
     */
    private static final long QUERY_LIMIT = 64;

    /**
     * Holds a generation stamp and the position recorded after a commit. A row counts only while
     * its stamp equals the State's current generation.
     */
    private static final class History {
        long generation;
        Vec3 position;

        History(long generation, Vec3 position) {
            this.generation = generation;
            this.position = position;
        }
    }

    /** Sequential operation-local movement truth. */
    public static final class State {
        /**
         * Holds the spec whose reserved chunks are cached, compared by identity, so a different
         * spec object forces the chunks to be recomputed.
         */
        private WeakReference<NativeRampFootprint.Spec> profile;
        /**
         * Holds the distinct packed chunk keys covered by the spec's cells, in first-seen order.
         */
        private long[] chunks;
        /**
         * Holds the level this State is bound to. prepare resets the State whenever it is called
         * with a different level.
         */
        private WeakReference<Level> world;
        private final UUID operation;
        private NativeEntityMemo<History> history =
                new NativeEntityMemo<>(8192);
        /**
         * Advances on each commit that is neither a reset nor a vertical layout. Rows stamped with
         * an older value are ignored by previous().
         */
        private long generation;
        /**
         * Bumped on reset and when the spec changes, so every Plan captured earlier stops being
         * ready.
         */
        private long epoch;
        /**
         * Holds the game tick of the last commit; Long.MIN_VALUE means none. A prepare in that
         * same tick produces a duplicate plan.
         */
        private long lastTick = Long.MIN_VALUE;

        public State(UUID operation) {
            this.operation = Objects.requireNonNull(operation);
            STATES.put(this, Boolean.TRUE);
        }

        public UUID operation() {
            return operation;
        }

        /**
         * Replacing the memo drops all history, and bumping epoch invalidates outstanding plans.
         * Clearing profile forces the chunk set to be rebuilt. The world binding is kept;
         * clearWorld clears it separately.
         */
        public void reset() {
            Level owner = world == null ? null : world.get();
            if (owner != null) NativeRampRiders.requireThread(owner);
            history = new NativeEntityMemo<>(8192);
            generation = 0;
            epoch++;
            lastTick = Long.MIN_VALUE;
            profile = null;
            chunks = null;
        }

        public int retainedEntries() {
            return history.size();
        }

        /**
         * Rebuilds the reserved chunk set only when the spec identity changes, then requires each
         * of those chunks to be loaded right now. If the budget check throws, profile is not
         * updated, so the next call tries again.
         */
        private void loaded(ServerLevel level, NativeRampFootprint.Spec spec) {
            if (profile == null || profile.get() != spec) {
                LinkedHashSet<Long> unique = new LinkedHashSet<>();
                for (BlockPos p : NativeRampBeltGeometry.cells(spec)) {
                    // An arithmetic shift floors negative coordinates, so block x -1 maps to chunk
                    // -1, not 0.
                    unique.add(ChunkPos.asLong(p.getX() >> 4, p.getZ() >> 4));
                }
                if (unique.size() > 64) {
                    throw new IllegalArgumentException("Belt reserved chunk budget");
                }
                chunks = new long[unique.size()];
                int i = 0;
                for (long chunk : unique) chunks[i++] = chunk;
                profile = new WeakReference<>(spec);
                // Plans prepared against the previous spec must not survive the change.
                epoch++;
            }
            for (long chunk : chunks) {
                // getChunkNow only reports an already-loaded chunk and does not load one, so the
                // belt fails rather than waits on chunk loading.
                if (level.getChunkSource().getChunkNow(ChunkPos.getX(chunk), ChunkPos.getZ(chunk)) == null) {
                    throw new IllegalArgumentException("Belt waits for reserved chunks");
                }
            }
        }

        /**
         * Returns a position only for entities moved by the most recent committed generation;
         * otherwise it returns null.
         */
        private Vec3 previous(Entity entity) {
            History row = history.get(entity);
            return row != null && row.generation == generation ? row.position : null;
        }
    }

    /**
     * Locks STATES because iterating a synchronized map's key set requires manual locking. reset
     * checks the owner thread while the level reference is still alive.
     */
    public static void clearWorld(Level level) {
        synchronized (STATES) {
            for (State state : STATES.keySet()) {
                if (state.world != null && state.world.get() == level) {
                    state.reset();
                    state.world = null;
                }
            }
        }
    }

    /**
     * Pairs the live entity with the snapshot taken at prepare time and the move chosen for it.
     */
    private record Entry(
            Entity entity,
            NativeRampBeltTargets.Candidate observed,
            NativeRampBeltTargets.Move move
    ) {
    }

    /** Current, bounded, measured and rediscovered belt commitment. */
    public static final class Plan {
        private final ServerLevel level;
        private final NativeRampFootprint.Spec spec;
        private final boolean shaped;
        private final boolean reset;
        private final State state;
        private final long epoch;
        private final long generation;
        private final long tick;
        private final double before;
        private final double next;
        private final int mode;
        private final int speed;
        private final List<Entity> actors;
        private final List<NativeRampBeltTargets.Candidate> observations;
        private final List<Entry> entries;
        /**
         * A duplicate plan has no actors or entries; commit on it only marks it consumed.
         */
        private final boolean duplicate;
        /**
         * Makes each plan single-use; set by commit.
         */
        private boolean consumed;
        private int correctionFailures;

        private Plan(
                ServerLevel level,
                NativeRampFootprint.Spec spec,
                boolean shaped,
                State state,
                double before,
                int mode,
                int speed,
                List<Entity> actors,
                List<NativeRampBeltTargets.Candidate> observations,
                NativeRampBeltTargets.Result result,
                boolean duplicate,
                boolean reset
        ) {
            this.level = level;
            this.spec = spec;
            this.shaped = shaped;
            this.state = state;
            this.before = before;
            this.mode = mode;
            this.speed = speed;
            // Copies are taken so that later changes to the caller's lists cannot alter what ready
            // compares against.
            this.actors = List.copyOf(actors);
            this.observations = List.copyOf(observations);
            this.next = result.nextDistance();
            this.duplicate = duplicate;
            this.reset = reset;
            // Epoch, generation and tick are captured here; ready requires all three to be
            // unchanged.
            this.epoch = state.epoch;
            this.generation = state.generation;
            this.tick = level.getGameTime();
            ArrayList<Entry> rows = new ArrayList<>();
            for (NativeRampBeltTargets.Move move : result.moves()) {
                // Candidate keys were assigned as indices into actors in prepare, so the key picks
                // the matching entity.
                rows.add(new Entry(actors.get(move.actor().key()), move.actor(), move));
            }
            this.entries = List.copyOf(rows);
        }

        public double nextDistance() {
            return next;
        }

        public int correctionFailures() {
            return correctionFailures;
        }

        public int size() {
            return entries.size();
        }

        /**
         * Only accepts a fresh, nonempty reset plan. It records each entry's start position, its
         * planned end position and its physics flags before anything moves.
         */
        NativeRampActorIntent actorIntent(UUID operation) {
            NativeRampRiders.requireThread(level);
            if (!ready() || entries.isEmpty() || !reset) {
                throw new IllegalStateException("Fresh nonempty belt reset required");
            }
            ArrayList<NativeRampActorIntent.Participant> participants = new ArrayList<>();
            for (Entry entry : entries) {
                Entity entity = entry.entity;
                NativeRampRiderPlan.requireInitialActorRole(entity);
                // An anchored move aims at an absolute target measured from the snapshot. For
                // example, target (10, 65, 5) minus observed (9.5, 65, 5) gives a delta of (0.5,
                // 0, 0). Otherwise the move's own delta is used.
                Vec3 delta = entry.move.anchor() == null
                        ? entry.move.delta()
                        : entry.move.target().subtract(entry.observed.position());
                NativeRampActorIntent.Participant p = new NativeRampActorIntent.Participant(
                        entity.getUUID(),
                        BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString(),
                        entity.position(), entity.position().add(delta), entity.getBoundingBox(),
                        entity.getDeltaMovement(), entity.fallDistance, entity.onGround(),
                        entity.noPhysics, entity.hasImpulse, entity.hurtMarked);
                NativeRampRiderPlan.requireInitialRecord(entity, p);
                participants.add(p);
            }
            return new NativeRampActorIntent(operation, level.dimension().location().toString(),
                    spec.root(), participants);
        }

        List<ServerPlayer> players() {
            ArrayList<ServerPlayer> result = new ArrayList<>();
            for (Entry entry : entries) {
                if (entry.entity instanceof ServerPlayer player) result.add(player);
            }
            return List.copyOf(result);
        }

        /**
         * Valid only in the same tick, if not yet consumed, if the State is unchanged, and if each
         * actor is still in this level with an identical snapshot. Because the snapshot includes
         * previous(), a history change also invalidates the plan.
         */
        public boolean ready() {
            NativeRampRiders.requireThread(level);
            if (consumed || state.epoch != epoch || state.generation != generation
                    || level.getGameTime() != tick) return false;
            for (int i = 0; i < actors.size(); i++) {
                if (actors.get(i).level() != level
                        || !candidate(actors.get(i), i, state).equals(observations.get(i))) {
                    return false;
                }
            }
            return true;
        }

        public boolean recheck() {
            if (!ready()) return false;
            if (duplicate) return true;
            // Chunks are checked again before the entity query, because they may have unloaded
            // since prepare.
            state.loaded(level, spec);
            loaded(level, bounds(spec, shaped, before, reset));
            ArrayList<Entity> current = new ArrayList<>();
            // Uses the same one-past-budget limit as prepare, so an overflow shows up as a set
            // mismatch.
            level.getEntities(
                    EntityTypeTest.forClass(Entity.class),
                    bounds(spec, shaped, before, reset),
                    entity -> !entity.isSpectator(),
                    current,
                    8193
            );
            // Compares the entity sets by identity, ignoring order.
            if (!sameActors(current, actors)) return false;
            // Re-runs selection on the original snapshots; every move must match in the same
            // order.
            NativeRampBeltTargets.Result result = select(
                    level, spec, shaped, before, mode, speed, reset, actors, observations
            );
            if (result == null || result.moves().size() != entries.size()) return false;
            for (int i = 0; i < entries.size(); i++) {
                if (!entries.get(i).move.equals(result.moves().get(i))) return false;
            }
            return true;
        }

        public boolean commit(NativeRampRiders.Sync sync) {
            if (!ready()) return false;
            for (Entry entry : entries) {
                // A player entry needs a correction sender. The check comes before consumed is
                // set, so a missing sender throws and leaves the plan usable.
                if (entry.entity instanceof ServerPlayer) {
                    Objects.requireNonNull(sync, "Belt player correction sender");
                }
            }
            // Set before the batch runs, so the plan cannot be replayed even if the batch throws.
            consumed = true;
            if (duplicate) return true;
            ArrayList<NativeRampRiderBatch.Step> batch = new ArrayList<>(entries.size());
            for (Entry entry : entries) {
                NativeRampBeltTargets.Move move = entry.move;
                Vec3 delta = move.anchor() == null
                        ? move.delta()
                        : move.target().subtract(entry.observed.position());
                // The flag is true only for item entities on a non-reset, non-vertical belt. The
                // last argument is the move's own vertical delta, not the anchored one.
                batch.add(new NativeRampRiderBatch.Step(
                        entry.entity, delta,
                        !reset && !spec.verticalLayout() && entry.entity instanceof ItemEntity,
                        move.delta().y));
            }
            correctionFailures = NativeRampRiderBatch.commit(level, batch, sync);
            // A reset commit clears the whole State, including lastTick, so the next prepare in
            // the same tick runs a full query.
            if (reset) {
                state.reset();
                return true;
            }
            // Vertical layouts record no history and only mark the tick.
            if (spec.verticalLayout()) {
                state.lastTick = tick;
                return true;
            }
            // The generation advances before stamping, so only the entities moved now become
            // current. Every other row goes stale and previous() returns null for it.
            long nextGeneration = ++state.generation;
            for (Entry entry : entries) {
                History row = state.history.get(entry.entity);
                if (row == null) {
                    state.history.put(entry.entity,
                            new History(nextGeneration, entry.entity.position()));
                } else {
                    row.generation = nextGeneration;
                    // Reads the position after the batch has moved the entity, so the committed
                    // position is what gets stored.
                    row.position = entry.entity.position();
                }
            }
            state.lastTick = tick;
            return true;
        }
    }

    public static Plan prepare(
            ServerLevel level,
            NativeRampFootprint.Spec spec,
            boolean shaped,
            State state,
            double distance,
            int mode,
            int speed
    ) {
        return prepare(level, spec, shaped, state, distance, mode, speed, false);
    }

    public static Plan prepareReset(
            ServerLevel level,
            NativeRampFootprint.Spec spec,
            boolean shaped,
            State state,
            double distance,
            int mode,
            int speed
    ) {
        return prepare(level, spec, shaped, state, distance, mode, speed, true);
    }

    /**
     * Binds the State to the level, checks the reserved chunks and the distance, then either runs
     * a full query or returns a duplicate plan.
     */
    private static Plan prepare(
            ServerLevel level,
            NativeRampFootprint.Spec spec,
            boolean shaped,
            State state,
            double before,
            int mode,
            int speed,
            boolean reset
    ) {
        NativeRampRiders.requireThread(level);
        Objects.requireNonNull(state);
        if (state.world == null || state.world.get() != level) {
            state.reset();
            state.world = new WeakReference<>(level);
        }
        NativeRampBeltTargets.profile(spec);
        NativeRampBeltTargets.delta(spec, mode, speed);
        state.loaded(level, spec);
        // The distance must be finite and at most 1E12 in magnitude.
        if (!Double.isFinite(before) || Math.abs(before) > 1E12) {
            throw new IllegalArgumentException("Belt distance");
        }
        // A full query runs on a reset or on the first prepare after this tick's commit; otherwise
        // prepare returns a duplicate plan.
        if (reset || state.lastTick != level.getGameTime()) {
            AABB bounds = bounds(spec, shaped, before, reset);
            loaded(level, bounds);
            ArrayList<Entity> actors = new ArrayList<>();
            // Query one past the budget so an overflow is detectable.
            level.getEntities(
                    EntityTypeTest.forClass(Entity.class),
                    bounds,
                    entity -> !entity.isSpectator(),
                    actors,
                    8193
            );
            // Getting 8193 results means more than 8192 entities are present.
            if (actors.size() > 8192) {
                throw new IllegalArgumentException("Belt actor budget");
            }
            ArrayList<NativeRampBeltTargets.Candidate> candidates = new ArrayList<>(actors.size());
            for (int i = 0; i < actors.size(); i++) {
                // The key is the index, which Plan uses to map moves back to entities.
                candidates.add(candidate(actors.get(i), i, state));
            }
            NativeRampBeltTargets.Result result = select(
                    level, spec, shaped, before, mode, speed, reset, actors, candidates
            );
            // A null selection means no plan this time.
            return result == null ? null : new Plan(
                    level, spec, shaped, state, before, mode, speed,
                    actors, candidates, result, false, reset
            );
        }
        // The duplicate plan's result keeps the distance unchanged and has no moves.
        return new Plan(
                level, spec, shaped, state, before, mode, speed, List.of(), List.of(),
                new NativeRampBeltTargets.Result(before, List.of()), true, reset
        );
    }

    /**
     * Compares by identity, not equals: the same entities in another order match, but equal
     * distinct objects do not.
     */
    static boolean sameActors(List<Entity> current, List<Entity> expected) {
        if (current.size() != expected.size()) return false;
        Set<Entity> identities = Collections.newSetFromMap(new IdentityHashMap<>());
        identities.addAll(expected);
        for (Entity actor : current) {
            if (!identities.remove(actor)) return false;
        }
        return identities.isEmpty();
    }

    private static NativeRampBeltTargets.Result select(
            ServerLevel level,
            NativeRampFootprint.Spec spec,
            boolean shaped,
            double before,
            int mode,
            int speed,
            boolean reset,
            List<Entity> actors,
            List<NativeRampBeltTargets.Candidate> candidates
    ) {
        // Holds a counter shared by all obstacle callbacks within one selection; more than
        // 16,777,216 boxes in total aborts.
        long[] work = {0};
        NativeRampBeltTargets.Obstacles obstacles = (actor, bounds) -> {
            List<net.minecraft.world.phys.AABB> boxes = NativeRampRiders.obstacles(
                    level, spec.root(), actors.get(actor.key()), bounds);
            work[0] += boxes.size();
            if (work[0] > 16777216L) {
                throw new IllegalArgumentException("Belt obstacle budget");
            }
            return boxes;
        };
        // Reset and vertical layouts use transition; other belts use select.
        return reset || spec.verticalLayout()
                ? NativeRampBeltTargets.transition(
                spec, shaped, before, mode, speed, reset, candidates, obstacles)
                : NativeRampBeltTargets.select(
                spec, shaped, before, mode, speed, candidates, obstacles);
    }

    /**
     * Snapshots everything that ready compares, including the last committed position from
     * history.
     */
    private static NativeRampBeltTargets.Candidate candidate(
            Entity entity,
            int key,
            State state
    ) {
        return new NativeRampBeltTargets.Candidate(
                key,
                entity.position(),
                entity.getBoundingBox(),
                entity instanceof Player,
                entity instanceof ItemEntity,
                entity.isRemoved(),
                entity.noPhysics,
                entity.isPassenger(),
                entity instanceof Player player && player.getAbilities().flying,
                entity.isSpectator(),
                entity.getDeltaMovement(),
                entity.maxUpStep(),
                state.previous(entity)
        );
    }

    /**
     * For reset or vertical layouts, the box is the union of the surface boxes grown 0.6 above and
     * below. For example, a union spanning y 64 to 65 becomes 63.4 to 65.6. getFirst throws if
     * there are no surfaces.
     */
    private static net.minecraft.world.phys.AABB bounds(
            NativeRampFootprint.Spec spec,
            boolean shaped,
            double before,
            boolean reset
    ) {
        if (reset || spec.verticalLayout()) {
            List<net.minecraft.world.phys.AABB> surfaces =
                    NativeRampBeltGeometry.surfaces(spec, shaped, before);
            net.minecraft.world.phys.AABB bounds = surfaces.getFirst();
            for (net.minecraft.world.phys.AABB b : surfaces) bounds = bounds.minmax(b);
            return bounds.inflate(0, 0.6, 0);
        }
        return NativeRampBeltTargets.bounds(spec);
    }

    private static void loaded(ServerLevel level, net.minecraft.world.phys.AABB bounds) {
        for (double v : new double[] {
                bounds.minX, bounds.minY, bounds.minZ, bounds.maxX, bounds.maxY, bounds.maxZ
        }) {
            // Rejects non-finite coordinates and any coordinate beyond 3.0000001e7 in magnitude
            // before converting to chunk indices.
            if (!Double.isFinite(v) || Math.abs(v) > 3.0000001e7) {
                throw new IllegalArgumentException("Belt query bounds");
            }
        }
        int x0 = Mth.floor(bounds.minX) >> 4;
        int x1 = Mth.floor(bounds.maxX) >> 4;
        int z0 = Mth.floor(bounds.minZ) >> 4;
        int z1 = Mth.floor(bounds.maxZ) >> 4;
        // The long cast avoids int overflow. For example, x 0 to 127 and z 0 to 127 give 8 × 8 =
        // 64, which passes; extending x to 128 gives 9 × 8 = 72, which fails.
        if ((long) (x1 - x0 + 1) * (z1 - z0 + 1) > QUERY_LIMIT) {
            throw new IllegalArgumentException("Belt chunk budget");
        }
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                if (level.getChunkSource().getChunkNow(x, z) == null) {
                    throw new IllegalArgumentException("Belt waits for loaded chunks");
                }
            }
        }
    }

    private NativeRampBeltRiders() {
    }

    @SubscribeEvent
    public static void unloaded(LevelEvent.Unload event) {
        // The event supplies a LevelAccessor, so only actual Level instances are cleared.
        if (event.getLevel() instanceof Level level) clearWorld(level);
    }
}
