package com.evmevel.client.constructors;

import com.evmevel.animation.VisualClock;
import com.evmevel.tiles.TileEntityConstructor;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/** Render-side open/close progress per machine, kept continuous across pauses, reversals
 *  and tile replacement. Samples use the visual tick set by at() for the current draw,
 *  falling back to the shared visual clock. */
public final class MachineVisualMotion {
  private static final VisualClock CLOCK = new VisualClock();
  private static final ThreadLocal<Double> AUTHORED = new ThreadLocal<>();

  /** Execute drawing with its authored visual tick, restoring any enclosing draw. */
  public static void at(double tick, Runnable draw) {
    // Saving the enclosing tick lets nested calls restore it afterwards.
    Double previous = AUTHORED.get();
    AUTHORED.set(tick);
    try {
      draw.run();
    } finally {
      if (previous == null) AUTHORED.remove(); else AUTHORED.set(previous);
    }
  }

  /**
   * now and last hold the latest sample time; phase is the time of initialization.
   */
  static final class Pose { double progress, now, last, phase; boolean initialized; }
  // Access-ordered per world; never key by BlockPos alone
  // because two worlds can contain the same coordinate.
  private static final Map<World, LinkedHashMap<BlockPos, Pose>> WORLDS = new WeakHashMap<>();
  private static LinkedHashMap<BlockPos, Pose> poses(World world) {
    // Access order means every get moves an entry to the end, so the first key is the least
    // recently used.
    return WORLDS.computeIfAbsent(world, unused -> new LinkedHashMap<>(16, .75f, true));
  }

  private static void retain(World world, BlockPos at, Pose pose) {
    LinkedHashMap<BlockPos, Pose> values = poses(world);
    // Bound the retained poses by evicting the least recently used one.
    values.put(at.func_185334_h(), pose);
    // Only one entry is added per put, so one eviction keeps the size at 2048.
    if (values.size() > 2048) values.remove(values.keySet().iterator().next());
  }

  static Pose takeObserved(World world, BlockPos at) {
    Map<BlockPos, Pose> existing = WORLDS.get(world);
    // Never creates a per-world map, so a lookup alone does not prewarm a pose.
    return existing == null ? null : existing.remove(at);
  }

  static void releaseObserved(World world, BlockPos at, Pose expected) {
    Map<BlockPos, Pose> existing = WORLDS.get(world);
    // Identity comparison: a different pose stored at the same position stays.
    if (existing != null && existing.get(at) == expected) existing.remove(at);
  }

  static void installObserved(World world, BlockPos at, Pose pose) {
    if (pose != null) retain(world, at, pose);
  }

  public static void clear(World world) {
    SynthesisTowerRenderer.clear(world);
    WORLDS.remove(world);
    CoreArmVisualIdentity.clear(world);
  }

  public static double now() {
    Double authored = AUTHORED.get();
    return authored == null ? CLOCK.sample(System.nanoTime(), Minecraft.func_71410_x().func_147113_T()) : authored;
  }

  static Pose sample(TileEntityConstructor tile, boolean active, double duration) {
    Double authored = AUTHORED.get();
    double now = authored == null ? CLOCK.sample(
        System.nanoTime(), Minecraft.func_71410_x().func_147113_T()) : authored;
    return sampleAt(tile, active, duration, now);
  }

  static Pose sampleAt(TileEntityConstructor tile, boolean active, double duration, double now) {
    LinkedHashMap<BlockPos, Pose> poses = poses(tile.func_145831_w());
    Pose pose = poses.get(tile.func_174877_v());
    if (pose == null) {
      // Prefer a pose retained for this tile's identity before starting a new one.
      pose = CoreArmVisualIdentity.retained(tile);
      if (pose == null) pose = new Pose();
      retain(tile.func_145831_w(), tile.func_174877_v(), pose);
    }
    // The first sample snaps to the target state instead of animating from the opposite one.
    if (!pose.initialized) {
      pose.initialized = true; pose.last = now;
      pose.progress = active ? 1 : 0; pose.phase = now;
    }
    // A clock earlier than the last sample gives no step, so a pose never moves backwards in time.
    double step = Math.max(0, now - pose.last) / duration;
    pose.progress = active ? Math.min(1, pose.progress + step) : Math.max(0, pose.progress - step);
    pose.now = now; pose.last = now;
    CoreArmVisualIdentity.observed(tile, pose);
    return pose;
  }

  /**
   * Smoothstep, 3v² − 2v³: eased(0.25) = 0.15625 and eased(0.5) = 0.5.
   */
  static double eased(double value) { return value * value * (3 - 2 * value); }
  private MachineVisualMotion() {}
}
