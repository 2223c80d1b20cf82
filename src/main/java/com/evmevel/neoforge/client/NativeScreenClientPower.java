/*
 * Works out redstone power for screen block entities on the client and writes it into them, so
 * that joined screens in one rectangle all show the strongest signal among them.
 * NativeScreenPowerViews is bound to invalidate and prepare. prepare samples a screen when its
 * prepared queries need physical power, and records grouped screens in the level's Epoch watch
 * list. lease lets a caller keep a set of screens sampled for as long as it keeps touching the
 * lease. On each client tick, watched screens and live leases seen within the last tick are
 * sampled again. sample reuses a Group cached on the tile, rebuilds it through build when it is
 * stale, and publish writes the power and then updates light and rendering.
 */
package com.evmevel.neoforge.client;

import com.evmevel.neoforge.redstone.NativeLoadedRedstonePower;
import com.evmevel.neoforge.screen.NativeScreenBlock;
import com.evmevel.neoforge.screen.NativeScreenCatalog;
import com.evmevel.neoforge.screen.NativeScreenEntity;
import com.evmevel.neoforge.screen.NativeScreenJoining;
import com.evmevel.neoforge.screen.NativeScreenLight;
import com.evmevel.neoforge.screen.NativeScreenPowerView;
import com.evmevel.neoforge.screen.NativeScreenPowerViews;
import com.evmevel.neoforge.screen.NativeScreenSettings;
import com.evmevel.screen.ScreenJoinGeometry;
import com.evmevel.screen.ScreenJoinSignature;
import com.evmevel.screen.ScreenPowerQueries;
import com.evmevel.screen.ScreenRectangleGroups;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

@EventBusSubscriber(modid = "evmevel", value = Dist.CLIENT)
public final class NativeScreenClientPower {
    /**
     * Single-bit getter flags that are combined into masks. ALL is 2^13−1 = 8191, which covers all
     * thirteen flags, so any bit above it is rejected.
     */
    public static final int SIGNAL = 1;
    public static final int STATE = 2;
    public static final int EFFECTIVE_MODE = 4;
    public static final int SURFACE_0 = 8;
    public static final int SURFACE_1 = 16;
    public static final int MODE_0 = 32;
    public static final int MODE_1 = 64;
    public static final int SPEED_0 = 128;
    public static final int SPEED_1 = 256;
    public static final int OVERRIDES = 512;
    public static final int SPLIT = 1024;
    public static final int PRIMARY_ARTWORK = 2048;
    public static final int ANIMATION_SPEED = 4096;
    public static final int ALL = 8191;

    /**
     * Caps, in order: watched screens per level, registered leases per level, pairs in one lease,
     * and pairs summed over a level's leases.
     */
    private static final int MAX_WATCHED = 256;
    private static final int MAX_LEASES = 256;
    private static final int MAX_LEASE_PAIRS = 4096;
    private static final int MAX_WORLD_PAIRS = 65_536;

    static {
        // These are the same two hooks that Binding.setup binds again at client setup, so the bind
        // calls can run more than once.
        NativeScreenPowerViews.bindClient(NativeScreenClientPower::invalidate);
        NativeScreenPowerViews.bindPreparation(NativeScreenClientPower::prepare);
    }

    // Getter mask a screen was last prepared with, and the client tick it was seen on.
    private static final class Watch { int mask; long seen; Watch(int mask, long seen) { this.mask = mask; this.seen = seen; } }
    // Per-level sampling state: tick counter, group revision, watched screens and live leases.
    private static final class Epoch {
        /**
         * revision is bumped by invalidate and by member changes; any Group built at an older
         * revision is rebuilt. tick counts distinct game times seen by advance. Because
         * observedTime starts at Long.MIN_VALUE, the first advance always counts. The weak maps
         * let screens and leases that are no longer referenced fall out without being removed
         * explicitly.
         */
        volatile long revision;
        long tick;
        long observedTime = Long.MIN_VALUE;
        final Map<NativeScreenEntity, Watch> watched = new WeakHashMap<>();
        final Map<Lease, Boolean> leases = new WeakHashMap<>();
    }

    /**
     * Guarded by synchronizing on LEVELS; unload also removes a level's entry explicitly.
     */
    private static final Map<ClientLevel, Epoch> LEVELS = new WeakHashMap<>();

    @EventBusSubscriber(modid = "evmevel", value = Dist.CLIENT,
            bus = EventBusSubscriber.Bus.MOD)
    public static final class Binding {
        @SubscribeEvent
        public static void setup(FMLClientSetupEvent event) {
            NativeScreenPowerViews.bindClient(NativeScreenClientPower::invalidate);
            NativeScreenPowerViews.bindPreparation(NativeScreenClientPower::prepare);
        }
    }

    private static Epoch epoch(ClientLevel level) {
        synchronized(LEVELS) { return LEVELS.computeIfAbsent(level, ignored -> new Epoch()); }
    }

    private static void advance(Epoch state, ClientLevel level) {
        // Several calls during one game time share one tick value. For example, three prepare
        // calls at game time 500 raise tick only on the first. tick stops rising while game time
        // does not change.
        long now = level.getGameTime();
        if(state.observedTime != now) {
            state.observedTime = now;
            state.tick++;
        }
    }

    private static void invalidate(NativeScreenEntity tile) {
        if(!(tile.getLevel() instanceof ClientLevel level)) return;
        Epoch state = epoch(level);
        // A single bump marks every Group in this level as stale. The tile's own view is
        // invalidated too, which empties its member list.
        synchronized(state) { state.revision++; }
        NativeScreenPowerView view = tile.preparedPowerView();
        if(view != null) view.invalidate();
    }

    private static void mainThread() {
        if(!Minecraft.getInstance().isSameThread()) {
            throw new IllegalStateException("Screen power preparation requires the client thread");
        }
    }

    private static boolean installed(ClientLevel level, NativeScreenEntity tile) {
        // A screen counts as installed only if its chunk is already fully loaded (getChunk with
        // false loads nothing), that chunk maps the position to this exact entity, the block state
        // is the identical object, and the block is a NativeScreenBlock of the same family.
        if(tile.inert() || tile.isRemoved() || tile.getLevel() != level) return false;
        BlockPos pos = tile.getBlockPos();
        LevelChunk chunk = level.getChunkSource().getChunk(pos.getX() >> 4, pos.getZ() >> 4,
                ChunkStatus.FULL, false);
        return chunk != null
                && chunk.getBlockEntities().get(pos) == tile
                && chunk.getBlockState(pos) == tile.getBlockState()
                && tile.getBlockState().getBlock() instanceof NativeScreenBlock block
                && block.family() == tile.family();
    }

    private static boolean grouped(NativeScreenEntity tile) {
        NativeScreenSettings s = tile.screenSettings();
        // A negative activation mode falls back to the scalar redstone flag. For example, mode −1
        // with redstone enabled gives 1, so the screen is grouped if join geometry supports its
        // family and small-input setting.
        int mode = s.activation().data().mode < 0
                ? s.scalar().redstoneEnabled ? 1 : 0 : s.activation().data().mode;
        return mode > 0 && ScreenJoinGeometry.supports(tile.family(), s.scalar().smallInput);
    }

    public static NativeScreenEntity.Visual prepare(NativeScreenEntity tile, int mask) {
        mainThread();
        // Rejects negative masks and any bit outside ALL, for example 8192.
        if((mask & ~ALL) != 0 || mask < 0) throw new IllegalArgumentException("Screen getter mask");
        // Screens outside the current client level, or not installed, get their visual back
        // unchanged and are not sampled.
        if(!(tile.getLevel() instanceof ClientLevel level)
                || Minecraft.getInstance().level != level || !installed(level, tile)) return tile.visual();
        Epoch state = epoch(level);
        advance(state, level);
        boolean needed = ScreenPowerQueries.needsPhysical(tile.preparedPowerQueries(), mask);
        if(needed) {
            sample(level, tile, state);
            if(grouped(tile)) synchronized(state) {
                Watch old = state.watched.get(tile);
                if(old != null) {
                    // Within one tick, masks from several prepare calls are combined with OR. For
                    // example, SIGNAL and then STATE gives 3. A call on a later tick replaces the
                    // stored mask.
                    old.mask = old.seen == state.tick ? old.mask | mask : mask;
                    old.seen = state.tick;
                } else if(state.watched.size() < MAX_WATCHED) {
                    state.watched.put(tile, new Watch(mask, state.tick));
                }
            }
        } else synchronized(state) {
            Watch old = state.watched.get(tile);
            // A screen that no longer needs physical power leaves the watch list, unless it was
            // already prepared this tick, in which case its combined mask is kept.
            if(old != null && old.seen != state.tick) state.watched.remove(tile);
        }
        return tile.visual();
    }

    /**
     * Validates the owner and the mask by the same rules prepare applies.
     */
    public record Query(NativeScreenEntity owner, int mask) {
        public Query {
            Objects.requireNonNull(owner);
            if(mask < 0 || (mask & ~ALL) != 0) throw new IllegalArgumentException("Screen lease getter mask");
        }
    }

    /**
     * The owner is held weakly, so a lease does not keep a discarded screen alive.
     */
    private record Pair(WeakReference<NativeScreenEntity> owner, int mask) {}
    // Keeps a set of screens sampled each tick while it is touched at least every other tick.
    public static final class Lease implements AutoCloseable {
        private final WeakReference<ClientLevel> level; private final Pair[] pairs;
        private final Epoch epoch; private long seen; private boolean retired;
        private Lease(ClientLevel level, Pair[] pairs, Epoch epoch) {
            this.level = new WeakReference<>(level); this.pairs = pairs; this.epoch = epoch; this.seen = epoch.tick;
        }
        /**
         * A fixed size estimate of 96 plus 64 per pair; for example, 3 pairs gives 288.
         */
        public int retainedBytes() { return 96 + 64 * pairs.length; }
        public int members() { return pairs.length; }
        public boolean touch() {
            // Returns false when the lease is retired, its level is gone or no longer current, or
            // the level's Epoch was replaced after an unload.
            mainThread(); ClientLevel world = level.get();
            if(retired || world == null || Minecraft.getInstance().level != world) return false;
            Epoch state; synchronized(LEVELS) { state = LEVELS.get(world); }
            if(state != epoch) return false;
            synchronized(state) {
                advance(state, world);
                // Empty leases are never registered, so they skip this check and stay valid. A
                // non-empty lease that is missing from the map, or was last seen more than one
                // tick ago, is retired for good. For example, a lease seen at tick 10 and touched
                // at tick 12 is retired.
                if(pairs.length != 0 && (!state.leases.containsKey(this) || state.tick - seen > 1)) {
                    state.leases.remove(this); retired = true; return false;
                }
                seen = state.tick; return true;
            }
        }
        /**
         * Marks the lease retired and drops it from its epoch. Calling it again only repeats the
         * removal.
         */
        @Override public void close() { mainThread(); retired = true; synchronized(epoch) { epoch.leases.remove(this); } }
    }

    /**
     * Returns null when there is no client level, or when registering would exceed the level's
     * lease or pair caps.
     */
    public static Lease lease(List<Query> queries) {
        mainThread(); Objects.requireNonNull(queries);
        if(queries.size() > MAX_LEASE_PAIRS) throw new IllegalArgumentException("Screen lease member bound");
        ClientLevel level = Minecraft.getInstance().level;
        if(level == null) return null;
        Epoch state = epoch(level); advance(state, level);
        IdentityHashMap<NativeScreenEntity, Integer> masks = new IdentityHashMap<>();
        for(Query query : queries) {
            NativeScreenEntity owner = query.owner;
            // A query for a screen in another level fails the whole call.
            if(owner.getLevel() != level) throw new IllegalArgumentException("Screen lease world");
            // Only nonzero masks on installed, grouped screens whose queries need physical power
            // become pairs. Repeated queries for one screen are merged by identity with OR.
            if(query.mask != 0 && installed(level, owner) && grouped(owner)
                    && ScreenPowerQueries.needsPhysical(owner.preparedPowerQueries(), query.mask)) {
                masks.merge(owner, query.mask, (a, b) -> a | b);
            }
        }
        Pair[] pairs = new Pair[masks.size()]; int index = 0;
        for(Map.Entry<NativeScreenEntity, Integer> entry : masks.entrySet()) {
            pairs[index++] = new Pair(new WeakReference<>(entry.getKey()), entry.getValue());
        }
        Lease lease = new Lease(level, pairs, state);
        // An empty lease is returned without registration, which is what lets it pass touch's
        // membership check.
        if(pairs.length == 0) return lease;
        synchronized(state) {
            int total = pairs.length;
            Iterator<Lease> iterator = state.leases.keySet().iterator();
            while(iterator.hasNext()) {
                Lease old = iterator.next();
                // Stale leases are pruned while counting, so only live leases count toward the
                // caps. For example, 256 live leases, or a total above 65,536 pairs, yields null.
                if(old.retired || state.tick - old.seen > 1) { old.retired = true; iterator.remove(); }
                else total += old.pairs.length;
            }
            if(state.leases.size() >= MAX_LEASES || total > MAX_WORLD_PAIRS) return null;
            state.leases.put(lease, Boolean.TRUE); return lease;
        }
    }

    private static void refreshLeases(ClientLevel level, Epoch state) {
        // Takes a snapshot under the lock so that sampling runs without holding it.
        List<Lease> leases; synchronized(state) { leases = new ArrayList<>(state.leases.keySet()); }
        for(Lease lease : leases) {
            // Expired leases are closed here, which removes them from the epoch.
            if(lease.retired || state.tick - lease.seen > 1) { lease.close(); continue; }
            for(Pair pair : lease.pairs) {
                if(lease.retired) break;
                NativeScreenEntity tile = pair.owner.get();
                if(tile != null && installed(level, tile) && grouped(tile)
                        && ScreenPowerQueries.needsPhysical(tile.preparedPowerQueries(), pair.mask)) {
                    sample(level, tile, state);
                }
            }
        }
    }

    /**
     * Shared by every member of one rectangle as its prepared power view. It records the epoch and
     * revision it was built at, the common block state, the game time it last sampled, and the
     * power. invalidate empties members, so a stale group publishes to no one.
     */
    private static final class Group implements NativeScreenPowerView {
        final List<NativeScreenEntity> members; final Epoch epoch; final long revision;
        final BlockState state; long tick = Long.MIN_VALUE; boolean invalid; int power;
        Group(List<NativeScreenEntity> members, Epoch epoch) {
            this.members = new ArrayList<>(members); this.epoch = epoch; revision = epoch.revision;
            state = members.get(0).getBlockState();
        }
        @Override public void invalidate() { invalid = true; members.clear(); }
    }

    private static void sample(ClientLevel level, NativeScreenEntity tile, Epoch epoch) {
        // An ungrouped screen is given its own redstone level directly, with no Group.
        if(!grouped(tile)) { publish(level, List.of(tile), NativeLoadedRedstonePower.level(level, tile.getBlockPos())); return; }
        NativeScreenPowerView view = tile.preparedPowerView();
        Group group = view instanceof Group cached ? cached : null;
        // A rebuild is needed when there is no cached Group, or when its epoch, revision or block
        // state differs from now, or when it was invalidated.
        if(group == null || group.epoch != epoch || group.invalid || group.revision != epoch.revision
                || group.state != tile.getBlockState()) {
            // build stores a new Group on each member of the rectangles it finds, and the tile's
            // Group is then read back.
            build(level, tile, epoch); group = (Group) tile.preparedPowerView();
        }
        // A group is sampled at most once per game time, so other members reaching it in the same
        // tick return here.
        if(group.tick == level.getGameTime()) return;
        group.tick = level.getGameTime();
        int power = 0;
        for(NativeScreenEntity member : group.members) {
            // A member changed since the group was built: rebuild and sample again.
            if(!installed(level, member) || member.getBlockState() != group.state) {
                // The revision bump also makes every other Group in this level stale.
                group.invalidate(); epoch.revision++; build(level, tile, epoch); sample(level, tile, epoch); return;
            }
            // Every member gets the strongest level found; for example, members at 0, 7 and 3 all
            // get 7.
            power = Math.max(power, NativeLoadedRedstonePower.level(level, member.getBlockPos()));
        }
        group.power = power; publish(level, group.members, power);
    }

    private static void publish(ClientLevel level, List<NativeScreenEntity> members, int power) {
        // Only installed members whose installPreparedClientPower reports a change are collected.
        // Light is published for all of them before any render notification, and nothing happens
        // when none changed.
        List<NativeScreenEntity> changed = null;
        for(NativeScreenEntity member : members) {
            if(installed(level, member) && member.installPreparedClientPower(power)) {
                if(changed == null) changed = new ArrayList<>(); changed.add(member);
            }
        }
        if(changed != null) { for(NativeScreenEntity member : changed) NativeScreenLight.publish(member);
                for(NativeScreenEntity member : changed) NativeScreenPowerViews.renderChanged(member); }
    }

    private static void build(ClientLevel level, NativeScreenEntity origin, Epoch epoch) {
        NativeScreenBlock block = (NativeScreenBlock) origin.getBlockState().getBlock();
        BlockState state = origin.getBlockState(); NativeScreenEntity.Visual visual = origin.visual();
        NativeScreenCatalog catalog = NativeScreenCatalog.INSTANCE;
        // The origin's join signature is computed once. Each neighbour's signature is cached by
        // identity for the rest of this discovery.
        ScreenJoinSignature first = NativeScreenJoining.signature(visual.family(), visual.settings(),
                visual.frames(), visual.controls(), catalog);
        IdentityHashMap<NativeScreenEntity, ScreenJoinSignature> signatures = new IdentityHashMap<>();
        signatures.put(origin, first);
        ScreenRectangleGroups.Access<NativeScreenEntity> access = new ScreenRectangleGroups.Access<>() {
            @Override public int x(NativeScreenEntity tile) { return tile.getBlockPos().getX(); }
            @Override public int y(NativeScreenEntity tile) { return tile.getBlockPos().getY(); }
            @Override public int z(NativeScreenEntity tile) { return tile.getBlockPos().getZ(); }
            // Reports only chunks that are already fully loaded, and never forces a load.
            @Override public boolean loaded(int x, int y, int z) {
                return level.getChunkSource().getChunk(x >> 4, z >> 4, ChunkStatus.FULL, false) != null;
            }
            @Override public NativeScreenEntity at(int x, int y, int z) {
                LevelChunk chunk = level.getChunkSource().getChunk(x >> 4, z >> 4, ChunkStatus.FULL, false);
                if(chunk == null) return null;
                var value = chunk.getBlockEntities().get(new BlockPos(x, y, z));
                return value instanceof NativeScreenEntity screen ? screen : null;
            }
            @Override public boolean compatible(NativeScreenEntity ignored, NativeScreenEntity next) {
                // A neighbour joins only if it is installed, has the same family and the identical
                // block state, and its signature power-matches the origin's.
                if(!NativeScreenClientPower.installed(level, next) || next.family() != origin.family()
                        || next.getBlockState() != state) return false;
                ScreenJoinSignature signature = signatures.computeIfAbsent(next, tile -> {
                    NativeScreenEntity.Visual value = tile.visual();
                    return NativeScreenJoining.signature(value.family(), value.settings(),
                            value.frames(), value.controls(), catalog);
                });
                return first.powerMatches(signature);
            }
        };
        ScreenRectangleGroups.Result<NativeScreenEntity> groups = ScreenRectangleGroups.discover(origin,
                ScreenJoinGeometry.basis(origin.family(), block.screenState(state),
                        origin.screenSettings().ceilingMounted(), origin.screenSettings().shallowDiagonal()),
                access, true);
        // Each discovered rectangle gets its own Group, which replaces any earlier view on its
        // members.
        for(List<NativeScreenEntity> rectangle : groups.rectangles) {
            Group group = new Group(rectangle, epoch);
            for(NativeScreenEntity member : rectangle) member.preparedPowerView(group);
        }
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        // Nothing runs with no level or while paused, and nothing runs for a level that has no
        // Epoch yet.
        Minecraft mc = Minecraft.getInstance(); if(mc.level == null || mc.isPaused()) return;
        ClientLevel level = mc.level; Epoch state;
        synchronized(LEVELS) { state = LEVELS.get(level); } if(state == null) return;
        List<NativeScreenEntity> watched;
        synchronized(state) { advance(state, level); watched = new ArrayList<>(state.watched.keySet()); }
        for(NativeScreenEntity tile : watched) {
            Watch watch; synchronized(state) { watch = state.watched.get(tile); } if(watch == null) continue;
            // A watched screen is sampled only if it was prepared this tick or the previous one
            // and still qualifies; otherwise it is dropped. For example, a screen prepared at tick
            // 20 is removed at tick 22.
            if(state.tick - watch.seen <= 1 && installed(level, tile) && grouped(tile)
                    && ScreenPowerQueries.needsPhysical(tile.preparedPowerQueries(), watch.mask)) {
                sample(level, tile, state);
            } else synchronized(state) { state.watched.remove(tile); }
        }
        // A grouped screen that is both watched and leased is sampled once per game time, because
        // its Group's tick check stops the second pass.
        refreshLeases(level, state);
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        if(event.getLevel() instanceof ClientLevel level) {
            // Dropping the Epoch makes every existing lease for this level fail touch, since a
            // later lookup finds a different Epoch or none.
            synchronized(LEVELS) { LEVELS.remove(level); }
        }
    }

    private NativeScreenClientPower() {}
}
