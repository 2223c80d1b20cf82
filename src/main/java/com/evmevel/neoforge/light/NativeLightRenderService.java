/*
 * Collects block positions whose light rendering may have changed, per level and per thread, and
 * turns them into render projections on a level's post-tick or on an explicit flush. prepare
 * expands each queued position to its six neighbours and walks each joined group once through a
 * Graph. The Graph's four neighbour directions lie in the plane of the group's facing. Each
 * member's position is mapped onto right/up axes to get its region edges, and the member gets a
 * projection with a visible-face mask from visible. Owners whose publish reports a change are
 * returned for notifyPrepared, and load and unload events reopen or close a level for queuing.
 */
package com.evmevel.neoforge.light;

import com.evmevel.light.ProgrammableLightArtwork;
import com.evmevel.light.ProgrammableLightJoining;
import com.evmevel.persistence.LightData;
import com.evmevel.tiles.HousingFinishCatalog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/// Queues changed light positions per level and publishes render projections for joined light groups.
@EventBusSubscriber(modid = "evmevel")
public final class NativeLightRenderService {
    /**
     * Direction.values() allocates a new array on each call, so one copy is kept for the loops
     * below.
     */
    private static final Direction[] SIDES = Direction.values();
    /**
     * Per-thread map from level to insertion-ordered positions; weak keys let an unloaded level be
     * collected, and the set drops duplicates while keeping the order that prepare visits seeds
     * in.
     */
    private static final ThreadLocal<Map<Level, LinkedHashSet<BlockPos>>> PENDING =
            ThreadLocal.withInitial(WeakHashMap::new);
    /**
     * Levels unloaded on this thread; queue ignores them and prepare returns nothing for them
     * until a Load event removes them.
     */
    private static final ThreadLocal<Set<Level>> CLOSED =
            ThreadLocal.withInitial(() -> Collections.newSetFromMap(new WeakHashMap<>()));

    private NativeLightRenderService() {
    }

    public static void queue(final NativeLightEntity owner) {
        if (owner.getLevel() != null) queue(owner.getLevel(), owner.getBlockPos());
    }

    public static void queue(final Level world, final BlockPos pos) {
        if (world != null && !CLOSED.get().contains(world)) {
            // Stored immutable so a mutable position reused by the caller cannot change the queued
            // key later.
            PENDING.get().computeIfAbsent(world, ignored -> new LinkedHashSet<>()).add(pos.immutable());
        }
    }

    /**
     * The chunk must be loaded, the level must still hold this exact entity at its position rather
     * than a replacement, the entity must not be removed, and the block must still be a light
     * block.
     */
    private static boolean installed(final Level world, final NativeLightEntity owner) {
        return NativeLightService.loaded(world, owner.getBlockPos())
                && world.getBlockEntity(owner.getBlockPos()) == owner
                && !owner.isRemoved() && owner.getBlockState().getBlock() instanceof NativeLightBlock;
    }

    /**
     * In-plane right for a face: horizontal facings turn clockwise (NORTH gives EAST), while UP
     * and DOWN both use EAST.
     */
    private static Direction right(final Direction facing) {
        return facing.getAxis().isHorizontal() ? facing.getClockWise() : Direction.EAST;
    }

    /**
     * In-plane up: horizontal facings use UP, an UP face uses SOUTH and a DOWN face uses NORTH, so
     * right and up stay perpendicular to the facing.
     */
    private static Direction up(final Direction facing) {
        return facing == Direction.UP ? Direction.SOUTH
                : facing == Direction.DOWN ? Direction.NORTH : Direction.UP;
    }

    /**
     * Dot product of the position with the direction's step vector; pos (3, 5, -2) and WEST (step
     * -1, 0, 0) give -3, so positions further along the direction get larger values.
     */
    private static int axis(final BlockPos pos, final Direction direction) {
        return pos.getX() * direction.getStepX() + pos.getY() * direction.getStepY()
                + pos.getZ() * direction.getStepZ();
    }

    /**
     * Lazily built view of one group for ProgrammableLightJoining; it caches each node and each
     * non-light position, and records the entity at every accepted position so prepare can map
     * members back to owners.
     */
    private static final class Graph implements ProgrammableLightJoining.Graph<BlockPos> {
        final Level world;
        final Direction[] neighbors;
        final Map<BlockPos, NativeLightEntity> owners = new HashMap<>();
        final Map<BlockPos, ProgrammableLightJoining.Node> nodes = new HashMap<>();
        final Set<BlockPos> absent = new HashSet<>();

        Graph(final Level world, final Direction facing) {
            this.world = world;
            final Direction right = right(facing);
            final Direction up = up(facing);
            // Ordinals 0 to 3 are right, left, up and down within the face plane, so joining
            // spreads only across a flat panel, never along the facing.
            neighbors = new Direction[]{right, right.getOpposite(), up, up.getOpposite()};
        }

        @Override
        public BlockPos neighbor(final BlockPos pos, final int ordinal) {
            return pos.relative(neighbors[ordinal]);
        }

        @Override
        public boolean loaded(final BlockPos pos) {
            return NativeLightService.loaded(world, pos);
        }

        @Override
        public ProgrammableLightJoining.Node node(final BlockPos pos) {
            final ProgrammableLightJoining.Node known = nodes.get(pos);
            if (known != null) return known;
            if (absent.contains(pos)) return null;
            // An unloaded position is an error rather than an absent light, so the joining walk
            // must check loaded first.
            if (!loaded(pos)) throw new IllegalStateException("Cold Light render metadata request");
            if (!(world.getBlockState(pos).getBlock() instanceof final NativeLightBlock block)
                    || !(world.getBlockEntity(pos) instanceof final NativeLightEntity owner)
                    || !installed(world, owner)) {
                absent.add(pos.immutable());
                return null;
            }
            final NativeLightEntity.Visual visual = owner.visual();
            final LightData data = visual.settings().light();
            // A negative faceTexture selects a legacy texture placed after the legacy finishes;
            // with 12 legacy finishes and texture 3 the face is 15.
            final int face = data.faceTexture < 0
                    ? HousingFinishCatalog.legacyCount() + data.texture : data.faceTexture;
            owner.getBlockState();
            final ProgrammableLightJoining.Node value = new ProgrammableLightJoining.Node(
                    block.joiningIdentity(), visual.facing().get3DDataValue(), visual.upper() ? 1 : 0,
                    face, block.kind() == NativeLightBlock.Kind.SLAB, owner.available(),
                    data.join, visual.small(), visual.on());
            owners.put(pos.immutable(), owner);
            nodes.put(pos.immutable(), value);
            return value;
        }
    }

    /**
     * Small lights show all six faces (63). Otherwise each local side (NORTH as facing, EAST as
     * right, UP as up, and their opposites) maps to a world neighbour, and its bit (1 << local
     * data value, so local NORTH is 4) is set in loaded for a loaded chunk, in same for the same
     * block, in small for a small light, and in half for a slab on the other half.
     */
    private static int visible(final Level world, final NativeLightEntity owner) {
        if (owner.visual().small()) return 63;
        final BlockState state = owner.getBlockState();
        final Direction facing = state.getValue(NativeLightBlock.FACING);
        final Direction right = right(facing);
        final Direction up = up(facing);
        int loaded = 0;
        int same = 0;
        int small = 0;
        int half = 0;
        for (final Direction local : SIDES) {
            final Direction side = switch (local) {
                case NORTH -> facing;
                case SOUTH -> facing.getOpposite();
                case EAST -> right;
                case WEST -> right.getOpposite();
                case UP -> up;
                case DOWN -> up.getOpposite();
            };
            final BlockPos pos = owner.getBlockPos().relative(side);
            if (!NativeLightService.loaded(world, pos)) continue;
            final int bit = 1 << local.get3DDataValue();
            loaded |= bit;
            final BlockState neighbor = world.getBlockState(pos);
            if (neighbor.getBlock() != state.getBlock()) continue;
            same |= bit;
            if (world.getBlockEntity(pos) instanceof final NativeLightEntity neighborOwner
                    && neighborOwner.visual().small()) {
                small |= bit;
            }
            if (owner.kind() == NativeLightBlock.Kind.SLAB
                    && neighbor.getValue(NativeLightBlock.HALF) != state.getValue(NativeLightBlock.HALF)) {
                half |= bit;
            }
        }
        return ProgrammableLightArtwork.visibleFaces(false, loaded, same, small, half);
    }

    static List<NativeLightEntity> prepare(final Level world) {
        if (CLOSED.get().contains(world)) return List.of();
        // Server levels must be prepared on their own server thread.
        if (world instanceof final ServerLevel server && !server.getServer().isSameThread()) {
            throw new IllegalStateException("Light projection off owning server thread");
        }
        // Removed before work, so positions queued while preparing start a new batch for a later
        // flush.
        final LinkedHashSet<BlockPos> pending = PENDING.get().remove(world);
        if (pending == null) return List.of();
        final LinkedHashSet<BlockPos> seeds = new LinkedHashSet<>();
        for (final BlockPos pos : pending) {
            seeds.add(pos);
            // Neighbours are seeded too, so a light beside a changed block has its group and faces
            // recomputed.
            for (final Direction side : SIDES) seeds.add(pos.relative(side));
        }
        final HashSet<BlockPos> visited = new HashSet<>();
        final LinkedHashMap<NativeLightEntity, NativeLightRenderProjection> projections =
                new LinkedHashMap<>();
        for (final BlockPos seed : seeds) {
            if (visited.contains(seed) || !NativeLightService.loaded(world, seed)
                    || !(world.getBlockEntity(seed) instanceof final NativeLightEntity owner)
                    || !installed(world, owner)) continue;
            // Unavailable lights get the SINGLE projection on their own and join no group.
            if (!owner.available()) {
                visited.add(seed);
                projections.put(owner, NativeLightRenderProjection.SINGLE);
                continue;
            }
            final Direction facing = owner.visual().facing();
            final Graph graph = new Graph(world, facing);
            final ProgrammableLightJoining.Node node = graph.node(seed);
            final List<BlockPos> members = ProgrammableLightJoining.members(seed, node, graph, true);
            // Marking the whole group visited means its other seeds are skipped, so each group is
            // walked once per call.
            visited.addAll(members);
            final Direction right = right(facing);
            final Direction up = up(facing);
            final Map<BlockPos, ProgrammableLightArtwork.Region> regions =
                    ProgrammableLightArtwork.regions(members, pos -> axis(pos, right), pos -> axis(pos, up));
            for (final BlockPos pos : members) {
                final NativeLightEntity member = graph.owners.get(pos);
                final ProgrammableLightArtwork.Region region = regions.get(pos);
                projections.put(member, new NativeLightRenderProjection(visible(world, member),
                        region.left(axis(pos, right)), region.top(axis(pos, up)),
                        region.right(axis(pos, right)), region.bottom(axis(pos, up))));
            }
        }
        final ArrayList<NativeLightEntity> changed = new ArrayList<>();
        for (final Map.Entry<NativeLightEntity, NativeLightRenderProjection> entry : projections.entrySet()) {
            // Installation is rechecked, and only owners whose publish returns true are returned.
            if (installed(world, entry.getKey()) && entry.getKey().publishRenderProjection(entry.getValue())) {
                changed.add(entry.getKey());
            }
        }
        return changed;
    }

    /**
     * Owners in gameplay are skipped because NativeLightService passes its staged owners here and
     * notifies them through notifyStage.
     */
    static void notifyPrepared(final List<NativeLightEntity> changed,
                               final Set<NativeLightEntity> gameplay) {
        for (final NativeLightEntity owner : changed) {
            if (!gameplay.contains(owner)) owner.notifyRenderProjection();
        }
    }

    public static void flush(final Level world) {
        notifyPrepared(prepare(world), Set.of());
    }

    @SubscribeEvent
    public static void tick(final LevelTickEvent.Post event) {
        if (PENDING.get().containsKey(event.getLevel())) flush(event.getLevel());
    }

    @SubscribeEvent
    public static void load(final LevelEvent.Load event) {
        if (event.getLevel() instanceof final Level world) CLOSED.get().remove(world);
    }

    @SubscribeEvent
    public static void unload(final LevelEvent.Unload event) {
        if (event.getLevel() instanceof final Level world) {
            // Closing makes later queue calls for this level no-ops, and its queued positions are
            // dropped.
            CLOSED.get().add(world);
            PENDING.get().remove(world);
        }
    }
}
