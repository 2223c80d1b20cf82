/*
 * Computes pixel geometry for the synthesis machine screen and builds its tab controls. layout()
 * picks compact and narrow variants from the screen size. Layout then fixes each offset relative
 * to the panel's top-left corner: machine and player slots, preview box, design list bounds and
 * energy bar. controls() takes a Layout and the panel origin and adds the two tabs, then either
 * the Redstone page's channel controls or, on the tower's Production page, the mode button. The
 * label helpers format button and tooltip text.
 */
package com.evmevel.ui;

import java.util.Locale;

/// Pure layout model for the synthesis machine UI.
public final class SynthesisDialog {
    public static final int PRODUCTION = 100;
    public static final int REDSTONE = 101;
    public static final int MODE = 102;
    public static final int ACTIVATION = 10;
    public static final int RECEIVE = 40;
    public static final int RECEIVE_LABEL = 103;
    public static final int REDSTONE_HELP = 104;
    public static final int PAUSE_HELP = 105;
    public static final String CATALOG_CHIP_TOOLTIP =
            "Insert Catalog Chip to load designs";

    /// Block inputs vary by machine. The press consumes Programmable Matter
    /// Ingots, unlike the block-fed tower and gantry.
    public static String inputLabel(String machine) {
        return "assembly_press".equals(machine) ? "Ingot" : "Block";
    }

    public static String inputTooltip(String machine) {
        return "assembly_press".equals(machine)
                ? "Programmable Matter Ingots"
                : "Programmable Matter Blocks";
    }

    /// Machine identifiers, parallel to NAMES.
    public static final String[] DESIGNS = {
            "synthesis_tower", "assembly_press", "enclosed_gantry"
    };
    public static final String[] NAMES = {
            "Synthesis Tower", "Assembly Press", "Enclosed Gantry"
    };
    public static final DialogStyle.Shell STYLE = DialogStyle.SYNTHESIS;

    /**
     * Slots 0 to 6 belong to the machine and player slots start at 7, so 43 = 7 + 27 main
     * inventory slots + 9 hotbar slots.
     */
    public static final int MACHINE_SLOTS = 7;
    public static final int PLAYER_START = 7;
    public static final int SLOT_COUNT = 43;

    public static final class Layout {
        public final boolean compact;
        public final boolean narrow;
        public final int width;
        public final int height;
        public final int machineY;
        public final int topSlotY;
        public final int moduleTop;
        public final int inventoryY;
        public final int hotbarY;
        public final int inventoryX;
        public final int previewLeft;
        public final int previewRight;
        public final int previewTop;
        public final int previewBottom;
        public final int listLeft;
        public final int listRight;
        public final int listTop;
        public final int listBottom;
        public final int rowHeight;
        public final int rfX;
        public final int rfY;
        public final int rfWidth;
        public final int rfHeight;

        public Layout(boolean compact) {
            // With one flag, a compact layout is also narrow.
            this(compact, compact);
        }

        public Layout(boolean compact, boolean narrow) {
            this.compact = compact;
            this.narrow = narrow;
            width = narrow ? 312 : 420;
            height = compact ? 240 : 306;
            // The machine slot row and the top slot row share one y.
            machineY = topSlotY = compact ? 64 : 66;
            moduleTop = compact ? 84 : 100;
            inventoryY = compact ? 162 : 224;
            hotbarY = compact ? 220 : 282;
            previewLeft = narrow ? 126 : 190;
            previewRight = width - 42;
            previewTop = compact ? 96 : 100;
            previewBottom = compact ? 148 : 204;
            int inventoryWidth = 9 * 18;
            // Centers the 162-pixel inventory between previewLeft and width - 12. For example,
            // wide gives (190 + 420 - 12 - 162) / 2 = 218 and narrow gives (126 + 312 - 12 - 162)
            // / 2 = 132.
            inventoryX = (previewLeft + width - 12 - inventoryWidth) / 2;
            listLeft = 12;
            listRight = previewLeft - 12;
            listTop = compact ? 92 : 100;
            listBottom = height - 12;
            rowHeight = compact ? 17 : 24;
            rfX = 138;
            rfY = machineY;
            // The energy bar runs from x 138 to width - 100, which is 182 pixels wide, or 74 when
            // narrow.
            rfWidth = width - 100 - rfX;
            rfHeight = 16;
        }

        public int listHeadingY() {
            return listTop - (compact ? 10 : 12);
        }

        public int visibleRows() {
            // For example, a full layout gives (294 - 100) / 24 = 8 rows and a compact one gives
            // (228 - 92) / 17 = 8. The result never drops below 1.
            return Math.max(1, (listBottom - listTop) / rowHeight);
        }

        public int machineX(int slot) {
            // Slots 0, 1 and 3 sit at fixed left offsets. Slots 2, 4, 5 and 6 are anchored 18
            // pixels apart from the right edge. Any other slot throws.
            switch (slot) {
                case 0:
                    return 58;
                case 1:
                    return 108;
                case 2:
                    return width - 84;
                case 3:
                    return 18;
                case 4:
                    return width - 66;
                case 5:
                    return width - 48;
                case 6:
                    return width - 30;
                default:
                    throw new IllegalArgumentException("Slot");
            }
        }

        public int slotX(int slot) {
            // Player slots take column (slot - 7) % 9 at 18 pixels each. For example, slot 20 is
            // column 4, at inventoryX + 72.
            return slot < MACHINE_SLOTS ? machineX(slot)
                    : inventoryX + ((slot - PLAYER_START) % 9) * 18;
        }

        /// In digitize mode slot 0 moves to the far left and slot 3 to the
        /// second machine position.
        public int slotX(int slot, boolean digitize) {
            if (digitize && slot == 0) {
                return 18;
            }
            return digitize && slot == 3 ? 108 : slotX(slot);
        }

        public int slotY(int slot) {
            // Slots 7 to 33 fill three main inventory rows, for example slot 20 at inventoryY +
            // 18, and slots from 34 on sit on the hotbar row.
            return slot < MACHINE_SLOTS ? machineY : slot < PLAYER_START + 27
                    ? inventoryY + ((slot - PLAYER_START) / 9) * 18 : hotbarY;
        }

        public int progressX() {
            return 84;
        }

        public int progressWidth() {
            return 16;
        }

        public int receiverY() {
            return compact ? 88 : 100;
        }

        public int receiverWidth() {
            return previewRight - listLeft;
        }

        public int tabWidth() {
            // The two tabs share width - 28. For example, at width 420 each is 196 wide: the first
            // spans 12 to 208, and the second starts at 210, leaving a 2-pixel gap and a 14-pixel
            // right margin.
            return (width - 28) / 2;
        }

        public int secondTabX() {
            return 14 + tabWidth();
        }
    }

    public static Layout layout(int screenWidth, int screenHeight) {
        // Screens shorter than 314 get the compact height and screens narrower than 420 get the
        // narrow width. For example, 400 by 300 is both compact and narrow.
        return new Layout(screenHeight < 314, screenWidth < 420);
    }

    /// Energy tooltip; negative values are shown as zero.
    public static String rfTooltip(int energy, int capacity) {
        // Locale.ROOT keeps the comma grouping fixed, so 12500 of 50000 reads "12,500 / 50,000
        // RF".
        return String.format(Locale.ROOT, "%,d / %,d RF",
            Math.max(0, energy), Math.max(0, capacity));
    }

    /// The two tabs, then either the Redstone page's channel field and
    /// activation button or, on the tower, the mode button.
    public static DialogPage controls(Layout layout, int left, int top,
                                      boolean redstone, boolean tower,
                                      boolean digitize, int activation, String channels) {
        DialogPage.Builder page = new DialogPage.Builder();
        // Each tab is enabled only while the other page is showing, so the current page's tab is
        // disabled.
        page.add(PRODUCTION, DialogControl.Kind.TAB, left + 12, top + 32,
            layout.tabWidth(), 20, "Production", redstone);
        page.add(REDSTONE, DialogControl.Kind.TAB, left + layout.secondTabX(),
            top + 32, layout.tabWidth(), 20, "Redstone", !redstone);
        if (redstone) {
            int x = left + layout.listLeft;
            int y = top + layout.receiverY();
            int width = layout.receiverWidth();
            // The field sits 12 pixels below the label, and the activation button 30 below the
            // field's top, which leaves 12 pixels under the 18-pixel field.
            int fieldY = y + 12;
            page.add(RECEIVE_LABEL, DialogControl.Kind.LABEL, x, y, width, 9,
                "Receive channels (blank = local)", true);
            page.add(RECEIVE, DialogControl.Kind.FIELD, x, fieldY,
                width, 18, channels, true);
            page.add(ACTIVATION, DialogControl.Kind.BUTTON, x, fieldY + 30,
                width, 20, activationLabel(activation), true);
            // The two help lines sit at fixed offsets (top + 180 and top + 193) and are added only
            // in the taller non-compact layout.
            if (!layout.compact) {
                page.add(REDSTONE_HELP, DialogControl.Kind.LABEL,
                    x, top + 180, width, 9,
                    "Physical Redstone or any receiving channel.", true);
                page.add(PAUSE_HELP, DialogControl.Kind.LABEL,
                    x, top + 193, width, 9,
                    "A disabled machine keeps its current build.", true);
            }
        } else if (tower) {
            // The mode button is shown only on the tower's Production page and sits in the header
            // row, not in the content area.
            page.add(MODE, DialogControl.Kind.BUTTON, left + 120, top + 3,
                112, 20, modeLabel(digitize), true);
        }
        return page.build();
    }

    public static String activationLabel(int activation) {
        return "Activation: " + RedstoneActivation.label(activation);
    }

    public static String modeLabel(boolean digitize) {
        return "Mode: " + (digitize ? "Digitize" : "Synthesize");
    }

    private SynthesisDialog() {}
}
