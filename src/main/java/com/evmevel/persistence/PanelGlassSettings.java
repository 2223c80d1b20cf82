/*
 * Holds a glass panel's shade, tint, material, layout and flags and converts them to and from
 * stored tags. read cleans each saved value through the static helpers, which give defaults for
 * missing or mistyped keys, and the static write stores them after resolving an inherited layout
 * to a concrete mode. The helpers are public so other code can apply the same defaults to loose
 * values.
 */
package com.evmevel.persistence;

import com.evmevel.render.TextureLayoutMode;
import com.evmevel.tiles.GlassTextures;

import java.util.function.IntUnaryOperator;

public final class PanelGlassSettings {

    public static final String SHADE = "GlassShade";
    public static final String TINT = "GlassTint";
    public static final String MATERIAL = "GlassMaterial";
    public static final String STRETCH = "GlassStretch";
    public static final String TEXTURE_JOIN = "GlassTextureJoin";
    public static final String FRAMED = "GlassFramed";
    public static final String LAYOUT = "GlassTextureLayout";

    public final int shade;
    public final int tint;
    public final int material;
    public final int layout; // -1 inherits the fixed stretch default
    public final boolean stretch;
    public final boolean textureJoin;
    public final boolean framed;

    /**
     * Parameter order differs from field order and from the static write, so positional arguments
     * must be checked against each signature.
     */
    public PanelGlassSettings(
        int shade,
        int material,
        int layout,
        boolean stretch,
        int tint,
        boolean framed,
        boolean textureJoin
    ) {
        this.shade = shade; this.material = material; this.layout = layout;
        this.stretch = stretch; this.tint = tint; this.framed = framed;
        this.textureJoin = textureJoin;
    }

    public static PanelGlassSettings fresh() {
        // Shade 2, tint 1, no material, inherited layout without stretch (resolving to 1), framed
        // and texture-joined.
        return new PanelGlassSettings(2, -1, -1, false, 1, true, true);
    }

    public static int shade(boolean typedInt, int saved) {
        return typedInt ? GlassTextures.clamp(saved) : 2;
    }

    public static int tint(boolean typedInt, int saved) {
        return typedInt ? GlassTextures.clampTint(saved) : 1;
    }

    // A non-int value or an unknown layout means inherit the fixed stretch default
    // instead of resolving to a wrong concrete mode.
    public static int rawLayout(boolean typedInt, int saved) {
        return typedInt && TextureLayoutMode.valid(saved) ? saved : -1;
    }

    /**
     * A missing flag defaults to true; only a stored false yields false.
     */
    public static boolean flag(boolean present, boolean saved) {
        return !present || saved;
    }

    /**
     * Resolves -1 by the stretch flag, stretch giving 0 and no stretch giving 1; any non-negative
     * layout passes through unchanged.
     */
    public static int textureLayout(int rawLayout, boolean stretch) {
        return rawLayout < 0 ? (stretch ? 0 : 1) : rawLayout;
    }

    public int textureLayout() {
        return textureLayout(layout, stretch);
    }

    public static PanelGlassSettings read(HousingTags tag, IntUnaryOperator material) {
        // Material goes through the operator only when stored as an int; otherwise it is -1.
        return new PanelGlassSettings(
            shade(tag.containsInt(SHADE), tag.getInt(SHADE)),
            tag.containsInt(MATERIAL) ? material.applyAsInt(tag.getInt(MATERIAL)) : -1,
            rawLayout(tag.containsInt(LAYOUT), tag.getInt(LAYOUT)),
            tag.getBoolean(STRETCH),
            tint(tag.containsInt(TINT), tag.getInt(TINT)),
            flag(tag.contains(FRAMED), tag.getBoolean(FRAMED)),
            flag(tag.contains(TEXTURE_JOIN), tag.getBoolean(TEXTURE_JOIN))
        );
    }

    public void write(PrimitiveData tag) {
        write(tag, shade, tint, material, stretch, textureJoin, framed, layout);
    }

    public static void write(
        PrimitiveData tag,
        int shade,
        int tint,
        int material,
        boolean stretch,
        boolean textureJoin,
        boolean framed,
        int rawLayout
    ) {
        tag.putInt(SHADE, shade);
        tag.putInt(TINT, tint);
        tag.putInt(MATERIAL, material);
        tag.putBoolean(STRETCH, stretch);
        tag.putBoolean(TEXTURE_JOIN, textureJoin);
        tag.putBoolean(FRAMED, framed);
        // Stores the resolved layout rather than -1, so the saved tag holds a concrete mode
        // instead of the inherit marker.
        tag.putInt(LAYOUT, textureLayout(rawLayout, stretch));
    }
}
