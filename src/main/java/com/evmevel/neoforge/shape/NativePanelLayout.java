/*
 * Places a panel in its rectangle by column and row, with the rectangle's size and texture flips;
 * UNIT is a lone one-by-one panel.
 */
package com.evmevel.neoforge.shape;

public record NativePanelLayout(int column, int row, int columns, int rows,
                                boolean flipU, boolean flipV) {
    public static final NativePanelLayout UNIT = new NativePanelLayout(0, 0, 1, 1, false, false);
}
