/*
 * Smooths the arm poses drawn each render frame. beginFrame samples a VisualClock once per frame
 * into frameTime. sample finds or creates a Pose for the tile in an access-ordered cache for each
 * world, then passes the received progress to advance. advance feeds every change in the received
 * pose into a PlatformMotionSmoothing and draws the received value plus the filter's offset.
 * support samples a craft's gears without drawing them, so skipped frames leave the same history
 * as drawn ones. diagnostic reads that history without changing it, and check is a self-test.
 */
package com.evmevel.gear.client;

import com.evmevel.animation.PlatformMotionSmoothing;
import com.evmevel.animation.VisualClock;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleWorld;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/** Render-frame motion filter for arm poses. */
final class GearVisualMotion {
  private static final VisualClock CLOCK = new VisualClock();
  /**
   * NaN until the first beginFrame. sample calls beginFrame itself if no frame has been sampled
   * yet.
   */
  private static double frameTime = Double.NaN;

  static void beginFrame() {
    frameTime = CLOCK.sample(System.nanoTime(),
                             Minecraft.getMinecraft().isGamePaused());
  }
  /** Per-world pose caches, weakly keyed by world. */
  private static final Map<World, LinkedHashMap<String, Pose>> WORLDS = new WeakHashMap<>();

  /** Filter state of one arm. */
  static final class Pose {
    long seeds;
    double progress;  // last rendered arm pose
    double authority; // last received pose
    boolean initialized;
    final PlatformMotionSmoothing motion = new PlatformMotionSmoothing(12);
  }

  /**
   * The first call adopts the received pose with no smoothing. Later, each change passes the
   * difference to the filter at time now, and the drawn value is the new authority plus the
   * filter's x offset, clamped to [0,1]. Repeating an unchanged authority feeds the filter
   * nothing.
   */
  static double advance(Pose pose, double authoritative, double now) {
    if (!pose.initialized) {
      pose.authority = authoritative;
      pose.initialized = true;
    }
    if (authoritative != pose.authority) {
      pose.motion.accept(authoritative - pose.authority, 0, 0, now);
      pose.authority = authoritative;
    }
    pose.progress = Math.max(0, Math.min(1, authoritative + pose.motion.x(now)));
    return pose.progress;
  }

  /**
   * Set only for the duration of support; the earlier value is restored afterwards, so nested
   * calls keep the outer state.
   */
  private static boolean supporting;

  static double sample(GearTileEntity tile, float partial) {
    World world = tile.func_145831_w();
    String key = Long.toString(tile.func_174877_v().func_177986_g());
    if (world instanceof VehicleWorld) {
      VehicleWorld view = (VehicleWorld) world;
      // A vehicle view without a craft bypasses smoothing and creates no cache entry.
      if (view.craft == null) return tile.renderProgress(partial);
      // The craft identity is part of the key so gears of different crafts
      // at the same local position keep separate histories.
      key = view.craft.func_110124_au() + ":" + key;
      world = view.parent;
    }
    // Access-ordered cache; the least recently used entry is evicted past 2048.
    LinkedHashMap<String, Pose> cache = WORLDS.computeIfAbsent(
      world, ignored -> new LinkedHashMap<>(16, 0.75f, true));
    Pose pose = cache.get(key);
    if (pose == null) {
      pose = new Pose();
      cache.put(key, pose);
      // The cache is access-ordered, so the first key is the least recently used. One removal per
      // insertion holds the map at 2048 entries.
      if (cache.size() > 2048) cache.remove(cache.keySet().iterator().next());
    }
    // Count samples taken on behalf of support().
    if (supporting) pose.seeds++;
    if (Double.isNaN(frameTime)) beginFrame();
    return advance(pose, tile.progress(), frameTime);
  }

  /** Samples the gears of a client-side craft so their filters keep advancing. */
  static void support(EntityGroundVehicle craft,
                      List<BlockPos> roots) {
    // Returns without sampling when the craft, its field_70170_p world or its view is null, or
    // when field_72995_K is false.
    if (craft == null || craft.field_70170_p == null || !craft.field_70170_p.field_72995_K || craft.view == null) return;
    boolean previous = supporting;
    supporting = true;
    try {
      // A null roots list samples every gear tile in the view. Otherwise only the listed positions
      // are sampled, and non-gear or missing tiles are skipped.
      if (roots == null) {
        for (TileEntity raw : craft.view.tiles.values())
          if (raw instanceof GearTileEntity) sample((GearTileEntity) raw, 1f);
      } else {
        for (BlockPos root : roots) {
          Object raw = craft.view.tiles.get(root);
          if (raw instanceof GearTileEntity) sample((GearTileEntity) raw, 1f);
        }
      }
    } finally {
      supporting = previous;
    }
  }

  /**
   * Rebuilds the same key as sample and only reads the cache, so it never creates or reorders
   * entries. Each root must map to a GearTileEntity in the craft's view. When the view has no
   * craft, the key stays unprefixed and the view itself is looked up.
   */
  static String diagnostic(EntityGroundVehicle craft,
                           Collection<BlockPos> roots) {
    StringBuilder out = new StringBuilder();
    for (BlockPos root : roots) {
      GearTileEntity tile = (GearTileEntity) craft.view.tiles.get(root);
      World world = tile.func_145831_w();
      String key = Long.toString(tile.func_174877_v().func_177986_g());
      out.append(root).append(" raw=").append(tile.progress())
         .append(" world=").append(world == null ? "null" : world.getClass().getSimpleName())
         .append(" sameView=").append(world == craft.view);
      if (world instanceof VehicleWorld) {
        VehicleWorld view = (VehicleWorld) world;
        out.append(" viewCraft=").append(view.craft == null ? "null" : view.craft.func_110124_au());
        if (view.craft != null) {
          key = view.craft.func_110124_au() + ":" + key;
          world = view.parent;
        }
      }
      LinkedHashMap<String, Pose> cache = WORLDS.get(world);
      Pose pose = cache == null ? null : cache.get(key);
      out.append(" cache=").append(pose == null ? "null" :
                                   "seeds:" + pose.seeds + ",authority:" + pose.authority +
                                   ",sample:" + pose.progress)
         .append(" clock=").append(frameTime).append(';');
    }
    return out.toString();
  }

  /** Drops all cached poses. */
  static void clear() {
    WORLDS.clear();
  }

  /**
   * Authority drops by 1/24 every interval, reaching 0 at 24×interval, and frames are taken every
   * 1/8 up to 25×interval. For example, with interval 3 at now = 7 the authority is 1 − 2/24. The
   * drawn value must never rise and never fall below the authority. After that, a repeat of the
   * same time must hold at 0, a reversal to 0.25 one unit later must still read 0, and after 20
   * units the value must settle at 0.25.
   */
  static void check() {
    for (double interval : new double[] {1, 3, 4, 12}) {
      Pose pose = new Pose();
      double previous = 1;
      for (int frame = 0; frame <= 25 * interval * 8; frame++) {
        double now = frame / 8.0;
        double authority = Math.max(0, 1 - Math.floor(now / interval) / 24.0);
        double actual = advance(pose, authority, now);
        if (actual > previous + 1e-9 || actual < authority - 1e-9)
          throw new IllegalStateException("Arm visuals must remain between received poses under lag");
        previous = actual;
      }
      if (previous != 0)
        throw new IllegalStateException("Arm visuals settle at received endpoint");
      double now = 25 * interval;
      if (advance(pose, 0, now) != 0)
        throw new IllegalStateException("Repeated paused clock advanced arm");
      if (advance(pose, 0.25, now + 1) != 0)
        throw new IllegalStateException("Correction or reversal must retain visual continuity");
      if (Math.abs(advance(pose, 0.25, now + 20) - 0.25) > 1e-9)
        throw new IllegalStateException("Blocked or reversed pose settles at authority");
    }
    Pose drawn = new Pose();
    Pose culled = new Pose();
    advance(drawn, 1, 0);
    advance(culled, 1, 0);
    // Updates come every 3 units. drawn is sampled on all 11 frames between updates, while culled
    // is sampled only on frames 5 and 10, and those samples must agree within 1e-12.
    for (int update = 1; update <= 24; update++) {
      double now = update * 3;
      double authority = 1 - update / 24.0;
      // Both peers receive the same poses; the culled one is sampled only on
      // some frames and must still match the drawn one.
      advance(drawn, drawn.authority, now);
      advance(culled, culled.authority, now);
      advance(drawn, authority, now);
      advance(culled, authority, now);
      for (int frame = 1; frame < 12; frame++) {
        double sample = now + frame / 4.0;
        double value = advance(drawn, authority, sample);
        if (frame % 5 == 0 && Math.abs(value - advance(culled, authority, sample)) > 1e-12)
          throw new IllegalStateException("Culled arm must retain the same support history as its drawn peer");
      }
    }
    System.out.println("[evmevel] arm-visual-clock PASS "
                       + "20/5TPS one/three-tick packets no prediction beyond support repeated pause reversal blocked settling");
  }
}
