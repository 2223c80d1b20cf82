/*
 * Builds the fixed control list for one state of the Programmable Surface page: Inactive/Active
 * tabs above the list, a texture layout button, a Custom button and Done, all placed from a
 * ProgrammableDialogLayout. cycleLayout steps the layout value that controls() turns into the
 * button label.
 */
package com.evmevel.ui;

import com.evmevel.render.TextureLayoutMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/// Pure arrangement model for the Programmable Surface's Active/Inactive page.
public final class SurfaceDialog {
    public static final String TITLE = "Programmable Surface";
    public static final int LAYOUT = 1;
    public static final int DONE = 2;
    public static final int CUSTOM = 3;
    public static final int ACTIVE = 90;
    public static final int INACTIVE = 91;
    public static final DialogStyle.Shell STYLE = DialogStyle.SURFACE;

    public static final class Control extends DialogControl {
        private Control(int id, int x, int y, int width, int height,
                        String label, boolean tab, boolean enabled) {
            super(id, x, y, width, height, label, tab, enabled);
        }
    }

    public static List<Control> controls(ProgrammableDialogLayout panel,
                                         boolean active,
                                         int layout) {
        // A layout that TextureLayoutMode rejects stops the build before any control is made.
        if (!TextureLayoutMode.valid(layout)) {
            throw new IllegalArgumentException("Surface layout");
        }
        List<Control> result = new ArrayList<>();
        // The list width is split into two tabs with a 2-pixel gap. For example, listWidth 100
        // gives tabWidth 51, so each tab is 49 wide and the second starts at listX + 51 and ends
        // at listX + 100.
        int tabWidth = (panel.listWidth + 2) / 2;
        // The tab for the page already showing is disabled, so Inactive is enabled only while
        // active is true.
        result.add(new Control(INACTIVE, panel.listX, panel.top + 30,
                tabWidth - 2, 18, "Inactive", true, active));
        result.add(new Control(ACTIVE, panel.listX + tabWidth, panel.top + 30,
                tabWidth - 2, 18, "Active", true, !active));
        result.add(new Control(LAYOUT, panel.controlsX, panel.top + 30, 154, 20,
                "Texture: " + TextureLayoutMode.label(layout), false, true));
        result.add(new Control(CUSTOM, panel.controlsX, panel.top + 54, 154, 20,
                "Custom...", false, true));
        result.add(new Control(DONE, panel.controlsX, panel.doneY, 154, 20,
                "Done", false, true));
        return Collections.unmodifiableList(result);
    }

    public static int cycleLayout(int layout, int direction) {
        // Steps among three layout values through DialogInput.cycle.
        return DialogInput.cycle(layout, 3, direction);
    }

    private SurfaceDialog() {}
}
