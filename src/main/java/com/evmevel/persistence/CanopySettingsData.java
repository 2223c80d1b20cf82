/*
 * Holds one canopy's settings as immutable values and moves them to and from HousingTags. read
 * clamps or defaults each stored key and write stores them back. Side panes take their own finish
 * from SideFinish when one is present, and otherwise derive it from the main values. Texture
 * layout is normalised so that only layout 2 is kept literally, while 0 and 1 follow tileMaterial.
 * A read-then-write round trip is therefore stable.
 */
package com.evmevel.persistence;

import com.evmevel.canopy.CanopyGlazing;
import com.evmevel.redstone.ChannelList;
import com.evmevel.render.TextureLayoutMode;
import com.evmevel.tiles.GlassTextures;

import java.util.Objects;

public final class CanopySettingsData {
    /** Separate material, shade, tint and texture layout for the side panes. */
    public static final class SideFinish {
        /**
         * material is not range-checked here, unlike shade, tint and layout.
         */
        public final int material, shade, tint, layout;

        public SideFinish(int material, int shade, int tint, int layout) {
            this.material = material; this.shade = shade; this.tint = tint; this.layout = layout;
        }

        /**
         * Only shade, tint and layout are validated. material is accepted as stored.
         */
        public boolean valid() {
            return GlassTextures.valid(shade) && GlassTextures.validTint(tint) && TextureLayoutMode.valid(layout);
        }

        /**
         * Writes under keys separate from the main finish. Its presence, keyed on
         * CanopySideMaterial, is what read uses to rebuild a SideFinish.
         */
        public void write(HousingTags tag) {
            tag.putInt("CanopySideMaterial", material);
            tag.putInt("CanopySideShade", shade);
            tag.putInt("CanopySideTint", tint);
            tag.putInt("CanopySideTextureLayout", layout);
        }

        @Override public boolean equals(Object value) {
            if (!(value instanceof SideFinish)) return false; SideFinish other = (SideFinish)value;
            return material == other.material && shade == other.shade && tint == other.tint && layout == other.layout;
        }
        /**
         * Built from the same four fields that equals compares, so equal finishes hash alike.
         */
        @Override public int hashCode() { return ((material * 31 + shade) * 31 + tint) * 31 + layout; }
    }
    public final int depth, scale, shade, tint, mount, motion, hinge, angle, material;
    /**
     * layout is private because callers should use textureLayout(), which may replace it. side may
     * be null, and channels never is.
     */
    public final boolean openable, redstone, slideForward, tileMaterial, activateOnPower; private final int layout; public final SideFinish side; public final ChannelList channels;

    public CanopySettingsData(int depth, int scale, int shade, int tint, int mount, int motion,
                              int hinge, int angle, int material, boolean openable,
                              boolean redstone, boolean slideForward, boolean tileMaterial,
                              boolean activateOnPower, int layout, ChannelList channels) {
        // Passes a null side, so side panes follow the main finish until a SideFinish is given.
        this(depth, scale, shade, tint, mount, motion, hinge, angle, material, openable, redstone,
                slideForward, tileMaterial, activateOnPower, layout, channels, null);
    }

    public CanopySettingsData(int depth, int scale, int shade, int tint, int mount, int motion,
                              int hinge, int angle, int material, boolean openable,
                              boolean redstone, boolean slideForward, boolean tileMaterial,
                              boolean activateOnPower, int layout, ChannelList channels,
                              SideFinish side) {
        this.depth=depth; this.scale=scale; this.shade=shade; this.tint=tint; this.mount=mount;
        this.motion=motion; this.hinge=hinge; this.angle=angle; this.material=material;
        this.openable=openable; this.redstone=redstone; this.slideForward=slideForward;
        this.tileMaterial=tileMaterial; this.activateOnPower=activateOnPower; this.layout=layout;
        // channels must be non-null, and a null list fails here. side may be null.
        this.channels=Objects.requireNonNull(channels); this.side=side;
    }

    /**
     * These defaults match those read uses for absent keys: depth 16, scale 71, tint 1, hinge 2,
     * angle 1, material -1 and activation on power.
     */
    public static CanopySettingsData fresh() {
        return new CanopySettingsData(16, 71, 0, 1, 0, 0, 2, 1, -1, false, false,
                false, false, true, 0, ChannelList.EMPTY);
    }

    /**
     * Layout 2 is returned as stored. Any other value is replaced by 1 when tileMaterial is set
     * and 0 otherwise, so a stored 1 with tileMaterial false reads back as 0.
     */
    public int textureLayout() {
        return layout == 2 ? layout :
                tileMaterial ? 1 : 0;
    }

    /**
     * Without a stored side finish, the side material is derived from the main material by
     * CanopyGlazing rather than copied.
     */
    public int material(boolean sidePane) {
        return !sidePane ? material : side == null
                ? CanopyGlazing.initialSideMaterial(material) : side.material;
    }

    /**
     * The main shade is used for the main pane and for side panes without a stored finish. tint
     * and textureLayout(boolean) below follow the same rule.
     */
    public int shade(boolean sidePane) {
        return sidePane && side != null ? side.shade : shade;
    }

    public int tint(boolean sidePane) {
        return sidePane && side != null ? side.tint : tint;
    }

    public int textureLayout(boolean sidePane) {
        return sidePane && side != null ? side.layout : textureLayout();
    }

    /**
     * Always returns a usable finish. When none is stored, it is assembled from the derived side
     * material, the main shade and tint, and the normalised layout.
     */
    public SideFinish sideFinish() {
        return side != null ? side :
                new SideFinish(material(true), shade, tint, textureLayout());
    }
    /**
     * Number of 16-unit segments, rounded up and at least 1: depth 0 gives 1, depth 16 gives 1,
     * depth 17 gives 2 and depth 80 gives 5.
     */
    public int length() { return Math.max(1, (depth+15)/16); }
    public static boolean supports(String id) {
        return "front_canopy_glass".equals(id) || "large_front_canopy_glass".equals(id);
    }
    /**
     * Covers depth, scale, shade, tint and side only. mount, motion, hinge, angle and material are
     * not checked.
     */
    public boolean valid() { return depth >= 0 && depth <= 80 && scale >= 10 && scale <= 100
            && GlassTextures.valid(shade) && GlassTextures.validTint(tint) &&
            (side == null || side.valid()); }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    public static CanopySettingsData read(HousingTags tag) {
        // A malformed channel array falls back to no channels instead of failing the whole read.
        ChannelList channels; try { channels = ChannelList.of(tag.getIntArray("CanopyChannels")); }
        catch (IllegalArgumentException ignored) { channels = ChannelList.EMPTY; }
        final int sideLayout = tag.getInt("CanopySideTextureLayout");
        // A side finish exists only if CanopySideMaterial is stored as an int. Its shade and tint
        // are clamped, and an invalid layout becomes 0.
        final SideFinish side = tag.containsInt("CanopySideMaterial")
                ? new SideFinish(tag.getInt("CanopySideMaterial"),
                GlassTextures.clamp(tag.getInt("CanopySideShade")),
                GlassTextures.clampTint(tag.getInt("CanopySideTint")),
                TextureLayoutMode.valid(sideLayout) ? sideLayout : 0) : null;
        // Out-of-range values are clamped, not rejected; a stored depth of 95 becomes 80. The
        // layout is kept only when it is 2. Any other value becomes 0, and textureLayout()
        // re-derives 1 from tileMaterial.
        return new CanopySettingsData(tag.containsInt("CanopyDepth") ? clamp(tag.getInt("CanopyDepth"), 0, 80) :16,
                tag.containsInt("CanopyScale") ? clamp(tag.getInt("CanopyScale"), 10, 100) : 71,
                GlassTextures.clamp(tag.getInt("CanopyShade")),
                tag.containsInt("CanopyTint") ? GlassTextures.clampTint(tag.getInt("CanopyTint")) : 1,
                clamp(tag.getInt("CanopyMount"), 0, 3), clamp(tag.getInt("CanopyMotion"), 0, 1),
                tag.contains("CanopyHinge") ? clamp(tag.getInt("CanopyHinge"), 0, 3) : 2,
                tag.contains("CanopyAngle") ? clamp(tag.getInt("CanopyAngle"), 0, 3) : 1,
                tag.contains("CanopyMaterial") ? tag.getInt("CanopyMaterial") : -1,
                tag.getBoolean("CanopyOpenable"), tag.getBoolean("CanopyRedstone"),
                tag.getBoolean("CanopySlideForward"), tag.getBoolean("CanopyTileMaterial"),
                !tag.containsBoolean("CanopyActivateOnPower") || tag.getBoolean("CanopyActivateOnPower"),
                tag.containsInt("CanopyTextureLayout")
                        && tag.getInt("CanopyTextureLayout") == 2
                        ? 2 : 0,
                channels, side);
    }

    /**
     * Writes every field, including defaults, so a later read finds explicit values instead of
     * falling back.
     */
    public void write(HousingTags tag) {
        tag.putInt("CanopyDepth", depth);
        tag.putInt("CanopyScale", scale); tag.putInt("CanopyShade", shade);
        tag.putInt("CanopyTint", tint); tag.putInt("CanopyMount", mount);
        tag.putInt("CanopyMotion", motion); tag.putInt("CanopyHinge", hinge);
        tag.putInt("CanopyAngle", angle); tag.putInt("CanopyMaterial", material);
        tag.putBoolean("CanopyOpenable", openable);
        tag.putBoolean("CanopyRedstone", redstone);
        tag.putBoolean("CanopySlideForward", slideForward);
        tag.putBoolean("CanopyTileMaterial", tileMaterial);
        tag.putBoolean("CanopyActivateOnPower", activateOnPower);
        // Writes the normalised layout. With tileMaterial true and layout 0, 1 is written. read
        // turns that 1 back into 0, and textureLayout() yields 1 again.
        tag.putInt("CanopyTextureLayout",textureLayout()); tag.putIntArray("CanopyChannels", channels.toArray());
        // When no side finish is stored, none is written, so the side panes still follow the main
        // finish after reload.
        if (side != null) side.write(tag);
    }
}
