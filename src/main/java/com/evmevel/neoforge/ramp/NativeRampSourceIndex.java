/*
 * Builds a read-only map from block cells to the source origins whose footprint covers each cell,
 * while tallying an estimated byte cost and rejecting inputs over fixed budgets. prepare runs the
 * footprint cell query once per origin, each time with a copy of the spec that holds only that
 * origin. As a result, every cell lists just the origins reaching it, in origin order, and cells
 * keep the order in which they were first seen.
 */
package com.evmevel.neoforge.ramp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;

/** Immutable cell index over one recipe's source origins. */
public final class NativeRampSourceIndex {
  private final Map<BlockPos, List<NativeRampGeometry.Origin>> cells;
  private final long retainedBytes;

  private NativeRampSourceIndex(
      Map<BlockPos, List<NativeRampGeometry.Origin>> cells, long retainedBytes) {
    this.cells = Collections.unmodifiableMap(cells);
    this.retainedBytes = retainedBytes;
  }

  public List<NativeRampGeometry.Origin> origins(BlockPos cell) {
    // A cell no origin touches yields an empty list, never null.
    return cells.getOrDefault(cell, List.of());
  }

  public Set<BlockPos> cells() { return cells.keySet(); }
  public long retainedBytes() { return retainedBytes; }

  public static NativeRampSourceIndex prepare(NativeRampFootprint.Spec footprint) {
    Map<BlockPos, ArrayList<NativeRampGeometry.Origin>> mutable = new LinkedHashMap<>();
    // The estimate starts at 160 bytes, plus 128 per origin and 80 per shape. Two origins with
    // three shapes each cost 160 + 2 × (128 + 240) = 896 bytes before any cell is counted.
    long bytes = 160L;
    long incidences = 0L;
    for (NativeRampGeometry.Origin origin : footprint.origins()) {
      bytes += 128L + 80L * origin.shapes().size();
    }
    for (NativeRampGeometry.Origin origin : footprint.origins()) {
      // Copies every field of the footprint unchanged except the origins, which are narrowed to
      // this one origin.
      var single = new NativeRampFootprint.Spec(
          footprint.root(), footprint.facing(), footprint.sourceY(), footprint.minimumAlong(),
          footprint.length(), footprint.low(), footprint.high(), footprint.start(),
          footprint.end(), footprint.treadPixels(), footprint.elevator(), footprint.travel(),
          footprint.extend(), footprint.fast(), footprint.interpolation(),
          footprint.verticalLayout(), footprint.moat(),
          List.of(origin));
      for (BlockPos cell : NativeRampFootprint.cells(single, 0.0, 1.0)) {
        var list = mutable.get(cell);
        if (list == null) {
          // Allows at most 8192 distinct cells; the check runs only when a new cell would be
          // added, and each new cell costs 128 bytes.
          if (mutable.size() >= 8192) {
            throw new IllegalArgumentException("Ramp source index cell budget");
          }
          bytes += 128L;
          list = new ArrayList<>();
          mutable.put(cell, list);
        }
        // Each cell–origin pairing costs 8 bytes. More than 131072 pairings or more than 8388608
        // bytes in total throws. The byte sum is only raised after the pairing count passes its
        // check.
        if (++incidences > 131072L
            || (bytes += Long.BYTES) > 8388608L) {
          throw new IllegalArgumentException("Ramp source index memory budget");
        }
        list.add(origin);
      }
    }
    LinkedHashMap<BlockPos, List<NativeRampGeometry.Origin>> frozen = new LinkedHashMap<>();
    // Freezes each list into an immutable copy while keeping the first-seen cell order of the
    // LinkedHashMap.
    for (var entry : mutable.entrySet()) frozen.put(entry.getKey(), List.copyOf(entry.getValue()));
    return new NativeRampSourceIndex(frozen, bytes);
  }
}
