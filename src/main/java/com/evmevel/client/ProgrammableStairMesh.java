/*
 * Turns a stair block state into baked quads for a given sprite, texture layout and vertex format.
 * quads reads facing, half and shape from the state and passes them to StairGeometry.mesh, whose
 * callback calls face once per quad. face packs four vertices, fills normals and re-lays the ints
 * out when the target format's offsets differ. retainedQuad wraps the final array in a BakedQuad
 * that hands back that same array.
 */
package com.evmevel.client;

import com.evmevel.blocks.ProgrammableStairGeometry;
import com.evmevel.render.StairGeometry;

import java.util.List;

import net.minecraft.block.BlockStairs;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.client.renderer.vertex.VertexFormatElement;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.Vec3d;
import net.minecraftforge.client.ForgeHooksClient;

/** Builds stair quads as 7-int vertex records, expanded to other vertex formats when needed. */
final class ProgrammableStairMesh {
    /**
     * Convenience overload that builds with a new VertexFormat copied from a stock default format.
     */
    static List<BakedQuad> quads(IBlockState state, int textureLayout, TextureAtlasSprite sprite) {
        return quads(state, textureLayout, sprite,
                new VertexFormat(DefaultVertexFormats.field_176599_b));
    }

    static List<BakedQuad> quads(IBlockState state, int textureLayout,
            TextureAtlasSprite sprite, VertexFormat format) {
        // The callback receives four corners, four texture coordinate vectors and side and texture
        // indexes, which become EnumFacing values before face builds the quad.
        return StairGeometry.mesh(
                state.func_177229_b(BlockStairs.field_176309_a).func_176745_a(),
                state.func_177229_b(BlockStairs.field_176308_b) == BlockStairs.EnumHalf.TOP,
                ProgrammableStairGeometry.shape(
                        state.func_177229_b(BlockStairs.field_176310_M)),
                textureLayout,
                ProgrammableStairGeometry.POINTS,
                (a, b, c, d, ta, tb, tc, td, side, texture) -> face(sprite, format, a, b, c, d,
                        ta, tb, tc, td, EnumFacing.func_82600_a(side),
                        EnumFacing.func_82600_a(texture)));
    }

    private static BakedQuad face(TextureAtlasSprite sprite, VertexFormat format, Vec3d a,
            Vec3d b, Vec3d c, Vec3d d, Vec3d ua, Vec3d ub, Vec3d uc, Vec3d ud, EnumFacing face,
            EnumFacing texture) {
        // Per vertex: x, y, z floats in slots 0 to 2, colour in 3, u and v in 4 and 5, normal in
        // 6; four records make 28 ints.
        int[] data = new int[28];
        Vec3d[] points = new Vec3d[]{a, b, c, d};
        Vec3d[] uvs = new Vec3d[]{ua, ub, uc, ud};
        for (int i = 0; i < 4; i++) {
            Vec3d p = points[i];
            Vec3d uv = uvs[i];
            int offset = i * 7;
            // The texture facing picks the source axes: X-facing textures take u from z, Y-facing
            // ones take v from z, others take v as 1 - y. EAST and NORTH mirror u and DOWN flips
            // v. Example: a SOUTH texture with uv (0.25, 0.75, 0) gives u 0.25, v 0.25.
            double u = texture.func_176740_k() == EnumFacing.Axis.X ? uv.field_72449_c : uv.field_72450_a;
            double v = texture.func_176740_k() == EnumFacing.Axis.Y ? uv.field_72449_c : 1D - uv.field_72448_b;
            if (texture == EnumFacing.EAST || texture == EnumFacing.NORTH) u = 1D - u;
            if (texture == EnumFacing.DOWN) v = 1D - v;
            data[offset] = Float.floatToRawIntBits((float) p.field_72450_a);
            data[offset + 1] = Float.floatToRawIntBits((float) p.field_72448_b);
            data[offset + 2] = Float.floatToRawIntBits((float) p.field_72449_c);
            // -1 sets every colour byte, giving opaque white.
            data[offset + 3] = -1;
            // Sprite interpolation expects 0 to 16, hence the scale by 16.
            data[offset + 4] = Float.floatToRawIntBits(sprite.func_94214_a(u * 16D));
            data[offset + 5] = Float.floatToRawIntBits(sprite.func_94207_b(v * 16D));
        }
        // Fills the normal slot of each record from the quad's positions.
        ForgeHooksClient.fillNormal(data, face);
        int position = 0;
        // Finds the int offset of the position element; it stays 0 if no element has that usage.
        for (int element = 0; element < format.func_177345_h(); element++) {
            if (format.func_177348_c(element).func_177375_c() == VertexFormatElement.EnumUsage.POSITION) {
                position = format.func_181720_d(element) / 4;
                break;
            }
        }
        int stride = format.func_181719_f();
        int color = format.func_177340_e() / 4;
        int uv = format.func_177344_b(0) / 4;
        int normal = format.func_177342_c() / 4;
        // Any difference from the seven-int layout, including a format without normals, triggers a
        // copy into the target stride; any other slots the format has stay 0.
        if (stride != 7 || position != 0 || color != 3 || uv != 4 || !format.func_177350_b()
                || normal != 6) {
            int[] expanded = new int[4 * stride];
            for (int vertex = 0; vertex < 4; vertex++) {
                System.arraycopy(data, vertex * 7, expanded, vertex * stride + position, 3);
                // Colour and normal are copied only when the format has them, while position and
                // uv are always written.
                if (format.func_177346_d()) {
                    expanded[vertex * stride + color] = data[vertex * 7 + 3];
                }
                expanded[vertex * stride + uv] = data[vertex * 7 + 4];
                expanded[vertex * stride + uv + 1] = data[vertex * 7 + 5];
                if (format.func_177350_b()) {
                    expanded[vertex * stride + normal] = data[vertex * 7 + 6];
                }
            }
            data = expanded;
        }
        // Tint index -1 with diffuse shading on.
        return retainedQuad(data, -1, face, sprite, true, format);
    }

    static BakedQuad retainedQuad(int[] data, int tint, EnumFacing face, TextureAtlasSprite sprite,
                                   boolean diffuse, VertexFormat format) {
        // The array must hold exactly four vertices at the format's stride, otherwise construction
        // fails with IllegalArgumentException.
        if (data.length != 4 * format.func_181719_f()) {
            throw new IllegalArgumentException("Stair quad format and record width differ");
        }
        return new BakedQuad(data, tint, face, sprite, diffuse, format) {
            @Override
            public int[] func_178209_a() {
                return data;
            }
        };
    }
}
