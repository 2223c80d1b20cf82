/*
 * Packs screen geometry as transformed vertices of eight floats each and replays it into a vertex
 * consumer. build() lets an Emitter push vertices into a Builder, which applies a column-major 4x4
 * matrix to positions and normals and maps UVs through a texture. Mode 4 is read as triangles and
 * widened to quads; mode 7 is read as quads and copied. emit() passes each stored vertex through
 * the pose, remaps v into top + span * v, and reuses per-thread scratch vectors for the results.
 */
package com.evmevel.neoforge;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.evmevel.render.ScreenMeshEmission;
import com.evmevel.segmented.SegmentedPanelMesh;

import java.util.Arrays;
import java.util.Objects;

import org.joml.Vector3f;

/** Packed transformed Screen chip geometry. */
public final class NativeScreenMesh {
 /**
  * Per-vertex layout: 0-2 position, 3-4 UV, 5-7 normal.
  */
 private static final int STRIDE = 8;
 /**
  * The Builder throws on the vertex after this many.
  */
 private static final int MAX_VERTICES = 4096;
 private final float[] data;
 private static final ThreadLocal<Scratch> SCRATCH = ThreadLocal.withInitial(Scratch::new);
 private NativeScreenMesh(float[] data) { this.data = data; }
 public int vertices() { return data.length / STRIDE; }
 /**
  * Estimate: 48 bytes of overhead plus 4 per float; 16 vertices (128 floats) give 560.
  */
 public long retainedBytes() { return 48L + data.length * 4L; }
 /** Transforms the emitted primitives and packs them as quads; triangles repeat their last vertex. */
 public static NativeScreenMesh build(int mode, double[] matrix, boolean halfDiagonal, SegmentedPanelMesh.Texture texture,
   Emitter emitter) {
  // Only triangle (4) and quad (7) modes are accepted, and the matrix must have at least 16
  // entries.
  if (mode != 4 && mode != 7 || matrix == null || matrix.length < 16)
   throw new IllegalArgumentException("Screen primitive transform");
  // Only the first 16 entries are checked, and only those are read by the Builder.
  for (int i = 0; i < 16; i++) if (!Double.isFinite(matrix[i])) throw new IllegalArgumentException("Non-finite Screen transform");
  Builder builder = new Builder(matrix, halfDiagonal, texture);
  emitter.emit(builder);
  int width = mode == 4 ? 3 : 4;
  // For example, 7 vertices in triangle mode leave a remainder of 1 and are rejected.
  if (builder.vertices % width != 0) throw new IllegalArgumentException("Incomplete Screen primitive");
  if (mode == 7) return new NativeScreenMesh(Arrays.copyOf(builder.values, builder.vertices * STRIDE));
  // Each triangle grows to four vertices: 6 vertices become 8, or 64 floats.
  float[] quads = new float[builder.vertices / 3 * 4 * STRIDE];
  for (int triangle = 0; triangle < builder.vertices / 3; triangle++) {
   int source = triangle * 3 * STRIDE, target = triangle * 4 * STRIDE;
   System.arraycopy(builder.values, source, quads, target, 3 * STRIDE);
   // The third vertex is copied into the fourth slot, making a degenerate quad.
   System.arraycopy(builder.values, source + 2 * STRIDE, quads, target + 3 * STRIDE, STRIDE);
  }
  return new NativeScreenMesh(quads);
 }
 public interface Emitter { void emit(ScreenMeshEmission.Sink sink); }
 private static final class Scratch {
  final Vector3f position = new Vector3f();
  final Vector3f normal = new Vector3f();
 }
 private static final class Builder implements ScreenMeshEmission.Sink {
  final double[] matrix; final boolean half; final SegmentedPanelMesh.Texture texture;
  /**
   * Starts with room for 32 vertices and doubles as needed.
   */
  float[] values = new float[256]; int vertices;
  Builder(double[] matrix, boolean half, SegmentedPanelMesh.Texture texture) {
   this.matrix = matrix; this.half = half; this.texture = Objects.requireNonNull(texture);
  }
  public void vertex(double x, double y, double z, double u, double v, float nx, float ny, float nz) {
   if (vertices >= MAX_VERTICES) throw new IllegalStateException("Screen mesh vertex budget exceeded");
   if ((vertices + 1) * STRIDE > values.length)
    values = Arrays.copyOf(values, Math.min(32768, values.length * 2));
   int at = vertices++ * STRIDE;
   // Column-major: entries 12-14 hold the translation.
   values[at] = (float) (matrix[0] * x + matrix[4] * y + matrix[8] * z + matrix[12]);
   values[at + 1] = (float) (matrix[1] * x + matrix[5] * y + matrix[9] * z + matrix[13]);
   values[at + 2] = (float) (matrix[2] * x + matrix[6] * y + matrix[10] * z + matrix[14]);
   // u and v are given in pixels and converted through the texture's span.
   values[at + 3] = texture.u(u); values[at + 4] = texture.v(v);
   // Normals use only the linear part of the matrix, scaled by 16 on x and by 16, or 32 when
   // halfDiagonal, on y and z; they are not normalized here.
   double ys = half ? 32D : 16D, zs = half ? 32D : 16D;
   values[at + 5] = (float) (matrix[0] * 16D * nx + matrix[4] * ys * ny + matrix[8] * zs * nz);
   values[at + 6] = (float) (matrix[1] * 16D * nx + matrix[5] * ys * ny + matrix[9] * zs * nz);
   values[at + 7] = (float) (matrix[2] * 16D * nx + matrix[6] * ys * ny + matrix[10] * zs * nz);
  }
 }
 public void emit(PoseStack.Pose pose, VertexConsumer target, int light, int overlay, double top, double span) {
  // Defaults to a white tint.
  emit(pose, target, light, overlay, top, span, 0xFFFFFF);
 }
 public void emit(PoseStack.Pose pose, VertexConsumer target, int light, int overlay, double top, double span, int tint) {
  // The scratch vectors avoid allocating for each vertex; each thread gets its own pair.
  Scratch scratch = SCRATCH.get();
  for (int at = 0; at < data.length; at += STRIDE) {
   pose.pose().transformPosition(data[at], data[at + 1], data[at + 2], scratch.position);
   pose.transformNormal(data[at + 5], data[at + 6], data[at + 7], scratch.normal);
   // Alpha is forced opaque. v is remapped, so top 0.25, span 0.5 and stored v 0.5 give 0.5.
   target.addVertex(scratch.position.x, scratch.position.y, scratch.position.z).setColor(0xFF000000 | tint)
    .setUv(data[at + 3], (float) (top + span * data[at + 4])).setOverlay(overlay).setLight(light)
    .setNormal(scratch.normal.x, scratch.normal.y, scratch.normal.z);
  }
 }
}
