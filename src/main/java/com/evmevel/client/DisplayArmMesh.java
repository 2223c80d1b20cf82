/*
 * Turns a DisplayArmGeometry into vertices written to a BufferBuilder. Box meshes are precomputed
 * once per geometry into Part arrays of shaded, coloured vertices and kept in a weak map, so draw
 * only maps UVs into the given sprites and adds the light value. Screen surfaces are built on each
 * call from the geometry's surface quad in the display's frame, with slot 1 mirrored horizontally.
 */
package com.evmevel.client;

import com.evmevel.display.DisplayArmGeometry;
import com.evmevel.render.ScreenSurface;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraftforge.client.model.pipeline.LightUtil;

/** Meshes the boxes and screen surfaces of a Display Arm geometry. */
public final class DisplayArmMesh {
    /**
     * Weak keys keep an entry only while its geometry is reachable; lookups go through the
     * geometry's equals and hashCode.
     */
    private static final Map<DisplayArmGeometry, Part[]> MESHES =
            new WeakHashMap<DisplayArmGeometry, Part[]>();

    private DisplayArmMesh() {}

    public static void draw(BufferBuilder buffer, DisplayArmGeometry geometry, TextureAtlasSprite housing,
            TextureAtlasSprite white, int combinedLight) {
        for (Part part : mesh(geometry)) {
            TextureAtlasSprite sprite = part.housing ? housing : white;
            double[] v = part.vertices;
            // Stride of 11 doubles per vertex: position x,y,z, texture u,v, normal x,y,z, then
            // colour r,g,b.
            for (int i = 0; i < v.length; i += 11) {
                // The light value is split into two 16-bit halves, so 0xF000F0 gives 0xF0 = 240
                // for each; u and v in 0..16 are interpolated inside the chosen sprite.
                buffer.func_181662_b(v[i], v[i + 1], v[i + 2])
                        .func_181666_a((float) v[i + 8], (float) v[i + 9], (float) v[i + 10], 1f)
                        .func_187315_a(sprite.func_94214_a(v[i + 3]), sprite.func_94207_b(v[i + 4]))
                        .func_187314_a(combinedLight >>> 16 & 0xFFFF, combinedLight & 0xFFFF)
                        .func_181663_c((float) v[i + 5], (float) v[i + 6], (float) v[i + 7])
                        .func_181675_d();
            }
        }
    }

    /**
     * Synchronized because WeakHashMap is not thread-safe; builds one Part per box, in box order,
     * on the first request for a geometry.
     */
    private static synchronized Part[] mesh(DisplayArmGeometry geometry) {
        Part[] cached = MESHES.get(geometry);
        if (cached != null) {
            return cached;
        }
        Part[] parts = new Part[geometry.boxes.size()];
        for (int i = 0; i < parts.length; i++) {
            parts[i] = new Part(geometry.boxes.get(i));
        }
        MESHES.put(geometry, parts);
        return parts;
    }

    static void surface(BufferBuilder buffer, DisplayArmGeometry geometry, int slot, TextureAtlasSprite sprite,
            int combinedLight) {
        // A geometry without this slot draws nothing.
        if (!geometry.hasSurface(slot)) {
            return;
        }
        ScreenSurface.Quad quad = geometry.surface(slot);
        // The quad's local normal is carried into the display's frame by combining its three axes.
        DisplayArmGeometry.Vec normal = geometry.display.xAxis.scale(quad.nx)
                .add(geometry.display.yAxis.scale(quad.ny)).add(geometry.display.zAxis.scale(quad.nz));
        for (int i = 0; i < 4; i++) {
            ScreenSurface.Vertex local = quad.vertices[i];
            DisplayArmGeometry.Vec point = geometry.display.point(local.x, local.y, local.z);
            // Corner UVs run (16,0), (0,0), (0,16), (16,16); slot 1 flips u, giving (0,0), (16,0),
            // (16,16), (0,16), a horizontal mirror.
            double u = i == 0 || i == 3 ? 16 : 0, v = i < 2 ? 0 : 16;
            if (slot == 1) {
                u = 16 - u;
            }
            // White at shade 1 gives colour 1.0 on every channel, so the sprite shows unchanged.
            vertex(buffer, point, normal, sprite, u, v, 0xFFFFFF, 1f, combinedLight);
        }
    }

    private static void vertex(BufferBuilder buffer, DisplayArmGeometry.Vec point,
            DisplayArmGeometry.Vec normal, TextureAtlasSprite sprite, double u, double v, int color,
            float shade, int light) {
        buffer.func_181662_b(point.x, point.y, point.z)
                .func_181666_a((color >> 16 & 255) * shade / 255F, (color >> 8 & 255) * shade / 255F,
                        (color & 255) * shade / 255F, 1F)
                .func_187315_a(sprite.func_94214_a(u), sprite.func_94207_b(v))
                .func_187314_a(light >>> 16 & 0xFFFF, light & 0xFFFF)
                .func_181663_c((float) normal.x, (float) normal.y, (float) normal.z)
                .func_181675_d();
    }

    private static final class Part {
        final boolean housing;
        /**
         * Six faces times four vertices times 11 values gives 264 doubles, so FACES can have at
         * most six rows.
         */
        final double[] vertices = new double[6 * 4 * 11];

        Part(DisplayArmGeometry.Box box) {
            // Kind 3 draws with the housing sprite and white vertex colour; kinds 0, 1 and 2 draw
            // with the white sprite tinted by their fixed colours.
            housing = box.kind == 3;
            int color = box.kind == 1 ? 0xA3ADB5
                    : box.kind == 0 ? 0x596269
                    : box.kind == 2 ? 0x29353D : 0xFFFFFF;
            DisplayArmGeometry.Vec[] corners = box.corners();
            // Indexed by face number in the order -x, +x, -y, +y, -z, +z, so the rows of FACES
            // must list faces in that same order.
            DisplayArmGeometry.Vec[] normals = {
                    box.xAxis.scale(-1), box.xAxis, box.yAxis.scale(-1), box.yAxis,
                    box.zAxis.scale(-1), box.zAxis };
            int next = 0;
            for (int face = 0; face < DisplayArmGeometry.FACES.length; face++) {
                DisplayArmGeometry.Vec normal = normals[face];
                // Directional shading is baked into the colour, e.g. kind 1 red is 0xA3 = 163,
                // stored as 163 * shade / 255.
                float shade = LightUtil.diffuseLight((float) normal.x, (float) normal.y, (float) normal.z);
                for (int i = 0; i < 4; i++) {
                    DisplayArmGeometry.Vec point = corners[DisplayArmGeometry.FACES[face][i]];
                    vertices[next++] = point.x;
                    vertices[next++] = point.y;
                    vertices[next++] = point.z;
                    // Corner UVs run (0,0), (16,0), (16,16), (0,16).
                    vertices[next++] = i == 0 || i == 3 ? 0 : 16;
                    vertices[next++] = i < 2 ? 0 : 16;
                    vertices[next++] = normal.x;
                    vertices[next++] = normal.y;
                    vertices[next++] = normal.z;
                    vertices[next++] = (color >> 16 & 255) * shade / 255F;
                    vertices[next++] = (color >> 8 & 255) * shade / 255F;
                    vertices[next++] = (color & 255) * shade / 255F;
                }
            }
        }
    }
}
