/*
 * Checks where a model's quads land in the GUI view and builds a GUI transform that scales and
 * centres them. Both methods gather quads for every face plus the null face with a fixed seed,
 * move each vertex so the block centre is the origin, apply the GUI scale, then rotate about z, y
 * and x in that order. needsFit adds the GUI translation and tests the result against a square,
 * while fit measures the rotated bounds and derives a new translation and scale from them.
 */
package com.evmevel.neoforge;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemTransform;
import net.minecraft.client.renderer.block.model.ItemTransforms;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.neoforged.neoforge.client.model.data.ModelData;

import org.joml.Vector3f;

final class NativeItemPadding {
  /**
   * null comes first to pick up quads not tied to a culling face.
   */
  private static final Direction[] FACES = {
      null, Direction.UP, Direction.DOWN, Direction.NORTH, Direction.SOUTH,
      Direction.EAST, Direction.WEST
  };

  private NativeItemPadding() {}

  static boolean needsFit(BakedModel model, ItemTransforms base) {
    ItemTransform gui = base.gui;
    // A vertex beyond 0.46875 on x or y after the transform counts as out of bounds, and the first
    // such vertex returns true.
    double bound = 0.46875;
    for (Direction face : FACES)
      for (BakedQuad q : model.getQuads(null, face, RandomSource.create(0), ModelData.EMPTY, null)) {
        int[] raw = q.getVertices(); int stride = raw.length / 4;
        for (int i = 0; i < 4; i++) {
          double x = (Float.intBitsToFloat(raw[i * stride]) - 0.5) * gui.scale.x(),
              y = (Float.intBitsToFloat(raw[i * stride + 1]) - 0.5) * gui.scale.y();
          double z = (Float.intBitsToFloat(raw[i * stride + 2]) - 0.5) * gui.scale.z();
          double rz = Math.toRadians(gui.rotation.z()), rx = Math.toRadians(gui.rotation.x()),
              ry = Math.toRadians(gui.rotation.y());
          double rotX = x * Math.cos(rz) - y * Math.sin(rz);
          y = x * Math.sin(rz) + y * Math.cos(rz); x = rotX;
          rotX = x * Math.cos(ry) + z * Math.sin(ry); z = z * Math.cos(ry) - x * Math.sin(ry);
          // Only y is updated by the x rotation because z is not used afterwards.
          x = rotX; y = y * Math.cos(rx) - z * Math.sin(rx);
          x += gui.translation.x(); y += gui.translation.y();
          if (x < -bound || x > bound || y < -bound || y > bound) return true;
        }
      }
    return false;
  }

  static ItemTransforms fit(BakedModel model, ItemTransforms base) {
    ItemTransform gui = base.gui;
    double minX = Double.POSITIVE_INFINITY, minY = minX, maxX = Double.NEGATIVE_INFINITY,
        maxY = maxX;
    for (Direction face : FACES)
      for (BakedQuad q : model.getQuads(null, face, RandomSource.create(0), ModelData.EMPTY, null)) {
        int[] raw = q.getVertices(); int stride = raw.length / 4;
        for (int i = 0; i < 4; i++) {
          double x = (Float.intBitsToFloat(raw[i * stride]) - 0.5) * gui.scale.x(),
              y = (Float.intBitsToFloat(raw[i * stride + 1]) - 0.5) * gui.scale.y();
          double z = (Float.intBitsToFloat(raw[i * stride + 2]) - 0.5) * gui.scale.z();
          double rz = Math.toRadians(gui.rotation.z()), rx = Math.toRadians(gui.rotation.x()),
              ry = Math.toRadians(gui.rotation.y());
          double rotX = x * Math.cos(rz) - y * Math.sin(rz);
          y = x * Math.sin(rz) + y * Math.cos(rz); x = rotX;
          rotX = x * Math.cos(ry) + z * Math.sin(ry); z = z * Math.cos(ry) - x * Math.sin(ry);
          x = rotX; y = y * Math.cos(rx) - z * Math.sin(rx);
          minX = Math.min(minX, x); maxX = Math.max(maxX, x);
          minY = Math.min(minY, y); maxY = Math.max(maxY, y);
        }
      }
    // With no quads the minimum stays infinite and base is returned unchanged.
    if (!Double.isFinite(minX)) return base;
    // The larger extent is scaled to 0.75, capped at 0.85: extent 1.5 gives 0.5, extent 0.5 would
    // give 1.5 but is capped, and a zero extent yields infinity and so 0.85.
    float scale = (float) Math.min(0.75 / Math.max(maxX - minX, maxY - minY), 0.85);
    // The new translation moves the centre of the scaled bounds to the origin while keeping the
    // old z translation; the scale multiplies the existing GUI scale and rotation is kept.
    ItemTransform guiFit = new ItemTransform(gui.rotation,
        new Vector3f((float) (-(minX + maxX) * scale / 2), (float) (-(minY + maxY) * scale / 2),
            gui.translation.z()), new Vector3f(gui.scale).mul(scale));
    // Only the GUI entry changes; every other transform is copied from base.
    return new ItemTransforms(base.thirdPersonLeftHand, base.thirdPersonRightHand,
        base.firstPersonLeftHand, base.firstPersonRightHand, base.head, guiFit,
        base.ground, base.fixed, base.moddedTransforms);
  }

}
