// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.world.gen.layer;

public abstract class GenLayer {
    private long worldGenSeed, chunkSeed;
    protected long field_75907_b;
    protected GenLayer field_75909_a;

    public GenLayer(long seed) {
        field_75907_b = seed;
        // Mixes once, where Minecraft mixes three times; the seed methods below likewise mix fewer
        // rounds, so results differ from its layers.
        field_75907_b *= field_75907_b * 6364136223846793005L + 1442695040888963407L;
        field_75907_b += seed;
    }
    public abstract int[] func_75904_a(int x, int z, int width, int height);
    public void func_75905_a(long seed) {
        worldGenSeed = seed;
        if (field_75909_a != null) field_75909_a.func_75905_a(seed);
        worldGenSeed = worldGenSeed * (worldGenSeed * 6364136223846793005L + 1442695040888963407L) + field_75907_b;
    }
    public void func_75903_a(long x, long z) {
        chunkSeed = worldGenSeed;
        chunkSeed = chunkSeed * (chunkSeed * 6364136223846793005L + 1442695040888963407L) + x;
        chunkSeed = chunkSeed * (chunkSeed * 6364136223846793005L + 1442695040888963407L) + z;
    }
    protected int func_75902_a(int bound) {
        int i = (int) ((chunkSeed >> 24) % bound);
        if (i < 0) i += bound;
        chunkSeed = chunkSeed * (chunkSeed * 6364136223846793005L + 1442695040888963407L) + worldGenSeed;
        return i;
    }
}
