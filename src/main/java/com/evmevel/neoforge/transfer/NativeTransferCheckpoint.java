/*
 * Writes to storage, one chunk per call, each chunk that holds a given set of cell positions, then
 * waits for those writes and a storage synchronization before reporting success. poll is meant to
 * be called repeatedly on the server thread, and its fields record progress so each call resumes
 * where the previous one stopped. The ownership supplier is checked once before the first write
 * and again after the flush completes, and a failed check throws. Once verified, poll returns true
 * without further work.
 */
package com.evmevel.neoforge.transfer;

import com.evmevel.neoforge.mixin.NativeRampChunkStorageAccess;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;

/**
 * Ordered, resumable durable save of the chunks holding one transfer cell set.
 */
public final class NativeTransferCheckpoint {
   private final List<ChunkPos> chunks;
   private final List<CompletableFuture<Void>> writes = new ArrayList<>();
   private int cursor;
   private CompletableFuture<Void> flush;
   private boolean verified;
   private boolean startVerified;

   public NativeTransferCheckpoint(Collection<BlockPos> cells) {
      // Between 1 and 65536 cells are accepted.
      if (cells.isEmpty() || cells.size() > 65536) {
         throw new IllegalArgumentException("Transfer checkpoint cell bound");
      }
      // Chunks are deduplicated in first-seen order, so 300 cells in one chunk give a single
      // entry; more than 256 distinct chunks throw.
      LinkedHashSet<ChunkPos> ordered = new LinkedHashSet<>();
      for (BlockPos cell : cells) ordered.add(new ChunkPos(cell));
      if (ordered.size() > 256) {
         throw new IllegalArgumentException("Transfer checkpoint chunk bound");
      }
      chunks = List.copyOf(ordered);
   }

   public List<ChunkPos> chunks() { return chunks; }

   /** Queues at most one chunk and returns true only after a complete durable flush. */
   public boolean poll(ServerLevel level, BooleanSupplier stillOwnsSource) {
      if (!level.getServer().isSameThread()) {
         throw new IllegalStateException("Transfer checkpoint requires its server thread");
      }
      if (verified) return true;
      // On a level with saving disabled the checkpoint never progresses.
      if (level.noSave) return false;
      // Every chunk must be loaded on every call; if any is not, the call makes no progress and a
      // later call resumes.
      for (ChunkPos chunk : chunks) {
         if (level.getChunkSource().getChunkNow(chunk.x, chunk.z) == null) {
            return false;
         }
      }
      // Ownership is checked once, before the first chunk is written.
      if (!startVerified) {
         if (!stillOwnsSource.getAsBoolean()) {
            throw new IllegalStateException("Transfer ownership changed before chunk checkpoint");
         }
         startVerified = true;
      }
      if (cursor < chunks.size()) {
         ChunkPos chunk = chunks.get(cursor);
         LevelChunk loaded = level.getChunkSource().getChunkNow(chunk.x, chunk.z);
         // The chunk is serialized now and its write queued; with one chunk per call, n chunks
         // need n calls before the flush stage.
         CompoundTag saved = ChunkSerializer.write(level, loaded);
         writes.add(level.getChunkSource().chunkMap.write(chunk, saved));
         cursor++;
         return false;
      }
      // join rethrows if a completed write failed.
      for (CompletableFuture<Void> write : writes) {
         if (!write.isDone()) return false;
         write.join();
      }
      // The storage synchronization is requested only once, after every queued write has finished.
      if (flush == null) {
         flush = ((NativeRampChunkStorageAccess) level.getChunkSource().chunkMap)
            .evmevel$rampWorker().synchronize(true);
         return false;
      }
      if (!flush.isDone()) return false;
      flush.join();
      // Ownership must still hold after the full chunk flush.
      if (!stillOwnsSource.getAsBoolean()) {
         throw new IllegalStateException("Transfer ownership changed after durable chunk checkpoint");
      }
      verified = true;
      return true;
   }
}
