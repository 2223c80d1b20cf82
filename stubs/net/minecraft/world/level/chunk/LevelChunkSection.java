// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** View of 16 block rows of a chunk, from bottomY up. */
public class LevelChunkSection {
    private final ChunkAccess chunk;
    private final int bottomY;
    LevelChunkSection(ChunkAccess chunk, int bottomY) { this.chunk = chunk; this.bottomY = bottomY; }
    public boolean hasOnlyAir() { return !maybeHas(s -> !s.isAir()); }
    public boolean maybeHas(Predicate<BlockState> test) {
        for (java.util.Map.Entry<BlockPos, BlockState> e : chunk.states().entrySet()) {
            int y = e.getKey().getY();
            if (y >= bottomY && y < bottomY + 16 && test.test(e.getValue())) return true;
        }
        return false;
    }
    public BlockState getBlockState(int x, int y, int z) {
        return chunk.getBlockState(new BlockPos(chunk.getPos().getMinBlockX() + x, bottomY + y, chunk.getPos().getMinBlockZ() + z));
    }
}
