/*
 * Plans and commits one tick's movement of the entities carried by a Ramp move. prepare checks the
 * poses, bounds the query geometry, and requires the loaded chunks. It then collects non-spectator
 * entities, lets NativeRampRiderTargets choose a delta for each, and proves each swept path clear.
 * It snapshots position, bounding box, velocity and delta. ready compares that snapshot and the
 * creation tick against the live world, recheck re-proves clearance, and commit consumes the plan
 * once and hands the steps to NativeRampRiderBatch. actorIntent turns the same entries into
 * participant records after per-entity role and save checks.
 */
package com.evmevel.neoforge.ramp;

import com.evmevel.ramp.ControllerPlatform;
import com.evmevel.ramp.RampGeometry;
import com.evmevel.ramp.VerticalRampGeometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Checked plan of the entities carried by one Ramp move, with the offset each of them is moved by.
 */
public final class NativeRampRiderPlan {
    private final ServerLevel level;
    private final BlockPos root;
    private final NativeRampFootprint.Spec profile;
    private final boolean shaped;
    private final boolean fromOriginal;
    private final boolean toOriginal;
    private final double previous;
    private final double current;
    /**
     * Game time when the plan was built; ready rejects the plan on any later tick, so a plan only
     * lives within the tick that prepared it.
     */
    private final long tick;
    /**
     * Immutable snapshot list; its order sets the order of players, actor participants and batch
     * steps.
     */
    private final List<Entry> entries;
    /**
     * Set by commit before the batch runs; once true, ready stays false, so the batch commits at
     * most once.
     */
    private boolean consumed;
    /**
     * Zero until commit stores the count returned by NativeRampRiderBatch.commit.
     */
    private int correctionFailures;

    private NativeRampRiderPlan(
        ServerLevel level,
        NativeRampFootprint.Spec spec,
        boolean shaped,
        double previous,
        double current,
        boolean fromOriginal,
        boolean toOriginal,
        List<Entry> entries
    ) {
        this.level = level;
        this.profile = spec;
        this.shaped = shaped;
        this.previous = previous;
        this.current = current;
        this.fromOriginal = fromOriginal;
        this.toOriginal = toOriginal;
        this.root = spec.root().immutable();
        this.tick = level.getGameTime();
        // List.copyOf rejects null elements, and later changes to the caller's list do not reach
        // the plan.
        this.entries = List.copyOf(entries);
    }

    /**
     * Tests whether this plan was prepared for the same level, profile and pose transition.
     *
     * @param level world being mutated
     * @param spec move profile
     * @param shaped shape usage
     * @param previous previous progress
     * @param current current progress
     * @param fromOriginal source flag
     * @param toOriginal target flag
     * @return true exactly when every retained value matches
     */
    boolean matches(
        ServerLevel level,
        NativeRampFootprint.Spec spec,
        boolean shaped,
        double previous,
        double current,
        boolean fromOriginal,
        boolean toOriginal
    ) {
        NativeRampRiders.requireThread(level);
        // The profile is compared by identity, so an equal but distinct Spec does not match.
        // Double.compare treats NaN as equal to itself and tells 0.0 from -0.0.
        return this.level == level && this.profile == spec && this.shaped == shaped
            && Double.compare(this.previous, previous) == 0
            && Double.compare(this.current, current) == 0
            && this.fromOriginal == fromOriginal && this.toOriginal == toOriginal;
    }

    /**
     * Rejects player roles and poses that cannot be handed off, as well as occupied or saddled mounts.
     */
    static void requireInitialActorRole(Entity entity) {
        if (entity instanceof ServerPlayer player) {
            // Because && binds tighter than ||, the pose test fails only when the pose is neither
            // STANDING nor CROUCHING; any other failing condition also rejects the player.
            if (!NativeRampPlayerHold.available(player) || player.isSleeping() || player.isFallFlying()
                || player.getScale() != 1.0F || player.getPose() != Pose.STANDING
                    && player.getPose() != Pose.CROUCHING) {
                throw new IllegalArgumentException("Initial Ramp player role/transport is not supported");
            }
        }
        // Applies to every entity, players included: anything with passengers is rejected, and a
        // saddled pig is rejected even with no rider.
        if (entity.isVehicle() || entity instanceof Pig pig && pig.isSaddled()) {
            throw new IllegalArgumentException("Initial Ramp occupied or saddled mount handoff is not available");
        }
    }

    /**
     * Builds the actor intent of this plan, which must be fresh and nonempty.
     *
     * @param operation operation identifier
     * @return actor intent with one participant per carried entity
     */
    NativeRampActorIntent actorIntent(UUID operation) {
        NativeRampRiders.requireThread(level);
        // ready also covers freshness and unchanged entities. An empty plan, such as the
        // extend-without-moat case from prepare, cannot produce an intent.
        if (!ready() || entries.isEmpty()) {
            throw new IllegalStateException("Fresh nonempty Ramp rider plan required");
        }
        ArrayList<NativeRampActorIntent.Participant> participants = new ArrayList<>(entries.size());
        for (Entry entry : entries) {
            Entity entity = entry.entity;
            // prepare does not check roles, so they are enforced here. The first failing entity
            // throws, and no partial intent is returned.
            requireInitialActorRole(entity);
            // The target is the snapshot position plus delta; start, body and velocity come from
            // the prepare snapshot, while fall distance and the flags are read live.
            NativeRampActorIntent.Participant send = new NativeRampActorIntent.Participant(
                entity.getUUID(),
                BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString(),
                entry.position, entry.position.add(entry.delta), entry.body, entry.velocity,
                entity.fallDistance, entity.onGround(), entity.noPhysics, entity.hasImpulse,
                entity.hurtMarked
            );
            requireInitialRecord(entity, send);
            participants.add(send);
        }
        return new NativeRampActorIntent(operation, level.dimension().location().toString(), root, participants);
    }

    /**
     * Rejects non-player actors whose saved record does not classify as original for the given participant.
     */
    static void requireInitialRecord(Entity entity, NativeRampActorIntent.Participant intent) {
        // Players skip the saved-record check and are covered only by the role check.
        if (entity instanceof ServerPlayer) {
            return;
        }
        CompoundTag record = new CompoundTag();
        // A false result from save, or any classification other than ORIGINAL, rejects the whole
        // actor.
        if (!entity.save(record)
            || NativeRampActorRecord.classify(record, intent).state()
                != NativeRampActorRecord.State.ORIGINAL) {
            throw new IllegalArgumentException("Move unsupported actors off the platform before capture or return: "
                + BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType())
                + "; supported: players, items and adult unsaddled pigs");
        }
    }

    /** Returns the players carried by this plan. */
    List<ServerPlayer> players() {
        // Filters the entries in order and returns an unmodifiable copy; empty when no player is
        // carried.
        ArrayList<ServerPlayer> result = new ArrayList<>();
        for (Entry entry : entries) {
            if (entry.entity instanceof ServerPlayer player) {
                result.add(player);
            }
        }
        return List.copyOf(result);
    }

    /** Returns the carried entity count. */
    public int size() {
        return entries.size();
    }

    /** Returns the correction failure count reported by the committed batch. */
    public int correctionFailures() {
        return correctionFailures;
    }

    /**
     * Selects every affected entity and proves its target is clear. Returns null when no target
     * selection exists or any entity is blocked.
     */
    public static NativeRampRiderPlan prepare(
        ServerLevel level,
        NativeRampFootprint.Spec spec,
        boolean shaped,
        double previous,
        double current,
        boolean fromOriginal,
        boolean toOriginal
    ) {
        NativeRampRiders.requireThread(level);
        // Both progress values must be finite and within [0, 1]; NaN fails Double.isFinite.
        if (!Double.isFinite(previous) || !Double.isFinite(current)
            || previous < 0.0 || previous > 1.0
            || current < 0.0 || current > 1.0) {
            throw new IllegalArgumentException("Ramp rider poses");
        }
        // An extending move without a moat carries nothing: the plan is built with no entries and
        // no world query.
        if (spec.extend() && !spec.moat()) {
            return new NativeRampRiderPlan(level, spec, shaped, previous, current, fromOriginal, toOriginal, List.of());
        }
        // Count each tread AABB, not just the platform origin, so one origin cannot hide a large query.
        long work = 0L;
        for (NativeRampGeometry.Origin origin : spec.origins()) {
            // The cast to long keeps the product from overflowing int. Example: a shaped origin
            // with 3 shapes and a tread count of 4 adds 12; an elevator always counts 1 tread per
            // shape.
            long primitives = (long) (shaped ? origin.shapes().size() : 1)
                * (spec.elevator() ? 1 : ControllerPlatform.treadCount(spec.treadPixels()));
            work += primitives;
        }
        if (work > 131_072L) {
            throw new IllegalArgumentException("Ramp rider query geometry budget");
        }
        NativeRampRiderTargets.MoatSurfaces moat = spec.moat()
            ? NativeRampRiderTargets.moatSurfaces(spec, previous, current, fromOriginal, toOriginal) : null;
        // Moat moves query the moat surface bounds grown 0.6 vertically; other moves use the union
        // of tread boxes from query at the previous pose.
        AABB bounds = moat == null
            ? query(spec, shaped, previous, fromOriginal) : moat.bounds().inflate(0.0, 0.6, 0.0);
        // Validates the bounds and requires every covered chunk loaded before any entity lookup.
        loaded(level, bounds);
        ArrayList<Entity> entities = new ArrayList<>();
        // The limit is one above the 8192 budget, so reaching 8193 signals overflow without
        // collecting every entity.
        level.getEntities(EntityTypeTest.forClass(Entity.class), bounds,
                candidate -> !candidate.isSpectator(), entities, 8193);
        if (entities.size() > 8192) {
            throw new IllegalArgumentException("Ramp rider count budget");
        }
        ArrayList<NativeRampRiderTargets.Candidate> candidates = new ArrayList<>(entities.size());
        for (int i = 0; i < entities.size(); i++) {
            Entity entity = entities.get(i);
            candidates.add(new NativeRampRiderTargets.Candidate(
                i, entity.getBoundingBox(), entity instanceof Player,
                NativeRampRiders.available(entity), entity.getDeltaMovement().y,
                entity.isPickable()
            ));
        }
        Map<NativeRampRiderTargets.Candidate, Vec3> targets = NativeRampRiderTargets.select(
            spec, shaped, previous, current, fromOriginal, toOriginal, candidates, moat
        );
        // A null selection means no valid target set exists, so no plan is made.
        if (targets == null) {
            return null;
        }
        ArrayList<Entry> entries = new ArrayList<>(targets.size());
        for (var raw : targets.entrySet()) {
            Entity entity = entities.get(raw.getKey().key());
            Vec3 delta = raw.getValue();
            // The swept box from the current body to the target must be free of obstacles.
            var local = NativeRampRiders.obstacles(level, spec.root(), entity,
                    entity.getBoundingBox().expandTowards(delta).inflate(1e-7));
            if (!NativeRampRiders.clear(entity, delta, local)) {
                // One blocked entity voids the whole plan; nothing is partially planned.
                return null;
            }
            // The snapshot taken here is what ready later compares against the live entity.
            entries.add(new Entry(entity, entity.position(), entity.getBoundingBox(),
                    entity.getDeltaMovement(), delta));
        }
        return new NativeRampRiderPlan(level, spec, shaped, previous, current, fromOriginal, toOriginal, entries);
    }

    /**
     * Confirms that the plan is unconsumed and from this tick, and that every entity is still in the
     * same level, available, and unchanged in position, bounding box and velocity.
     */
    public boolean ready() {
        NativeRampRiders.requireThread(level);
        // A plan from an earlier tick or one already committed is never ready, whatever the
        // entities do.
        if (consumed || tick != level.getGameTime()) {
            return false;
        }
        for (Entry entry : entries) {
            Entity entity = entry.entity;
            // Each entity must still be in this level, available, and hold exactly the snapshot
            // position, box and velocity; exact equals means any drift invalidates the plan.
            if (entity.level() != level || !NativeRampRiders.available(entity)
                || !entry.position.equals(entity.position())
                || !entry.body.equals(entity.getBoundingBox())
                || !entry.velocity.equals(entity.getDeltaMovement())) {
                return false;
            }
        }
        return true;
    }

    /** Reproves every final destination against the current world without mutating anything. */
    public boolean recheck() {
        if (!ready()) {
            return false;
        }
        for (Entry entry : entries) {
            // Because ready passed, the snapshot body equals the live box, so this repeats
            // prepare's sweep test against the current obstacles.
            var local = NativeRampRiders.obstacles(level, root, entry.entity,
                    entry.body.expandTowards(entry.delta).inflate(1e-7));
            if (!NativeRampRiders.clear(entry.entity, entry.delta, local)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Commits the complete batch once. Returns false without moving anything when the plan is no
     * longer ready; a sender is required whenever a player is carried.
     */
    public boolean commit(NativeRampRiders.Sync sync) {
        if (!ready()) {
            return false;
        }
        for (Entry entry : entries) {
            // The sender check runs before consumed is set, so a missing sender throws and leaves
            // the plan unconsumed and still usable.
            if (entry.entity instanceof ServerPlayer) {
                Objects.requireNonNull(sync, "Ramp player correction sender");
            }
        }
        // Marked consumed before the batch runs, so even if the batch throws the plan cannot be
        // committed again.
        consumed = true;
        ArrayList<NativeRampRiderBatch.Step> steps = new ArrayList<>(entries.size());
        for (Entry entry : entries) {
            steps.add(new NativeRampRiderBatch.Step(entry.entity, entry.delta, false));
        }
        correctionFailures = NativeRampRiderBatch.commit(level, steps, sync);
        return true;
    }

    private static AABB query(
        NativeRampFootprint.Spec s,
        boolean shaped,
        double previous,
        boolean fromOriginal
    ) {
        AABB bounds = null;
        // The facing is mapped to RampGeometry.Direction by enum name.
        RampGeometry.Direction direction = RampGeometry.Direction.valueOf(s.facing().name());
        for (NativeRampGeometry.Origin origin : s.origins()) {
            BlockPos p = origin.position();
            // Row is the origin's distance along the facing axis from minimumAlong. Example:
            // facing with stepX 1 and stepZ 0, x = 10, minimumAlong 8 gives row 2.
            int row = p.getX() * s.facing().getStepX() + p.getZ() * s.facing().getStepZ() - s.minimumAlong();
            if (s.verticalLayout()) {
                for (VerticalRampGeometry.Piece piece : NativeRampRiderTargets.verticalPieces(
                        s, origin, previous, fromOriginal, false, 0.0)) {
                    RampGeometry.Box b = piece.box;
                    // Only vertical over-cover; no horizontal slop reaches into neighboring platforms.
                    AABB query = new AABB(b.minX, b.maxY - 0.15, b.minZ, b.maxX, b.maxY + 0.5, b.maxZ);
                    // minmax grows the union box; the first box seeds it.
                    bounds = bounds == null ? query : bounds.minmax(query);
                }
                continue;
            }
            if (shaped) {
                for (AABB box : NativeRampRiderTargets.treads(s, origin, row, previous, fromOriginal)) {
                    AABB query = box.inflate(0.0, 0.2, 0.0);
                    bounds = bounds == null ? query : bounds.minmax(query);
                }
                continue;
            }
            if (s.travel() == 0) {
                // With zero travel, one block column spans the extremes of 0, start and end above
                // the high level, padded by 0.2. Example: y 64, high 1, start -0.5, end 0.25 gives
                // 64.3 to 65.45.
                AABB query = new AABB(p.getX(), p.getY() + s.high() + Math.min(0.0, Math.min(s.start(), s.end())) - 0.2,
                        p.getZ(), p.getX() + 1, p.getY() + s.high() + Math.max(0.0, Math.max(s.start(), s.end())) + 0.2,
                        p.getZ() + 1);
                bounds = bounds == null ? query : bounds.minmax(query);
                continue;
            }
            for (int step = 0; step < (s.elevator() ? 1 : ControllerPlatform.treadCount(s.treadPixels())); step++) {
                // The previous progress is passed for both pose arguments, so the query covers
                // where treads are now, not where they will be.
                RampGeometry.Box box = RampGeometry.movingTread(direction, p.getX(), p.getY(), p.getZ(), s.low(), s.high(),
                        row, s.length(), s.start(), s.end(), s.treadPixels(), step, previous, previous,
                        s.elevator(), s.travel(), false, s.fast(), s.interpolation());
                // Same minimal vertical over-cover only; no horizontal slop.
                AABB query = new AABB(box.minX, box.minY - 0.2, box.minZ, box.maxX, box.maxY + 0.2, box.maxZ);
                bounds = bounds == null ? query : bounds.minmax(query);
            }
        }
        // No origins produce no bounds, which is an error rather than an empty query.
        if (bounds == null) {
            throw new IllegalArgumentException("Empty Ramp rider query");
        }
        return bounds;
    }

    private static void loaded(ServerLevel level, AABB bounds) {
        for (double value : new double[]{bounds.minX, bounds.minY, bounds.minZ, bounds.maxX, bounds.maxY, bounds.maxZ}) {
            // Every coordinate must be finite and within 30,000,001 blocks of zero before chunk
            // math.
            if (!Double.isFinite(value) || Math.abs(value) > 30_000_001.0D) {
                throw new IllegalArgumentException("Ramp rider query bounds");
            }
        }
        // Floor then an arithmetic shift gives chunk coordinates; for example, -1.5 floors to -2,
        // and -2 >> 4 is -1.
        int x0 = Mth.floor(bounds.minX) >> 4, x1 = Mth.floor(bounds.maxX) >> 4;
        int z0 = Mth.floor(bounds.minZ) >> 4, z1 = Mth.floor(bounds.maxZ) >> 4;
        // At most 64 chunks, such as an 8 by 8 area, may be covered; the long product cannot
        // overflow.
        if ((long) (x1 - x0 + 1) * (z1 - z0 + 1) > 64L) {
            throw new IllegalArgumentException("Ramp rider query work budget");
        }
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                // getChunkNow does not load chunks, so an unloaded chunk fails selection instead
                // of forcing a load.
                if (level.getChunkSource().getChunkNow(x, z) == null) {
                    throw new IllegalArgumentException("Ramp rider selection waits for loaded chunks");
                }
            }
        }
    }

    /**
     * Snapshot of one carried entity at prepare time plus the delta it is moved by.
     */
    private record Entry(Entity entity, Vec3 position, AABB body, Vec3 velocity, Vec3 delta) {
    }
}
