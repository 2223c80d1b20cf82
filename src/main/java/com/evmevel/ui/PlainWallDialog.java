/*
 * Models a wall dialog with an Appearance tab and an Exterior tab as immutable State objects, and
 * lays out its controls. A State wraps a SlabStairDialog.State together with wall and frame
 * settings, and action and choose return new states instead of changing this one. Exterior edits
 * work on frameDraft, which is seeded from frames.editor the first time the Exterior tab opens and
 * reused after that. The controls method reads the State to decide which tab is disabled and
 * whether the texture button appears.
 */
package com.evmevel.ui;

import com.evmevel.persistence.FrameSettings;
import com.evmevel.persistence.WallSettings;
import com.evmevel.render.TextureLayoutMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PlainWallDialog {
    public static final int APPEARANCE = 195, EXTERIOR = 197;
    /**
     * Holds the invariant that exterior is true only when frameDraft is set, because only the
     * EXTERIOR action and the exterior path of choose set it, and both supply a draft.
     */
    public static final class State {
        public final SlabStairDialog.State base; public final WallSettings walls;
        public final FrameSettings frames; public final FrameSettings frameDraft; public final boolean exterior; public final boolean editorInitialized;
        /**
         * Used only as the last argument to frames.editor when the first draft is created.
         */
        private final int defaultScreen;
        /**
         * Starts on the Appearance tab with no draft and the editor not yet initialized.
         */
        public State(SlabStairDialog.State base, WallSettings walls, FrameSettings frames,
                int defaultScreen) {
            this(base, walls, frames, null, defaultScreen, false, false);
        }

        private State(SlabStairDialog.State base, WallSettings walls, FrameSettings frames,
                FrameSettings draft, int defaultScreen, boolean exterior, boolean initialized) {
            this.base = base;
            this.walls = walls;
            this.frames = frames;
            frameDraft = draft;
            this.defaultScreen = defaultScreen;
            this.exterior = exterior;
            editorInitialized = initialized;
        }

        public State withWalls(WallSettings value) {
            return new State(base, value, frames, frameDraft, defaultScreen,
                    exterior, editorInitialized);
        }

        /**
         * In exterior mode this reads the draft's interior value; otherwise it reads the housing's
         * main texture.
         */
        public int selectedTexture() {
            return exterior ? frameDraft.interior : base.housing.mainTexture;
        }

        /**
         * EXTERIOR seeds the draft only if the editor is not yet initialized. APPEARANCE keeps the
         * draft, so switching tabs back and forth loses no edits. Operation 103 is passed to the
         * base state, and any other operation returns this unchanged.
         */
        public State action(int operation, int direction) {
            if (operation == EXTERIOR) return new State(base, walls, frames,
                    editorInitialized ? frameDraft
                            : frames.editor(false, false, defaultScreen), defaultScreen,
                    true, true);
            if (operation == APPEARANCE) return new State(base, walls, frames, frameDraft,
                    defaultScreen, false, editorInitialized);
            if (operation == 103) return new State(base.action(
                    operation, direction), walls, frames, frameDraft, defaultScreen, exterior,
                    editorInitialized);
            return this;
        }

        public State choose(int choice) {
            if (!exterior) return new State(base.choose(choice), walls, frames, frameDraft,
                    defaultScreen, false, editorInitialized);
            // Copies every field of the draft except the second, which becomes the chosen value.
            FrameSettings next = new FrameSettings(frameDraft.front, choice,
                    frameDraft.exterior, frameDraft.artworkVersion, frameDraft.splitTop,
                    frameDraft.splitBottom, frameDraft.tile, frameDraft.displayFit,
                    frameDraft.split, frameDraft.bare);
            // The new settings become both frames and frameDraft, so an exterior choice takes
            // effect at once.
            return new State(base, walls, next, next, defaultScreen, true, true);
        }
    }

    private static final class Control extends DialogControl {
        private Control(int id, int x, int y, int width, int height, String label,
                boolean tab, boolean enabled) {
            super(id, x, y, width, height, label, tab, enabled);
        }
    }

    public static int listY(ProgrammableDialogLayout panel) { return panel.top + 54; }
    /**
     * The exterior list spans width - 24, because there is no texture button beside it.
     */
    public static int listWidth(ProgrammableDialogLayout panel, State state) {
        return state.exterior ? panel.width - 24 : panel.listWidth;
    }
    public static int listRows(ProgrammableDialogLayout panel, State state) {
        // The exterior view reserves 110 px instead of 84; with a height of 232, that gives 5 rows
        // instead of 6.
        return Math.max(2, (panel.height - (state.exterior ? 110 : 84)) / 22);
    }
    public static List<DialogControl> controls(ProgrammableDialogLayout panel,
            State state, String done) {
        List<DialogControl> result = new ArrayList<DialogControl>();
        // Each tab is width - 2 wide and the second starts width later, which leaves a 2 px gap
        // between them.
        int width = (panel.width - 22) / 2;
        result.add(new Control(APPEARANCE, panel.left + 12, panel.top + 30, width - 2, 18,
                "Appearance", true, state.exterior));
        result.add(new Control(EXTERIOR, panel.left + 12 + width, panel.top + 30, width - 2,
                18, "Exterior", true, !state.exterior));
        // Id 103 is the operation that State.action passes on to the base state.
        if (!state.exterior) result.add(new Control(103, panel.controlsX,
                panel.top + 54, 154, 20,
                "Texture: " + TextureLayoutMode.label(state.base.housing.layout),
                false, true));
        // The finish button uses id 100 and shows the label the caller passes in as done.
        result.add(new Control(100, panel.controlsX, panel.doneY, 154, 20,
                done, false, true));
        return Collections.unmodifiableList(result);
    }
    private PlainWallDialog() {}
}
