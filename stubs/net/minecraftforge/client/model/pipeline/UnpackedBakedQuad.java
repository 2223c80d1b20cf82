// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.client.model.pipeline;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.util.EnumFacing;

/** A quad given as floats per vertex and element, packed into vertex data in the given format. */
public class UnpackedBakedQuad extends BakedQuad {
    protected final float[][][] unpackedData;

    public UnpackedBakedQuad(float[][][] unpackedData, int tint, EnumFacing orientation, TextureAtlasSprite texture,
            boolean applyDiffuseLighting, VertexFormat format) {
        // Packs once, here in the constructor; Forge packs on the first read of the vertex data,
        // so changes to the float arrays made before then reach it there but not here.
        super(pack(unpackedData, format), tint, orientation, texture, applyDiffuseLighting, format);
        this.unpackedData = unpackedData;
    }

    private static int[] pack(float[][][] data, VertexFormat format) {
        int[] packed = new int[format.func_181719_f() * 4];
        for (int v = 0; v < 4; v++)
            for (int e = 0; e < format.func_177345_h(); e++)
                LightUtil.pack(data[v][e], packed, format, v, e);
        return packed;
    }

    public static class Builder {
        private final VertexFormat format;
        private final float[][][] unpackedData;
        private int tint = -1;
        private EnumFacing orientation;
        private TextureAtlasSprite texture;
        private boolean applyDiffuseLighting = true;
        private int vertices = 0, elements = 0;
        private boolean full = false;

        public Builder(VertexFormat format) {
            this.format = format;
            unpackedData = new float[4][format.func_177345_h()][4];
        }

        public VertexFormat getVertexFormat() { return format; }
        public void setQuadTint(int tint) { this.tint = tint; }
        public void setQuadOrientation(EnumFacing orientation) { this.orientation = orientation; }
        public void setTexture(TextureAtlasSprite texture) { this.texture = texture; }
        public void setApplyDiffuseLighting(boolean diffuse) { applyDiffuseLighting = diffuse; }

        public void put(int element, float... data) {
            for (int i = 0; i < 4; i++) unpackedData[vertices][element][i] = i < data.length ? data[i] : 0;
            elements++;
            if (elements == format.func_177345_h()) { vertices++; elements = 0; }
            if (vertices == 4) full = true;
        }

        public UnpackedBakedQuad build() {
            if (!full) throw new IllegalStateException("not enough data");
            return new UnpackedBakedQuad(unpackedData, tint, orientation, texture, applyDiffuseLighting, format);
        }
    }
}
