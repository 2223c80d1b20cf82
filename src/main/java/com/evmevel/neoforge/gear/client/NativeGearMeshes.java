/*
 * Loads the arm-part models once into packed float arrays and draws them under affine transforms
 * into a vertex consumer. The constructor flattens each baked model's quads to eight floats per
 * vertex and rejects missing sprites, bad layouts and oversize totals. draw either transforms a
 * mesh on the fly or takes a transformed copy from a byte-budgeted LRU cache keyed by part name
 * and transform. Normals go through the cofactor of the linear part so they stay perpendicular
 * under non-uniform scale, and each vertex gets a direction-based shade.
 */
package com.evmevel.neoforge.gear.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;

public final class NativeGearMeshes {
    private record Mesh(float[] vertices) {}
    /**
     * Relies on NativeGearAffine's exact equals and hashCode, so only bit-identical transforms
     * share a cache entry.
     */
    private record Key(String name, NativeGearAffine transform) {}

    private final Map<String, Mesh> meshes;
    // Access-ordered so the least recently drawn transform is evicted first.
    private final LinkedHashMap<Key, float[]> cached = new LinkedHashMap<>(64, 0.75F, true);
    /**
     * Estimated bytes held by source meshes: 128 per mesh plus 4 per float.
     */
    private int retained;
    private int cachedBytes;

    /**
     * Throws if any listed model is missing, uses the missing-texture sprite, has a vertex layout
     * shorter than eight ints, or pushes the source total past 4 MiB.
     */
    NativeGearMeshes(Map<ModelResourceLocation, BakedModel> models) {
        HashMap<String, Mesh> sources = new HashMap<>();
        for (String name : NativeGearResources.MODELS) {
            BakedModel model = Objects.requireNonNull(models.get(
                    ModelResourceLocation.standalone(NativeGearResources.model(name))),
                    "Missing arm part " + name);
            ArrayList<BakedQuad> quads = new ArrayList<>();
            // Fixed seed so models with random variants always yield the same quads.
            RandomSource random = RandomSource.create(0L);
            quads.addAll(model.getQuads(null, null, random));
            for (Direction side : Direction.values()) {
                quads.addAll(model.getQuads(null, side, random));
            }
            // Each vertex is packed as position (3), uv (2), normal (3).
            float[] data = new float[quads.size() * 4 * 8];
            int at = 0;
            for (BakedQuad quad : quads) {
                if (quad.getSprite().contents().name().getPath().contains("missingno")) {
                    throw new IllegalStateException("Unresolved arm sprite " + name);
                }
                int[] raw = quad.getVertices();
                // Each quad has four vertices; stride is ints per vertex, and offsets 3 and 6 are
                // skipped below.
                int stride = raw.length / 4;
                if (stride < 8 || raw.length % 4 != 0) {
                    throw new IllegalArgumentException("Invalid authored arm vertices");
                }
                for (int v = 0; v < 4; v++) {
                    int o = v * stride;
                    for (int a = 0; a < 3; a++) data[at++] = Float.intBitsToFloat(raw[o + a]);
                    data[at++] = Float.intBitsToFloat(raw[o + 4]);
                    data[at++] = Float.intBitsToFloat(raw[o + 5]);
                    int normal = raw[o + 7];
                    for (int a = 0; a < 3; a++) {
                        // Each normal component is a signed byte scaled to about -1..1: 0x7F gives
                        // 1.0 and 0x81 gives -1.0.
                        data[at++] = (byte) (normal >>> (a * 8)) / 127.0F;
                    }
                }
            }
            sources.put(name, new Mesh(data));
            // A model with 100 quads packs 3200 floats, adding 12800 + 128 bytes.
            retained += 128 + data.length * Float.BYTES;
        }
        if (retained > 4 * 1024 * 1024) {
            throw new IllegalArgumentException("Arm source geometry exceeds four MiB");
        }
        meshes = Map.copyOf(sources);
    }

    public int retainedBytes() {
        return retained + cachedBytes;
    }

    /**
     * Vertex count, four per quad; an unknown name throws NullPointerException.
     */
    public int vertices(String name) {
        return meshes.get(name).vertices.length / 8;
    }

    /**
     * Builds a new array: positions through the full affine, uv copied, normals through the
     * cofactor matrix and then renormalized; for diag(1, 0.2, 1) the cofactor is diag(0.2, 1,
     * 0.2), so a (1,1,0) normal becomes (0.2,1,0) rather than (1,0.2,0).
     */
    private static float[] transform(float[] source, NativeGearAffine a) {
        float[] result = new float[source.length];
        // Cofactor matrix of the linear part, used to transform normals.
        double cxx = a.yy * a.zz - a.yz * a.zy;
        double cxy = a.yz * a.zx - a.yx * a.zz;
        double cxz = a.yx * a.zy - a.yy * a.zx;
        double cyx = a.xz * a.zy - a.xy * a.zz;
        double cyy = a.xx * a.zz - a.xz * a.zx;
        double cyz = a.xy * a.zx - a.xx * a.zy;
        double czx = a.xy * a.yz - a.xz * a.yy;
        double czy = a.xz * a.yx - a.xx * a.yz;
        double czz = a.xx * a.yy - a.xy * a.yx;
        for (int i = 0; i < source.length; i += 8) {
            double x = source[i]; double y = source[i + 1]; double z = source[i + 2];
            result[i] = (float) (a.xx * x + a.xy * y + a.xz * z + a.tx);
            result[i + 1] = (float) (a.yx * x + a.yy * y + a.yz * z + a.ty);
            result[i + 2] = (float) (a.zx * x + a.zy * y + a.zz * z + a.tz);
            result[i + 3] = source[i + 3]; result[i + 4] = source[i + 4];
            x = source[i + 5]; y = source[i + 6]; z = source[i + 7];
            double nx = cxx * x + cxy * y + cxz * z;
            double ny = cyx * x + cyy * y + cyz * z;
            double nz = czx * x + czy * y + czz * z;
            double len = Math.sqrt(nx * nx + ny * ny + nz * nz);
            // A degenerate linear part that collapses the normal to near zero falls back to
            // straight up.
            result[i + 5] = (float) (len < 1.0E-12D ? 0.0D : nx / len);
            result[i + 6] = (float) (len < 1.0E-12D ? 1.0D : ny / len);
            result[i + 7] = (float) (len < 1.0E-12D ? 0.0D : nz / len);
        }
        return result;
    }

    /**
     * With cache true, returns the shared cached array when present, so callers must only read it;
     * draw does.
     */
    private float[] vertices(String name, NativeGearAffine transform, boolean cache) {
        Mesh mesh = Objects.requireNonNull(meshes.get(name), name);
        Key key = new Key(name, transform);
        if (cache) {
            float[] found = cached.get(key);
            if (found != null) {
                return found;
            }
        }
        float[] data = transform(mesh.vertices, transform);
        if (cache) {
            // Counts 256 bytes of entry overhead; a result over 8 MiB is returned without being
            // cached.
            int bytes = 256 + data.length * Float.BYTES;
            if (bytes <= 8 * 1024 * 1024) {
                // Evicts from the head of the access-ordered map, the least recently used entries,
                // until the new entry fits in 8 MiB.
                while (cachedBytes + bytes > 8 * 1024 * 1024 && !cached.isEmpty()) {
                    Iterator<Map.Entry<Key, float[]>> entry = cached.entrySet().iterator();
                    Map.Entry<Key, float[]> old = entry.next();
                    cachedBytes -= 256 + old.getValue().length * Float.BYTES;
                    entry.remove();
                }
                cached.put(key, data);
                cachedBytes += bytes;
            }
        }
        return data;
    }

    /**
     * Widens bounds in place as minX, minY, minZ, maxX, maxY, maxZ using transformed positions
     * only; the caller seeds the array, since values are never shrunk.
     */
    public void bounds(String name, NativeGearAffine a, double[] bounds) {
        for (int i = 0; i < meshes.get(name).vertices.length; i += 8) {
            float[] source = meshes.get(name).vertices;
            double x = source[i];
            double y = source[i + 1];
            double z = source[i + 2];
            double px = a.xx * x + a.xy * y + a.xz * z + a.tx;
            double py = a.yx * x + a.yy * y + a.yz * z + a.ty;
            double pz = a.zx * x + a.zy * y + a.zz * z + a.tz;
            bounds[0] = Math.min(bounds[0], px); bounds[1] = Math.min(bounds[1], py);
            bounds[2] = Math.min(bounds[2], pz); bounds[3] = Math.max(bounds[3], px);
            bounds[4] = Math.max(bounds[4], py); bounds[5] = Math.max(bounds[5], pz);
        }
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer buffer, int light,
            int overlay, float x, float y, float z, float u, float v,
            float nx, float ny, float nz) {
        // Weights squared normal components by face brightness: straight up gives 1.0, down 0.5,
        // along z 0.8, along x 0.6; a 45-degree up-and-x normal gives 0.3 + 0.5 = 0.8.
        float shade = nx * nx * 0.6F + ny * ny * (ny > 0.0F ? 1.0F : 0.5F)
                + nz * nz * 0.8F;
        buffer.addVertex(pose.pose(), x, y, z).setColor(shade, shade, shade, 1.0F)
                .setUv(u, v).setOverlay(overlay).setLight(light)
                .setNormal(pose, nx, ny, nz);
    }

    /**
     * The cached path reuses stored arrays for repeated transforms; the uncached path redoes the
     * same maths per vertex without allocating a result array.
     */
    public void draw(String name, NativeGearAffine a, boolean cache, PoseStack.Pose pose,
            VertexConsumer buffer, int light, int overlay) {
        if (cache) {
            float[] data = vertices(name, a, true);
            for (int i = 0; i < data.length; i += 8) {
                vertex(pose, buffer, light, overlay, data[i], data[i + 1], data[i + 2],
                        data[i + 3], data[i + 4], data[i + 5], data[i + 6], data[i + 7]);
            }
            return;
        }
        // Same position and normal formulas as transform, kept inline so nothing is stored.
        float[] data = Objects.requireNonNull(meshes.get(name), name).vertices;
        double cxx = a.yy * a.zz - a.yz * a.zy;
        double cxy = a.yz * a.zx - a.yx * a.zz;
        double cxz = a.yx * a.zy - a.yy * a.zx;
        double cyx = a.xz * a.zy - a.xy * a.zz;
        double cyy = a.xx * a.zz - a.xz * a.zx;
        double cyz = a.xy * a.zx - a.xx * a.zy;
        double czx = a.xy * a.yz - a.xz * a.yy;
        double czy = a.xz * a.yx - a.xx * a.yz;
        double czz = a.xx * a.yy - a.xy * a.yx;
        for (int i = 0; i < data.length; i += 8) {
            double x = data[i]; double y = data[i + 1]; double z = data[i + 2];
            float px = (float) (a.xx * x + a.xy * y + a.xz * z + a.tx);
            float py = (float) (a.yx * x + a.yy * y + a.yz * z + a.ty);
            float pz = (float) (a.zx * x + a.zy * y + a.zz * z + a.tz);
            x = data[i + 5]; y = data[i + 6]; z = data[i + 7];
            double nx = cxx * x + cxy * y + cxz * z;
            double ny = cyx * x + cyy * y + cyz * z;
            double nz = czx * x + czy * y + czz * z;
            double len = Math.sqrt(nx * nx + ny * ny + nz * nz);
            vertex(pose, buffer, light, overlay, px, py, pz, data[i + 3], data[i + 4],
                    (float) (len < 1.0E-12D ? 0.0D : nx / len),
                    (float) (len < 1.0E-12D ? 1.0D : ny / len),
                    (float) (len < 1.0E-12D ? 0.0D : nz / len));
        }
    }
}
