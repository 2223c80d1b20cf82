/*
 * Keeps a per-world index of server-side observer tiles that register, remove and unload maintain.
 * On request it builds Area lists for observers whose transmitted channels overlap a display's
 * channels and whose transmission range reaches the display. Observers come from indexed
 * stationary tiles, un-materialized arm payloads and vehicles handled by NavigationVehicle. All
 * positions go through NavigationVehicle.mapPoint, so tiles in vehicle worlds or carried by arms
 * share the display's map coordinates. noPower runs the same search twice with opposite power
 * filters.
 */
package com.evmevel.navigation;

import com.evmevel.gear.GearGeometry;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleWorld;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;

/**
 * Collects the coverage areas of navigation observers that transmit on the
 * channels a display listens to: stationary tiles, arm payloads and vehicles.
 */
public final class NavigationSources {
    private NavigationSources() {
    }

    /** Coverage area of one observer. */
    public static final class Area {
        /**
         * Map coordinates floored from the observer's mapped position.
         */
        public final int x;
        public final int z;
        public final int radius, radarRadius;
        /** Set only for a stationary tile. */
        final TileEntityConstructor stationary;
        /** True for an antenna radar. */
        final boolean sentinel;

        /**
         * Public areas carry no radar, no stationary tile and no sentinel flag.
         */
        public Area(int x, int z, int radius) {
            this(x, z, radius, 0, null, false);
        }

        Area(int x, int z, int radius, int radarRadius,
             TileEntityConstructor stationary, boolean sentinel) {
            this.x = x;
            this.z = z;
            this.radius = radius;
            this.radarRadius = radarRadius;
            this.stationary = stationary;
            this.sentinel = sentinel;
        }

        public boolean contains(int px, int pz) {
            return NavigationMap.covers(px, pz, x, z, radius);
        }
    }

    /**
     * Observer radius of the tile; zero when it has no core or layout or is
     * not an antenna or dish.
     */
    public static int radius(TileEntityConstructor tile) {
        // Only the two standalone designs get a base. Any other design gets 0, which
        // NavigationRange.radius turns into a zero radius. The mapped y position acts as the
        // height.
        if (tile.core() == null || tile.layout() == null) return 0;
        String id = tile.core().design;
        int base = id.equals("standalone_antenna")
                ? NavigationRange.SENTINEL_BASE
                : id.equals("standalone_dish")
                ? NavigationRange.SURVEY_BASE : 0;
        return NavigationRange.radius(base, position(tile).field_72448_b, tile.observerScale());
    }

    /** Map position of a ground tile, a vehicle-bound tile, or a tile carried by an arm. */
    public static Vec3d position(TileEntityConstructor tile) {
        // A tile in a VehicleWorld with a navigation arm is checked first. Next, an arm payload
        // that is not materialized moves the block centre by the arm's progress and offsets it by
        // the arm's position. Otherwise the tile's own block centre is used.
        GearTileEntity arm = tile.carriedArm;
        BlockPos p = tile.func_174877_v();
        if (tile.func_145831_w() instanceof VehicleWorld
                && ((VehicleWorld) tile.func_145831_w()).navigationArm != null) {
            return NavigationVehicle.mapPoint(tile.func_145831_w(),
                    new Vec3d(p.func_177958_n() + 0.5, p.func_177956_o(),
                            p.func_177952_p() + 0.5), p);
        }
        return arm != null && arm.payload() != null
                && !arm.payload().materialized()
                ? NavigationVehicle.mapPoint(arm.func_145831_w(), arm.payload().transform(arm,
                arm.progress(), p.func_177958_n() + 0.5, p.func_177956_o(),
                p.func_177952_p() + 0.5).func_178787_e(new Vec3d(
                arm.func_174877_v())), arm.func_174877_v())
                : NavigationVehicle.mapPoint(tile.func_145831_w(),
                new Vec3d(p.func_177958_n() + 0.5, p.func_177956_o(),
                        p.func_177952_p() + 0.5), p);
    }

    /** Server-side observer tiles, indexed per world. */
    private static final Map<World, List<TileEntityConstructor>> INDEX =
            new WeakHashMap<>();

    /**
     * Client worlds (field_72995_K) and tiles with no observer radius are never indexed. The
     * contains check prevents duplicate entries. The WeakHashMap does not keep a world alive, and
     * unload drops its list explicitly.
     */
    public static void register(TileEntityConstructor tile) {
        if (tile.func_145831_w() == null || tile.func_145831_w().field_72995_K
                || radius(tile) <= 0) {
            return;
        }
        List<TileEntityConstructor> list =
                INDEX.computeIfAbsent(tile.func_145831_w(), w -> new ArrayList<>());
        if (!list.contains(tile)) {
            list.add(tile);
        }
    }

    public static void remove(TileEntityConstructor tile) {
        List<TileEntityConstructor> list = INDEX.get(tile.func_145831_w());
        if (list != null) {
            list.remove(tile);
        }
    }

    public static void unload(World world) {
        INDEX.remove(world);
    }

    public static List<Area> matching(World world, BlockPos display,
                                      ChannelList channels) {
        return matching(world, display, channels, true);
    }

    /** @return true when only unpowered observers match the channels. */
    public static boolean noPower(World world, BlockPos display,
                                  ChannelList channels) {
        // True only when at least one unpowered observer matches and no powered observer matches.
        return !matching(world, display, channels, false).isEmpty()
                && matching(world, display, channels, true).isEmpty();
    }

    private static List<Area> matching(World world, BlockPos display,
                                       ChannelList channels,
                                       boolean powered) {
        List<Area> areas = new ArrayList<>();
        // With no channels nothing can match, so the empty list returns before any world lookup.
        if (channels.isEmpty()) return areas;
        // The receiver point and the own craft are taken from the display's world before world is
        // replaced by the physical world used for the lookups below.
        Vec3d receiver = NavigationVehicle.mapPoint(world, new Vec3d(display.func_177958_n() + 0.5,
                display.func_177956_o(), display.func_177952_p() + 0.5), display);
        EntityGroundVehicle own = NavigationVehicle.craft(world);
        world = NavigationVehicle.physicalWorld(world);
        List<TileEntityConstructor> list = INDEX.get(world);
        if (list != null) for (TileEntityConstructor tile : list) {
            // Index entries count only while the tile is still valid, its block is loaded and the
            // world still holds this same tile at its position, so stale entries add nothing.
            if (!tile.func_145837_r() && world.func_175668_a(tile.func_174877_v(), false)
                    && world.func_175625_s(tile.func_174877_v()) == tile
                    && tile.formed()) {
                // The tile is passed as its own stationary reference; arm and vehicle observers
                // get null instead.
                append(areas, tile, receiver, channels, tile, powered);
            }
        }
        for (GearTileEntity arm : GearGeometry.roots(world)) {
            if (!arm.func_145837_r() && arm.isOperational()
                    && world.func_175668_a(arm.func_174877_v(), false)
                    && world.func_175625_s(arm.func_174877_v()) == arm
                    && arm.payload() != null && !arm.payload().materialized()
                    && !arm.hasFailedArmSnapshot()) {
                // Marks where this arm's entries begin so a failure can roll back only its own
                // results.
                int first = areas.size();
                try {
                    for (TileEntityConstructor tile : arm.payload().navigationObservers(arm)) {
                        if (tile.formed()) append(areas, tile, receiver, channels, powered);
                    }
                } catch (RuntimeException | LinkageError unavailable) {
                    // Drop this arm's partial results and quarantine its payload.
                    areas.subList(first, areas.size()).clear();
                    arm.quarantinePayload();
                }
            }
        }
        // The own craft is searched first, and the loop skips it so its observers are not added
        // twice.
        if (own != null) NavigationVehicle.observers(areas, own, receiver, channels, powered);
        for (EntityGroundVehicle craft : NavigationVehicle.vehicles(world)) {
            if (craft != own) NavigationVehicle.observers(areas, craft, receiver, channels, powered);
        }
        return areas;
    }

    static void append(List<Area> areas, TileEntityConstructor tile, Vec3d display,
                       ChannelList channels, boolean powered) {
        append(areas, tile, display, channels, null, powered);
    }

    private static void append(List<Area> areas, TileEntityConstructor tile, Vec3d display,
                               ChannelList channels, TileEntityConstructor stationary,
                               boolean powered) {
        // Only observers whose power state equals the requested flag are considered.
        if (tile.observerPowered() != powered) return;
        int radius = radius(tile), range = tile.transmissionRange();
        Vec3d p = position(tile);
        // Distance is compared squared against the transmission range. A negative range or zero
        // radius never matches, and range 0 matches only the display's exact position.
        if (radius == 0 || range < 0 || p.func_72436_e(display) > (double) range * range) return;
        // The radar ring is reported only while the tile is scanning; it is nonzero only for the
        // two standalone designs.
        int radar = NavigationRange.radarRadius(tile.core().design);
        boolean sentinel = radar == NavigationRange.SENTINEL_RADAR_RADIUS;
        ChannelList source = tile.transmittedChannels();
        // The loop stops at the first shared channel, so each tile adds at most one Area.
        for (int channel : channels.toArray()) if (source.contains(channel)) {
            areas.add(new Area(MathHelper.func_76128_c(p.field_72450_a),
                    MathHelper.func_76128_c(p.field_72449_c), radius,
                    tile.observerScanning() ? radar : 0, stationary, sentinel));
            return;
        }
    }

    public static boolean contains(List<Area> areas, int x, int z) {
        // Returns true as soon as any area covers the point; an empty list gives false.
        for (Area area : areas) if (area.contains(x, z)) return true;
        return false;
    }
}
