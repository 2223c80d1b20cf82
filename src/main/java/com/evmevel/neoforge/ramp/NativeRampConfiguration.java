/*
 * Turns ramp settings stored in NBT into a Plan of new NativeRampSettings, either from a placed
 * item's root tag (placement) or from a copied-settings tag (copied). Both paths build a
 * RampConfigurationPolicy.Request, let RampConfigurationPolicy.admit accept or reject it, and map
 * the chosen 3D direction back to a horizontal index. They then lay a redstone channel list over
 * the result through withChannels. The Plan keeps the settings from before and after that channel
 * step apart, so callers can apply the geometry choices and the channels separately.
 */
package com.evmevel.neoforge.ramp;

import com.evmevel.neoforge.copifier.NativeCopiedSettingsValidation;
import com.evmevel.ramp.RampConfigurationPolicy;
import com.evmevel.redstone.ChannelList;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public final class NativeRampConfiguration {
    /**
     * In copied, any of these keys, of any tag type, marks the tag as asking for a configuration
     * change; redstone_trigger is checked separately and counts only when it holds 1 or 2.
     */
    private static final String[] KEYS = {
        "ramp_vertical_layout",
        "MoatMode",
        "ramp_escalator",
        "ramp_start",
        "ramp_end",
        "ramp_start_half",
        "ramp_end_half",
        "ramp_interpolation",
        "ramp_tread_pixels",
        "ramp_speed",
        "ramp_lift",
        "ramp_extend",
        "ramp_direction",
        "ramp_travel",
        "ramp_match_textures"
    };

    /**
     * When valid is false, both settings equal the input and nothing should be applied. admission
     * is null when no configuration was requested. beforeFooter holds the admitted settings, or
     * the input if admission was rejected, and result is beforeFooter with any channel list
     * applied.
     */
    public record Plan(
        boolean valid,
        boolean configurationRequested,
        RampConfigurationPolicy.Admission admission,
        NativeRampSettings beforeFooter,
        NativeRampSettings result,
        boolean channelFooter) {
    }

    /**
     * Runs only on the server, with an actor and a non-null tag; otherwise it returns an invalid
     * plan. A rejected admission still gives a valid plan that keeps the current geometry but
     * takes the tag's channels.
     */
    public static Plan placement(NativeRampSettings current, int anchorFacing, CompoundTag root,
                                 boolean server, boolean actorPresent, boolean usable) {
        if (current == null) throw new NullPointerException();
        if (root == null || !server || !actorPresent) {
            return new Plan(false, false, null, current, current, false);
        }
        // Horizontal (2D) index to 3D face value
        int schemaDirection = root.getInt("Direction") & 3;
        // Maps the two low bits of the stored direction to a 3D face value: 0→3, 1→4, 2→2, 3→5.
        // For example, a stored 6 masks to 2 and stays 2. The inverse mapping after admission uses
        // the same pairing.
        int targetDirection = schemaDirection == 0 ? 3
            : (schemaDirection == 1 ? 4 : (schemaDirection == 2 ? 2 : 5));
        // Half-step offsets are used when stored as ints (tag type 3); otherwise the whole-step
        // StartOffset or EndOffset is doubled, so StartOffset 3 gives 6. A missing MatchTextures
        // defaults to true.
        RampConfigurationPolicy.Request request = new RampConfigurationPolicy.Request(
            root.contains("StartOffsetHalfSteps", 3) ? root.getInt("StartOffsetHalfSteps") : root.getInt("StartOffset") * 2,
            root.contains("EndOffsetHalfSteps", 3) ? root.getInt("EndOffsetHalfSteps") : root.getInt("EndOffset") * 2,
            root.getInt("TreadPixels"), root.getBoolean("PowerOn"), root.getBoolean("Elevator"), targetDirection,
            root.getInt("TravelAxis"), root.getBoolean("ExtendSegments"), root.getInt("Speed"),
            !root.contains("MatchTextures") || root.getBoolean("MatchTextures"),
            root.getInt("RampInterpolation"), root.getInt("EscalatorMode"), root.getBoolean("MoatMode"),
            root.getBoolean("RampVerticalLayout"));
        // The last three arguments sit in the positions that copied fills from creative, editable
        // and deferred.
        RampConfigurationPolicy.Admission admission = RampConfigurationPolicy.admit(
            request, anchorFacing, true, usable, false);
        NativeRampSettings before = current;
        // Only the admitted choices replace the geometry. Analog deployment and the existing
        // channels are carried over from current, and the direction is marked as present.
        if (admission.accepted()) {
            RampConfigurationPolicy.Request chosen = admission.choices;
            // 3D face value back to horizontal (2D) index
            int nativeDirection = chosen.direction == 3 ? 0
                : (chosen.direction == 4 ? 1 : (chosen.direction == 2 ? 2 : 3));
            before = new NativeRampSettings(chosen.startHalf, chosen.endHalf, chosen.treadPixels,
                chosen.powerOn, chosen.elevator, chosen.extend, chosen.speed, chosen.matchTextures,
                chosen.interpolation, chosen.escalator, chosen.moat, chosen.verticalLayout,
                chosen.travel, true, nativeDirection, current.analogDeployment(), current.channels());
        }
        // Channels default to the single Channel int, with a negative value clamped to 0. A
        // RedstoneChannels int array (tag type 11) overrides it, unless ChannelList.of rejects the
        // array, in which case the single channel stays.
        ChannelList channels = ChannelList.of(Math.max(0, root.getInt("Channel")));
        if (root.contains("RedstoneChannels", 11)) {
            try {
                channels = ChannelList.of(root.getIntArray("RedstoneChannels"));
            } catch (IllegalArgumentException ignored) {
            }
        }
        // Always reports a configuration request and a channel footer, so callers apply the tag's
        // channels even when admission rejected the geometry.
        return new Plan(true, true, admission, before, withChannels(before, channels), true);
    }

    /**
     * Reads the key only when it is stored as an int tag; a missing key or a value of another
     * type, such as a string, yields the fallback.
     */
    private static int number(CompoundTag root, String key, int fallback) {
        return root.contains(key, Tag.TAG_INT) ? root.getInt(key) : fallback;
    }

    /**
     * Reads the key only when it is stored as a byte tag, the type booleans use; anything else
     * yields the fallback.
     */
    private static boolean flag(CompoundTag root, String key, boolean fallback) {
        return root.contains(key, Tag.TAG_BYTE) ? root.getBoolean(key) : fallback;
    }

    /**
     * Any field missing from the copied tag falls back to current, so a partial copy changes only
     * the fields it names. Geometry is considered only when the tag asks for it and hasTablet is
     * true; the channel footer is handled independently of that.
     */
    public static Plan copied(NativeRampSettings current, int placedFacing, int anchorFacing,
                              CompoundTag copied, boolean hasTablet, boolean creative,
                              boolean editable, boolean deferred) {
        if (current == null || copied == null) throw new NullPointerException();
        if (copied.isEmpty() || !NativeCopiedSettingsValidation.valid(copied)) {
            return new Plan(false, false, null, current, current, false);
        }
        boolean configuration = false;
        // A redstone_trigger of 0 on its own does not request configuration.
        for (String key : KEYS) configuration |= copied.contains(key);
        if (copied.contains("redstone_trigger", Tag.TAG_INT)) {
            int trigger = copied.getInt("redstone_trigger");
            configuration |= trigger == 1 || trigger == 2;
        }
        // Without a tablet the request is dropped, which leaves admission null and next equal to
        // current.
        configuration &= hasTablet;
        RampConfigurationPolicy.Admission admission = null;
        NativeRampSettings next = current;
        if (configuration) {
            // When the trigger is absent it is derived from current, so powerOn survives: on gives
            // 1, off gives 2. Any value other than 1 turns power off.
            int trigger = number(copied, "redstone_trigger", current.powerOn() ? 1 : 2);
            // Each offset tries the half-step key first, then the whole-step key doubled, then
            // current's offset doubled. The direction is reduced by taking the remainder and then
            // the absolute value, so -7 becomes 1 and 9 becomes 3.
            RampConfigurationPolicy.Request request = new RampConfigurationPolicy.Request(
                number(copied, "ramp_start_half", number(copied, "ramp_start", current.startOffset()) * 2),
                number(copied, "ramp_end_half", number(copied, "ramp_end", current.endOffset()) * 2),
                number(copied, "ramp_tread_pixels", current.treadPixels()), trigger == 1,
                flag(copied, "ramp_lift", current.elevator()),
                Math.abs(number(copied, "ramp_direction", current.resolvedDirection(placedFacing)) % 6),
                number(copied, "ramp_travel", current.travelAxis()),
                flag(copied, "ramp_extend", current.extend()), number(copied, "ramp_speed", current.speed()),
                flag(copied, "ramp_match_textures", current.matchTextures()),
                number(copied, "ramp_interpolation", current.interpolation()),
                number(copied, "ramp_escalator", current.escalator()),
                flag(copied, "MoatMode", current.moat()), flag(copied, "ramp_vertical_layout", current.verticalLayout()));
            admission = RampConfigurationPolicy.admit(request, anchorFacing, creative, editable, deferred);
            if (admission.accepted()) {
                RampConfigurationPolicy.Request chosen = admission.choices;
                // 3D face value back to horizontal (2D) index
                int direction = chosen.direction == 3 ? 0
                    : (chosen.direction == 4 ? 1 : (chosen.direction == 2 ? 2 : 3));
                next = new NativeRampSettings(chosen.startHalf, chosen.endHalf, chosen.treadPixels,
                    chosen.powerOn, chosen.elevator, chosen.extend, chosen.speed, chosen.matchTextures,
                    chosen.interpolation, chosen.escalator, chosen.moat, chosen.verticalLayout,
                    chosen.travel, true, direction, current.analogDeployment(), current.channels());
            }
        }
        // A redstone_channel key of any type marks a channel footer. Channels start from next's
        // list, so a value of another type, or an array that ChannelList.of rejects, leaves them
        // unchanged.
        boolean footer = copied.contains("redstone_channel");
        NativeRampSettings result = next;
        if (footer) {
            ChannelList channels = next.channels();
            if (copied.contains("redstone_channel", 11)) {
                try {
                    channels = ChannelList.of(copied.getIntArray("redstone_channel"));
                } catch (IllegalArgumentException ignored) {
                }
            } else if (copied.contains("redstone_channel", Tag.TAG_INT)) {
                channels = ChannelList.of(Math.max(0, copied.getInt("redstone_channel")));
            }
            result = withChannels(next, channels);
        }
        // beforeFooter gets next without the footer, so callers can tell geometry changes apart
        // from channel changes.
        return new Plan(true, configuration, admission, next, result, footer);
    }

    /**
     * Copies every field of current, including hasDirection and direction as they stand, and
     * replaces only the channel list.
     */
    static NativeRampSettings withChannels(NativeRampSettings current, ChannelList channels) {
        return new NativeRampSettings(current.startHalf(), current.endHalf(), current.treadPixels(),
            current.powerOn(), current.elevator(), current.extend(), current.speed(), current.matchTextures(),
            current.interpolation(), current.escalator(), current.moat(), current.verticalLayout(),
            current.travelAxis(), current.hasDirection(), current.direction(), current.analogDeployment(), channels);
    }

    private NativeRampConfiguration() {
    }
}
