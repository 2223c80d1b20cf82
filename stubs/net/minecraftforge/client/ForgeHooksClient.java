// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.client;

import net.minecraft.util.BlockRenderLayer;
import net.minecraft.util.EnumFacing;

public class ForgeHooksClient {
    static int renderPass = -1;
    static final ThreadLocal<BlockRenderLayer> renderLayer = new ThreadLocal<>();

    public static void setRenderPass(int pass) { renderPass = pass; }
    public static void setRenderLayer(BlockRenderLayer layer) { renderLayer.set(layer); }

    /** Writes the face normal, from the quad's positions, into each vertex of item-format quad data (7 ints a vertex). */
    public static void fillNormal(int[] faceData, EnumFacing facing) {
        float[] v0 = position(faceData, 0), v1 = position(faceData, 1), v2 = position(faceData, 2), v3 = position(faceData, 3);
        float ax = v3[0] - v1[0], ay = v3[1] - v1[1], az = v3[2] - v1[2];
        float bx = v2[0] - v0[0], by = v2[1] - v0[1], bz = v2[2] - v0[2];
        float nx = ay * bz - az * by, ny = az * bx - ax * bz, nz = ax * by - ay * bx;
        float len = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // A quad with no area takes the facing's direction here, whereas Forge's fillNormal does
        // not read facing.
        if (len == 0) { nx = facing.func_82601_c(); ny = facing.func_96559_d(); nz = facing.func_82599_e(); }
        else { nx /= len; ny /= len; nz /= len; }
        int packed = ((byte) Math.round(nx * 127) & 0xFF) | (((byte) Math.round(ny * 127) & 0xFF) << 8) | (((byte) Math.round(nz * 127) & 0xFF) << 16);
        for (int i = 0; i < 4; i++) faceData[i * 7 + 6] = packed;
    }

    private static float[] position(int[] data, int vertex) {
        int i = vertex * 7;
        return new float[] { Float.intBitsToFloat(data[i]), Float.intBitsToFloat(data[i + 1]), Float.intBitsToFloat(data[i + 2]) };
    }
}
