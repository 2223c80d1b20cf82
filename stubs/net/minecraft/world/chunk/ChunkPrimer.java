// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.world.chunk;

import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;

public class ChunkPrimer {
    private final IBlockState[] data = new IBlockState[65536];
    public IBlockState func_177856_a(int x, int y, int z) {
        IBlockState s = data[x << 12 | z << 8 | y];
        return s == null ? Blocks.field_150350_a.func_176223_P() : s;
    }
    public void func_177855_a(int x, int y, int z, IBlockState state) { data[x << 12 | z << 8 | y] = state; }
    public int func_186138_a(int x, int z) {
        for (int y = 255; y >= 0; y--) if (data[x << 12 | z << 8 | y] != null && data[x << 12 | z << 8 | y].func_177230_c() != Blocks.field_150350_a) return y;
        return 0;
    }
}
