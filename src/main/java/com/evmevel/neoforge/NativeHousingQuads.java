/*
 * Builds BakedQuad vertex data for screen housing blocks: box faces (full cube or slab) taken from
 * ScreenHousingMesh and turned to the block's facing, stair faces generated by StairGeometry, and
 * a pass that moves an existing stair quad's UVs onto another material. Each quad is four vertices
 * of eight ints, with positions in block units and UVs given in 0..16 pixel space that atlas
 * converts into the used part of a sprite. box and stairFace share vertex for packing, and
 * retextureStair reads the same layout back, taking UVs from slots 4 and 5 of each vertex.
 */
package com.evmevel.neoforge;

import com.evmevel.render.HousingTexturePolicy;
import com.evmevel.render.ScreenHousingMesh;
import com.evmevel.render.StairGeometry;
import com.evmevel.render.TextureLayoutMode;

import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/**
 * Bakes housing cuboid and stair faces as quads.
 */
final class NativeHousingQuads {
  /**
   * Maps a mesh face index (0..5) to the face index that HousingTexturePolicy.housingWorldFace
   * takes; a meshFace outside 0..5 throws here.
   */
  private static final int[] LOCAL = {
    1, 0, 4, 5, 2, 3
  };

  private NativeHousingQuads() {}

  /**
   * upper picks the top or bottom slab; the second argument to ScreenHousingMesh.slab is always
   * true from here.
   */
  static BakedQuad slab(boolean upper, Direction facing, int meshFace, int layout,
      ProgrammableModel.MaterialSnapshot material) {
    return box(ScreenHousingMesh.slab(upper, true), facing, meshFace, layout, material);
  }

  static BakedQuad cube(Direction facing, int meshFace, int layout,
      ProgrammableModel.MaterialSnapshot material) {
    return box(ScreenHousingMesh.cube(), facing, meshFace, layout, material);
  }

  private static BakedQuad box(ScreenHousingMesh source,
      Direction facing, int meshFace, int layout, ProgrammableModel.MaterialSnapshot material) {
    // The mesh is laid out again for the layout mode using the material's used width-to-height
    // ratio, so usedU 1 and usedV 0.5 give aspect 2.
    ScreenHousingMesh mesh = source.textureLayout(layout, material.usedU() / material.usedV());
    ScreenHousingMesh.Vertex[] points = mesh.quads[meshFace].vertices;
    int[] data = new int[32];
    // Quarter turns about the vertical block axis: NORTH keeps mesh coordinates, SOUTH is a half
    // turn, WEST one turn, and every other direction, UP and DOWN included, is treated as three.
    int turns = facing == Direction.NORTH ? 0
        : facing == Direction.SOUTH ? 2
        : facing == Direction.WEST ? 1
        : 3;
    Direction normal = Direction.from3DDataValue(HousingTexturePolicy.housingWorldFace(
        LOCAL[meshFace], facing.get3DDataValue()));
    for (int j = 0; j < 4; j++) {
      // (4 - j) & 3 visits mesh vertices 0, 3, 2, 1, reversing their winding while keeping vertex
      // 0 first.
      ScreenHousingMesh.Vertex p = points[4 - j & 3];
      // Mesh coordinates are in pixels; dividing by 16 gives block units, so 8 becomes 0.5.
      double px = p.x / 16.0;
      double py = p.y / 16.0;
      double pz = p.z / 16.0;
      double x = px;
      double z = pz;
      // Each case rotates (px, pz) around the block centre (0.5, 0.5); with two turns, px 0.25 and
      // pz 0 become x 0.75 and z 1.0, and y is never changed.
      switch (turns) {
        case 1 -> {
          x = pz;
          z = 1.0 - px;
        }
        case 2 -> {
          x = 1.0 - px;
          z = 1.0 - pz;
        }
        case 3 -> {
          x = 1.0 - pz;
          z = px;
        }
        default -> {}
      }
      vertex(data, j, x, py, z, p.u, p.v, material, normal);
    }
    // Tint -1 means no tint; shade and ambient occlusion are off for housing box faces.
    return new BakedQuad(data, -1, normal, material.sprite(), false, false);
  }

  static List<BakedQuad> stairs(Direction facing, boolean upper, StairGeometry.Shape shape,
      int settings, TextureAtlasSprite source) {
    // StairGeometry builds the faces and calls back once per quad with four corners, four
    // texture-space points and two face indexes that become Directions.
    return StairGeometry.mesh(facing.get3DDataValue(), upper, shape, settings,
        NativeStairGeometry.POINTS,
        (pointA, pointB, pointC, pointD, texA, texB, texC, texD, faceIndex, textureFaceIndex) ->
            stairFace(source, pointA, pointB, pointC, pointD, texA, texB, texC, texD,
                Direction.from3DDataValue(faceIndex), Direction.from3DDataValue(textureFaceIndex)));
  }

  private static BakedQuad stairFace(TextureAtlasSprite sprite, Vec3 a, Vec3 b, Vec3 c, Vec3 d,
      Vec3 ta, Vec3 tb, Vec3 tc, Vec3 td, Direction face, Direction textureFace) {
    int[] data = new int[32];
    // usedU and usedV of 1 make atlas span the whole sprite, so pixel 16 lands on U1/V1.
    var material = new ProgrammableModel.MaterialSnapshot(sprite, 1, 1);
    for (int i = 0; i < 4; i++) {
      Vec3 p = i == 0 ? a : i == 1 ? b : i == 2 ? c : d;
      Vec3 uv = i == 0 ? ta : i == 1 ? tb : i == 2 ? tc : td;
      // Texture points are projected onto the plane of textureFace: X-axis faces use z as u and
      // others x; Y-axis faces use z as v and others 1 - y, so higher points get smaller v.
      double u = textureFace.getAxis() == Direction.Axis.X ? uv.z : uv.x;
      double v = textureFace.getAxis() == Direction.Axis.Y ? uv.z : 1.0 - uv.y;
      // East and north faces mirror u and down mirrors v; the 0..1 results are scaled to pixels
      // because atlas divides by 16.
      if (textureFace == Direction.EAST || textureFace == Direction.NORTH) u = 1.0 - u;
      if (textureFace == Direction.DOWN) v = 1.0 - v;
      vertex(data, i, p.x, p.y, p.z, u * 16.0, v * 16.0, material, face);
    }
    return new BakedQuad(data, -1, face, sprite, true, true);
  }

  static BakedQuad retextureStair(BakedQuad source, int layout, Direction textureFace,
      ProgrammableModel.MaterialSnapshot material) {
    // Current UVs are turned back into 0..16 pixels relative to the old sprite, and their minimum
    // and maximum are tracked per axis.
    TextureAtlasSprite old = source.getSprite();
    int[] data = source.getVertices().clone();
    int stride = data.length / 4;
    float[] u = new float[4], v = new float[4];
    float lo = 16, hi = 0, ulo = 16, uhi = 0;
    for (int i = 0; i < 4; i++) {
      u[i] = (Float.intBitsToFloat(data[i * stride + 4]) - old.getU0())
          / (old.getU1() - old.getU0()) * 16.0F;
      v[i] = (Float.intBitsToFloat(data[i * stride + 5]) - old.getV0())
          / (old.getV1() - old.getV0()) * 16.0F;
      lo = Math.min(lo, v[i]); hi = Math.max(hi, v[i]);
      ulo = Math.min(ulo, u[i]); uhi = Math.max(uhi, u[i]);
    }
    // unitU and unitV hold world length per texture pixel, keeping 1/16 when no qualifying edge is
    // found.
    double unitU = 1.0 / 16, unitV = 1.0 / 16, aspect = material.usedU() / material.usedV();
    // A vertex pair whose UVs differ only in u, or only in v, is an edge along that axis; its 3D
    // length over the pixel difference sets the unit, later pairs overwriting earlier ones, so an
    // edge 0.5 long spanning 8 pixels gives 0.0625.
    for (int first = 0; first < 4; first++)
      for (int second = 0; second < 4; second++) {
        double length = 0;
        for (int axis = 0; axis < 3; axis++) {
          double delta = Float.intBitsToFloat(data[first * stride + axis])
              - Float.intBitsToFloat(data[second * stride + axis]);
          length += delta * delta;
        }
        length = Math.sqrt(length);
        if (Math.abs(u[first] - u[second]) > 1.0e-6
            && Math.abs(v[first] - v[second]) < 1.0e-6)
          unitU = length / Math.abs(u[first] - u[second]);
        if (Math.abs(v[first] - v[second]) > 1.0e-6
            && Math.abs(u[first] - u[second]) < 1.0e-6)
          unitV = length / Math.abs(v[first] - v[second]);
      }
    // fit is judged from the face's world width and height, pixel span times unit, together with
    // the new material's aspect.
    boolean fit = TextureLayoutMode.fit(layout, (uhi - ulo) * unitU,
        (hi - lo) * unitV, aspect);
    // New pixel UVs from the policy are placed in the new material's used sprite area, while
    // position, colour, normal and quad flags stay as in source.
    for (int i = 0; i < 4; i++) {
      data[i * stride + 4] = Float.floatToRawIntBits(atlas(material,
          HousingTexturePolicy.stairU(layout, fit, u[i], ulo, uhi, aspect), true));
      data[i * stride + 5] = Float.floatToRawIntBits(atlas(material,
          HousingTexturePolicy.stairV(layout, fit, v[i], lo, hi, textureFace.get3DDataValue(),
              aspect), false));
    }
    return new BakedQuad(data, source.getTintIndex(), source.getDirection(), material.sprite(),
        source.isShade(), source.hasAmbientOcclusion());
  }

  /**
   * Maps a 0..16 pixel value into the used part of the sprite: with U0 0.1, U1 0.2, usedU 0.5 and
   * value 8, contentHigh is 0.15 and the result 0.125; values outside 0..16 fall outside that
   * area.
   */
  static float atlas(ProgrammableModel.MaterialSnapshot material, double value, boolean u) {
    TextureAtlasSprite sprite = material.sprite();
    float low = u ? sprite.getU0() : sprite.getV0();
    float high = u ? sprite.getU1() : sprite.getV1();
    float used = u ? material.usedU() : material.usedV();
    float contentHigh = low + (high - low) * used;
    return low + (contentHigh - low) * (float) value / 16.0F;
  }

  private static void vertex(int[] data, int i, double x, double y, double z,
      double u, double v, ProgrammableModel.MaterialSnapshot material, Direction normal) {
    // Each vertex takes eight ints: position at 0..2, colour at 3, UV at 4..5 and the normal at 7.
    int at = i * 8;
    data[at] = Float.floatToRawIntBits((float) x);
    data[at + 1] = Float.floatToRawIntBits((float) y);
    data[at + 2] = Float.floatToRawIntBits((float) z);
    // All bits set gives opaque white, so the sprite's own colours show unchanged.
    data[at + 3] = 0xffffffff;
    data[at + 4] = Float.floatToRawIntBits(atlas(material, u, true));
    data[at + 5] = Float.floatToRawIntBits(atlas(material, v, false));
    // Exact block-face normal packed as signed byte components.
    data[at + 7] = normal.getStepX() * 127 & 0xff
        | (normal.getStepY() * 127 & 0xff) << 8
        | (normal.getStepZ() * 127 & 0xff) << 16;
  }

}
