// Stand-in for Minecraft 1.12.2 and 1.21.1 (no registry serves them): only what the mod calls on both sides.
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.renderer.EnumFaceDirection;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.util.EnumFacing;
import org.lwjgl.util.vector.Vector3f;

// Bakes one face of a box element into a quad of 7-int vertices (x, y, z, shade colour, u, v, packed normal):
// element rotation (with rescale), model rotation about the block centre, uv rotation and sprite interpolation.
public class FaceBakery {
    /**
     * The uvLocked argument is never read in this stub, so the face's uv stays as written when the
     * model turns. Minecraft's baker remaps the uv for uv lock.
     */
    public BakedQuad func_178414_a(Vector3f posFrom, Vector3f posTo, BlockPartFace face, TextureAtlasSprite sprite,
            EnumFacing facing, Object modelRotation, BlockPartRotation partRotation, boolean uvLocked, boolean shade) {
        // Any rotation object that is not a ModelRotation is baked unrotated in this stub. Forge's
        // baker applies the matrix of whatever transformation it is given.
        ModelRotation rotation = modelRotation instanceof ModelRotation ? (ModelRotation) modelRotation : ModelRotation.X0_Y0;
        float[] box = {posFrom.x / 16.0F, posFrom.y / 16.0F, posFrom.z / 16.0F, posTo.x / 16.0F, posTo.y / 16.0F,
            posTo.z / 16.0F};
        int[] data = new int[28];
        EnumFaceDirection corners = EnumFaceDirection.func_179027_a(facing);
        EnumFacing outFace = rotate(facing, rotation);
        int color = shade ? shadeColor(outFace) : -1;
        float[][] positions = new float[4][];
        for (int v = 0; v < 4; v++) {
            EnumFaceDirection.VertexInformation c = corners.func_179025_a(v);
            float[] p = {box[c.field_179184_a], box[c.field_179182_b], box[c.field_179183_c]};
            if (partRotation != null) rotatePart(p, partRotation);
            rotateModel(p, rotation);
            positions[v] = p;
            BlockFaceUV uv = face.field_178243_e;
            int at = v * 7;
            data[at] = Float.floatToRawIntBits(p[0]);
            data[at + 1] = Float.floatToRawIntBits(p[1]);
            data[at + 2] = Float.floatToRawIntBits(p[2]);
            data[at + 3] = color;
            data[at + 4] = Float.floatToRawIntBits(sprite.func_94214_a(uv.func_178348_a(v)));
            data[at + 5] = Float.floatToRawIntBits(sprite.func_94207_b(uv.func_178346_b(v)));
        }
        int normal = packedNormal(positions);
        for (int v = 0; v < 4; v++) data[v * 7 + 6] = normal;
        return new BakedQuad(data, face.field_178245_c, outFace, sprite, shade, DefaultVertexFormats.field_176599_b);
    }

    private static int shadeColor(EnumFacing facing) {
        float b;
        switch (facing) {
            case DOWN: b = 0.5F; break;
            case UP: b = 1.0F; break;
            case NORTH: case SOUTH: b = 0.8F; break;
            default: b = 0.6F; break;
        }
        int c = (int) (Math.max(0.0F, Math.min(1.0F, b)) * 255.0F);
        return 0xFF000000 | c << 16 | c << 8 | c;
    }

    private static void rotatePart(float[] p, BlockPartRotation r) {
        rotatePart(p, r.field_178344_a.x, r.field_178344_a.y, r.field_178344_a.z, r.field_178342_b.ordinal(),
            r.field_178343_c, r.field_178341_d);
    }

    // axis: 0 = X, 1 = Y, 2 = Z
    private static void rotatePart(float[] p, float ox, float oy, float oz, int axis, float angle, boolean rescale) {
        double a = Math.toRadians(angle);
        float cos = (float) Math.cos(a), sin = (float) Math.sin(a);
        float x = p[0] - ox, y = p[1] - oy, z = p[2] - oz;
        float scale = rescale && Math.abs(angle) % 90 != 0 ? 1.0F / cos : 1.0F;
        switch (axis) {
            case 0: {
                float ny = y * cos - z * sin, nz = y * sin + z * cos;
                y = ny * scale;
                z = nz * scale;
                break;
            }
            case 1: {
                float nx = x * cos + z * sin, nz = -x * sin + z * cos;
                x = nx * scale;
                z = nz * scale;
                break;
            }
            default: {
                float nx = x * cos - y * sin, ny = x * sin + y * cos;
                x = nx * scale;
                y = ny * scale;
                break;
            }
        }
        p[0] = x + ox;
        p[1] = y + oy;
        p[2] = z + oz;
    }

    // Model rotation: about X first, then about Y (clockwise seen from above), around the block centre.
    private static void rotateModel(float[] p, ModelRotation rotation) {
        for (int i = 0; i < rotation.xDegrees() / 90; i++) {
            float y = p[1] - 0.5F, z = p[2] - 0.5F;
            p[1] = 0.5F - z;
            p[2] = 0.5F + y;
        }
        for (int i = 0; i < rotation.yDegrees() / 90; i++) {
            float x = p[0] - 0.5F, z = p[2] - 0.5F;
            p[0] = 0.5F - z;
            p[2] = 0.5F + x;
        }
    }

    private static EnumFacing rotate(EnumFacing facing, ModelRotation rotation) {
        float[] n = {facing.func_176730_m().func_177958_n(), facing.func_176730_m().func_177956_o(),
            facing.func_176730_m().func_177952_p()};
        for (int i = 0; i < rotation.xDegrees() / 90; i++) {
            float y = n[1], z = n[2];
            n[1] = -z;
            n[2] = y;
        }
        for (int i = 0; i < rotation.yDegrees() / 90; i++) {
            float x = n[0], z = n[2];
            n[0] = -z;
            n[2] = x;
        }
        return EnumFacing.func_176737_a(n[0], n[1], n[2]);
    }

    private static int packedNormal(float[][] p) {
        float ax = p[2][0] - p[0][0], ay = p[2][1] - p[0][1], az = p[2][2] - p[0][2];
        float bx = p[3][0] - p[1][0], by = p[3][1] - p[1][1], bz = p[3][2] - p[1][2];
        float nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (len > 0) {
            nx /= len;
            ny /= len;
            nz /= len;
        }
        return ((byte) Math.round(nx * 127) & 255) | ((byte) Math.round(ny * 127) & 255) << 8
            | ((byte) Math.round(nz * 127) & 255) << 16;
    }

    // 1.21.1: the same face, with the model state's rotation about the block centre; 8-int vertices
    // (x, y, z, colour, u, v, light, packed normal).
    public BakedQuad bakeQuad(org.joml.Vector3f posFrom, org.joml.Vector3f posTo, BlockElementFace face,
            TextureAtlasSprite sprite, net.minecraft.core.Direction facing, net.minecraft.client.resources.model.ModelState state,
            BlockElementRotation rotation, boolean shade) {
        float[] box = {posFrom.x / 16.0F, posFrom.y / 16.0F, posFrom.z / 16.0F, posTo.x / 16.0F, posTo.y / 16.0F,
            posTo.z / 16.0F};
        // The model state's uv lock is never consulted in this stub, so the uv always comes from
        // the face as written. Minecraft recomputes it for the rotation when the state is uv
        // locked.
        org.joml.Matrix4f matrix = state == null ? new org.joml.Matrix4f() : new org.joml.Matrix4f(state.getRotation().getMatrix());
        EnumFaceDirection corners = EnumFaceDirection.values()[facing.ordinal()];
        int[] data = new int[32];
        float[][] positions = new float[4][];
        for (int v = 0; v < 4; v++) {
            EnumFaceDirection.VertexInformation c = corners.func_179025_a(v);
            float[] p = {box[c.field_179184_a], box[c.field_179182_b], box[c.field_179183_c]};
            if (rotation != null) {
                rotatePart(p, rotation.origin().x, rotation.origin().y, rotation.origin().z, rotation.axis().ordinal(),
                    rotation.angle(), rotation.rescale());
            }
            org.joml.Vector3f q = matrix.transformPosition(new org.joml.Vector3f(p[0] - 0.5F, p[1] - 0.5F, p[2] - 0.5F));
            p[0] = q.x + 0.5F;
            p[1] = q.y + 0.5F;
            p[2] = q.z + 0.5F;
            positions[v] = p;
            int at = v * 8;
            data[at] = Float.floatToRawIntBits(p[0]);
            data[at + 1] = Float.floatToRawIntBits(p[1]);
            data[at + 2] = Float.floatToRawIntBits(p[2]);
            data[at + 3] = -1;
            data[at + 4] = Float.floatToRawIntBits(sprite.getU(face.uv().func_178348_a(v) / 16.0F));
            data[at + 5] = Float.floatToRawIntBits(sprite.getV(face.uv().func_178346_b(v) / 16.0F));
        }
        int normal = packedNormal(positions);
        for (int v = 0; v < 4; v++) data[v * 8 + 7] = normal;
        org.joml.Vector3f n = matrix.transformDirection(new org.joml.Vector3f(facing.getStepX(), facing.getStepY(), facing.getStepZ()));
        net.minecraft.core.Direction out = net.minecraft.core.Direction.getNearest(n.x, n.y, n.z);
        return new BakedQuad(data, face.tintIndex(), out, sprite, shade, true);
    }
}
