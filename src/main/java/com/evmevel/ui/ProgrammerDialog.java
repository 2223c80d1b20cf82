/*
 * Supplies fixed geometry, labels and drawing steps for a card and chip programmer screen. The
 * panel is 252 wide and 228 or 264 high depending on the viewport; extra is the 36 added pixels of
 * the tall form, and the paper area, paging buttons, bottom buttons and frame all move down or
 * grow by it. controls offsets its positions by left and top, while the drawing methods pass fixed
 * numbers to a caller-supplied Fill. Slots 0-2 are the machine slots and higher indices fill a
 * nine-column grid below them.
 */
package com.evmevel.ui;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class ProgrammerDialog {
    public static final int WIDTH = 252;
    public static final int SHORT_HEIGHT = 228;
    public static final int TALL_HEIGHT = 264;
    public static final int MACHINE_SLOTS = 3;
    public static final int TYPE = 0;
    public static final int PREVIOUS = 1;
    public static final int NEXT = 2;
    public static final int PROGRAM = 4;
    public static final int INVENTORY = 5;
    public static final int JOURNAL = 6;
    public static final int DONE = 7;
    public static final int COPY = 8;
    public static final int TITLE_X = 49;
    public static final int TITLE_Y = 104;
    public static final int TITLE_WIDTH = 188;
    public static final int TITLE_HEIGHT = 18;
    public static final int PAPER_TOP = 126;
    public static final int PAPER_BOTTOM = 164;
    public static final int PAPER_WIDTH = 202;
    public static final int PAPER_TEXT_X = 20;
    public static final int PAPER_LEFT = 15;
    public static final int PAPER_SCROLL_LEFT = 230;
    public static final int PAPER_SCROLL_RIGHT = 236;
    public static final int LINE_HEIGHT = 9;
    public static final int FOOTER_X = 15;
    public static final int FOOTER_Y = 190;
    public static final int FOOTER_WIDTH = 222;
    public static final int DEBOUNCE = 8;
    public static final String TITLE = "Card / Chip Programmer";
    public static final String TITLE_LABEL = "Title:";
    private static final String[] SLOT_LABELS = {"Master", "Input", "Output"};

    private ProgrammerDialog() {}

    /**
     * Uses the tall form only when the viewport can hold all 264 pixels.
     */
    public static int height(int viewportHeight) {
        return viewportHeight >= TALL_HEIGHT ? TALL_HEIGHT : SHORT_HEIGHT;
    }
    public static int extra(int panelHeight) { return panelHeight - SHORT_HEIGHT; }
    public static int paperBottom(int panelHeight) { return PAPER_BOTTOM + extra(panelHeight); }
    /**
     * Counts text lines between PAPER_TOP and the paper bottom less 2 pixels: (164 - 126 - 2) / 9
     * = 4 in the short form, (200 - 126 - 2) / 9 = 8 in the tall form.
     */
    public static int visibleLines(int panelHeight) {
        return (paperBottom(panelHeight) - PAPER_TOP - 2) / LINE_HEIGHT;
    }
    /**
     * Machine slots sit 90 apart at 18, 108 and 198; other slots wrap into nine 18-pixel columns
     * starting at 44.
     */
    public static int slotX(int slot) {
        return slot < MACHINE_SLOTS ? 18 + slot * 90 : 44 + ((slot - MACHINE_SLOTS) % 9) * 18;
    }
    /**
     * The first 27 grid slots form three rows at 104, 122 and 140; the rest share the row at 166.
     */
    public static int slotY(int slot) {
        if (slot < MACHINE_SLOTS) return 38;
        int index = slot - MACHINE_SLOTS;
        return index < 27 ? 104 + (index / 9) * 18 : 166;
    }
    public static int slotLabelX(int slot) { return slotX(slot) - 3; }
    /**
     * Valid only for the three machine slots; any other index falls outside SLOT_LABELS and
     * throws.
     */
    public static String slotLabel(int slot) { return SLOT_LABELS[slot]; }
    public static String paperText(boolean chip, boolean journal, String page) {
        if (!chip) return "Insert a Journal Chip in Input to view or edit its pages.";
        return journal ? page : "Master chips authorize company readers.";
    }
    /**
     * Shows the zero-based page one-based over a fixed eight pages; page 0 reads Page 1 / 8.
     */
    public static String pageLabel(int page) { return "Page " + (page + 1) + " / " + 8; }
    /**
     * A non-empty problem always wins; problem must not be null.
     */
    public static String footer(String problem, boolean copy, boolean vehicle) {
        if (!problem.isEmpty()) return problem;
        return copy ? "Ready to copy saved Input data"
            : vehicle ? "Program creates a blank Vehicle Chip" : "Ready to program Input";
    }

    public static final class Control extends DialogControl {
        /**
         * Separate from enabled: a hidden control keeps its position and enabled flag.
         */
        public final boolean visible;

        private Control(int id, int x, int y, int width, int height, String label,
                        boolean tab, boolean enabled, boolean visible) {
            super(id, x, y, width, height, label, tab, enabled);
            this.visible = visible;
        }
    }

    @FunctionalInterface
    public interface Fill { void rect(int x1, int y1, int x2, int y2, int color); }

    public static List<Control> controls(int left, int top, int height, int page, boolean journalPage,
                                         boolean chip, boolean vehicle, boolean journal,
                                         boolean canProgram, boolean canCopy) {
        int extra = extra(height);
        boolean secondary = vehicle || journal;
        boolean paper = journalPage && !vehicle;
        // Inventory and Journal act as tabs, each disabled while its page is open; Journal shows
        // only for vehicle or journal chips and reads Vehicle for vehicles. Paging shows only on
        // the journal page of a non-vehicle chip and stops at pages 0 and 7.
        return Collections.unmodifiableList(Arrays.asList(
            new Control(INVENTORY, left + FOOTER_X, top + 80, 72, 18, "Inventory", true, journalPage, true),
            new Control(JOURNAL, left + 90, top + 80, 72, 18, vehicle ? "Vehicle" : "Journal",
                true, !journalPage, secondary),
            new Control(TYPE, left + 76, top + 57, 160, 20,
                "Type: " + (vehicle ? "Vehicle" : journal ? "Journal" : "Master"), false, chip, true),
            new Control(PREVIOUS, left + 15, top + PAPER_BOTTOM + 2 + extra, 24, 18,
                "<", false, page > 0, paper),
            new Control(NEXT, left + 213, top + PAPER_BOTTOM + 2 + extra, 24, 18,
                ">", false, page < 7, paper),
            new Control(DONE, left + 165, top + 205 + extra, 72, 20, "Done", false, true, true),
            new Control(PROGRAM, left + FOOTER_X, top + 205 + extra, 72, 20, "Program", false, canProgram, true),
            new Control(COPY, left + 90, top + 205 + extra, 72, 20, "Copy", false, canCopy, true)));
    }

    /**
     * Outlines the region from (13, 99) to (239, bottom) with four one-pixel strips; bottom is
     * 185, or 221 in the tall form.
     */
    public static void frame(Fill fill, int height) {
        int bottom = 185 + extra(height);
        fill.rect(13, 99, 239, 100, -11507592);
        fill.rect(13, 100, 14, bottom, -11507592);
        fill.rect(238, 100, 239, bottom, -11507592);
        fill.rect(13, bottom - 1, 239, bottom, -11507592);
    }

    public static void paper(Fill fill, int height, boolean editing, boolean selected,
                             int thumb, int thumbHeight, boolean scrollable) {
        // Later fills overdraw earlier ones: a border one pixel outside the paper, colored by
        // editing, then the paper body by selected, the scrollbar track at x 230-236, and the
        // thumb from thumb to thumb + thumbHeight, colored by scrollable.
        int bottom = paperBottom(height);
        fill.rect(PAPER_LEFT - 1, PAPER_TOP - 1, PAPER_SCROLL_RIGHT + 2, bottom + 1, editing ? -11509648 : -8947849);
        fill.rect(PAPER_LEFT, PAPER_TOP, PAPER_SCROLL_RIGHT + 1, bottom, selected ? -13085328 : -15722464);
        fill.rect(PAPER_SCROLL_LEFT, PAPER_TOP, PAPER_SCROLL_RIGHT, bottom, -13617088);
        fill.rect(PAPER_SCROLL_LEFT, thumb, PAPER_SCROLL_RIGHT, thumb + thumbHeight,
            scrollable ? -7622976 : -11311500);
    }

    /**
     * Draws an 18-pixel square one pixel around the slot, then the 16-pixel slot face over it.
     */
    public static void slot(Fill fill, int x, int y) {
        fill.rect(x - 1, y - 1, x + 17, y + 17, -11184811);
        fill.rect(x, y, x + 16, y + 16, -7631989);
    }
}
