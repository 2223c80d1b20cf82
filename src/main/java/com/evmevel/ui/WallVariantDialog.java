/*
 * Builds controls for a wall variant dialog: a Done button, two diagonal corner buttons, and a
 * reworked list in which the join buttons are swapped for one texture join button. The textureJoin
 * rework groups the incoming controls into rows by y, inserts the join row, then assigns new y
 * positions with even spacing between the first row and the Done button. Tabs and Done keep their
 * positions. Every list returned is unmodifiable.
 */
package com.evmevel.ui;

import com.evmevel.render.DiagonalCornerRules;
import com.evmevel.surface.TextureJoinSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class WallVariantDialog {
    public static final int TEXTURE_JOIN = 240;
    public static final int CORNER_SIZE = 272;
    public static final int CORNER_SLOPE = 273;
    public static final DialogStyle.Shell SHELL = new DialogStyle.Shell(DialogStyle.DARK.body, DialogStyle.DARK.header, 24, 8, 5, 24);
    public static DialogControl done(ProgrammableDialogLayout layout, String label) {
        // Uses id 100, which textureJoin recognises as Done and leaves in place.
        return new DialogControl(100, DialogControl.Kind.BUTTON, layout.controlsX, layout.doneY, 154, 20, label, true);
    }

    public static List<DialogControl> corner(ProgrammableDialogLayout layout, int size, int flags) {
        List<DialogControl> controls = new ArrayList<>();
        // Flag bits 4 and 8 go to slopeLabel as two separate booleans, and the two buttons sit 24
        // apart at 78 and 102 below the layout top.
        controls.add(new DialogControl(CORNER_SIZE, DialogControl.Kind.BUTTON, layout.controlsX, layout.top + 78, 154, 20,
                DiagonalCornerRules.sizeLabel(size), true));
        controls.add(new DialogControl(CORNER_SLOPE, DialogControl.Kind.BUTTON, layout.controlsX, layout.top + 102, 154, 20,
                DiagonalCornerRules.slopeLabel(size, (flags & 4) != 0, (flags & 8) != 0), true));
        return Collections.unmodifiableList(controls);
    }

    public static List<DialogControl> textureJoin(ProgrammableDialogLayout layout,
            List<? extends DialogControl> controls, TextureJoinSettings settings) {
        // Fixes the ids: 102 and 116 are the join buttons to drop, and 103 and 115 are the
        // material buttons the join row follows.
        return textureJoin(layout, controls, settings, WallAppearanceDialog.JOIN_PORTHOLES, 116, 103, 115);
    }

    /**
     * Replaces the old join buttons with a texture join button and spreads the remaining rows
     * evenly between the first row and the Done button.
     */
    static List<DialogControl> textureJoin(ProgrammableDialogLayout layout,
            List<? extends DialogControl> controls, TextureJoinSettings settings, int portholeJoin,
            int otherJoin, int textureId, int otherTexture) {
        // Rows are keyed and ordered by y, so controls that share a y stay together on one row.
        TreeMap<Integer, List<DialogControl>> rows = new TreeMap<>();
        List<DialogControl> tabsAndDone = new ArrayList<>();
        DialogControl filledMaterial = null;
        int joinY = -1;
        for (DialogControl control : controls) {
            // Tabs and Done go into the output first and keep their coordinates.
            if (control.tab || control.id == 100) {
                tabsAndDone.add(control);
            } else if (control.id == portholeJoin || control.id == otherJoin) {
                // Join buttons are dropped and only their y is kept; if both are present, the
                // later one in the list decides.
                joinY = control.y;
            } else {
                if (control.id == textureId || control.id == otherTexture) {
                    // The material control still stays in its row; if both ids are present, the
                    // last one seen is used.
                    filledMaterial = control;
                }
                rows.computeIfAbsent(control.y, y -> new ArrayList<>()).add(control);
            }
        }
        // The y of 0 is only a placeholder, since the spacing loop below gives every row a new y.
        DialogControl joinButton = new DialogControl(TEXTURE_JOIN, DialogControl.Kind.BUTTON,
                layout.controlsX, 0, 154, 20, settings.directionLabel(), true);
        List<List<DialogControl>> renderedRows = new ArrayList<>();
        boolean insertedJoin = false;
        for (Map.Entry<Integer, List<DialogControl>> row : rows.entrySet()) {
            // Without a material control, the join row goes before the first row lying below the
            // old join y, which puts it back in the old join slot.
            if (filledMaterial == null && joinY >= 0 && !insertedJoin && row.getKey() > joinY) {
                renderedRows.add(Collections.singletonList(joinButton));
                insertedJoin = true;
            }
            renderedRows.add(row.getValue());
            // With a material control, the join row follows straight after the row that holds it.
            if (filledMaterial != null && row.getValue().contains(filledMaterial)) {
                renderedRows.add(Collections.singletonList(joinButton));
                insertedJoin = true;
            }
        }
        // Covers the case where no row qualified, such as a join that was the lowest row or a list
        // with neither a join nor a material control.
        if (!insertedJoin) renderedRows.add(Collections.singletonList(joinButton));

        // Rows start at the first row's y, or at layout.top + 54 when there are none, and move up
        // to the old join y if that was higher.
        int start = rows.isEmpty() ? layout.top + 54 : rows.firstKey();
        if (joinY >= 0) start = Math.min(start, joinY);
        // Example: start 80, doneY 240 and 6 rows give (240 - 4 - 80) / 6 = 26, which is clamped
        // to 24; with 10 rows the step is 15 and heights below shrink to 13 so rows never overlap.
        int step = Math.max(4, Math.min(24, (layout.doneY - 4 - start) / renderedRows.size()));
        for (int i = 0; i < renderedRows.size(); i++) {
            for (DialogControl control : renderedRows.get(i)) {
                // The material control is widened to the full 154 pixels because it now has its
                // row to itself.
                int width = control == filledMaterial ? 154 : control.width;
                tabsAndDone.add(new DialogControl(control.id, control.kind, control.x, start + i * step,
                        width, Math.min(control.height, step - 2), control.label, control.enabled));
            }
        }
        return Collections.unmodifiableList(tabsAndDone);
    }

    private WallVariantDialog() {}
}
