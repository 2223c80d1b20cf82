/*
 * Holds server startup until every level's Ramp journal is recovered. When a recovery root exists,
 * levels are polled in passes: a refused level with startup actor operations is repaired by a cold
 * actor recovery, and each active operation in a ready level is adopted, with one repair and one
 * adoption in flight at a time. Passes are separated by a 1 ms sleep, and a 30 second deadline
 * aborts startup. The static startup server marks the recovery window that active checks.
 */
package com.evmevel.neoforge.ramp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartingEvent;

@EventBusSubscriber(modid = "evmevel")
public final class NativeRampRecoveryAdmission {
  /**
   * Non-null only while starting runs recovery, and cleared in the outer finally whatever the
   * outcome.
   */
  private static MinecraftServer startup;

  static volatile Consumer<ServerLevel> storageProbe;

  /**
   * True only for the exact level instance the recovering server holds for that dimension, and
   * only on that server's thread during recovery.
   */
  static boolean active(ServerLevel level) {
    return startup != null
        && startup == level.getServer()
        && startup.isSameThread()
        && startup.getLevel(level.dimension()) == level;
  }

  @SubscribeEvent
  public static void starting(ServerStartingEvent event) {
    MinecraftServer server = event.getServer();
    try {
      // With no recovery root, startup proceeds untouched; an I/O failure while checking aborts
      // startup instead of assuming there is nothing to recover.
      if (!NativeRampJournal.recoveryRootPresent(server)) return;
    } catch (IOException failure) {
      throw new IllegalStateException("Ramp recovery admission cannot inspect journal directory", failure);
    }
    // A recovery already running is rejected before startup is overwritten.
    if (startup != null) throw new IllegalStateException("Nested Ramp startup recovery");
    startup = server;
    // Each in-flight repair or adoption is paired with the level it serves, so only that level
    // polls it and the finally blocks can close whatever is left open.
    NativeRampColdActorRecovery repair = null;
    ServerLevel repairing = null;
    NativeRampHealthyAdoption adoption = null;
    ServerLevel adopting = null;
    NativeRampJournal.Operation adoptedOperation = null;
    RuntimeException problem = null;
    try {
      try {
        ArrayList<ServerLevel> pending = new ArrayList<>();
        for (ServerLevel level : server.getAllLevels()) pending.add(level);
        // The probe is read once and run over every level only when the transmitter phase property
        // starts with ramp-actor-storage-.
        Consumer<ServerLevel> probe = storageProbe;
        if (probe != null
            && System.getProperty("evmevel.transmitterPhase", "")
                .startsWith("ramp-actor-storage-")) {
          for (ServerLevel level : pending) probe.accept(level);
        }
        // The deadline covers all passes; each pass reloads every pending level's journal, so
        // progress made by a repair or adoption shows on the next load.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30L);
        while (!pending.isEmpty()) {
          Iterator<ServerLevel> iterator = pending.iterator();
          while (iterator.hasNext()) {
            ServerLevel level = iterator.next();
            NativeRampJournal.Status status = NativeRampJournal.load(level);
            if (status == NativeRampJournal.Status.REFUSED
                && !NativeRampJournal.startupActorOperations(level).isEmpty()) {
              if (repair == null) {
                repair = new NativeRampColdActorRecovery(
                    level, NativeRampJournal.startupActorOperations(level));
                repairing = level;
              }
              // Only one level is repaired at a time; any other level waits as pending.
              if (repairing == level) {
                status = repair.poll();
                if (status == NativeRampJournal.Status.READY) {
                  repair.close();
                  repair = null;
                  repairing = null;
                }
              } else {
                status = NativeRampJournal.Status.PENDING;
              }
            }
            if (status == NativeRampJournal.Status.REFUSED) {
              throw new IllegalStateException(
                  "Ramp recovery admission refused in "
                      + level.dimension().location()
                      + ": "
                      + NativeRampJournal.loadFailure(level));
            }
            if (status == NativeRampJournal.Status.READY) {
              List<NativeRampJournal.Operation> active = NativeRampJournal.activeOperations(level);
              if (!active.isEmpty()) {
                // Adopt one active operation at a time before gameplay; the level stays pending
                // until no active operations remain.
                if (adoption == null) {
                  adoptedOperation = active.getFirst();
                  adoption = new NativeRampHealthyAdoption(level, adoptedOperation);
                  adopting = level;
                }
                if (adopting == level) {
                  status = adoption.poll();
                  if (status == NativeRampJournal.Status.READY) {
                    NativeRampJournal.adopted(level, adoptedOperation);
                    adoption.close();
                    adoption = null;
                    adopting = null;
                    adoptedOperation = null;
                    // Forced back to PENDING so the level stays listed and is reloaded, and the
                    // next pass adopts the next first active operation, if any.
                    status = NativeRampJournal.Status.PENDING;
                  }
                } else {
                  status = NativeRampJournal.Status.PENDING;
                }
              }
            }
            if (status == NativeRampJournal.Status.READY) iterator.remove();
          }
          if (pending.isEmpty()) break;
          // Comparing the difference with zero stays correct if nanoTime wraps: a deadline of
          // Long.MAX_VALUE minus 5 and a clock of Long.MIN_VALUE plus 5 gives a difference of 11,
          // so the deadline counts as passed.
          if (System.nanoTime() - deadline >= 0L) {
            throw new IllegalStateException(
                "Ramp recovery admission timed out; journals retained before gameplay");
          }
          try {
            Thread.sleep(1L);
          } catch (InterruptedException failure) {
            // The interrupt flag is restored before aborting so callers further up still see it.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(
                "Ramp recovery admission interrupted; journals retained", failure);
          }
        }
      } catch (RuntimeException failure) {
        // Kept so a failure while closing the repair or adoption is attached as suppressed instead
        // of hiding the original error.
        problem = failure;
        throw failure;
      } finally {
        try {
          if (repair != null) repair.close();
        } catch (RuntimeException failure) {
          if (problem == null) throw failure;
          problem.addSuppressed(failure);
        }
        try {
          if (adoption != null) adoption.close();
        } catch (RuntimeException failure) {
          if (problem == null) throw failure;
          problem.addSuppressed(failure);
        }
      }
    } finally {
      startup = null;
    }
  }

  private NativeRampRecoveryAdmission() {}
}
