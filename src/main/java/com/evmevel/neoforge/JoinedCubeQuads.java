/*
 * Rebuilds a baked quad as the matching face of a full cube turned to the block's facing, then
 * rewrites its texture coordinates so one sprite spreads across a larger face plane. The position
 * axes for u and v are found from how the cube face's base coordinates change between vertices.
 * Each vertex's offset inside the plane becomes its fraction of the sprite, and layout 2 narrows
 * one range so the image keeps its aspect ratio.
 */
package com.evmevel.neoforge;

import com.evmevel.render.HousingFacePlane;
import com.evmevel.render.ScreenHousingMesh;
import com.evmevel.render.TextureLayoutMode;

import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

/** Remaps baked quads onto flat cube faces, with texture coordinates spread over a joined face plane. */
public final class JoinedCubeQuads {
   /**
    * Number of quarter turns about the vertical axis applied in map; up and down share east's
    * value.
    */
   private static int rotation(Direction facing) { return switch (facing) { case NORTH -> 0; case WEST -> 1; case EAST, UP, DOWN -> 3; case SOUTH -> 2; }; }

   public static List<BakedQuad> map(BakedQuad source, Direction facing, HousingFacePlane plane,
         int layout, TextureAtlasSprite sprite, float usedU, float usedV, TextureAtlasSprite margin) {
      // Works on a copy so the source quad's data is not changed. stride is the number of ints per
      // vertex, with offsets 0 to 2 holding the position and 4 and 5 the texture coordinates.
      int[] data = source.getVertices().clone();
      int stride = data.length / 4;
      ScreenHousingMesh.Vertex[] points = ScreenHousingMesh.cube().textureLayout(TextureLayoutMode.STRETCH, 1)
            .quads[ProgrammableModel.localFace(source.getDirection(), facing)].vertices;

      // Replace positions and base UVs with the matching cube mesh face, rotated to the facing.
      for (int i = 0; i < 4; i++) {
         // The index (4 - i) & 3 takes mesh vertices in the order 0, 3, 2, 1, which reverses their
         // winding.
         ScreenHousingMesh.Vertex p = points[(4 - i) & 3];
         double nx = p.x / 16.0, ny = p.y / 16.0, nz = p.z / 16.0;
         double x = nx, z = nz;
         // Turns the unit-block point about the vertical axis; with one quarter turn, (x, z) =
         // (0.25, 0) becomes (0, 0.75).
         switch (rotation(facing)) {
            case 1 -> { x = nz; z = 1.0 - nx; }
            case 2 -> { x = 1.0 - nx; z = 1.0 - nz; }
            case 3 -> { x = 1.0 - nz; z = nx; }
         }
         data[i * stride] = Float.floatToRawIntBits((float) x);
         data[i * stride + 1] = Float.floatToRawIntBits((float) ny);
         data[i * stride + 2] = Float.floatToRawIntBits((float) z);
         data[i * stride + 4] = Float.floatToRawIntBits((float) p.u / 16.0F);
         data[i * stride + 5] = Float.floatToRawIntBits((float) p.v / 16.0F);
      }

      // Find the position axis each texture axis follows, and its direction.
      int[] axes = new int[2];
      double[] signs = new double[2];
      for (int uv = 0; uv < 2; uv++) for (int vertex = 1; vertex < 4; vertex++) {
         double delta = Float.intBitsToFloat(data[vertex * stride + 4 + uv]) - Float.intBitsToFloat(data[4 + uv]);
         double other = Float.intBitsToFloat(data[vertex * stride + 5 - uv]) - Float.intBitsToFloat(data[5 - uv]);
         // Only edges where this coordinate changes and the other stays fixed count. Such an edge
         // must span more than half a block on a position axis, and the ratio's sign says whether
         // the texture runs along or against that axis: if u goes from 0 to 1 as x goes from 1 to
         // 0, the sign is -1.
         if (Math.abs(delta) < 1.0e-8 || Math.abs(other) > 1.0e-8) continue;
         for (int axis = 0; axis < 3; axis++) {
            double change = Float.intBitsToFloat(data[vertex * stride + axis]) - Float.intBitsToFloat(data[axis]);
            if (Math.abs(change) > 0.5) { axes[uv] = axis; signs[uv] = delta / change; }
         }
      }

      double aspect = usedU / usedV;
      double surface = (double) plane.size(axes[0]) / plane.size(axes[1]);
      for (int vertex = 0; vertex < 4; vertex++) for (int uv = 0; uv < 2; uv++) {
         // Fraction of the plane on this axis: with min 0 and size 3, a vertex at 1 gives 1/3, and
         // a negative sign flips it to 2/3.
         double value = (Float.intBitsToFloat(data[vertex * stride + axes[uv]]) - plane.min(axes[uv])) / plane.size(axes[uv]);
         if (signs[uv] < 0) value = 1.0 - value;
         if (layout == 2) {
            // Crops to keep the image's aspect. For a plane twice as wide as tall and a square
            // used area, u keeps its full range and v shrinks to 0.25 to 0.75.
            double fraction = uv == 0 ? Math.min(1.0, surface / aspect) : Math.min(1.0, aspect / surface);
            value = 0.5 + (value - 0.5) * fraction;
         }
         // Scaling by the used fraction keeps sampling inside the image's part of the padded
         // sprite.
         data[vertex * stride + 4 + uv] = Float.floatToRawIntBits(uv == 0 ? sprite.getU((float) value * usedU)
               : sprite.getV((float) value * usedV));
      }
      // The remapped quad keeps the source's tint and direction, with both trailing flags false.
      return List.of(new BakedQuad(data, source.getTintIndex(), source.getDirection(), sprite, false, false));
   }

   private JoinedCubeQuads() {}
}
