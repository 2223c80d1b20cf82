/*
 * Builds the screen editor's top tab strip, its per-state playback page and its receiver page as
 * DialogPage values. tabs collects ordered tab ids, with addSurface replacing the activated
 * surface by signal-state tabs, names each through label, then sizes the tabs either evenly or by
 * label length. stateControls reuses ScreenEditorDialog.playback and renumbers its buttons so that
 * state pages have ids of their own.
 */
package com.evmevel.ui;

import com.evmevel.screen.ScreenFamily;

import java.util.ArrayList;
import java.util.List;

/**
 * Pure tab model for the screen editor. With activation enabled, the activation surface is replaced by one tab per
 * signal state: every analog range in analog mode, otherwise only the lowest and highest state.
 */
public final class ScreenNotebook
{
    /**
     * Tab ids; PRIMARY plus the activation slot selects the surface that activation replaces, and
     * state tabs use STATE plus a state index from 0 to 3.
     */
    public static final int PRIMARY = 90;
    public static final int SECONDARY = 91;
    public static final int SIDES = 92;
    public static final int FRAME = 93;
    public static final int REDSTONE = 94;
    public static final int ARM = 95;
    public static final int STATE = 1650;

    /**
     * Analog range labels, indexed by a state tab's offset from STATE.
     */
    private static final String[] ANALOG = { "0", "1-5", "6-10", "11-15" };

    /**
     * Half-input and half-console screens name the primary surface Controls and the secondary
     * Displays; every other family swaps the two names.
     */
    public static boolean primaryControls(ScreenFamily family)
    {
        return family == ScreenFamily.HALF_INPUT || family == ScreenFamily.HALF_CONSOLE;
    }

    /**
     * paired adds the secondary surface, ahead of the primary when upperFirst. mode 0 means
     * activation off, 1 digital and 2 analog, matching the names receiver shows.
     */
    public static DialogPage tabs(ProgrammableDialogLayout layout, boolean primaryControls, boolean paired, boolean upperFirst,
            boolean arm, int selected, int activationSlot, int mode, int state)
    {
        List<Integer> ids = new ArrayList<>();
        if (paired && upperFirst) addSurface(ids, SECONDARY, activationSlot, mode);
        addSurface(ids, PRIMARY, activationSlot, mode);
        if (paired && !upperFirst) addSurface(ids, SECONDARY, activationSlot, mode);
        ids.add(SIDES); ids.add(FRAME); ids.add(REDSTONE);
        if (arm) ids.add(ARM);

        DialogPage.Builder page = new DialogPage.Builder();
        int gap = 2;
        int inset = 12;
        // Unweighted tabs split width - 22 evenly, and each loses the 2 px gap.
        int span = (layout.width - 22) / ids.size();
        int[] weights = new int[ids.size()];
        int total = 0;
        for (int i = 0; i < ids.size(); i++)
        {
            String label = label(ids.get(i), primaryControls, mode);
            // A tab's weight is 6 px per label character plus 8, with a floor of 14; minimum is
            // the sum of the weights less 4 px per tab.
            weights[i] = Math.max(14, label.length() * 6 + 8);
            total += weights[i];
        }
        boolean weighted = arm || mode > 0;
        int minimum = total - 4 * ids.size();
        // A weighted strip pulls its 12 px inset inwards, though never below 4, when the minimum
        // widths and the gaps would not otherwise fit.
        if (weighted) inset = Math.max(4, Math.min(inset, (layout.width - minimum - gap * (ids.size() - 1)) / 2));
        int x = layout.left + inset;
        int available = layout.width - 2 * inset - gap * (ids.size() - 1);
        for (int i = 0; i < ids.size(); i++)
        {
            int id = ids.get(i);
            int width = span - gap;
            if (weighted)
                width = available < minimum ? available * weights[i] / total : weights[i] - 4 + (available - minimum) / ids.size();
            // The last tab runs to the right inset, so integer rounding leaves no gap at the edge.
            if (weighted && i == ids.size() - 1) width = layout.left + layout.width - inset - x;
            // A state tab counts as current only while the activated surface is selected and its
            // index equals state; other tabs compare ids directly. The current tab is disabled.
            boolean current = id >= STATE ? selected == PRIMARY + activationSlot && id == STATE + state : id == selected;
            page.add(id, DialogControl.Kind.TAB, x, layout.top + 30, width, 18, label(id, primaryControls, mode), !current);
            x += width + gap;
        }
        return page.build();
    }

    /**
     * With activation on, the activated surface becomes state tabs: all four in analog mode 2,
     * otherwise only STATE and STATE + 3.
     */
    private static void addSurface(List<Integer> ids, int id, int slot, int mode)
    {
        if (mode != 0 && id == PRIMARY + slot)
        {
            for (int i = 0; i < 4; i++)
                if (mode == 2 || i == 0 || i == 3) ids.add(STATE + i);
        }
        else ids.add(id);
    }

    private static String label(int id, boolean primaryControls, int mode)
    {
        // In mode 1 the first state reads Off and the other reads On; other modes use the analog
        // ranges.
        if (id >= STATE) return mode == 1 ? (id == STATE ? "Off" : "On") : ANALOG[id - STATE];
        return switch (id)
        {
            case PRIMARY -> primaryControls ? "Controls" : "Displays";
            case SECONDARY -> primaryControls ? "Displays" : "Controls";
            case SIDES -> "Sides";
            case FRAME -> "Frame";
            case REDSTONE -> "Redstone";
            case ARM -> "Arm";
            default -> throw new IllegalArgumentException("Unknown screen tab " + id);
        };
    }

    /**
     * Renumbers playback buttons 1-3 to 660-662 and 10-12 to 663-665 and keeps label ids 4001 and
     * 4002. When inheritsRows is set, every button is disabled and only the labels stay enabled.
     */
    public static DialogPage stateControls(ProgrammableDialogLayout layout, int playback, int speed, boolean inheritsRows,
            boolean hasArtwork, boolean input, boolean sizeChoice)
    {
        DialogPage.Builder page = new DialogPage.Builder();
        for (DialogControl control : ScreenEditorDialog.playback(layout, playback, speed, ScreenEditorDialog::fallback).controls())
        {
            int id = control.id >= 1 && control.id <= 3 ? 659 + control.id
                : control.id >= 10 && control.id <= 12 ? 653 + control.id : control.id;
            page.add(id, control.kind, control.x, control.y, control.width, control.height, control.label,
                    control.enabled && (!inheritsRows || control.kind == DialogControl.Kind.LABEL));
        }
        // The reset button goes to 152 on input screens with a size choice, below the size button
        // at 128, to 128 on input screens without one, and to 148 otherwise; it is enabled only
        // when hasArtwork.
        int resetY = input ? (sizeChoice ? 152 : 128) : 148;
        page.add(666, DialogControl.Kind.BUTTON, layout.controlsX, layout.top + resetY, 154, 20, "Use Shared Artwork", hasArtwork);
        return page.build();
    }

    /**
     * Centres a column that is at most 400 px wide and at least 24 px narrower than the layout.
     * mode indexes the activation names, so a value outside 0-2 throws
     * ArrayIndexOutOfBoundsException. Button 32 has no label and shares its row with buttons 640
     * and 641.
     */
    public static DialogPage receiver(ProgrammableDialogLayout layout, String channels, int mode, boolean inverted)
    {
        int width = Math.min(400, layout.width - 24);
        int x = layout.left + (layout.width - width) / 2;
        return new DialogPage.Builder()
                .add(100, DialogControl.Kind.LABEL, x, layout.top + 58, width, 9, "Receive channels (blank = local)", true)
                .add(40, DialogControl.Kind.FIELD, x, layout.top + 70, width, 18, channels, true)
                .add(32, DialogControl.Kind.BUTTON, x, layout.top + 100, width, 20, "", true)
                .add(640, DialogControl.Kind.BUTTON, x, layout.top + 100, width - 84, 20, "Activation: " + new String[] { "Disabled", "Digital", "Analog" }[mode], true)
                .add(641, DialogControl.Kind.BUTTON, x + width - 80, layout.top + 100, 80, 20, inverted ? "Signal: Low" : "Signal: High", true)
                .add(198, DialogControl.Kind.BUTTON, x, layout.top + 130, width, 20, "Transmitter...", true)
                .build();
    }

    private ScreenNotebook() {}
}
