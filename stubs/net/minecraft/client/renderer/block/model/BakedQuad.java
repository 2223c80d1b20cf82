// Stand-in for Minecraft 1.12.2 and 1.21.1 (no registry serves them): only what the mod calls on both sides.
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.vertex.VertexFormat;

/**
 * Only in this stub do both versions' members share one class: a quad from the 1.12.2 constructor
 * gives null from getDirection, and one from the 1.21.1 constructors gives null from getFace and
 * getFormat.
 */
public class BakedQuad {
    protected final int[] field_178215_a;
    protected final int field_178213_b;
    protected final net.minecraft.util.EnumFacing field_178214_c;
    protected final TextureAtlasSprite field_187509_d;
    protected final VertexFormat format;
    protected final boolean applyDiffuseLighting;
    private final net.minecraft.core.Direction direction;
    private final boolean hasAmbientOcclusion;

    public BakedQuad(int[] vertexData, int tintIndex, net.minecraft.util.EnumFacing face, TextureAtlasSprite sprite,
            boolean applyDiffuseLighting, VertexFormat format) {
        this.field_178215_a = vertexData;
        this.field_178213_b = tintIndex;
        this.field_178214_c = face;
        this.field_187509_d = sprite;
        this.applyDiffuseLighting = applyDiffuseLighting;
        this.format = format;
        this.direction = null;
        this.hasAmbientOcclusion = true;
    }

    public BakedQuad(int[] vertices, int tintIndex, net.minecraft.core.Direction direction, TextureAtlasSprite sprite,
            boolean shade, boolean hasAmbientOcclusion) {
        this.field_178215_a = vertices;
        this.field_178213_b = tintIndex;
        this.direction = direction;
        this.field_187509_d = sprite;
        this.applyDiffuseLighting = shade;
        this.hasAmbientOcclusion = hasAmbientOcclusion;
        this.field_178214_c = null;
        this.format = null;
    }

    public BakedQuad(int[] vertices, int tintIndex, net.minecraft.core.Direction direction, TextureAtlasSprite sprite,
            boolean shade) {
        this(vertices, tintIndex, direction, sprite, shade, true);
    }

    // 1.12.2
    public TextureAtlasSprite func_187508_a() {
        return field_187509_d;
    }

    public int[] func_178209_a() {
        return field_178215_a;
    }

    public boolean func_178212_b() {
        return field_178213_b != -1;
    }

    public int func_178211_c() {
        return field_178213_b;
    }

    public net.minecraft.util.EnumFacing func_178210_d() {
        return field_178214_c;
    }

    public net.minecraft.util.EnumFacing getFace() {
        return func_178210_d();
    }

    public VertexFormat getFormat() {
        return format;
    }

    public boolean shouldApplyDiffuseLighting() {
        return applyDiffuseLighting;
    }

    // 1.21.1
    public int[] getVertices() {
        return func_178209_a();
    }

    public boolean isTinted() {
        return field_178213_b != -1;
    }

    public int getTintIndex() {
        return field_178213_b;
    }

    public net.minecraft.core.Direction getDirection() {
        return direction;
    }

    public TextureAtlasSprite getSprite() {
        return field_187509_d;
    }

    public boolean isShade() {
        return applyDiffuseLighting;
    }

    public boolean hasAmbientOcclusion() {
        return hasAmbientOcclusion;
    }
}
