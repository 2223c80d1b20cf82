/*
 * Journals arm transfers per server world so that an interrupted move can be rolled back or
 * finished after a crash. Before a move, ready snapshots the affected cells into an NBT record and
 * writes it to disk on a single background thread; until that write finishes, the cells are frozen
 * and locked against breaking, placing and right-clicking. Each world tick, step drives every hold
 * through apply, rollback, checkpoint and journal deletion, and then publishes the cells again. On
 * world load, journals still on disk are read back as recovering holds, and every position stays
 * locked until that read has been merged into HOLDS. Callers poll ready until it returns true, and
 * then report the outcome with applied or failed.
 */
package com.evmevel.gear;

import com.evmevel.copier.CopyWorld;
import com.evmevel.copier.PhysicalTileFactory;
import com.evmevel.persistence.JournalFiles;
import com.evmevel.persistence.RenamedBlocks;
import com.evmevel.persistence.RetiredCockpitGlass;
import com.evmevel.tiles.TileEntityTurntableSurface;
import com.evmevel.tiles.WorldActionAuthorization;
import com.evmevel.vehicle.RFToolsCompat;
import com.evmevel.vehicle.TransferCheckpoint;
import com.evmevel.vehicle.TransferNetworkCompat;
import com.evmevel.vehicle.VehicleTransfer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTUtil;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.world.BlockEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.EventPriority;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

@Mod.EventBusSubscriber(modid = "evmevel")
public final class ArmTransactions {
   /**
    * Single worker with a queue of 32; AbortPolicy makes submit throw RejectedExecutionException
    * when the queue is full, and callers treat that as "try again on a later call or tick". The
    * daemon thread does not keep the JVM alive.
    */
   private static final ThreadPoolExecutor IO = new ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS,
      new ArrayBlockingQueue(32), r -> {
      Thread t = new Thread(r, "Vandor arm journals");
      t.setDaemon(true);
      return t;
   }, new ThreadPoolExecutor.AbortPolicy());

   /**
    * For each world, maps the arm controller position (a hold's root) to its active hold. The
    * identity maps compare worlds by reference, and the inner LinkedHashMap keeps holds in
    * insertion order for tick.
    */
   private static final Map<WorldServer, Map<BlockPos, Hold>> HOLDS = new IdentityHashMap<>();
   /**
    * Background journal reads for each world; an entry stays until load merges its result into
    * HOLDS, or until the world unloads.
    */
   private static final Map<WorldServer, Future<List<Hold>>> LOADING = new IdentityHashMap<>();
   /**
    * Worlds whose journals are merged; until a world is in here, locked reports every position of
    * it as locked.
    */
   private static final Set<WorldServer> LOADED =
      Collections.newSetFromMap(new IdentityHashMap<>());
   /**
    * Called only while the evmevel.reprolab property is set, so it does nothing in normal play.
    */
   static Consumer<String> testFault;

   /**
    * Test hook called with a stage name at points in preparation, apply and harvest; it runs only
    * when both the hook and the property are set.
    */
   private static void fault(String stage) {
      if (testFault != null && System.getProperty("evmevel.reprolab") != null)
         testFault.accept(stage);
   }
   /**
    * The arm whose own hold is exempt from locked for code running on this thread; a Scope sets
    * it.
    */
   private static final ThreadLocal<GearTileEntity> ACTOR = new ThreadLocal<>();
   /**
    * When true on this thread, locking, preparation, blocking and ticking are all skipped.
    */
   private static final ThreadLocal<Boolean> MATRIX =
      ThreadLocal.withInitial(() -> Boolean.FALSE);

   /**
    * The returned closer restores the previous flag rather than clearing it, so nested uses unwind
    * in order.
    */
   static AutoCloseable matrix() {
      if (System.getProperty("evmevel.reprolab") == null)
         throw new IllegalStateException("Test fixture only");
      boolean old = MATRIX.get();
      MATRIX.set(true);
      return () -> MATRIX.set(old);
   }

   /**
    * The field initializer reads the previous actor before the constructor body replaces it, so
    * close restores nested scopes; it removes the entry when there was none, leaving no
    * thread-local value behind.
    */
   static final class Scope implements AutoCloseable {
      private final GearTileEntity before = ACTOR.get();
      Scope(GearTileEntity arm) {
         ACTOR.set(arm);
      }
      public void close() {
         if (before == null)
            ACTOR.remove();
         else
            ACTOR.set(before);
      }
   }

   /**
    * Meant for try-with-resources, so the actor is reset even if the body throws.
    */
   static Scope authorizing(GearTileEntity arm) {
      return new Scope(arm);
   }

   /**
    * One journal record and its progress. durable means the file write finished, applied means the
    * move happened, recovering asks step to roll back, retiring means journal deletion is queued,
    * and a non-null error stops further stepping while the cells stay locked.
    */
   private static final class Hold {
      final WorldServer world;
      final Path file;
      final NBTTagCompound record;
      final BlockPos root;
      final List<BlockPos> cells = new ArrayList<>();
      Future<?> io;
      TransferCheckpoint checkpoint;
      boolean durable;
      boolean applied;
      boolean recovering;
      boolean retiring;
      boolean harvestPublished;
      int preparedTicks;
      String error;

      /**
       * Validation reads the passed record: schema must be 1, there must be 1 to 0x8001 Before
       * rows, positions must be distinct and within 128 of the root on each axis, and the root
       * must be among them. For example, with root (0,64,0) a cell at (129,64,0) is rejected.
       * cells keeps the row order, which recover relies on to pair row n with cells.get(n).
       */
      Hold(WorldServer world, Path file, NBTTagCompound record, boolean recovering) {
         this.world = world;
         this.file = file;
         this.record = RetiredCockpitGlass.itemData(record);
         this.recovering = recovering;
         if (record.func_74762_e(("Sch" + "ema")) != 1) throw new IllegalArgumentException("Unknown arm journal schema");
         this.root = BlockPos.func_177969_a(record.func_74763_f("Root"));
         net.minecraft.nbt.NBTTagList list = record.func_150295_c("Before", 10);
         if (list.func_74745_c() < 1 || list.func_74745_c() > 0x8001) throw new IllegalArgumentException("Invalid arm journal size");
         java.util.Set<BlockPos> unique = new java.util.HashSet<>();
         for (int n = 0; n < list.func_74745_c(); n++) {
            BlockPos pos = BlockPos.func_177969_a(list.func_150305_b(n).func_74763_f("Pos"));
            // The long casts keep the coordinate differences from overflowing int.
            if (!unique.add(pos) || Math.abs((long) pos.func_177958_n() - root.func_177958_n()) > 128
               || Math.abs((long) pos.func_177956_o() - root.func_177956_o()) > 128
               || Math.abs((long) pos.func_177952_p() - root.func_177952_p()) > 128)
               throw new IllegalArgumentException("Invalid arm journal cells");
            cells.add(pos);
         }
         if (!unique.contains(root)) throw new IllegalArgumentException("Arm journal has no controller");
      }

      /**
       * True only when every payload item position and every cell passes the world's check; step
       * waits for this before touching IO results or applying anything.
       */
      boolean loaded() {
         for (NBTTagCompound item : ArmPayloadHarvest.items(record)) {
            net.minecraft.nbt.NBTTagList p = item.func_150295_c("Pos", 6);
            if (!world.func_175668_a(new BlockPos(p.func_150309_d(0), p.func_150309_d(1),
               p.func_150309_d(2)), false))
               return false;
         }
         for (BlockPos pos : cells)
            if (!world.func_175668_a(pos, false)) return false;
         return true;
      }

      /**
       * Distinct chunks, cells first and then item positions, with no repeats; used to build the
       * TransferCheckpoint.
       */
      java.util.Set<net.minecraft.world.chunk.Chunk> chunks() {
         java.util.Set<net.minecraft.world.chunk.Chunk> chunks = new java.util.LinkedHashSet<>();
         for (BlockPos pos : cells) chunks.add(world.func_175726_f(pos));
         for (NBTTagCompound item : ArmPayloadHarvest.items(record)) {
            net.minecraft.nbt.NBTTagList p = item.func_150295_c("Pos", 6);
            chunks.add(world.func_175726_f(new BlockPos(p.func_150309_d(0), p.func_150309_d(1), p.func_150309_d(2))));
         }
         return chunks;
      }
   }

   /**
    * One journal directory per dimension, under the data folder of the world's save directory.
    */
   private static Path directory(WorldServer world) {
      return world.func_72860_G().func_75765_b().toPath()
         .resolve("data/evmevel-arms-" + world.field_73011_w.getDimension());
   }

   /**
    * Marks a record rejected for size or encoding, so rejectPreparation can tell it apart from an
    * ordinary disk failure.
    */
   private static final class PreparationRejected extends IOException {
      PreparationRejected(Throwable cause) {
         super("Attachment recovery data is too large; source retained", cause);
      }
   }

   /**
    * Compresses the record, refuses more than 8 MiB compressed, then decodes it again under the
    * same 16 MiB size tracker that beginLoad uses, so a journal that is written can also be read
    * back. An uncommitted harvest gets 1024 bytes less budget, leaving room for the
    * HarvestCommitted flag that step adds before it rewrites the same record. Any IOException or
    * RuntimeException becomes PreparationRejected.
    */
   static byte[] encodeForRecovery(NBTTagCompound record) throws IOException {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         net.minecraft.nbt.CompressedStreamTools.func_74799_a(record, bytes);
         if (bytes.size() > 8 * 1024 * 1024) throw new IOException("Compressed journal limit");
         byte[] encoded = bytes.toByteArray();
         try (java.io.DataInputStream input =
                 new java.io.DataInputStream(new java.util.zip.GZIPInputStream(new ByteArrayInputStream(encoded)))) {
            long budget = 16L * 1024 * 1024;
            if ("harvest".equals(record.func_74779_i("Operation")) && !record.func_74767_n("HarvestCommitted")) {
               budget -= 1024;
            }
            net.minecraft.nbt.CompressedStreamTools.func_152456_a(input,
               new net.minecraft.nbt.NBTSizeTracker(budget));
         }
         return encoded;
      } catch (IOException | RuntimeException rejected) {
         throw new PreparationRejected(rejected);
      }
   }

   /**
    * Applies only to a fresh hold that is not durable, applied or recovering; it unwraps the
    * ExecutionException thrown by Future.get. It drops the hold, publishes its frozen non-root
    * cells, notifies neighbours and tells the arm. It returns false otherwise, so the caller
    * handles the failure as ordinary.
    */
   private static boolean rejectPreparation(Hold hold, Exception failure) {
      Throwable cause = failure instanceof java.util.concurrent.ExecutionException ? failure.getCause() : failure;
      if (!(cause instanceof PreparationRejected) || hold.durable || hold.applied || hold.recovering) return false;
      Map<BlockPos, Hold> holds = HOLDS.get(hold.world);
      // The two-argument remove drops the entry only if this same hold is still mapped at the
      // root.
      if (holds != null) holds.remove(hold.root, hold);
      for (BlockPos at : hold.cells)
         if (!at.equals(hold.root)) publish(hold, at);
      notifyNeighbours(hold);
      TileEntity tile = hold.world.func_175625_s(hold.root);
      if (tile instanceof GearTileEntity) ((GearTileEntity) tile).preparationRejected(cause.getMessage());
      return true;
   }

   /**
    * Encodes first, so a rejected record never reaches disk. It writes a .tmp sibling, syncs it,
    * and atomically moves it over the target, replacing any older version, then syncs the
    * directory so the rename survives a crash. A reader therefore sees either the whole old file
    * or the whole new one.
    */
   private static void write(Path file, NBTTagCompound record) throws IOException {
      byte[] encoded = encodeForRecovery(record);
      java.nio.file.Files.createDirectories(file.getParent());
      Path temp = file.resolveSibling(file.getFileName() + ".tmp");
      try (FileOutputStream output = new FileOutputStream(temp.toFile())) {
         output.write(encoded);
         output.getFD().sync();
      }
      java.nio.file.Files.move(temp, file, java.nio.file.StandardCopyOption.ATOMIC_MOVE,
         java.nio.file.StandardCopyOption.REPLACE_EXISTING);
      JournalFiles.syncDirectory(file.getParent());
   }

   /**
    * Queues at most one read per world. Each *.nbt file becomes a recovering Hold; .tmp files do
    * not match the pattern. More than 256 files, a file over 8 MiB, or any unreadable or invalid
    * file fails the whole read. A rejected submit leaves LOADING empty, so the next call submits
    * again.
    */
   private static void beginLoad(WorldServer world) {
      if (LOADED.contains(world) || LOADING.containsKey(world)) return;
      Path directory = directory(world);
      try {
         LOADING.put(world, IO.submit(() -> {
            List<Hold> result = new ArrayList<>();
            if (java.nio.file.Files.isDirectory(directory))
               try (java.nio.file.DirectoryStream<Path> files =
                       java.nio.file.Files.newDirectoryStream(directory, "*.nbt")) {
                  for (Path file : files) {
                     // Checked before each file is read, so a 257th journal fails the load even if
                     // all the others are valid.
                     if (result.size() >= 256
                        || java.nio.file.Files.size(file) > 8 * 1024 * 1024)
                        throw new IOException("Arm recovery journal limit exceeded");
                     try (java.io.InputStream input = java.nio.file.Files.newInputStream(file);
                          java.io.DataInputStream data =
                             new java.io.DataInputStream(new java.util.zip.GZIPInputStream(input))) {
                        result.add(new Hold(world, file, net.minecraft.nbt.CompressedStreamTools.func_152456_a(
                           data, new net.minecraft.nbt.NBTSizeTracker(16L * 1024 * 1024)), true));
                     } catch (IOException | RuntimeException unreadable) {
                        throw new IOException("Arm recovery journal " + file + " cannot be read", unreadable);
                     }
                  }
               }
            return result;
         }));
      } catch (RejectedExecutionException rejected) { /* retried on the next load attempt */ }
   }

   /**
    * Never blocks: it returns false while the read is pending. Once the read is done it merges the
    * holds into HOLDS and marks the world loaded. If the read failed, or two journals share a
    * root, it logs once per world and returns false; the failed future stays in LOADING, so the
    * world stays locked until it unloads.
    */
   private static boolean load(WorldServer world) {
      if (LOADED.contains(world)) return true;
      beginLoad(world);
      Future<List<Hold>> future = LOADING.get(world);
      if (future == null || !future.isDone()) return false;
      try {
         Map<BlockPos, Hold> holds = HOLDS.computeIfAbsent(world, w -> new LinkedHashMap<>());
         for (Hold hold : future.get())
            if (holds.putIfAbsent(hold.root, hold) != null)
               throw new IOException("Overlapping arm recovery controllers");
         LOADED.add(world);
         LOADING.remove(world);
         return true;
      } catch (Exception failure) {
         if (LOAD_REPORTED.add(world))
            org.apache.logging.log4j.LogManager.getLogger("evmevel").error(
               "Arm moves are blocked in dimension {}: the arm recovery journal in {} could not be loaded",
               world.field_73011_w.getDimension(), directory(world), failure);
         return false;
      }
   }

   /**
    * Weak keys, so unloaded worlds drop out of the set without explicit removal.
    */
   private static final java.util.Set<WorldServer> LOAD_REPORTED =
      java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());

   /**
    * Takes the arm from the current authorizing scope, if any, as the exempt actor.
    */
   public static boolean locked(World world, BlockPos pos) {
      return locked(world, pos, ACTOR.get());
   }

   /**
    * A null actor means that no hold is exempt, including the caller's own.
    */
   static boolean lockedForResourceTransfer(World world, BlockPos pos) {
      return locked(world, pos, null);
   }

   /**
    * Client worlds and matrix mode are never locked; a world whose journals are not yet loaded is
    * locked everywhere. A cell in a hold is exempt only for an actor in the same world whose
    * position equals that hold's root.
    */
   private static boolean locked(World world, BlockPos pos, GearTileEntity actor) {
      if (MATRIX.get() || !(world instanceof WorldServer)) return false;
      WorldServer server = (WorldServer) world;
      if (!load(server)) return true;
      Map<BlockPos, Hold> holds = HOLDS.get(server);
      if (holds == null) return false;
      for (Hold hold : holds.values())
         if (hold.cells.contains(pos) && (actor == null || actor.func_145831_w() != world
            || !actor.func_174877_v().equals(hold.root)))
            return true;
      return false;
   }

   /**
    * Only reads the current state; it does not trigger loading, and it reports "no-hold" when the
    * root has no hold.
    */
   static String diagnostic(World world, BlockPos root) {
      Map<BlockPos, Hold> holds = HOLDS.get(world);
      Hold hold = holds == null ? null : holds.get(root);
      return hold == null ? "no-hold" : "operation=" + hold.record.func_74779_i("Operation")
         + " durable=" + hold.durable + " applied=" + hold.applied
         + " recovering=" + hold.recovering + " retiring=" + hold.retiring
         + " preparedTicks=" + hold.preparedTicks
         + " io=" + (hold.io == null ? "none" : (hold.io.isDone() ? "done" : "pending"))
         + " error=" + hold.error;
   }

   /**
    * Journals only the arm's own cell plus the extra data, and ignores the result; step applies
    * the harvest once the write is durable. The scope makes this arm the actor for the lock checks
    * inside ready.
    */
   static void prepareHarvest(GearTileEntity arm, NBTTagCompound extra) {
      try (Scope scope = authorizing(arm)) {
         ready(arm, "harvest", java.util.Collections.<BlockPos>emptyList(), extra);
      }
   }

   static boolean ready(GearTileEntity arm, String operation, Collection<BlockPos> changed) {
      return ready(arm, operation, changed, null);
   }

   /**
    * A handshake spread over several calls. The first call snapshots the cells, queues the write,
    * freezes the non-root cells and returns false; later calls return false while the write is
    * pending and true once it is durable. For example: the first call queues the write and returns
    * false; the next call finds it done, sets durable and returns true; any further call returns
    * true at once. A hold that is recovering, applied or for another operation gives false, and a
    * stored error is thrown.
    */
   private static boolean ready(GearTileEntity arm, String operation,
      Collection<BlockPos> changed, NBTTagCompound extra) {
      if (MATRIX.get() || !(arm.func_145831_w() instanceof WorldServer)) return true;
      WorldServer world = (WorldServer)arm.func_145831_w();
      // Refuses when the world's save flag is set, as the message says, because the journal would
      // not be kept.
      if (world.field_73058_d) throw new IllegalArgumentException("Enable world saving before moving an arm attachment");
      if (!load(world)) return false;
      Map<BlockPos, Hold> holds = HOLDS.computeIfAbsent(world, w -> new LinkedHashMap<>());
      Hold hold = holds.get(arm.func_174877_v());
      if (hold != null) {
         if (hold.recovering || hold.applied || !hold.record.func_74779_i("Operation").equals(operation)) return false;
         if (hold.error != null) throw new IllegalArgumentException(hold.error);
         // The write is already durable, so the call confirms again without touching IO.
         if (hold.durable) { fault("prepared"); return true; }
         if (hold.io == null || !hold.io.isDone()) return false;
         try {
            hold.io.get();
            hold.io = null;
            hold.durable = true;
            fault("prepared");
            return true;
         } catch (Exception failure) {
            if (rejectPreparation(hold, failure))
               throw new IllegalArgumentException("Attachment recovery data is too large; source retained", failure);
            // The error sticks on the hold, so every later call throws it and step skips the hold.
            hold.error = "Arm journal could not be saved; source retained";
            throw new IllegalArgumentException(hold.error, failure);
         }
      }
      // Caps new preparations at 8 holds per world; journals loaded from disk are not counted
      // against this when they are read.
      if (holds.size() >= 8) return false;
      // The LinkedHashSet removes duplicates and keeps order; the root is appended when absent,
      // because the Hold constructor requires it.
      Set<BlockPos> positions = new LinkedHashSet<>(changed);
      positions.add(arm.func_174877_v());
      NBTTagList before = new NBTTagList();
      for (BlockPos pos : positions) {
         // A cell that is unavailable or held by another journal aborts the preparation before
         // anything is queued.
         if (!world.func_175668_a(pos, false) || locked(world, pos))
            throw new IllegalArgumentException("Arm transfer cells are unavailable");
         NBTTagCompound cell = new NBTTagCompound();
         cell.func_74772_a("Pos", pos.func_177986_g());
         // The block state and tile NBT saved here are the preimage that recover restores.
         cell.func_74782_a(("Sta" + "te"), NBTUtil.func_190009_a(new NBTTagCompound(), world.func_180495_p(pos)));
         TileEntity tile = world.func_175625_s(pos);
         if (tile != null) cell.func_74782_a("Tile", TransferNetworkCompat.write(tile));
         before.func_74742_a(cell);
      }
      NBTTagCompound record = new NBTTagCompound();
      record.func_74768_a(("Sch" + "ema"), 1);
      record.func_74772_a("Root", arm.func_174877_v().func_177986_g());
      record.func_74778_a("Operation", operation);
      java.util.UUID authorized = WorldActionAuthorization.actorId(arm);
      if (authorized != null) record.func_186854_a("AuthorizationActor", authorized);
      record.func_74782_a("Before", before);
      if (extra != null) record.func_179237_a(extra);
      Hold created = new Hold(world, directory(world).resolve(UUID.randomUUID() + ".nbt"), record, false);
      try {
         // If submit throws, nothing has been registered yet, so the next call rebuilds the
         // snapshot from scratch.
         created.io = IO.submit(() -> {
            write(created.file, record);
            return null;
         });
         holds.put(created.root, created);
         if ("detach".equals(operation) && arm.payload() != null)
            ArmCoreRenderTransfer.capturing(arm, arm.payload());
         for (BlockPos pos : created.cells) {
            if (pos.equals(created.root)) continue;
            freeze(created, pos);
         }
         // False even on success: the caller has to call again until the write is durable.
         return false;
      } catch (RejectedExecutionException busy) {
         return false;
      }
   }

   /**
    * Freezes one cell with the most fitting preimage. Before a restore is applied, an arm owned by
    * the root is left alone. Tiles whose network compat keeps a frozen preimage get the payload's
    * native snapshot once a restore is applied, and otherwise the journal's Tile row; any other
    * tile gets a plain freeze. It is called on every tick, on chunk load, after apply and after
    * recovery.
    */
   private static void freeze(Hold hold, BlockPos pos) {
      TileEntity raw = hold.world.func_175625_s(pos);
      if (!hold.applied && !hold.recovering && hold.record.func_74779_i("Operation").equals("restore")
            && raw instanceof GearTileEntity
            && hold.root.equals(((GearTileEntity)raw).owner()))
         return;
      if (TransferNetworkCompat.retainFrozenPreimage(raw)) {
         if (hold.applied && !hold.recovering && hold.record.func_74779_i("Operation").equals("restore")) {
            TileEntity owner = hold.world.func_175625_s(hold.root);
            ArmPayload payload = owner instanceof GearTileEntity ? ((GearTileEntity)owner).payload() : null;
            NBTTagCompound selected = payload == null ? null : payload.nativeSnapshotAt((GearTileEntity)owner, pos);
            CopyWorld.freeze(hold.world, pos, selected);
            return;
         }
         NBTTagList before = hold.record.func_150295_c("Before", 10);
         for (int i = 0; i < before.func_74745_c(); i++) {
            NBTTagCompound row = before.func_150305_b(i);
            // Rows are matched by comparing packed positions; a retained-preimage tile with no row
            // throws below.
            if (row.func_74763_f("Pos") == pos.func_177986_g()) {
               CopyWorld.freeze(hold.world, pos, row.func_150297_b("Tile", 10) ? row.func_74775_l("Tile") : null);
               return;
            }
         }
         throw new IllegalArgumentException("Foreign transfer preimage is missing");
      }
      CopyWorld.freeze(hold.world, pos);
   }

   /**
    * Re-freezes the cells after the move, so a restore's retained-preimage tiles now take the
    * payload snapshot instead of the journal row.
    */
   static void applied(GearTileEntity arm) {
      if (MATRIX.get() || !(arm.func_145831_w() instanceof WorldServer)) return;
      Map<BlockPos, Hold> holds = HOLDS.get(arm.func_145831_w());
      Hold hold = holds == null ? null : holds.get(arm.func_174877_v());
      if (hold != null) {
         hold.applied = true;
         for (BlockPos pos : hold.cells)
            if (!pos.equals(hold.root)) freeze(hold, pos);
         fault(hold.record.func_74779_i("Operation"));
      }
   }

   /**
    * Marks the hold for rollback; the next step calls recover. Without a hold for this arm it does
    * nothing.
    */
   static void failed(GearTileEntity arm) {
      if (MATRIX.get()) return;
      Map<BlockPos, Hold> holds = HOLDS.get(arm.func_145831_w());
      Hold hold = holds == null ? null : holds.get(arm.func_174877_v());
      if (hold != null) {
         hold.recovering = true;
         hold.applied = false;
      }
   }

   /**
    * The arm may not act while its hold is applied, recovering or retiring, during any harvest, or
    * while the world's journals are unloaded.
    */
   public static boolean blocked(GearTileEntity arm) {
      if (MATRIX.get() || !(arm.func_145831_w() instanceof WorldServer)) return false;
      WorldServer world = (WorldServer) arm.func_145831_w();
      if (!load(world)) return true;
      Map<BlockPos, Hold> holds = HOLDS.get(world);
      Hold hold = holds == null ? null : holds.get(arm.func_174877_v());
      return hold != null && (hold.applied || hold.recovering || hold.retiring
         || hold.record.func_74779_i("Operation").equals("harvest"));
   }

   /**
    * A committed harvest is carried forward as applied rather than rolled back. Otherwise the
    * harvest is rolled back, and then every row is validated and built before any block changes: a
    * state that does not re-encode to its saved tag, or a tile whose written NBT differs from its
    * data, throws and leaves the world untouched. Only then are the blocks placed, inside one
    * atomic transfer.
    */
   private static void recover(Hold hold) throws Exception {
      if (hold.record.func_74767_n("HarvestCommitted")) {
         hold.applied = true;
         hold.recovering = false;
         return;
      }
      ArmPayloadHarvest.rollback(hold.world, hold.record);
      net.minecraft.nbt.NBTTagList before = hold.record.func_150295_c("Before", 10);
      List<TileEntity> prepared = new ArrayList<>();
      List<net.minecraft.block.state.IBlockState> states = new ArrayList<>();
      for (int n = 0; n < before.func_74745_c(); n++) {
         NBTTagCompound cell = before.func_150305_b(n);
         NBTTagCompound encoded = cell.func_74775_l(("Sta" + "te"));
         net.minecraft.block.state.IBlockState state = RetiredCockpitGlass.readState(encoded);
         // Re-encoding the state must give back the saved tag, so a block that reads back as
         // something else is refused.
         if (!NBTUtil.func_190009_a(new NBTTagCompound(), state).equals(RetiredCockpitGlass.stateTag(encoded)))
            throw new IllegalArgumentException("Recovery block is unavailable");
         states.add(state);
         // A legacy matter block takes its tile data from RenamedBlocks for its cell, and a stored
         // tile for it is treated as invalid.
         boolean legacyMatter = "evmevel:programmable_matter_block".equals(encoded.func_74779_i("Name"));
         if (legacyMatter && cell.func_74764_b("Tile"))
            throw new IllegalArgumentException("Unexpected retired Matter Block tile");
         NBTTagCompound data = legacyMatter ? RenamedBlocks.matterTile(hold.cells.get(n))
            : (cell.func_150297_b("Tile", 10)
               ? RetiredCockpitGlass.tileData(cell.func_74775_l("Tile")) : null);
         TileEntity tile = data == null ? null : PhysicalTileFactory.create(hold.world, state, data);
         if (tile != null && !TransferNetworkCompat.write(tile).equals(data))
            throw new IllegalArgumentException("Recovery tile cannot round-trip");
         prepared.add(tile);
      }
      try (AutoCloseable atomic = VehicleTransfer.atomic(hold.world)) {
         for (int n = 0; n < before.func_74745_c(); n++) {
            BlockPos pos = hold.cells.get(n);
            hold.world.func_175713_t(pos);
            // A false result from setting the state is accepted when the world already holds
            // exactly that state (a reference comparison).
            if (!hold.world.func_180501_a(pos, states.get(n), 2)
               && hold.world.func_180495_p(pos) != states.get(n))
               throw new IllegalStateException("Arm recovery block refused");
            TileEntity tile = prepared.get(n);
            if (tile != null) {
               // Cleared again because setting the state may have created a fresh tile that the
               // prepared one must replace.
               hold.world.func_175713_t(pos);
               tile.func_145834_a(hold.world);
               tile.func_174878_a(pos);
               tile.func_145829_t();
               hold.world.func_175690_a(pos, tile);
               tile.func_70296_d();
               RFToolsCompat.placed(hold.world, pos);
            }
            // Restored cells stay frozen, keeping them held until the checkpoint finishes.
            if (!pos.equals(hold.root)) freeze(hold, pos);
         }
      }
      // Grants the actor stored at preparation back to the restored controller.
      if (hold.record.func_186855_b("AuthorizationActor"))
         WorldActionAuthorization.grant(hold.world.func_175625_s(hold.root),
            hold.record.func_186857_a("AuthorizationActor"));
      hold.applied = true;
      hold.recovering = false;
   }

   private static void notifyNeighbours(Hold hold) {
      for (BlockPos pos : hold.cells)
         if (!pos.equals(hold.root) && hold.world.func_175668_a(pos, false))
            hold.world.func_175685_c(pos, hold.world.func_180495_p(pos).func_177230_c(), false);
   }

   /**
    * Releases a frozen cell, tells the render transfer, and sends a block update with flag 2.
    * Adjacent turntable surfaces at loaded positions are rescheduled even when the cell was not
    * frozen.
    */
   private static void publish(Hold hold, BlockPos pos) {
      if (CopyWorld.frozen(hold.world, pos)) {
         CopyWorld.publish(hold.world, pos);
         ArmCoreRenderTransfer.nativePublished(hold.world, hold.root, pos);
         net.minecraft.block.state.IBlockState state = hold.world.func_180495_p(pos);
         hold.world.func_184138_a(pos, state, state, 2);
      }
      for (EnumFacing face : EnumFacing.values()) {
         BlockPos next = pos.func_177972_a(face);
         if (!hold.world.func_175668_a(next, false)) continue;
         TileEntity tile = hold.world.func_175625_s(next);
         if (tile instanceof TileEntityTurntableSurface)
            ((TileEntityTurntableSurface)tile).scheduleGroup();
      }
   }

   /**
    * Runs once per tick for each hold, with an early return at each wait. It re-holds the harvest
    * until it is published and re-freezes the loaded cells, waits for every position to load, then
    * waits for pending IO. A finished deletion publishes the cells and removes the hold. A durable
    * harvest is applied here, and an exception turns into rollback. Once applied, a committed
    * harvest is published, the checkpoint runs to completion, and then either the committed flag
    * is written or the journal deletion is queued.
    */
   private static void step(Hold hold) throws Exception {
      if (hold.error != null) return;
      if (!hold.harvestPublished) ArmPayloadHarvest.hold(hold.world, hold.record);
      for (BlockPos pos : hold.cells)
         if (!pos.equals(hold.root) && hold.world.func_175668_a(pos, false))
            freeze(hold, pos);
      if (!hold.loaded()) return;
      if (hold.io != null) {
         if (!hold.io.isDone()) return;
         try {
            hold.io.get();
         } catch (Exception failure) {
            // Only fresh holds can be rejected this way; a failure of a rewrite or deletion is
            // rethrown and tick turns it into the hold's error.
            if (rejectPreparation(hold, failure)) return;
            throw failure;
         }
         hold.io = null;
         hold.durable = true;
         if (hold.retiring) {
            for (BlockPos pos : hold.cells)
               if (!pos.equals(hold.root)) publish(hold, pos);
            HOLDS.get(hold.world).remove(hold.root);
            notifyNeighbours(hold);
            return;
         }
      }
      if (!hold.applied && !hold.recovering && hold.durable
         && hold.record.func_74779_i("Operation").equals("harvest"))
         try {
            fault("harvest-prepared");
            ArmPayloadHarvest.apply(hold.world, hold.root, hold.record);
            hold.applied = true;
            fault("harvest");
         } catch (Exception denied) {
            hold.recovering = true;
         }
      // Counts only ticks where the hold is durable, loaded and not yet applied; after 200 such
      // ticks with no call to applied, it rolls back.
      if (!hold.applied && !hold.recovering && hold.durable && ++hold.preparedTicks >= 200)
         hold.recovering = true;
      if (hold.recovering) recover(hold);
      if (!hold.applied) return;
      if (hold.record.func_74767_n("HarvestCommitted") && !hold.harvestPublished) {
         fault("harvest-committed");
         ArmPayloadHarvest.publish(hold.world, hold.record);
         hold.harvestPublished = true;
      }
      if (hold.checkpoint == null) hold.checkpoint = new TransferCheckpoint(hold.world, hold.chunks());
      if (!hold.checkpoint.step()) return;
      hold.checkpoint = null;
      // A harvest is committed in two rounds: first the flag is made durable, and only a later
      // pass, now publishing, deletes the journal.
      if (hold.record.func_74779_i("Operation").equals("harvest") && !hold.record.func_74767_n("HarvestCommitted")) {
         hold.record.func_74757_a("HarvestCommitted", true);
         // The copy is what the IO thread writes, so it stays independent of any later change to
         // the record.
         final NBTTagCompound stable = hold.record.func_74737_b();
         hold.io = IO.submit(() -> {
            write(hold.file, stable);
            return null;
         });
         return;
      }
      try {
         hold.io = IO.submit(() -> {
            java.nio.file.Files.deleteIfExists(hold.file);
            JournalFiles.syncDirectory(hold.file.getParent());
            return null;
         });
         // Set only once the deletion is queued; a rejected submit leaves retiring false, so a
         // later tick runs a fresh checkpoint and tries again.
         hold.retiring = true;
      } catch (RejectedExecutionException busy) { /* retried on a later tick */ }
   }

   @SubscribeEvent
   public static void tick(TickEvent.WorldTickEvent event) {
      // Runs only in the START phase; matrix mode skips all stepping.
      if (event.phase != TickEvent.Phase.START || !(event.world instanceof WorldServer) || MATRIX.get()) return;
      WorldServer world = (WorldServer) event.world;
      if (!load(world)) return;
      Map<BlockPos, Hold> holds = HOLDS.get(world);
      if (holds == null) return;
      // Iterates a copy because step can remove the hold it is processing.
      for (Hold hold : new ArrayList<>(holds.values()))
         try {
            step(hold);
         } catch (Exception | LinkageError failure) {
            // A stored error stops further steps and makes ready throw, while the hold stays in
            // place and its cells stay locked.
            hold.error = "Arm recovery retained: " + failure.getMessage();
            com.evmevel.EvmeVel.logger.error(hold.error, failure);
         }
   }

   /**
    * Blocks the world-load thread until the journal read completes, so recovering holds are in
    * place before play; a failure is logged and leaves the world locked.
    */
   @SubscribeEvent
   public static void loaded(net.minecraftforge.event.world.WorldEvent.Load event) {
      if (!(event.getWorld() instanceof WorldServer)) return;
      WorldServer world = (WorldServer) event.getWorld();
      beginLoad(world);
      try {
         Future<List<Hold>> future = LOADING.get(world);
         if (future != null) future.get();
         load(world);
      } catch (Exception failure) {
         com.evmevel.EvmeVel.logger.error("Arm recovery journals unavailable; transfers remain locked", failure);
      }
   }

   /**
    * When a chunk loads, the non-root cells inside it are frozen again; the chunk of a cell is
    * found by shifting its x and z right by 4.
    */
   @SubscribeEvent
   public static void chunk(net.minecraftforge.event.world.ChunkEvent.Load event) {
      Map<BlockPos, Hold> holds = HOLDS.get(event.getWorld());
      if (holds == null) return;
      for (Hold hold : holds.values())
         for (BlockPos pos : hold.cells)
            if (!pos.equals(hold.root) && pos.func_177958_n() >> 4 == event.getChunk().field_76635_g
               && pos.func_177952_p() >> 4 == event.getChunk().field_76647_h)
               freeze(hold, pos);
   }

   /**
    * Drops all state for the world and closes any open checkpoints; journals left on disk are read
    * back as recovering holds on the next load.
    */
   @SubscribeEvent
   public static void unloaded(net.minecraftforge.event.world.WorldEvent.Unload event) {
      Map<BlockPos, Hold> holds = HOLDS.remove(event.getWorld());
      if (holds != null) for (Hold hold : holds.values()) if (hold.checkpoint != null) hold.checkpoint.close();
      LOADING.remove(event.getWorld());
      LOADED.remove(event.getWorld());
   }

   /**
    * Highest priority, so a locked break is cancelled before other handlers act on it.
    */
   @SubscribeEvent(priority = EventPriority.HIGHEST)
   public static void breaking(BlockEvent.BreakEvent event) {
      if (locked(event.getWorld(), event.getPos())) event.setCanceled(true);
   }

   @SubscribeEvent(priority = EventPriority.HIGHEST)
   public static void placing(BlockEvent.PlaceEvent event) {
      if (locked(event.getWorld(), event.getPos())) event.setCanceled(true);
   }

   @SubscribeEvent(priority = EventPriority.HIGHEST)
   public static void use(PlayerInteractEvent.RightClickBlock event) {
      // Reporting SUCCESS on cancel consumes the click instead of passing it on to other use
      // handling.
      if (locked(event.getWorld(), event.getPos())) {
         event.setCanceled(true);
         event.setCancellationResult(EnumActionResult.SUCCESS);
      }
   }

   /**
    * Only static members; the private constructor prevents instances.
    */
   private ArmTransactions() {
   }
}
