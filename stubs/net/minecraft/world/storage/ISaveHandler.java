// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.world.storage;

import java.io.File;
import javax.annotation.Nullable;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.MinecraftException;
import net.minecraft.world.WorldProvider;
import net.minecraft.world.chunk.storage.IChunkLoader;

public interface ISaveHandler {
    @Nullable WorldInfo func_75757_d();
    void func_75762_c() throws MinecraftException;
    IChunkLoader func_75763_a(WorldProvider provider);
    void func_75755_a(WorldInfo info, NBTTagCompound player);
    void func_75761_a(WorldInfo info);
    void func_75759_a();
    File func_75765_b();
    File func_75758_b(String name);

    default File getWorldDirectory() { return func_75765_b(); }
    default File getMapFileFromName(String name) { return func_75758_b(name); }
}
