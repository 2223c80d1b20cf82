/*
 * Layout and formatting helpers for the battery block and fuel tank panel. Layout derives the
 * panel bounds from the view size, then builds the tab, settings and Done buttons for the chosen
 * page. The static helpers format the title, amount and fill percentage, and work out the gauge's
 * filled height from the same value and capacity.
 */
package com.evmevel.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Pure layout and refresh helpers for the buffer-block control panel. */
public final class BufferDialog {
    public static final int GENERAL = 100, REDSTONE = 101, TRANSMITTER = 102;
    public static final int DONE = 0, SHAPE = 1, TEXTURE = 2;
    public static final int MIN_VIEW_WIDTH = 282, MIN_VIEW_HEIGHT = 238;
    public static final int CASING_X = 12, CASING_Y = 56, PICKER_Y = 68;
    public static final int GAUGE_Y = 68, GAUGE_WIDTH = 18;
    public static final int AMOUNT_Y = 68, PERCENT_Y = 90, CONTENTS_Y = 106;
    public static final String CASING = "Casing";
    public static final String BATTERY_CONTENTS = "Green port: RF input\nOrange port: RF output";
    public static final String EMPTY = "Empty", MIXED = "Mixed fluids";

    public static final class Control extends DialogControl {
        /**
         * The constructor is private and fixes the height at 20 px, so only code inside
         * BufferDialog, such as Layout, creates these buttons.
         */
        private Control(int id, int x, int y, int width, String label, boolean tab, boolean enabled) {
            super(id, x, y, width, 20, label, tab, enabled);
        }
    }

    /** Panel bounds for a given view size, and the controls placed within them. */
    public static final class Layout {
        public final int left, top, width, height, settingsX, pickerWidth, pickerRows;
        public final int gaugeHeight, statusX, statusWidth;

        public Layout(int viewWidth, int viewHeight) {
            // The panel is capped at 354 by 238 with an 8 px margin and centred. Its right half,
            // from settingsX, holds the buttons, and the left half holds the picker.
            width = Math.min(354, viewWidth - 16);
            height = Math.min(238, viewHeight - 16);
            left = (viewWidth - width) / 2;
            top = (viewHeight - height) / 2;
            settingsX = width / 2 + 14;
            pickerWidth = width / 2 - 22;
            // Picker rows of 22 px fill the height left after 92 px, with at least one row.
            pickerRows = Math.max(1, (height - 92) / 22);
            // The gauge takes height - 170, clamped to between 18 and 72; the full height of 238
            // gives 68.
            gaugeHeight = Math.max(18, Math.min(72, height - 170));
            statusX = settingsX + 28;
            statusWidth = width - statusX - 12;
        }

        public List<Control> controls(boolean redstone, boolean battery, boolean block, int texture) {
            List<Control> result = new ArrayList<>();
            // Each tab is enabled only while the other page is showing.
            result.add(new Control(GENERAL, left + 12, top + 27, width / 2 - 14, "General", true, redstone));
            result.add(new Control(REDSTONE, left + width / 2 + 2, top + 27, width / 2 - 14, "Redstone", true, !redstone));
            int settingsWidth = width - settingsX - 12;

            if (redstone) {
                result.add(new Control(TRANSMITTER, left + 12, top + 60, width - 24, "Transmitter", false, true));
            } else {
                // A battery has no texture button, so its shape button takes that slot 66 px from
                // the bottom. A tank puts shape 94 px up and texture below it, and Done sits 32 px
                // up on both.
                result.add(new Control(SHAPE, left + settingsX, top + height - (battery ? 66 : 94),
                        settingsWidth, shapeLabel(block), false, true));
                if (!battery) {
                    result.add(new Control(TEXTURE, left + settingsX, top + height - 66,
                            settingsWidth, textureLabel(texture), false, true));
                }
            }
            result.add(new Control(DONE, left + settingsX, top + height - 32, settingsWidth, "Done", false, true));
            // The list is returned unmodifiable so callers cannot add or remove buttons from it.
            return Collections.unmodifiableList(result);
        }
    }

    public static String shapeLabel(boolean block) { return "Shape: " + (block ? "Block" : "Hexagon"); }
    /**
     * Only layout 1 reads as Tile; every other value is shown as Fit.
     */
    public static String textureLabel(int layout) { return "Texture: " + (layout == 1 ? "Tile" : "Fit (Aspect)"); }
    public static String title(boolean battery) { return battery ? "Battery Block" : "Fuel Tank"; }
    public static String amount(int value, int capacity, boolean battery) {
        return value + " / " + capacity + (battery ? " RF" : " mB");
    }
    public static String percent(int value, int capacity) {
        // Locale.ROOT keeps the decimal point as '.', and a capacity of zero or less shows 0.0%.
        // For example, 250 of 1000 gives "25.0% full".
        return String.format(Locale.ROOT, "%.1f%% full", capacity <= 0 ? 0D : 100D * value / capacity);
    }
    public static int filled(int height, int value, int capacity) {
        // The filled height is rounded to whole pixels. Height 68, value 1 and capacity 3 give
        // 22.67, which becomes 23. A capacity of zero or less gives an empty gauge instead of
        // dividing by zero.
        return capacity <= 0 ? 0 : (int) Math.round(height * (double) value / capacity);
    }

    private BufferDialog() {}
}
