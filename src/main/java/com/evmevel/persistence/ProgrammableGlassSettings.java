/*
 * Holds a programmable glass block's appearance, size, join and facing settings and converts them
 * to and from stored tags. read fills defaults for missing keys and marks data with no saved size
 * as legacy; write stores a concrete layout and always a size, so data it writes reads back as
 * non-legacy.
 */
package com.evmevel.persistence;

import com.evmevel.render.TextureLayoutMode;
import com.evmevel.tiles.GlassTextures;

import java.util.function.IntUnaryOperator;

public final class ProgrammableGlassSettings {

    public final int shade;
    public final int material;
    public final int layout;
    public final int tint;
    public final int size;
    /**
     * -1 means no facing is stored; otherwise 0..3.
     */
    public final int panelFacing;
    public final boolean stretch;
    public final boolean framed;
    public final boolean join;
    public final boolean legacySize;

    public ProgrammableGlassSettings(
        int shade,
        int material,
        int layout,
        boolean stretch,
        int tint,
        boolean framed,
        int size,
        boolean join,
        int panelFacing,
        boolean legacySize
    ) {
        this.shade = shade; this.material = material; this.layout = layout; this.stretch = stretch;
        this.tint = tint; this.framed = framed; this.size = size; this.join = join;
        this.panelFacing = panelFacing; this.legacySize = legacySize;
    }

    public static ProgrammableGlassSettings fresh() {
        // Unlike PanelGlassSettings, fresh shade here is 0, and size starts at 1 with no facing.
        return new ProgrammableGlassSettings(0, -1, -1, false, 1, true, 1, true, -1, false);
    }

    public int textureLayout() {
        // Same rule as PanelGlassSettings.textureLayout: -1 resolves to 0 with stretch and to 1
        // without.
        return layout < 0 ? (stretch ? 0 : 1) : layout;
    }

    public static ProgrammableGlassSettings read(HousingTags tag, IntUnaryOperator material) {
        int layout = tag.getInt("GlassTextureLayout");
        // A tag without GlassSize is treated as older data, so size is forced to 1 instead of
        // clamping a missing value.
        boolean legacy = !tag.contains("GlassSize");
        // Facing is wrapped with floorMod so any stored int lands in 0..3, e.g. -1 becomes 3 and 5
        // becomes 1.
        return new ProgrammableGlassSettings(
            GlassTextures.clamp(tag.getInt("GlassShade")),
            tag.containsInt("GlassMaterial") ? material.applyAsInt(tag.getInt("GlassMaterial")) : -1,
            tag.containsInt("GlassTextureLayout") && TextureLayoutMode.valid(layout) ? layout : -1,
            tag.getBoolean("GlassStretch"),
            tag.containsInt("GlassTint") ? GlassTextures.clampTint(tag.getInt("GlassTint")) : 1,
            !tag.contains("GlassFramed") || tag.getBoolean("GlassFramed"),
            legacy ? 1 : Math.max(0, Math.min(1, tag.getInt("GlassSize"))),
            !tag.contains("GlassJoin") || tag.getBoolean("GlassJoin"),
            tag.containsInt("GlassPanelFacing") ? Math.floorMod(tag.getInt("GlassPanelFacing"), 4) : -1,
            legacy
        );
    }

    public void write(PrimitiveData tag) {
        tag.putInt("GlassShade", shade);
        tag.putInt("GlassMaterial", material);
        tag.putBoolean("GlassStretch", stretch);
        tag.putInt("GlassTextureLayout", textureLayout());
        tag.putInt("GlassTint", tint);
        tag.putBoolean("GlassFramed", framed);
        tag.putInt("GlassSize", size);
        tag.putBoolean("GlassJoin", join);
        // Facing is left out when unset, so reading back yields -1 rather than a wrapped value.
        if (panelFacing >= 0) tag.putInt("GlassPanelFacing", panelFacing);
    }
}
