// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.renderer;

import net.minecraft.util.EnumFacing;

// Corner order of each face seen from outside: top-left, bottom-left, bottom-right, top-right. Indexes point into
// {minX, minY, minZ, maxX, maxY, maxZ}.
public enum EnumFaceDirection {
    /**
     * Indexes follow the min-then-max layout; the game's follow EnumFacing order (down, up, north,
     * south, west, east), so arrays built for it don't fit.
     */
    DOWN(v(0, 1, 5), v(0, 1, 2), v(3, 1, 2), v(3, 1, 5)),
    UP(v(0, 4, 2), v(0, 4, 5), v(3, 4, 5), v(3, 4, 2)),
    NORTH(v(3, 4, 2), v(3, 1, 2), v(0, 1, 2), v(0, 4, 2)),
    SOUTH(v(0, 4, 5), v(0, 1, 5), v(3, 1, 5), v(3, 4, 5)),
    WEST(v(0, 4, 2), v(0, 1, 2), v(0, 1, 5), v(0, 4, 5)),
    EAST(v(3, 4, 5), v(3, 1, 5), v(3, 1, 2), v(3, 4, 2));

    private final VertexInformation[] vertexInfos;

    EnumFaceDirection(VertexInformation... infos) {
        this.vertexInfos = infos;
    }

    private static VertexInformation v(int x, int y, int z) {
        return new VertexInformation(x, y, z);
    }

    public static EnumFaceDirection func_179027_a(EnumFacing facing) {
        return values()[facing.ordinal()];
    }

    public VertexInformation func_179025_a(int index) {
        return vertexInfos[index];
    }

    public static class VertexInformation {
        public final int field_179184_a;
        public final int field_179182_b;
        public final int field_179183_c;

        private VertexInformation(int x, int y, int z) {
            this.field_179184_a = x;
            this.field_179182_b = y;
            this.field_179183_c = z;
        }
    }
}
