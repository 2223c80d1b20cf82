/*
 * Moves a baked quad onto another sprite, keeping positions, tint, direction and shading while
 * rewriting only each vertex's UV.
 */
package com.evmevel.neoforge;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/**
 * Retextures baked item quads onto another sprite, mapping into its used texture area.
 */
final class NativeItemQuads {
  private NativeItemQuads() {}

  static BakedQuad retexture(BakedQuad source, TextureAtlasSprite target,
      float usedU, float usedV) {
    int[] data = source.getVertices().clone();
    int stride = data.length / 4;
    var old = source.getSprite();
    for (int vertex = 0; vertex < 4; vertex++) {
      int at = vertex * stride;
      // Each UV becomes a 0..1 fraction of the old sprite, then is scaled into the target's used
      // area, so fraction 0.5 with usedU 0.5 lands at 0.25 of the target.
      float u = (Float.intBitsToFloat(data[at + 4]) - old.getU0())
          / (old.getU1() - old.getU0());
      float v = (Float.intBitsToFloat(data[at + 5]) - old.getV0())
          / (old.getV1() - old.getV0());
      data[at + 4] = Float.floatToRawIntBits(target.getU(u * usedU));
      data[at + 5] = Float.floatToRawIntBits(target.getV(v * usedV));
    }
    return new BakedQuad(data, source.getTintIndex(), source.getDirection(), target,
        source.isShade(), source.hasAmbientOcclusion());
  }
}
