// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.world.gen;

import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;
import net.minecraft.world.World;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.ChunkPrimer;

/** The host's terrain: a flat world (bedrock, stone to y 59, three dirt, grass at y 63). */
public class ChunkGeneratorOverworld implements IChunkGenerator {
    private final World world;
    /**
     * The seed and options are ignored here, unlike Minecraft, whose terrain depends on both.
     */
    public ChunkGeneratorOverworld(World world, long seed, boolean mapFeatures, String options) { this.world = world; }
    public void func_185976_a(int x, int z, ChunkPrimer primer) {
        IBlockState stone = Blocks.field_150348_b.func_176223_P(), dirt = Blocks.field_150346_d.func_176223_P();
        IBlockState grass = Blocks.field_150349_c.func_176223_P(), bedrock = Blocks.field_150357_h.func_176223_P();
        for (int bx = 0; bx < 16; bx++) for (int bz = 0; bz < 16; bz++) {
            primer.func_177855_a(bx, 0, bz, bedrock);
            for (int y = 1; y < 60; y++) primer.func_177855_a(bx, y, bz, stone);
            for (int y = 60; y < 63; y++) primer.func_177855_a(bx, y, bz, dirt);
            primer.func_177855_a(bx, 63, bz, grass);
        }
    }
    @Override public Chunk func_185932_a(int x, int z) {
        ChunkPrimer primer = new ChunkPrimer();
        func_185976_a(x, z, primer);
        return new Chunk(world, primer, x, z);
    }
    /**
     * Does nothing here; Minecraft's version populates the column with features.
     */
    @Override public void func_185931_b(int x, int z) {}
}
