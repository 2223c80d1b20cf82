/*
 * Saved form of a screen's control panel: reads it from NBT and writes it back, checks copied
 * configurations, and exposes rows to ScreenControlOverlay. write stores everything, including
 * runtime levels, latches and pulse timing, while configuration stores only the flag, title and
 * each row's settings. read is lenient and drops a bad row or title, whereas validConfiguration
 * rejects the whole tag. Both use validRow, so a row that passes validation also reads as
 * non-null.
 */
package com.evmevel.neoforge.screen;

import com.evmevel.persistence.SignalControlData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.screen.ScreenControlOverlay;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One surface's redstone rows as saved: whether the panel is on, its title and its rows. A row is a
 * latch (or slider, or pulse, or status lamp) on its channels with its runtime levels.
 */
public record NativeScreenControls(boolean enabled, String title, List<Row> rows) implements ScreenControlOverlay.Contents {
    /**
     * Lengths count UTF-16 chars; validRow holds slider labels to the shorter limit.
     */
    public static final int TITLE_LENGTH = 32, LABEL_LENGTH = 24, SLIDER_LABEL_LENGTH = 11;

    public NativeScreenControls {
        // A null title becomes empty; rows is copied so the record stays immutable, and a null
        // list or null element throws there.
        title = title == null ? "" : title;
        rows = List.copyOf(rows);
    }

    public record Row(String label, ChannelList channels, boolean slider, boolean pulse, int min, int max,
            int level, Map<Integer, Integer> levels, ChannelList latched, boolean active, long pulseUntil,
            boolean status) implements ScreenControlOverlay.Row {
        public Row {
            label = label == null ? "" : label;
            channels = channels == null ? ChannelList.EMPTY : channels;
            // Unlike the other fields, a null levels map is not defaulted: Map.copyOf throws on it
            // and on null keys or values.
            levels = Map.copyOf(levels);
            latched = latched == null ? ChannelList.EMPTY : latched;
        }

        /** A row built without the status flag is never a status row. */
        public Row(String label, ChannelList channels, boolean slider, boolean pulse, int min, int max,
                int level, Map<Integer, Integer> levels, ChannelList latched, boolean active, long pulseUntil) {
            this(label, channels, slider, pulse, min, max, level, levels, latched, active, pulseUntil, false);
        }

        /** A pulse is lit until its end time passes; other rows while active. */
        @Override
        public boolean active(long now) {
            // For example, a pulse with pulseUntil 100 is lit at now 99 and dark at now 100, even
            // while active is still true.
            return pulse ? active && pulseUntil > now : active;
        }

        /** The detent a slider shows (0..3); other rows show none. */
        @Override
        public int selectedSegment() {
            // -1 means no detent; the step comes from SignalControlData for the level within
            // min..max.
            return slider ? SignalControlData.stepForLevel(level, min, max) : -1;
        }

        /** The level a slider sends at a detent (0..3), between its min and max. */
        public int segmentValue(int step) {
            return SignalControlData.levelForStep(step, min, max);
        }

        /** A channel's explicit level, else 15 while latched and 0 otherwise. */
        public int latchedLevel(int channel) {
            // For example, with levels {3:7} and latched [3, 4], channel 3 gives 7, channel 4
            // gives 15 and channel 5 gives 0.
            return levels.getOrDefault(channel, latched.contains(channel) ? 15 : 0);
        }

        /** A status row shows its level as a battery gauge. */
        @Override
        public int statusLevel() {
            // -1 marks a row without a gauge.
            return status ? level : -1;
        }

        CompoundTag configuration() {
            CompoundTag out = new CompoundTag();
            out.putString("Label", label);
            out.putIntArray("RedstoneChannels", channels.toArray());
            out.putBoolean("Slider", slider);
            out.putBoolean("Pulse", pulse);
            // Status is written only when true; an absent key reads back as false, so the row
            // comes back the same.
            if (status) out.putBoolean("Status", true);
            out.putInt("Min", min);
            out.putInt("Max", max);
            return out;
        }

        CompoundTag write() {
            CompoundTag out = configuration();
            out.putInt("Level", level);
            // Levels go out as two parallel arrays; going through a TreeMap sorts them by channel,
            // so the output order doesn't depend on the map's iteration order.
            int[] keys = new int[levels.size()], values = new int[levels.size()];
            int i = 0;
            for (Map.Entry<Integer, Integer> entry : new java.util.TreeMap<>(levels).entrySet()) {
                keys[i] = entry.getKey();
                values[i++] = entry.getValue();
            }
            out.putIntArray("LevelChannels", keys);
            out.putIntArray("Levels", values);
            out.putIntArray("LatchedChannels", latched.toArray());
            out.putBoolean("Active", active);
            out.putLong("PulseUntil", pulseUntil);
            return out;
        }

        /** A malformed row reads as null; runtime values are clamped to what the row allows. */
        static Row read(CompoundTag tag) {
            if (!validRow(tag)) return null;
            ChannelList channels = channelList(tag, "RedstoneChannels");
            // Absent Min and Max default to 5 and 15, the same defaults validRow checks with.
            int min = tag.contains("Min", Tag.TAG_INT) ? tag.getInt("Min") : 5;
            int max = tag.contains("Max", Tag.TAG_INT) ? tag.getInt("Max") : 15;
            Map<Integer, Integer> levels = new HashMap<>();
            int[] keys = tag.getIntArray("LevelChannels"), values = tag.getIntArray("Levels");
            // Only as many pairs as the shorter array holds are read; negative channel keys are
            // skipped and levels are clamped, so key 2 with value 20 becomes 2 to 15.
            for (int i = 0; i < Math.min(keys.length, values.length); i++) {
                if (keys[i] >= 0) levels.put(keys[i], Math.clamp(values[i], 0, 15));
            }
            // null here means LatchedChannels held another type or ChannelList.of refused it;
            // validRow doesn't check this key, so the latches fall back to empty and the row is
            // kept.
            ChannelList latched = channelList(tag, "LatchedChannels");
            boolean slider = tag.getBoolean("Slider"), pulse = tag.getBoolean("Pulse");
            // The label is trimmed after validation, so a label of only spaces reads back empty; a
            // negative PulseUntil becomes 0.
            return new Row(tag.getString("Label").trim(), channels, slider, pulse, min, max,
                    Math.clamp(tag.getInt("Level"), 0, 15), levels, latched == null ? ChannelList.EMPTY : latched,
                    tag.getBoolean("Active"), Math.max(0L, tag.getLong("PulseUntil")), tag.getBoolean("Status"));
        }
    }

    public static boolean validTitle(String title) {
        return title != null && title.length() <= TITLE_LENGTH && printable(title);
    }

    public static boolean validLabel(String label) {
        return label != null && label.length() <= LABEL_LENGTH && printable(label);
    }

    private static boolean printable(String text) {
        return text.chars().noneMatch(Character::isISOControl);
    }

    private static ChannelList channelList(CompoundTag tag, String key) {
        // Three results: EMPTY when the key is absent, null when it has another type or
        // ChannelList.of refuses the values, else the list.
        if (!tag.contains(key)) return ChannelList.EMPTY;
        if (!tag.contains(key, Tag.TAG_INT_ARRAY)) return null;
        try {
            return ChannelList.of(tag.getIntArray(key));
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }

    private static boolean validRow(CompoundTag tag) {
        boolean slider = tag.getBoolean("Slider"), pulse = tag.getBoolean("Pulse"), status = tag.getBoolean("Status");
        String label = tag.getString("Label");
        int min = tag.contains("Min", Tag.TAG_INT) ? tag.getInt("Min") : 5;
        int max = tag.contains("Max", Tag.TAG_INT) ? tag.getInt("Max") : 15;
        // A slider label may have at most 11 chars; slider and pulse exclude each other, and a
        // status row is neither; 0 <= min <= max <= 15, so Min 10 with Max 5 fails; channels must
        // be readable.
        return validLabel(label) && (!slider || label.length() <= SLIDER_LABEL_LENGTH)
                && !(slider && pulse) && !(status && (slider || pulse))
                && min >= 0 && min <= max && max <= 15 && channelList(tag, "RedstoneChannels") != null;
    }

    /** Whether a copied or stored panel is well formed: a valid title and valid rows, at most 8. */
    public static boolean validConfiguration(CompoundTag tag) {
        if (!validTitle(tag.getString("Title"))) return false;
        // A Rows key of another type fails; an absent key reads as an empty list and passes.
        if (tag.contains("Rows") && !tag.contains("Rows", Tag.TAG_LIST)) return false;
        ListTag rows = tag.getList("Rows", Tag.TAG_COMPOUND);
        // The eight-row limit applies only here; read uses the caller's capacity instead.
        if (rows.size() > 8) return false;
        for (int i = 0; i < rows.size(); i++) {
            if (!validRow(rows.getCompound(i))) return false;
        }
        return true;
    }

    /** Reads up to capacity rows; malformed rows and a malformed title are dropped. */
    public static NativeScreenControls read(CompoundTag tag, int capacity) {
        // The title is trimmed before validTitle, so leading and trailing spaces don't count
        // toward the limit.
        String title = tag.getString("Title").trim();
        List<Row> rows = new ArrayList<>();
        ListTag list = tag.getList("Rows", Tag.TAG_COMPOUND);
        // Stops once capacity rows are kept, so later rows are ignored; malformed rows don't use
        // up capacity.
        for (int i = 0; i < list.size() && rows.size() < capacity; i++) {
            Row row = Row.read(list.getCompound(i));
            if (row != null) rows.add(row);
        }
        // Unlike validConfiguration, an overlong title or one with control characters is replaced
        // with empty, and the panel is kept.
        return new NativeScreenControls(tag.getBoolean("Enabled"), validTitle(title) ? title : "", rows);
    }

    /** Writes the whole panel, runtime state included. */
    public void write(CompoundTag tag) {
        tag.putBoolean("Enabled", enabled);
        tag.putString("Title", title);
        ListTag list = new ListTag();
        // Rows go out in list order, each with its runtime state through Row.write.
        for (Row row : rows) list.add(row.write());
        tag.put("Rows", list);
    }

    /** The copyable part: flag, title and each row's choices, without levels or latches. */
    public CompoundTag configuration() {
        CompoundTag out = new CompoundTag();
        out.putBoolean("Enabled", enabled);
        out.putString("Title", title);
        ListTag list = new ListTag();
        for (Row row : rows) list.add(row.configuration());
        out.put("Rows", list);
        return out;
    }
}
