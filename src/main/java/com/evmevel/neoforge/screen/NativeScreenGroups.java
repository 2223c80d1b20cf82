/*
 * Finds the rectangle of joined screen tiles around one origin tile and applies an activation edit
 * to all of them together, on the server thread only. discover wraps the server level's
 * already-loaded chunks in a ScreenRectangleGroups.Access adapter and passes it, with a geometry
 * basis taken from the origin, to ScreenRectangleGroups.discover. members falls back to the origin
 * alone when discovery yields nothing. applyActivation checks every member, re-runs discovery,
 * then plans, guards, installs, refreshes power and publishes, and releases the guards in a
 * finally block. installed is the liveness test that discovery, compatibility and activation all
 * rely on.
 */
package com.evmevel.neoforge.screen;

import com.evmevel.screen.ScreenJoinGeometry;
import com.evmevel.screen.ScreenJoinSignature;
import com.evmevel.screen.ScreenRectangleGroups;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/** Rectangle discovery and group activation for native screens. */
public final class NativeScreenGroups {
    private NativeScreenGroups() {}

    /**
     * Group used for editing, joined through editMatches and editEligible on the origin's join
     * signature.
     */
    public static List<NativeScreenEntity> editMembers(
            NativeScreenEntity origin) {
        return members(origin, false);
    }

    /**
     * Group used for power, joined through powerMatches and powerEligible instead of the edit
     * rules.
     */
    public static List<NativeScreenEntity> powerMembers(
            NativeScreenEntity origin) {
        return members(origin, true);
    }

    /**
     * Returns false with no tile changed when any check fails, and true once installation ran. The
     * thread check here comes before editMembers, so the exception in discover is never reached
     * from this path.
     */
    public static boolean applyActivation(NativeScreenEntity origin,
            NativeScreenActivationEdit edit,
            Predicate<NativeScreenEntity> allowed) {
        if (origin == null || edit == null || allowed == null
                || !(origin.getLevel() instanceof ServerLevel level)
                || !level.getServer().isSameThread()
                || !installed(level, origin)
                || !origin.activationEditAllowed()) return false;
        List<NativeScreenEntity> targets = editMembers(origin);
        IdentityHashMap<NativeScreenEntity, NativeScreenSettings> before =
                new IdentityHashMap<>();
        IdentityHashMap<NativeScreenEntity, NativeScreenSettings> plans =
                new IdentityHashMap<>();
        // Every check must pass before the first mutation. Any failure
        // returns while every target is still untouched.
        for (NativeScreenEntity tile : targets) {
            if (!installed(level, tile)
                    || !tile.activationEditAllowed()) return false;
            // The settings reference is recorded so the second pass can spot, by identity, any
            // tile whose settings object was replaced while the caller's predicate ran.
            before.put(tile, tile.screenSettings());
            if (!allowed.test(tile)) return false;
        }
        // Second pass, because allowed.test is outside code that runs between the first checks and
        // the mutation.
        for (NativeScreenEntity tile : targets) {
            if (!installed(level, tile) || !tile.activationEditAllowed()
                    || tile.screenSettings() != before.get(tile)) return false;
        }
        // Discovery is repeated and compared in order, so the edit aborts if the group's
        // membership or order changed during the checks.
        if (!editMembers(origin).equals(targets)) return false;
        for (NativeScreenEntity tile : targets) {
            // All plans are built before any guard or install, so a failure while planning leaves
            // no tile guarded.
            plans.put(tile, tile.planActivation(edit));
        }
        // Guard every target until the whole mutation and its
        // activation publication have finished.
        for (NativeScreenEntity tile : targets) {
            NativeScreenPowerService.queueTopology(tile);
            tile.guardActivationGroup(true);
        }
        try {
            for (NativeScreenEntity tile : targets) {
                tile.installActivation(plans.get(tile));
            }
            // One power refresh from the origin covers the whole group after every tile has its
            // new activation.
            NativeScreenPowerService.refresh(origin);
            for (NativeScreenEntity tile : targets) {
                // A tile that stopped being installed during the refresh is not published, but its
                // guard is still cleared below.
                if (installed(level, tile)) tile.publishActivation();
            }
        } finally {
            // Guards are released even when an install or the refresh throws.
            for (NativeScreenEntity tile : targets) {
                tile.guardActivationGroup(false);
            }
        }
        return true;
    }

    /**
     * A null discovery result (client level, origin not installed, display arm, or block mismatch)
     * makes the group the origin alone.
     */
    private static List<NativeScreenEntity> members(
            NativeScreenEntity origin, boolean power) {
        ScreenRectangleGroups.Result<NativeScreenEntity> result =
                discover(origin, power);
        return result == null ? List.of(origin) : result.members(origin);
    }

    static ScreenRectangleGroups.Result<NativeScreenEntity> discover(
            NativeScreenEntity origin, boolean power) {
        Objects.requireNonNull(origin);
        // Client levels return null here, while off-thread server calls throw.
        if (!(origin.getLevel() instanceof ServerLevel level)) return null;
        if (!level.getServer().isSameThread()) {
            throw new IllegalStateException(
                "Screen discovery requires the server thread");
        }
        // Display arms never lead a group, and the origin's block must belong to the origin's own
        // family.
        if (!installed(level, origin) || origin.displayArm()
                || !(origin.getBlockState().getBlock()
                instanceof NativeScreenBlock block)
                || block.family() != origin.family()) return null;
        BlockState state = origin.getBlockState();
        ScreenJoinSignature first = origin.joinSignature();
        IdentityHashMap<NativeScreenEntity, ScreenJoinSignature> signatures =
                new IdentityHashMap<>();
        // The origin's signature is seeded, and computeIfAbsent then computes each candidate's
        // signature at most once per discovery.
        signatures.put(origin, first);
        ScreenRectangleGroups.Access<NativeScreenEntity> access =
                new ScreenRectangleGroups.Access<>() {
            public int x(NativeScreenEntity tile) {
                return tile.getBlockPos().getX();
            }
            public int y(NativeScreenEntity tile) {
                return tile.getBlockPos().getY();
            }
            public int z(NativeScreenEntity tile) {
                return tile.getBlockPos().getZ();
            }
            // x >> 4 floors toward negative infinity, so x = -1 maps to chunk -1 and x = 17 to
            // chunk 1. getChunkNow only reads loaded chunks and never loads one.
            public boolean loaded(int x, int y, int z) {
                return level.getChunkSource()
                    .getChunkNow(x >> 4, z >> 4) != null;
            }
            public NativeScreenEntity at(int x, int y, int z) {
                LevelChunk chunk = level.getChunkSource()
                    .getChunkNow(x >> 4, z >> 4);
                if (chunk == null) return null;
                BlockEntity tile = chunk.getBlockEntities()
                    .get(new BlockPos(x, y, z));
                return tile instanceof NativeScreenEntity screen
                    ? screen : null;
            }
            // The neighbour argument is ignored, so every candidate is judged against the origin.
            // The candidate also needs the very same BlockState instance as the origin, which
            // means every state property must match.
            public boolean compatible(NativeScreenEntity ignored,
                    NativeScreenEntity candidate) {
                if (!installed(level, candidate)
                        || candidate.family() != origin.family()
                        || candidate.getBlockState() != state) return false;
                ScreenJoinSignature signature = signatures.computeIfAbsent(
                    candidate, NativeScreenEntity::joinSignature);
                return power ? first.powerMatches(signature)
                    : first.editMatches(signature);
            }
        };
        // The geometry basis comes from the origin's family, screen state, ceiling mounting and
        // shallow-diagonal setting. The last argument is the eligibility rule that matches the
        // chosen mode.
        return ScreenRectangleGroups.discover(origin,
            ScreenJoinGeometry.basis(origin.family(),
                block.screenState(state), origin.screenSettings()
                .ceilingMounted(), origin.screenSettings()
                .shallowDiagonal()),
            access,
            power ? first.powerEligible(origin.family())
                : first.editEligible(origin.family()));
    }

    /**
     * A tile counts as installed only when it is live, not inert, in this level and in a loaded
     * chunk, and only if that chunk still maps its position to this exact object with the same
     * state and a block of the same family. The identity test rejects a stale tile that another
     * entity has replaced at the same position.
     */
    static boolean installed(ServerLevel level, NativeScreenEntity tile) {
        if (tile.isRemoved() || tile.inert()
                || tile.getLevel() != level) return false;
        BlockPos pos = tile.getBlockPos();
        LevelChunk chunk = level.getChunkSource()
            .getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk != null
            && chunk.getBlockEntities().get(pos) == tile
            && chunk.getBlockState(pos) == tile.getBlockState()
            && tile.getBlockState().getBlock()
            instanceof NativeScreenBlock block
            && block.family() == tile.family();
    }
}
