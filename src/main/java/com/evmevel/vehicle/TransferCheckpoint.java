/*
 * Writes a random per-instance token into the saved data of the given chunks and confirms, on a
 * background thread, that the token reads back from region files. The constructor registers the
 * token in WATCHES, and the saving handler copies every registered token into each watched chunk's
 * save data. Repeated step() calls hand queued chunks to the loader one per call, then submit, and
 * on a later call collect, a verification of the still-missing positions. close() unregisters the
 * token, and world unload drops all of a world's watches.
 */
package com.evmevel.vehicle;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.nbt.NBTSizeTracker;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.math.ChunkPos;
import net.minecraft.world.WorldServer;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.storage.AnvilChunkLoader;
import net.minecraft.world.chunk.storage.RegionFileCache;
import net.minecraftforge.event.world.ChunkDataEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/**
 * Saves the affected chunks with a per-checkpoint marker tag and verifies on a single background
 * thread that the marker can be read back from region storage. Chunks still missing the marker are
 * saved again every 20 polls; after 600 polls the checkpoint fails.
 */
@Mod.EventBusSubscriber(modid = "evmevel")
public final class TransferCheckpoint implements AutoCloseable {
    /**
     * Save-data key of the compound that holds one boolean entry per watching token.
     */
    private static final String KEY = "VandorTransferCheckpoints";
    /**
     * Maps each world (by identity) and chunk position to the tokens of open checkpoints;
     * constructors fill it, and close() and world unload empty it.
     */
    private static final Map<WorldServer, Map<ChunkPos, Set<String>>> WATCHES = new IdentityHashMap<>();
    /**
     * One worker and a 16-slot queue; when both are busy, submit throws
     * RejectedExecutionException, which step() treats as a retry on its next call.
     */
    private static final ThreadPoolExecutor IO = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(16), r -> {
                Thread t = new Thread(r, "Vandor checkpoint verification");
                t.setDaemon(true);
                return t;
            }, new ThreadPoolExecutor.AbortPolicy());
    private final WorldServer world;
    private final File directory;
    /**
     * Random per instance, so two checkpoints over the same chunk look for different markers.
     */
    private final String token = UUID.randomUUID().toString();
    /**
     * Keyed by position: a second chunk at the same position replaces the first but keeps the
     * first one's order.
     */
    private final Map<ChunkPos, Chunk> chunks = new LinkedHashMap<>();
    private final ArrayDeque<Chunk> saves = new ArrayDeque<>();
    /**
     * missing starts as every captured position and is replaced by each finished verification's
     * result; polls counts finished verifications, not calls to step().
     */
    private Set<ChunkPos> missing; private Future<Set<ChunkPos>> verification; private int polls; private boolean closed;

    public TransferCheckpoint(WorldServer world, Collection<Chunk> affected) throws IOException {
        // Only an AnvilChunkLoader supplies the directory that verify() reads region files from.
        if (!(world.func_72863_F().field_73247_e instanceof AnvilChunkLoader))
            throw new IOException("Chunk loader does not support verified transfer checkpoints");
        this.world = world;
        directory = ((AnvilChunkLoader) world.func_72863_F().field_73247_e).field_75825_d;
        Map<ChunkPos, Set<String>> watches = WATCHES.computeIfAbsent(world, unused -> new HashMap<>());
        for (Chunk chunk : affected) {
            ChunkPos position = chunk.func_76632_l(); chunks.put(position, chunk);
            // The token is registered before any save, so the saving handler marks every captured
            // chunk; with an empty collection the first verification checks nothing and a later
            // step() returns true.
            watches.computeIfAbsent(position, unused -> new HashSet<>()).add(token);
        }
        saves.addAll(chunks.values()); missing = new HashSet<>(chunks.keySet());
    }

    @SubscribeEvent
    public static void saving(ChunkDataEvent.Save event) {
        if (!(event.getWorld() instanceof WorldServer)) return;
        Map<ChunkPos, Set<String>> watches = WATCHES.get(event.getWorld());
        // Chunks with no registered token are saved unchanged.
        Set<String> tokens = watches == null ? null : watches.get(event.getChunk().func_76632_l());
        if (tokens == null) return;
        NBTTagCompound marker = new NBTTagCompound();
        // Each open checkpoint on this chunk gets its own entry, so overlapping checkpoints do not
        // overwrite each other.
        for (String value : tokens) marker.func_74757_a(value, true);
        event.getData().func_74782_a(KEY, marker);
    }

    @SubscribeEvent
    public static void unload(WorldEvent.Unload event) {
        // Drops every watch for the world at once; a later close() then finds nothing to remove.
        WATCHES.remove(event.getWorld());
    }

    /** Returns true only when each captured chunk was found with this checkpoint's marker in region storage. */
    public boolean step() throws Exception {
        if (closed) throw new IllegalStateException("Closed transfer checkpoint");
        if (world.field_73058_d)
            throw new IOException("World saving is disabled; transfer recovery record retained");
        // One queued chunk per call; no verification is submitted until this queue is empty.
        if (!saves.isEmpty()) {
            Chunk chunk = saves.remove();
            // Compared by identity, so a chunk that was reloaded as a new instance also fails
            // here.
            if (world.func_72863_F().func_186026_b(chunk.field_76635_g, chunk.field_76647_h) != chunk)
                throw new IOException("Transfer chunk unloaded before checkpoint; recovery record retained");
            world.func_72863_F().field_73247_e.func_75816_a(world, chunk); return false;
        }
        if (verification != null) {
            if (!verification.isDone()) return false;
            missing = verification.get(); verification = null;
            if (missing.isEmpty()) { close(); return true; }
            // Every 20th finished verification requeues the still-missing chunks, e.g. after polls
            // 20, 40 and 60; the 600th unsuccessful result fails instead of resubmitting.
            if (++polls % 20 == 0) for (ChunkPos pos : missing) saves.add(chunks.get(pos));
            if (polls >= 600) throw new IOException("Transfer chunks could not be verified on disk; recovery record retained");
        }
        if (verification == null && saves.isEmpty()) {
            // The copy gives the worker thread a set that this thread no longer changes.
            final Set<ChunkPos> pending = new HashSet<>(missing);
            try {
            verification = IO.submit(() -> verify(directory, token, pending));
            } catch (RejectedExecutionException busy) {
                verification = null; // verifier queue is full; retried next tick
            }
        }
        return false;
    }

    private static Set<ChunkPos> verify(File directory, String token, Set<ChunkPos> pending) throws IOException {
        // A position is missing when no stream is returned or the payload lacks this token set to
        // true; a read error fails the whole task and surfaces from verification.get() in step().
        Set<ChunkPos> missing = new HashSet<>();
        for (ChunkPos position : pending) {
            try (DataInputStream input = RegionFileCache
                    .func_76549_c(directory, position.field_77276_a, position.field_77275_b)) {
                NBTTagCompound payload = input == null ? null
                        : CompressedStreamTools.func_152456_a(input, new NBTSizeTracker(128 * 1024 * 1024));
                if (payload == null || !payload.func_74775_l(KEY).func_74767_n(token)) missing.add(position);
            }
        }
        return missing;
    }

    @Override public void close() {
        if (closed) return; closed = true;
        Map<ChunkPos, Set<String>> watches = WATCHES.get(world);
        if (watches == null) return;
        for (ChunkPos position : chunks.keySet()) {
            Set<String> tokens = watches.get(position);
            // Empty token sets, and then an empty world entry, are pruned so WATCHES does not grow
            // with finished checkpoints.
            if (tokens != null) { tokens.remove(token); if (tokens.isEmpty()) watches.remove(position); }
        }
        if (watches.isEmpty()) WATCHES.remove(world);
    }
}
