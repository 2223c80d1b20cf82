/*
 * Holds the adjustable settings of a large front canopy glass: size, glass finish, mount, hinge
 * and motion, redstone channels, and an optional independent side finish. key() builds a string
 * from every setting and caches it in a KeyState copy that is rebuilt only after a field changes.
 * write and read move the same settings to and from an NBT compound, with read clamping or
 * defaulting each value, and snapshot copies them into a CanopySettingsData. The side finish
 * fields only matter while separateSide is set; the accessors that take a side flag fall back to
 * the front finish otherwise.
 */
package com.evmevel.canopy;

import com.evmevel.persistence.CanopySettingsData;
import com.evmevel.redstone.ChannelData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.render.TextureLayoutMode;
import com.evmevel.screen.VehicleInstrument;
import com.evmevel.tiles.GlassMaterials;
import com.evmevel.tiles.GlassTextures;
import com.evmevel.tiles.ScreenHousingTextures;

import java.util.Objects;

import net.minecraft.nbt.NBTTagCompound;

public final class LargeCanopySettings {
    /**
     * Kept within 0 to 80 by read and valid; the default of 16 gives a length of 1.
     */
    public int depth = 16;
    /**
     * Kept within 10 to 100 by read and valid, defaulting to 71.
     */
    public int scale = 71;
    public int shade;
    public int tint = 1;
    public int mount;
    public int motion;
    public int hinge = 2;
    public int angle = 1;
    /** -1 when no material is chosen */
    public int material = -1;
    public boolean openable;
    public boolean redstone;
    public boolean slideForward;
    public boolean tileMaterial;
    public boolean activateOnPower = true;
    /**
     * Raw stored layout, which read sets only to 2 or 0; callers should use textureLayout(), which
     * derives 1 from tileMaterial.
     */
    private int textureLayout;
    /** Enables independent side finish data */
    private boolean separateSide;
    /**
     * Only meaningful while separateSide is true; read resets them to -1, 0, 1 and 0 when no side
     * entry is saved.
     */
    private int sideMaterial = -1, sideShade, sideTint = 1, sideLayout;
    public ChannelList channels = ChannelList.EMPTY;
    /**
     * Lazily built cache for key(), replaced whenever it no longer matches the current fields.
     */
    private KeyState keyState;

    /**
     * Accepts exactly two kind strings.
     */
    public static boolean supports(String kind) {
        return kind.equals("front_canopy_glass") || kind.equals("large_front_canopy_glass");
    }

    /**
     * Uses the same depth and scale bounds that read clamps to; shade and tint checks are
     * delegated to GlassTextures.
     */
    public static boolean valid(int depth, int scale, int shade, int tint) {
        return depth >= 0 && depth <= 80 && scale >= 10 && scale <= 100 && GlassTextures.valid(shade)
                && GlassTextures.validTint(tint);
    }

    /**
     * Ceiling of depth / 16 with a floor of 1: depth 0 gives 1, 16 gives 1, 17 gives 2 and 80
     * gives 5.
     */
    public int length() {
        return Math.max(1, (depth + 15) / 16);
    }

    /**
     * Because the fields are public and can change at any time, each call compares them with the
     * cached copy, so no explicit invalidation is needed; reading keyState into a local means the
     * cache is only ever replaced as a whole.
     */
    public String key() {
        KeyState state = keyState;
        if (state == null || !state.matches(this)) keyState = state = new KeyState(this);
        return state.text;
    }

    /**
     * Packs four booleans into bits: slideForward 1, openable 2, redstone 4, activateOnPower 8, so
     * openable with activateOnPower gives 10; tileMaterial is left out because it is already
     * reflected in the layout value.
     */
    private static int flags(LargeCanopySettings settings) {
        return (settings.slideForward ? 1 : 0) | (settings.openable ? 2 : 0) | (settings.redstone ? 4 : 0)
                | (settings.activateOnPower ? 8 : 0);
    }

    /**
     * Immutable copy of every value that feeds the key, used both to build the text and to detect
     * later changes.
     */
    private static final class KeyState {
        final int depth;
        final int scale;
        final int shade;
        final int tint;
        final int mount;
        final int motion;
        final int hinge;
        final int angle;
        final int material;
        final int layout;
        final int flags;
        final int sideMaterial;
        final int sideShade;
        final int sideTint;
        final int sideLayout;
        final boolean separateSide;
        final ChannelList channels;
        final String text;

        KeyState(LargeCanopySettings settings) {
            this.depth = settings.depth;
            this.scale = settings.scale;
            this.shade = settings.shade;
            this.tint = settings.tint;
            this.mount = settings.mount;
            this.motion = settings.motion;
            this.hinge = settings.hinge;
            this.angle = settings.angle;
            this.material = settings.material;
            this.layout = settings.textureLayout();
            this.flags = LargeCanopySettings.flags(settings);
            this.channels = settings.channels;
            this.separateSide = settings.separateSide;
            this.sideMaterial = settings.sideMaterial;
            this.sideShade = settings.sideShade;
            this.sideTint = settings.sideTint;
            this.sideLayout = settings.sideLayout;
            // With default settings the text begins
            // "16:71:0:1:0:0:2:1:-1:0:false:false:false:true:" followed by the channel list; the
            // side segment is appended only while separateSide is true, so leftover side values
            // never change the key.
            this.text = depth + ":" + scale + ":" + shade + ":" + tint + ":" + mount + ":" + motion + ":" + hinge
                    + ":" + angle + ":" + material + ":" + layout + ":" + ((flags & 1) != 0)
                    + ":" + ((flags & 2) != 0) + ":" + ((flags & 4) != 0) + ":" + ((flags & 8) != 0)
                    + ":" + channels
                    + (separateSide ? ":side:" + sideMaterial + ":" + sideShade + ":" + sideTint + ":"
                    + sideLayout : "");
        }

        /**
         * Side values are compared even when separateSide is false, so editing them rebuilds the
         * cache although the text comes out the same.
         */
        boolean matches(LargeCanopySettings settings) {
            return depth == settings.depth && scale == settings.scale && shade == settings.shade
                    && tint == settings.tint
                    && mount == settings.mount && motion == settings.motion && hinge == settings.hinge
                    && angle == settings.angle && material == settings.material
                    && layout == settings.textureLayout() && flags == LargeCanopySettings.flags(settings)
                    && Objects.equals(channels, settings.channels)
                    && separateSide == settings.separateSide
                    && sideMaterial == settings.sideMaterial && sideShade == settings.sideShade
                    && sideTint == settings.sideTint
                    && sideLayout == settings.sideLayout;
        }
    }

    /**
     * The derived layout is written, not the raw field; when the side is not separate, the side
     * entries are removed, because read treats a CanopySideMaterial entry as turning the separate
     * side finish on.
     */
    public void write(NBTTagCompound tag) {
        tag.func_74768_a("CanopyMount", mount);
        tag.func_74768_a("CanopyMotion", motion);
        tag.func_74757_a("CanopySlideForward", slideForward);
        tag.func_74757_a("CanopyTileMaterial", tileMaterial);
        tag.func_74768_a("CanopyTextureLayout", textureLayout());
        tag.func_74768_a("CanopyHinge", hinge);
        tag.func_74768_a("CanopyAngle", angle);
        tag.func_74768_a("CanopyMaterial", material);
        tag.func_74757_a("CanopyOpenable", openable);
        tag.func_74757_a("CanopyRedstone", redstone);
        tag.func_74757_a("CanopyActivateOnPower", activateOnPower);
        tag.func_74783_a("CanopyChannels", channels.toArray());
        tag.func_74768_a("CanopyDepth", depth);
        tag.func_74768_a("CanopyScale", scale);
        tag.func_74768_a("CanopyShade", shade);
        tag.func_74768_a("CanopyTint", tint);
        if (separateSide) {
            tag.func_74768_a("CanopySideMaterial", sideMaterial);
            tag.func_74768_a("CanopySideShade", sideShade);
            tag.func_74768_a("CanopySideTint", sideTint);
            tag.func_74768_a("CanopySideTextureLayout", sideLayout);
        } else {
            tag.func_82580_o("CanopySideMaterial");
            tag.func_82580_o("CanopySideShade");
            tag.func_82580_o("CanopySideTint");
            tag.func_82580_o("CanopySideTextureLayout");
        }
    }

    /**
     * Overwrites every field; mount is clamped to 0 to 3 and motion to 0 to 1, and hinge likewise
     * clamps a saved 7 to 3 and defaults to 2 when absent.
     */
    public void read(NBTTagCompound tag) {
        mount = Math.max(0, Math.min(3, tag.func_74762_e("CanopyMount")));
        motion = Math.max(0, Math.min(1, tag.func_74762_e("CanopyMotion")));
        hinge = tag.func_74764_b("CanopyHinge") ? Math.max(0, Math.min(3, tag.func_74762_e("CanopyHinge"))) : 2;
        angle = tag.func_74764_b("CanopyAngle") ? Math.max(0, Math.min(3, tag.func_74762_e("CanopyAngle"))) : 1;
        material = tag.func_74764_b("CanopyMaterial") ? tag.func_74762_e("CanopyMaterial") : -1;
        slideForward = tag.func_74767_n("CanopySlideForward");
        tileMaterial = tag.func_74767_n("CanopyTileMaterial");
        // Only a saved 2 survives here; a saved 1 comes back through tileMaterial, read just
        // above, so textureLayout() still returns 1.
        textureLayout = tag.func_150297_b("CanopyTextureLayout", 3)
                && tag.func_74762_e("CanopyTextureLayout") == 2 ? 2 : 0;
        openable = tag.func_74767_n("CanopyOpenable");
        redstone = tag.func_74767_n("CanopyRedstone");
        // Defaults to true when the entry is absent, rather than the false an ordinary missing
        // boolean would give.
        activateOnPower = !tag.func_150297_b("CanopyActivateOnPower", 1)
                || tag.func_74767_n("CanopyActivateOnPower");
        channels = ChannelData.read(tag, "CanopyChannels", ChannelList.EMPTY);
        depth = tag.func_150297_b("CanopyDepth", 3)
                ? Math.max(0, Math.min(80, tag.func_74762_e("CanopyDepth"))) : 16;
        scale = tag.func_150297_b("CanopyScale", 3)
                ? Math.max(10, Math.min(100, tag.func_74762_e("CanopyScale"))) : 71;
        shade = GlassTextures.clamp(tag.func_74762_e("CanopyShade"));
        tint = tag.func_150297_b("CanopyTint", 3)
                ? GlassTextures.clampTint(tag.func_74762_e("CanopyTint")) : 1;
        // Mirrors write, which stores CanopySideMaterial only for a separate side finish.
        separateSide = tag.func_150297_b("CanopySideMaterial", 3);
        int saved = tag.func_74762_e("CanopySideMaterial");
        // An unrecognised side material falls back to -1, while separateSide stays true.
        sideMaterial = separateSide && validMaterial(saved) ? saved : -1;
        sideShade = separateSide ? GlassTextures.clamp(tag.func_74762_e("CanopySideShade")) : 0;
        sideTint = separateSide ? GlassTextures.clampTint(tag.func_74762_e("CanopySideTint")) : 1;
        int side = tag.func_74762_e("CanopySideTextureLayout");
        sideLayout = separateSide && TextureLayoutMode.valid(side) ? side : 0;
    }

    /** @return Whether either finish uses a vehicle instrument material */
    public boolean hasDisplay() {
        // The side material counts only while the side finish is separate.
        return VehicleInstrument.includes(material)
                || separateSide && VehicleInstrument.includes(sideMaterial);
    }

    /** @return Whether either finish may need translucent rendering */
    public boolean mayRenderTranslucent() {
        // Opacity is judged from each finish's material together with its tint.
        return !GlassMaterials.opaque(material, tint)
                || separateSide && !GlassMaterials.opaque(sideMaterial, sideTint);
    }

    /**
     * Accepts -1 for no material, or any choice known to VehicleInstrument or
     * ScreenHousingTextures.
     */
    public static boolean validMaterial(int choice) {
        return choice == -1 || VehicleInstrument.includes(choice) || ScreenHousingTextures.validChoice(choice);
    }

    /** @return Texture layout of the side or front finish */
    public int textureLayout(boolean side) {
        return side && separateSide ? sideLayout : textureLayout();
    }

    public static boolean supportsDisplays(String kind) {
        return CanopyGlazing.supportsDisplays(kind);
    }

    /** @return Canopy has separate side material and texture state */
    public boolean hasSideFinish() {
        return separateSide;
    }

    /** Enables independent side material from the existing outer finish */
    public void separateSide() {
        // Returns early when already separate so an existing side finish is not overwritten;
        // otherwise seeds the side from the current front finish, with the material passed through
        // CanopyGlazing.initialSideMaterial.
        if (separateSide) return;
        separateSide = true;
        sideMaterial = CanopyGlazing.initialSideMaterial(material);
        sideShade = shade;
        sideTint = tint;
        sideLayout = textureLayout();
    }

    /** @return Material of the side or front finish */
    public int material(boolean side) {
        return side && separateSide ? sideMaterial : material;
    }

    /** @return Shade of the side or front finish */
    public int shade(boolean side) {
        return side && separateSide ? sideShade : shade;
    }

    /** @return Tint of the side or front finish */
    public int tint(boolean side) {
        return side && separateSide ? sideTint : tint;
    }

    /** Sets an independent side finish */
    public void sideFinish(int material, int shade, int tint, int layout) {
        // Stores the values as given, without the validation or clamping that read applies.
        this.separateSide = true;
        this.sideMaterial = material;
        this.sideShade = shade;
        this.sideTint = tint;
        this.sideLayout = layout;
    }

    /**
     * The side finish is passed as null when it is not separate.
     */
    public CanopySettingsData snapshot() {
        return new CanopySettingsData(depth, scale, shade, tint, mount, motion, hinge, angle, material,
                openable, redstone, slideForward, tileMaterial, activateOnPower, textureLayout(), channels,
                separateSide ? new CanopySettingsData.SideFinish(sideMaterial, sideShade, sideTint, sideLayout)
                        : null);
    }

    /** @return 2 when stored as such, otherwise 1 for tiled material and 0 for none */
    public int textureLayout() {
        // A stored 2 wins even when tileMaterial is set; otherwise tileMaterial alone picks 1 or
        // 0.
        return textureLayout == 2 ? 2
                : tileMaterial ? 1 : 0;
    }

    /** @param mode Layout mode for the front finish */
    public void textureLayout(int mode) {
        // Keeps tileMaterial in step: mode 1 sets it and any other valid mode clears it, while the
        // raw field stores the mode itself.
        if (!TextureLayoutMode.valid(mode)) throw new IllegalArgumentException("Invalid canopy texture layout");
        textureLayout = mode;
        tileMaterial = mode == 1;
    }
}
