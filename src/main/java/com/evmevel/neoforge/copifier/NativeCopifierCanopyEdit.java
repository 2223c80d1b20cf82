/*
 * Converts Canopy settings to and from clipboard NBT. capture always writes the glass fields,
 * writes configuration keys only for kinds that have them, and writes redstone either as bare
 * channels or as a trigger plus a channel array. prepare validates the clipboard and overlays the
 * kind's allowed configuration keys onto a serialized copy of the current settings. It then
 * replaces any glass, layout and redstone values the clipboard holds and keeps everything else.
 * The returned Plan says whether anything applied and carries either the new settings or the
 * unchanged current ones.
 */
package com.evmevel.neoforge.copifier;

import com.evmevel.neoforge.canopy.NativeCanopySettings;
import com.evmevel.persistence.CanopySettingsData;
import com.evmevel.redstone.ChannelList;

import net.minecraft.nbt.CompoundTag;

/** Captures and applies Canopy clipboard data, keeping current values for fields the clipboard lacks. */
public final class NativeCopifierCanopyEdit {
    /**
     * When applicable is false, settings is the current value, left unchanged.
     */
    public record Plan(boolean applicable, NativeCanopySettings settings) {}

    private static boolean opening(final String kind) {
        return kind.equals("canopy") || kind.equals("long_canopy");
    }

    private static int number(final CompoundTag tag, final String key, final int old) {
        // Tag id 3 is int. An absent key or any other type keeps the old value.
        return tag.contains(key, 3) ? tag.getInt(key) : old;
    }

    public static CompoundTag capture(final String kind, final NativeCanopySettings settings) {
        final CanopySettingsData data = settings.data();
        final CompoundTag out = new CompoundTag();
        out.putInt("glass_shade", data.shade);
        out.putInt("glass_tint", data.tint);
        out.putInt("glass_material", data.material);

        final CompoundTag layout = new CompoundTag();
        layout.putBoolean("Tile", data.tileMaterial);
        layout.putInt("Mode", data.textureLayout());
        out.put("glass_layout", layout);

        final CompoundTag config = new CompoundTag();
        if (CanopySettingsData.supports(kind)) {
            config.putInt("CanopyDepth", data.depth);
            config.putInt("CanopyScale", data.scale);
            config.putInt("CanopyHinge", data.hinge);
            config.putBoolean("CanopyOpenable", data.openable);
        }
        if (opening(kind)) {
            config.putInt("CanopyMotion", data.motion);
            config.putBoolean("CanopySlideForward", data.slideForward);
            config.putInt("CanopyAngle", data.angle);
        }
        // The configuration compound is written only if it received keys, so an empty compound
        // never reaches prepare's applicability check.
        if (!config.isEmpty()) {
            out.put("block_configuration", config);
        }

        // Kinds with neither feature store channels only: a single channel as an int, several as
        // an int array. Example: channels [4] give the int 4, and [4, 7] give an int array.
        if (!CanopySettingsData.supports(kind) && !opening(kind)) {
            if (data.channels.size() > 1) {
                out.putIntArray("redstone_channel", data.channels.toArray());
            } else {
                out.putInt("redstone_channel", data.channels.first());
            }
        } else {
            // Trigger 0 means redstone off, 1 means activate on power, and 2 means redstone on
            // without activating on power. prepare decodes it with the same mapping.
            out.putInt("redstone_trigger",
                    !data.redstone ? 0 : data.activateOnPower ? 1 : 2);
            out.putIntArray("redstone_channel", data.channels.toArray());
        }
        return out;
    }

    public static Plan prepare(final String kind, final NativeCanopySettings current,
            final CompoundTag values) {
        if (!NativeCopiedSettingsValidation.valid(values)) {
            throw new IllegalArgumentException("Invalid Canopy clipboard");
        }
        final boolean configurable = CanopySettingsData.supports(kind) || opening(kind);
        // The glass keys always count. Redstone and configuration keys count only for configurable
        // kinds, so on other kinds those keys alone give a non-applicable plan.
        final boolean applicable = values.contains("glass_shade", 3)
                || values.contains("glass_tint", 3)
                || values.contains("glass_material", 3)
                || values.contains("glass_layout", 10)
                || configurable && (values.contains("redstone_channel")
                || values.contains("redstone_trigger") || values.contains("block_configuration"));
        if (!applicable) {
            return new Plan(false, current);
        }

        // Writing out the current settings and overlaying keys lets NativeCanopySettings.read
        // parse copied configuration values the same way it parses saved ones.
        final CompoundTag saved = new CompoundTag();
        current.write(saved);
        if (values.contains("block_configuration", 10)) {
            final CompoundTag config = values.getCompound("block_configuration");
            // Only the key group for this kind is copied, so motion keys are ignored for a kind
            // that supports depth and scale.
            final String[] keys = CanopySettingsData.supports(kind)
                    ? new String[] {"CanopyDepth", "CanopyScale", "CanopyHinge", "CanopyOpenable"}
                    : opening(kind)
                    ? new String[] {"CanopyMotion", "CanopySlideForward", "CanopyAngle"}
                    : new String[] {};
            for (final String key : keys) {
                if (config.contains(key)) {
                    saved.put(key, config.get(key).copy());
                }
            }
        }

        final CanopySettingsData data = NativeCanopySettings.read(saved).data();
        int layout = data.textureLayout();
        boolean tile = data.tileMaterial;
        if (values.contains("glass_layout", 10)) {
            final CompoundTag layoutTag = values.getCompound("glass_layout");
            // Tag id 1 is byte. Tile alone maps true to layout 1 and false to 0; a Mode value, if
            // present, then overrides it.
            if (layoutTag.contains("Tile", 1)) {
                layout = layoutTag.getBoolean("Tile") ? 1 : 0;
                tile = layout == 1;
            }
            if (layoutTag.contains("Mode", 3)) {
                layout = layoutTag.getInt("Mode");
                // A Mode outside 0 to 2 throws, whereas an out-of-range trigger returns a
                // non-applicable plan.
                if (layout < 0 || layout > 2) {
                    throw new IllegalArgumentException("Canopy texture layout");
                }
                tile = layout == 1;
            }
        }

        boolean redstone = data.redstone;
        boolean on = data.activateOnPower;
        ChannelList channels = data.channels;
        if (configurable) {
            if (values.contains("redstone_trigger", 3)) {
                final int trigger = values.getInt("redstone_trigger");
                // An out-of-range trigger discards the whole clipboard and keeps the current
                // settings.
                if (trigger < 0 || trigger > 2) {
                    return new Plan(false, current);
                }
                redstone = trigger != 0;
                // Example: trigger 2 gives redstone true and on false; trigger 0 gives redstone
                // false and on true.
                on = trigger != 2;
            }
            // An int array (id 11) is checked before a single int (id 3), and an invalid array
            // falls back to the current channels.
            if (values.contains("redstone_channel", 11)) {
                try {
                    channels = ChannelList.of(values.getIntArray("redstone_channel"));
                } catch (final IllegalArgumentException invalid) {
                    // Keep the current channels when the array is invalid.
                }
            } else if (values.contains("redstone_channel", 3)) {
                // A negative single channel is clamped to 0; for example, -5 becomes channel 0.
                channels = ChannelList.of(Math.max(0, values.getInt("redstone_channel")));
            }
        }

        // Depth, scale, mount, motion, hinge, angle, openable, slideForward and side come from the
        // data read after the overlay, so copied configuration values land here.
        final CanopySettingsData next = new CanopySettingsData(data.depth, data.scale,
                number(values, "glass_shade", data.shade), number(values, "glass_tint", data.tint),
                data.mount, data.motion, data.hinge, data.angle,
                number(values, "glass_material", data.material), data.openable, redstone,
                data.slideForward, tile, on, layout, channels, data.side);
        // If the combined data fails its own validity check, the plan is non-applicable and keeps
        // the current settings.
        return new Plan(next.valid(), next.valid() ? new NativeCanopySettings(next) : current);
    }

    private NativeCopifierCanopyEdit() {}
}
