/*
 * Validates a screen title plus up to eight control rows, keeping trimmed text and an immutable
 * row list.
 */
package com.evmevel.neoforge.screen;

import com.evmevel.redstone.ChannelList;

import java.util.List;
import java.util.Objects;

public record NativeScreenRowEdit(String title, List<NativeScreenRowEdit.Row> rows) {
    public NativeScreenRowEdit {
        if (!NativeScreenControls.validTitle(title)) {
            throw new IllegalArgumentException("Screen title");
        }
        rows = List.copyOf(rows);
        if (rows.size() > 8) {
            throw new IllegalArgumentException("Screen row count");
        }
        // Validation runs on the untrimmed title; trimming happens only after it passes.
        title = title.trim();
    }

    public record Row(String label, ChannelList channels, boolean slider, boolean pulse,
                      int min, int max, boolean status) {
        public Row(String label, ChannelList channels, boolean slider, boolean pulse,
                   int min, int max) {
            this(label, channels, slider, pulse, min, max, false);
        }

        public Row {
            Objects.requireNonNull(channels);
            // Slider labels may have at most 11 characters, counted before trimming. Slider
            // excludes pulse, status excludes both, and 0 <= min <= max <= 15 must hold, so min 3
            // with max 2 fails.
            if (!NativeScreenControls.validLabel(label) || slider && label.length() > 11
                || slider && pulse || status && (slider || pulse) || min < 0 || min > max
                || max > 15) {
                throw new IllegalArgumentException("Screen row choices");
            }
            label = label.trim();
        }
    }
}
