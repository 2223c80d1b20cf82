/*
 * Maps a track style, a rotation and an appearance key to an ordered list of mesh parts taken from
 * one fixed table of shared Part instances. The static initializer fills the table with every
 * style variant and every fitting at four quarter turns. emit decodes the bit fields of the
 * appearance key and pushes the matching entries to a Sink. parts gathers them into a read-only
 * list.
 */
package com.evmevel.gear.track.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class TrackMeshPolicy {
    public interface Sink { void part(Part part); }

    private static final String[] EXTRA = new String[]{"socket", "top_mount", "top_mount_high", "side_mount",
            "side_mount_low", "bridge_left", "bridge_right"};
    /**
     * The table holds 16 variants times 4 turns for each style, then the seven fittings times 4
     * turns. With three styles that is (48 + 7) * 4 = 220 entries.
     */
    private static final Part[] TEMPLATES =
            new Part[(TrackTopology.Style.values().length * 16 + EXTRA.length) * 4];

    static {
        for (TrackTopology.Style style : TrackTopology.Style.values())
            for (int c = 0; c < 16; c++) for (int t = 0; t < 4; t++) {
                // For example, ARMOURED variant 5 at turn 2 lands at (16 + 5) * 4 + 2 = 86.
                int i = (style.ordinal() * 16 + c) * 4 + t;
                TEMPLATES[i] = new Part(style.name().toLowerCase(Locale.ROOT) + "_" + c, t, i);
            }
        for (int m = 0; m < EXTRA.length; m++) for (int t = 0; t < 4; t++) {
            int i = (16 * TrackTopology.Style.values().length + m) * 4 + t;
            TEMPLATES[i] = new Part(EXTRA[m], t, i);
        }
    }

    public static final class Part {
        public final String name;
        public final int quarterTurns;
        /**
         * template holds the entry's own index in TEMPLATES, the same index template(int) accepts.
         */
        public final int template;
        private Part(String name, int quarterTurns, int template) {
            this.name = name; this.quarterTurns = quarterTurns; this.template = template;
        }
    }

    public static int templateCount() { return TEMPLATES.length; }
    public static Part template(int index) { return TEMPLATES[index]; }

    /**
     * Fittings follow the block of all styles, index 0 to 6 follows EXTRA order, and turns wrap
     * into 0 to 3.
     */
    private static Part extra(int index, int turns) {
        return TEMPLATES[(16 * TrackTopology.Style.values().length + index) * 4 + (turns & 3)];
    }

    public static void emit(TrackTopology.Style style, int quarterTurns, int appearanceKey, Sink sink) {
        if (style == null || sink == null) throw new IllegalArgumentException("Missing track artwork");
        // The low four bits pick the connection variant, and quarterTurns & 3 wraps, so 5 and -3
        // both mean one turn.
        sink.part(TEMPLATES[(style.ordinal() * 16 + (appearanceKey & 0xF)) * 4 + (quarterTurns & 3)]);
        // Mount ordinal: 1 socket, 2 top, 3 top high
        switch ((appearanceKey >> 4) & 3) {
            case 1: sink.part(extra(0, quarterTurns)); break;
            case 2: sink.part(extra(1, quarterTurns)); break;
            case 3: sink.part(extra(2, quarterTurns)); break;
            default: break;
        }
        // Each set bit i of bits 6-9 adds a side bracket at absolute turn i rather than at
        // quarterTurns, and the same bit in bits 14-17 picks the low bracket.
        int sides = (appearanceKey >> 6) & 0xF;
        int lower = (appearanceKey >> 14) & 0xF;
        for (int i = 0; i < 4; i++) if ((sides & (1 << i)) != 0)
            sink.part(extra((lower & (1 << i)) != 0 ? 4 : 3, i));
        // Bridge bits sit at 10-13: bit 13 adds bridge_left and bit 11 adds bridge_right.
        if (((appearanceKey >> 10) & 8) != 0) sink.part(extra(5, quarterTurns));
        if (((appearanceKey >> 10) & 2) != 0) sink.part(extra(6, quarterTurns));
    }

    private static final class Parts extends ArrayList<Part> implements Sink {
        private static final long serialVersionUID = 1L;
        @Override public void part(Part part) { add(part); }
    }

    public static List<Part> parts(TrackTopology.Style style, int quarterTurns, TrackVisualState state) {
        if (state == null) throw new IllegalArgumentException("Missing track appearance");
        // The list keeps emit order: variant, mount, side brackets in bit order, then bridges.
        Parts parts = new Parts();
        emit(style, quarterTurns, state.key(), parts);
        return Collections.unmodifiableList(parts);
    }

    private TrackMeshPolicy() {}
}
