// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.world;

import com.google.common.util.concurrent.ListenableFuture;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Callable;
import javax.annotation.Nullable;
import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.profiler.Profiler;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.management.PlayerChunkMap;
import net.minecraft.util.IProgressUpdate;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.chunk.IChunkProvider;
import net.minecraft.world.gen.ChunkProviderServer;
import net.minecraft.world.storage.ISaveHandler;
import net.minecraft.world.storage.WorldInfo;

/** The server world: keeps scheduled block updates and ticks time, scheduled updates, entities and tile entities. */
public class WorldServer extends World implements net.minecraft.util.IThreadListener {
    private final MinecraftServer server;
    public boolean field_73058_d;
    private final java.util.Set<NextTickListEntry> pendingTickListEntriesHashSet = new java.util.HashSet<>();
    private final TreeSet<NextTickListEntry> pendingTickListEntriesTreeSet = new TreeSet<>();
    private final Map<UUID, Entity> entitiesByUuid = new HashMap<>();
    private final PlayerChunkMap playerChunkMap;
    public final int dimension;

    public WorldServer(MinecraftServer server, ISaveHandler saveHandler, WorldInfo info, int dimensionId, Profiler profiler) {
        super(saveHandler, info, DimensionType.func_186069_a(dimensionId).func_186070_d(), profiler, false);
        this.server = server;
        this.dimension = dimensionId;
        this.playerChunkMap = new PlayerChunkMap(this);
        this.field_73011_w.setDimension(dimensionId);
    }
    public World func_175643_b() { return this; }

    @Override protected IChunkProvider func_72970_h() { return new ChunkProviderServer(this, field_73019_z == null ? null : field_73019_z.func_75763_a(field_73011_w), field_73011_w.func_186060_c()); }
    @Override public ChunkProviderServer func_72863_F() { return (ChunkProviderServer) super.func_72863_F(); }
    @Override protected boolean func_175680_a(int x, int z, boolean allowEmpty) { return func_72863_F().func_73149_a(x, z); }

    @Override @Nullable public MinecraftServer func_73046_m() { return server; }
    public PlayerChunkMap func_184164_w() { return playerChunkMap; }
    private final net.minecraft.entity.EntityTracker entityTracker = new net.minecraft.entity.EntityTracker(this);
    public net.minecraft.entity.EntityTracker func_73039_n() { return entityTracker; }

    // Scheduled updates
    @Override public void func_175684_a(BlockPos pos, Block block, int delay) { func_175654_b(pos, block, delay, 0); }
    /**
     * Always queues the entry, unlike vanilla, which first checks that the area is loaded and runs
     * the update at once while scheduled updates are immediate.
     */
    @Override public void func_175654_b(BlockPos pos, Block block, int delay, int priority) {
        NextTickListEntry e = new NextTickListEntry(pos, block);
        e.func_77176_a(delay + func_72912_H().func_82573_f());
        e.func_82753_a(priority);
        if (pendingTickListEntriesHashSet.add(e)) pendingTickListEntriesTreeSet.add(e);
    }
    @Override public void func_180497_b(BlockPos pos, Block block, int delay, int priority) {
        NextTickListEntry e = new NextTickListEntry(pos, block);
        e.func_82753_a(priority);
        e.func_77176_a(delay + func_72912_H().func_82573_f());
        if (pendingTickListEntriesHashSet.add(e)) pendingTickListEntriesTreeSet.add(e);
    }
    @Override public boolean func_184145_b(BlockPos pos, Block block) { return pendingTickListEntriesHashSet.contains(new NextTickListEntry(pos, block)); }
    @Override public boolean func_175691_a(BlockPos pos, Block block) { return func_184145_b(pos, block); }
    /** Runs the scheduled block updates that are due. */
    public boolean func_72955_a(boolean runAll) {
        long now = func_72912_H().func_82573_f();
        List<NextTickListEntry> due = new ArrayList<>();
        // There is no per-tick cap here, so a large backlog all runs in one call; vanilla takes at
        // most 65536 due entries a tick.
        while (!pendingTickListEntriesTreeSet.isEmpty()) {
            NextTickListEntry e = pendingTickListEntriesTreeSet.first();
            if (!runAll && e.field_77180_e > now) break;
            pendingTickListEntriesTreeSet.remove(e);
            pendingTickListEntriesHashSet.remove(e);
            due.add(e);
        }
        for (NextTickListEntry e : due) {
            if (!func_175667_e(e.field_180282_a)) continue;
            IBlockState s = func_180495_p(e.field_180282_a);
            if (s.func_185904_a() != net.minecraft.block.material.Material.field_151579_a && Block.func_149680_a(s.func_177230_c(), e.func_151351_a()))
                s.func_177230_c().func_180650_b(this, e.field_180282_a, s, field_73012_v);
        }
        return !pendingTickListEntriesTreeSet.isEmpty();
    }
    public List<NextTickListEntry> func_72920_a(net.minecraft.world.chunk.Chunk chunk, boolean remove) {
        net.minecraft.util.math.ChunkPos c = chunk.func_76632_l();
        int x = (c.field_77276_a << 4) - 2, z = (c.field_77275_b << 4) - 2;
        return func_175712_a(new net.minecraft.world.gen.structure.StructureBoundingBox(x, 0, z, x + 16 + 2, 256, z + 16 + 2), remove);
    }
    public List<NextTickListEntry> func_175712_a(net.minecraft.world.gen.structure.StructureBoundingBox box, boolean remove) {
        List<NextTickListEntry> out = new ArrayList<>();
        for (NextTickListEntry e : new ArrayList<>(pendingTickListEntriesTreeSet)) {
            BlockPos p = e.field_180282_a;
            if (p.func_177958_n() >= box.field_78897_a && p.func_177958_n() < box.field_78893_d && p.func_177952_p() >= box.field_78896_c && p.func_177952_p() < box.field_78892_f) {
                if (remove) { pendingTickListEntriesTreeSet.remove(e); pendingTickListEntriesHashSet.remove(e); }
                out.add(e);
            }
        }
        return out;
    }

    /** One server tick of this world: time, then due scheduled block updates. Entities and tiles tick in func_72939_s. */
    @Override public void func_72835_b() {
        // Only time and scheduled updates advance here; vanilla's tick also does weather, mob
        // spawning, random chunk ticks and sleeping players.
        super.func_72835_b();
        func_72955_a(false);
    }

    // Entities by UUID
    @Override public boolean func_72838_d(Entity entity) {
        if (!super.func_72838_d(entity)) return false;
        entitiesByUuid.put(entity.func_110124_au(), entity);
        entityTracker.func_72786_a(entity);
        return true;
    }
    @Override public void func_72973_f(Entity entity) { super.func_72973_f(entity); entitiesByUuid.remove(entity.func_110124_au()); entityTracker.func_72790_b(entity); }
    @Nullable public Entity func_175733_a(UUID id) {
        Entity e = entitiesByUuid.get(id);
        return e != null && e.field_70128_L ? null : e;
    }
    @Nullable public Entity getEntityFromUuid(UUID id) { return func_175733_a(id); }

    public void func_73044_a(boolean all, @Nullable IProgressUpdate progress) throws MinecraftException {
        if (field_73058_d) return;
        if (field_73019_z != null) { field_73019_z.func_75762_c(); field_73019_z.func_75761_a(field_72986_A); }
        if (field_72988_C != null) field_72988_C.func_75744_a();
        func_72863_F().func_186027_a(all);
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.world.WorldEvent.Save(this));
    }
    /**
     * The body is empty here; vanilla flushes the save handler.
     */
    public void func_73041_k() {}

    // IThreadListener: the host runs the world on the calling thread.
    @Override public boolean func_152345_ab() { return server == null || server.func_152345_ab(); }
    @Override public ListenableFuture<Object> func_152344_a(Runnable task) {
        // With no server, the task runs at once on the caller and the result is an already-done
        // future of null; vanilla always passes the task to the server's queue.
        return server != null ? server.func_152344_a(task) : com.google.common.util.concurrent.Futures.immediateFuture(run(task));
    }
    private static Object run(Runnable r) { r.run(); return null; }
    public int getDimension() { return dimension; }
}
