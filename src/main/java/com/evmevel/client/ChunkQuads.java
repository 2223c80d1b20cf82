package com.evmevel.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

/**
 * Builds {@link BakedQuad BakedQuad}s from flat vertex records. Each vertex is 7 ints in {@link #RECORD} order:
 * position (3 floats), color, uv (2 floats) and the packed normal; each quad is 4 vertices, 28 ints.
 */
final class ChunkQuads {
  /**
   * Normal (3 bytes) plus one padding byte fill the seventh int of each vertex.
   */
  static final VertexFormat RECORD = new VertexFormat()
      .func_181721_a(DefaultVertexFormats.field_181713_m)
      .func_181721_a(DefaultVertexFormats.field_181714_n)
      .func_181721_a(DefaultVertexFormats.field_181715_o)
      .func_181721_a(DefaultVertexFormats.field_181717_q)
      .func_181721_a(DefaultVertexFormats.field_181718_r);

  /** Whether every vertex, offset by the position inside its chunk, stays within the 16^3 chunk section. */
  static boolean contained(int[] data, BlockPos origin) {
    // Only the position inside the chunk section counts; x 37 gives 5.
    double ox = origin.func_177958_n() & 15, oy = origin.func_177956_o() & 15, oz = origin.func_177952_p() & 15;
    // Tolerance for float rounding at section faces; 16.00005 still passes.
    double t = 1.0E-4;
    // A trailing partial vertex without all three coordinates is ignored.
    for (int v = 0; v + 2 < data.length; v += 7) {
      double x = ox + Float.intBitsToFloat(data[v]);
      double y = oy + Float.intBitsToFloat(data[v + 1]);
      double z = oz + Float.intBitsToFloat(data[v + 2]);
      if (x < -t || x > 16 + t || y < -t || y > 16 + t || z < -t || z > 16 + t) return false;
    }
    return true;
  }

  /** Validates and builds the quads, or {@code null} for a malformed array or a quad with no matching sprite. */
  static List<BakedQuad> fromRecords(int[] records) {
    return fromRecords(records, false);
  }

  /** As {@link #fromRecords(int[])}, adding a reverse-wound copy of each face when requested. */
  static List<BakedQuad> fromRecords(int[] records, boolean doubleSide) {
    // Empty input or a partial quad is rejected; 56 ints give two quads.
    if (records.length == 0 || records.length % 28 != 0) return null;
    List<BakedQuad> built = new ArrayList<>(records.length / 28);
    for (int q = 0; q < records.length; q += 28) {
      // A copy, so writing the normal never changes the caller's array.
      int[] quad = Arrays.copyOfRange(records, q, q + 28);
      TextureAtlasSprite sprite = sprite(quad);
      if (sprite == null) return null;
      float[] n = normal(quad);
      // Each component scaled to a signed byte; up (0,1,0) packs to 0x007F00.
      int normal = (int) (n[0] * 127f) & 0xFF | ((int) (n[1] * 127f) & 0xFF) << 8 | ((int) (n[2] * 127f) & 0xFF) << 16;
      // Any normal in the records is overwritten by the computed one.
      for (int v = 0; v < 4; v++) quad[v * 7 + 6] = normal;
      // Tint index -1 disables tinting; the face is the direction nearest the normal.
      built.add(new BakedQuad(quad, -1, EnumFacing.func_176737_a(n[0], n[1], n[2]), sprite, false, RECORD));
      if (doubleSide) {
        int[] reverse = new int[28];
        int reversedNormal = (int) (-n[0] * 127f) & 0xFF | ((int) (-n[1] * 127f) & 0xFF) << 8 | ((int) (-n[2] * 127f) & 0xFF) << 16;
        for (int v = 0; v < 4; v++) {
          // Maps vertices 0,1,2,3 to 0,3,2,1: the first vertex stays and the winding reverses, so
          // the copy faces the other way.
          System.arraycopy(quad, ((4 - v) % 4) * 7, reverse, v * 7, 7);
          reverse[v * 7 + 6] = reversedNormal;
        }
        built.add(new BakedQuad(reverse, -1, EnumFacing.func_176737_a(-n[0], -n[1], -n[2]), sprite, false, RECORD));
      }
    }
    // Unmodifiable, so callers cannot add or remove quads.
    return Collections.unmodifiableList(built);
  }

  private ChunkQuads() {}

  /** Atlas sprites bucketed by the cells of a 64x64 UV grid that their UV rect overlaps; built on first lookup. */
  private static final int GRID = 64;
  private static final Map<Integer, List<TextureAtlasSprite>> sprites = new HashMap<>();

  /** Drops the atlas buckets; the next lookup rebuilds them from the current atlas. */
  static void clear() {
    // Call after the atlas changes, or lookups use stale sprite rects.
    sprites.clear();
  }

  private static int cell(float v) {
    // Clamps to the grid; u 1.0 gives 64, held at 63, and negatives give 0.
    return Math.min(GRID - 1, Math.max(0, (int) (v * GRID)));
  }

  /** The atlas sprite whose UV rect contains the average UV of the quad, or {@code null} if none does. */
  private static TextureAtlasSprite sprite(int[] q) {
    // An atlas with no sprites leaves the map empty, so every lookup rescans it.
    if (sprites.isEmpty()) {
      @SuppressWarnings("unchecked")
      Map<String, TextureAtlasSprite> registered = (Map<String, TextureAtlasSprite>) ReflectionHelper.getPrivateValue(TextureMap.class,
          Minecraft.func_71410_x().func_147117_R(), "mapUploadedSprites", "field_94252_e");
      for (TextureAtlasSprite s : registered.values()) {
        for (int y = cell(s.func_94206_g()); y <= cell(s.func_94210_h()); y++)
          for (int x = cell(s.func_94209_e()); x <= cell(s.func_94212_f()); x++)
            sprites.computeIfAbsent(y * GRID + x, k -> new ArrayList<>()).add(s);
      }
    }
    float u = 0, v = 0;
    // Averages the four vertex UVs, ints 4 and 5 of each 7-int vertex.
    for (int i = 0; i < 28; i += 7) {
      u += f(q, i + 4) * 0.25f;
      v += f(q, i + 5) * 0.25f;
    }
    List<TextureAtlasSprite> candidates = sprites.get(cell(v) * GRID + cell(u));
    // Bounds are inclusive, so on a shared edge the first sprite in the bucket wins.
    if (candidates != null)
      for (TextureAtlasSprite s : candidates)
        if (u >= s.func_94209_e() && u <= s.func_94212_f() && v >= s.func_94206_g() && v <= s.func_94210_h()) return s;
    return null;
  }

  /** The unit face normal from the cross product of the quad's diagonals, or up for a degenerate quad. */
  private static float[] normal(int[] q) {
    // Diagonals v2-v0 and v3-v1; their cross product follows the quad's winding.
    float ax = f(q, 14) - f(q, 0), ay = f(q, 15) - f(q, 1), az = f(q, 16) - f(q, 2);
    float bx = f(q, 21) - f(q, 7), by = f(q, 22) - f(q, 8), bz = f(q, 23) - f(q, 9);
    float x = ay * bz - az * by, y = az * bx - ax * bz, z = ax * by - ay * bx;
    float l = (float) Math.sqrt(x * x + y * y + z * z);
    return l < 1.0E-9f ? new float[] {0, 1, 0} : new float[] {x / l, y / l, z / l};
  }

  private static float f(int[] q, int i) {
    return Float.intBitsToFloat(q[i]);
  }
}
