/*
 * Builds the porthole dialog's control lists and applies its button presses to glass settings, all
 * through static methods with no stored state. Four page ids select what is shown: the two frame
 * pages get no body controls, while the main and glass pages stack buttons downward in 24-pixel
 * steps from the panel top plus 54. playbackY repeats that stacking so the playback rows land just
 * below the last body button, so a change to one must be matched in the other. A picker choice
 * arrives as a single int: shades are encoded below SHADE_BASE by shadeChoice and unpacked by
 * choose.
 */
package com.evmevel.ui;

import com.evmevel.persistence.PanelGlassSettings;
import com.evmevel.persistence.WallSettings;
import com.evmevel.render.TextureLayoutMode;
import com.evmevel.tiles.GlassTextures;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/** Model, layout, and input logic for the porthole dialog. */
public final class PortholeDialog {
    /**
     * Page tab ids, shared by tabs, page and framePage.
     */
    public static final int MAIN = 195;
    public static final int GLASS = 213;
    public static final int INTERIOR = 211;
    public static final int EXTERIOR = 212;
    /**
     * Button ids for the glass page's tint and texture-layout buttons, handled by action.
     */
    public static final int TINT = 113;
    public static final int TEXTURE = 115;
    /**
     * Offset for encoding shade choices: shade s becomes SHADE_BASE - s, so shade 3 becomes -103.
     */
    public static final int SHADE_BASE = -100;
    private PortholeDialog() {
    }

    /**
     * Rejects any shade GlassTextures.valid refuses, so every value this returns decodes back to
     * the same shade through choiceShade.
     */
    public static int shadeChoice(int shade) {
        if (!GlassTextures.valid(shade)) throw new IllegalArgumentException("shade");
        return SHADE_BASE - shade;
    }

    /**
     * Inverse of shadeChoice: -103 decodes to 3. A choice whose decoded shade is not valid yields
     * -1, which choose reads as a material choice.
     */
    public static int choiceShade(int choice) {
        int shade = SHADE_BASE - choice;
        return GlassTextures.valid(shade) ? shade : -1;
    }

    public static boolean page(int id) {
        return id == MAIN || id == GLASS || id == INTERIOR || id == EXTERIOR;
    }

    public static boolean framePage(int id) {
        return id == INTERIOR || id == EXTERIOR;
    }

    private static DialogControl control(int id, int x, int y, int width, int height, String label, boolean tab, boolean enabled) {
        return new DialogControl(id, x, y, width, height, label, tab, enabled);
    }

    /**
     * Top of the texture list, the same row where body places its first button.
     */
    public static int listY(ProgrammableDialogLayout panel) { return panel.top + 54; }
    /**
     * Frame pages without diagonal glass widen the list to the panel width less 24 pixels of
     * margin; every other case keeps the layout's own list width.
     */
    public static int listWidth(ProgrammableDialogLayout panel, boolean frame, boolean diagonalGlass) {
        return frame && !diagonalGlass ? panel.width - 24 : panel.listWidth;
    }

    /**
     * Subtracts a reserved height (84 normally, 110 on frame pages, 88 on diagonal frame pages)
     * and divides by 22-pixel rows, never below 2; a 200-high frame page gives (200 - 110) / 22 =
     * 4 rows.
     */
    public static int listRows(ProgrammableDialogLayout panel, boolean frame, boolean diagonalGlass) {
        int reserve = frame ? diagonalGlass ? 88 : 110 : 84;
        return Math.max(2, (panel.height - reserve) / 22);
    }

    /**
     * Splits the panel width less 22 into four equal slots starting 12 pixels in; a 250-wide panel
     * gives 57-pixel slots holding 55-pixel tabs. The tab of the current page is disabled to mark
     * it.
     */
    public static List<DialogControl> tabs(ProgrammableDialogLayout p, int page) {
        List<DialogControl> rows = new ArrayList<>();
        int width = (p.width - 22) / 4;
        int[] ids = {MAIN, GLASS, INTERIOR, EXTERIOR};
        String[] names = {"Main", "Glass", "Interior", "Exterior"};
        for (int i = 0; i < 4; i++) {
            rows.add(control(ids[i], p.left + 12 + i * width, p.top + 30, width - 2, 18,
                    names[i], true, ids[i] != page));
        }
        return Collections.unmodifiableList(rows);
    }

    /**
     * Square-wall form: not diagonal, facing 2, not inverted.
     */
    public static List<DialogControl> body(ProgrammableDialogLayout p, int page, int mainLayout, WallSettings wall,
                                           PanelGlassSettings glass) {
        return body(p, page, mainLayout, wall, glass, false, 2, false);
    }

    public static List<DialogControl> body(ProgrammableDialogLayout p, int page, int mainLayout, WallSettings wall,
                                           PanelGlassSettings glass, boolean diagonal, int facing,
                                           boolean inverted) {
        if (framePage(page)) return Collections.emptyList();
        List<DialogControl> rows = new ArrayList<>();
        int y = p.top + 54;
        if (page == MAIN) {
            rows.add(control(103, p.controlsX, y, 154, 20,
                    "Texture: " + TextureLayoutMode.label(mainLayout), false, true));
            y += 24;
        }
        rows.add(control(102, p.controlsX, y, 154, 20,
                WallAppearanceDialog.portholeJoinLabel(wall.joinPortholes), false, true));
        y += 24;
        rows.add(control(104, p.controlsX, y, 154, 20,
                WallAppearanceDialog.shapeLabel(wall.portholeShape), false, true));
        y += 24;
        // Diagonal walls insert the geometry controls at the current row offset from the panel top
        // and reserve two rows, 48 pixels, for them.
        if (diagonal) {
            rows.addAll(DiagonalWallDialog.geometryControls(p, new DiagonalWallDialog.Geometry(wall, facing,
                    inverted), y - p.top, true));
            y += 48;
        }
        if (page == GLASS) {
            rows.add(control(TINT, p.controlsX, y, 154, 20,
                    "Tint: " + GlassTextures.tintLabel(glass.tint), false, true));
            y += 24;
            // The texture-layout button appears only when a material is set; choose sets material
            // to -1 when a shade is picked.
            if (glass.material >= 0) rows.add(control(TEXTURE, p.controlsX, y, 154, 20,
                    "Texture: " + TextureLayoutMode.label(glass.textureLayout()), false, true));
        }
        return Collections.unmodifiableList(rows);
    }

    public static int playbackY(PanelGlassSettings glass) {
        return playbackY(glass, false);
    }

    /**
     * Offset from the panel top for the playback rows, matching body's glass page: join at 54,
     * shape at 78, tint at 102 and texture at 126 leave 150 as the next free row, or 126 without
     * the texture button; diagonal geometry pushes both down 48.
     */
    public static int playbackY(PanelGlassSettings glass, boolean diagonal) {
        return (glass.material >= 0 ? 150 : 126) + (diagonal ? 48 : 0);
    }
    public static List<DialogControl> playbackControls(ProgrammableDialogLayout panel, PanelGlassSettings glass,
                                                       boolean diagonal, int mode, int speed,
                                                       Function<String, String> translate) {
        return playbackControls(panel, panel.top + playbackY(glass, diagonal), mode, speed, translate);
    }

    /**
     * Lays out three 52-pixel columns with mode buttons (ids 700-702) on one row and speed buttons
     * (710-712) 24 pixels below. The button matching the current mode or speed index is disabled,
     * and every label passes through translate.
     */
    static List<DialogControl> playbackControls(ProgrammableDialogLayout panel, int y, int mode, int speed, Function<String, String> translate) {
        int width = 52;
        String[] modes = {"off", "static", "animated"};
        String[] speeds = {"slow", "normal", "fast"};
        List<DialogControl> rows = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            int x = panel.controlsX + i * width;
            rows.add(control(700 + i, x, y, width - 2, 18, translate.apply(modes[i]), false, mode != i));
            rows.add(control(710 + i, x, y + 24, width - 2, 18, translate.apply(speeds[i]), false, speed != i));
        }
        return Collections.unmodifiableList(rows);
    }

    /**
     * Tint steps through DialogInput.cycle with a count of 4; texture layout steps with a count of
     * 3 and sets stretch whenever the new layout is not 1. Any other id returns the same instance
     * unchanged.
     */
    public static PanelGlassSettings action(PanelGlassSettings state, int id, int direction) {
        if (id == TINT) {
            return new PanelGlassSettings(state.shade, state.material, state.layout, state.stretch,
                    DialogInput.cycle(state.tint, 4, direction), state.framed, state.textureJoin);
        }
        if (id == TEXTURE) {
            int next = DialogInput.cycle(state.textureLayout(), 3, direction);
            return new PanelGlassSettings(state.shade, state.material, next, next != 1,
                    state.tint, state.framed, state.textureJoin);
        }
        return state;
    }

    /**
     * A decoded shade replaces the shade and sets material to -1; otherwise the shade is kept and
     * the raw choice becomes the material. Layout, stretch, tint, framed and texture join always
     * carry over.
     */
    public static PanelGlassSettings choose(PanelGlassSettings state, int choice) {
        int shade = choiceShade(choice);
        return new PanelGlassSettings(shade >= 0 ? shade : state.shade, shade >= 0 ? -1 : choice,
                state.layout, state.stretch, state.tint, state.framed, state.textureJoin);
    }
}
