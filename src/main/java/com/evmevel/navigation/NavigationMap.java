/*
 * Static helpers for the navigation map: zoom spans, coordinate clamping, circle membership,
 * decoding the bottom button strip into action numbers, and pixel-to-world projection for a
 * 96-pixel map.
 */
package com.evmevel.navigation;

/** Map geometry, zoom, projection, and action decoding. */
public final class NavigationMap {
   public static final int SURFACE = -5;
   public static final int SIZE = 96;
   public static final int LIMIT = 29999984;
   public static final int OUTSIDE = 0xFF121D29;
   public static final int ERROR = 0xFFB746B8;

   public static final double MAP_TOP = 0.100D;
   public static final double MAP_BOTTOM = 0.840D;

   public static final int[] SPANS = { 128, 256, 512, 1024, 2048, 4096, 8192 };

   private NavigationMap() {
   }

   public static int initialZoomForRadius(int radius) {
      return radius >= 1000 ? SPANS.length - 1 : 4;
   }

   public static int bound(long value) {
      return (int) Math.max(-LIMIT, Math.min(LIMIT, value));
   }

   public static boolean covers(int x, int z, int centerX, int centerZ, int radius) {
      long dx = (long) x - centerX;
      long dz = (long) z - centerZ;
      return dx * dx + dz * dz <= (long) radius * radius;
   }

   /**
    * Only the strip with v in [0.84, 1] has buttons, and u splits it into seven equal slots, so u
    * = 0.5 gives (int) 3.5 + 1 = action 4; anything else is 0.
    */
   public static int action(double u, double v) {
      return u >= 0.0D && u < 1.0D && v >= MAP_BOTTOM && v <= 1.0D ? 1 + Math.min(6, (int) (u * 7.0D)) : 0;
   }

   public static int x(int center, int zoom, int pixel) {
      // Pixel centre offset from the map middle, scaled by the zoom span: zoom 0, pixel 0 gives
      // (0.5 - 48) * 128 / 96 = -63.3, rounded to center - 63.
      return bound(Math.round(center + (pixel + 0.5D - SIZE * 0.5D) * SPANS[zoom] / SIZE));
   }

   public static int z(int center, int zoom, int pixel, double aspect) {
      // 0.74 is the map's share of the screen height (MAP_BOTTOM - MAP_TOP)
      return bound(Math.round(center + (pixel + 0.5D - SIZE * 0.5D) * SPANS[zoom] * 0.74D / (SIZE * aspect)));
   }
}
