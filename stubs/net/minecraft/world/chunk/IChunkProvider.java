// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.world.chunk;

import javax.annotation.Nullable;

public interface IChunkProvider {
    @Nullable Chunk func_186026_b(int x, int z);
    Chunk func_186025_d(int x, int z);
    boolean func_73156_b();
    String func_73148_d();
    boolean func_191062_e(int x, int z);
}
