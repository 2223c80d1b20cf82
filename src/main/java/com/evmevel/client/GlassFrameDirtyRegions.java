/*
 * Finds which owners must be rebuilt after blocks change. Each changed position that lies near a
 * tracked section has its 3×3×3 neighbourhood looked up in the owners map, and every owner found
 * is added to the caller's set. nearSection is the cheap filter that runs first, and one mutable
 * position is reused for every lookup.
 */
package com.evmevel.client;

import java.util.Map;
import java.util.Set;

import net.minecraft.util.math.BlockPos;

final class GlassFrameDirtyRegions {
    static <T> void collect(
            Map<BlockPos, T> owners,
            Map<BlockPos, ?> sections,
            Iterable<BlockPos> changed,
            Set<T> affected
    ) {
        // With no owners nothing can match, so the section checks are skipped entirely.
        if (owners.isEmpty()) return;
        BlockPos.MutableBlockPos lookup = new BlockPos.MutableBlockPos();
        for (BlockPos pos : changed) {
            if (!nearSection(sections, pos, lookup)) continue;
            int px = pos.func_177958_n();
            int py = pos.func_177956_o();
            int pz = pos.func_177952_p();
            for (int x = -1; x <= 1; x++) {
                for (int y = -1; y <= 1; y++) {
                    for (int z = -1; z <= 1; z++) {
                        // The same mutable position serves all 27 lookups. Because affected is a
                        // set, an owner reached from several changed positions is kept once.
                        T owner = owners.get(lookup.func_181079_c(px + x, py + y, pz + z));
                        if (owner != null) affected.add(owner);
                    }
                }
            }
        }
    }

    private static boolean nearSection(Map<BlockPos, ?> sections, BlockPos pos, BlockPos.MutableBlockPos lookup) {
        // Masking with ~15 rounds down to a multiple of 16, negatives included. For coordinate 16
        // this gives 0 and 16, so two section origins are checked; for 20 it gives 16 twice, so
        // only one is.
        int x0 = (pos.func_177958_n() - 1) & ~15;
        int x1 = (pos.func_177958_n() + 1) & ~15;
        int y0 = (pos.func_177956_o() - 1) & ~15;
        int y1 = (pos.func_177956_o() + 1) & ~15;
        int z0 = (pos.func_177952_p() - 1) & ~15;
        int z1 = (pos.func_177952_p() + 1) & ~15;
        for (int x = 0; x < (x0 == x1 ? 1 : 2); x++) {
            for (int y = 0; y < (y0 == y1 ? 1 : 2); y++) {
                for (int z = 0; z < (z0 == z1 ? 1 : 2); z++) {
                    if (sections.containsKey(lookup.func_181079_c(x == 0 ? x0 : x1, y == 0 ? y0 : y1, z == 0 ? z0 : z1))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private GlassFrameDirtyRegions() {}
}
