/*
 * Lays out the Data Chip and journal overlay as a fixed sequence of calls on a Sink, which does
 * the actual drawing. Contents validates and snapshots what to show, including the page counter
 * text. emit first fills the background and header panels and, for journals, the two navigation
 * buttons, then calls beginText once before any text. Non-journal contents show a status line and
 * chip name, or only a company logo for master chips; journal contents show the title, the page
 * lines and the navigation labels.
 */
package com.evmevel.programmer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** Backend-independent drawing of the Data Chip / Journal overlay. */
public final class JournalOverlay {
    public static final int WIDTH = 320;
    public static final int MIN_HEIGHT = 136;

    /**
     * Horizontal edges of the previous and next button rectangles, drawn in a band from 20 to 4
     * pixels above the bottom.
     */
    public static final int PREVIOUS_LEFT = 6, PREVIOUS_RIGHT = 76;
    public static final int NEXT_LEFT = 244, NEXT_RIGHT = 314;

    public static final class Contents {
        public final boolean occupied;
        public final boolean master;
        public final int company;
        public final int page;
        public final int pages;
        public final String displayName;
        public final String title;
        public final String source;
        public final String counter;
        public final List<String> lines;

        public Contents(boolean occupied, boolean master, int company, String displayName, String title,
                String source, List<String> lines, int page, int pages) {
            // Rules: company 0 to 6, pages 0 to 416, and page inside 0 to pages - 1 when there are
            // pages and 0 otherwise; a master chip must be occupied, have a nonzero company and
            // have no pages.
            if (company < 0 || company > 6 || pages < 0 || pages > 416
                    || (pages > 0 && (page < 0 || page >= pages))
                    || (pages == 0 && page != 0)
                    || (master && (!occupied || company == 0 || pages > 0))) {
                throw new IllegalArgumentException("Journal canvas contents");
            }
            this.occupied = occupied;
            this.master = master;
            this.company = company;
            this.displayName = Objects.requireNonNull(displayName);
            this.title = Objects.requireNonNull(title);
            this.source = Objects.requireNonNull(source);
            // Lines are copied, so later changes to the caller's list do not reach the overlay.
            this.lines = Collections.unmodifiableList(new ArrayList<>(lines));
            this.page = page;
            this.pages = pages;
            // Example: source "Log", page 0, pages 3 gives "Log  1 / 3"; without pages the counter
            // is empty.
            this.counter = pages > 0 ? source + "  " + (page + 1) + " / " + pages : "";
        }
    }

    public interface Sink {
        void rectangle(int left, int top, int right, int bottom, double depth, int color);

        /**
         * Called once, after all rectangles and before the first text call.
         */
        default void beginText() {}

        void fitted(String text, int x, int y, int width, int color);

        void text(String text, int x, int y, int color);

        void centered(String text, int x, int y, int color);

        /** Draws the company logo; returns false when it cannot be drawn. */
        boolean companyLogo(int company, int height);
    }

    private JournalOverlay() {}

    public static void emit(Contents contents, int height, Sink sink) {
        // Heights below 136 are refused; taller canvases only move the bottom button row down.
        if (height < MIN_HEIGHT) throw new IllegalArgumentException("Journal canvas height");
        boolean journal = contents.pages > 0;
        // Background at depth 0, panels at 0.01 so they lie in front of it.
        sink.rectangle(0, 0, WIDTH, height, 0, 0xff000000);
        sink.rectangle(3, 3, WIDTH - 3, 20, 0.01, 0xff152330);
        if (journal) {
            sink.rectangle(PREVIOUS_LEFT, height - 20, PREVIOUS_RIGHT, height - 4, 0.01,
                    contents.page > 0 ? 0xff23465a : 0xff121b23);
            sink.rectangle(NEXT_LEFT, height - 20, NEXT_RIGHT, height - 4, 0.01,
                    contents.page + 1 < contents.pages ? 0xff23465a : 0xff121b23);
        }

        sink.beginText();
        if (!journal) {
            // A drawn logo replaces all text; if the sink reports failure, the "Master Chip" text
            // is shown instead.
            if (contents.master && sink.companyLogo(contents.company, height)) return;
            sink.fitted(!contents.occupied ? "Insert a Data Chip"
                    : contents.master ? "Master Chip" : "Blank Data Chip", 7, 8, WIDTH - 14, 0xc8eeff);
            if (contents.occupied) sink.fitted(contents.displayName, 8, 48, WIDTH - 16, 0xe2edf5);
            return;
        }
        sink.fitted(contents.title.isEmpty() ? "Untitled Journal" : contents.title, 7, 8, WIDTH - 14,
                0xc8eeff);
        // Lines are 9 pixels apart from y 23, so ten lines end at y 104, above the button row at
        // 116 for the minimum height of 136.
        for (int line = 0; line < contents.lines.size(); line++) {
            sink.fitted(contents.lines.get(line), 8, 23 + line * 9, WIDTH - 16, 0xe2edf5);
        }
        sink.text("< Previous", 12, height - 16, contents.page > 0 ? 0xc8eeff : 0x697987);
        // "Next >" starts at x 270, and the counter is centred at x 160.
        sink.text("Next >", WIDTH - 50, height - 16, contents.page + 1 < contents.pages ? 0xc8eeff : 0x697987);
        sink.centered(contents.counter, WIDTH / 2, height - 16, 0xa6bfd0);
    }
}
