// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.world.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTBase;
import net.minecraft.nbt.NBTTagCompound;

/** Saved data by name: kept in memory, read from and written to the save handler's data files when there is one. */
public class MapStorage {
    private final ISaveHandler saveHandler;
    protected Map<String, WorldSavedData> field_75749_b = new HashMap<>();
    private final List<WorldSavedData> loadedDataList = new ArrayList<>();
    private final Map<String, Short> idCounts = new HashMap<>();

    public MapStorage(@Nullable ISaveHandler saveHandler) { this.saveHandler = saveHandler; loadIdCounts(); }

    @Nullable public WorldSavedData func_75742_a(Class<? extends WorldSavedData> type, String name) {
        WorldSavedData d = field_75749_b.get(name);
        if (d != null) return d;
        if (saveHandler != null) {
            try {
                File f = saveHandler.func_75758_b(name);
                if (f != null && f.exists()) {
                    d = type.getConstructor(String.class).newInstance(name);
                    try (FileInputStream in = new FileInputStream(f)) { d.func_76184_a(CompressedStreamTools.func_74796_a(in).func_74775_l("data")); }
                }
            } catch (Exception e) {
                throw new RuntimeException("Failed to load saved data " + name, e);
            }
        }
        if (d != null) { field_75749_b.put(name, d); loadedDataList.add(d); }
        return d;
    }
    public void func_75745_a(String name, WorldSavedData data) {
        WorldSavedData old = field_75749_b.remove(name);
        if (old != null) loadedDataList.remove(old);
        field_75749_b.put(name, data);
        loadedDataList.add(data);
    }
    public void func_75744_a() { for (WorldSavedData d : loadedDataList) if (d.func_76188_b()) { save(d); d.func_76186_a(false); } }
    public void saveAllData() { func_75744_a(); }
    /**
     * A failed write throws here and stops the loop in func_75744_a before the remaining data is
     * saved. Minecraft's MapStorage prints the stack trace and goes on.
     */
    private void save(WorldSavedData d) {
        if (saveHandler == null) return;
        try {
            File f = saveHandler.func_75758_b(d.field_76190_i);
            if (f == null) return;
            NBTTagCompound root = new NBTTagCompound();
            root.func_74782_a("data", d.func_189551_b(new NBTTagCompound()));
            try (FileOutputStream out = new FileOutputStream(f)) { CompressedStreamTools.func_74799_a(root, out); }
        } catch (Exception e) { throw new RuntimeException("Failed to save " + d.field_76190_i, e); }
    }
    private void loadIdCounts() {
        if (saveHandler == null) return;
        try {
            File f = saveHandler.func_75758_b("idcounts");
            if (f != null && f.exists()) {
                NBTTagCompound t = CompressedStreamTools.func_74797_a(f);
                for (String k : t.func_150296_c()) { NBTBase b = t.func_74781_a(k); if (b instanceof net.minecraft.nbt.NBTTagShort s) idCounts.put(k, s.func_150289_e()); }
            }
        } catch (Exception ignored) {}
    }
    public int func_75743_a(String key) {
        Short s = idCounts.get(key);
        s = s == null ? 0 : (short) (s + 1);
        idCounts.put(key, s);
        if (saveHandler != null) {
            try {
                File f = saveHandler.func_75758_b("idcounts");
                if (f != null) {
                    NBTTagCompound t = new NBTTagCompound();
                    idCounts.forEach(t::func_74777_a);
                    CompressedStreamTools.func_74795_b(t, f);
                }
            } catch (Exception ignored) {}
        }
        return s;
    }
}
