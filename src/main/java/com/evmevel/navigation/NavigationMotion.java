/*
 * Animates map centre and scale toward a target over DURATION time units along a smoothstep curve.
 * move restarts from the current interpolated state, so changing the target mid-move causes no
 * jump.
 */
package com.evmevel.navigation;

/** Fixed-time recentering that remains continuous when targets change. */
public final class NavigationMotion {
   public static final double DURATION = 12.0D;

   public boolean active;
   public double targetX;
   public double targetZ;
   public double targetScale;
   private double fromX;
   private double fromZ;
   private double fromScale;
   private double start;

   private double blend(double now) {
      double t = Math.max(0.0D, Math.min(1.0D, (now - start) / DURATION));
      // Smoothstep: t = 0.5 gives 0.5, and the slope is zero at both ends.
      return t * t * (3.0D - 2.0D * t);
   }

   public double x(double now) {
      double t = blend(now);
      return fromX + (targetX - fromX) * t;
   }

   public double z(double now) {
      double t = blend(now);
      return fromZ + (targetZ - fromZ) * t;
   }

   public double scale(double now) {
      double t = blend(now);
      // Scale blends geometrically: going from 1 to 4 gives 2 at t = 0.5.
      return fromScale > 0.0D ? fromScale * Math.pow(targetScale / fromScale, t) : targetScale;
   }

   public boolean settling(double now) {
      return active && now - start < DURATION;
   }

   public void snap(double x, double z, double scale) {
      targetX = fromX = x;
      targetZ = fromZ = z;
      targetScale = fromScale = scale;
      active = false;
   }

   public void move(double x, double z, double scale, double now) {
      double currentX = x(now);
      double currentZ = z(now);
      double currentScale = scale(now);
      fromX = currentX;
      fromZ = currentZ;
      fromScale = currentScale;
      targetX = x;
      targetZ = z;
      targetScale = scale;
      start = now;
      active = true;
   }

   public static int pulse(double now) {
      // The grey level swings between 24 and 88 with a period of 80, packed as an opaque grey.
      int value = (int) Math.round(56.0D + 32.0D * Math.sin(now * Math.PI / 40.0D));
      return 0xFF000000 | value << 16 | value << 8 | value;
   }
}
