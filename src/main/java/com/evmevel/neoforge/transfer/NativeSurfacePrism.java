/*
 * Describes a box of whole block positions, given by two inclusive corners, in front of a surface.
 * of takes the surface's face, origin, plane and size from its geometry, and SurfaceLayout.volume
 * turns these into six corner values. The record then offers a membership test, a y-major list of
 * positions, a world-space AABB, and a check that all chunks in the box are loaded.
 */
package com.evmevel.neoforge.transfer;

import com.evmevel.neoforge.surface.NativeSurfaceLayout;
import com.evmevel.surface.core.SurfaceLayout;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.phys.AABB;

import java.util.ArrayList;
import java.util.List;

/**
 * The block volume in front of a surface: the surface's rectangle raised one to height layers along
 * its normal. min and max are inclusive corners.
 */
public record NativeSurfacePrism(BlockPos min, BlockPos max) {
    public NativeSurfacePrism {
        // Corners that are equal on an axis are allowed, so a single block is a valid prism. Only
        // inverted corners are rejected.
        if (min.getX() > max.getX() || min.getY() > max.getY() || min.getZ() > max.getZ()) {
            throw new IllegalArgumentException("Surface prism bounds");
        }
        // Immutable copies keep a mutable position passed in from changing the record later.
        min = min.immutable();
        max = max.immutable();
    }

    /** The layers 1..height in front of the surface; a height outside 1..16 is refused. */
    public static NativeSurfacePrism of(NativeSurfaceLayout surface, int height) {
        SurfaceLayout geometry = surface.geometry;
        // The returned array is read as minimum x, y, z followed by maximum x, y, z.
        int[] box = SurfaceLayout.volume(geometry.face, geometry.minU, geometry.minV, geometry.plane,
                geometry.width, geometry.height, height);
        return new NativeSurfacePrism(new BlockPos(box[0], box[1], box[2]), new BlockPos(box[3], box[4], box[5]));
    }

    public boolean contains(BlockPos pos) {
        return pos.getX() >= min.getX() && pos.getX() <= max.getX() && pos.getY() >= min.getY()
                && pos.getY() <= max.getY() && pos.getZ() >= min.getZ() && pos.getZ() <= max.getZ();
    }

    /** Every position of the prism, x fastest, then z, then y. */
    public List<BlockPos> cells() {
        List<BlockPos> cells = new ArrayList<>();
        for (int y = min.getY(); y <= max.getY(); y++) {
            for (int z = min.getZ(); z <= max.getZ(); z++) {
                // The list has (max-min+1) entries per axis multiplied together. A prism 2 wide, 1
                // high and 3 deep gives 6 positions.
                for (int x = min.getX(); x <= max.getX(); x++) cells.add(new BlockPos(x, y, z));
            }
        }
        return cells;
    }

    /** The world box covering the prism's blocks. */
    public AABB bounds() {
        // The maximum corner is raised by one because the corners are inclusive block cells. A
        // one-block prism at the origin spans 0 to 1 on each axis.
        return new AABB(min.getX(), min.getY(), min.getZ(), max.getX() + 1, max.getY() + 1, max.getZ() + 1);
    }

    public void requireLoaded(LevelReader world) {
        // Every chunk between the two corners must be loaded. Otherwise the scan is refused with
        // an exception instead of returning partial results.
        if (!world.hasChunksAt(min, max)) {
            throw new IllegalArgumentException("Load the whole scan prism first");
        }
    }
}
