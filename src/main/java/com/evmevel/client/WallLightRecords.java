package com.evmevel.client;

import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.client.renderer.vertex.VertexFormatElement;

/**
 * Locates the lightmap word in the vertex records of a format and rewrites it in
 * place. The handle is resolved per vertex format and is {@code null} when the
 * layout cannot be proven.
 */
final class WallLightRecords {
  /**
   * forFormat reuses this one buffer, so calls must not overlap.
   */
  private static final BufferBuilder PROBE = new BufferBuilder(64);

  final int stride;
  final int word;
  private final boolean swap;

  private WallLightRecords(int stride, int word, boolean swap) {
    this.stride = stride;
    this.word = word;
    this.swap = swap;
  }

  /** @return the handle for {@code format}, or {@code null} if it cannot be proven. */
  static WallLightRecords forFormat(VertexFormat format) {
    // records are int words, so the vertex size must be a whole number of them
    if ((format.func_177338_f() & 3) != 0) return null;
    int word = -1;
    // If several index-1 UV elements exist, the last one decides the word.
    for (int i = 0; i < format.func_177345_h(); i++) {
      VertexFormatElement e = format.func_177348_c(i);
      if (e.func_177375_c() != VertexFormatElement.EnumUsage.UV
          || e.func_177369_e() != 1) continue;
      // only a lightmap of two shorts starting on a word boundary can be
      // rewritten as a single int
      if (e.func_177370_d() != 2
          || (e.func_177367_b() != VertexFormatElement.EnumType.SHORT
              && e.func_177367_b() != VertexFormatElement.EnumType.USHORT)
          || (format.func_181720_d(i) & 3) != 0) return null;
      // Index of the lightmap int within one vertex record.
      word = format.func_181720_d(i) / 4;
    }
    if (word < 0) return null;
    // Write a known lightmap value and read it back to learn how the two halves
    // are packed into the word.
    PROBE.func_181668_a(7, format);
    int read;
    try {
      PROBE.func_181662_b(0, 0, 0).func_181669_b(255, 255, 255, 255)
          .func_187315_a(0, 0).func_187314_a(49, 114);
      // A normal is written only when the format has one, so the vertex is complete before
      // endVertex.
      if (format.func_177350_b()) PROBE.func_181663_c(0, 1, 0);
      PROBE.func_181675_d();
      // Reads the word from the first vertex's data.
      read = PROBE.func_181672_a().func_179013_a()[word];
    } finally {
      // Resets in finally, so the shared probe is left empty even if writing fails.
      PROBE.func_178977_d();
    }
    // 49 in the high half and 114 in the low half. A rotated read of (114 << 16) | 49 means the
    // halves are swapped.
    int lightmap = (49 << 16) | 114;
    if (read != lightmap && read != Integer.rotateLeft(lightmap, 16)) return null;
    // Stride in ints; for example, a 28-byte vertex gives 7.
    return new WallLightRecords(format.func_177338_f() / 4, word, read != lightmap);
  }

  int packed(int light) {
    // light uses the probe's high/low layout. For swapped formats the halves are exchanged.
    return swap ? Integer.rotateLeft(light, 16) : light;
  }

  /**
   * Writes the lightmap word of every vertex of each member whose light changed;
   * members whose light is unchanged are left as they are.
   */
  void update(int[] records, int[] offsets, int[] before, int[] after) {
    // before and after have one entry per member. offsets has one more, and member i spans
    // offsets[i] to offsets[i + 1].
    for (int i = 0; i < after.length; i++) {
      if (before[i] == after[i]) continue;
      int packed = packed(after[i]);
      // Starts at the lightmap word of the member's first vertex and steps one vertex at a time.
      for (int record = offsets[i] + word; record < offsets[i + 1]; record += stride)
        records[record] = packed;
    }
  }
}
