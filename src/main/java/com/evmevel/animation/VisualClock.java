package com.evmevel.animation;

/** Converts sampled nanosecond timestamps into game ticks; time does not advance while paused. */
public final class VisualClock {
  private long previous;
  private boolean initialized;
  private boolean wasPaused;
  private double ticks;

  public double sample(long nanoTime, boolean paused) {
    if (initialized && !paused && !wasPaused) {
      // 50,000,000 ns is one tick, so 100 ms adds 2.0. The first sample and the first sample after
      // a pause add nothing. A timestamp earlier than the previous one adds zero.
      ticks += Math.max(0L, nanoTime - previous) / 50_000_000.0;
    }
    initialized = true;
    previous = nanoTime;
    wasPaused = paused;
    return ticks;
  }
}
