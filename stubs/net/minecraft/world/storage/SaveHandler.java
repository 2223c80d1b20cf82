// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.world.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.MinecraftException;
import net.minecraft.world.WorldProvider;
import net.minecraft.world.chunk.storage.AnvilChunkLoader;
import net.minecraft.world.chunk.storage.IChunkLoader;

/** Keeps a world's level.dat, data/ and region files in one directory. */
public class SaveHandler implements ISaveHandler {
    private final File worldDirectory, mapDataDir;

    /**
     * Both playersDirectory and dataFixer are ignored here, and no session lock is taken.
     * Minecraft's SaveHandler makes playerdata when the flag is set and writes session.lock.
     */
    public SaveHandler(File savesDirectory, String directoryName, boolean playersDirectory, Object dataFixer) {
        this.worldDirectory = new File(savesDirectory, directoryName);
        this.worldDirectory.mkdirs();
        this.mapDataDir = new File(worldDirectory, "data");
        this.mapDataDir.mkdirs();
    }
    @Override public WorldInfo func_75757_d() {
        File f = new File(worldDirectory, "level.dat");
        if (!f.exists()) return null;
        NBTTagCompound root;
        try (FileInputStream in = new FileInputStream(f)) { root = CompressedStreamTools.func_74796_a(in); }
        catch (IOException e) { return null; }
        // As FML does on reading level.dat: the save's registry id tables go to the registries.
        if (root.func_150297_b("FML", 10)) net.minecraftforge.registries.GameData.injectSnapshot(root.func_74775_l("FML").func_74775_l("Registries"));
        return new WorldInfo(root.func_74775_l("Data"));
    }
    /**
     * This never throws here, unlike Minecraft, which throws MinecraftException once another
     * process has taken the world's session lock.
     */
    @Override public void func_75762_c() throws MinecraftException {}
    /**
     * The provider is ignored here, so every dimension uses the region files of the world
     * directory itself. Minecraft's Anvil save handler gives other dimensions their own folder.
     */
    @Override public IChunkLoader func_75763_a(WorldProvider provider) { return new AnvilChunkLoader(worldDirectory, null); }
    /**
     * The player tag is dropped here, whereas Minecraft stores it in level.dat as Player inside
     * Data.
     */
    @Override public void func_75755_a(WorldInfo info, NBTTagCompound player) { func_75761_a(info); }
    @Override public void func_75761_a(WorldInfo info) {
        NBTTagCompound root = new NBTTagCompound();
        root.func_74782_a("Data", info.func_76066_a());
        NBTTagCompound fml = new NBTTagCompound();
        fml.func_74782_a("Registries", net.minecraftforge.registries.GameData.snapshot());
        root.func_74782_a("FML", fml);
        try (FileOutputStream out = new FileOutputStream(new File(worldDirectory, "level.dat"))) { CompressedStreamTools.func_74799_a(root, out); }
        catch (IOException e) { throw new RuntimeException(e); }
    }
    @Override public void func_75759_a() {}
    @Override public File func_75765_b() { return worldDirectory; }
    @Override public File func_75758_b(String name) { return new File(mapDataDir, name + ".dat"); }
}
