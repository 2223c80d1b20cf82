// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.world.gen;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.util.math.ChunkPos;
import net.minecraft.world.WorldServer;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.IChunkProvider;
import net.minecraft.world.chunk.storage.IChunkLoader;

/** Loaded chunks by column; a missing chunk is loaded from the chunk loader or generated on first use. */
public class ChunkProviderServer implements IChunkProvider {
    public final IChunkGenerator field_186029_c;
    public final IChunkLoader field_73247_e;
    public final Map<Long, Chunk> field_73244_f = new HashMap<>();
    public final WorldServer field_73251_h;

    public ChunkProviderServer(WorldServer world, IChunkLoader loader, IChunkGenerator generator) {
        this.field_73251_h = world; this.field_73247_e = loader; this.field_186029_c = generator;
    }
    public Collection<Chunk> func_189548_a() { return new ArrayList<>(field_73244_f.values()); }
    @Override @Nullable public Chunk func_186026_b(int x, int z) {
        Chunk c = field_73244_f.get(ChunkPos.func_77272_a(x, z));
        if (c != null) c.field_189550_d = false;
        return c;
    }
    @Nullable public Chunk func_186028_c(int x, int z) {
        Chunk c = func_186026_b(x, z);
        if (c == null && field_73247_e != null) {
            try { c = field_73247_e.func_75815_a(field_73251_h, x, z); } catch (IOException e) { c = null; }
            // Unlike Minecraft, a chunk loaded here is not populated after onLoad.
            if (c != null) { field_73244_f.put(ChunkPos.func_77272_a(x, z), c); c.func_76631_c(); }
        }
        return c;
    }
    @Override public Chunk func_186025_d(int x, int z) {
        Chunk c = func_186028_c(x, z);
        if (c == null) {
            c = field_186029_c != null ? field_186029_c.func_185932_a(x, z) : new Chunk(field_73251_h, x, z);
            field_73244_f.put(ChunkPos.func_77272_a(x, z), c);
            // A generated chunk is not populated here either, unlike Minecraft.
            c.func_76631_c();
        }
        return c;
    }
    public boolean func_186027_a(boolean all) {
        if (field_73247_e == null) return true;
        for (Chunk c : field_73244_f.values()) {
            // Every chunk that needs saving is saved, without Minecraft's cap on chunks saved per
            // call when all is false.
            if (!all && !c.func_76601_a(false)) continue;
            try { field_73247_e.func_75816_a(field_73251_h, c); c.func_177427_f(false); } catch (Exception e) { throw new RuntimeException(e); }
        }
        return true;
    }
    public void func_104112_b() { func_186027_a(true); }
    /**
     * Marks any chunk, unlike Minecraft, which first asks the world provider whether the chunk may
     * be dropped.
     */
    public void func_189549_a(Chunk chunk) { chunk.field_189550_d = true; }
    public void func_73240_a() {
        for (Chunk c : new ArrayList<>(field_73244_f.values())) {
            if (!c.field_189550_d) continue;
            c.func_76623_d();
            if (field_73247_e != null) try { field_73247_e.func_75816_a(field_73251_h, c); } catch (Exception e) { throw new RuntimeException(e); }
            field_73244_f.remove(ChunkPos.func_77272_a(c.field_76635_g, c.field_76647_h));
        }
    }
    @Override public boolean func_73156_b() { func_73240_a(); return false; }
    @Override public String func_73148_d() { return "ServerChunkCache: " + field_73244_f.size(); }
    public boolean func_73149_a(int x, int z) { return field_73244_f.containsKey(ChunkPos.func_77272_a(x, z)); }
    public int func_73152_e() { return field_73244_f.size(); }
    /** Loads a saved column (never generates one), then runs the callback; returns null when nothing is saved there. */
    @Nullable public Chunk loadChunk(int x, int z, @Nullable Runnable runnable) {
        Chunk c = func_186028_c(x, z);
        if (runnable != null) runnable.run();
        return c;
    }
    @Override public boolean func_191062_e(int x, int z) { return field_73244_f.containsKey(ChunkPos.func_77272_a(x, z)) || field_73247_e != null && field_73247_e.func_191063_a(x, z); }
}
