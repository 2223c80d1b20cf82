/*
 * Cockpit settings edited from the screen: casing choice, transmit range, two side labels, default
 * channels and a local-output flag. The constructor validates every instance, so bad values from
 * NBT or the network fail there. Reading takes the cockpit's own keys first and falls back to a
 * nested transmission compound. write skips default values, and replace clears the keys before
 * writing.
 */
package com.evmevel.neoforge.seating;

import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.programmer.JournalText;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.TransmissionSettings;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public record NativeCockpitOptions(int casing, int range, String leftLabel, String rightLabel,
    ChannelList defaults, boolean local) {
    public static final String CASING = "SideTexture";
    private static final String RANGE = "CockpitTransmitRange";
    private static final String LEFT = "CockpitLeftLabel";
    private static final String RIGHT = "CockpitRightLabel";
    public static final String DEFAULTS = "CockpitDefaultChannels";
    private static final String LOCAL = "CockpitLocalOutput";
    public static final NativeCockpitOptions DEFAULT = new NativeCockpitOptions(
        -1, 16, "", "", ChannelList.EMPTY, false
    );

    public NativeCockpitOptions {
        // && binds tighter than ||, so casing fails only when it is not -1 and not a general
        // choice. The other checks apply in every case: labels up to 64 characters, at most 64
        // channels, and a range and channel pair that TransmissionSettings accepts.
        if (casing != -1
            && (!validCasing(casing))
            || !TransmissionSettings.validConfiguration(defaults, range)
            || defaults.size() > 64
            || leftLabel == null || rightLabel == null
            || leftLabel.length() > 64 || rightLabel.length() > 64) {
            throw new IllegalArgumentException("Invalid cockpit options");
        }
    }

    public static boolean validCasing(int choice) {
        return ModernFinishCatalog.validChoice(choice)
            && ModernFinishCatalog.option(choice).general();
    }

    /**
     * Index of the catalog entry with id dark_wall_panel, or -1 when no entry has that id.
     */
    public static int defaultCasingPreview() {
        for (int choice = 0; choice < ModernFinishCatalog.ENTRIES.size(); choice++) {
            if (ModernFinishCatalog.option(choice).id().equals("dark_wall_panel")) {
                return choice;
            }
        }
        return -1;
    }

    public static int transmissionRange(CompoundTag tag) {
        // The cockpit's own range key wins; otherwise the nested settings are used, with their
        // absence passed on to readRange.
        if (tag.contains(RANGE, Tag.TAG_INT)) {
            return TransmissionSettings.readRange(true, tag.getInt(RANGE), true);
        }
        CompoundTag saved = sourceSettings(tag);
        return TransmissionSettings.readRange(
            saved.contains("Range", Tag.TAG_INT), saved.getInt("Range"), true
        );
    }

    public static ChannelList transmissionDefaults(CompoundTag tag) {
        if (tag.contains(DEFAULTS, Tag.TAG_INT_ARRAY)) {
            return TransmissionSettings.readChannels(
                true, tag.getIntArray(DEFAULTS), ChannelList.EMPTY
            );
        }
        CompoundTag saved = sourceSettings(tag);
        return TransmissionSettings.readChannels(
            saved.contains("Channels", Tag.TAG_INT_ARRAY), saved.getIntArray("Channels"),
            ChannelList.EMPTY
        );
    }

    public static boolean transmissionLocal(CompoundTag tag) {
        return tag.contains(LOCAL, Tag.TAG_BYTE) ? tag.getBoolean(LOCAL)
            : sourceSettings(tag).getBoolean("Local");
    }

    private static CompoundTag sourceSettings(CompoundTag tag) {
        // getCompound yields an empty compound for each missing level, so a tag without these
        // settings reads as empty rather than null.
        return tag.getCompound("ForgeData").getCompound("VandorTransmission").getCompound("main");
    }

    static NativeCockpitOptions read(CompoundTag tag) {
        // An unknown or non-general casing read from NBT becomes -1 instead of throwing, and
        // labels are cut to 64 characters, so stored data cannot fail the constructor.
        int casing = tag.contains(CASING, Tag.TAG_INT) ? tag.getInt(CASING) : -1;
        return new NativeCockpitOptions(
            validCasing(casing) ? casing : -1,
            transmissionRange(tag),
            JournalText.bounded(tag.getString(LEFT), 64),
            JournalText.bounded(tag.getString(RIGHT), 64),
            transmissionDefaults(tag),
            transmissionLocal(tag)
        );
    }

    void write(CompoundTag tag) {
        if (casing >= 0) {
            tag.putInt(CASING, casing);
        }
        // Defaults are normally left unwritten. When nested settings exist, range, channels and
        // the local flag are written anyway so they take precedence over the nested values on the
        // next read.
        if (range != 16 || !sourceSettings(tag).isEmpty()) {
            tag.putInt(RANGE, range);
        }
        if (!defaults.isEmpty() || !sourceSettings(tag).isEmpty()) {
            tag.putIntArray(DEFAULTS, defaults.toArray());
        }
        if (local || !sourceSettings(tag).isEmpty()) {
            tag.putBoolean(LOCAL, local);
        }
        if (!leftLabel.isBlank()) {
            tag.putString(LEFT, leftLabel);
        }
        if (!rightLabel.isBlank()) {
            tag.putString(RIGHT, rightLabel);
        }
    }

    /**
     * write only adds keys, so stale values would survive: a casing of -1 or a blank label would
     * leave the old key in place. Removing first makes the tag match this record.
     */
    void replace(CompoundTag tag) {
        for (String key : new String[] {
            CASING, RANGE, LEFT, RIGHT, DEFAULTS, LOCAL
        }) {
            tag.remove(key);
        }
        write(tag);
    }
    public NativeCockpitOptions casing(int choice) {
        return new NativeCockpitOptions(choice, range, leftLabel, rightLabel, defaults, local);
    }

    public NativeCockpitOptions transmission(ChannelList channels, int value, boolean localOutput) {
        return new NativeCockpitOptions(
            casing, value, leftLabel, rightLabel, channels, localOutput
        );
    }

    /**
     * side 0 sets the left label and side 1 the right; any other side returns unchanged labels.
     */
    public NativeCockpitOptions label(int side, String value) {
        return new NativeCockpitOptions(
            casing, range, side == 0 ? value : leftLabel,
            side == 1 ? value : rightLabel, defaults, local
        );
    }
}
