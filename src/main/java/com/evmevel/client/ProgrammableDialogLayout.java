/*
 * Wraps the shared ProgrammableDialogLayout for the given screen size, copying its frame fields so
 * legacy screens can read them directly. It also places rows of 1.12 GuiButtons, side by side and
 * 20 px high, across the 154 px control column at controlsX.
 */
package com.evmevel.client;

import net.minecraft.client.gui.GuiButton;

/**
 * The legacy dialogs' frame: the shared {@link com.evmevel.ui.ProgrammableDialogLayout} for the
 * current screen size, with the 1.12 buttons placed in its 154 px control column.
 */
public final class ProgrammableDialogLayout {
    private static final int COLUMN = 154, GAP = 2;

    private final com.evmevel.ui.ProgrammableDialogLayout shared;
    /**
     * Read-only copies of the shared layout's values, taken once when the object is built.
     */
    public final int width, height, left, top, controlsX, listX, listWidth;

    public ProgrammableDialogLayout(int screenWidth, int screenHeight) {
        shared = new com.evmevel.ui.ProgrammableDialogLayout(screenWidth, screenHeight);
        width = shared.width;
        height = shared.height;
        left = shared.left;
        top = shared.top;
        controlsX = shared.controlsX;
        listX = shared.listX;
        listWidth = shared.listWidth;
    }

    public com.evmevel.ui.ProgrammableDialogLayout shared() {
        return shared;
    }

    public int rows(boolean belowTabs) {
        return shared.rows(belowTabs);
    }

    /** Choice {@code index} of {@code count} side by side across the control column at {@code y}. */
    public GuiButton choice(int id, int index, int count, int y, String label) {
        // The column minus the gaps is split evenly, and the remainder is dropped: count 3 gives
        // (154 - 4) / 3 = 50 px at offsets 0, 52 and 104, while count 5 gives 29 px and leaves 1
        // px unused; a count of 0 divides by zero.
        int buttonWidth = (COLUMN - (count - 1) * GAP) / count;
        return new GuiButton(id, controlsX + index * (buttonWidth + GAP), y, buttonWidth, 20, label);
    }
}
