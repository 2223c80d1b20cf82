/*
 * Checks whether a ramp controller may move its platform. It builds a footprint spec from the
 * controller settings and a capture plan, gets the cells the footprint sweeps over the range 0.0
 * to 1.0, and tests each cell. A cell passes if it is inside build height, already loaded, allowed
 * for the acting player, and is either a captured source, air, or a member of a canopy that is
 * opening together with the ramp. The answer is READY, PENDING with the canopy roots still to wait
 * on, or REFUSED with a message. Block reads go through getChunkNow, so an unloaded chunk leads to
 * a refusal and is never loaded.
 */
package com.evmevel.neoforge.ramp;

import com.evmevel.neoforge.canopy.NativeCanopyControl;
import com.evmevel.neoforge.canopy.NativeCanopyEntity;
import com.evmevel.neoforge.canopy.NativeCanopyGeometry;
import com.evmevel.neoforge.canopy.NativeCanopyLifecycle;
import com.evmevel.ramp.RampGeometry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public final class NativeRampClearance {
  private NativeRampClearance() {}
  public enum Status { READY, PENDING, REFUSED }
  public record Result(Status status, Set<BlockPos> cells, Set<BlockPos> canopyRoots,
                       String error) {
    /**
     * Set.copyOf freezes both sets, so a caller cannot change a Result after the fact; a null set
     * or a null element throws here.
     */
    public Result {
      cells = Set.copyOf(cells);
      canopyRoots = Set.copyOf(canopyRoots);
    }
  }

  private static Result refused(String error) {
    return new Result(Status.REFUSED, Set.of(), Set.of(), error);
  }
  /**
   * getChunkNow returns null for a chunk that is not loaded and does not load it. The shift by 4
   * floors, so x = -1 maps to chunk -1, not 0.
   */
  private static boolean loaded(ServerLevel level, BlockPos pos) {
    return !level.isOutsideBuildHeight(pos)
        && level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null;
  }
  /**
   * The caller must have checked loaded first; on an unloaded chunk getChunkNow is null and this
   * throws.
   */
  private static BlockState state(ServerLevel level, BlockPos pos) {
    return level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4)
        .getBlockState(pos);
  }

  /**
   * Both half settings are divided by 2.0 (startHalf 3 becomes 1.5), and a speed of exactly 0 is
   * passed as a boolean flag.
   */
  public static NativeRampFootprint.Spec footprint(BlockPos root, NativeRampSettings settings,
                                            NativeRampCapture.Plan plan) {
    ArrayList<NativeRampGeometry.Origin> origins = new ArrayList<>();
    for (NativeRampCapture.Source source : plan.sources())
      origins.add(new NativeRampGeometry.Origin(source.position(), source.shapes()));
    return new NativeRampFootprint.Spec(root, plan.facing(), plan.sourceY(),
        plan.minimumAlong(), plan.length(), plan.low(), plan.high(), settings.startHalf() / 2.0,
        settings.endHalf() / 2.0, settings.treadPixels(), settings.elevator(),
        settings.travelAxis(), settings.extend(), settings.speed() == 0, settings.interpolation(),
        settings.verticalLayout(), settings.moat(), origins);
  }

  public static Result inspect(NativeRampEntity owner, ServerPlayer actor,
                           NativeRampCapture.Plan plan, boolean deploying) {
    // The owner must be the exact block entity instance stored at its position in a loaded chunk
    // (an identity test), and this must run on the server thread.
    if (!(owner.getLevel() instanceof ServerLevel level)
        || !level.getServer().isSameThread() || owner.inert() || owner.isRemoved()
        || !loaded(level, owner.getBlockPos())
        || level.getChunkSource().getChunkNow(owner.getBlockPos().getX() >> 4,
        owner.getBlockPos().getZ() >> 4).getBlockEntities().get(owner.getBlockPos()) != owner
        || actor == null || actor.level() != level || !actor.isAlive() || actor.isSpectator())
      return refused("Ramp controller is unavailable");
    NativeRampSettings settings = owner.settings();
    Set<BlockPos> cells;
    try {
      // A bad spec throws IllegalArgumentException, and its message is returned as the refusal
      // text.
      cells = NativeRampFootprint.cells(
          footprint(owner.getBlockPos(), settings, plan), 0.0, 1.0);
    } catch (IllegalArgumentException failure) { return refused(failure.getMessage()); }
    HashSet<BlockPos> sources = new HashSet<>();
    for (NativeRampCapture.Source source : plan.sources()) {
      if (!loaded(level, source.position()))
        return refused("Load all platform chunks first");
      // Block states are shared instances, so != finds any change since the plan was captured.
      if (state(level, source.position()) != source.state())
        return refused("Platform source changed before preparation");
      sources.add(source.position());
    }
    HashSet<BlockPos> canopies = new HashSet<>();
    for (BlockPos cell : cells) {
      String error = permission(level, actor, cell);
      if (error != null) return refused(error);
      // Captured sources and air need nothing more; any other block must belong to a canopy that
      // cooperates, or the whole move is refused at the first such cell.
      if (sources.contains(cell) || state(level, cell).isAir()) continue;
      NativeCanopyEntity canopy = cooperative(level, cell, settings, deploying);
      if (canopy != null) { canopies.add(canopy.getBlockPos()); continue; }
      return refused("Movement path is obstructed");
    }
    // Flat layouts also check each source column across its occupied height range.
    if (!settings.moat() && !settings.verticalLayout() && settings.travelAxis() == 0) {
      for (NativeRampCapture.Source source : plan.sources()) {
        // The lower bound gets only the negative parts of the halved offsets and the upper bound
        // only the positive parts; with startHalf 3, for example, the low end gets 0.0 and the
        // high end gets 1.5. A canopy does not clear a cell in this pass.
        for (int y = RampGeometry.firstOccupiedY(
            source.position().getY(), plan.low(), Math.min(0.0, settings.startHalf() / 2.0),
            Math.min(0.0, settings.endHalf() / 2.0));
            y <= RampGeometry.lastOccupiedY(source.position().getY(), plan.high(),
                Math.max(0.0, settings.startHalf() / 2.0),
                Math.max(0.0, settings.endHalf() / 2.0)); y++) {
          BlockPos cell = new BlockPos(source.position().getX(), y, source.position().getZ());
          String error = permission(level, actor, cell);
          if (error != null) return refused(error);
          if (sources.contains(cell) || state(level, cell).isAir()) continue;
          return refused("Movement path is obstructed");
        }
      }
    }
    // Any canopy to wait on makes the result PENDING; the cells are returned in either case.
    return new Result(canopies.isEmpty() ? Status.READY : Status.PENDING, cells, canopies,
        canopies.isEmpty() ? "" : "Waiting for canopy to open");
  }

  /**
   * Returns null when the cell is allowed, otherwise the first failing check's message in the
   * order height, loading, permission.
   */
  private static String permission(ServerLevel level, ServerPlayer actor, BlockPos cell) {
    if (level.isOutsideBuildHeight(cell)) return "Travel exceeds world height";
    if (!loaded(level, cell)) return "Load all platform chunks first";
    if (NativeRampHeldOwners.blocked(level, cell)
        || !level.mayInteract(actor, cell)
        || !actor.mayUseItemAt(cell, Direction.UP, actor.getMainHandItem()))
      return "No permission to move this platform";
    return null;
  }

  /**
   * Returns the opening canopy owner whose member occupies {@code cell}, or null when the cell
   * stays blocked.
   */
  static NativeCanopyEntity cooperative(ServerLevel level, BlockPos cell,
      NativeRampSettings ramp, boolean deploying) {
    // Only a non-anchor member of a canopy qualifies, and its anchor must be the same block type.
    // The owner must be available, drawing, and opening.
    NativeCanopyEntity part = NativeCanopyLifecycle.at(level, cell);
    if (part == null || !part.available() || part.links().anchor() == null
        || cell.equals(part.links().anchor())) return null;
    NativeCanopyEntity anchor = NativeCanopyLifecycle.at(level, part.links().anchor());
    if (anchor == null || !anchor.available()
        || !anchor.getBlockState().is(part.getBlockState().getBlock())) return null;
    NativeCanopyEntity owner = NativeCanopyLifecycle.owner(part);
    if (!owner.available() || !owner.publication().draws() || !NativeCanopyControl.opening(owner))
      return null;
    // A move is expected only when the ramp and the canopy share a redstone channel. When
    // deploying, the power polarities must match; otherwise they must differ.
    boolean shared = !ramp.channels().intersect(owner.getRedstoneChannels()).isEmpty();
    boolean expected = shared && (deploying
        ? ramp.powerOn() == owner.settings().data().activateOnPower
        : ramp.powerOn() != owner.settings().data().activateOnPower);
    // A canopy already targeting open is accepted even without a shared channel.
    if (!owner.publication().targetOpen() && !expected) return null;
    // Until progress reaches 1.0, the owner is returned so the caller waits. The negated form also
    // waits on NaN.
    if (!(owner.publication().progress() >= 1.0F)) return owner;
    NativeCanopyLifecycle.prepare(owner);
    NativeCanopyGeometry.Snapshot geometry = owner.publication().geometry();
    if (geometry == null) return owner;
    // Once the canopy is fully open, a cell still covered by its geometry stays blocked. A clear
    // cell still returns the owner, so the caller's result is PENDING.
    for (AABB box : geometry.boxes()) if (box.intersects(new AABB(cell))) return null;
    return owner;
  }
}
