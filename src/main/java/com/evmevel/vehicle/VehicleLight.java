/*
 * Computes block light within a vehicle's own structure and caches the result as a grid of levels.
 * at() rescans light sources (emission capped at 15) and opacities above 1 whenever invalidate()
 * was called or the propulsion appearance changed. It rebuilds the grid only if either map differs
 * from before. build floods light breadth-first from every source through a box extending 14
 * blocks around each one. Positions outside that box read 0.
 */
package com.evmevel.vehicle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;

/** Block-light solver for the structure of a vehicle. */
final class VehicleLight {
    private final VehicleWorld world;
    private Map<BlockPos, Integer> sources = Collections.emptyMap();
    private Map<BlockPos, Integer> opacity = Collections.emptyMap();
    /**
     * The last propulsion appearance seen; a different value forces a rescan even when not marked
     * dirty.
     */
    private int appearance = Integer.MIN_VALUE;
    /**
     * Origin and size of the cached grid. Cell (x, y, z) relative to the origin is stored at
     * (y*depth+z)*width+x.
     */
    private int minX, minY, minZ, width, height, depth;
    private byte[] levels = {};
    private boolean dirty = true;

    VehicleLight(VehicleWorld world) { this.world = world; }

    void invalidate() { dirty = true; }

    /**
     * Calls at() first so the returned view reflects the current structure.
     */
    Map<BlockPos, Integer> sources() { at(BlockPos.field_177992_a); return Collections.unmodifiableMap(sources); }

    int at(BlockPos pos) {
        int appearance = world.propulsionAppearance();
        if (dirty || this.appearance != appearance) {
            dirty = false;
            this.appearance = appearance;
            Map<BlockPos, Integer> updated = new HashMap<>();
            Map<BlockPos, Integer> updatedOpacity = new HashMap<>();
            for (VehicleStructure.Cell cell : world.structure.cells) {
                int emitted = world.func_180495_p(cell.pos).getLightValue(world, cell.pos);
                if (emitted > 0) updated.put(cell.pos, Math.min(15, emitted));
                int blocking = world.func_180495_p(cell.pos).getLightOpacity(world, cell.pos);
                // Opacity 0 and 1 are left out because propagation treats a missing entry as cost
                // 1.
                if (blocking > 1) updatedOpacity.put(cell.pos, blocking);
            }
            // The scan repeats whenever dirty, but the costly flood runs only on an actual change.
            if (!sources.equals(updated) || !opacity.equals(updatedOpacity)) {
                sources = updated;
                opacity = updatedOpacity;
                build();
            }
        }
        int x = pos.func_177958_n() - minX;
        int y = pos.func_177956_o() - minY;
        int z = pos.func_177952_p() - minZ;
        // The low four bits hold the level. For example, with width 29 and depth 29, relative (2,
        // 1, 3) reads index (1*29+3)*29+2 = 930.
        return x < 0 || y < 0 || z < 0 || x >= width || y >= height || z >= depth ? 0
                : levels[(y * depth + z) * width + x] & 15;
    }

    private void build() {
        if (sources.isEmpty()) {
            levels = new byte[0];
            width = height = depth = 0;
            return;
        }
        int minimumX = Integer.MAX_VALUE, minimumY = minimumX, minimumZ = minimumX;
        int maximumX = Integer.MIN_VALUE, maximumY = maximumX, maximumZ = maximumX;
        for (BlockPos source : sources.keySet()) {
            // A 14-block margin covers any reach: a level-15 source loses at least 1 per step, so
            // it lights at most 14 blocks away.
            minimumX = Math.min(minimumX, source.func_177958_n() - 14);
            minimumY = Math.min(minimumY, source.func_177956_o() - 14);
            minimumZ = Math.min(minimumZ, source.func_177952_p() - 14);
            maximumX = Math.max(maximumX, source.func_177958_n() + 14);
            maximumY = Math.max(maximumY, source.func_177956_o() + 14);
            maximumZ = Math.max(maximumZ, source.func_177952_p() + 14);
        }
        minX = minimumX;
        minY = minimumY;
        minZ = minimumZ;
        width = maximumX - minX + 1;
        height = maximumY - minY + 1;
        depth = maximumZ - minZ + 1;
        long volume = (long) width * height * depth;
        // Each axis may span 92 blocks, or 156 for display-only structures; a larger box throws
        // rather than allocating.
        int maximumAxis = (world.structure.displayOnly ? 128 : 64) + 28;
        if (width <= 0 || height <= 0 || depth <= 0 || width > maximumAxis || height > maximumAxis || depth > maximumAxis
                || volume > (long) maximumAxis * maximumAxis * maximumAxis)
            throw new IllegalArgumentException("Vehicle light bounds exceed snapshot limit");
        levels = new byte[(int) volume];
        // Ring buffer as large as the grid. The queued bit keeps each cell in it at most once at a
        // time, so it cannot overflow.
        int[] queue = new int[levels.length];
        int head = 0;
        int tail = 0;
        int size = 0;
        // The high bit marks cells that are currently queued.
        for (Map.Entry<BlockPos, Integer> source : sources.entrySet()) {
            BlockPos pos = source.getKey();
            int index = ((pos.func_177956_o() - minY) * depth + pos.func_177952_p() - minZ) * width
                    + pos.func_177958_n() - minX;
            levels[index] = (byte) (source.getValue() | 0x80);
            queue[tail] = index;
            tail = (tail + 1) % queue.length;
            size++;
        }
        while (size > 0) {
            int index = queue[head];
            head = (head + 1) % queue.length;
            size--;
            // Clearing the queued bit lets a brighter path requeue this cell later.
            int level = levels[index] & 15;
            levels[index] = (byte) level;
            // Levels of 1 or less have nothing left to spread.
            if (level <= 1) continue;
            int x = index % width;
            int z = (index / width) % depth;
            int y = index / (width * depth);
            for (EnumFacing direction : EnumFacing.field_82609_l) {
                int nx = x + direction.func_82601_c();
                int ny = y + direction.func_96559_d();
                int nz = z + direction.func_82599_e();
                if (nx < 0 || ny < 0 || nz < 0 || nx >= width || ny >= height || nz >= depth) continue;
                BlockPos target = new BlockPos(minX + nx, minY + ny, minZ + nz);
                int targetIndex = (ny * depth + nz) * width + nx;
                // Entering a cell costs its opacity, at least 1; for example, level 12 into
                // opacity 3 gives 9.
                int proposed = level - Math.max(1, opacity.getOrDefault(target, 1));
                // A neighbour is only ever raised, never lowered, which ends the flood once no
                // brighter path remains.
                if (proposed <= (levels[targetIndex] & 15)) continue;
                boolean queued = (levels[targetIndex] & 0x80) != 0;
                levels[targetIndex] = (byte) (proposed | 0x80);
                if (!queued) {
                    queue[tail] = targetIndex;
                    tail = (tail + 1) % queue.length;
                    size++;
                }
            }
        }
    }
}
