/*
 * Copies programmable glass settings. capture writes the glass values, a "glass_layout" compound
 * with stretch, layout mode and playback, and the frame appearance. prepare merges a copied tag
 * into the current NativeGlassSettings and starts every value from the current glass. An
 * out-of-range value is ignored but still marks its group as applicable. Panel facing, legacy
 * size, vehicle display and navigation channels are always carried over from the current settings.
 */
package com.evmevel.neoforge.copifier;

import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.neoforge.ModernHousingTags;
import com.evmevel.neoforge.glass.NativeGlassSettings;
import com.evmevel.neoforge.shape.NativeWallEntity;
import com.evmevel.neoforge.shape.PanelPlayback;
import com.evmevel.persistence.FrameSettings;
import com.evmevel.persistence.ProgrammableGlassSettings;
import com.evmevel.tiles.GlassTextures;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public final class NativeCopifierGlassEdit {
    public record Plan(NativeGlassSettings settings, boolean applicable) {}

    public static CompoundTag capture(NativeGlassSettings settings) {
        ProgrammableGlassSettings g = settings.glass();
        CompoundTag out = new CompoundTag();
        out.putBoolean("join", g.join);
        out.putInt("glass_shade", g.shade);
        out.putInt("glass_size", g.size);
        out.putInt("glass_tint", g.tint);
        out.putBoolean("framed", g.framed);
        out.putInt("glass_material", g.material);
        CompoundTag layout = new CompoundTag();
        layout.putBoolean("Stretch", g.stretch);
        layout.putInt("Mode", g.textureLayout());
        settings.playback().writeSettings(layout);
        out.put("glass_layout", layout);
        CompoundTag frame = new CompoundTag();
        settings.frames().write(new ModernHousingTags(frame));
        out.put("FrameAppearance", frame);
        return out;
    }

    public static Plan prepare(NativeGlassSettings current, CompoundTag t) {
        if (!NativeCopiedSettingsValidation.valid(t)) {
            throw new IllegalArgumentException("Malformed copied settings");
        }
        ProgrammableGlassSettings g = current.glass();
        int size = g.size, shade = g.shade, tint = g.tint, material = g.material, layout = g.layout;
        boolean framed = g.framed, join = g.join, stretch = g.stretch;
        boolean applicable = false;
        FrameSettings frames = current.frames();
        PanelPlayback playback = current.playback();
        if (t.contains("glass_size", Tag.TAG_INT)) {
            int value = t.getInt("glass_size");
            // Sizes 0..2 are accepted, but 2 is stored as 1.
            if (value >= 0 && value <= 2) size = Math.min(value, 1);
            applicable = true;
        }
        if (t.contains("glass_shade", Tag.TAG_INT)) {
            int value = t.getInt("glass_shade");
            if (GlassTextures.valid(value)) shade = value;
            applicable = true;
        }
        // Tint and framed form one group: framed is applied only when the resulting tint is valid.
        // Example: a copied framed flag with no tint is checked against the current tint.
        if (t.contains("glass_tint", Tag.TAG_INT) || t.contains("framed", Tag.TAG_BYTE)) {
            int value = t.contains("glass_tint", Tag.TAG_INT) ? t.getInt("glass_tint") : tint;
            if (GlassTextures.validTint(value)) {
                tint = value;
                if (t.contains("framed", Tag.TAG_BYTE)) framed = t.getBoolean("framed");
            }
            applicable = true;
        }
        if (t.contains("glass_material", Tag.TAG_INT)) {
            int value = t.getInt("glass_material");
            // -1 is accepted alongside any valid catalog choice.
            if (value == -1 || ModernFinishCatalog.validChoice(value)) material = value;
            applicable = true;
        }
        if (t.contains("join", Tag.TAG_BYTE)) { join = t.getBoolean("join"); applicable = true; }
        // The layout group is read only when its compound holds a Stretch byte.
        if (t.contains("glass_layout", Tag.TAG_COMPOUND)
                && t.getCompound("glass_layout").contains("Stretch", Tag.TAG_BYTE)) {
            CompoundTag source = t.getCompound("glass_layout");
            // Mode is preferred when present; otherwise Stretch true maps to layout 0 and false to
            // layout 1.
            int nextLayout = source.contains("Mode", Tag.TAG_INT) ? source.getInt("Mode")
                    : source.getBoolean("Stretch") ? 0 : 1;
            // Stretch is derived from the layout rather than copied: every layout except 1
            // stretches.
            if (nextLayout != g.textureLayout()) { layout = nextLayout; stretch = nextLayout != 1; }
            // Playback is replaced only when a mode byte is present, and the speed defaults to 1
            // when its byte is missing.
            if (source.contains("GlassPlaybackMode", Tag.TAG_BYTE)) {
                playback = new PanelPlayback(source.getByte("GlassPlaybackMode"),
                        source.contains("GlassPlaybackSpeed", Tag.TAG_BYTE) ? (int) source.getByte("GlassPlaybackSpeed") : 1);
            }
            applicable = true;
        }
        if (t.contains("FrameAppearance", Tag.TAG_COMPOUND)) {
            // Frame values are checked with the wall entity's frame and surface validators.
            frames = FrameSettings.read(new ModernHousingTags(t.getCompound("FrameAppearance")),
                    NativeWallEntity::validFrame, NativeWallEntity::validSurface,
                    ModernFinishCatalog::validChoice);
            applicable = true;
        }
        NativeGlassSettings next = new NativeGlassSettings(new ProgrammableGlassSettings(shade,
                material, layout, stretch, tint, framed, size, join, g.panelFacing, g.legacySize),
                frames, playback, current.vehicleDisplay(), current.navigationChannels());
        return new Plan(next, applicable);
    }

    private NativeCopifierGlassEdit() {}
}
