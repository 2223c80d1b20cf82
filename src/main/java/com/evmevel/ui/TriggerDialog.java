/*
 * Holds the Trigger dialog's edit state as an immutable State, maps button ids to the next State
 * through action, and lays out tabs and option buttons from that state without drawing. Ids 90-93
 * choose an artwork slot, and 1-3 and 10-12 set that slot's mode and speed. Ids 101-103, 111 and
 * 112 toggle options or switch pages. The predicates tell the caller which ids rebuild the
 * controls, which send at once and which are handled at all. Labels and enabled flags are read
 * from the state when controls is called.
 */
package com.evmevel.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/// Screen-free state, labels and control descriptors for the Trigger dialog.
/// The Sides page exists only while "Front Only" is enabled.
public final class TriggerDialog {
    public static final int FIRST_ARTWORK = 90;
    public static final int DONE = 100;
    public static final int BANDS = 101;
    public static final int EXACT = 102;
    public static final int FRONT_ONLY = 103;
    public static final int REDSTONE = 111;
    public static final int SIDES = 112;
    public static final int ARTWORK_PAGE = 0;
    public static final int REDSTONE_PAGE = 1;
    public static final int SIDES_PAGE = 2;
    public static final String TITLE = "Programmable Trigger Block";
    public static final String CHANNEL_LABEL = "Receive channels";
    /**
     * Indexed by artwork slot 0-3 when signal bands are on.
     */
    private static final String[] BAND_NAMES = {"0", "1-5", "6-10", "11-15"};

    private TriggerDialog() { }

    /// Immutable edit state of the dialog; the arrays are copied in and out.
    public static final class State {
        private final int[] textures;
        private final int[] modes;
        private final int[] speeds;
        public final int textureTab;
        public final int page;
        public final int exact;
        public final int sidesTexture;
        public final boolean states;
        public final boolean frontOnly;

        /**
         * Each array must hold exactly four entries, one per artwork slot; they are cloned so
         * later caller writes do not reach the state.
         */
        public State(int[] textures, int[] modes, int[] speeds,
            int textureTab, int page, int exact, boolean states, boolean frontOnly, int sidesTexture) {
            if (textures.length != 4 || modes.length != 4 || speeds.length != 4) {
                throw new IllegalArgumentException("Four artwork slots required");
            }
            this.textures = textures.clone();
            this.modes = modes.clone();
            this.speeds = speeds.clone();
            this.textureTab = textureTab;
            this.page = page;
            this.exact = exact;
            this.states = states;
            this.frontOnly = frontOnly;
            this.sidesTexture = sidesTexture;
        }

        public int[] textures() {
            return textures.clone();
        }

        public int[] modes() {
            return modes.clone();
        }

        public int[] speeds() {
            return speeds.clone();
        }

        public int texture(int slot) {
            return textures[slot];
        }

        public int mode(int slot) {
            return modes[slot];
        }

        public int speed(int slot) {
            return speeds[slot];
        }

        public State withArtwork(int slot, int value) {
            // textures() returns a copy, so this state is left as is; the constructor clones the
            // shared modes and speeds arrays again.
            int[] next = textures();
            next[slot] = value;
            return new State(next, modes, speeds, textureTab, page, exact, states, frontOnly, sidesTexture);
        }

        public State withSides(int value) {
            return new State(textures, modes, speeds, textureTab, page, exact, states, frontOnly, value);
        }

        public State choose(int value) {
            // On the Sides page the choice sets sidesTexture; on any other page it sets the
            // texture of the selected slot.
            return page == SIDES_PAGE ? withSides(value) : withArtwork(textureTab, value);
        }

        /// Applies a dialog operation; unknown operations return this state.
        public State action(int operation, int direction) {
            int tab = textureTab;
            int nextPage = page;
            int nextExact = exact;
            boolean nextStates = states;
            boolean nextFrontOnly = frontOnly;
            // Untouched arrays stay shared until a branch copies one before writing, so this state
            // never changes.
            int[] nextModes = modes;
            int[] nextSpeeds = speeds;

            if (operation == SIDES) {
                nextPage = SIDES_PAGE;
            } else if (operation == FRONT_ONLY) {
                nextFrontOnly = !nextFrontOnly;
            } else if (operation == REDSTONE) {
                nextPage = REDSTONE_PAGE;
            } else if (operation >= FIRST_ARTWORK && operation < FIRST_ARTWORK + 4) {
                tab = operation - FIRST_ARTWORK;
                nextPage = ARTWORK_PAGE;
            } else if (operation >= 1 && operation <= 3) {
                // Mode buttons 1-3 store 0-2 and speed buttons 10-12 store 0-2 for the current
                // slot.
                nextModes = modes();
                nextModes[tab] = operation - 1;
            } else if (operation >= 10 && operation <= 12) {
                nextSpeeds = speeds();
                nextSpeeds[tab] = operation - 10;
            } else if (operation == BANDS) {
                nextStates = !nextStates;
                // With bands off, only slots 0 and 3 appear as tabs, so a selected slot 1 or 2
                // moves to slot 3.
                if (!nextStates && (tab == 1 || tab == 2)) tab = 3;
            } else if (operation == EXACT) {
                // exact runs from -1 (any signal) to 15; shifting by one lets cycle work over the
                // 17 values 0-16, so -1 becomes index 0 and is shifted back afterwards.
                nextExact = DialogInput.cycle(nextExact + 1, 17, direction) - 1;
            } else {
                return this;
            }
            return new State(textures, nextModes, nextSpeeds, tab, nextPage, nextExact,
                    nextStates, nextFrontOnly, sidesTexture);
        }
    }

    public static int[] rightClickIds() {
        return new int[]{BANDS, EXACT, FRONT_ONLY};
    }

    public static boolean safeLeftDispatch(int id) {
        return id == BANDS || id == FRONT_ONLY;
    }

    public static boolean rebuilds(int id) {
        // These ids change the page, the tab count or the disabled tab, so the control list has to
        // be built again.
        return id == SIDES
                || id == REDSTONE
                || id == FRONT_ONLY
                || id == BANDS
                || id >= FIRST_ARTWORK && id < FIRST_ARTWORK + 4;
    }

    public static boolean sendsImmediately(int id) {
        return id == FRONT_ONLY
                || id == BANDS
                || id == EXACT
                || id >= 1 && id <= 3
                || id >= 10 && id <= 12;
    }

    public static boolean handles(int id) {
        return rebuilds(id) || sendsImmediately(id);
    }

    public static boolean enabled(int id, State state) {
        if (id >= FIRST_ARTWORK && id < FIRST_ARTWORK + 4) {
            // An artwork tab is disabled only when the artwork page is shown and it is the
            // selected slot.
            return state.page != ARTWORK_PAGE || id != FIRST_ARTWORK + state.textureTab;
        }
        if (id == SIDES) return state.page != SIDES_PAGE;
        if (id == REDSTONE) return state.page != REDSTONE_PAGE;
        if (id >= 1 && id <= 3) {
            // The button matching the slot's current mode, or speed below, is disabled; mode 1
            // disables id 2.
            return id - 1 != state.mode(state.textureTab);
        }
        if (id >= 10 && id <= 12) {
            return id - 10 != state.speed(state.textureTab);
        }
        return true;
    }

    public static String label(int id, State state) {
        if (id == BANDS) return state.states ? "Artwork: Signal bands" : "Artwork: Off / On";
        if (id == EXACT) return state.exact < 0
                ? "Trigger: Any signal" : "Trigger: Exactly " + state.exact;
        if (id == FRONT_ONLY) return state.frontOnly ? "Faces: Front Only" : "Faces: All Faces";
        // Only BANDS, EXACT and FRONT_ONLY have labels here; any other id throws.
        throw new IllegalArgumentException("Unknown Trigger option: " + id);
    }

    /// A hit-rectangle of a Trigger dialog tab or button.
    public static final class Control extends DialogControl {
        private Control(int id, int x, int y, int width, int height,
            String label, boolean tab, boolean enabled) {
            super(id, x, y, width, height, label, tab, enabled);
        }
    }

    private static Control tab(ProgrammableDialogLayout p, State state, int id,
            int index, int total, String label) {
        // Each tab gets an equal share of the width less 22 and is drawn 2 pixels narrower to
        // leave a gap; width 300 with 6 tabs gives 46-pixel slots, 44 wide.
        int width = (p.width - 22) / total;
        return new Control(id, p.left + 12 + index * width, p.top + 30,
                width - 2, 18, label, true, enabled(id, state));
    }

    public static List<Control> controls(ProgrammableDialogLayout p,
            State state, String doneLabel) {
        List<Control> result = new ArrayList<>();
        // Five tabs (four bands plus Redstone) with bands, else three (Off, On, Redstone), plus
        // one for Sides when front only.
        int total = (state.states ? 5 : 3) + (state.frontOnly ? 1 : 0);
        for (int i = 0; i < 4; i++) {
            if (!state.states && i != 0 && i != 3) continue;
            // With bands off, slot 0 shows as Off in position 0 and slot 3 as On in position 1.
            int index = state.states ? i : (i == 0 ? 0 : 1);
            result.add(tab(p, state, FIRST_ARTWORK + i, index, total,
                state.states ? BAND_NAMES[i] : i == 0 ? "Off" : "On"));
        }
        // Sides and Redstone always take the last positions; with bands and front only, total is
        // 6, Sides sits at 4 and Redstone at 5.
        if (state.frontOnly) result.add(tab(p, state, SIDES, total - 2, total, "Sides"));
        result.add(tab(p, state, REDSTONE, total - 1, total, "Redstone"));
        if (state.page == REDSTONE_PAGE) {
            // Stacks ids 101-103 in order, 24 pixels apart, only on the Redstone page.
            for (int id = BANDS; id <= FRONT_ONLY; id++) {
                result.add(new Control(id, p.left + 12, p.top + 96 + (id - BANDS) * 24,
                    p.width - 24, 20, label(id, state), false, true));
            }
        }
        result.add(new Control(DONE, p.controlsX, p.doneY, 154, 20, doneLabel, false, true));
        return Collections.unmodifiableList(result);
    }

    public static int listY(ProgrammableDialogLayout p) {
        return p.top + 54;
    }

    public static int listRows(ProgrammableDialogLayout p) {
        return p.rows(true);
    }

    public static final class ChannelBox {
        public final int x;
        public final int y;
        public final int width;
        public final int height;

        private ChannelBox(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    public static ChannelBox channelBox(ProgrammableDialogLayout p) {
        return new ChannelBox(p.left + 12, p.top + 68, p.width - 24, 18);
    }

    public static int channelLabelY(ProgrammableDialogLayout p) {
        return p.top + 54;
    }
}
