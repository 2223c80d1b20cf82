/*
 * Carries redstone levels between block-entity channel members and saved manual entries through a
 * separate channel network for each server level. Members enter through queueRegistration and are
 * registered at the next post-tick flush. The other public entry points route changes through
 * Network.mutate, which wraps them in a NativeSignalUpdateBatch and settles deliveries once the
 * outermost change ends. Each Network indexes sources and recipients per channel: a change
 * withdraws or publishes sources and marks recipients in reach as affected, and settle recomputes
 * their levels until no work is left. Channel access is confined to the server thread, and
 * unloading a level closes it, so later calls on it do nothing or throw.
 */
package com.evmevel.neoforge.redstone;

import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.ChannelRecipientIndex;
import com.evmevel.redstone.ChannelSourceIndex;
import com.evmevel.redstone.ChannelSpatialPolicy;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

@EventBusSubscriber(modid = "evmevel")
public final class NativeRedstoneChannels {
    /**
     * Networks are created lazily by network() and dropped on unload; identity keys give each
     * level instance its own network.
     */
    private static final Map<ServerLevel, Network> NETWORKS = new IdentityHashMap<>();
    // Members waiting to be registered on the next level tick.
    private static final Map<ServerLevel, Set<NativeChannelMember>> PENDING = new IdentityHashMap<>();
    // Levels that have been unloaded; channel access on them is ignored or rejected.
    private static final Set<ServerLevel> CLOSED = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Identity-based set, so distinct members or manual entries that compare equal are still
     * tracked separately.
     */
    private static <M> Set<M> identities() {
        return Collections.newSetFromMap(new IdentityHashMap<>());
    }

    /**
     * All state here is held in plain unsynchronized maps, so the entry points call this first and
     * throw rather than touch them from another thread.
     */
    private static void thread(ServerLevel level) {
        if (!level.getServer().isSameThread()) {
            throw new IllegalStateException("Channel access requires server thread");
        }
    }

    /**
     * Returns null when the block entity's level is not a ServerLevel or the level is closed, and
     * the public methods treat null as nothing to do.
     */
    private static ServerLevel level(NativeChannelMember member) {
        Level reference = member.channelBlockEntity().getLevel();
        if (!(reference instanceof ServerLevel level)) {
            return null;
        }
        thread(level);
        return CLOSED.contains(level) ? null : level;
    }

    /**
     * Used by the signal batch to skip queued callbacks for members in a closed level.
     */
    public static boolean open(ServerLevel level) {
        thread(level);
        return !CLOSED.contains(level);
    }

    /**
     * Unlike level(member), this throws on a closed level, because computeIfAbsent would otherwise
     * build a fresh network for a level whose state unload has dropped.
     */
    private static Network network(ServerLevel level) {
        thread(level);
        if (CLOSED.contains(level)) {
            throw new IllegalStateException("Channel world is unloaded");
        }
        return NETWORKS.computeIfAbsent(level, Network::new);
    }

    /**
     * Registration waits for the post-tick flush; queueing the same member twice in one tick
     * leaves a single entry in the identity set.
     */
    public static void queueRegistration(NativeChannelMember member) {
        ServerLevel level = level(member);
        if (level != null) PENDING.computeIfAbsent(level, unused -> identities()).add(member);
    }

    /**
     * Re-registers at once, recomputing the channel union; an inactive member is ignored and keeps
     * any subscription it already had.
     */
    public static void channelsChanged(NativeChannelMember member) {
        ServerLevel level = level(member);
        if (level != null && member.isChannelMemberActive()) {
            Network network = network(level);
            network.mutate(() -> network.register(member));
        }
    }

    /**
     * Republishes the member's transmitted levels without touching its subscriptions.
     */
    public static void outputChanged(NativeChannelMember member) {
        ServerLevel level = level(member);
        if (level != null) {
            Network network = network(level);
            network.mutate(() -> network.refresh(member));
        }
    }

    /**
     * Moves the member in the recipient grids and re-places its sources at the new position.
     */
    public static void positionChanged(NativeChannelMember member) {
        ServerLevel level = level(member);
        if (level != null) {
            Network network = network(level);
            network.mutate(() -> network.positionChanged(member));
        }
    }

    /**
     * Values outside 0..15 are dropped here, so a latch cannot push an out-of-range level to its
     * peers.
     */
    public static void latchLevelChanged(NativeChannelLatch member, int value) {
        ServerLevel level = level(member);
        if (level != null && value >= 0 && value <= 15) {
            Network network = network(level);
            network.mutate(() -> network.latchChanged(member, value));
        }
    }

    /**
     * Groups several changes so settle runs once at the end; mutate calls made by the action only
     * raise the depth counter.
     */
    public static void batch(ServerLevel level, Runnable action) {
        network(level).mutate(action);
    }

    /**
     * Settles outstanding work without creating a network, since a level that never had one has
     * nothing to deliver.
     */
    public static void settlePublishedWorldChange(ServerLevel level) {
        thread(level);
        if (CLOSED.contains(level)) return;
        Network network = NETWORKS.get(level);
        if (network != null) network.settle();
    }

    /**
     * Drops the member from the pending queue, so a later flush will not register it, and from the
     * live network, where withdrawing its sources marks recipients in reach for redelivery.
     */
    public static void unregister(NativeChannelMember member) {
        ServerLevel level = level(member);
        if (level == null) return;
        Set<NativeChannelMember> pending = PENDING.get(level);
        if (pending != null) {
            pending.remove(member);
            if (pending.isEmpty()) PENDING.remove(level);
        }
        Network network = NETWORKS.get(level);
        if (network != null) network.mutate(() -> network.remove(member));
    }

    /**
     * Reads the level at a position without creating a network; a level with no network reports 0
     * on every channel.
     */
    public static int level(ServerLevel level, BlockPos pos, int channel) {
        thread(level);
        Network network = NETWORKS.get(level);
        return network == null ? 0 : network.at(pos, channel);
    }

    /**
     * Returns receiver buckets, receiver candidates, source buckets, source candidates and
     * deliveries, in that order; the source counts are inherited from the query context. A level
     * with no network yields five zeros.
     */
    public static long[] diagnostics(ServerLevel level) {
        thread(level);
        Network network = NETWORKS.get(level);
        return network == null ? new long[5] : new long[] {
            network.stats.receiverBuckets,
            network.stats.receiverCandidates,
            network.stats.sourceBuckets,
            network.stats.sourceCandidates,
            network.stats.deliveries};
    }

    /**
     * Toggles the item's channels at the player's position as a manual source and reports whether
     * anything was done.
     */
    public static boolean manualToggle(ServerPlayer player, ItemStack stack) {
        ServerLevel level = player.serverLevel();
        thread(level);
        if (CLOSED.contains(level)) return false;
        BlockPos pos = player.blockPosition();
        // All checks run before network() is called, so a refused toggle never creates a network.
        if (!NativeTransmitterItem.valid(stack)
                || !player.isAlive()
                || player.isSpectator()
                || !level.hasChunkAt(pos)
                || !level.mayInteract(player, pos)
                || !player.mayUseItemAt(pos, Direction.UP, stack)) {
            return false;
        }
        ChannelList channels = NativeTransmitterItem.channels(stack);
        if (channels.isEmpty()) return false;
        Network network = network(level);
        // Turn on if any selected channel is currently off, otherwise turn all off.
        boolean turnOn = false;
        for (int i = 0; i < channels.size(); i++) {
            if (network.at(pos, channels.get(i)) == 0) {
                turnOn = true;
                break;
            }
        }
        // Example: channels 1 and 2 reading 15 and 0 at the player's position set turnOn, so both
        // become 15; if both read nonzero, both become 0.
        int value = turnOn ? 15 : 0;
        network.mutate(() -> network.manual(pos, channels, NativeTransmitterItem.range(stack), value));
        return true;
    }

    /**
     * Removing the whole pending set first means members queued during the loop land in a new set
     * and wait for the next tick instead of altering the set being iterated.
     */
    public static void flush(ServerLevel level) {
        thread(level);
        if (CLOSED.contains(level)) return;
        Set<NativeChannelMember> ready = PENDING.remove(level);
        if (ready == null) return;
        Network network = network(level);
        network.mutate(() -> {
            for (NativeChannelMember member : ready) {
                // Checked again because a member may have been moved to another level, had its
                // level closed or been deactivated since it was queued.
                if (level(member) == level && member.isChannelMemberActive()) {
                    member.beforeChannelRegistration();
                    // The callback may have moved, removed or deactivated the member.
                    if (level(member) == level && member.isChannelMemberActive()) {
                        network.register(member);
                    }
                }
            }
        });
    }

    @SubscribeEvent
    public static void tick(LevelTickEvent.Post event) {
        if (event.getLevel() instanceof ServerLevel level) flush(level);
    }

    @SubscribeEvent
    public static void load(LevelEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel level) {
            thread(level);
            // Reopening lets an instance that was unloaded and loaded again take channel access;
            // its network is rebuilt lazily, starting from the saved manual entries.
            CLOSED.remove(level);
        }
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            thread(level);
            // Closing before dropping state makes later lookups return null or throw rather than
            // rebuild a network for this level.
            CLOSED.add(level);
            NETWORKS.remove(level);
            PENDING.remove(level);
            // Also drops callbacks already queued for this level in a batch running on this
            // thread.
            NativeSignalUpdateBatch.worldUnloaded(level);
        }
    }

    /**
     * One object acts as the query context of every source index and the counter sink of every
     * recipient grid, so all indexes of a network share one set of statistics.
     */
    private static final class Stats extends ChannelSourceIndex.QueryContext<Object> implements ChannelRecipientIndex.Counters {
        long receiverBuckets;
        long receiverCandidates;
        long deliveries;
        /**
         * Manual entries currently placed in the source index; active() treats a manual source as
         * live only while it is in this set.
         */
        final Set<ManualSavedData.Entry> manual = identities();

        @Override
        protected boolean active(Object source) {
            return source instanceof NativeChannelMember member ? member.isChannelMemberActive() : manual.contains(source);
        }

        @Override public void bucketVisited() { receiverBuckets++; }
        @Override public void candidateVisited() { receiverCandidates++; }
    }

    /**
     * Recipient grid keyed by block position; snapshot keeps an immutable copy so a mutable
     * position passed in cannot move the member afterwards.
     */
    private static final class Recipients extends ChannelRecipientIndex<NativeChannelMember, BlockPos> {
        Recipients(Stats stats) { super(stats); }

        @Override protected BlockPos snapshot(BlockPos position) { return position.immutable(); }
        @Override protected int x(BlockPos position) { return position.getX(); }
        @Override protected int y(BlockPos position) { return position.getY(); }
        @Override protected int z(BlockPos position) { return position.getZ(); }
    }

    /**
     * One member's output on one channel, with a level that refresh has already clamped to 1..15;
     * the compact constructor stores an immutable position.
     */
    private record Source(BlockPos pos, int range, int level) implements ChannelSourceIndex.SourceSnapshot {
        Source { pos = pos.immutable(); }
        @Override public int x() { return pos.getX(); }
        @Override public int y() { return pos.getY(); }
        @Override public int z() { return pos.getZ(); }
    }

    /**
     * Reuses an existing list when the two are equal or one is empty, and only otherwise builds a
     * union.
     */
    private static ChannelList union(ChannelList a, ChannelList b) {
        return a.equals(b) ? a : a.isEmpty() ? b : b.isEmpty() ? a : a.union(b);
    }

    /**
     * A member counts as a latch only if it implements the latch interface and also reports itself
     * as one.
     */
    private static boolean latch(NativeChannelMember member) {
        return member instanceof NativeChannelLatch value && value.isChannelLatch();
    }

    /**
     * A range of 0 counts as unlimited here; any other range goes through the finite containment
     * policy.
     */
    private static boolean inside(BlockPos source, BlockPos target, int range) {
        return range == 0 || ChannelSpatialPolicy.finiteContains(
                source.getX(), source.getY(), source.getZ(), target.getX(), target.getY(), target.getZ(), range);
    }

    /**
     * subscriptions holds each member's received and transmitted channels combined, outputs what
     * it currently publishes, and delivered the last levels read per received channel, in
     * getRedstoneChannels order. affected and pendingClears are work lists that settle drains.
     */
    private static final class Network {
        final ManualSavedData data;
        final Stats stats = new Stats();
        final Map<NativeChannelMember, ChannelList> subscriptions = new IdentityHashMap<>();
        final Map<NativeChannelMember, ChannelList> outputs = new IdentityHashMap<>();
        final Map<NativeChannelMember, int[]> delivered = new IdentityHashMap<>();
        final Map<Integer, Recipients> recipients = new HashMap<>();
        final Map<Integer, Set<NativeChannelMember>> members = new HashMap<>();
        final Map<Integer, ChannelSourceIndex<Object, ChannelSourceIndex.SourceSnapshot>> sources = new HashMap<>();
        final Set<NativeChannelMember> affected = identities();
        final Set<NativeChannelMember> pendingClears = identities();
        /**
         * depth counts nested mutate calls; settling keeps a mutate that runs inside settle from
         * starting a second settle.
         */
        int depth;
        boolean settling;

        Network(ServerLevel level) {
            // Loads the saved manual entries into the source index; no recipients exist yet, so
            // nothing is marked affected.
            data = ManualSavedData.get(level);
            syncManual();
        }

        // Runs a change inside a signal batch and settles deliveries once the outermost change finishes.
        void mutate(Runnable action) {
            // Running inside the batch means callbacks queued with afterSignals during deliveries
            // run only after settle has finished.
            NativeSignalUpdateBatch.apply(() -> {
                depth++;
                try {
                    action.run();
                } finally {
                    // A delivery callback that re-enters mutate brings depth back to 0 while
                    // settling is set, so its work is only added to affected and picked up by the
                    // running settle loop.
                    if (--depth == 0 && !settling) settle();
                }
            });
        }

        int at(BlockPos pos, int channel) {
            ChannelSourceIndex<Object, ChannelSourceIndex.SourceSnapshot> index = sources.get(channel);
            return index == null ? 0 : index.at(pos.getX(), pos.getY(), pos.getZ());
        }

        // Marks every recipient within reach of the source for redelivery.
        void affect(int channel, ChannelSourceIndex.SourceSnapshot source) {
            // Null means the owner had no source on this channel, as when its level there was 0.
            if (source == null) return;
            Recipients grid = recipients.get(channel);
            if (grid != null) {
                // Tile sources and manual entries keep their position in different places, hence
                // the cast for the manual case.
                affected.addAll(grid.find(source instanceof Source tile ? tile.pos()
                        : ((ManualSavedData.Entry) source).pos, source.range()));
            }
        }

        /**
         * Reach is looked up before removal so recipients that could see the old source are
         * redelivered; an emptied channel index is dropped so at() falls back to 0.
         */
        void withdraw(Object owner, ChannelList previous) {
            if (previous == null) return;
            for (int i = 0; i < previous.size(); i++) {
                int channel = previous.get(i);
                ChannelSourceIndex<Object, ChannelSourceIndex.SourceSnapshot> index = sources.get(channel);
                if (index != null) {
                    affect(channel, index.source(owner));
                    index.remove(owner);
                    if (index.isEmpty()) sources.remove(channel);
                }
            }
        }

        /**
         * Removes the member from the per-channel membership sets and recipient grids, dropping
         * any that become empty.
         */
        void unsubscribe(NativeChannelMember member, ChannelList previous) {
            if (previous == null) return;
            for (int i = 0; i < previous.size(); i++) {
                int channel = previous.get(i);
                Set<NativeChannelMember> set = members.get(channel);
                if (set != null) {
                    set.remove(member);
                    if (set.isEmpty()) members.remove(channel);
                }
                Recipients grid = recipients.get(channel);
                if (grid != null) {
                    grid.remove(member);
                    if (grid.isEmpty()) recipients.remove(channel);
                }
            }
        }

        /**
         * Clearing the member's own affected and pendingClears entries keeps settle from calling
         * back a removed member, while withdrawing its outputs still marks its neighbours.
         */
        void remove(NativeChannelMember member) {
            pendingClears.remove(member);
            affected.remove(member);
            withdraw(member, outputs.remove(member));
            ChannelList previous = subscriptions.remove(member);
            delivered.remove(member);
            unsubscribe(member, previous);
        }

        /**
         * If the combined channel list is unchanged, the member is only redelivered and its
         * outputs refreshed; restoreLatch is not run in that case.
         */
        void register(NativeChannelMember member) {
            ChannelList next = union(member.getRedstoneChannels(), member.transmittedChannels());
            ChannelList previous = subscriptions.get(member);
            if (next.equals(previous)) {
                affected.add(member);
                refresh(member);
                return;
            }
            unsubscribe(member, previous);
            // A member with no channels is unsubscribed and queued for a single reset to 0 in
            // settle.
            if (next.isEmpty()) {
                subscriptions.remove(member);
                delivered.remove(member);
                pendingClears.add(member);
            } else {
                // Transmitted channels are included so restoreLatch can find peer latches through
                // members.
                subscriptions.put(member, next);
                pendingClears.remove(member);
                for (int i = 0; i < next.size(); i++) {
                    int channel = next.get(i);
                    members.computeIfAbsent(channel, unused -> identities()).add(member);
                    recipients.computeIfAbsent(channel, unused -> new Recipients(stats)).put(member, member.channelPosition());
                }
                affected.add(member);
            }
            // Runs before refresh, so whatever applyLinkedLevels changes is in place when the
            // outputs are republished.
            restoreLatch(member);
            refresh(member);
        }

        // A latch takes the strongest level of linked latches in range, or keeps its own level if none reach it.
        void restoreLatch(NativeChannelMember member) {
            // Only latches with receive channels and a non-negative range take part; a negative
            // range means the member does not transmit.
            if (!(latch(member) && !member.getRedstoneChannels().isEmpty() && member.transmissionRange() >= 0)) return;
            NativeChannelLatch control = (NativeChannelLatch) member;
            Map<Integer, Integer> levels = new HashMap<>();
            ChannelList list = member.getRedstoneChannels();
            for (int i = 0; i < list.size(); i++) {
                int channel = list.get(i);
                int saved = control.latchedLevel(channel);
                int linked = 0;
                boolean found = false;
                Set<NativeChannelMember> set = members.get(channel);
                if (set != null) {
                    for (NativeChannelMember other : set) {
                        // Peers show up in members because subscriptions include transmitted
                        // channels; only the peer's range is tested, never the member's own.
                        if (other != member && latch(other) && other.isChannelMemberActive()
                                && other.transmittedChannels().contains(channel) && other.transmissionRange() >= 0
                                && inside(other.channelPosition(), member.channelPosition(), other.transmissionRange())) {
                            found = true;
                            linked = Math.max(linked, ((NativeChannelLatch) other).latchedLevel(channel));
                        }
                    }
                }
                // Example: peers in reach on channel 4 hold 7 and 12, so the member gets 12; with
                // no peer in reach it keeps its saved level, even a higher one.
                levels.put(channel, found ? linked : saved);
            }
            control.applyLinkedLevels(levels);
        }

        void refresh(NativeChannelMember member) {
            // Old outputs are always withdrawn first, so a member that stopped transmitting or
            // became inactive leaves no source behind.
            withdraw(member, outputs.remove(member));
            ChannelList list = member.transmittedChannels();
            int range = member.transmissionRange();
            // A negative range means not transmitting; outputs then keeps no entry for the member.
            if (range < 0 || !member.isChannelMemberActive()) return;
            outputs.put(member, list);
            for (int i = 0; i < list.size(); i++) {
                int channel = list.get(i);
                // Example: a local level of 20 is stored as 15, while 0 or a negative level adds
                // no source, so at() reads 0 there.
                int value = Math.max(0, Math.min(15, member.localSignalLevel(channel)));
                if (value > 0) {
                    Source source = new Source(member.channelPosition(), range, value);
                    sources.computeIfAbsent(channel, unused -> new ChannelSourceIndex<>(stats)).put(member, source);
                    affect(channel, source);
                }
            }
        }

        void positionChanged(NativeChannelMember member) {
            ChannelList list = subscriptions.get(member);
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    // Each subscribed channel's grid takes the new position, and the member is
                    // marked so it is redelivered from there.
                    recipients.computeIfAbsent(list.get(i), unused -> new Recipients(stats)).put(member, member.channelPosition());
                }
                affected.add(member);
            }
            refresh(member);
        }

        /**
         * Pushes a latch's new level to active latches in reach on its output channels, drops
         * saved manual entries it covers, then republishes its own outputs.
         */
        void latchChanged(NativeChannelLatch member, int value) {
            if (!member.isChannelMemberActive()) return;
            ChannelList output = member.transmittedChannels();
            int range = member.transmissionRange();
            if (range < 0 || output.isEmpty()) return;
            applyLatch(member.channelPosition(), output, range, value);
            // Resynchronises the index only when clearCovered reports that entries were removed.
            if (data.clearCovered(member.channelPosition(), output, range)) syncManual();
            refresh(member);
        }

        /**
         * Targets go into an identity set first so a latch reached on several channels is updated
         * once. Received channels in the output list take the new value and the rest keep their
         * latched level; e.g. output [1,2] at 9 onto a target receiving [2,3] sets 2 to 9 and
         * keeps 3.
         */
        void applyLatch(BlockPos pos, ChannelList output, int range, int value) {
            Set<NativeChannelMember> changed = identities();
            for (int i = 0; i < output.size(); i++) {
                Recipients grid = recipients.get(output.get(i));
                if (grid == null) continue;
                for (NativeChannelMember target : grid.find(pos, range)) {
                    if (latch(target) && target.isChannelMemberActive()) {
                        changed.add(target);
                    }
                }
            }
            for (NativeChannelMember target : changed) {
                NativeChannelLatch control = (NativeChannelLatch) target;
                Map<Integer, Integer> levels = new HashMap<>();
                ChannelList list = target.getRedstoneChannels();
                for (int i = 0; i < list.size(); i++) {
                    int channel = list.get(i);
                    levels.put(channel, output.contains(channel) ? value : control.latchedLevel(channel));
                }
                control.applyLinkedLevels(levels);
                refresh(target);
            }
        }

        /**
         * Applies the toggle to latches in reach, records it in the saved manual entries with an
         * on or off flag, then syncs so the entries start or stop acting as sources.
         */
        void manual(BlockPos pos, ChannelList channels, int range, int value) {
            applyLatch(pos, channels, range, value);
            data.apply(pos, channels, range, value > 0);
            syncManual();
        }

        // Brings the source index in line with the saved manual entries.
        void syncManual() {
            // Entries are compared by identity, so one the saved data replaced with a new object
            // is withdrawn and added again.
            Set<ManualSavedData.Entry> retained = identities();
            retained.addAll(data.entries());
            Iterator<ManualSavedData.Entry> iterator = stats.manual.iterator();
            while (iterator.hasNext()) {
                ManualSavedData.Entry entry = iterator.next();
                if (retained.contains(entry)) continue;
                // Reach is computed before removal so recipients of a dropped entry are
                // redelivered.
                affect(entry.channel, entry);
                ChannelSourceIndex<Object, ChannelSourceIndex.SourceSnapshot> index = sources.get(entry.channel);
                if (index != null) {
                    index.remove(entry);
                    if (index.isEmpty()) sources.remove(entry.channel);
                }
                // Removing it from stats.manual also makes active() report the entry inactive.
                iterator.remove();
            }
            for (ManualSavedData.Entry entry : data.entries()) {
                if (stats.manual.add(entry)) {
                    // add returning true means the entry is new to the index.
                    sources.computeIfAbsent(entry.channel, unused -> new ChannelSourceIndex<>(stats)).put(entry, entry);
                    affect(entry.channel, entry);
                }
            }
        }

        /**
         * Each round snapshots and empties both work sets before making callbacks, because
         * callbacks may re-enter mutate and add work for the next round.
         */
        void settle() {
            boolean previousSettling = settling;
            settling = true;
            try {
                int rounds = 0;
                while (!affected.isEmpty() || !pendingClears.isEmpty()) {
                    // More than 10,000 rounds means callbacks keep feeding one another, so this
                    // throws rather than loop.
                    if (++rounds > 10_000) throw new IllegalStateException("Channel callbacks did not settle");
                    Set<NativeChannelMember> notify = identities();
                    notify.addAll(affected);
                    affected.clear();
                    Set<NativeChannelMember> clear = identities();
                    clear.addAll(pendingClears);
                    pendingClears.clear();
                    for (NativeChannelMember member : clear) {
                        // A member subscribed again since it was queued is skipped here and
                        // handled as a normal delivery; clears run before deliveries in each
                        // round.
                        if (!subscriptions.containsKey(member) && member.isChannelMemberActive()) {
                            stats.deliveries++;
                            member.setChannelLevel(0);
                        }
                    }
                    for (NativeChannelMember member : notify) if (subscriptions.containsKey(member) && member.isChannelMemberActive()) deliver(member);
                }
            } finally {
                settling = previousSettling;
            }
        }

        // Sends the strongest level over the member's channels, only when any channel's level changed.
        void deliver(NativeChannelMember member) {
            ChannelList channels = member.getRedstoneChannels();
            int[] old = delivered.get(member);
            // A first delivery or a changed channel count starts a fresh array and always sends,
            // even a level of 0.
            boolean changed = old == null || old.length != channels.size();
            if (changed) {
                old = new int[channels.size()];
                delivered.put(member, old);
            }
            int max = 0;
            for (int i = 0; i < channels.size(); i++) {
                int value = at(member.channelPosition(), channels.get(i));
                if (old[i] != value) changed = true;
                old[i] = value;
                max = Math.max(max, value);
            }
            if (changed) {
                stats.deliveries++;
                // Example: channels [3,5] reading 0 and 9 send 9; if channel 3 later reads 4 the
                // array changes and 9 is sent again.
                member.setChannelLevel(max);
            }
        }
    }

    private NativeRedstoneChannels() {}
}
