// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.world.chunk.storage;

import java.io.IOException;
import javax.annotation.Nullable;
import net.minecraft.world.MinecraftException;
import net.minecraft.world.World;
import net.minecraft.world.chunk.Chunk;

public interface IChunkLoader {
    @Nullable Chunk func_75815_a(World world, int x, int z) throws IOException;
    void func_75816_a(World world, Chunk chunk) throws MinecraftException, IOException;
    void func_75818_b();
    boolean func_191063_a(int x, int z);
}
