/*
 * Lays out a dialog for a redstone transmitter or receiver block, plus a smaller transmitter
 * channel dialog. Layout centres the panel in the viewport once, and controls then builds the
 * control list for the chosen tab. Every Control is 20 pixels high, and because its constructor is
 * private, only WirelessDialog can create one.
 */
package com.evmevel.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class WirelessDialog {
    public static final int GENERAL = 100, REDSTONE = 101;
    public static final int TRANSMITTER = 90;
    public static final int SIGNAL = 1, PORT = 2, ON = 3, OFF = 4, DONE = 5;
    public static final int FIELD_X = 12, CHANNEL_Y = 72, CHANNEL_HEIGHT = 18;
    public static final int RECEIVE_LABEL_Y = 60, ANALOG_HINT_Y = 180;
    public static final String RECEIVE_LABEL = "Receive channels";
    public static final String ANALOG_HINT = "On level follows received signal";
    public static final String ON_PREFIX = "On level: ";
    public static final String OFF_PREFIX = "Off level: ";
    private static final String[] FACES = {"down", "up", "north", "south", "west", "east"};

    public static final class Control extends DialogControl {
        private Control(int id, int x, int y, int width, String label, boolean tab, boolean enabled) {
            super(id, x, y, width, 20, label, tab, enabled);
        }
    }

    public static final class Layout {
        public final boolean transmitter;
        public final int left, top, width, height, fieldWidth;
        public Layout(int viewportWidth, int viewportHeight, boolean transmitter) {
            this.transmitter = transmitter;
            // Example: a 400 by 300 viewport for a receiver gives width 280, height 248, left 60,
            // top 26 and fieldWidth 256; narrow viewports keep 6 pixels on each side.
            width = Math.min(280, viewportWidth - 12);
            height = Math.min(transmitter ? 218 : 248, viewportHeight - 8);
            left = (viewportWidth - width) / 2;
            top = (viewportHeight - height) / 2;
            fieldWidth = width - 24;
        }
        public List<Control> controls(int tab, int face, boolean analog, int onLevel, int offLevel) {
            List<Control> controls = new ArrayList<>();
            // Tab 0 is General; each tab is enabled only when it isn't current.
            controls.add(new Control(GENERAL, left + 12, top + 32, 112, "General", true, tab != 0));
            controls.add(new Control(REDSTONE, left + 128, top + 32, 140, "Redstone", true, tab != 1));
            // Tab 0 shows the port row, and any other tab value shows the Redstone page.
            if (tab == 0) {
                controls.add(control(PORT, 66, (transmitter ? "Input" : "Output") + " port: " + FACES[face], true));
            } else {
                if (transmitter) {
                    controls.add(control(TRANSMITTER, 70, "Redstone Transmitter...", true));
                }
                // The signal row sits at 140 below the Transmitter button for a transmitter, or at
                // 102 for a receiver.
                controls.add(control(SIGNAL, transmitter ? 140 : 102, "Signal: " + (analog ? "Analog" : "Digital"), true));
                if (!transmitter) {
                    // The On level row is disabled in analog mode, which fits ANALOG_HINT saying
                    // the on level follows the received signal.
                    controls.add(control(ON, 128, "On level: " + onLevel, !analog));
                    controls.add(control(OFF, 154, "Off level: " + offLevel, true));
                }
            }
            // Done always sits 30 above the panel bottom, whatever the tab.
            controls.add(control(DONE, height - 30, "Done", true));
            return Collections.unmodifiableList(controls);
        }
        private Control control(int id, int y, String label, boolean enabled) {
            return new Control(id, left + 12, top + y, fieldWidth, label, false, enabled);
        }
    }

    public static final class Item {
        public static final String TITLE = "Transmitter Channels";
        public static final int WIDTH = 280, HEIGHT = 100, FIELD_X = 12, FIELD_Y = 36;
        public static final int FIELD_WIDTH = 256, FIELD_HEIGHT = 18;
        public static Control done(int left, int top, boolean enabled) {
            // Id 1 with a 12-pixel margin: the 256-wide button matches FIELD_WIDTH inside the
            // 280-wide panel.
            return new Control(1, left + 12, top + 66, 256, "Done", false, enabled);
        }
        private Item() {}
    }

    public static String title(boolean transmitter) {
        return transmitter ? "Redstone Transmitter Block" : "Redstone Receiver Block";
    }
    /**
     * The valid face indexes passed to controls run from 0 to faces() - 1.
     */
    public static int faces() { return FACES.length; }
    private WirelessDialog() {}
}
