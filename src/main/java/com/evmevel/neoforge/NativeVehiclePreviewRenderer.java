/*
 * Builds, caches and draws face meshes for vehicle preview shapes on a 12×12×12 grid. faces()
 * scans every occupied cell and records each side whose neighbour is empty or off the grid,
 * packing position and side into one int. The packed meshes live in a shared access-ordered map
 * that evicts the least recently used entries once their estimated size passes the budget. draw()
 * builds one transform per call and emits four vertices per packed face, coloured from a table
 * precomputed per company and side.
 */
package com.evmevel.neoforge;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.evmevel.animation.VisualClock;
import com.evmevel.vehicle.VehiclePreviewShape;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/** Draws a rotating voxel preview of a vehicle shape from cached exposed faces. */
public final class NativeVehiclePreviewRenderer {
  private static final int BUDGET = 512 * 1024;
  /**
   * Base RGB per company; draw falls back to index 0 for a company outside this range.
   */
  private static final int[] COLORS = { 0xEEEEEE, 0xFFD34D, 0xFF6868, 0x8AFF75,
      0xA78BFF, 0xFF9B45, 0xA5E0E6 };
  private static final int[][] OFFSETS = { { 0, 0, -1 }, { 0, 0, 1 }, { -1, 0, 0 },
      { 1, 0, 0 }, { 0, 1, 0 }, { 0, -1, 0 } };
  private static final int[][] CORNERS = { { 0, 0, 0, 0, 1, 0, 1, 1, 0, 1, 0, 0 },
      { 0, 0, 1, 1, 0, 1, 1, 1, 1, 0, 1, 1 }, { 0, 0, 0, 0, 0, 1, 0, 1, 1, 0, 1, 0 },
      { 1, 0, 0, 1, 1, 0, 1, 1, 1, 1, 0, 1 }, { 0, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0 },
      { 0, 0, 0, 1, 0, 0, 1, 0, 1, 0, 0, 1 } };
  /**
   * Per-side brightness for red, green and blue; row 4 equals the divisors used in colors(), so
   * that side keeps the base colour unchanged.
   */
  private static final int[][] SHADES = { { 85, 140, 165 }, { 112, 181, 200 },
      { 65, 119, 150 }, { 90, 156, 180 }, { 165, 224, 230 }, { 50, 90, 110 } };
  private static final int[][] INKS = colors();
  private static final VisualClock CLOCK = new VisualClock();
  /**
   * Access order is on, so get() moves a hit to the end and the iterator's first entry is always
   * the least recently used mesh.
   */
  private static final LinkedHashMap<VehiclePreviewShape, int[]> MESHES =
      new LinkedHashMap<>(32, 0.75F, true);
  private static int retainedBytes;
  private final Matrix4f draw = new Matrix4f();

  public void draw(VehiclePreviewShape shape, int company,
      Matrix4fc pixelFrame, MultiBufferSource buffers, float centerX, float centerY,
      float width, float height, float depth, float depthScale) {
    if (shape == null) {
      return;
    }
    int[] faces = faces(shape);
    if (faces.length == 0) {
      return;
    }
    // The shape spans roughly 20 units of the smaller box side, e.g. a 100 by 60 box gives scale
    // 3.
    float scale = Math.min(width, height) / 20F;
    float angle = (float) (CLOCK.sample(System.nanoTime(),
        Minecraft.getInstance().isPaused()) * Math.PI / 150D);
    // Transforms apply to points from last to first: the shape is moved so its centre is at the
    // origin, rotated, scaled with Y flipped, depth-scaled, then placed at the box centre.
    draw.set(pixelFrame).translate(centerX, centerY, depth)
        .scale(1F, 1F, depthScale)
        .scale(scale, -scale, scale).rotateX((float) Math.toRadians(22D)).rotateY(angle)
        .translate(-shape.centerX, -shape.centerY, -shape.centerZ);
    int[] ink = INKS[company >= 0 && company < INKS.length ? company : 0];
    VertexConsumer target = NativeOverlayCanvas.solid(buffers);
    for (int packed : faces) {
      int x = packed & 15;
      int y = packed >>> 4 & 15;
      int z = packed >>> 8 & 15;
      int side = packed >>> 12;
      int[] corners = CORNERS[side];
      // Each CORNERS row holds four corners of three coordinates, so stepping by 3 emits one quad.
      for (int corner = 0; corner < corners.length; corner += 3) {
        NativeOverlayCanvas.vertex(target, draw, x + corners[corner],
            y + corners[corner + 1], z + corners[corner + 2], ink[side],
            0F, 0F, 0, false);
      }
    }
  }

  private static int[] faces(VehiclePreviewShape shape) {
    int[] cached = MESHES.get(shape);
    if (cached != null) {
      return cached;
    }
    int size = 12;
    int[] faces = new int[size * size * size * OFFSETS.length];
    int count = 0;
    for (int y = 0; y < size; y++) {
      for (int z = 0; z < size; z++) {
        for (int x = 0; x < size; x++) {
          if (!shape.occupied(x, y, z)) {
            continue;
          }
          for (int side = 0; side < OFFSETS.length; side++) {
            int[] offset = OFFSETS[side];
            if (!occupied(shape, size, x + offset[0], y + offset[1],
                z + offset[2])) {
              // Four bits per axis hold 0..11; for example x=3, y=5, z=1, side 4 packs to 3 + 80 +
              // 256 + 16384 = 16723.
              faces[count++] = x | y << 4 | z << 8 | side << 12;
            }
          }
        }
      }
    }
    int[] mesh = Arrays.copyOf(faces, count);
    // A full grid gives at most 10368 faces, weighing 41856 bytes, so one mesh alone never exceeds
    // the budget and the new entry survives eviction.
    retainedBytes += weight(mesh);
    MESHES.put(shape, mesh);
    // Evict least recently used meshes until the cache fits the budget again.
    while (retainedBytes > BUDGET) {
      Iterator<int[]> iterator = MESHES.values().iterator();
      retainedBytes -= weight(iterator.next());
      iterator.remove();
    }
    return mesh;
  }

  private static boolean occupied(VehiclePreviewShape shape, int size, int x,
      int y, int z) {
    return x >= 0 && x < size && y >= 0 && y < size && z >= 0 && z < size
        && shape.occupied(x, y, z);
  }

  private static int weight(int[] faces) {
    // Estimated bytes: a fixed 384 plus 4 per packed face, e.g. 1000 faces weigh 4384.
    return 384 + 4 * faces.length;
  }

  private static int[][] colors() {
    int[][] colors = new int[COLORS.length][SHADES.length];
    for (int company = 0; company < COLORS.length; company++) {
      for (int side = 0; side < SHADES.length; side++) {
        int base = COLORS[company];
        int[] shade = SHADES[side];
        // Each channel is scaled by the side's shade over the row-4 reference; for 0xFFD34D on
        // side 5 this gives red 77, green 84, blue 36, with alpha forced opaque.
        int r = Math.min(255, (base >>> 16 & 255) * shade[0] / 165);
        int g = Math.min(255, (base >>> 8 & 255) * shade[1] / 224);
        int b = Math.min(255, (base & 255) * shade[2] / 230);
        colors[company][side] = 0xff000000 | r << 16 | g << 8 | b;
      }
    }
    return colors;
  }
}
