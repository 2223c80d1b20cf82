/*
 * Eases a value between 0 and 1 toward a boolean target by smoothstep over a fixed duration,
 * restarting from the current pose when the target flips so reversals stay continuous.
 */
package com.evmevel.animation;

/** Reversible interpolation between two visual states with an independently sampled projection time. */
public final class ReversibleVisualPose {
  private final double duration;
  private boolean initialized;
  private boolean target;
  private double from;
  private double started;
  private double lastTime;

  public ReversibleVisualPose(double duration) {
    if (!Double.isFinite(duration) || duration <= 0.0) {
      throw new IllegalArgumentException("Invalid visual duration");
    }
    this.duration = duration;
  }

  /** Returns the pose sampled {@code offset} time units after the given time. */
  public double sample(boolean state, double time, double offset) {
    if (!Double.isFinite(time) || !Double.isFinite(offset)) {
      throw new IllegalArgumentException("Invalid visual time");
    }
    if (!initialized) {
      initialized = true;
      target = state;
      from = state ? 1.0 : 0.0;
      // Starting one full duration back makes the first sample already settled at the target
      // instead of animating in.
      started = time - duration;
      lastTime = time;
    }
    time = Math.max(time, lastTime);
    if (state != target) {
      from = pose(time);
      target = state;
      started = time;
    }
    lastTime = time;
    // Only this projection is shifted by the offset; lastTime keeps the unshifted time, so offsets
    // never advance the clock.
    return pose(time + offset);
  }

  private double pose(double time) {
    double progress = Math.max(0.0, Math.min(1.0, (time - started) / duration));
    // Smoothstep easing, e.g. progress 0.25 becomes 0.0625 × 2.5 = 0.15625.
    progress = progress * progress * (3.0 - 2.0 * progress);
    return from + ((target ? 1.0 : 0.0) - from) * progress;
  }
}
