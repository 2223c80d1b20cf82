/*
 * Holds an immutable appearance state for a programmable block and turns it into dialog controls.
 * The state pairs a main texture and layout with six per-face overrides, where -1 means the face
 * uses the main texture, plus a target naming the face the texture picker edits, or -1 for the
 * main texture. Button presses go through State.action and picker selections through State.choose,
 * each returning a new State or the same one. controls builds the tab row, appearance buttons and
 * Done button, then squeezes the non-tab rows upward when they would run past the panel's bottom
 * margin.
 */
package com.evmevel.ui;

import com.evmevel.render.TextureLayoutMode;
import com.evmevel.surface.TextureJoinSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/** Pure model, layout, and input rules for programmable block appearance. */
public final class ProgrammableBlockDialog {
    public static final int DONE = 100;
    public static final int TEXTURE_LAYOUT = 103;
    public static final int FACE_OVERRIDES = 106;
    public static final int INHERIT = 108;
    public static final int MAIN = 120;
    public static final int FIRST_FACE = 121;
    public static final int APPEARANCE = 195;
    private static final String[] FACE_NAMES = {"Down", "Up", "Front", "Back", "Left", "Right"};

    private ProgrammableBlockDialog() {}

    /**
     * The face array is copied on the way in and on the way out through faces(), so callers cannot
     * change a State after construction.
     */
    public static final class State {
        public final int mainTexture;
        public final int layout;
        public final int target;
        public final boolean facesEnabled;
        private final int[] faces;

        public State(int mainTexture, int layout, boolean facesEnabled, int[] faces, int target) {
            this.mainTexture = mainTexture;
            this.layout = layout;
            this.facesEnabled = facesEnabled;
            this.faces = faces.clone();
            // Requires exactly six faces, one per entry in FACE_NAMES.
            if (faces.length != 6) throw new IllegalArgumentException("Six local faces required");
            this.target = target;
        }

        public int[] faces() { return faces.clone(); }
        public int face(int index) { return faces[index]; }
        /**
         * Returns the target face's override only when overrides are on, a face is targeted and
         * that face has one; target 2 with faces[2] = -1 falls back to mainTexture.
         */
        public int selectedTexture() {
            return target >= 0 && facesEnabled && faces[target] >= 0 ? faces[target] : mainTexture;
        }

        public State action(int operation, int direction) {
            if (operation == FACE_OVERRIDES) {
                // Toggling overrides keeps the stored face values but resets the target to the
                // main texture.
                return new State(mainTexture, layout, !facesEnabled, faces, -1);
            }
            if (operation == TEXTURE_LAYOUT) {
                return new State(mainTexture, DialogInput.cycle(layout, 3, direction),
                        facesEnabled, faces, target);
            }
            // MAIN maps to target -1 (120 - 121) and face buttons 121-126 to targets 0-5; face
            // buttons are ignored while overrides are off.
            if (operation == MAIN || (facesEnabled && operation >= FIRST_FACE && operation < FIRST_FACE + 6)) {
                return new State(mainTexture, layout, facesEnabled, faces, operation - FIRST_FACE);
            }
            // Clearing a targeted face sets it to -1 so it uses the main texture again; with no
            // face targeted this falls through unchanged.
            if (operation == INHERIT && target >= 0) {
                int[] next = faces();
                next[target] = -1;
                return new State(mainTexture, layout, true, next, target);
            }
            return this;
        }

        /**
         * A picker choice goes to the targeted face when overrides are on, otherwise it replaces
         * the main texture.
         */
        public State choose(int choice) {
            if (facesEnabled && target >= 0) {
                int[] next = faces();
                next[target] = choice;
                return new State(mainTexture, layout, true, next, target);
            }
            return new State(choice, layout, facesEnabled, faces, target);
        }
    }

    public static final class Control extends DialogControl {
        private Control(int id, int x, int y, int width, int height, String label, boolean tab, boolean enabled) {
            super(id, x, y, width, height, label, tab, enabled);
        }
    }

    /**
     * The list starts one 24-pixel row lower when the face tab row occupies top + 54.
     */
    public static int listY(ProgrammableDialogLayout panel, State state) {
        return panel.top + (state.facesEnabled ? 78 : 54);
    }

    /**
     * Reserves 108 instead of 84 pixels when the face row is shown, then counts 22-pixel rows, at
     * least 2.
     */
    public static int listRows(ProgrammableDialogLayout panel, State state) {
        return Math.max(2, (panel.height - (state.facesEnabled ? 108 : 84)) / 22);
    }

    public static List<Control> appearanceControls(int x, int y, int width, State s) {
        List<Control> result = new ArrayList<>();
        result.add(new Control(FACE_OVERRIDES, x, y, width, 20,
                "Face overrides: " + (s.facesEnabled ? "On" : "Off"), false, true));
        y += 24;
        if (s.facesEnabled) {
            // Enabled only for a targeted face that has an override; the label says to pick a
            // face, that the face already uses the main texture, or that it can be reset.
            result.add(new Control(INHERIT, x, y, width, 20,
                    s.target < 0 ? "Select a face" : s.face(s.target) < 0 ? "Using main texture" : "Use main texture",
                    false, s.target >= 0 && s.face(s.target) >= 0));
            y += 24;
        }
        result.add(new Control(TEXTURE_LAYOUT, x, y, width, 20, "Texture: " + TextureLayoutMode.label(s.layout),
                false, true));
        return Collections.unmodifiableList(result);
    }

    public static List<Control> controls(ProgrammableDialogLayout p, State s, String doneLabel) {
        List<Control> result = new ArrayList<>();
        result.add(new Control(APPEARANCE, p.left + 12, p.top + 30, p.width - 24, 18, "Appearance", true, false));
        if (s.facesEnabled) {
            // Seven tabs share the panel width less 24 and the last takes the remainder: a
            // 251-wide panel gives six 30-pixel tabs on 32-pixel steps and a 33-pixel last tab.
            // Each tab is disabled while it is the target, Main while the target is -1.
            int span = p.width - 24;
            int w = span / 7;
            for (int i = 0; i < 7; i++) {
                result.add(new Control(i == 0 ? MAIN : FIRST_FACE + i - 1, p.listX + i * w, p.top + 54,
                        i == 6 ? span - i * w - 2 : w - 2, 18, i == 0 ? "Main" : FACE_NAMES[i - 1],
                        true, s.target != i - 1));
            }
        }
        result.addAll(appearanceControls(p.controlsX, listY(p, s), 154, s));
        result.add(new Control(DONE, p.controlsX, p.doneY, 154, 20, doneLabel, false, true));

        // Collects the distinct rows of the non-tab controls other than Done, which always stays
        // at doneY.
        SortedSet<Integer> positions = new TreeSet<>();
        for (Control c : result) {
            if (!c.tab && c.id != DONE) positions.add(c.y);
        }
        // If the bottom row would cross 30 pixels above the panel bottom, rows are re-spaced
        // evenly from the first: rows at top+78, 102 and 126 on a 150-high panel meet a limit of
        // top+120, so step = (120 - 78) / 3 = 14, rows move to 78, 92 and 106, and heights shrink
        // to 12. Controls on one row stay together.
        if (!positions.isEmpty() && positions.last() + 20 > p.top + p.height - 30) {
            int first = positions.first();
            int step = Math.min(24, (p.top + p.height - 30 - first) / positions.size());
            List<Integer> ordered = new ArrayList<>(positions);
            for (int i = 0; i < result.size(); i++) {
                Control c = result.get(i);
                if (!c.tab && c.id != DONE) {
                    result.set(i, new Control(c.id, c.x, first + ordered.indexOf(c.y) * step, c.width,
                            Math.min(20, step - 2), c.label, false, c.enabled));
                }
            }
        }
        return Collections.unmodifiableList(result);
    }
    /**
     * Passes the basic control list through WallVariantDialog.textureJoin to add texture-join
     * controls.
     */
    public static List<DialogControl> controls(ProgrammableDialogLayout panel, State state, String doneLabel,
                                               TextureJoinSettings textureJoin) {
        return WallVariantDialog.textureJoin(panel, controls(panel, state, doneLabel), textureJoin);
    }
}
