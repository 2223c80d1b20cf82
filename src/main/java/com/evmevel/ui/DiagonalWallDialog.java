/*
 * Models a diagonal wall's horizontal facing and slope direction on top of the plain wall state,
 * and builds the matching controls. State wraps PlainWallDialog.State with a facing and an
 * inverted flag. Its action sends the five geometry ids to Geometry.action and every other id to
 * the plain wall state. Geometry turns a clicked id into new WallSettings, facing and inversion.
 * controls walks the plain wall controls and inserts the geometry buttons just before the control
 * with id 100.
 */
package com.evmevel.ui;

import com.evmevel.persistence.WallSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Immutable facing/slope model for diagonal wall controls. */
public final class DiagonalWallDialog {
    /**
     * Facing values 2 to 5 index this table. Since the constructors reject 0 and 1, and XOR 1
     * keeps 2 to 5 within that range, the first two entries are never read.
     */
    private static final String[] FACING = {"", "", "North", "South", "West", "East"};

    public static final class State {
        public final PlainWallDialog.State wall;
        public final int facing;
        public final boolean inverted;
        public State(PlainWallDialog.State wall, int facing, boolean inverted) {
            // Facing is limited to the four horizontal values 2 to 5; anything else throws.
            if (facing < 2 || facing > 5) throw new IllegalArgumentException("Horizontal facing required");
            this.wall = wall; this.facing = facing; this.inverted = inverted;
        }
        public State choose(int level) { return new State(wall.choose(level), facing, inverted); }
        public State action(int id, int value) {
            if (!geometryOperation(id)) {
                PlainWallDialog.State next = wall.action(id, value);
                // Keeps the same instance when the plain state returns the same reference, meaning
                // nothing changed.
                return next == wall ? this : new State(next, facing, inverted);
            }
            // Rebuilds a Geometry from the current wall settings for each action and folds its
            // walls back into the plain state via withWalls.
            Geometry next = new Geometry(wall.walls, facing, inverted).action(id, value);
            return new State(wall.withWalls(next.walls), next.facing, next.inverted);
        }
    }

    public static final class Geometry {
        public final WallSettings walls;
        public final int facing;
        public final boolean inverted;
        public Geometry(WallSettings walls, int facing, boolean inverted) {
            if (facing < 2 || facing > 5) throw new IllegalArgumentException("Horizontal facing required");
            this.walls = walls; this.facing = facing; this.inverted = inverted;
        }
        public Geometry action(int id, int value) {
            if (!geometryOperation(id)) return this;
            // Size encoding: 2 means half height, 1 means full width and 0 means neither;
            // halfHeight wins when both flags are set.
            int size = walls.halfHeight ? 2 : walls.fullWidth ? 1 : 0;
            int fill = walls.fill, join = walls.join, nextFacing = facing;
            boolean nextInverted = inverted;
            if (id == 105) size = WallAppearanceDialog.nextSize(size, value);
            // Bit 1 toggles inside fill and bit 2 toggles outside fill, matching the labels in
            // geometryControls.
            if (id == 109) fill ^= 1;
            if (id == 110) fill ^= 2;
            if (id == 112) join = WallAppearanceDialog.nextJoin(join, value);
            // For a half-height wall the slope button turns the facing to its opposite, 2 and 3 or
            // 4 and 5, via XOR 1. Otherwise it flips inverted and keeps the facing.
            if (id == 111) { if (walls.halfHeight) nextFacing ^= 1; else nextInverted = !inverted; }
            // Decodes size back into flags: fullWidth is size != 0 and halfHeight is size == 2, so
            // half height always carries fullWidth true.
            return new Geometry(new WallSettings(size != 0, size == 2, fill, join,
                    walls.joinPortholes, walls.portholeShape), nextFacing, nextInverted);
        }
    }

    private DiagonalWallDialog() {
    }

    /** Size, inside fill, outside fill, slope and join controls. */
    public static boolean geometryOperation(int id) {
        return id == 105 || id == 109
            || id == 110 || id == 111
            || id == 112;
    }

    public static String slopeLabel(State state) { return slopeLabel(new Geometry(state.wall.walls, state.facing, state.inverted)); }
    public static String slopeLabel(Geometry state) {
        // An inverted slope names the facing itself; otherwise it names the opposite side. For
        // example, facing 2 that is not inverted reads "South".
        return (state.walls.halfHeight ? "Slope rises: " : "Slope leans: ")
                + FACING[state.inverted ? state.facing : state.facing ^ 1];
    }

    public static List<DialogControl> geometryControls(ProgrammableDialogLayout p, Geometry state,
            int topOffset, boolean interiorTexture) {
        WallSettings w = state.walls; List<DialogControl> c = new ArrayList<>();
        // Buttons stack 24 px apart from top + topOffset; with interiorTexture set, only size and
        // slope are added.
        c.add(new DialogControl(105, p.controlsX, p.top + topOffset, 154, 20,
                WallAppearanceDialog.sizeLabel(w.halfHeight, w.fullWidth), false, true));
        c.add(new DialogControl(111, p.controlsX, p.top + topOffset + 24, 154, 20,
                slopeLabel(state), false, true));
        if (!interiorTexture) {
            c.add(new DialogControl(112, p.controlsX, p.top + topOffset + 48, 154, 20,
                    WallAppearanceDialog.joinLabel(w.join), false, !w.halfHeight));
            c.add(new DialogControl(109, p.controlsX, p.top + topOffset + 72, 154, 20,
                    "Fill inside: " + ((w.fill & 1) != 0 ? "On" : "Off"), false, true));
            c.add(new DialogControl(110, p.controlsX, p.top + topOffset + 96, 154, 20,
                    "Fill outside: " + ((w.fill & 2) != 0 ? "On" : "Off"), false, true));
        }
        return Collections.unmodifiableList(c);
    }

    public static List<DialogControl> controls(ProgrammableDialogLayout p, State state, String done) {
        List<DialogControl> controls = new ArrayList<>();
        for (DialogControl control : PlainWallDialog.controls(p, state.wall, done)) {
            // Geometry buttons go in just before id 100, and only while state.wall.exterior is
            // false. If the plain list has no id 100 control, no geometry buttons appear.
            if (control.id == 100 && !state.wall.exterior) {
                controls.addAll(geometryControls(p, new Geometry(state.wall.walls, state.facing, state.inverted), 78, false));
            }
            controls.add(control);
        }
        return Collections.unmodifiableList(controls);
    }
}
