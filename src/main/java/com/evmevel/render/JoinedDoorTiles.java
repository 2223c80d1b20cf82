package com.evmevel.render;

/** Pure geometry for the joined-door renderer. */
public final class JoinedDoorTiles {
    private JoinedDoorTiles() {}

    /** Whether this column shows the right-hand artwork. Column parity continues from the first leaf into the
     *  second. */
    public static boolean rightArtwork(boolean doorTwo, int columns, int column) {
        // + binds tighter than &. With 3 columns, column 0 of door two is right-hand.
        return (column + (doorTwo ? columns : 0) & 1) != 0;
    }

    /** One door span divided equally. */
    public static double span(double min, double max, int columns) {
        // columns must be positive.
        return (max - min) / columns;
    }
}
