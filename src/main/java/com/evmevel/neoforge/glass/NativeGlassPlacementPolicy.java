/*
 * Builds the settings a newly placed glass block starts with by merging the host's current
 * settings with item data copied into an optional tag. Tag fields that are missing or out of range
 * fall back to defaults or to the host's values. Frames, playback, vehicle display and navigation
 * channels come wholesale from the tag when one is given. The returned block-state size changes
 * only at depth zero.
 */
package com.evmevel.neoforge.glass;

import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.persistence.ProgrammableGlassSettings;
import com.evmevel.render.TextureLayoutMode;
import com.evmevel.tiles.GlassTextures;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/**
 * Placement-time policy for native glass: merges the host settings with any copied item data.
 */
public final class NativeGlassPlacementPolicy {
    public record Result(NativeGlassSettings settings, int stateSize) { }

    public static Result place(NativeGlassSettings base, CompoundTag outer, int stateSize, int depth,
                               int placerOppositeHorizontal) {
        if (stateSize < 0 || stateSize > 2 || depth < 0 || depth > 2
                || placerOppositeHorizontal < 0 || placerOppositeHorizontal > 3)
            throw new IllegalArgumentException("Glass placement pose");
        // An explicit LayoutMode wins. Otherwise the older Stretch flag maps true to layout 0 and
        // anything else, including a null tag, to layout 1.
        int layout = outer != null && outer.contains("LayoutMode", Tag.TAG_INT)
                ? outer.getInt("LayoutMode")
                : outer != null && outer.getBoolean("Stretch") ? 0 : 1;
        if (!TextureLayoutMode.valid(layout))
            throw new IllegalArgumentException("Invalid glass texture layout");
        ProgrammableGlassSettings old = base.glass();
        // A non-null tag without Size reads as 0, so such a tag resets the size rather than
        // keeping stateSize.
        int size = outer == null ? stateSize : outer.getInt("Size");
        int shade = outer == null ? 0 : outer.getInt("Shade");
        int material = outer != null && outer.contains("Material", Tag.TAG_INT) ? outer.getInt("Material") : -1;
        int tint = outer != null && outer.contains("Tint", Tag.TAG_INT) ? outer.getInt("Tint") : 1;
        boolean framed = outer == null || !outer.contains("Framed") || outer.getBoolean("Framed");
        boolean join = outer == null || !outer.contains("Join") || outer.getBoolean("Join");
        boolean sameLayout = old.textureLayout() == layout;
        // Size 2 is clamped to 1 in the stored settings, yet the returned state size below keeps
        // the 2. An invalid tint also drops the copied Framed flag in favour of the host's.
        ProgrammableGlassSettings glass = new ProgrammableGlassSettings(
                GlassTextures.valid(shade) ? shade : old.shade,
                material != -1 && !ModernFinishCatalog.validChoice(material) ? old.material : material,
                sameLayout ? old.layout : layout, sameLayout ? old.stretch : layout != 1,
                GlassTextures.validTint(tint) ? tint : old.tint,
                GlassTextures.validTint(tint) ? framed : old.framed,
                size >= 0 && size <= 2 ? Math.min(size, 1) : old.size, join, placerOppositeHorizontal,
                false);
        NativeGlassSettings auxiliary = outer == null ? base : NativeGlassSettings.read(outer);
        return new Result(new NativeGlassSettings(glass, auxiliary.frames(), auxiliary.playback(),
                auxiliary.vehicleDisplay(), auxiliary.navigationChannels()),
                depth == 0 && size >= 0 && size <= 2 ? size : stateSize);
    }

    private NativeGlassPlacementPolicy() { }
}
