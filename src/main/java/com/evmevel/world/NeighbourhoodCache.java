/*
 * Keeps a size-bounded, access-ordered map from block positions to values, and removes entries
 * whenever the world listener callbacks report block changes. Both overridden callbacks route into
 * invalidate. It clears the changed box widened by one block on every side, so entries directly
 * next to a change are dropped too.
 */
package com.evmevel.world;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.block.state.IBlockState;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public abstract class NeighbourhoodCache<V> extends WorldListener {
    protected final Map<BlockPos, V> entries;

    /**
     * The limit must be at least 1. Once a put pushes the size past the limit, the least recently
     * accessed entry is evicted, because the map is in access order and a get also counts as an
     * access.
     */
    protected NeighbourhoodCache(int limit) {
        if (limit < 1) throw new IllegalArgumentException("Positive cache limit required");
        entries = new LinkedHashMap<BlockPos, V>(64, 0.75F, true) {
            @Override protected boolean removeEldestEntry(Map.Entry<BlockPos, V> entry) {
                return size() > limit;
            }
        };
    }

    public final void invalidate(int x0, int y0, int z0, int x1, int y1, int z1) {
        // Small boxes, at most 4 apart per axis, are cleared by direct removal: up to 7x7x7 = 343
        // probes once the margin is added. Larger boxes scan every key instead, so their cost
        // depends on cache size rather than volume.
        if (x1 - x0 <= 4 && y1 - y0 <= 4 && z1 - z0 <= 4) {
            // One mutable position is created per call and passed as the lookup key on each probe.
            BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
            for (int x = x0 - 1; x <= x1 + 1; ++x)
                for (int y = y0 - 1; y <= y1 + 1; ++y)
                    for (int z = z0 - 1; z <= z1 + 1; ++z) entries.remove(at.func_181079_c(x, y, z));
        } else {
            entries.keySet().removeIf(p -> p.func_177958_n() >= x0 - 1 && p.func_177958_n() <= x1 + 1
                    && p.func_177956_o() >= y0 - 1 && p.func_177956_o() <= y1 + 1
                    && p.func_177952_p() >= z0 - 1 && p.func_177952_p() <= z1 + 1);
        }
    }

    @Override
    public void func_184376_a(World world, BlockPos pos, IBlockState before, IBlockState after,
            int flags) { invalidate(pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p(),
            pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p()); }

    @Override
    public void func_147585_a(int x0, int y0, int z0, int x1, int y1, int z1) {
        // Corners may arrive in either order, so they are sorted into minimum and maximum before
        // the range test.
        invalidate(Math.min(x0, x1), Math.min(y0, y1), Math.min(z0, z1),
                Math.max(x0, x1), Math.max(y0, y1), Math.max(z0, z1));
    }
}
