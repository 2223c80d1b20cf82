/*
 * Supplies the tabs, the body controls and the click handling for a diagonal glass panel dialog
 * built on ProgrammableDialogLayout. tabs lays four equal-width tabs across the top and disables
 * the selected one. body borrows the first three geometry controls from DiagonalWallDialog, then
 * adds fill, tint and frame rows beneath them, plus a texture row when a material is set. action
 * turns a clicked id into a new PanelGlassSettings: it handles the frame and join toggles here and
 * passes every other id to PortholeDialog.action.
 */
package com.evmevel.ui;

import com.evmevel.persistence.PanelGlassSettings;
import com.evmevel.render.TextureLayoutMode;
import com.evmevel.tiles.GlassTextures;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DiagonalGlassDialog {
    public static final int GLASS = 195;
    public static final int FRONT = 210;
    public static final int INTERIOR = 211;
    public static final int EXTERIOR = 212;
    public static final int FRAME = 3008;
    public static final int JOIN = 116;

    private DiagonalGlassDialog() {
    }

    /**
     * A page belongs to this dialog when it is the glass tab or one of the three frame tabs.
     */
    public static boolean page(int page) { return page == GLASS || framePage(page); }
    public static boolean framePage(int page) { return page >= FRONT && page <= EXTERIOR; }
    /**
     * Control 114 counts as hidden here; action treats it and FRAME alike as the frame toggle.
     */
    public static boolean visible(int id) { return id != 114; }

    public static DialogControl frame(ProgrammableDialogLayout p, boolean framed) {
        return new DialogControl(FRAME, p.controlsX, PortholeDialog.listY(p), 154, 20,
                framed ? "Framed" : "Bare", false, true);
    }

    public static List<DialogControl> tabs(ProgrammableDialogLayout p, int selected) {
        List<DialogControl> controls = new ArrayList<>();
        // Divides the width, less 22 px of margins, into four slots, and makes each tab 2 px
        // narrower than its slot to leave a gap. For example, width 310 gives 72-wide slots and
        // 70-wide tabs.
        int tabWidth = (p.width - 22) / 4;
        int[] ids = {GLASS, FRONT, INTERIOR, EXTERIOR};
        String[] labels = {"Glass", "Front", "Interior", "Exterior"};
        for (int i = 0; i < 4; i++) {
            // The selected tab is built disabled, which DialogStyle draws as the selected tab.
            controls.add(new DialogControl(ids[i], p.left + 12 + i * tabWidth, p.top + 30,
                    tabWidth - 2, 18, labels[i], true, ids[i] != selected));
        }
        return Collections.unmodifiableList(controls);
    }

    public static List<DialogControl> body(ProgrammableDialogLayout p,
                                           DiagonalWallDialog.Geometry geometry,
                                           PanelGlassSettings glass) {
        List<DialogControl> controls = new ArrayList<>();
        // Keeps only the first three geometry controls, size, slope and join at offset 54; the
        // fill toggles are rebuilt below as a two-column row.
        List<DialogControl> raised = DiagonalWallDialog.geometryControls(p, geometry, 54, false);
        for (int i = 0; i < 3; i++) controls.add(raised.get(i));
        // Rows start at top + 126 and step 24. Each row splits 154 into two 76-wide halves with a
        // 2 px gap, from x to x + 76 and from x + 78 to x + 154.
        int x = p.controlsX; int y = p.top + 126; int width = 154;
        // Bit 1 of fill is the inside fill and bit 2 the outside fill, matching the XOR toggles in
        // DiagonalWallDialog.Geometry.action.
        controls.add(new DialogControl(109, x, y, width / 2 - 1, 20,
                "Inside: " + ((geometry.walls.fill & 1) != 0 ? "On" : "Off"), false, true));
        controls.add(new DialogControl(110, x + width / 2 + 1, y, width / 2 - 1, 20,
                "Outside: " + ((geometry.walls.fill & 2) != 0 ? "On" : "Off"), false, true));
        y += 24;
        controls.add(new DialogControl(113, x, y, width / 2 - 1, 20,
                GlassTextures.tintLabel(glass.tint), false, true));
        controls.add(new DialogControl(114, x + width / 2 + 1, y, width / 2 - 1, 20,
                glass.framed ? "Framed" : "Bare", false, true));
        y += 24;
        // The texture row appears only when a material is chosen, meaning a non-negative material.
        if (glass.material >= 0) {
            controls.add(new DialogControl(115, x, y, width / 2 - 1, 20,
                    "Texture: " + TextureLayoutMode.label(glass.textureLayout()), false, true));
            controls.add(new DialogControl(JOIN, x + width / 2 + 1, y, width / 2 - 1, 20,
                    "Join: " + (glass.textureJoin ? "On" : "Off"), false, true));
        }
        return Collections.unmodifiableList(controls);
    }

    public static PanelGlassSettings action(PanelGlassSettings glass, int id, int value) {
        // Both the 114 button and FRAME flip framed, copying every other field into a new settings
        // object.
        if (id == 114 || id == FRAME) return new PanelGlassSettings(glass.shade, glass.material, glass.layout,
                glass.stretch, glass.tint, !glass.framed, glass.textureJoin);
        if (id == JOIN) return new PanelGlassSettings(glass.shade, glass.material,
                glass.layout, glass.stretch, glass.tint, glass.framed, !glass.textureJoin);
        // All other ids are left to PortholeDialog.action.
        return PortholeDialog.action(glass, id, value);
    }
}
