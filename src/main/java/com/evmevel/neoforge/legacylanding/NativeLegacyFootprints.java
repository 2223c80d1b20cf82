/*
 * Plans, writes and reverts the cells a telescopic landing gear reserves around its root block,
 * and clears helper blocks it no longer uses. prepare checks the target footprint and returns a
 * Plan with two parallel lists, the captured preimage of each cell and the cell to write there.
 * install publishes them in order and rolls back in reverse on failure, and undo reverts a
 * finished install. During these writes a thread-local scope marks the root's 3x3 column down five
 * blocks so mutating reports those positions; withoutCleanup, orphan and remove set the same scope
 * and restore the outer one afterwards.
 */
package com.evmevel.neoforge.legacylanding;

import com.evmevel.gear.core.LegacyLandingLayout;
import com.evmevel.neoforge.placement.NativeStationaryPlacement;
import com.evmevel.neoforge.ramp.NativeRampHeldOwners;
import com.evmevel.neoforge.transfer.NativeRawCell;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

final class NativeLegacyFootprints {
  private record Scope(Level level, BlockPos root) {
  }

  /**
   * Kept per thread; every setter saves the previous value and restores it afterwards, so nested
   * scopes unwind instead of being cleared.
   */
  private static final ThreadLocal<Scope> ACTIVE = new ThreadLocal<>();

  /**
   * The prior scope is put back in finally, so it is restored even if action throws.
   */
  static void withoutCleanup(Level world, BlockPos root, Runnable action) {
    Scope prior = ACTIVE.get();
    ACTIVE.set(new Scope(world, root));
    try {
      action.run();
    } finally {
      if (prior == null) ACTIVE.remove();
      else ACTIVE.set(prior);
    }
  }

  /**
   * Matches stationary-placement positions, or positions in the active scope's level within one
   * block of the root on x and z and from the root's y down to five below. For a root at y=64 that
   * covers y 59 to 64. The long casts keep the subtraction from overflowing.
   */
  static boolean mutating(Level level, BlockPos pos) {
    if (NativeStationaryPlacement.mutating(level, pos)) return true;
    Scope scope = ACTIVE.get();
    return scope != null && scope.level == level
        && Math.abs((long) pos.getX() - scope.root.getX()) <= 1
        && Math.abs((long) pos.getZ() - scope.root.getZ()) <= 1
        && pos.getY() <= scope.root.getY()
        && scope.root.getY() - pos.getY() <= 5;
  }

  /**
   * Box depth uses the larger of progress and target distance. Size 4 gives x and z offsets 0..1
   * (2x2), size 3 gives -1..1 (3x3), and smaller sizes give only the root's own column.
   */
  static boolean declared(NativeLegacyLandingEntity root, BlockPos pos) {
    BlockPos delta = pos.subtract(root.getBlockPos());
    int size = root.settings().size();
    int depth = LegacyLandingLayout.depth(Math.max(root.progress(), root.targetDistance()), size);
    int radius = size >= 3 ? 1 : 0;
    int min = size == 4 ? 0 : -radius;
    return delta.getY() <= 0 && delta.getY() >= -depth
        && delta.getX() >= min && delta.getX() <= radius
        && delta.getZ() >= min && delta.getZ() <= radius;
  }

  static boolean loaded(NativeLegacyLandingEntity root) {
    Level world = root.getLevel();
    for (LegacyLandingLayout.Offset offset : LegacyLandingLayout.reserved(
        Math.max(root.progress(), root.targetDistance()), root.settings().size())) {
      if (!NativeLegacyLandingBlock.loaded(world, root.getBlockPos().offset(
          offset.x, offset.y, offset.z))) return false;
    }
    return true;
  }

  /**
   * Stores the full-metadata tag so that same can later compare it exactly.
   */
  private static NativeRawCell capture(ServerLevel world, BlockPos pos) {
    BlockState state = world.getBlockState(pos);
    BlockEntity tile = world.getBlockEntity(pos);
    return new NativeRawCell(pos, state,
        tile == null ? null : tile.saveWithFullMetadata(world.registryAccess()),
        2097152);
  }

  /**
   * Matches only a loaded cell with the identical state instance, and either no block entity or
   * one whose full-metadata tag equals the stored tag.
   */
  private static boolean same(ServerLevel world, NativeRawCell cell) {
    if (!NativeLegacyLandingBlock.loaded(world, cell.pos)
        || world.getBlockState(cell.pos) != cell.state) return false;
    BlockEntity tile = world.getBlockEntity(cell.pos);
    return cell.hasTile() ? tile != null
        && tile.saveWithFullMetadata(world.registryAccess()).equals(cell.tile())
        : tile == null;
  }

  /**
   * setBlock also returns false when the state is already present, so a false result counts as
   * refused only if the state differs. The state is checked again because update callbacks may
   * replace it. With a tile, the staged entity is installed and the whole cell compared; without
   * one, any block entity found is an error.
   */
  private static void publish(ServerLevel world, NativeRawCell cell) {
    // 18: notify clients and skip neighbour shape updates
    if (!world.setBlock(cell.pos, cell.state, 18) && world.getBlockState(cell.pos) != cell.state) {
      throw new IllegalStateException("Telescopic cell publication refused");
    }
    if (world.getBlockState(cell.pos) != cell.state) {
      throw new IllegalStateException("Telescopic cell changed during publication");
    }
    if (cell.hasTile()) {
      BlockEntity tile = cell.stage(world, t -> t instanceof NativeLegacyLandingEntity,
          tagsEqual());
      world.setBlockEntity(tile);
      if (!same(world, cell)) {
        throw new IllegalStateException("Telescopic tile publication changed data");
      }
    } else if (world.getBlockEntity(cell.pos) != null) {
      throw new IllegalStateException("Unexpected telescopic tile after AIR publication");
    }
  }

  private static BiPredicate<CompoundTag, CompoundTag> tagsEqual() {
    return CompoundTag::equals;
  }

  /**
   * Nothing is written here. Every reserved cell for the new distance and size must be inside
   * build height, loaded, inside the world border and not blocked, or the whole request fails. The
   * LinkedHashSet keeps layout order and drops repeated offsets.
   */
  static Plan prepare(NativeLegacyLandingEntity root, NativeLegacyLandingData.Configuration next,
      float distance) {
    if (!root.current() || !root.physicalRoot()
        || !(root.getLevel() instanceof ServerLevel world)
        || NativeRampHeldOwners.blocked(world, root.getBlockPos())) {
      throw new IllegalArgumentException("Unavailable telescopic owner");
    }
    LinkedHashSet<BlockPos> desired = new LinkedHashSet<>();
    for (LegacyLandingLayout.Offset offset : LegacyLandingLayout.reserved(
        distance, next.size())) {
      BlockPos pos = root.getBlockPos().offset(offset.x, offset.y, offset.z);
      if (world.isOutsideBuildHeight(pos)
          || !NativeLegacyLandingBlock.loaded(world, pos)
          || !world.getWorldBorder().isWithinBounds(pos)
          || NativeRampHeldOwners.blocked(world, pos)) {
        throw new IllegalArgumentException("Load the complete clear telescopic footprint");
      }
      desired.add(pos);
    }
    ArrayList<NativeRawCell> before = new ArrayList<>();
    ArrayList<NativeRawCell> after = new ArrayList<>();
    for (BlockPos pos : desired) {
      BlockState state = world.getBlockState(pos);
      BlockEntity tile = world.getBlockEntity(pos);
      boolean own = tile instanceof NativeLegacyLandingEntity helper && root.ownHelper(helper);
      // A cell that already holds this root's own helper with the same identity needs no write and
      // goes into neither list.
      if (own && ((NativeLegacyLandingEntity) tile).identity().equals(root.identity())) {
        continue;
      }
      // Any other cell must be air with no block entity, or a pristine helper of this root.
      if (!own ? (!state.isAir() || tile != null)
          : !((NativeLegacyLandingEntity) tile).pristine()) {
        throw new IllegalArgumentException(
            "Telescopic footprint has a foreign block or opaque proxy");
      }
      before.add(capture(world, pos));
      // New cells copy the root's state with LOWER and EXTENDED set, and a fresh entity bound to
      // the root supplies the tag.
      BlockState replacement = root.getBlockState()
          .setValue(NativeLegacyLandingBlock.LOWER, true)
          .setValue(NativeLegacyLandingBlock.EXTENDED, true);
      NativeLegacyLandingEntity fresh = new NativeLegacyLandingEntity(pos, replacement);
      fresh.setLevel(world);
      fresh.helperOf(root);
      NativeRawCell target = new NativeRawCell(pos, replacement,
          fresh.saveWithFullMetadata(world.registryAccess()), 1 << 16);
      target.stage(world, t -> t instanceof NativeLegacyLandingEntity, tagsEqual());
      after.add(target);
    }
    // Pristine own helpers in the 3x3 column that the new footprint drops are scheduled to become
    // air. Unloaded cells are skipped, and so is the root's own position.
    for (int depth = 0; depth <= 5; depth++) {
      for (int x = -1; x <= 1; x++) {
        for (int z = -1; z <= 1; z++) {
          if (depth == 0 && x == 0 && z == 0) continue;
          BlockPos pos = root.getBlockPos().offset(x, -depth, z);
          if (desired.contains(pos) || !NativeLegacyLandingBlock.loaded(world, pos)) continue;
          BlockEntity tile = world.getBlockEntity(pos);
          if (tile instanceof NativeLegacyLandingEntity helper && root.ownHelper(helper)) {
            if (!helper.pristine()) {
              throw new IllegalArgumentException("Opaque telescopic proxy retained");
            }
            if (NativeRampHeldOwners.blocked(world, pos)) {
              throw new IllegalArgumentException("Telescopic proxy is reserved");
            }
            before.add(capture(world, pos));
            after.add(new NativeRawCell(pos, Blocks.AIR.defaultBlockState(), null, 1 << 16));
          }
        }
      }
    }
    // The lists stay index-aligned: before entry i must still be present when after entry i is
    // written over it.
    return new Plan(root, List.copyOf(before), List.copyOf(after));
  }

  /**
   * written counts the cells whose publication has started, and rollback walks back from that
   * bound.
   */
  static final class Plan {
    final NativeLegacyLandingEntity root;
    final ServerLevel world;
    final List<NativeRawCell> before;
    final List<NativeRawCell> after;
    final CompoundTag original;
    private int written;

    Plan(NativeLegacyLandingEntity root, List<NativeRawCell> before,
        List<NativeRawCell> after) {
      this.root = root;
      this.world = (ServerLevel) root.getLevel();
      this.before = before;
      this.after = after;
      this.original = root.saveWithFullMetadata(world.registryAccess());
    }

    /**
     * Each step first checks that the root is current and the cell matches its preimage. written
     * is raised before publish, so a publish that throws midway is still reverted. The final pass
     * catches a later write's callbacks changing an earlier cell. Any failure rolls back and is
     * rethrown with the cause attached.
     */
    void install() {
      if (before.isEmpty()) return;
      Scope prior = ACTIVE.get();
      ACTIVE.set(new Scope(world, root.getBlockPos()));
      try {
        for (int i = 0; i < before.size(); i++) {
          if (!root.current() || !same(world, before.get(i))) {
            throw new IllegalStateException("Telescopic preimage changed");
          }
          written = i + 1;
          publish(world, after.get(i));
        }
        for (NativeRawCell cell : after) {
          if (!same(world, cell)) {
            throw new IllegalStateException("Telescopic publication callback changed a cell");
          }
        }
      } catch (RuntimeException failed) {
        rollback(failed);
        throw new IllegalArgumentException("Telescopic reservation was not published", failed);
      } finally {
        if (prior == null) ACTIVE.remove();
        else ACTIVE.set(prior);
      }
    }

    /**
     * Failures are gathered as suppressed exceptions on one error, and that error is thrown only
     * if some cell stayed unrestored.
     */
    void undo() {
      if (written == 0) return;
      Scope prior = ACTIVE.get();
      ACTIVE.set(new Scope(world, root.getBlockPos()));
      try {
        IllegalStateException failure =
            new IllegalStateException("Telescopic placement rollback");
        rollback(failure);
        if (failure.getSuppressed().length > 0) throw failure;
        written = 0;
      } finally {
        if (prior == null) ACTIVE.remove();
        else ACTIVE.set(prior);
      }
    }

    /**
     * Restores newest first, but only where the world still shows the planned cell. Each failure
     * is added to failed and the loop goes on. If any cell stays unrestored, written is kept, and
     * failRecovery gets the original root tag plus every preimage as Pos, State and optional Tile
     * entries.
     */
    private void rollback(RuntimeException failed) {
      boolean restored = true;
      for (int i = written - 1; i >= 0; i--) {
        try {
          if (!same(world, after.get(i))) {
            throw new IllegalStateException("Foreign cell changed during telescopic rollback");
          }
          publish(world, before.get(i));
        } catch (RuntimeException error) {
          restored = false;
          failed.addSuppressed(error);
        }
      }
      if (restored) written = 0;
      if (!restored) {
        CompoundTag details = new CompoundTag();
        ListTag cells = new ListTag();
        for (int i = 0; i < before.size(); i++) {
          CompoundTag entry = new CompoundTag();
          entry.putLong("Pos", before.get(i).pos.asLong());
          entry.put("State", NbtUtils.writeBlockState(before.get(i).state));
          if (before.get(i).hasTile()) entry.put("Tile", before.get(i).tile());
          cells.add(entry);
        }
        details.put("Before", cells);
        root.failRecovery(original, details);
      }
    }
  }

  /**
   * Returns early unless the helper is owned and pristine, its owner position is loaded and holds
   * air, and no root there claims it. Only then is the helper removed, under a scope rooted at the
   * owner position.
   */
  static void orphan(NativeLegacyLandingEntity helper) {
    ServerLevel world = (ServerLevel) helper.getLevel();
    if (!helper.owned() || !helper.pristine()
        || !NativeLegacyLandingBlock.loaded(world, helper.ownerPos())) return;
    if (world.getBlockEntity(helper.ownerPos())
        instanceof NativeLegacyLandingEntity root && root.ownHelper(helper)) return;
    if (!world.getBlockState(helper.ownerPos()).isAir()) return;
    Scope prior = ACTIVE.get();
    ACTIVE.set(new Scope(world, helper.ownerPos()));
    try {
      world.removeBlock(helper.getBlockPos(), false);
    } finally {
      if (prior == null) ACTIVE.remove();
      else ACTIVE.set(prior);
    }
  }

  /**
   * Removes the root plus its pristine own helpers in the 3x3 column down five blocks. Unloaded
   * cells, helpers that are not pristine and other roots' helpers are left in place.
   */
  static void remove(NativeLegacyLandingEntity root) {
    ServerLevel world = (ServerLevel) root.getLevel();
    Scope prior = ACTIVE.get();
    ACTIVE.set(new Scope(world, root.getBlockPos()));
    try {
      for (int depth = 0; depth <= 5; depth++) {
        for (int x = -1; x <= 1; x++) {
          for (int z = -1; z <= 1; z++) {
            BlockPos pos = root.getBlockPos().offset(x, -depth, z);
            if (NativeLegacyLandingBlock.loaded(world, pos)
                && world.getBlockEntity(pos) instanceof NativeLegacyLandingEntity helper
                && (helper == root || root.ownHelper(helper) && helper.pristine())) {
              world.removeBlock(pos, false);
            }
          }
        }
      }
    } finally {
      if (prior == null) ACTIVE.remove();
      else ACTIVE.set(prior);
    }
  }

  private NativeLegacyFootprints() {
  }
}
