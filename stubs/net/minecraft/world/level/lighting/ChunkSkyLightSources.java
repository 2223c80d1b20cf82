// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.level.lighting;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

public final class ChunkSkyLightSources {
    private final ChunkAccess chunk;
    public ChunkSkyLightSources(ChunkAccess chunk) { this.chunk = chunk; }
    /** Lowest y the sky still reaches in column x, z: just above the highest block that stops light. */
    public int getLowestSourceY(int x, int z) { return chunk.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z); }
}
