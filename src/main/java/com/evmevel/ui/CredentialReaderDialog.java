/*
 * Computes a centered layout for the credential reader dialog and lists its controls for the
 * current page and settings. Layout derives left, top and field width from the screen size once.
 * controls then assembles two page tabs, the settings for that page and a Done button, each as a
 * 20-high Control. Page 0 shows the redstone transmitter and, unless the vehicle controls it, the
 * behavior button; any other page shows height, tilt and direction only when the catalog is
 * enabled. Static label helpers turn the numeric levels into button text.
 */
package com.evmevel.ui;

import com.evmevel.credentials.CredentialCatalog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CredentialReaderDialog {
    public static final int REDSTONE = 100;
    public static final int SECURITY = 101;
    public static final int TRANSMITTER = 90;
    public static final int BEHAVIOR = 1;
    public static final int DONE = 3;
    public static final int HEIGHT = 4;
    public static final int TILT = 5;
    public static final int DIRECTION = 6;
    public static final int FIELD_X = 12;
    public static final int LEGACY_CHANNEL_Y = 76;
    public static final int LEGACY_CHANNEL_HEIGHT = 18;
    public static final int CREDENTIAL_LABEL_Y = 68;
    public static final int CREDENTIAL_Y = 82;
    public static final int ACCESS_HINT_Y = 144;
    public static final String CREDENTIAL_LABEL = "Accepted credential";
    public static final String ACCESS_HINT = "Vehicle access requires the card to stay inserted.";
    /**
     * Indexed directly by the direction level, so its four entries fix the valid range at 0 to 3.
     */
    private static final String[] DIRECTIONS = {"Forward", "Right", "Backward", "Left"};

    public static final class Layout {
        public final int left;
        public final int top;
        public final int width;
        public final int height = 224;
        public final int fieldWidth;

        public Layout(int screenWidth, int screenHeight) {
            // Caps the width at 308 and keeps 6 px margins on narrower screens: a 250-wide screen
            // gives width 238, left 6 and field width 214.
            this.width = Math.min(308, screenWidth - 12);
            this.left = (screenWidth - this.width) / 2;
            this.top = (screenHeight - this.height) / 2;
            this.fieldWidth = this.width - 24;
        }

        public List<Control> controls(int page, boolean catalogEnabled, boolean vehicleControlled,
                                         int behavior, int heightLevel, int tiltLevel, int direction) {
            List<Control> controls = new ArrayList<>();
            // Each tab is disabled on its own page, and DialogStyle.tabBody draws a disabled tab
            // as selected; page 1 selects Security and page 0 selects Redstone.
            controls.add(new Control(SECURITY, left + FIELD_X, top + 34, 138, "Security",
                    true, page != 1));
            // The width shrinks with the dialog so the tab ends 12 px before the right edge: 154 +
            // (width - 166) = width - 12. At width 308 both terms of the min are 142.
            controls.add(new Control(REDSTONE, left + 154, top + 34, Math.min(142, width - 166),
                    "Redstone", true, page != 0));
            if (page == 0) {
                controls.add(setting(TRANSMITTER, 74, "Redstone Transmitter..."));
                if (!vehicleControlled) {
                    controls.add(setting(BEHAVIOR, 144, CredentialCatalog.behaviorName(behavior)));
                }
            } else if (catalogEnabled) {
                // Splits the row into two buttons with a 4 px gap. At width 308 half is 140, tilt
                // spans 12 to 152, and direction starts at 156 and is 140 wide, ending at width -
                // 12.
                int half = (this.width - 28) / 2;
                controls.add(setting(HEIGHT, 114, heightLabel(heightLevel)));
                controls.add(new Control(TILT, left + FIELD_X, top + 138, half,
                        tiltLabel(tiltLevel), false, true));
                controls.add(new Control(DIRECTION, left + 16 + half, top + 138,
                        this.width - 28 - half, directionLabel(direction), false, true));
            }
            // Done is added on every page, after the page-specific controls.
            controls.add(setting(DONE, 194, "Done"));
            return Collections.unmodifiableList(controls);
        }

        private Control setting(int id, int y, String label) {
            return new Control(id, left + 12, top + y, fieldWidth, label, false, true);
        }
    }

    public static final class Control extends DialogControl {
        private Control(int id, int x, int y, int width, String label, boolean tab,
                        boolean enabled) {
            // Every credential reader control is 20 high; the tab flag selects TAB or BUTTON kind
            // in DialogControl.
            super(id, x, y, width, 20, label, tab, enabled);
        }
    }

    public static String heightLabel(int level) {
        // Each level adds 2 px: level 3 reads "Base height: +6 px", and level 0 reads "Standard".
        return "Base height: " + (level == 0 ? "Standard" : "+" + level * 2 + " px");
    }

    public static String tiltLabel(int level) {
        // Each level is 15 degrees, so level 2 reads "Tilt: 30 deg".
        return "Tilt: " + (level == 0 ? "Flat" : level * 15 + " deg");
    }

    public static String directionLabel(int level) {
        // A level outside 0 to 3 throws ArrayIndexOutOfBoundsException.
        return DIRECTIONS[level];
    }

    private CredentialReaderDialog() {
    }
}
