/*
 * Computes the pixel geometry of a dialog panel centred on the screen. The panel has a list on the
 * left and a control column on the right. Every edge is fixed once in the constructor from the
 * panel size, and the row count is derived from the panel height on request.
 */
package com.evmevel.ui;

/**
 * The shared frame of the programmable block dialogs: a panel centred on the screen, a texture list
 * on the left (rows 22 px high) and a 154 px control column on the right with Done at its foot.
 */
public final class ProgrammableDialogLayout {
    public static final int MAX_WIDTH = 300, MAX_HEIGHT = 220, ROW_HEIGHT = 22;

    public final int width, height, left, top;
    /** Left edge of the 154 px control column, 166 px from the right edge. */
    public final int controlsX;
    /** Top of the Done button, leaving 6 px below its 20 px height. */
    public final int doneY;
    public final int listX, listWidth;

    public ProgrammableDialogLayout(int screenWidth, int screenHeight) {
        // The size is the screen minus 20 px, clamped to 200..300 wide and 150..220 high. On a 180
        // px wide screen the minimum of 200 wins, so the panel overflows and left becomes -10.
        this(screenWidth, screenHeight, Math.max(200, Math.min(MAX_WIDTH, screenWidth - 20)),
                Math.max(150, Math.min(MAX_HEIGHT, screenHeight - 20)));
    }

    /** A dialog of the given size centred on the screen. */
    public ProgrammableDialogLayout(int screenWidth, int screenHeight, int width, int height) {
        this.width = width;
        this.height = height;
        left = (screenWidth - width) / 2;
        top = (screenHeight - height) / 2;
        controlsX = left + width - 166;
        doneY = top + height - 26;
        listX = left + 12;
        // The list stops 19 px short of the control column, leaving room for its scrollbar.
        listWidth = controlsX - listX - 19;
    }

    /** Visible list rows, at least 2; a list below the tab row starts at top + 54, otherwise at top + 30. */
    public int rows(boolean belowTabs) {
        // A further 34 px is subtracted from the height before dividing. At a height of 220 this
        // gives 132 / 22 = 6 rows below the tabs and 156 / 22 = 7 rows otherwise. Integer division
        // drops any partial row.
        return Math.max(2, (height - (belowTabs ? 54 : 30) - 34) / ROW_HEIGHT);
    }
}
