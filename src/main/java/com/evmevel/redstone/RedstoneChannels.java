/*
 * Keeps a Network per server world that maps each channel to its receivers, indexed by position,
 * and to its sources, which are member outputs and saved manual entries. Public calls first
 * resolve the physical server world, then run their change inside Network.mutate. That records
 * which receivers a change may reach, and once the outermost change ends outside a transfer,
 * settle sends each affected receiver the strongest level in range over its channels. Latches also
 * push on/off states to linked latches in range, and manual toggles are mirrored from
 * ManualRedstoneData into the source index.
 */
package com.evmevel.redstone;

import com.evmevel.items.ItemRedstoneTransmitter;
import com.evmevel.navigation.NavigationVehicle;
import com.evmevel.vehicle.VehicleWorld;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/**
 * Server-side registry of wireless redstone channels, one network per world. Members register as
 * they load; sources are indexed by channel and position, and each receiver is sent the strongest
 * level in reach over its channels whenever that changes. Vehicle views read through the physical
 * world their blocks stand in.
 */
@Mod.EventBusSubscriber(modid = "evmevel")
public final class RedstoneChannels {
    /**
     * Keyed weakly by world so an unreferenced world's network can be collected; unload also
     * removes it directly.
     */
    private static final Map<World, Network> NETWORKS = new WeakHashMap<>();

    private RedstoneChannels() {}

    private static <M> Set<M> identities() {
        // Members and entries are tracked by reference, so two objects that compare equal remain
        // separate entries.
        return Collections.newSetFromMap(new IdentityHashMap<>());
    }

    /** The server world a member belongs to, or null for client, vehicle-only or missing worlds. */
    private static World world(RedstoneChannelMember member) {
        World world = member.channelTile() == null ? null : member.channelTile().func_145831_w();
        // A member whose own tile sits in a VehicleWorld resolves to null and never joins a
        // network through these methods.
        return world instanceof VehicleWorld ? null : server(world);
    }

    private static World server(World world) {
        world = NavigationVehicle.physicalWorld(world);
        // Worlds are first mapped to their physical world; null, field_72995_K worlds and vehicle
        // worlds give null, and every public method ignores a null result.
        return world == null || world.field_72995_K || world instanceof VehicleWorld ? null : world;
    }

    private static Network network(World world) {
        // Networks are created lazily, and construction runs syncManual, so saved manual sources
        // are indexed before the first query.
        return NETWORKS.computeIfAbsent(world, Network::new);
    }

    /** Registers the member now, delivering the current level on its channels. */
    public static void register(RedstoneChannelMember member) {
        World world = world(member);
        if (world == null || !member.isChannelMemberActive()) return;
        Network network = network(world);
        network.mutate(() -> network.register(member));
    }

    public static void unregister(RedstoneChannelMember member) {
        World world = world(member);
        // Uses get rather than network, so unregistering never creates a network for a world that
        // has none.
        Network network = world == null ? null : NETWORKS.get(world);
        if (network != null) network.mutate(() -> network.remove(member));
    }

    /**
     * The member's channels changed from previous; its membership moves to the new list and a
     * member left with no channels is driven to 0.
     */
    public static void channelChanged(RedstoneChannelMember member, ChannelList previous) {
        World world = world(member);
        if (world == null) return;
        Network network = network(world);
        // previous is not consulted; register compares against the stored subscription itself, and
        // an inactive member is removed instead.
        network.mutate(() -> {
            if (member.isChannelMemberActive()) network.register(member);
            else network.remove(member);
        });
    }

    /** The member's local signal, transmitted channels or range changed. */
    public static void inputChanged(RedstoneChannelMember member) {
        World world = world(member);
        if (world == null) return;
        Network network = network(world);
        network.mutate(() -> network.refresh(member));
    }

    public static void positionChanged(RedstoneChannelMember member) {
        World world = world(member);
        if (world == null) return;
        Network network = network(world);
        network.mutate(() -> network.positionChanged(member));
    }

    /** A latch switched on or off by hand: linked latches in range follow it. */
    public static void latchChanged(RedstoneChannelMember member, boolean on) {
        // Latch members push 15 or 0 to linked latches; any other member only has its output
        // reindexed.
        if (member instanceof RedstoneChannelLatch && ((RedstoneChannelLatch) member).isChannelLatch()) {
            latchLevelChanged((RedstoneChannelLatch) member, on ? 15 : 0);
        } else {
            inputChanged(member);
        }
    }

    /** Levels outside 0 to 15 are ignored. */
    public static void latchLevelChanged(RedstoneChannelLatch member, int value) {
        World world = world(member);
        if (world == null || value < 0 || value > 15) return;
        Network network = network(world);
        network.mutate(() -> network.latchChanged(member, value));
    }

    /** Holds back deliveries in this world until the matching endTransfer. */
    public static void beginTransfer(World world) {
        World server = server(world);
        // Transfers nest: two beginTransfer calls need two endTransfer calls before deliveries
        // resume.
        if (server != null) network(server).transfers++;
    }

    public static void endTransfer(World world) {
        World server = server(world);
        Network network = server == null ? null : NETWORKS.get(server);
        // Settles only when the count drops to 0 and no mutate is running; for example, begin,
        // begin, end leaves 1 and does nothing, and the second end settles. A surplus endTransfer
        // at 0 is ignored.
        if (network != null && network.transfers > 0 && --network.transfers == 0 && network.depth == 0) network.settle();
    }

    /** Strongest level on the channel anywhere in the world, whatever the reach of its sources. */
    public static int level(World world, int channel) {
        World server = server(world);
        Network network = server == null ? null : NETWORKS.get(server);
        // Range is ignored here, and the answer comes from a scan of all outputs and manual
        // sources rather than the spatial index.
        return network == null ? 0 : network.anywhere(channel);
    }

    /** Strongest level on the channel that reaches pos; a vehicle view reads at the block's place in the world. */
    public static int level(World world, BlockPos pos, int channel) {
        World server = server(world);
        Network network = server == null ? null : NETWORKS.get(server);
        if (network == null || pos == null) return 0;
        if (world instanceof VehicleWorld) {
            // The block is mapped through NavigationVehicle.point and the result turned back into
            // a BlockPos, so the index lookup uses the physical world's coordinates.
            pos = new BlockPos(NavigationVehicle.point(world, new Vec3d(pos).func_72441_c(.5, .5, .5), pos));
        }
        return network.at(pos, channel);
    }

    /** True when the list is not empty and every channel in it has a level above 0 at pos. */
    public static boolean allPowered(World world, BlockPos pos, ChannelList channels) {
        // An empty or null list never counts as powered, even though no channel in it is off.
        if (channels == null || channels.isEmpty()) return false;
        for (int i = 0; i < channels.size(); i++) {
            if (level(world, pos, channels.get(i)) <= 0) return false;
        }
        return true;
    }

    /** Receiver buckets, receiver candidates, source buckets, source candidates and deliveries. */
    public static long[] diagnostics(WorldServer world) {
        Network network = NETWORKS.get(world);
        // A world without a network reports five zeros in the same order.
        return network == null ? new long[5] : new long[] {
            network.stats.receiverBuckets,
            network.stats.receiverCandidates,
            network.stats.sourceBuckets,
            network.stats.sourceCandidates,
            network.stats.deliveries};
    }

    /**
     * A handheld transmitter used in the world: its channels turn on at the player when any of
     * them reads 0 there, else all turn off. The source is kept in the world's saved data.
     */
    public static boolean manualToggle(EntityPlayer player, ItemStack stack) {
        World world = server(player.field_70170_p);
        if (world == null) return false;
        BlockPos pos = player.func_180425_c();
        // Any failed check returns false before the network is touched.
        if (!ItemRedstoneTransmitter.valid(stack) || !player.func_70089_S() || player.func_175149_v()
                || !world.func_175667_e(pos) || !world.func_175660_a(player, pos)
                || !player.func_175151_a(pos, EnumFacing.UP, stack)) {
            return false;
        }
        ChannelList channels = ItemRedstoneTransmitter.channels(stack);
        if (channels.isEmpty()) return false;
        Network network = network(world);
        boolean turnOn = false;
        // The scan stops at the first channel reading 0 at the player; for channels 3 and 4 at
        // levels 15 and 0 all turn on at 15, and if both read 15 all turn off.
        for (int i = 0; i < channels.size() && !turnOn; i++) turnOn = network.at(pos, channels.get(i)) == 0;
        int value = turnOn ? 15 : 0;
        network.mutate(() -> network.manual(pos, channels, ItemRedstoneTransmitter.range(stack), value));
        return true;
    }

    @SubscribeEvent
    public static void unload(WorldEvent.Unload event) {
        // A later query or registration in the same world would create a fresh network.
        NETWORKS.remove(event.getWorld());
    }

    private static boolean latch(RedstoneChannelMember member) {
        return member instanceof RedstoneChannelLatch && ((RedstoneChannelLatch) member).isChannelLatch();
    }

    /** A range of 0 reaches every position. */
    private static boolean inside(BlockPos source, BlockPos target, int range) {
        // For any other range, ChannelSpatialPolicy.finiteContains decides from the two positions.
        return range == 0 || ChannelSpatialPolicy.finiteContains(source.func_177958_n(), source.func_177956_o(),
                source.func_177952_p(), target.func_177958_n(), target.func_177956_o(), target.func_177952_p(), range);
    }

    private static ChannelList union(ChannelList a, ChannelList b) {
        // The shortcuts return an existing list without merging when the lists are equal or one of
        // them is empty.
        return a.equals(b) ? a : a.isEmpty() ? b : b.isEmpty() ? a : a.union(b);
    }

    /**
     * One object serves as the recipient index counters and as the source query context;
     * activeness is checked whenever a source is read, so a member that goes inactive stops
     * counting before it is withdrawn.
     */
    private static final class Stats extends ChannelSourceIndex.QueryContext<Object> implements ChannelRecipientIndex.Counters {
        long receiverBuckets;
        long receiverCandidates;
        long deliveries;
        final Set<Manual> manual = identities();

        @Override
        protected boolean active(Object source) {
            return source instanceof RedstoneChannelMember ? ((RedstoneChannelMember) source).isChannelMemberActive()
                    : manual.contains(source);
        }

        @Override public void bucketVisited() { receiverBuckets++; }
        @Override public void candidateVisited() { receiverCandidates++; }
    }

    private static final class Recipients extends ChannelRecipientIndex<RedstoneChannelMember, BlockPos> {
        Recipients(Stats stats) { super(stats); }
        @Override protected BlockPos snapshot(BlockPos position) { return position.func_185334_h(); }
        @Override protected int x(BlockPos position) { return position.func_177958_n(); }
        @Override protected int y(BlockPos position) { return position.func_177956_o(); }
        @Override protected int z(BlockPos position) { return position.func_177952_p(); }
    }

    private static class Source implements ChannelSourceIndex.SourceSnapshot {
        final BlockPos pos;
        final int range, level;
        Source(BlockPos pos, int range, int level) { this.pos = pos.func_185334_h(); this.range = range; this.level = level; }
        @Override public int x() { return pos.func_177958_n(); }
        @Override public int y() { return pos.func_177956_o(); }
        @Override public int z() { return pos.func_177952_p(); }
        @Override public int range() { return range; }
        @Override public int level() { return level; }
    }

    /** A saved manual source; always full strength. */
    private static final class Manual extends Source {
        final ManualRedstoneData.Entry entry;
        /**
         * Position and range come from the saved entry; the level is fixed at 15.
         */
        Manual(ManualRedstoneData.Entry entry) { super(entry.pos, entry.range, 15); this.entry = entry; }
    }

    /**
     * Per-world state. subscriptions holds the received channels together with the transmitted
     * ones; outputs the transmitted list last indexed; delivered the last levels sent, by index.
     */
    private static final class Network {
        final World world;
        final Stats stats = new Stats();
        /**
         * Holds received plus transmitted channels, so a transmitter is also indexed as a
         * recipient on its output channels, which restoreLatch and applyLatch rely on to find
         * linked latches.
         */
        final Map<RedstoneChannelMember, ChannelList> subscriptions = new IdentityHashMap<>();
        final Map<RedstoneChannelMember, ChannelList> outputs = new IdentityHashMap<>();
        /**
         * Indexed like getRedstoneChannels, one last-sent level per received channel; deliver
         * rebuilds it when the list length changes.
         */
        final Map<RedstoneChannelMember, int[]> delivered = new IdentityHashMap<>();
        final Map<Integer, Recipients> recipients = new HashMap<>();
        final Map<Integer, Set<RedstoneChannelMember>> members = new HashMap<>();
        final Map<Integer, ChannelSourceIndex<Object, Source>> sources = new HashMap<>();
        final Map<ManualRedstoneData.Entry, Manual> manualSources = new IdentityHashMap<>();
        /**
         * Receivers to re-evaluate on the next settle, filled by affect and register.
         */
        final Set<RedstoneChannelMember> affected = identities();
        final Set<RedstoneChannelMember> pendingClears = identities();
        /**
         * depth counts nested mutate calls and transfers counts open transfers; settle runs only
         * when both are 0.
         */
        int depth, transfers;
        boolean settling;

        Network(World world) {
            this.world = world;
            syncManual();
        }

        /** Runs a change and settles deliveries once the outermost change ends outside a transfer. */
        void mutate(Runnable action) {
            depth++;
            try {
                action.run();
            } finally {
                // The finally block keeps depth correct when the action throws; while settle is
                // running, callbacks that re-enter mutate only queue work, which the running
                // settle loop picks up.
                if (--depth == 0 && !settling && transfers == 0) settle();
            }
        }

        int at(BlockPos pos, int channel) {
            ChannelSourceIndex<Object, Source> index = sources.get(channel);
            // A channel with no sources reads 0 without a query.
            return index == null ? 0 : index.at(pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p());
        }

        int anywhere(int channel) {
            int best = 0;
            for (Map.Entry<RedstoneChannelMember, ChannelList> e : outputs.entrySet()) {
                if (e.getValue().contains(channel) && e.getKey().isChannelMemberActive()) {
                    // Each active output is clamped to 0 to 15, so a member reporting 20 counts as
                    // 15.
                    best = Math.max(best, Math.max(0, Math.min(15, e.getKey().localSignalLevel(channel))));
                }
            }
            for (Manual m : stats.manual) if (m.entry.channel == channel) best = 15;
            return best;
        }

        /**
         * Marks every receiver of the channel within the source's range of its position; a null
         * source means the owner had nothing indexed there.
         */
        void affect(int channel, Source source) {
            if (source == null) return;
            Recipients grid = recipients.get(channel);
            if (grid != null) affected.addAll(grid.find(source.pos, source.range));
        }

        void withdraw(Object owner, ChannelList previous) {
            if (previous == null) return;
            for (int i = 0; i < previous.size(); i++) {
                int channel = previous.get(i);
                ChannelSourceIndex<Object, Source> index = sources.get(channel);
                if (index != null) {
                    // The receivers are collected before removal, while the old source's position
                    // and range are still known.
                    affect(channel, index.source(owner));
                    index.remove(owner);
                    // Empty indexes are dropped, so sources only holds channels that have at least
                    // one source.
                    if (index.isEmpty()) sources.remove(channel);
                }
            }
        }

        void unsubscribe(RedstoneChannelMember member, ChannelList previous) {
            if (previous == null) return;
            for (int i = 0; i < previous.size(); i++) {
                int channel = previous.get(i);
                Set<RedstoneChannelMember> set = members.get(channel);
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

        void remove(RedstoneChannelMember member) {
            // A removed member is no longer driven to 0, and its delivered levels are forgotten,
            // so re-registering sends afresh.
            pendingClears.remove(member);
            affected.remove(member);
            withdraw(member, outputs.remove(member));
            ChannelList previous = subscriptions.remove(member);
            delivered.remove(member);
            unsubscribe(member, previous);
        }

        void register(RedstoneChannelMember member) {
            ChannelList next = union(member.getRedstoneChannels(), member.transmittedChannels());
            ChannelList previous = subscriptions.get(member);
            // With an unchanged subscription, only a re-delivery and an output reindex are needed;
            // restoreLatch is skipped.
            if (next.equals(previous)) {
                affected.add(member);
                refresh(member);
                return;
            }
            // The old channels are dropped before the new ones are added, so channels kept in both
            // lists are simply re-added.
            unsubscribe(member, previous);
            if (next.isEmpty()) {
                // No channels left: the member is driven to 0 once by settle.
                subscriptions.remove(member);
                delivered.remove(member);
                pendingClears.add(member);
            } else {
                subscriptions.put(member, next);
                pendingClears.remove(member);
                for (int i = 0; i < next.size(); i++) {
                    int channel = next.get(i);
                    members.computeIfAbsent(channel, unused -> identities()).add(member);
                    recipients.computeIfAbsent(channel, unused -> new Recipients(stats)).put(member, member.channelPosition());
                }
                affected.add(member);
            }
            // The latch adopts its linked state before refresh, so refresh indexes the adopted
            // state rather than the stale one.
            restoreLatch(member);
            refresh(member);
        }

        /** A latch takes the strongest level of linked latches in range, or keeps its own if none reach it. */
        void restoreLatch(RedstoneChannelMember member) {
            // Only latches that receive channels and have a non-negative range restore from linked
            // latches.
            if (!(latch(member) && !member.getRedstoneChannels().isEmpty() && member.transmissionRange() >= 0)) return;
            RedstoneChannelLatch control = (RedstoneChannelLatch) member;
            Map<Integer, Integer> levels = new HashMap<>();
            ChannelList list = member.getRedstoneChannels();
            for (int i = 0; i < list.size(); i++) {
                int channel = list.get(i);
                int linked = 0;
                boolean found = false;
                Set<RedstoneChannelMember> set = members.get(channel);
                if (set != null) {
                    for (RedstoneChannelMember other : set) {
                        // A linked latch must be another active latch that transmits this channel
                        // with a non-negative range covering this member.
                        if (other != member && latch(other) && other.isChannelMemberActive()
                                && other.transmittedChannels().contains(channel) && other.transmissionRange() >= 0
                                && inside(other.channelPosition(), member.channelPosition(), other.transmissionRange())) {
                            found = true;
                            linked = Math.max(linked, ((RedstoneChannelLatch) other).latchedLevel(channel));
                        }
                    }
                }
                // For example, two linked latches reading 0 and 15 on channel 5 give 15; with none
                // in range, the latch keeps its own latched level.
                levels.put(channel, found ? linked : control.latchedLevel(channel));
            }
            control.applyLinkedLevels(levels);
        }

        /** Reindexes the member's output; inactive members and negative ranges output nothing. */
        void refresh(RedstoneChannelMember member) {
            // Withdrawing first marks the receivers of the old output even when the new output is
            // empty or the member is inactive.
            withdraw(member, outputs.remove(member));
            ChannelList list = member.transmittedChannels();
            int range = member.transmissionRange();
            // Inactive members and negative ranges get no outputs entry, so anywhere also ignores
            // them.
            if (range < 0 || !member.isChannelMemberActive()) return;
            outputs.put(member, list);
            for (int i = 0; i < list.size(); i++) {
                int channel = list.get(i);
                // Channels at level 0 stay in outputs but index no source; a level of -3 counts as
                // 0 and a level of 20 as 15.
                int value = Math.max(0, Math.min(15, member.localSignalLevel(channel)));
                if (value > 0) {
                    Source source = new Source(member.channelPosition(), range, value);
                    sources.computeIfAbsent(channel, unused -> new ChannelSourceIndex<>(stats)).put(member, source);
                    affect(channel, source);
                }
            }
        }

        void positionChanged(RedstoneChannelMember member) {
            ChannelList list = subscriptions.get(member);
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    // Putting the member again moves its recipient entry to the new position on
                    // each subscribed channel.
                    recipients.computeIfAbsent(list.get(i), unused -> new Recipients(stats)).put(member, member.channelPosition());
                }
                affected.add(member);
            }
            // refresh withdraws the source at its old place and indexes it at the new one, marking
            // receivers around both.
            refresh(member);
        }

        /** The value goes to latches in range, manual sources it covers are cleared, then its own output is reindexed. */
        void latchChanged(RedstoneChannelLatch member, int value) {
            if (!member.isChannelMemberActive()) return;
            ChannelList output = member.transmittedChannels();
            int range = member.transmissionRange();
            if (range < 0 || output.isEmpty()) return;
            // Latches in range take the new value first; then manual entries covered by this
            // latch's output and range are switched off in saved data.
            applyLatch(member.channelPosition(), output, range, value);
            ManualRedstoneData data = ManualRedstoneData.get(world);
            int before = data.entries.size();
            data.apply(member.channelPosition(), output, range, false);
            // Manual sources are re-synced only when the entry count changed.
            if (data.entries.size() != before) syncManual();
            refresh(member);
        }

        void applyLatch(BlockPos pos, ChannelList output, int range, int value) {
            // A set is used so that a target found on several output channels is applied once.
            Set<RedstoneChannelMember> changed = identities();
            for (int i = 0; i < output.size(); i++) {
                Recipients grid = recipients.get(output.get(i));
                if (grid == null) continue;
                for (RedstoneChannelMember target : grid.find(pos, range)) {
                    if (latch(target) && target.isChannelMemberActive()) changed.add(target);
                }
            }
            for (RedstoneChannelMember target : changed) {
                RedstoneChannelLatch control = (RedstoneChannelLatch) target;
                Map<Integer, Integer> levels = new HashMap<>();
                ChannelList list = target.getRedstoneChannels();
                for (int i = 0; i < list.size(); i++) {
                    int channel = list.get(i);
                    // Channels outside the output keep their current level; for target channels
                    // {3, 7}, output {3} and value 15, the levels are {3: 15, 7: latchedLevel(7)}.
                    levels.put(channel, output.contains(channel) ? value : control.latchedLevel(channel));
                }
                control.applyLinkedLevels(levels);
                // Reindexing the target transmits its new latched state to its own receivers.
                refresh(target);
            }
        }

        void manual(BlockPos pos, ChannelList channels, int range, int value) {
            applyLatch(pos, channels, range, value);
            // Latches follow first; then the saved entries are switched, and syncManual mirrors
            // them into the source index.
            ManualRedstoneData.get(world).apply(pos, channels, range, value > 0);
            syncManual();
        }

        /** Brings the source index in line with the saved manual entries. */
        void syncManual() {
            // Entries are matched by identity, so an equal but replaced entry is dropped and
            // indexed again as a new source.
            Set<ManualRedstoneData.Entry> retained = identities();
            retained.addAll(ManualRedstoneData.get(world).entries);
            Iterator<Manual> iterator = stats.manual.iterator();
            while (iterator.hasNext()) {
                Manual source = iterator.next();
                if (retained.contains(source.entry)) continue;
                int channel = source.entry.channel;
                // Receivers are marked before the source leaves the index, while its reach is
                // still known.
                affect(channel, source);
                ChannelSourceIndex<Object, Source> index = sources.get(channel);
                if (index != null) {
                    index.remove(source);
                    if (index.isEmpty()) sources.remove(channel);
                }
                manualSources.remove(source.entry);
                iterator.remove();
            }
            // New entries are indexed and their receivers marked; entries already mirrored are
            // skipped.
            for (ManualRedstoneData.Entry entry : retained) {
                if (manualSources.containsKey(entry)) continue;
                Manual source = new Manual(entry);
                manualSources.put(entry, source);
                stats.manual.add(source);
                sources.computeIfAbsent(entry.channel, unused -> new ChannelSourceIndex<>(stats)).put(source, source);
                affect(entry.channel, source);
            }
        }

        void settle() {
            boolean previousSettling = settling;
            settling = true;
            try {
                int rounds = 0;
                while (!affected.isEmpty() || !pendingClears.isEmpty()) {
                    // Each round copies and clears both queues before calling back, so callbacks
                    // that change channels are handled next round; 10,000 rounds throws instead of
                    // looping forever.
                    if (++rounds > 10_000) throw new IllegalStateException("Channel callbacks did not settle");
                    Set<RedstoneChannelMember> notify = identities();
                    notify.addAll(affected);
                    affected.clear();
                    Set<RedstoneChannelMember> clear = identities();
                    clear.addAll(pendingClears);
                    pendingClears.clear();
                    for (RedstoneChannelMember member : clear) {
                        // Only members still unsubscribed and active are cleared; one that
                        // re-registered in the meantime is delivered normally.
                        if (!subscriptions.containsKey(member) && member.isChannelMemberActive()) {
                            stats.deliveries++;
                            member.setChannelLevel(0);
                        }
                    }
                    for (RedstoneChannelMember member : notify) {
                        // Members that left or went inactive since being queued are skipped.
                        if (subscriptions.containsKey(member) && member.isChannelMemberActive()) deliver(member);
                    }
                }
            } finally {
                settling = previousSettling;
            }
        }

        /** Sends the strongest level over the member's channels when any channel's level changed. */
        void deliver(RedstoneChannelMember member) {
            ChannelList channels = member.getRedstoneChannels();
            int[] old = delivered.get(member);
            // A missing array or a change in channel count forces a delivery even when the levels
            // match.
            boolean changed = old == null || old.length != channels.size();
            if (changed) {
                old = new int[channels.size()];
                delivered.put(member, old);
            }
            int max = 0;
            for (int i = 0; i < channels.size(); i++) {
                int value = at(member.channelPosition(), channels.get(i));
                // Any channel change triggers a send, even if the maximum stays the same; for
                // channels [2, 9] moving from [0, 15] to [4, 15], 15 is sent again.
                if (old[i] != value) changed = true;
                old[i] = value;
                max = Math.max(max, value);
            }
            if (changed) {
                stats.deliveries++;
                member.setChannelLevel(max);
            }
        }
    }
}
