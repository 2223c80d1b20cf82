// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.client.model.pipeline;

import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.client.renderer.vertex.VertexFormatElement;
import net.minecraft.util.EnumFacing;

public class LightUtil {
    /** Vanilla face shading: 0.5 down, 1 up, 0.8 north/south, 0.6 east/west, blended for other normals. */
    public static float diffuseLight(float x, float y, float z) {
        return Math.min(x * x * 0.6f + y * y * ((3f + y) / 4f) + z * z * 0.8f, 1f);
    }

    public static float diffuseLight(EnumFacing side) {
        // A null side gives 1 here, while Forge's version switches on the side, so null throws
        // there.
        return side == null ? 1f : diffuseLight(side.func_82601_c(), side.func_96559_d(), side.func_82599_e());
    }

    static int typeSize(VertexFormatElement.EnumType type) {
        switch (type.name()) {
            case "FLOAT": case "UINT": case "INT": return 4;
            case "USHORT": case "SHORT": return 2;
            default: return 1;
        }
    }

    /** Reads element e of vertex v from packed vertex data into floats (normalised for integer types). */
    public static void unpack(int[] from, float[] to, VertexFormat formatFrom, int v, int e) {
        int length = Math.min(4, to.length);
        VertexFormatElement element = formatFrom.func_177348_c(e);
        int vertexStart = v * formatFrom.func_177338_f() + formatFrom.func_181720_d(e);
        int count = element.func_177370_d();
        VertexFormatElement.EnumType type = element.func_177367_b();
        int size = typeSize(type);
        int mask = (256 << (8 * (size - 1))) - 1;
        for (int i = 0; i < length; i++) {
            if (i < count) {
                int pos = vertexStart + size * i;
                int index = pos >> 2;
                int offset = pos & 3;
                int bits = from[index];
                bits = bits >>> (offset * 8);
                if ((pos + size - 1) / 4 != index) bits |= from[index + 1] << ((4 - offset) * 8);
                bits &= mask;
                switch (type.name()) {
                    case "FLOAT": to[i] = Float.intBitsToFloat(bits); break;
                    case "UBYTE": case "USHORT": to[i] = (float) bits / mask; break;
                    case "UINT": to[i] = (float) ((double) (bits & 0xFFFFFFFFL) / 0xFFFFFFFFL); break;
                    case "BYTE": to[i] = ((float) (byte) bits) / (mask >> 1); break;
                    case "SHORT": to[i] = ((float) (short) bits) / (mask >> 1); break;
                    default: to[i] = ((float) bits) / (mask >> 1); break;
                }
            } else {
                to[i] = 0;
            }
        }
    }

    /** Writes floats into element e of vertex v of packed vertex data. */
    public static void pack(float[] from, int[] to, VertexFormat formatTo, int v, int e) {
        VertexFormatElement element = formatTo.func_177348_c(e);
        int vertexStart = v * formatTo.func_177338_f() + formatTo.func_181720_d(e);
        int count = element.func_177370_d();
        VertexFormatElement.EnumType type = element.func_177367_b();
        int size = typeSize(type);
        int mask = (256 << (8 * (size - 1))) - 1;
        for (int i = 0; i < 4; i++) {
            if (i >= count) continue;
            int pos = vertexStart + size * i;
            int index = pos >> 2;
            int offset = pos & 3;
            float f = i < from.length ? from[i] : 0;
            int bits;
            switch (type.name()) {
                case "FLOAT": bits = Float.floatToRawIntBits(f); break;
                case "UBYTE": case "USHORT": case "UINT": bits = Math.round(f * mask); break;
                default: bits = Math.round(f * (mask >> 1)); break;
            }
            to[index] &= ~(mask << (offset * 8));
            to[index] |= ((bits & mask) << (offset * 8));
            if ((pos + size - 1) / 4 != index) {
                to[index + 1] &= ~(mask >>> ((4 - offset) * 8));
                to[index + 1] |= ((bits & mask) >>> ((4 - offset) * 8));
            }
        }
    }
}
