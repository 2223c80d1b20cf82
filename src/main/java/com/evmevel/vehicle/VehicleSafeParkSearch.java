/*
 * Finds, a few checks per call, a world position where a vehicle's target blocks and collision
 * boxes fit. The constructor validates the local targets and boxes, derives the block columns
 * under the boxes and the allowed origin heights, and hands a center, radius and height range to
 * SafeParkCandidates. step pulls one candidate at a time and walks it through a floor check per
 * column, a placement check per target block and clearance checks over each box in slabs, resuming
 * where the previous call stopped. clearAbove and recheck build new searches over the same data,
 * and access adapts the checks to a live server world.
 */
package com.evmevel.vehicle;

import com.evmevel.entity.EntityChairSeat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.world.WorldServer;

/** Bounded, incremental search for a safe parking origin. */
final class VehicleSafeParkSearch {
  /**
   * World queries the search depends on; floor, place or clear returning false rejects the current
   * candidate, while loaded is handed to SafeParkCandidates as a filter when choosing the next
   * candidate.
   */
  interface Access {
    boolean loaded(BlockPos minimum, BlockPos maximum);

    boolean floor(BlockPos position);

    boolean place(BlockPos position);

    boolean clear(AxisAlignedBB collision);
  }

  private final Support support;
  /**
   * FLAT runs the floor stage first; CLEAR_ABOVE starts at the placement stage and, unless exact,
   * limits heights to the center y through 16 above.
   */
  private enum Support { FLAT, CLEAR_ABOVE }

  private final Access access;
  private final SafeParkCandidates candidates;
  private final List<BlockPos> targets, columns;
  private final List<AxisAlignedBB> boxes;
  /**
   * Column bounds are widened by one block on each side; floorOffset is the block y of the lowest
   * box base, and the layer floorOffset - 1 is checked for floor under each column.
   */
  private final int minimumX, minimumZ, maximumX, maximumZ, worldHeight, floorOffset;

  private SafeParkCandidates.Candidate candidate;
  private BlockPos origin, result;
  /**
   * Resume state between calls: stage 0 is floor, 1 is placement, 2 is clearance; index walks
   * columns or targets, boxIndex the boxes, and sx, sy, sz hold the corner of the next slab inside
   * box.
   */
  private int stage, index, boxIndex;
  private AxisAlignedBB box;
  private double sx, sy, sz;
  private boolean done;

  VehicleSafeParkSearch(Collection<BlockPos> target, List<AxisAlignedBB> collision,
      BlockPos center, int radius, int maximumHeight, Access checks) {
    this(target, collision, center, radius, maximumHeight, checks, false, Support.FLAT);
  }
  private VehicleSafeParkSearch(Collection<BlockPos> target, List<AxisAlignedBB> collision,
      BlockPos center, int radius, int maximumHeight, Access checks, boolean exact,
      Support supportAndScope) {
    support = supportAndScope;
    // Sizes are capped so construction and every stage stay bounded; maximumHeight must be from 1
    // to 512.
    if (target.isEmpty() || target.size() > 65536 || collision.isEmpty()
        || collision.size() > 65536 || maximumHeight < 1 || maximumHeight > 512) {
      throw new IllegalArgumentException("Safe Park volume bounds");
    }
    access = Objects.requireNonNull(checks);
    targets = new ArrayList<>();
    int minimumTargetY = Integer.MAX_VALUE, maximumTargetY = Integer.MIN_VALUE;
    for (BlockPos piece : target) {
      // Coordinates are widened to long before Math.abs so Integer.MIN_VALUE cannot stay negative
      // and slip past the 2048 limit.
      if (piece == null || Math.abs((long) piece.func_177958_n()) > 2048L
          || Math.abs((long) piece.func_177956_o()) > 2048L
          || Math.abs((long) piece.func_177952_p()) > 2048L) {
        throw new IllegalArgumentException("Safe Park local target bounds");
      }
      targets.add(piece.func_185334_h());
      minimumTargetY = Math.min(minimumTargetY, piece.func_177956_o());
      maximumTargetY = Math.max(maximumTargetY, piece.func_177956_o());
    }
    // Copied once so later changes to the caller's list cannot alter the boxes; clearAbove and
    // recheck pass this list back in.
    boxes = Collections.unmodifiableList(new ArrayList<>(collision));
    worldHeight = maximumHeight;
    double footprintBase = Double.POSITIVE_INFINITY, footprintTop = Double.NEGATIVE_INFINITY;
    Set<BlockPos> footprint = new LinkedHashSet<>();
    long columnWork = 0L;
    int leastX = Integer.MAX_VALUE, greatestX = Integer.MIN_VALUE,
        leastZ = Integer.MAX_VALUE, greatestZ = Integer.MIN_VALUE;
    for (AxisAlignedBB piece : boxes) {
      for (double coordinate : new double[] { piece.field_72340_a, piece.field_72338_b,
          piece.field_72339_c, piece.field_72336_d, piece.field_72337_e, piece.field_72334_f }) {
        if (!Double.isFinite(coordinate) || Math.abs(coordinate) > 2048.0) {
          throw new IllegalArgumentException("Safe Park collision bounds");
        }
      }
      if (piece.field_72340_a >= piece.field_72336_d || piece.field_72338_b >= piece.field_72337_e
          || piece.field_72339_c >= piece.field_72334_f) {
        throw new IllegalArgumentException("Safe Park empty collision");
      }
      footprintBase = Math.min(footprintBase, piece.field_72338_b);
      footprintTop = Math.max(footprintTop, piece.field_72337_e);
      // The 1.0e-7 nudges keep an edge lying exactly on a block boundary from claiming the next
      // column: a box from x 0.0 to 2.0 gives floor 0 and ceil(2.0) - 1 = 1, so columns 0 and 1.
      int minX = MathHelper.func_76128_c(piece.field_72340_a + 1.0e-7);
      int maxX = MathHelper.func_76143_f(piece.field_72336_d - 1.0e-7) - 1;
      int minZ = MathHelper.func_76128_c(piece.field_72339_c + 1.0e-7);
      int maxZ = MathHelper.func_76143_f(piece.field_72334_f - 1.0e-7) - 1;
      // Work is counted per box before duplicates merge, so overlapping boxes count twice toward
      // the 262,144 budget, while the set size separately caps distinct columns at 32,768.
      columnWork += (long) (maxX - minX + 1) * (maxZ - minZ + 1);
      if (columnWork > 262_144L) throw new IllegalArgumentException("Safe Park footprint work budget");
      for (int x = minX; x <= maxX; x++) {
        for (int z = minZ; z <= maxZ; z++) {
          // Columns keep y 0 because only x and z matter, and the set merges columns shared by
          // several boxes.
          footprint.add(new BlockPos(x, 0, z));
          if (footprint.size() > 32_768) throw new IllegalArgumentException("Safe Park footprint size");
        }
      }
      leastX = Math.min(leastX, minX); greatestX = Math.max(greatestX, maxX);
      leastZ = Math.min(leastZ, minZ); greatestZ = Math.max(greatestZ, maxZ);
    }
    if (footprint.isEmpty()) throw new IllegalArgumentException("Safe Park empty footprint");
    columns = new ArrayList<>(footprint);
    // Widened by one so the loaded-area check in step also covers the blocks beside the footprint.
    minimumX = leastX - 1; maximumX = greatestX + 1;
    minimumZ = leastZ - 1; maximumZ = greatestZ + 1;
    floorOffset = MathHelper.func_76128_c(footprintBase + 1.0e-7);
    // Lowest origin y keeps every target at y 0 or above, every box base at 0 or above and the
    // floor layer at 0 or above; targets from y 0 and boxes from 0.0 give floorOffset 0 and lowest
    // max(0, 0, 1) = 1.
    int lowest = Math.max(Math.max(-minimumTargetY, MathHelper.func_76143_f(-footprintBase)), 1 - floorOffset);
    // Highest origin y keeps the top target below maximumHeight and the top of every box at or
    // below it.
    int highest = Math.min(maximumHeight - 1 - maximumTargetY,
        MathHelper.func_76128_c(maximumHeight - footprintTop));
    if (highest < lowest) throw new IllegalArgumentException("Craft is too tall for a flat parking area");
    // If narrowing to the 16 blocks above the center leaves no height, the search starts finished
    // with no result and no candidate source.
    if (supportAndScope == Support.CLEAR_ABOVE && !exact) {
      lowest = Math.max(lowest, center.func_177956_o());
      highest = Math.min(highest, center.func_177956_o() + 16);
      if (lowest > highest) done = true;
    }
    // An exact search tests only the center itself, so a center outside the allowed range is an
    // error rather than an empty search.
    if (exact) {
      if (center.func_177956_o() < lowest || center.func_177956_o() > highest) {
        throw new IllegalArgumentException("Parking origin is outside the loaded world");
      }
      lowest = highest = center.func_177956_o();
      radius = 0;
    }
    candidates = done ? null : new SafeParkCandidates(center.func_177958_n(), center.func_177956_o(),
        center.func_177952_p(), radius, lowest, highest);
  }

  /**
   * Spends at most admissions single checks and stops early at the deadline, returning true once
   * finished; result stays null if the search ends without a fit.
   */
  boolean step(int admissions, long deadlineNanos) {
    if (admissions < 1 || admissions > 4096) throw new IllegalArgumentException("Safe Park slice budget");
    for (int admitted = 0; !done && admitted < admissions && System.nanoTime() < deadlineNanos; admitted++) {
      if (candidate == null) {
        // The filter receives origin x and z and checks the widened footprint over every y from 0
        // to worldHeight - 1.
        candidate = candidates.next((x, z) -> access.loaded(
            new BlockPos(x + minimumX, 0, z + minimumZ),
            new BlockPos(x + maximumX, worldHeight - 1, z + maximumZ)), 1);
        // No candidate now: the search counts as finished only when SafeParkCandidates reports
        // itself exhausted, otherwise false is returned and a later call tries again.
        if (candidate == null) {
          done = candidates.done();
          return done;
        }
        origin = new BlockPos(candidate.x, candidate.y, candidate.z);
        // Per-candidate state is reset so a rejected candidate's progress never carries into the
        // next one.
        stage = support == Support.FLAT ? 0 : 1; boxIndex = 0; index = 0; box = null;
      }
      if (stage == 0) {
        BlockPos column = columns.get(index++);
        // One column per admission: the block at layer floorOffset - 1 under the origin-shifted
        // column must be full floor.
        if (!access.floor(origin.func_177982_a(column.func_177958_n(), floorOffset - 1, column.func_177952_p()))) {
          reject();
        } else if (index == columns.size()) {
          stage = 1;
          index = 0;
        }
      } else if (stage == 1) {
        if (!access.place(origin.func_177971_a(targets.get(index++)))) {
          reject();
        } else if (index == targets.size()) {
          stage = 2; index = 0;
        }
      } else {
        if (box == null) {
          if (boxIndex == boxes.size()) {
            // continue still counts as an admission, and the loop ends because done is now set.
            result = origin; done = true; continue;
          }
          // Each box is moved to the origin and shrunk by 1.0e-6 on every side so faces that
          // merely touch a neighbouring block are not counted as collisions.
          box = boxes.get(boxIndex++).func_186670_a(origin).func_186664_h(1.0e-6);
          sx = box.field_72340_a; sy = box.field_72338_b; sz = box.field_72339_c;
        }
        // Slabs span at most 8 blocks per axis and advance x first, then y, then z; a box 20 wide
        // takes x slabs of 8, 8 and 4 before sy moves on.
        double x = Math.min(sx + 8.0, box.field_72336_d);
        double y = Math.min(sy + 8.0, box.field_72337_e);
        double z = Math.min(sz + 8.0, box.field_72334_f);
        if (!access.clear(new AxisAlignedBB(sx, sy, sz, x, y, z))) {
          reject();
        } else {
          sx = x;
          if (sx >= box.field_72336_d) {
            sx = box.field_72340_a; sy = y;
            if (sy >= box.field_72337_e) {
              sy = box.field_72338_b; sz = z;
              if (sz >= box.field_72334_f) box = null;
            }
          }
        }
      }
    }
    return done;
  }

  /**
   * Clearing the candidate makes the next admission fetch a new one.
   */
  private void reject() {
    candidate = null; origin = null; box = null;
  }

  BlockPos result() { return result; }

  /** Searches up to 16 blocks above the given origin, skipping the floor check. */
  VehicleSafeParkSearch clearAbove(BlockPos guard) {
    return new VehicleSafeParkSearch(targets, boxes, guard, 0, worldHeight, access,
        false, Support.CLEAR_ABOVE);
  }

  /** Re-validates the found result at exactly its origin. */
  VehicleSafeParkSearch recheck() {
    if (result == null) throw new IllegalStateException("No parking result");
    // Keeps the current support, so a FLAT result gets its floor checked again at exactly the same
    // origin.
    return new VehicleSafeParkSearch(targets, boxes, result, 0, worldHeight, access,
        true, support);
  }

  static Access access(WorldServer world, EntityGroundVehicle craft, EntityPlayerMP player) {
    // Identity set holding the craft, the player and the craft's passengers, all of which clear
    // ignores.
    Set<Entity> bypass = Collections.newSetFromMap(new IdentityHashMap<>());
    bypass.add(craft); bypass.add(player); bypass.addAll(craft.func_184188_bt());
    return new Access() {
      // Each query throws unless the world has a server and runs on its thread.
      private void thread() {
        MinecraftServer server = world.func_73046_m();
        if (server == null || !server.func_152345_ab())
          throw new IllegalStateException("Safe Park requires the server thread");
      }
      @Override public boolean loaded(BlockPos min, BlockPos max) {
        thread();
        return world.func_175723_af().func_177746_a(min)
            && world.func_175723_af().func_177746_a(max)
            && world.func_175706_a(min, max, false);
      }
      @Override public boolean floor(BlockPos position) {
        thread();
        // Positions outside the world height or in unloaded chunks count as not floor instead of
        // being read.
        if (position.func_177956_o() < 0 || position.func_177956_o() >= world.func_72800_K()
            || !world.func_175667_e(position)) return false;
        IBlockState state = world.func_180495_p(position);
        if (state.func_185904_a().func_76224_d()
            || !state.isSideSolid(world, position, EnumFacing.UP)) return false;
        AxisAlignedBB shape = state.func_185890_d(world, position);
        // Only a shape covering the whole cell horizontally and topping out at exactly 1.0 counts,
        // so slabs and other partial shapes fail.
        return shape != null && shape.field_72340_a <= 1.0e-7 && shape.field_72339_c <= 1.0e-7
            && shape.field_72336_d >= 0.9999999 && shape.field_72334_f >= 0.9999999
            && Math.abs(shape.field_72337_e - 1.0) < 1.0e-7;
      }
      @Override public boolean place(BlockPos position) {
        thread();
        // A player or craft that left this world or died makes every placement fail.
        if (player.field_70170_p != world || craft.field_70170_p != world
            || player.field_70128_L || craft.field_70128_L) return false;
        // VehicleService.permission refuses by throwing IllegalArgumentException, which becomes
        // false here.
        try { VehicleService.permission(player, position); }
        catch (IllegalArgumentException denied) { return false; }
        return world.func_175623_d(position)
            && world.func_175625_s(position) == null;
      }
      @Override public boolean clear(AxisAlignedBB collision) {
        thread();
        // Bounds are padded by 0.01 and y is clamped to the world height so the loaded check
        // covers every block the box might touch.
        BlockPos low = new BlockPos(collision.field_72340_a - 0.01,
            Math.max(0.0, collision.field_72338_b - 0.01), collision.field_72339_c - 0.01);
        BlockPos high = new BlockPos(collision.field_72336_d + 0.01,
            Math.min(world.func_72800_K() - 1, collision.field_72337_e + 0.01),
            collision.field_72334_f + 0.01);
        if (!world.func_175706_a(low, high, false)
            || !world.func_184144_a(craft, collision).isEmpty()) return false;
        // Only living entities and chair seats with riders block, leaving out dead entities and
        // the bypass set.
        return world.func_175647_a(Entity.class, collision.func_186662_g(.01),
            entity -> !entity.field_70128_L && !bypass.contains(entity)
                && (entity instanceof EntityLivingBase
                    || entity instanceof EntityChairSeat && !entity.func_184188_bt().isEmpty())).isEmpty();
      }
    };
  }
}
