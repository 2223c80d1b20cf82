/*
 * Reports the observer cores on native vehicles as navigation sources to a Visitor for a queried
 * area. Ground vehicles come from an ordinary entity query. High-flight vehicles are kept per
 * level in 256-block buckets keyed by their route position; updateCruise and removeCruise maintain
 * these buckets, and unload discards them. build turns captured observer core and part cells into
 * Receiver records after checking that every frame is complete, and Receiver.sample sets the radar
 * request that visitCraft later reads. worldPoint places a core in the world and moves high-flight
 * vehicles to their route and flight altitude.
 */
package com.evmevel.neoforge.vehicle;

import com.evmevel.machines.CoreLayout;
import com.evmevel.navigation.NavigationRange;
import com.evmevel.navigation.ObserverPower;
import com.evmevel.navigation.ObserverScale;
import com.evmevel.neoforge.navigation.observer.NativeObserverCoreBlock;
import com.evmevel.neoforge.navigation.observer.NativeObserverDesigns;
import com.evmevel.neoforge.navigation.observer.NativeObserverEntity;
import com.evmevel.neoforge.navigation.observer.NativeObserverPartBlock;
import com.evmevel.neoforge.navigation.observer.NativeObserverTransactions;
import com.evmevel.neoforge.transfer.NativeConstructorFrame;
import com.evmevel.neoforge.transfer.NativeRawCell;
import com.evmevel.redstone.ChannelList;
import com.evmevel.world.SpatialBuckets;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;

/** Moving native observers and schema-checked channel reception. */
@EventBusSubscriber(modid = "evmevel")
public final class NativeVehicleObservers {
    /**
     * Edge length in blocks of one cruise bucket on x and z. Keys pack the bucket indices with
     * ChunkPos.asLong, so they are not chunk coordinates.
     */
    private static final int CRUISE_BUCKET_SIZE = 256;
    /**
     * Padding of about 109.6 blocks added to each x and z side of the query area when choosing
     * buckets. This reaches vehicles whose route point lies outside the area; visitCraft then
     * tests their cores against the area itself.
     */
    private static final double CORE_REACH = Math.sqrt(3.0) * 63 + 0.5;
    /**
     * Cruise index per level, compared by identity. A level's entry is created on the first update
     * and dropped when its last member is removed or the level unloads.
     */
    private static final Map<ServerLevel, CruiseEntries> CRUISE = new IdentityHashMap<>();

    private NativeVehicleObservers() {
    }

    /**
     * Ground vehicles are visited without an area test on their cores, while high-flight vehicles
     * come only from buckets and are filtered by core position. Example: an area with x from 0 to
     * 100 pads to -109.6 and 209.6, which gives buckets -1 and 0.
     */
    public static void visit(ServerLevel level, AABB area, boolean powered, Visitor visitor) {
        for (NativeGroundVehicle craft : level.getEntitiesOfClass(NativeGroundVehicle.class, area)) {
            // High-flight vehicles are skipped here and handled through the cruise buckets below.
            if (craft.highFlight()) {
                continue;
            }
            visitCraft(craft, null, powered, visitor);
        }
        CruiseEntries entries = CRUISE.get(level);
        if (entries == null) {
            return;
        }
        int x0 = bucket(area.minX - CORE_REACH);
        int x1 = bucket(area.maxX + CORE_REACH);
        int z0 = bucket(area.minZ - CORE_REACH);
        int z1 = bucket(area.maxZ + CORE_REACH);
        // When SpatialBuckets.excessive judges the padded bucket span too large, the whole cruise
        // pass is skipped and only ground vehicles have been reported.
        if (SpatialBuckets.excessive(x0, 0, z0, x1, 0, z1)) {
            return;
        }
        for (long x = x0; x <= x1; x++) {
            for (long z = z0; z <= z1; z++) {
                long key = ChunkPos.asLong((int) x, (int) z);
                CruiseBucket bucket = entries.buckets.get(key);
                if (bucket == null) {
                    continue;
                }
                // The snapshot may still list a vehicle that has left this bucket or the level.
                // Each entry is therefore rechecked: it must still be in high flight, be live, and
                // be recorded under this exact key.
                for (NativeGroundVehicle craft : bucket.snapshot()) {
                    if (craft.highFlight() && craft.isAddedToLevel() && !craft.isRemoved()
                            && Objects.equals(entries.members.get(craft), key)) {
                        visitCraft(craft, area, powered, visitor);
                    }
                }
            }
        }
    }

    /**
     * geography is null for ground vehicles. For high-flight ones, only cores whose world point
     * lies inside it are reported.
     */
    private static void visitCraft(NativeGroundVehicle craft, AABB geography, boolean powered, Visitor visitor) {
        NativeVehicleResources resources = craft.resources();
        if (resources == null || !craft.admitted() || NativeVehicleTransfer.escrowed(craft)) {
            return;
        }
        long now = craft.level().getGameTime();
        for (Receiver observer : resources.observers()) {
            // Only observers whose power state at the current game time matches the requested one
            // are reported, so powered and unpowered sources come from separate calls.
            if (observer.power.powered(now) != powered) {
                continue;
            }
            Vec3 center = worldPoint(craft, observer.core);
            if (geography != null && !geography.contains(center)) {
                continue;
            }
            int radius = NavigationRange.radius(
                    observer.design.maximum(),
                    center.y,
                    ObserverScale.linearScale(observer.design.id(), observer.design.width()));
            int radar = NavigationRange.radarRadius(observer.design.id());
            // The radar request radius is nonzero only on a powered pass, and only for a receiver
            // whose last sample set requested.
            visitor.source(
                    center,
                    radius,
                    observer.channels,
                    observer.range,
                    powered && observer.requested ? radar : 0,
                    radar == 128);
        }
    }

    /**
     * Re-buckets a high-flight vehicle by its route x and z. A vehicle that does not qualify
     * returns without touching its existing entry; entries leave the index only through
     * removeCruise or level unload.
     */
    static void updateCruise(NativeGroundVehicle craft) {
        if (!(craft.level() instanceof ServerLevel level)
                || !craft.isAddedToLevel()
                || !craft.highFlight()
                || !craft.admitted()
                || craft.resources().observers().isEmpty()) {
            return;
        }
        long key = ChunkPos.asLong(bucket(craft.routeX()), bucket(craft.routeZ()));
        CruiseEntries entries = CRUISE.computeIfAbsent(level, ignored -> new CruiseEntries());
        Long previous = entries.members.get(craft);
        // An unchanged bucket needs no work, and the cached snapshot stays valid.
        if (Objects.equals(previous, key)) {
            return;
        }
        if (previous != null) {
            entries.remove(craft, previous);
        }
        entries.members.put(craft, key);
        CruiseBucket bucket = entries.buckets.computeIfAbsent(key, ignored -> new CruiseBucket());
        bucket.craft.add(craft);
        // Clears the cached snapshot so the next visit copies a set that includes this vehicle.
        bucket.snapshot = null;
    }

    static void removeCruise(NativeGroundVehicle craft) {
        if (!(craft.level() instanceof ServerLevel level)) {
            return;
        }
        CruiseEntries entries = CRUISE.get(level);
        if (entries == null) {
            return;
        }
        Long key = entries.members.remove(craft);
        if (key != null) {
            entries.remove(craft, key);
        }
        // Dropping the empty per-level entry lets visit return early for levels with no cruising
        // vehicles.
        if (entries.members.isEmpty()) {
            CRUISE.remove(level);
        }
    }

    /**
     * Floors rather than truncates, so negative coordinates fall into negative buckets: -1 maps to
     * -1, 255 to 0 and 256 to 1.
     */
    private static int bucket(double coordinate) {
        return Mth.floor(coordinate / CRUISE_BUCKET_SIZE);
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            CRUISE.remove(level);
        }
    }

    @FunctionalInterface
    public interface Visitor {
        void source(
                Vec3 center,
                int radius,
                ChannelList channels,
                int range,
                int request,
                boolean wideRadar);
    }

    /**
     * Keeps members and buckets in step: a vehicle sits in a bucket's set exactly when members
     * maps it to that bucket's key.
     */
    private static final class CruiseEntries {
        final Map<NativeGroundVehicle, Long> members = new IdentityHashMap<>();
        final Long2ObjectOpenHashMap<CruiseBucket> buckets = new Long2ObjectOpenHashMap<>();

        /**
         * Precondition: key is the vehicle's recorded bucket, so the bucket exists. Empty buckets
         * are removed, so only occupied keys stay in the map.
         */
        void remove(NativeGroundVehicle craft, long key) {
            CruiseBucket bucket = buckets.get(key);
            bucket.craft.remove(craft);
            bucket.snapshot = null;
            if (bucket.craft.isEmpty()) {
                buckets.remove(key);
            }
        }
    }

    private static final class CruiseBucket {
        final Set<NativeGroundVehicle> craft = Collections.newSetFromMap(new IdentityHashMap<>());
        List<NativeGroundVehicle> snapshot;

        /**
         * Immutable copy built lazily and reused until the set changes, so visit iterates a fixed
         * list even while membership changes.
         */
        List<NativeGroundVehicle> snapshot() {
            if (snapshot == null) {
                snapshot = List.copyOf(craft);
            }
            return snapshot;
        }
    }

    /** Return true for an observer core or one of its part blocks. */
    static boolean block(BlockState state) {
        return state.getBlock() instanceof NativeObserverCoreBlock
                || state.getBlock() instanceof NativeObserverPartBlock;
    }

    /**
     * Build receivers from the formed observer cores among the captured cells.
     * Every captured part must belong to the frame of one formed core.
     */
    static List<Receiver> build(Collection<NativeRawCell> cells, Map<BlockPos, NativeRawCell> hull) {
        // Part positions are gathered first so each core can claim its parts whatever order the
        // cells arrive in. A claimed part is removed from the set, so a part reached from two
        // cores fails for the second.
        List<Receiver> result = new ArrayList<>();
        Set<BlockPos> parts = new HashSet<>();
        Set<UUID> owners = new HashSet<>();
        for (NativeRawCell cell : cells) {
            if (cell.state.getBlock() instanceof NativeObserverPartBlock) {
                parts.add(cell.pos);
            }
        }
        for (NativeRawCell cell : cells) {
            if (!(cell.state.getBlock() instanceof NativeObserverCoreBlock block)) {
                continue;
            }
            CompoundTag saved = cell.tile();
            // Every core must be formed and carry its owner key, constructor corner, inversion
            // flag and transmitted channels with the right tag types. A missing or mistyped tag
            // aborts the whole build.
            if (!cell.state.getValue(NativeObserverCoreBlock.FORMED)
                    || !saved.hasUUID("ObserverKey")
                    || !saved.contains("ConstructorCoreX", Tag.TAG_INT)
                    || !saved.contains("ConstructorCoreZ", Tag.TAG_INT)
                    || !saved.contains("ObserverInverted", Tag.TAG_BYTE)
                    || !saved.contains("TransmittedChannels", Tag.TAG_INT_ARRAY)) {
                throw new IllegalArgumentException("Vehicle observer must be a complete formed native frame");
            }
            UUID owner = saved.getUUID("ObserverKey");
            // Two cores with the same owner key are rejected.
            if (!owners.add(owner)) {
                throw new IllegalArgumentException("Duplicate vehicle observer owner");
            }
            NativeObserverDesigns.Design design = NativeObserverDesigns
                    .scaled(block.design.id(), saved.getInt("ObserverWidth"));
            CoreLayout layout = new CoreLayout(
                    design.width(),
                    design.height(),
                    design.depth(),
                    cell.state.getValue(NativeObserverCoreBlock.FACING).get3DDataValue(),
                    saved.getInt("ConstructorCoreX"),
                    saved.getInt("ConstructorCoreZ"));
            if (!layout.canonicalCorner()) {
                throw new IllegalArgumentException("Unknown vehicle observer corner");
            }
            boolean inverted = saved.getBoolean("ObserverInverted");
            boolean localSignal = false;
            List<BlockPos> frame = new ArrayList<>();
            for (int x = 0; x < layout.width; x++) {
                for (int y = 0; y < layout.height; y++) {
                    for (int z = 0; z < layout.depth; z++) {
                        // Every layout cell other than the core must be an unclaimed captured part
                        // in the hull. It must be tied to this owner with the matching offset back
                        // to the core, and be valid for its frame or non-frame role.
                        BlockPos pos = member(cell.pos, layout, inverted, x, y, z);
                        if (!pos.equals(cell.pos)) {
                            NativeRawCell part = hull.get(pos);
                            if (!parts.remove(pos) || part == null) {
                                throw new IllegalArgumentException("Vehicle observer frame is incomplete");
                            }
                            CompoundTag raw = part.tile();
                            NativeObserverTransactions.requirePart(
                                    raw,
                                    cell.pos.subtract(pos),
                                    owner);
                            NativeConstructorFrame.validatePart(raw, layout.frame(x, y, z));
                        }
                        if (layout.frame(x, y, z)) {
                            frame.add(pos);
                            // localSignal becomes true once any frame cell touches a captured
                            // redstone block on any of its six sides; later cells skip the
                            // neighbour scan.
                            if (!localSignal) {
                                for (Direction side : Direction.values()) {
                                    NativeRawCell adjacent = hull.get(pos.relative(side));
                                    if (adjacent != null && adjacent.state.is(Blocks.REDSTONE_BLOCK)) {
                                        localSignal = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            int range = saved.getInt("TransmissionRange");
            if (!NativeObserverEntity.validRange(range)) {
                throw new IllegalArgumentException("Invalid vehicle observer transmission range");
            }
            // The inlet is the centre column of the lowest layer. For a height of 3 it sits at the
            // core's level when upright and two blocks below when inverted.
            BlockPos inlet = member(
                    cell.pos,
                    layout,
                    inverted,
                    layout.width / 2,
                    inverted ? layout.height - 1 : 0,
                    layout.depth / 2);
            ChannelList transmission = ChannelList.of(saved.getIntArray("TransmittedChannels"));
            // Radar is on unless a stored ObserverRadar flag turns it off. The frame list is
            // copied into an unmodifiable list.
            result.add(new Receiver(
                    cell.pos,
                    inlet,
                    design,
                    transmission,
                    NativeObserverEntity.decodeReceiving(saved, transmission),
                    range,
                    !saved.contains("ObserverRadar") || saved.getBoolean("ObserverRadar"),
                    saved.getBoolean("ObserverRedstone"),
                    localSignal,
                    List.copyOf(frame)));
        }
        // A part left unclaimed belongs to no captured formed core, so the capture is rejected.
        if (!parts.isEmpty()) {
            throw new IllegalArgumentException("Capture every observer part with its own formed native core");
        }
        return List.copyOf(result);
    }

    /**
     * High-flight vehicles are placed at their route x and z and flight altitude instead of the
     * entity position. With the entity at x 10 and route x 500, every point moves by 490 on x.
     */
    static Vec3 worldPoint(NativeGroundVehicle craft, BlockPos local) {
        Vec3 point = craft.toWorld(local);
        return craft.highFlight()
                ? point.add(
                craft.routeX() - craft.getX(),
                craft.flightAltitude() - craft.getY(),
                craft.routeZ() - craft.getZ())
                : point;
    }

    /** Position of a layout cell relative to the core; inverted frames extend downward. */
    private static BlockPos member(BlockPos core, CoreLayout layout, boolean inverted, int x, int y, int z) {
        return core.offset(layout.x(x, z), inverted ? -y : y, layout.z(x, z));
    }

    /**
     * Built by build once per observer core. Afterwards only power and requested change: sample
     * sets requested and visitCraft reads it.
     */
    static final class Receiver {
        final BlockPos core;
        final BlockPos inlet;
        final NativeObserverDesigns.Design design;
        final ChannelList channels;
        final ChannelList receiving;
        final int range;
        final boolean radar;
        final boolean gated;
        final boolean localSignal;
        final List<BlockPos> frame;
        final ObserverPower power = new ObserverPower();
        boolean requested;

        Receiver(BlockPos core,
                 BlockPos inlet,
                 NativeObserverDesigns.Design design,
                 ChannelList channels,
                 ChannelList receiving,
                 int range,
                 boolean radar,
                 boolean gated,
                 boolean localSignal,
                 List<BlockPos> frame) {
            this.core = core;
            this.inlet = inlet;
            this.design = design;
            this.channels = channels;
            this.receiving = receiving;
            this.range = range;
            this.radar = radar;
            this.gated = gated;
            this.localSignal = localSignal;
            this.frame = frame;
        }

        void sample(NativeGroundVehicle craft, NativeVehicleResources resources) {
            // A radar is requested when it is ungated, when a redstone block touches its frame, or
            // when its receiving channels carry a positive level at the core.
            requested = radar && (!gated
                    || localSignal
                    || resources.channelLevel(craft, core, receiving) > 0);
            // Otherwise a vehicle with local outputs can still request the radar through any
            // positive local level on a frame cell. Without radar the flag stays false.
            if (requested || !radar || !resources.hasLocalOutputs()) {
                return;
            }
            for (BlockPos cell : frame) {
                if (resources.localLevel(cell) > 0) {
                    requested = true;
                    return;
                }
            }
        }
    }
}
