package com.evmevel.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/// Pure view model for the screen-driven slab and stair programmer.
public final class SlabStairDialog {
    /// Action identifiers.
    public static final int SIDES = 127;
    public static final int RESET_SIDES = 128;
    public static final int TREAD = 130;
    public static final int ORIENTATION = 131;

    private static final String[] FACES = {
            "Down", "Up", "Front", "Back", "Left", "Right"
    };

    private SlabStairDialog() {}

    public static final class State {
        public final ProgrammableBlockDialog.State housing;
        public final int sideTexture;
        public final int tread;
        public final int roll;

        public State(ProgrammableBlockDialog.State housing, int sideTexture,
                     int tread, int roll) {
            this.housing = housing;
            this.sideTexture = sideTexture;
            this.tread = tread;
            this.roll = roll;
        }

        /// The texture behind the currently selected target: on "Sides" the
        /// side texture, falling back to the main texture while it is unset.
        public int selectedTexture() {
            // A target of -2 is the "Sides" tab and -1 is "Main", matching the values tabs()
            // assigns. Any other target is handed to the housing.
            if (housing.target == -2) {
                return sideTexture >= 0 ? sideTexture : housing.mainTexture;
            }
            return housing.selectedTexture();
        }

        /// Copies the state with a new housing target and side texture.
        private State target(int target, int side) {
            return new State(new ProgrammableBlockDialog.State(
                    housing.mainTexture, housing.layout, housing.facesEnabled,
                    housing.faces(), target), side, tread, roll);
        }

        /// Handles the slab/stair actions; everything else goes to the housing.
        public State action(int operation, int direction) {
            if (operation == SIDES) {
                // Selecting "Sides" only moves the target. Any side texture already chosen is
                // kept.
                return target(-2, sideTexture);
            }
            if (operation == RESET_SIDES) {
                // The reset also switches to "Sides". A side texture of -1 makes selectedTexture()
                // fall back to the main texture.
                return target(-2, -1);
            }
            if (operation == ORIENTATION) {
                return new State(housing, sideTexture, tread, toggleRoll(roll));
            }
            // Every other action goes to the housing. The slab's own fields are carried over
            // unchanged.
            return new State(housing.action(operation, direction),
                    sideTexture, tread, roll);
        }

        public State choose(int choice) {
            // While "Sides" is targeted, the choice becomes the side texture and the housing is
            // untouched.
            return housing.target == -2
                    ? new State(housing, choice, tread, roll)
                    : new State(housing.choose(choice), sideTexture, tread, roll);
        }

        public State chooseTread(int index) {
            // The index is not range-checked here: index 3 gives a tread of 8.
            return new State(housing, sideTexture, treadForIndex(index), roll);
        }
    }

    public static int listY(ProgrammableDialogLayout panel) {
        return panel.top + 78;
    }

    public static int listRows(ProgrammableDialogLayout panel) {
        // Rows are 22 px high after 108 px of fixed chrome, with at least two. A height of 240
        // gives (240 - 108) / 22 = 6 rows.
        return Math.max(2, (panel.height - 108) / 22);
    }

    /// The editor's controls: the housing's appearance page beneath the
    /// target tabs, the sides-reset action on the "Sides" target, and — for
    /// stairs only — the tread and orientation buttons below.
    public static List<DialogControl> controls(ProgrammableDialogLayout panel,
            State state, boolean stair, String doneLabel) {
        List<DialogControl> result = new ArrayList<>();
        // This is flagged as a tab so that the squeeze below leaves it where it is.
        result.add(new Control(195,
                panel.left + 12, panel.top + 30, panel.width - 24, 18,
                "Appearance", true, false));
        // With faces enabled, the eight tabs span the panel width minus margins. Otherwise the two
        // tabs fit within the list width.
        result.addAll(tabs(panel.listX,
                panel.top, state.housing.facesEnabled
                        ? panel.width - 24 : panel.listWidth,
                state.housing.facesEnabled, state.housing.target));
        int y = listY(panel);
        for (DialogControl c : ProgrammableBlockDialog.appearanceControls(
                panel.controlsX, y, 154, state.housing)) {
            // On "Sides", the reset button goes in just before control 103, and 103 and everything
            // after it move down one row.
            if (c.id == 103
                    && state.housing.target == -2) {
                result.add(resetSides(panel.controlsX, y, 154, state.sideTexture));
                y += 24;
            }
            // Each control is rebuilt at the running y, so the inserted row shifts every later
            // control.
            result.add(new Control(c.id, c.x, y, c.width, c.height,
                    c.label, c.tab, c.enabled));
            y += 24;
        }
        if (stair) {
            result.add(new Control(TREAD, panel.controlsX, y, 154, 20,
                    treadLabel(state.tread), false, true));
            y += 24;
            result.add(orientation(panel.controlsX, y, 154, state.roll));
        }
        result.add(new Control(100,
                panel.controlsX, panel.doneY, 154, 20, doneLabel, false, true));
        // When the rows overflow the panel, all non-tab controls except Done
        // are squeezed together so that each one still fits.
        SortedSet<Integer> positions = new TreeSet<>();
        for (DialogControl c : result) {
            if (!c.tab && c.id != 100) {
                positions.add(c.y);
            }
        }
        // The squeeze only happens when the lowest row's bottom (y + 20) passes 30 px above the
        // panel's bottom edge.
        if (!positions.isEmpty() && positions.last() + 20
                > panel.top + panel.height - 30) {
            int first = positions.first();
            // Rows are spread evenly over the remaining space, never more than 24 px apart. With
            // first = 100, a limit of 250 and 8 rows, the step is 150 / 8 = 18 and the height is
            // 16.
            int step = Math.min(24,
                    (panel.top + panel.height - 30 - first) / positions.size());
            List<Integer> ordered = new ArrayList<>(positions);
            for (int i = 0; i < result.size(); i++) {
                DialogControl c = result.get(i);
                if (!c.tab && c.id != 100) {
                    // The position is the rank of the control's original y among the distinct row
                    // positions, so controls that shared a row still share one.
                    result.set(i, new Control(c.id, c.x,
                            first + ordered.indexOf(c.y) * step, c.width,
                            Math.min(20, step - 2), c.label, c.tab, c.enabled));
                }
            }
        }
        return Collections.unmodifiableList(result);
    }

    private static final class Control extends DialogControl {
        private Control(int id, int x, int y, int width, int height,
                        String label, boolean tab, boolean enabled) {
            super(id, x, y, width, height, label, tab, enabled);
        }
    }

    /// A faces-enabled housing splits the target row into Main / Sides /
    /// the six names; a groups-only housing keeps Main / Sides as halves.
    /// The active target's tab disables, matching the surface dialog.
    public static List<DialogControl> tabs(int listX, int top, int span,
            boolean facesEnabled, int target) {
        // Integer division can leave spare pixels, and the last tab takes them. A span of 300 over
        // 8 tabs gives widths of 37, with the last tab 300 - 259 - 2 = 39 wide.
        int count = facesEnabled ? 8 : 2;
        int width = span / count;
        List<DialogControl> result = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int face = i - 2;
            // Faces 0–5 get ids 121–126, directly below SIDES (127).
            int id = i == 0 ? 120
                    : i == 1 ? SIDES : 121 + face;
            // This value has to match housing.target for the active tab to be disabled.
            int selected = i == 0 ? -1 : i == 1 ? -2 : face;
            result.add(new Control(id, listX + i * width, top + 54,
                    i == count - 1 ? span - i * width - 2 : width - 2, 18,
                    i == 0 ? "Main" : i == 1 ? "Sides" : FACES[face],
                    true, target != selected));
        }
        return Collections.unmodifiableList(result);
    }

    /// Enabled once the sides have a texture of their own.
    public static DialogControl resetSides(int x, int y, int width, int sideTexture) {
        return new Control(RESET_SIDES, x, y, width, 20,
                "Use default side texture", false, sideTexture >= 0);
    }

    /// Treads are powers of two; the index is their base-2 logarithm, capped at 3.
    public static int treadIndex(int tread) {
        // 1 → 0, 2 → 1, 4 → 2, 8 → 3. Larger powers and 0 (32 trailing zeros) all cap at 3.
        return Math.min(3, Integer.numberOfTrailingZeros(tread));
    }

    public static int treadForIndex(int index) {
        return 1 << index;
    }

    public static String treadLabel(int tread) {
        return "Step size: " + tread + " px";
    }

    /// Roll 0 is the normal orientation, any other value sideways.
    public static String orientationLabel(int roll) {
        return "Orientation: " + (roll == 0 ? "Normal" : "Sideways");
    }

    public static int toggleRoll(int roll) {
        // Any non-zero roll toggles back to 0.
        return roll == 0 ? 1 : 0;
    }

    public static DialogControl orientation(int x, int y, int width, int roll) {
        return new Control(ORIENTATION, x, y, width, 20,
                orientationLabel(roll), false, true);
    }
}
