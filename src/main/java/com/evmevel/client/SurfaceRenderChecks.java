/*
 * Renders each combination of sprite, cell size, layout mode, square or disc shape, and face into
 * a fresh vertex buffer, then inspects the raw bytes. It fails on the first bad case with an
 * IllegalStateException. For each case it checks the quad count, the opaque white colour, that UVs
 * stay inside the sprite, and the summed triangle area against the expected shape. It prints the
 * number of cases that passed.
 */
package com.evmevel.client;

import com.evmevel.turntable.TurntableGeometry;
import com.evmevel.turntable.TurntableTextures;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.vertex.VertexFormat;

import org.lwjgl.opengl.GL11;

/** Generated-mesh geometry, confinement, shader-format, and alpha checks. */
final class SurfaceRenderChecks {
    private static void require(boolean value, String why) {
        if (!value) throw new IllegalStateException("Surface mesh: " + why);
    }

    static void run(Minecraft mc) {
        int cases = 0;
        List<TextureAtlasSprite> sprites = new ArrayList<>();
        for (String id : TurntableTextures.IDS) sprites.add(mc.func_147117_R().func_110572_b(TurntableTextures.texture(id, true)));
        // An anonymous 64-by-32 sprite, set up in a 128-by-128 atlas, is added beside the stitched
        // sprites so the checks also see a non-square input.
        TextureAtlasSprite wide = new TextureAtlasSprite("surface-test-wide") {};
        wide.func_110966_b(64); wide.func_110969_c(32); wide.func_110971_a(128, 128, 16, 32, false);
        sprites.add(wide);
        // The case count is the number of sprites × sizes {1, 4} × modes 0..2 × square/disc ×
        // faces. A new buffer per case keeps vertex zero at byte zero.
        for (TextureAtlasSprite sprite : sprites) for (int size : new int[]{1, 4}) for (int mode = 0; mode < 3; mode++)
            for (boolean disc : new boolean[]{false, true}) for (TurntableGeometry.Face face : TurntableGeometry.Face.values()) {
            BufferBuilder buffer = new BufferBuilder(65536);
            VertexFormat format = BlockSurfaceFormat.get();
            buffer.func_181668_a(GL11.GL_QUADS, format);
            // Depth 0.002 shifts every vertex by the same amount along the face normal, so no edge
            // changes and the area sum is unaffected. Light 0x00F000F0 unpacks to lightmap
            // coordinates 240 and 240.
            SurfaceTextureMesh.get(sprite, size, mode, disc).draw(buffer, face, sprite, 0.002, 0x00F000F0);
            buffer.func_178977_d();
            ByteBuffer data = buffer.func_178966_f(); int stride = format.func_177338_f(); int uv = format.func_177344_b(0);
            double area = 0;
            // The mesh writes each triangle as a quad with its last vertex repeated, so a valid
            // result is a positive multiple of four vertices.
            require(buffer.func_178989_h() > 0 && buffer.func_178989_h() % 4 == 0, "degenerate-quad shader submission");
            for (int vertex = 0; vertex < buffer.func_178989_h(); vertex++) {
                int color = vertex * stride + format.func_177340_e();
                for (int component = 0; component < 4; component++) require((data.get(color + component) & 0xFF) == 255, "emitted white RGBA must stay opaque through TESR alpha test");
                float u = data.getFloat(vertex * stride + uv), v = data.getFloat(vertex * stride + uv + 4);
                // The 1.0E-6 slack only absorbs float rounding at the sprite's own min and max U
                // and V; any further out would read texels of another sprite in the atlas.
                require(u >= sprite.func_94209_e() - 1.0E-6 && u <= sprite.func_94212_f() + 1.0E-6 && v >= sprite.func_94206_g() - 1.0E-6 && v <= sprite.func_94210_h() + 1.0E-6, "Tile never samples neighbouring atlas sprites");
            }
            for (int q = 0; q < buffer.func_178989_h(); q += 4) {
                double[] edgeA = new double[3], edgeB = new double[3];
                for (int axis = 0; axis < 3; axis++) {
                    // Position is read as the first three floats of each vertex. The edges run
                    // from the quad's first vertex to its second and third, which are the three
                    // distinct triangle corners.
                    edgeA[axis] = data.getFloat((q + 1) * stride + axis * 4) - data.getFloat(q * stride + axis * 4);
                    edgeB[axis] = data.getFloat((q + 2) * stride + axis * 4) - data.getFloat(q * stride + axis * 4);
                }
                double x = edgeA[1] * edgeB[2] - edgeA[2] * edgeB[1];
                double y = edgeA[2] * edgeB[0] - edgeA[0] * edgeB[2];
                double z = edgeA[0] * edgeB[1] - edgeA[1] * edgeB[0];
                // Half the cross-product length is that triangle's area; the repeated fourth
                // vertex adds nothing. For example, edges (1,0,0) and (0,1,0) give cross (0,0,1)
                // and area 0.5.
                area += Math.sqrt(x * x + y * y + z * z) / 2;
            }
            // The disc target is the area of a regular 128-gon of radius r = 0.43·size, namely
            // 64·r²·sin(π/64): about 0.581 for size 1 and 9.29 for size 4. The square target is
            // size², so 1 or 16.
            double full = disc ? 64 * Math.pow(size * 0.43, 2) * Math.sin(Math.PI / 64) : size * size;
            // Mode 2 on a non-square sprite only needs an area above zero and below the target.
            // Every other case must match the target within a relative 1e-4, for example ±0.0016
            // for a size-4 square.
            if (mode == 2 && !(Math.abs(UnifiedTextureSprites.aspect(sprite) - 1.0F) < 1.0E-6)) {
                require(area > 0 && area < full, "rectangular Fit leaves opaque margins without stretching");
            } else require(Math.abs(full - area) < 1.0E-4 * Math.max(1, full), "square/disc area preserved while tiling");
            cases++;
        }
        System.out.println("[evmevel] programmable-surface-mesh PASS cases=" + cases + "14 native finishes plus wide artwork six normals single/multi-cell Stretch/Tile/Fit square/disc area bounded atlas UVs and actual opaque-white emittedRGBA");
    }

    private SurfaceRenderChecks() {}
}
