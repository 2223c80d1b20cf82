/*
 * Holds control ids, label text and value stepping for a wall appearance dialog. Shapes and
 * junctions are indexes into fixed name arrays, and the next* helpers hand the option count and
 * button to DialogInput.cycle to get the following index.
 */
package com.evmevel.ui;

public final class WallAppearanceDialog {
    public static final int JOIN_PORTHOLES = 102, SHAPE = 104, SIZE = 105;
    public static final int FILL_INSIDE = 109, FILL_OUTSIDE = 110, SLOPE = 111, JOIN = 112;
    private static final String[] SHAPES = {"Hexagon", "Octagon", "Square", "Round"};
    private static final String[] JOINS = {"Auto", "Straight", "Front-left L", "Front-right L",
            "Back-left L", "Back-right L", "Front-left T", "Front-right T", "Back-left T",
            "Back-right T", "Left cross", "Right cross"};
    private WallAppearanceDialog() {}
    public static String portholeJoinLabel(boolean join) {
        return "Join: " + (join ? "On" : "Off");
    }
    public static String shapeLabel(int shape) { return "Shape: " + SHAPES[shape]; }
    public static String joinLabel(int join) { return "Junction: " + JOINS[join]; }
    /**
     * When half is set it wins over full.
     */
    public static String sizeLabel(boolean half, boolean full) {
        return half ? "Size: Wide / half height" : "Size: " + (full ? "Full width / height" : "Tall / half width");
    }
    public static int nextShape(int shape, int button) { return DialogInput.cycle(shape, SHAPES.length, button); }
    public static int nextJoin(int join, int button) { return DialogInput.cycle(join, JOINS.length, button); }
    /**
     * Size has three states, matching the three texts that sizeLabel can produce.
     */
    public static int nextSize(int size, int button) { return DialogInput.cycle(size, 3, button); }
}
