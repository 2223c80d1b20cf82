/*
 * Keeps per-level queues of light entities and positions whose redstone-driven state must be
 * recomputed, and settles them in flush on the server thread. flush first flushes redstone
 * channels and expands the queued work to neighbours. It walks each joined group once through a
 * Graph read from block state, and settles the group's signal inputs into one shared Settlement
 * that yields a stage per member. It then installs the stages, has NativeLightRenderService
 * prepare projections, publishes light, and notifies render changes and stages. changedChannel,
 * refresh, manual and retired queue work and flush now, after a signal batch, or on the next
 * post-tick.
 */
package com.evmevel.neoforge.light;

import com.evmevel.light.ProgrammableLightJoining;
import com.evmevel.light.ProgrammableLightPolicy;
import com.evmevel.neoforge.redstone.NativeLoadedRedstonePower;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;
import com.evmevel.neoforge.redstone.NativeSignalUpdateBatch;
import com.evmevel.persistence.LightData;
import com.evmevel.tiles.HousingFinishCatalog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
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
import net.minecraft.world.level.block.state.properties.Half;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.world.AuxiliaryLightManager;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

@EventBusSubscriber(modid = "evmevel")
public final class NativeLightService {
    private static final Direction[] DIRECTIONS = Direction.values();

    /**
     * One level's queued work; coordinator is the owner that scheduled the deferred flush for the
     * current signal batch, and it is back to null once flush removes this Pending.
     */
    private static final class Pending {
        final Set<NativeLightEntity> owners = Collections.newSetFromMap(new IdentityHashMap<>());
        final LinkedHashSet<BlockPos> positions = new LinkedHashSet<>();
        NativeLightEntity coordinator;
    }

    /**
     * Keyed by level identity and shared by all callers; APPLYING marks levels whose flush is
     * running, so a nested flush returns at once and its queued work waits for a later flush or
     * tick.
     */
    private static final Map<ServerLevel, Pending> PENDING = new IdentityHashMap<>();
    private static final Set<ServerLevel> CLOSED = Collections.newSetFromMap(new WeakHashMap<>());
    private static final Set<ServerLevel> APPLYING = Collections.newSetFromMap(new IdentityHashMap<>());

    private NativeLightService() {
    }

    /**
     * A level is open only if it has not unloaded here and the redstone channel layer also reports
     * it open.
     */
    private static boolean open(final ServerLevel world) {
        return !CLOSED.contains(world) && NativeRedstoneChannels.open(world);
    }

    static boolean loaded(final Level world, final BlockPos pos) {
        // getChunkNow only returns a chunk already present, so this check never loads one; x >> 4
        // is the chunk coordinate, so x = -1 maps to chunk -1.
        return world != null && !world.isOutsideBuildHeight(pos)
                && world.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null;
    }

    public static boolean installed(final NativeLightEntity owner) {
        final Level world = owner.getLevel();
        // Unlike the render service's check, this requires an open ServerLevel and does not test
        // isRemoved.
        return world instanceof final ServerLevel server && open(server)
                && loaded(world, owner.getBlockPos())
                && world.getBlockEntity(owner.getBlockPos()) == owner
                && world.getBlockState(owner.getBlockPos()).getBlock() instanceof NativeLightBlock;
    }

    public static void queue(final NativeLightEntity owner) {
        if (owner.getLevel() instanceof final ServerLevel world && open(world)) {
            PENDING.computeIfAbsent(world, ignored -> new Pending()).owners.add(owner);
        }
    }

    public static void queue(final Level level, final BlockPos pos) {
        // The render service is queued even for levels not open here, since it keeps its own
        // closed set.
        NativeLightRenderService.queue(level, pos);
        if (level instanceof final ServerLevel world && open(world)) {
            PENDING.computeIfAbsent(world, ignored -> new Pending()).positions.add(pos.immutable());
        }
    }

    static void changedChannel(final NativeLightEntity owner) {
        if (!(owner.getLevel() instanceof final ServerLevel world) || !open(world)) return;
        queue(owner);
        // Non-null because queue just created or reused this entry under the same open check.
        final Pending pending = PENDING.get(world);
        // Within an active signal batch only the first changed owner schedules a flush after the
        // signals; later owners just join the queue, so one flush covers the batch.
        if (NativeSignalUpdateBatch.isActive()) {
            if (pending.coordinator == null) {
                pending.coordinator = owner;
                NativeSignalUpdateBatch.afterSignals(owner, () -> flush(world));
            }
        } else {
            flush(world);
        }
    }

    public static void refresh(final NativeLightEntity owner) {
        if (!(owner.getLevel() instanceof final ServerLevel world) || !open(world)) return;
        queue(owner);
        flush(world);
    }

    static void retired(final NativeLightEntity owner) {
        if (!(owner.getLevel() instanceof final ServerLevel world) || !open(world)) return;
        queue(world, owner.getBlockPos());
        // The aux light is cleared only when the position holds no light entity or still holds
        // this owner, so a replacement light keeps its own value.
        if (loaded(world, owner.getBlockPos())
                && (!(world.getBlockEntity(owner.getBlockPos()) instanceof final NativeLightEntity replacement)
                || replacement == owner)) {
            final AuxiliaryLightManager manager = world.getAuxLightManager(owner.getBlockPos());
            if (manager != null && manager.getLightAt(owner.getBlockPos()) != 0) {
                manager.removeLightAt(owner.getBlockPos());
            }
        }
    }

    /**
     * Same lazy node cache as the render graph, but facing and slab half come from the block state
     * and settings from the owner instead of its visual snapshot.
     */
    private static final class Graph implements ProgrammableLightJoining.Graph<BlockPos> {
        final ServerLevel world;
        final Direction[] neighbors;
        final Map<BlockPos, NativeLightEntity> owners = new HashMap<>();
        final Map<BlockPos, ProgrammableLightJoining.Node> nodes = new HashMap<>();
        final Set<BlockPos> absent = new HashSet<>();

        Graph(final ServerLevel world, final Direction facing) {
            this.world = world;
            final Direction right = facing.getAxis().isHorizontal()
                    ? facing.getClockWise() : Direction.EAST;
            final Direction up = facing == Direction.UP ? Direction.SOUTH
                    : facing == Direction.DOWN ? Direction.NORTH : Direction.UP;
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
            if (!loaded(pos)) throw new IllegalStateException("Cold Light metadata request");
            if (!(world.getBlockState(pos).getBlock() instanceof final NativeLightBlock block)
                    || !(world.getBlockEntity(pos) instanceof final NativeLightEntity owner)
                    || !installed(owner)) {
                absent.add(pos.immutable());
                return null;
            }
            final BlockState state = world.getBlockState(pos);
            // Non-slab lights count as the bottom half, giving upper flag 0.
            final Half half = block.kind() == NativeLightBlock.Kind.SLAB
                    ? state.getValue(NativeLightBlock.HALF) : Half.BOTTOM;
            final LightData data = owner.settings().light();
            final int face = data.faceTexture < 0
                    ? HousingFinishCatalog.legacyCount() + data.texture : data.faceTexture;
            final ProgrammableLightJoining.Node value = new ProgrammableLightJoining.Node(
                    block.joiningIdentity(), state.getValue(NativeLightBlock.FACING).get3DDataValue(),
                    half == Half.TOP ? 1 : 0, face, block.kind() == NativeLightBlock.Kind.SLAB,
                    owner.available(), data.join, owner.small(), owner.visual().on());
            owners.put(pos.immutable(), owner);
            nodes.put(pos.immutable(), value);
            return value;
        }
    }

    private static List<BlockPos> members(final Graph graph, final NativeLightEntity owner,
                                          final boolean matchOn) {
        final BlockPos start = owner.getBlockPos();
        final ProgrammableLightJoining.Node node = graph.node(start);
        return node == null ? List.of() : ProgrammableLightJoining.members(start, node, graph, matchOn);
    }

    public static List<BlockPos> members(final NativeLightEntity owner, final boolean matchOn) {
        if (!installed(owner) || !owner.available()) return List.of();
        return members(new Graph((ServerLevel) owner.getLevel(),
                owner.getBlockState().getValue(NativeLightBlock.FACING)), owner, matchOn);
    }

    /**
     * Toggles a whole joined group to the opposite of the clicked owner's on state; returns false
     * without changes when the owner is not installed, not available, or its trigger forbids
     * manual toggling.
     */
    static boolean manual(final NativeLightEntity owner) {
        if (!installed(owner) || !owner.available()
                || !ProgrammableLightPolicy.manualToggleAllowed(owner.settings().light().trigger)) return false;
        // Refreshing first settles pending work so next is computed from the current visual.
        refresh(owner);
        final boolean next = !owner.visual().on();
        final Graph graph = new Graph((ServerLevel) owner.getLevel(),
                owner.getBlockState().getValue(NativeLightBlock.FACING));
        final List<BlockPos> cells = members(graph, owner, true);
        // Every member is staged before any is queued, so all carry the same target into the
        // single flush below.
        for (final BlockPos pos : cells) {
            final NativeLightEntity member = graph.owners.get(pos);
            if (member != null) member.stageManual(next);
        }
        for (final BlockPos pos : cells) {
            final NativeLightEntity member = graph.owners.get(pos);
            if (member != null) queue(member);
        }
        flush((ServerLevel) owner.getLevel());
        return true;
    }

    public static void flush(final ServerLevel world) {
        // Skips closed levels and re-entrant calls for a level already applying.
        if (!open(world) || !APPLYING.add(world)) return;
        try {
            // Channels are flushed first so the channel levels read below are current.
            NativeRedstoneChannels.flush(world);
            // Removed before processing, so anything queued during this flush forms a new Pending
            // for a later flush or tick.
            final Pending pending = PENDING.remove(world);
            if (pending == null) return;
            final LinkedHashSet<BlockPos> touched = new LinkedHashSet<>(pending.positions);
            for (final NativeLightEntity owner : pending.owners) {
                if (installed(owner)) touched.add(owner.getBlockPos());
            }
            final LinkedHashSet<BlockPos> seeds = new LinkedHashSet<>();
            for (final BlockPos pos : touched) {
                seeds.add(pos);
                for (final Direction side : DIRECTIONS) seeds.add(pos.relative(side));
            }

            final Set<BlockPos> visited = new HashSet<>();
            final Map<NativeLightEntity, NativeLightEntity.Stage> stages = new LinkedHashMap<>();
            for (final BlockPos seed : seeds) {
                if (visited.contains(seed) || !loaded(world, seed)
                        || !(world.getBlockEntity(seed) instanceof final NativeLightEntity owner)
                        || !installed(owner)) continue;
                // Unavailable lights leave their channels and are staged alone with power 0 and an
                // empty settlement.
                if (!owner.available()) {
                    visited.add(seed);
                    NativeRedstoneChannels.unregister(owner);
                    stages.put(owner, owner.stage(0, ProgrammableLightJoining.settle(List.of())));
                    continue;
                }
                final Graph graph = new Graph(world, owner.getBlockState().getValue(NativeLightBlock.FACING));
                // Walked with matchOn false, unlike the render walk and the manual toggle, which
                // pass true.
                final List<BlockPos> cells = members(graph, owner, false);
                visited.addAll(cells);
                final List<ProgrammableLightJoining.Input> inputs = new ArrayList<>(cells.size());
                final Map<NativeLightEntity, Integer> physical = new LinkedHashMap<>();
                for (final BlockPos pos : cells) {
                    final NativeLightEntity member = graph.owners.get(pos);
                    if (member == null) continue;
                    final int local = NativeLoadedRedstonePower.level(world, pos);
                    physical.put(member, local);
                    // Each input takes the higher of the inherited channel level and local power
                    // (channel 3, power 7 give 7) and counts as signalled if either the channel
                    // signals or the power is above zero.
                    inputs.add(new ProgrammableLightJoining.Input(
                            member.settings().light().signalBrightness,
                            Math.max(member.inheritedSettings().channelLevel(), local),
                            member.inheritedSettings().scalar().channelSignal || local > 0));
                }
                // One settlement is shared by the group, while each member is staged with its own
                // physical power.
                final ProgrammableLightJoining.Settlement settlement = ProgrammableLightJoining.settle(inputs);
                for (final var entry : physical.entrySet()) {
                    stages.put(entry.getKey(), entry.getKey().stage(entry.getValue(), settlement));
                }
            }

            // Install every new owner state before render projections are prepared.
            for (final var entry : stages.entrySet()) {
                // Every step rechecks installed, so an owner that stops being installed part way
                // is skipped from then on.
                if (installed(entry.getKey())) entry.getKey().install(entry.getValue());
            }
            for (final NativeLightEntity owner : stages.keySet()) {
                if (installed(owner)) NativeLightRenderService.queue(owner);
            }
            // Render projections are prepared before light is published and observers are notified.
            final List<NativeLightEntity> rendering = NativeLightRenderService.prepare(world);
            for (final NativeLightEntity owner : stages.keySet()) {
                if (installed(owner)) owner.publishLight();
            }
            // Staged owners are excluded here because the next loop notifies them through
            // notifyStage.
            NativeLightRenderService.notifyPrepared(rendering, stages.keySet());
            for (final var entry : stages.entrySet()) {
                if (installed(entry.getKey())) entry.getKey().notifyStage(entry.getValue());
            }
        } finally {
            // Cleared in finally so later flushes can still run if this one throws.
            APPLYING.remove(world);
        }
    }

    @SubscribeEvent
    public static void tick(final LevelTickEvent.Post event) {
        if (event.getLevel() instanceof final ServerLevel world && PENDING.containsKey(world)) flush(world);
    }

    @SubscribeEvent
    public static void load(final LevelEvent.Load event) {
        if (event.getLevel() instanceof final ServerLevel world) CLOSED.remove(world);
    }

    @SubscribeEvent
    public static void unload(final LevelEvent.Unload event) {
        if (event.getLevel() instanceof final ServerLevel world) {
            CLOSED.add(world);
            PENDING.remove(world);
            // Unloading drops queued work and any applying mark, so the level leaves no entries
            // here.
            APPLYING.remove(world);
        }
    }
}
