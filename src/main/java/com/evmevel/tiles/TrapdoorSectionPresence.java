/*
 * Answers whether an inclusive block range could hold anything, by walking every chunk column it
 * touches and looking at the 16-block sections overlapping its Y range. It returns true at the
 * first column with no section storage or the first present section that fails func_76663_a. It
 * returns false only when every loaded column has been ruled out, so a true result is a maybe.
 */
package com.evmevel.tiles;

import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.storage.ExtendedBlockStorage;

/**
 * Cheap pre-check for the scanning collision path: a block range may hold a trapdoor leaf only if
 * one of its loaded chunks has a non-empty 16-block section inside the range.
 */
final class TrapdoorSectionPresence {
    private TrapdoorSectionPresence() {
    }

    static boolean mayContain(World world, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        // A range wholly below 0 or above 255 has no sections.
        if (maxY < 0 || minY > 255)
            return false;

        // Y is clamped before shifting, so minY -3 and maxY 40 cover sections 0 through 2.
        int lowSection = Math.max(0, minY) >> 4;
        int highSection = Math.min(255, maxY) >> 4;

        // The arithmetic shift maps negative block coordinates to the right chunk, for example -1
        // to chunk -1.
        for (int cz = minZ >> 4; cz <= maxZ >> 4; cz++) {
            for (int cx = minX >> 4; cx <= maxX >> 4; cx++) {
                // A leaf is only found at loaded positions, so unloaded columns hold none.
                if (!world.func_175667_e(new BlockPos(cx << 4, lowSection << 4, cz << 4)))
                    continue;

                Chunk chunk = world.func_72964_e(cx, cz);
                ExtendedBlockStorage[] sections = chunk == null ? null : chunk.func_76587_i();
                // A chunk without section storage cannot rule anything out.
                if (sections == null)
                    return true;

                // The length check stops a short section array from being read past its end.
                for (int section = lowSection; section <= highSection && section < sections.length; section++) {
                    ExtendedBlockStorage storage = sections[section];
                    if (storage != null && !storage.func_76663_a())
                        return true;
                }
            }
        }

        return false;
    }
}
