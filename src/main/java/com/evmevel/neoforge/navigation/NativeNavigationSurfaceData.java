/*
 * Per-level saved data holding a navigation surface atlas, filled over time by a scanner that
 * samples map colours around stationary observers. observe queues a scan and puts the level into
 * the shared ACTIVE map. tick spends a time slice of at most 0.5 ms and 64 budget units across
 * active levels, marks data dirty when the atlas revision moves, drops levels whose scanner is
 * done and rotates the order. save and load persist the atlas identity and tiles under a version
 * number.
 */
package com.evmevel.neoforge.navigation;

import com.evmevel.navigation.NavigationSurface;
import com.evmevel.neoforge.navigation.observer.NativeNavigationSources;
import com.evmevel.neoforge.navigation.observer.NativeObserverEntity;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.saveddata.SavedData;

final class NativeNavigationSurfaceData extends SavedData {
    private static final int DATA_VERSION = 1, SURFACE_SLICE_NANOSECONDS = 500_000;
    /**
     * Shared across all levels; insertion order drives the turn-taking in tick.
     */
    private static final Map<ServerLevel, NativeNavigationSurfaceData> ACTIVE = new LinkedHashMap<>();

    private static final Factory<NativeNavigationSurfaceData> FACTORY = new Factory<>(
            NativeNavigationSurfaceData::create, NativeNavigationSurfaceData::load, null);

    /**
     * Indexed by packed colour id * 4 + shade; entries 0 to 3 stay 0, so the empty colour comes
     * out as 0.
     */
    private static final int[] COLORS = new int[256];

    static {
        // Map colours come as ABGR; swap red and blue to get ARGB
        for (int i = 4; i < COLORS.length; i++) {
            int abgr = MapColor.getColorFromPackedId(i);
            // For 0xFF112233 this keeps 0xFF002200, moves 0x11 to the low byte and 0x33 to bits
            // 16..23, giving 0xFF332211.
            COLORS[i] = (abgr & 0xff00ff00) | ((abgr >>> 16) & 0xff) | ((abgr & 0xff) << 16);
        }
    }

    final NavigationSurface.Atlas atlas = new NavigationSurface.Atlas();
    private final NavigationSurface.Scanner scanner = new NavigationSurface.Scanner();
    /**
     * Reused by every sample call for block lookups, and no position in it is kept between calls.
     */
    private final BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();

    private static NativeNavigationSurfaceData create() {
        NativeNavigationSurfaceData data = new NativeNavigationSurfaceData();
        // Marked dirty so a freshly created atlas gets written on the next save.
        data.setDirty();
        return data;
    }

    static NativeNavigationSurfaceData get(ServerLevel world) {
        return world.getDataStorage().computeIfAbsent(FACTORY, "evmevel_navigation_surface");
    }

    void observe(ServerLevel world, NativeNavigationSources.Area area) {
        NativeObserverEntity source = area.stationary();
        // No scan in dimensions with a ceiling, without a stationary observer, or with a radar
        // radius of 0.
        if (world.dimensionType().hasCeiling() || source == null || area.radarRadius() == 0) return;

        scanner.request(area.x(), area.z(), area.radarRadius(), world.getGameTime(),
                () -> {
                    BlockPos pos = source.getBlockPos();
                    LevelChunk chunk = world.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
                    return chunk != null
                            && chunk.getBlockEntity(pos) == source
                            && !source.isRemoved()
                            && !source.inert()
                            && source.formed()
                            && !source.ownsRecovery()
                            && source.scanning();
                });
        // putIfAbsent leaves an already active level at its current place in the rotation.
        ACTIVE.putIfAbsent(world, this);
    }

    static int argb(int color) {
        return COLORS[color];
    }

    static void tick(long navigationDeadline) {
        if (ACTIVE.isEmpty()) return;

        // Uses whichever deadline comes first: the caller's or 0.5 ms from now.
        long deadline = Math.min(navigationDeadline, System.nanoTime() + SURFACE_SLICE_NANOSECONDS);
        int remaining = 64;
        Iterator<Map.Entry<ServerLevel, NativeNavigationSurfaceData>> it = ACTIVE.entrySet().iterator();
        Map.Entry<ServerLevel, NativeNavigationSurfaceData> first = null;

        while (it.hasNext() && remaining > 0 && System.nanoTime() < deadline) {
            Map.Entry<ServerLevel, NativeNavigationSurfaceData> entry = it.next();
            NativeNavigationSurfaceData data = entry.getValue();
            ServerLevel world = entry.getKey();
            long revision = data.atlas.revision();

            // The scanner's return value comes off the budget shared by all levels in this tick.
            remaining -= data.scanner.tick(
                    data.atlas,
                    world.getGameTime(),
                    remaining,
                    deadline,
                    (x, z) -> data.sample(world, x, z));
            // Data is only marked dirty when the atlas revision shows a change.
            if (data.atlas.revision() != revision) data.setDirty();
            // Removing through the iterator avoids a concurrent modification while looping.
            if (!data.scanner.active()) it.remove();
            else if (first == null) first = entry;
        }

        // Rotate the first still-active level to the back so levels take turns
        if (first != null) {
            ServerLevel world = first.getKey();
            // Putting an existing key does not move it in a LinkedHashMap, so it is removed first
            // and then put back at the end.
            ACTIVE.put(world, ACTIVE.remove(world));
        }
    }

    static void unload(ServerLevel world) {
        ACTIVE.remove(world);
    }

    /**
     * Returns a packed colour id * 4 + shade, or 0 when the chunk is not loaded, the colour lookup
     * throws, or nothing coloured lies within 24 blocks below the surface height.
     */
    private int sample(ServerLevel world, int x, int z) {
        LevelChunk chunk = world.getChunkSource().getChunkNow(x >> 4, z >> 4);
        if (chunk == null) return 0;

        int y = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x & 15, z & 15);
        int minimum = world.getMinBuildHeight();
        int floor = Math.max(minimum, y - 24);
        while (y >= floor) {
            probe.set(x, y, z);
            BlockState state = chunk.getBlockState(probe);
            MapColor color;
            try {
                color = state.getMapColor(chunk, probe);
            } catch (RuntimeException unavailable) {
                return 0;
            }

            if (color == MapColor.NONE) y--;
            else {
                int shade = 1;
                if (color == MapColor.WATER || state.getFluidState().is(FluidTags.WATER)) {
                    color = MapColor.WATER;
                    int depth = 0;
                    while (depth < 8 && y - depth > minimum
                            && chunk.getFluidState(probe.set(x, y - depth - 1, z)).is(FluidTags.WATER)) depth++;
                    // Counts up to 8 water blocks below; a depth of 0 or 1 gives shade 2, 2 to 5
                    // gives 1, and 6 or more gives 0.
                    shade = depth < 2 ? 2 : depth > 5 ? 0 : 1;
                } else if ((z & 15) != 0) {
                    int slope = y - chunk.getHeight(Heightmap.Types.WORLD_SURFACE, x & 15, (z - 1) & 15);
                    // A rise of more than 1 gives shade 2, a drop gives 0, and a rise of 0 or 1
                    // gives 1.
                    shade = slope > 1 ? 2 : slope < 0 ? 0 : 1;
                }
                // For colour id 12 with shade 2 this yields 50.
                return color.id * 4 + shade;
            }
        }
        return 0;
    }

    private static NativeNavigationSurfaceData load(CompoundTag root, HolderLookup.Provider registries) {
        NativeNavigationSurfaceData data = new NativeNavigationSurfaceData();
        // Data with another version comes back as a fresh atlas and is not marked dirty.
        if (root.getInt("Version") != DATA_VERSION) return data;

        if (root.contains("AtlasMost", Tag.TAG_LONG) && root.contains("AtlasLeast", Tag.TAG_LONG)) {
            data.atlas.setIdentity(new UUID(root.getLong("AtlasMost"), root.getLong("AtlasLeast")));
        }
        data.atlas.restore(root.getByteArray("Tiles"));
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag root, HolderLookup.Provider registries) {
        root.putInt("Version", DATA_VERSION);
        root.putLong("AtlasMost", atlas.identity().getMostSignificantBits());
        root.putLong("AtlasLeast", atlas.identity().getLeastSignificantBits());
        root.putByteArray("Tiles", atlas.serialize());
        return root;
    }
}
