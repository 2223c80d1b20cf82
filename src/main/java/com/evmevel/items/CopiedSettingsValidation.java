/*
 * Checks a copied settings tag against each setting's value rules, reading it only through the
 * Access callbacks so any tag representation can be plugged in. valid returns false at the first
 * broken rule and true otherwise, and absent top-level keys pass. Some keys reject a wrong-typed
 * entry, while the layout keys, glass_layout, stair_tread, stair_roll and Transmission are checked
 * only when stored with the expected type, so a mistyped entry there passes.
 */
package com.evmevel.items;

import com.evmevel.persistence.GlassPlaybackData;
import com.evmevel.ramp.ControllerPlatform;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.TransmissionSettings;
import com.evmevel.render.TextureLayoutMode;
import com.evmevel.surface.TextureJoinSettings;

/** Pure semantic validation for copied settings data. */
public final class CopiedSettingsValidation {

    /** Narrow access seam over the tag structure (type ids: 1 byte, 3 int, 10 compound, 11 int array). */
    public interface Access<T> {
        boolean contains(T tag, String key);
        boolean type(T tag, String key, int nbtType);
        int integer(T tag, String key);
        byte numberByte(T tag, String key);
        int[] integers(T tag, String key);
        T compound(T tag, String key);
    }

    private static final String[] LAYOUTS = {"texture_layout", "door_texture_layout", "trapdoor_texture_layout"};
    private static final String[] PLAYBACK = {"GlassPlaybackMode", "GlassPlaybackSpeed"};

    public static <T> boolean valid(T tag, Access<T> value) {
        if (tag == null) return false;
        // Both flags are stored as bytes and must be exactly 0 or 1, so a byte of 2 or -1 fails.
        for (String key : new String[] {"door_diagonal_frame", "ShallowDiagonalScreen"}) {
            if (value.contains(tag, key)
                    && (!value.type(tag, key, 1)
                        || value.numberByte(tag, key) < 0 || value.numberByte(tag, key) > 1)) return false;
        }
        if (value.contains(tag, "texture_join_policy")) {
            if (!value.type(tag, "texture_join_policy", 10)) return false;
            T join = value.compound(tag, "texture_join_policy");
            // Direction and Parity become required once the policy compound exists, and they are
            // validated as a pair.
            if (!value.type(join, "Direction", 3) || !value.type(join, "Parity", 3)
                    || !TextureJoinSettings.valid(value.integer(join, "Direction"), value.integer(join, "Parity"))) return false;
        }
        if (value.contains(tag, "resource_port_settings")) {
            if (!value.type(tag, "resource_port_settings", 10)) return false;
            T port = value.compound(tag, "resource_port_settings");
            // PortHousing may be -1 or higher, so -2 is rejected.
            if (value.contains(port, "PortHousing")
                    && (!value.type(port, "PortHousing", 3) || value.integer(port, "PortHousing") < -1)) return false;
        }
        for (String key : LAYOUTS)
            if (value.type(tag, key, 3)
                    && !TextureLayoutMode.valid(value.integer(tag, key))) return false;
        if (value.type(tag, "glass_layout", 10)) {
            T controller = value.compound(tag, "glass_layout");
            // Each playback byte that is present must pass GlassPlaybackData.valid.
            for (String key : PLAYBACK)
                if (value.contains(controller, key)
                        && (!value.type(controller, key, 1)
                            || !GlassPlaybackData.valid(value.numberByte(controller, key)))) return false;
            if (value.type(controller, "Mode", 3)
                    && !TextureLayoutMode.valid(value.integer(controller, "Mode"))) return false;
        }
        if (value.type(tag, "stair_tread", 3)
                && !ControllerPlatform.validTreadPixels(value.integer(tag, "stair_tread"))) return false;
        // stair_roll must lie in 0 to 2 inclusive.
        if (value.type(tag, "stair_roll", 3)
                && (value.integer(tag, "stair_roll") < 0 || value.integer(tag, "stair_roll") > 2)) return false;
        if (value.type(tag, "Transmission", 10)) {
            T beacon = value.compound(tag, "Transmission");
            // Inside Transmission all three entries are required, but Local only needs the byte
            // type and its value is not range-checked.
            if (!value.type(beacon, "Channels", 11)
                    || !value.type(beacon, "Range", 3)
                    || !value.type(beacon, "Local", 1)
                    || !TransmissionSettings.validRange(value.integer(beacon, "Range"))) return false;
            // ChannelList.of is called only for its IllegalArgumentException, which marks the
            // channel array as invalid; the built list is discarded.
            try {
                ChannelList.of(value.integers(beacon, "Channels"));
            } catch (IllegalArgumentException invalid) {
                return false;
            }
        }
        return true;
    }

    private CopiedSettingsValidation() {}
}
