/*
 * Decides whether a canopy may close over an area without striking a Ramp. Two per-level spatial
 * indexes of loaded ramp roots and journal parts supply candidates. prepareClose combines those
 * candidates with journal state and a caller-supplied sweep into READY, PENDING or REFUSED. A
 * single listener, swapped through bindChanged, is told when a root changes.
 */
package com.evmevel.neoforge.ramp;

import com.evmevel.neoforge.world.NativeLoadedTileIndex;
import com.evmevel.redstone.ChannelList;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;

public final class NativeRampReservations {
  private static final NativeLoadedTileIndex<NativeRampEntity> ROOTS =
      new NativeLoadedTileIndex<>(NativeRampEntity.class);
  private static final NativeLoadedTileIndex<NativeRampJournalPart> PARTS =
      new NativeLoadedTileIndex<>(NativeRampJournalPart.class);
  /**
   * Shared empty READY result, returned wherever nothing stands in the way.
   */
  private static final Result CLEAR = new Result(Status.READY, Set.of(), Set.of());

  public enum Status {
    READY,
    PENDING,
    REFUSED
  }

  /**
   * readiness is asked before any intersects call, and a non-READY answer becomes the result
   * status.
   */
  public interface SweepQuery {
    Status readiness();

    boolean intersects(AABB obstruction);
  }

  public record View(
      boolean attached,
      boolean moving,
      boolean open,
      List<AABB> moatSweep
  ) {
    public View {
      // Sweeps above 65,536 boxes are rejected, and the list is copied so the view cannot change
      // afterwards.
      if (moatSweep.size() > 65_536) throw new IllegalArgumentException("Ramp sweep budget");
      moatSweep = List.copyOf(moatSweep);
    }
  }

  public record Result(
      Status status,
      Set<BlockPos> blockedCells,
      Set<BlockPos> partnerRoots
  ) {
    public Result {
      blockedCells = Set.copyOf(blockedCells);
      partnerRoots = Set.copyOf(partnerRoots);
    }
  }

  static void add(NativeRampEntity root) {
    ROOTS.add(root);
  }

  static void remove(NativeRampEntity root) {
    ROOTS.remove(root);
  }

  static void add(NativeRampJournalPart part) {
    PARTS.add(part);
  }

  static void remove(NativeRampJournalPart part) {
    PARTS.remove(part);
  }

  /**
   * Installs the change listener and returns the previously installed one.
   */
  public static BiConsumer<ServerLevel, BlockPos> bindChanged(
      BiConsumer<ServerLevel, BlockPos> next
  ) {
    BiConsumer<ServerLevel, BlockPos> previous = listener;
    listener = next;
    return previous;
  }

  static void changed(ServerLevel level, BlockPos root) {
    // Read once so the null check and the call use the same listener.
    BiConsumer<ServerLevel, BlockPos> callback = listener;
    if (callback != null) callback.accept(level, root);
  }

  private static BiConsumer<ServerLevel, BlockPos> listener;

  public static Result prepareClose(
      ServerLevel level,
      BlockPos canopyRoot,
      ChannelList canopyChannels,
      AABB conservativeArea,
      SweepQuery sweep
  ) {
    // Off the server thread, the indexes are not consulted and the close is refused.
    if (!level.getServer().isSameThread()) {
      return new Result(Status.REFUSED, Set.of(), Set.of());
    }
    Objects.requireNonNull(canopyRoot);
    Objects.requireNonNull(canopyChannels);
    Objects.requireNonNull(sweep);
    if (!ROOTS.hasMembers(level) && !PARTS.hasMembers(level)) {
      // No indexed ramps in this level: only a journal still publishing in the area holds the close.
      return NativeRampJournal.publishingInArea(level, conservativeArea)
          ? new Result(Status.PENDING, Set.of(), Set.of()) : CLEAR;
    }
    LinkedHashSet<BlockPos> blocked = new LinkedHashSet<>();
    LinkedHashSet<BlockPos> partners = new LinkedHashSet<>();
    // Parts are searched one block beyond the area and roots only within it; roots that control a
    // found part are added below.
    List<NativeRampJournalPart> candidates =
        PARTS.query(level, conservativeArea.inflate(1.0));
    LinkedHashSet<NativeRampEntity> roots = new LinkedHashSet<>(ROOTS.query(level, conservativeArea));
    boolean unknown = false;
    // A part's controller must resolve to a loaded ramp root; otherwise the result is uncertain.
    for (NativeRampJournalPart part : candidates) {
      BlockPos pos = part.controller();
      // getChunkNow returns only an already loaded chunk, so a controller in an unloaded chunk
      // counts as unknown; x >> 4 gives the chunk column, e.g. x = -1 gives -1 and x = 33 gives 2.
      LevelChunk chunk =
          level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
      BlockEntity owner = chunk == null ? null : chunk.getBlockEntities().get(pos);
      if (owner instanceof NativeRampEntity root) roots.add(root);
      else unknown = true;
    }
    for (NativeRampEntity root : roots) {
      // The first inert root found refuses the close outright and is the only cell reported.
      if (root.inert()) {
        blocked.add(root.getBlockPos());
        return new Result(Status.REFUSED, blocked, Set.of());
      }
    }
    // A journal still publishing in the area keeps the close pending.
    if (NativeRampJournal.publishingInArea(level, conservativeArea)) {
      return new Result(Status.PENDING, Set.of(), Set.of());
    }
    for (NativeRampEntity root : roots) {
      View view = root.reservationView();
      // Only moat roots sharing at least one redstone channel with the canopy can become partners
      // here, and only while attached and either moving or open.
      if (root.settings().moat() && !root.getRedstoneChannels().intersect(canopyChannels).isEmpty()) {
        if (view == null) {
          // Without a view, a journal entry at the root leaves the footprint uncertain.
          if (NativeRampJournal.atRoot(level, root.getBlockPos()) != null) unknown = true;
        } else if (view.attached() && (view.moving() || view.open())) {
          partners.add(root.getBlockPos());
        }
      }
    }
    // With no nearby parts, no partner and nothing uncertain, the sweep is never asked.
    if (candidates.isEmpty() && partners.isEmpty() && !unknown) return CLEAR;
    // The sweep is only consulted when something could overlap the canopy.
    Status ready = sweep.readiness();
    // blocked is still empty here, because the only earlier addition returns REFUSED.
    if (ready != Status.READY) return new Result(ready, blocked, partners);
    for (NativeRampJournalPart part : candidates) {
      List<AABB> physical = part.physicalBounds();
      if (physical == null) {
        // Missing bounds leave the part's footprint uncertain.
        unknown = true;
        continue;
      }
      for (AABB box : physical) {
        // Each box shrinks by 1e-7 on every side, so a box ending at x = 1.0 against a sweep
        // starting there is tested as ending at 0.9999999. The first hit marks the part blocked
        // and its controller a partner.
        if (sweep.intersects(box.deflate(1.0e-7))) {
          blocked.add(part.getBlockPos());
          partners.add(part.controller());
          break;
        }
      }
    }
    for (NativeRampEntity root : roots) {
      // Only roots already marked as partners are tested, and each must still meet the moat
      // conditions above before its moat sweep is checked.
      if (!partners.contains(root.getBlockPos())) continue;
      View view = root.reservationView();
      if (view == null
          || !root.settings().moat()
          || !view.attached()
          || !(view.moving() || view.open())
          || root.getRedstoneChannels().intersect(canopyChannels).isEmpty()) {
        continue;
      }
      for (AABB box : view.moatSweep()) {
        if (sweep.intersects(box.deflate(1.0e-7))) {
          blocked.add(root.getBlockPos());
          break;
        }
      }
    }
    // Partners alone do not hold the close: with no blocked cells and no uncertainty, the shared
    // CLEAR is returned and the partner set is dropped.
    return blocked.isEmpty() && !unknown
        ? CLEAR : new Result(Status.PENDING, blocked, partners);
  }

  private NativeRampReservations() {}
}
