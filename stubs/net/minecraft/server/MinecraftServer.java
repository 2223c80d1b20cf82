// Stand-in for Minecraft 1.12.2 and 1.21.1 (no registry serves it): only what the mod calls, from both versions.
package net.minecraft.server;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import javax.annotation.Nullable;
import net.minecraft.command.ICommandManager;
import net.minecraft.command.ServerCommandManager;
import net.minecraft.network.NetworkSystem;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.management.PlayerList;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.storage.ISaveFormat;

/**
 * The server: its worlds (1.12 WorldServer[] / 1.21 ServerLevel by dimension), players and a queue of tasks
 * run on the server thread. func_71217_p / tickServer run one tick.
 */
public abstract class MinecraftServer implements net.minecraft.util.IThreadListener, java.util.concurrent.Executor {
    public WorldServer[] field_71305_c = new WorldServer[0];
    public final long[] field_71311_j = new long[100];
    protected final Queue<ListenableFutureTask<?>> field_175589_i = new ArrayDeque<>();
    protected final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final File anvilFile;
    private final String folderName;
    private Thread serverThread = Thread.currentThread();
    private PlayerList playerList;
    private net.minecraft.server.players.PlayerList modernPlayerList;
    private NetworkSystem networkSystem;
    private ICommandManager commandManager;
    private boolean onlineMode = true;
    private int tickCounter;

    protected MinecraftServer(File anvilFile, String folderName) {
        this.anvilFile = anvilFile;
        this.folderName = folderName;
    }
    protected MinecraftServer() { this(new File("saves"), "world"); }

    // Thread and tasks
    public void setServerThread(Thread thread) { serverThread = thread; }
    @Override public boolean func_152345_ab() { return Thread.currentThread() == serverThread; }
    public boolean isSameThread() { return func_152345_ab(); }
    public <V> ListenableFuture<V> func_175586_a(Callable<V> task) {
        if (func_152345_ab()) {
            try { return Futures.immediateFuture(task.call()); }
            catch (Exception e) { return Futures.immediateFailedFuture(e); }
        }
        ListenableFutureTask<V> t = ListenableFutureTask.create(task);
        synchronized (field_175589_i) { field_175589_i.add(t); }
        return t;
    }
    @Override public ListenableFuture<Object> func_152344_a(Runnable task) { return func_175586_a(Executors.callable(task)); }
    public ListenableFuture<Object> addScheduledTask(Runnable task) { return func_152344_a(task); }
    /** Runs the task now on the server thread, otherwise queues it for the next tick. */
    @Override public void execute(Runnable task) { func_152344_a(task); }
    /** One server tick: queued tasks, then every world (time, scheduled block updates, entities, tile entities). */
    public void func_71217_p() {
        // Unlike Minecraft, the tick count goes up after the tick rather than before it, so this
        // tick's time lands one slot earlier in field_71311_j; no autosave, time update or crash
        // report is made either.
        long start = System.nanoTime();
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.fml.common.gameevent.TickEvent.ServerTickEvent(net.minecraftforge.fml.common.gameevent.TickEvent.Phase.START));
        while (true) {
            ListenableFutureTask<?> t;
            synchronized (field_175589_i) { t = field_175589_i.poll(); }
            if (t == null) break;
            t.run();
        }
        for (WorldServer w : field_71305_c) {
            if (w == null) continue;
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.fml.common.gameevent.TickEvent.WorldTickEvent(
                    net.minecraftforge.fml.relauncher.Side.SERVER, net.minecraftforge.fml.common.gameevent.TickEvent.Phase.START, w));
            w.func_72835_b();
            w.func_72939_s();
            w.func_73039_n().func_72788_a();
            net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.fml.common.gameevent.TickEvent.WorldTickEvent(
                    net.minecraftforge.fml.relauncher.Side.SERVER, net.minecraftforge.fml.common.gameevent.TickEvent.Phase.END, w));
        }
        // The players' connections tick after the worlds.
        for (net.minecraft.entity.player.EntityPlayerMP p : new java.util.ArrayList<>(func_184103_al().func_181057_v())) if (p.field_71135_a != null) p.field_71135_a.func_73660_a();
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.fml.common.gameevent.TickEvent.ServerTickEvent(net.minecraftforge.fml.common.gameevent.TickEvent.Phase.END));
        field_71311_j[tickCounter % 100] = System.nanoTime() - start;
        tickCounter++;
    }
    public int func_71259_af() { return tickCounter; }
    public int getTickCount() { return tickCounter; }

    // 1.12 worlds and players
    public WorldServer func_71218_a(int dimension) {
        for (WorldServer w : field_71305_c) if (w != null && w.field_73011_w.getDimension() == dimension) return w;
        // Falls back to the first world when no world has the dimension, where Forge's server
        // loads that dimension and returns it instead.
        return field_71305_c.length > 0 ? field_71305_c[0] : null;
    }
    public World func_130014_f_() { return field_71305_c.length > 0 ? field_71305_c[0] : null; }
    public PlayerList func_184103_al() { if (playerList == null) playerList = new PlayerList(this); return playerList; }
    public void func_152361_a(PlayerList list) { playerList = list; }
    public NetworkSystem func_147137_ag() { if (networkSystem == null) networkSystem = new NetworkSystem(this); return networkSystem; }
    public ICommandManager func_71187_D() { if (commandManager == null) commandManager = new ServerCommandManager(this); return commandManager; }
    public boolean func_71266_T() { return onlineMode; }
    public void func_71229_d(boolean online) { onlineMode = online; }
    public String func_71270_I() { return folderName; }
    public ISaveFormat func_71254_M() { return (world, name) -> new File(new File(anvilFile, world), name); }
    public void func_71267_a(boolean silent) {
        for (WorldServer w : field_71305_c) {
            if (w == null) continue;
            // A failed save ends the loop with a RuntimeException here, where Minecraft logs a
            // warning and goes on to the next world.
            try { w.func_73044_a(true, null); } catch (net.minecraft.world.MinecraftException e) { throw new RuntimeException(e); }
        }
    }
    public boolean func_71262_S() { return false; }
    /** Loads the chunk columns within 64 blocks of each world's spawn point, as the server does at start. */
    public void func_71222_d() {
        // Loads a 9 by 9 column square around each world's spawn, where Minecraft loads 25 by 25
        // columns around the overworld's spawn only.
        for (WorldServer w : field_71305_c) {
            if (w == null) continue;
            net.minecraft.util.math.BlockPos spawn = w.func_175694_M();
            for (int x = -4; x <= 4; x++) for (int z = -4; z <= 4; z++) w.func_72863_F().func_186025_d((spawn.func_177958_n() >> 4) + x, (spawn.func_177952_p() >> 4) + z);
        }
    }

    // 1.21 levels and players
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    @Nullable public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }
    public void addLevel(ServerLevel level) { levels.put(level.dimension(), level); }
    public net.minecraft.server.players.PlayerList getPlayerList() {
        if (modernPlayerList == null) modernPlayerList = new net.minecraft.server.players.PlayerList(this);
        return modernPlayerList;
    }
    public Path getWorldPath(LevelResource resource) { return new File(anvilFile, folderName).toPath().resolve(resource.getId()).normalize(); }
}
