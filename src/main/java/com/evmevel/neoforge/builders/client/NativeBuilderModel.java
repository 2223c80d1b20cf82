/*
 * Flattens a baked model's quads into one int array holding 8 ints per vertex and 32 per quad. Of
 * each source vertex it keeps the first eight ints, filling a zero normal from the quad's face
 * direction. The emit paths decode floats for position (ints 0–2) and UV (4–5), a packed colour
 * from int 3, and a normal from int 7 as three signed bytes. They transform each vertex through
 * the pose and write it to the VertexConsumer. emitClipped cuts each quad at a height plane and
 * fans the remaining polygon. emitHeat replaces UVs with coordinates cached by prepareHeat, which
 * must have run first.
 */
package com.evmevel.neoforge.builders.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.evmevel.drives.MaxwellModels;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;

import org.joml.Vector3f;

/** One baked model retained as a packed quad vertex array. */
public final class NativeBuilderModel {
    // Per-thread working storage reused across vertices, so emission does not
    // allocate fresh vectors for every vertex.
    private static final class Scratch {
        final Vector3f position = new Vector3f();
        final Vector3f normal = new Vector3f();
        /**
         * Holds up to six clipped polygon vertices of x, y, z, u, v; a convex quad cut by one
         * plane yields at most five.
         */
        final float[][] clip = new float[6][5];
    }

    /**
     * One Scratch per thread, so emits on different threads never share the working vectors.
     */
    private static final ThreadLocal<Scratch> SCRATCH = ThreadLocal.withInitial(Scratch::new);

    private final int[] vertices;
    /**
     * Null until prepareHeat runs; afterwards it holds two floats per vertex.
     */
    private float[] heatUV;

    public NativeBuilderModel(BakedModel model) {
        this(quads(model));
    }

    /**
     * Collects the unculled quads plus the culled quads for every direction, with a null state and
     * a fixed seed so repeated bakes pick the same random variants.
     */
    private static List<BakedQuad> quads(BakedModel model) {
        var result = new ArrayList<BakedQuad>();
        var random = RandomSource.create(0L);
        result.addAll(model.getQuads(null, null, random));
        for (var face : Direction.values()) result.addAll(model.getQuads(null, face, random));
        return result;
    }

    public NativeBuilderModel(List<BakedQuad> quads) {
        // 8192 quads at 32 ints of 4 bytes each caps the vertex array at 1 MiB.
        if (quads.size() > 8192)
            throw new IllegalArgumentException("Builder single-mesh byte budget");
        vertices = new int[quads.size() * 32];
        int at = 0;
        for (var quad : quads) {
            var source = quad.getVertices();
            // Stride is ints per vertex, and any ints beyond the first eight are dropped. For
            // example, a 36-int quad has stride 9, and ints 0–7 of each 9-int vertex are copied.
            var stride = source.length / 4;
            if (stride < 8 || source.length % 4 != 0)
                throw new IllegalArgumentException("Builder vertex format");
            for (int v = 0; v < 4; v++)
                System.arraycopy(source, v * stride, vertices, at + v * 8, 8);
            // Vertices with a blank normal get the quad's face normal.
            for (int v = 0; v < 4; v++) {
                int p = at + v * 8;
                // Each axis step is scaled to 127 and masked to a byte, with X lowest. UP gives
                // 0x7F00, and DOWN gives -127 & 0xff = 0x81, shifted to 0x8100.
                if (vertices[p + 7] == 0) {
                    var n = quad.getDirection();
                    vertices[p + 7] = (n.getStepX() * 127 & 0xff)
                            | ((n.getStepY() * 127 & 0xff) << 8)
                            | ((n.getStepZ() * 127 & 0xff) << 16);
                }
            }
            at += 32;
        }
    }

    public int vertexCount() { return vertices.length / 8; }
    public int retainedBytes() {
        // A flat 64 bytes plus 4 bytes for every int vertex entry and every cached heat float.
        return 64 + vertices.length * 4 + (heatUV == null ? 0 : heatUV.length * 4);
    }

    public void emit(PoseStack.Pose pose, VertexConsumer target, int light, int overlay) {
        emit(pose, target, light, overlay, 1f, 1f, 1f, null);
    }

    /** Clips the model at a height plane and emits only the part below it. */
    public void emitClipped(PoseStack.Pose pose, VertexConsumer target, int light, int overlay, float height) {
        // Heights are clamped to [0.001, 1]. A height of 0 still keeps geometry at y ≤ 0.001, and
        // any height above 1 clips at 1.
        float limit = Math.clamp(height, 1 / 1_000f, 1);
        Scratch scratch = SCRATCH.get();
        for (int quad = 0; quad < vertices.length; quad += 32) {
            int count = 0;
            for (int vertex = 0; vertex < 4; vertex++) {
                // Walks each edge a→b of the quad, keeping a when it lies at or below the plane
                // and adding the crossing point when the edge straddles it.
                int a = quad + vertex * 8;
                int b = quad + (((vertex + 1) % 4) * 8);
                float ay = Float.intBitsToFloat(vertices[a + 1]);
                float by = Float.intBitsToFloat(vertices[b + 1]);
                boolean inside = ay <= limit;
                boolean next = by <= limit;
                if (inside) {
                    for (int axis = 0; axis < 3; axis++)
                        scratch.clip[count][axis] = Float.intBitsToFloat(vertices[a + axis]);
                    scratch.clip[count][3] = Float.intBitsToFloat(vertices[a + 4]);
                    scratch.clip[count++][4] = Float.intBitsToFloat(vertices[a + 5]);
                }
                if (inside != next) {
                    // Where the edge meets the plane. For ay 0.2, by 1.0 and limit 0.6, the
                    // fraction is 0.5, the midpoint. The sides differ only when ay and by differ,
                    // so the divisor is never zero.
                    float fraction = (limit - ay) / (by - ay);
                    for (int axis = 0; axis < 3; axis++) {
                        float value = Float.intBitsToFloat(vertices[a + axis]);
                        scratch.clip[count][axis] = value + (Float.intBitsToFloat(vertices[b + axis]) - value) * fraction;
                    }
                    for (int uv = 0; uv < 2; uv++) {
                        float value = Float.intBitsToFloat(vertices[a + 4 + uv]);
                        scratch.clip[count][3 + uv] = value
                                + (Float.intBitsToFloat(vertices[b + 4 + uv]) - value) * fraction;
                    }
                    count++;
                }
            }
            // Fans triangles from clip[0], sending each as four vertices with the last repeated,
            // so a quad-based consumer gets a degenerate quad. Five points give three triangles
            // and 12 vertices; fewer than three points emit nothing.
            for (int triangle = 1; triangle < count - 1; triangle++) {
                clippedVertex(pose, target, light, overlay, scratch.clip[0], quad);
                clippedVertex(pose, target, light, overlay, scratch.clip[triangle], quad);
                clippedVertex(pose, target, light, overlay, scratch.clip[triangle + 1], quad);
                clippedVertex(pose, target, light, overlay, scratch.clip[triangle + 1], quad);
            }
        }
    }

    private void clippedVertex(PoseStack.Pose pose, VertexConsumer target, int light, int overlay,
            float[] vertex, int quad) {
        // Colour and normal come from the quad's first vertex for every clipped point, and the
        // colour is not scaled.
        Scratch s = SCRATCH.get();
        pose.pose().transformPosition(vertex[0], vertex[1], vertex[2], s.position);
        int normal = vertices[quad + 7];
        int color = vertices[quad + 3];
        // The byte casts sign-extend each component, so 0x81 becomes -127 and then -1.0.
        pose.normal().transform((byte) normal / 127f, (byte) (normal >>> 8) / 127f,
                (byte) (normal >>> 16) / 127f, s.normal);
        target.addVertex(s.position.x, s.position.y, s.position.z)
                .setColor(color & 0xff, color >>> 8 & 0xff, color >>> 16 & 0xff, color >>> 24)
                .setUv(vertex[3], vertex[4]).setLight(light).setOverlay(overlay)
                .setNormal(s.normal.x, s.normal.y, s.normal.z);
    }

    /**
     * Scales all three colour channels by the same factor.
     */
    void emitTinted(PoseStack.Pose pose, VertexConsumer target, int light, int overlay, float brightness) {
        emit(pose, target, light, overlay, brightness, brightness, brightness, null);
    }

    /** Caches per-vertex heat-texture coordinates. */
    int prepareHeat(int width) {
        // Eight ints per vertex divided by 4 gives two floats per vertex, so one 32-int quad
        // caches 8 floats.
        heatUV = new float[vertices.length / 4];
        for (int i = 0; i < vertices.length; i += 8) {
            // u comes from x, and v comes from width minus y. The return value is the number of
            // bytes added.
            heatUV[i / 4] = (float) MaxwellModels.heatCoordinate(
                    Float.intBitsToFloat(vertices[i]), width);
            heatUV[i / 4 + 1] = (float) MaxwellModels.heatCoordinate(
                    width - Float.intBitsToFloat(vertices[i + 1]), width);
        }
        return heatUV.length * 4;
    }

    void emitHeat(PoseStack.Pose pose, VertexConsumer target, int light, int overlay,
            TextureAtlasSprite liner, int level) {
        // Maps a level of 0–15 onto 0–1; level 15 gives 1.0.
        float heat = level / 15f;
        emit(pose, target, light, overlay, MaxwellModels.heatRed(heat),
                MaxwellModels.heatGreen(heat), MaxwellModels.heatBlue(heat), liner);
    }

    private void emit(PoseStack.Pose pose, VertexConsumer target, int light,
            int overlay, float red, float green, float blue, TextureAtlasSprite heat) {
        Scratch s = SCRATCH.get();
        for (int i = 0; i < vertices.length; i += 8) {
            float x = Float.intBitsToFloat(vertices[i]);
            float y = Float.intBitsToFloat(vertices[i + 1]);
            float z = Float.intBitsToFloat(vertices[i + 2]);
            float u = Float.intBitsToFloat(vertices[i + 4]);
            float v = Float.intBitsToFloat(vertices[i + 5]);
            int normal = vertices[i + 7];
            float nx = (byte) normal / 127f;
            float ny = (byte) (normal >>> 8) / 127f;
            float nz = (byte) (normal >>> 16) / 127f;
            // With a sprite, the baked UVs are replaced by the cached heat coordinates mapped into
            // that sprite.
            if (heat != null) {
                u = heat.getU(heatUV[i / 4]);
                v = heat.getV(heatUV[i / 4 + 1]);
            }
            pose.pose().transformPosition(x, y, z, s.position);
            pose.normal().transform(nx, ny, nz, s.normal);
            int color = vertices[i + 3];
            // Each RGB channel is multiplied by its factor and truncated to int. Alpha passes
            // through unchanged.
            target.addVertex(s.position.x, s.position.y, s.position.z)
                    .setColor((int) ((color & 0xff) * red),
                              (int) ((color >>> 8 & 0xff) * green),
                              (int) ((color >>> 16 & 0xff) * blue),
                              color >>> 24)
                    .setUv(u, v).setLight(light).setOverlay(overlay)
                    .setNormal(s.normal.x, s.normal.y, s.normal.z);
        }
    }
}
