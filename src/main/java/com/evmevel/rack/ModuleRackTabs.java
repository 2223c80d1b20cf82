/*
 * Computes pixel widths and x offsets for header tabs: tab 0, tab 1, then one tab per module. The
 * width method validates the layout and sizes each tab, and offset adds up the widths of the
 * earlier tabs plus a GAP after each.
 */
package com.evmevel.rack;

/** Header-tab geometry for the left Module tab plus one Nav tab per module. */
public final class ModuleRackTabs {
    public static final int GAP = 4;

    private ModuleRackTabs() {}

    public static int width(int contentWidth, int modules, int tab) {
        if (contentWidth < 260 || modules < 0 || modules > ModuleRackGeometry.SLOTS
                || tab < 0 || tab >= modules + 2) throw new IllegalArgumentException("Rack tab layout");
        // With no modules, two tabs split the width, for example 148 and 148 out of 300; otherwise
        // every tab gets at least 64.
        int tabs = modules + 2, moduleWidth = modules == 0 ? (contentWidth - GAP) / 2
                : Math.max(64, (contentWidth - GAP * (tabs - 1)) / tabs);
        if (tab == 0) return moduleWidth;
        if (modules == 0) return contentWidth - GAP - moduleWidth;
        if (tab == 1) return moduleWidth;
        // Leftover pixels go to the earliest module tabs; for example, width 301 with 2 modules
        // gives 72 for the first two tabs, then a remainder of 145, split as 73 and 72.
        int remaining = contentWidth - GAP * (tabs - 1) - 2 * moduleWidth;
        return remaining / modules + (tab - 2 < remaining % modules ? 1 : 0);
    }

    public static int offset(int contentWidth, int modules, int targetTab) {
        int x = 0;
        // A target of 0 returns 0 without validating the layout.
        for (int tab = 0; tab < targetTab; tab++) x += width(contentWidth, modules, tab) + GAP;
        return x;
    }

    public static String moduleLabel(int synchronizedSlot) {
        if (!ModuleRackGeometry.validSlot(synchronizedSlot))
            throw new IllegalArgumentException("Rack module slot");
        // The label is numbered from 1, so slot 0 shows as Nav1.
        return "Nav" + (synchronizedSlot + 1);
    }
}
