/*
 * Builds the control list for a rack dialog that has a housing tab, a redstone tab and one tab for
 * each of the four slots whose kind is 2. Layout sizes and centres the panel from the screen size.
 * Its controls method spreads the tabs across fullWidth with ModuleRackTabs, then adds the
 * settings for the current page and a Done button last. Page 0 is housing, page 1 is redstone, and
 * page 2 + s is the module page of slot s. The remaining constants give ids, y offsets and texts
 * that callers use when drawing.
 */
package com.evmevel.ui;

import com.evmevel.rack.ModuleRackPolicy;
import com.evmevel.rack.ModuleRackTabs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ModuleRackDialog {
    public static final int HOUSING = 100;
    public static final int REDSTONE = 101;
    /**
     * Slot s gets the tab id MODULE + s, so the ids run from 102 to 105 and line up with HOUSING +
     * page for page 2 + s.
     */
    public static final int MODULE = 102, GENERAL_MODULE = 200, REDSTONE_MODULE = 201;
    public static final int EMIT = 0, DONE = 1, ACTIVATION = 2, POWER = 8, TRANSMITTER = 90;
    public static final int FIELD_X = 12, PICKER_Y = 64, CHANNEL_Y = 100, SAMPLE_Y = 138;
    public static final int HOUSING_LABEL_Y = 54;
    public static final int MODULE_LABEL_Y = 84;
    /**
     * MARKER_Y works out to 102 and MARKER_DETAIL_Y to 113, both measured from the panel top.
     */
    public static final int MARKER_Y = PICKER_Y + 38, MARKER_LABEL_X = 36;
    public static final int MARKER_DETAIL_Y = MARKER_Y + 11, MARKER_LABEL_MARGIN = 52;
    public static final int ROUTE_HINT_Y = 180, REDSTONE_HINT_Y = 170;
    public static final String TITLE = "Module Rack";
    public static final String WALL_TEXTURE = "Wall texture";
    public static final String ROUTE_MARKER = "Route marker block";
    public static final String RECEIVE_CHANNELS = "Receive channels";
    public static final String SINGLE_MODULE = "Only one Autonavigation Module per craft.";
    public static final String ROUTE_HINT = "A pulse runs until the next waypoint.";
    public static final class Layout {
        public final int left, top, width, height, fullWidth, pickerRows;
        /**
         * Keeps at least a 6 px margin on each side and caps the panel at 348x250; for example, a
         * 300x200 screen gives width 288, height 188, left 6, top 6, fullWidth 264 and pickerRows
         * max(2, 78 / 22) = 3.
         */
        public Layout(int screenWidth, int screenHeight) {
            width = Math.min(348, screenWidth - 12);
            height = Math.min(250, screenHeight - 12);
            left = (screenWidth - width) / 2;
            top = (screenHeight - height) / 2;
            fullWidth = width - 24;
            pickerRows = Math.max(2, (height - 110) / 22);
        }
        /**
         * Centres a 162 px wide sample area horizontally inside the panel.
         */
        public int sampleX() { return left + (width - 162) / 2; }
        public int markerLabelWidth() { return width - MARKER_LABEL_MARGIN; }
        /**
         * The main tabs come first, so their order and widths depend only on kinds; the
         * page-specific settings follow, and Done is always last. The list cannot be modified by
         * callers.
         */
        public List<Control> controls(int kinds, int page, int modulePage, int activation,
                boolean emit, boolean powerOut) {
            List<Control> result = new ArrayList<Control>();
            int modules = ModuleRackPolicy.autopilots(kinds);
            mainTab(result, HOUSING, modules, 0, page, "Housing");
            mainTab(result, REDSTONE, modules, 1, page, "Redstone");
            // Index 2 is the first free tab position, because the housing and redstone tabs take
            // positions 0 and 1.
            int index = 2;
            for (int s = 0; s < 4; s++) {
                // slot kind 2 holds an autopilot module and gets its own tab
                if (ModuleRackPolicy.slotKind(kinds, s) == 2) {
                    mainTab(result, MODULE + s, modules, index++, page, ModuleRackTabs.moduleLabel(s));
                }
            }
            if (page == 1) {
                result.add(setting(EMIT, PICKER_Y, "Emit Redstone: " + (emit ? "On" : "Off")));
                result.add(setting(TRANSMITTER, 92, "Transmitter..."));
                result.add(setting(POWER, PICKER_Y + 110, "Power Port: " + (powerOut ? "Out" : "In")));
            } else if (page >= 2) {
                // The two sub-tabs are half wide, at left + 12 and left + 16 + half, with a 4 px
                // gap between them; a width of 348 gives half 160, so the second tab ends at left
                // + 336.
                int half = (width - 28) / 2;
                // A sub-tab is disabled while it is the shown module page: General for modulePage
                // 0, Redstone for modulePage 1.
                result.add(new Control(GENERAL_MODULE, left + 12, top + 58, half, "General", true, modulePage != 0));
                result.add(new Control(REDSTONE_MODULE, left + 16 + half, top + 58, half, "Redstone", true, modulePage != 1));
                // The activation setting appears only on the Redstone sub-page of a module.
                if (modulePage == 1) {
                    result.add(setting(ACTIVATION, PICKER_Y + 66, "Activation: "
                            + RedstoneActivation.label(activation)));
                }
            }
            result.add(setting(DONE, height - 30, "Done"));
            return Collections.unmodifiableList(result);
        }

        /**
         * The tab for the current page is disabled because its id equals HOUSING + page. Offset
         * and width both come from ModuleRackTabs for the same module count, so the tabs share
         * fullWidth; every tab sits at top + 32.
         */
        private void mainTab(List<Control> result, int id, int modules, int index, int page,
                String label) {
            int offset = ModuleRackTabs.offset(fullWidth, modules, index);
            int width = ModuleRackTabs.width(fullWidth, modules, index);
            result.add(new Control(id, left + 12 + offset, top + 32, width, label, true, id != HOUSING + page));
        }

        /**
         * Setting rows span fullWidth from left + 12, are always enabled, and take y relative to
         * the panel top.
         */
        private Control setting(int id, int y, String label) {
            return new Control(id, left + 12, top + y, fullWidth, label, false, true);
        }
    }

    /**
     * Every rack control is 20 px tall, and the private constructor leaves Layout as the only
     * builder.
     */
    public static final class Control extends DialogControl {
        private Control(int id, int x, int y, int width, String label, boolean tab, boolean enabled) {
            super(id, x, y, width, 20, label, tab, enabled);
        }
    }

    /**
     * For example, marker "Stone" with metadata 3 gives "Stone : 3".
     */
    public static String markerDetail(String marker, int metadata) { return marker + " : " + metadata; }

    private ModuleRackDialog() {}
}
