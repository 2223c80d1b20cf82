/*
 * Builds and caches the boxes and VoxelShape of a track for a given style, facing and appearance
 * key. TrackMeshPolicy chooses model parts, each part's boxes are loaded and turned by its quarter
 * turns, and the result is merged into one shape. The cache is an access-ordered LinkedHashMap
 * capped at 1024 entries and 4 MiB of estimated size, evicting least recently used entries. All
 * cache access goes through the synchronized entry method.
 */
package com.evmevel.neoforge.gear.track;

import com.evmevel.gear.track.core.TrackMeshPolicy;
import com.evmevel.gear.track.core.TrackTopology;
import com.evmevel.neoforge.gear.NativeGearBlock;
import com.evmevel.neoforge.gear.NativeGearGeometry;
import com.evmevel.neoforge.geometry.ExactVoxelShapes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeSet;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class NativeTrackGeometry {
    private record Key(int style, int facing, int appearance) {
    }

    private record Entry(List<AABB> boxes, VoxelShape shape, int bytes) {
    }

    private static final int MAX_ENTRIES = 1024;
    private static final int MAX_TOTAL_BYTES = 4 * 1024 * 1024;
    /**
     * Access order true makes get move an entry to the end, so the iterator's first entry is the
     * least recently used.
     */
    private static final LinkedHashMap<Key, Entry> CACHE = new LinkedHashMap<>(64, 0.75F, true);
    /**
     * Sum of the estimated bytes of cached entries, guarded by the class lock.
     */
    private static int retained;

    private static synchronized Entry entry(int style, int facing, int appearance) {
        var key = new Key(style, facing, appearance);
        var found = CACHE.get(key);
        if (found != null) {
            return found;
        }

        var values = new ArrayList<AABB>();
        // Facing is shifted by two quarter turns before emitting parts, e.g. 0 becomes 2 and 3
        // becomes 1.
        TrackMeshPolicy.emit(TrackTopology.Style.values()[style], Math.floorMod(facing + 2, 4), appearance, part -> {
            var path = "evmevel:block/track/" + part.name;
            for (var raw : NativeGearGeometry.model(path, false)) {
                values.add(NativeGearGeometry.yaw(raw, part.quarterTurns));
            }
        });

        var shape = ExactVoxelShapes.boxes(values);
        var xs = new TreeSet<Double>();
        var ys = new TreeSet<Double>();
        var zs = new TreeSet<Double>();
        for (var box : values) {
            xs.add(box.minX);
            xs.add(box.maxX);
            ys.add(box.minY);
            ys.add(box.maxY);
            zs.add(box.minZ);
            zs.add(box.maxZ);
        }

        // Rough memory estimate of the cached boxes and voxel shape
        var cells = (long) Math.max(0, xs.size() - 1) * Math.max(0, ys.size() - 1) * Math.max(0, zs.size() - 1);
        // Cells counts grid intervals between distinct coordinates; one box gives 2 values per
        // axis, so 512 + 96 + 96 + 1 = 705 bytes. toIntExact throws if the estimate exceeds int
        // range.
        var bytes = Math.toIntExact(512L + values.size() * 96L + (xs.size() + ys.size() + zs.size()) * 16L
                + ((cells + 7L) / 8L));
        found = new Entry(List.copyOf(values), shape, bytes);
        // Evicts least recently used entries until the entry count and byte total leave room; an
        // entry whose own estimate exceeds the limit is returned without being cached.
        while (!CACHE.isEmpty() && (CACHE.size() >= MAX_ENTRIES || retained + bytes > MAX_TOTAL_BYTES)) {
            var it = CACHE.entrySet().iterator();
            var old = it.next();
            retained -= old.getValue().bytes;
            it.remove();
        }
        if (bytes <= MAX_TOTAL_BYTES) {
            CACHE.put(key, found);
            retained += bytes;
        }
        return found;
    }

    public static List<AABB> boxes(int style, int facing, int appearance) {
        return entry(style, facing, appearance).boxes;
    }

    public static List<AABB> boxes(NativeTrackEntity tile, boolean onArm) {
        // On an arm the appearance's onArm variant key is used instead of its own key.
        var key = onArm ? tile.appearance().onArm().key() : tile.appearance().key();
        return entry(tile.style().ordinal(), tile.getBlockState().getValue(NativeGearBlock.FACING).get2DDataValue(),
                key).boxes;
    }

    /**
     * The shape always uses the plain appearance key, never the onArm variant.
     */
    public static VoxelShape shape(NativeTrackEntity tile) {
        return entry(tile.style().ordinal(), tile.getBlockState().getValue(NativeGearBlock.FACING).get2DDataValue(),
                tile.appearance().key()).shape;
    }

    private NativeTrackGeometry() {
    }
}
