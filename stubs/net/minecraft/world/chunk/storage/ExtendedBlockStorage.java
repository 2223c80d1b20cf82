// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.world.chunk.storage;

import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;

public class ExtendedBlockStorage {
    private final int yBase;
    private final IBlockState[] states = new IBlockState[4096];
    private int blockRefCount;

    /**
     * storeSkylight is ignored and no light arrays are kept, unlike the game.
     */
    public ExtendedBlockStorage(int y, boolean storeSkylight) { this.yBase = y; }
    public IBlockState func_177485_a(int x, int y, int z) {
        IBlockState s = states[y << 8 | z << 4 | x];
        return s == null ? Blocks.field_150350_a.func_176223_P() : s;
    }
    public void func_177484_a(int x, int y, int z, IBlockState state) {
        int i = y << 8 | z << 4 | x;
        IBlockState old = states[i];
        if (old != null && old.func_177230_c() != Blocks.field_150350_a) blockRefCount--;
        if (state != null && state.func_177230_c() != Blocks.field_150350_a) blockRefCount++;
        states[i] = state;
    }
    public boolean func_76663_a() { return blockRefCount == 0; }
    public int func_76662_d() { return yBase; }
}
