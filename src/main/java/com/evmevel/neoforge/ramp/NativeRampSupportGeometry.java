/*
 * Decides whether a Ramp assembly holds up a body box at a given pose and belt phase, and moves a
 * saved actor's body onto the surfaces of a new pose or phase. supported probes the cells under
 * the body's feet, builds each potential part for the requested motion, and looks for a piece
 * whose top is flush with the feet while overlapping the body horizontally. rebase first re-checks
 * the stamp against its own saved pose. It then snaps the body to a belt height or maps it through
 * the rider targets, and requires support at the result. Every mismatch throws
 * IllegalArgumentException.
 */
package com.evmevel.neoforge.ramp;

import com.evmevel.ramp.RampBeltPolicy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class NativeRampSupportGeometry {
  static boolean supported(
      NativeRampAssembly assembly,
      double pose,
      double phase,
      AABB body) {
    int minimumX = Mth.floor(body.minX);
    // Subtracting 1e-7 keeps a body whose max edge lies exactly on a block boundary out of the
    // next column; minX 2.2 with maxX 3.0 probes only column 2.
    int maximumX = Mth.floor(body.maxX - 1.0E-7);
    int minimumZ = Mth.floor(body.minZ);
    int maximumZ = Mth.floor(body.maxZ - 1.0E-7);
    int probeY = Mth.floor(body.minY);
    // Probes two layers, the feet cell and the one below it, across every column. This allows at
    // most 32 cells, so a 4 × 4 footprint is the largest square allowed.
    long probeCells = 2L * (maximumX - minimumX + 1)
        * (maximumZ - minimumZ + 1);
    if (probeCells < 1L || probeCells > 32L) {
      throw new IllegalArgumentException("Ramp support footprint query bound");
    }
    NativeRampSettings settings = assembly.settings();
    var motion = new NativeRampPartData.Motion(
        0L, 0L, pose, pose, 1, false, pose);
    // An escalator setting of 0 means no belt; otherwise the belt carries the requested phase.
    var belt = settings.escalator() == 0
        ? NativeRampPartData.Belt.NONE
        : new NativeRampPartData.Belt(
            settings.escalator(), settings.speed(), phase, 0L, false, phase);
    long surfacesVisited = 0L;
    for (int x = minimumX; x <= maximumX; ++x) {
      for (int z = minimumZ; z <= maximumZ; ++z) {
        for (int y = probeY - 1; y <= probeY; ++y) {
          BlockPos cell = new BlockPos(x, y, z);
          // Cells outside the assembly's potential set have no part, so they are skipped.
          if (!assembly.potential().contains(cell)) continue;
          var data = assembly.part(cell, motion, belt);
          // Belt geometry at the given phase is used only when the belt policy reports the belt
          // deployed at this pose; otherwise the ramp geometry at the pose is used.
          var geometry = RampBeltPolicy.deployed(belt.mode(), false, pose)
              ? NativeRampBeltGeometry.snapshot(data.spec(), phase).geometry()
              : NativeRampGeometry.snapshot(data.spec(), pose);
          for (var piece : geometry.pieces()) {
            if (++surfacesVisited > 131072L) {
              throw new IllegalArgumentException("Ramp support emitted-piece budget");
            }
            AABB world = piece.box().move(cell);
            // Each horizontal axis must overlap by more than 1e-7, so boxes that merely touch at
            // an edge do not count.
            if (world.maxX <= body.minX + 1.0E-7
                || world.minX >= body.maxX - 1.0E-7
                || world.maxZ <= body.minZ + 1.0E-7
                || world.minZ >= body.maxZ - 1.0E-7) {
              continue;
            }
            // A top within 1e-6 of the feet counts as support, and the first such piece ends the
            // search.
            if (Math.abs(body.minY - world.maxY) < 1.0E-6) return true;
          }
        }
      }
    }
    return false;
  }

  static Vec3 rebase(
      NativeRampAssembly assembly,
      NativeRampSupportStamp stamp,
      double pose,
      double phase) {
    // The stamp must be supported by its own saved pose and distance before anything is mapped.
    if (!supported(assembly, stamp.pose, stamp.distance, stamp.body)) {
      throw new IllegalArgumentException(
          "Saved Ramp support does not match its authenticated recipe");
    }
    var shift = Vec3.ZERO;
    boolean poseUnchanged = Double.compare(stamp.pose, pose) == 0;
    boolean phaseUnchanged = Double.compare(stamp.distance, phase) == 0;
    if (assembly.settings().escalator() != 0 && (!poseUnchanged || !phaseUnchanged)) {
      // When the belt is deployed both before and after (pose 1.0), only the phase can differ, so
      // the body snaps to a belt height.
      if (stamp.pose == 1.0 && pose == 1.0) {
        return beltSupport(assembly, stamp, phase);
      }
      // Any other belt pose change is allowed only when both the saved and new phases are zero.
      if (stamp.distance != 0.0 || phase != 0.0) {
        throw new IllegalArgumentException(
            "Moving Ramp cannot adopt a deployed belt phase");
      }
    }
    if (!poseUnchanged) {
      // Builds a single candidate from the saved body, with the player flag taken from the stored
      // type.
      var candidate = new NativeRampRiderTargets.Candidate(
          0, stamp.body, stamp.type.equals("minecraft:player"), true, 0.0, true);
      var targets = NativeRampRiderTargets.select(
          assembly.footprint(),
          assembly.original().getBlock() instanceof StairBlock,
          stamp.pose,
          pose,
          false,
          false,
          List.of(candidate));
      // A null result means the rider mapping refused the move altogether.
      if (targets == null) {
        throw new IllegalArgumentException("Saved Ramp support cannot be mapped safely");
      }
      shift = targets.get(candidate);
      // A missing entry is tolerated only for an extended footprint without a moat, where the body
      // stays in place.
      if (shift == null) {
        if (assembly.footprint().extend() && !assembly.footprint().moat()) {
          shift = Vec3.ZERO;
        } else {
          throw new IllegalArgumentException("Saved actor has no authored Ramp transport");
        }
      }
    }
    // Whatever the mapping, the shifted body must still be supported under the new pose and phase.
    if (!supported(assembly, pose, phase, stamp.body.move(shift))) {
      throw new IllegalArgumentException(
          "Adopted Ramp pose does not support the mapped actor");
    }
    return shift;
  }

  private static Vec3 beltSupport(
      NativeRampAssembly assembly,
      NativeRampSupportStamp stamp,
      double phase) {
    var surfaces = NativeRampBeltGeometry.surfaces(
        assembly.footprint(),
        assembly.original().getBlock() instanceof StairBlock,
        phase);
    // Collects the distinct surface top heights under the body horizontally, limited to within 32
    // blocks of the feet.
    var heights = new TreeSet<Double>();
    AABB body = stamp.body;
    for (AABB surface : surfaces) {
      if (surface.maxX <= body.minX + 1.0E-7
          || surface.minX >= body.maxX - 1.0E-7
          || surface.maxZ <= body.minZ + 1.0E-7
          || surface.minZ >= body.maxZ - 1.0E-7
          || Math.abs(surface.maxY - body.minY) > 32.0) {
        continue;
      }
      heights.add(surface.maxY);
      // Allows at most 256 distinct candidate heights.
      if (heights.size() > 256) {
        throw new IllegalArgumentException("Belt support candidate budget");
      }
    }
    var targets = new ArrayList<>(heights);
    // Nearest heights are tried first, and ties go to the higher one. With feet at 10.0 and
    // heights 9.5 and 10.5, 10.5 is tried first.
    targets.sort(Comparator.comparingDouble(
            (Double height) -> Math.abs(height - body.minY))
        .thenComparing(Comparator.reverseOrder()));
    long probes = 0L;
    for (double height : targets) {
      var offset = new Vec3(0.0, height - body.minY, 0.0);
      // Shrinking the body by 1e-7 lets it rest on a surface without that contact counting as an
      // intersection.
      var candidate = body.move(offset).deflate(1.0E-7);
      boolean clear = true;
      for (AABB surface : surfaces) {
        // Caps all intersection tests across all heights at 16,777,216.
        if (++probes > 16777216L) {
          throw new IllegalArgumentException("Belt support adoption work budget");
        }
        if (candidate.intersects(surface)) {
          clear = false;
          break;
        }
      }
      if (clear
          && supported(assembly, 1.0, phase, body.move(offset))) {
        return offset;
      }
    }
    throw new IllegalArgumentException(
        "Saved actor has no clear authored belt support at its horizontal position");
  }

  private NativeRampSupportGeometry() {}
}
