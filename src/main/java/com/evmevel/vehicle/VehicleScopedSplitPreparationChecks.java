/*
 * Test fixture, enabled by an environment variable and a system property, that makes a
 * scoped-split journal write fail on disk and checks that the craft is left as it was. arm
 * occupies the shared journal worker, then replaces the empty journal directory with a plain file
 * so the next write hits an I/O error. tick is called repeatedly: it finds the queued transfer
 * work by reflection, records the before-image and scope, wraps the work's failure callback with
 * assertions and releases the worker. Once that callback has run, tick checks ownership, restores
 * the directory and reports success.
 */
package com.evmevel.vehicle;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.minecraft.entity.Entity;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.world.WorldServer;

/** Repro-only check that a failed scoped-split journal preparation leaves the original craft intact. */
public final class VehicleScopedSplitPreparationChecks {
  private static WorldServer world; private static UUID id; private static Path directory;
  private static CountDownLatch release; private static Future<?> blocker;
  private static boolean observing, failed; private static UUID beforeScope;
  private static int checks, ticks;
  public static boolean active() { return "1".equals(System.getenv("VANDOR_LABS_COUPLER_SCOPED_SPLIT_PREJOURNAL")); }
  /**
   * Counts each check and, on failure, releases the blocked worker before throwing so it is not
   * left waiting.
   */
  private static void need(boolean c, String m) { checks++; if (!c) { if (release != null) release.countDown(); throw new IllegalStateException("Scoped split preparation: " + m); } }
  /**
   * Reads a private field reflectively; a Class owner means a static field.
   */
  private static Object field(Object owner, String name) throws Exception { Field f = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name); f.setAccessible(true); return f.get(owner instanceof Class ? null : owner); }
  public static void arm(WorldServer worldServer, UUID uuid) throws Exception {
    need(active() && System.getProperty("evmevel.reprolab") != null, "repro-only real input");
    world = worldServer; id = uuid; CountDownLatch entered = new CountDownLatch(1); release = new CountDownLatch(1);
    // Occupying the worker keeps any journal write queued until tick has installed its hook.
    blocker = TransferJournalIO.submit(() -> { entered.countDown(); release.await(); });
    need(entered.await(5, TimeUnit.SECONDS), "existing asynchronous journal worker blocked");
    directory = worldServer.func_72860_G().func_75765_b().toPath().resolve("data").resolve("evmevel-couplings-" + worldServer.field_73011_w.getDimension());
    if (Files.isDirectory(directory)) {
      // Only an empty directory is removed, so no existing journal is lost.
      try (DirectoryStream<Path> listed = Files.newDirectoryStream(directory)) { need(!listed.iterator().hasNext(), "no existing journals changed by fixture"); }
      Files.delete(directory);
    }
    // A regular file at the directory path makes later journal writes under it fail with an I/O
    // error.
    need(!Files.exists(directory), "fresh disposable journal location"); Files.write(directory, new byte[] { 'F', 'A', 'I', 'L' });
  }
  public static boolean tick() throws Exception {
    // Gives up after 500 ticks so a failure that never arrives still ends the run.
    need(++ticks < 500, "bounded actual preparation failure");
    if (failed) {
      need(VehicleCouplingTransfer.pendingCount(world) == 0, "failed preparation creates no live WAL owner");
      EntityGroundVehicle v = (EntityGroundVehicle) world.func_175733_a(id);
      need(v != null && !v.transferInProgress && !v.ownershipBlocked && Objects.equals(v.couplerAssociationGeneration(), beforeScope) && v.couplerScopeReady(), "original exact-scope owner remains usable");
      int owners = 0; for (Entity e : world.field_72996_f) if (e instanceof EntityGroundVehicle && !e.field_70128_L) owners++;
      need(owners == 1, "no second owner before journal publication");
      // Restores the directory and waits for the blocker task to finish before reporting success.
      Files.delete(directory); Files.createDirectories(directory); blocker.get();
      System.out.println("[evmevel][reprolab] scoped-split-prejournal PASS checks=" + checks + " realSharedWorker/filesystemFailure/exactPreparedBefore/originalScope/oneOwner"); return true;
    }
    // Once the hook is in place, ticks only wait for the failure callback.
    if (observing) return false;
    ArrayDeque<?> queue = (ArrayDeque<?>) ((Map<?, ?>) field(VehicleCouplingTransfer.class, "QUEUES")).get(world);
    // Waits until the first queued work has a hold and, below, a journal future still pending.
    if (queue == null || queue.isEmpty()) return false; Object work = queue.peek(); Object hold = field(work, "hold");
    if (hold == null) return false; java.util.concurrent.Future<?> write = (java.util.concurrent.Future<?>) field(work, "journal");
    need(write != null && !write.isDone(), "real pending disk operation is not gameplay rejection");
    NBTTagCompound record = ((NBTTagCompound) field(hold, "record")).func_74737_b(), before = record.func_74775_l("Before");
    EntityGroundVehicle v = (EntityGroundVehicle) world.func_175733_a(id); beforeScope = VehicleScopedSplitRecoveryChecks.originalScope(before, v);
    need(v.structure.write().equals(before.func_74775_l("Craft")) && Objects.equals(v.couplerAssociationGeneration(), beforeScope) && v.couplerScopeReady(), "exact frozen original prepared before-image and scope");
    // The original callback is wrapped, not replaced: finally always passes the error on after the
    // assertions run.
    java.lang.reflect.Field failure = work.getClass().getDeclaredField("failed"); failure.setAccessible(true); @SuppressWarnings("unchecked") Consumer<Exception> original = (Consumer<Exception>) failure.get(work);
    failure.set(work, (Consumer<Exception>) error -> { try { Throwable root = error; while (root.getCause() != null) root = root.getCause(); need(root instanceof IOException, "real filesystem I/O failure propagates: " + error); EntityGroundVehicle current = (EntityGroundVehicle) world.func_175733_a(id); need(current != null && current.structure.write().equals(before.func_74775_l("Craft")) && Objects.equals(current.couplerAssociationGeneration(), beforeScope), "disk failure leaves exact Source and original scope unchanged"); failed = true; } finally { original.accept(error); } });
    // Releasing the worker lets the queued journal write run and fail against the file.
    observing = true; release.countDown(); return false;
  }
  private VehicleScopedSplitPreparationChecks() {}
}
