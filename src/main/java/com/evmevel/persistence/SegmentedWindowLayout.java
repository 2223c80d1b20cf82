/*
 * Assigns each cell of a window grid its column, row and size inside the bounding box of the group
 * it belongs to. derive flood-fills neighbouring joined cells that share the start cell's shape
 * and facing, then stores one layout per cell; unjoined cells get the shared SINGLE.
 */
package com.evmevel.persistence;

/** Position and size of a window part within its joined group. */
public final class SegmentedWindowLayout {
    public static final SegmentedWindowLayout SINGLE =
            new SegmentedWindowLayout(0, 0, 1, 1);
    public final int column, row, width, height;

    /**
     * Width and height must be 1–32 and column and row must fall inside them; otherwise
     * IllegalArgumentException is thrown.
     */
    public SegmentedWindowLayout(int column, int row, int width, int height) {
        if (width < 1 || height < 1 || width > 32 || height > 32
                || column < 0 || column >= width || row < 0 || row >= height) {
            throw new IllegalArgumentException(
                    "Invalid Segmented window layout");
        }
        this.column = column; this.row = row;
        this.width = width; this.height = height;
    }

    /** Grid view read by {@link #derive}. */
    public interface Cells {
        boolean joined(int column, int row);
        int shape(int column, int row);
        int facing(int column, int row);
    }

    /**
     * Output is row-major, so cell (c, r) sits at index r * columns + c. In a 2×2 grid with (0,0),
     * (1,0) and (0,1) joined alike and (1,1) unjoined, the three joined cells get width 2 and
     * height 2 (the box includes the missing corner) and (1,1) gets SINGLE.
     */
    public static SegmentedWindowLayout[] derive(int columns, int rows, Cells cells) {
        if (columns < 1 || columns > 32 || rows < 1 || rows > 32 || cells == null) {
            throw new IllegalArgumentException("Invalid Segmented window grid");
        }
        SegmentedWindowLayout[] out = new SegmentedWindowLayout[columns * rows];
        boolean[] seen = new boolean[out.length];
        // One queue serves every group. Each cell is marked seen before it is enqueued, so it
        // enters once and last never exceeds the grid size.
        int[] queue = new int[out.length];
        for (int start = 0; start < out.length; start++) {
            if (seen[start]) continue;
            int startColumn = start % columns, row = start / columns;
            seen[start] = true;
            if (!cells.joined(startColumn, row)) { out[start] = SINGLE; continue; }
            // Membership is matched against the start cell's shape and facing.
            int shape = cells.shape(startColumn, row), facing = cells.facing(startColumn, row);
            int first = 0, last = 1, left = startColumn, right = startColumn,
                    top = row, bottom = row; queue[0] = start;
            while (first < last) {
                int at = queue[first++], c = at % columns, r = at / columns;
                left = Math.min(left, c); right = Math.max(right, c);
                top = Math.min(top, r); bottom = Math.max(bottom, r);
                // Directions 0 and 1 step the row by +1 and −1; directions 2 and 3 step the column
                // by −1 and +1.
                for (int direction = 0; direction < 4; direction++) {
                    int ec = c + (direction == 2 ? -1 : direction == 3 ? 1 : 0);
                    int er = r + (direction == 0 ? 1 : direction == 1 ? -1 : 0);
                    if (ec < 0 || ec >= columns || er < 0 || er >= rows) continue;
                    int n = er * columns + ec;
                    if (seen[n] || !cells.joined(ec, er) || cells.shape(ec, er) != shape
                            || cells.facing(ec, er) != facing) continue;
                    seen[n] = true; queue[last++] = n;
                }
            }
            // Group members are queue[0..last), placed relative to the box's left and top edges.
            for (int i = 0; i < last; i++) {
                int at = queue[i], c = at % columns, r = at / columns;
                out[at] = new SegmentedWindowLayout(c - left, r - top,
                        right - left + 1, bottom - top + 1);
            }
        }
        return out;
    }

    /**
     * Value equality, so a layout built as (0, 0, 1, 1) equals SINGLE.
     */
    @Override public boolean equals(Object value) {
        if (!(value instanceof SegmentedWindowLayout)) return false;
        SegmentedWindowLayout other = (SegmentedWindowLayout) value;
        return column == other.column && row == other.row
                && width == other.width && height == other.height;
    }

    @Override public int hashCode() {
        return ((column * 31 + row) * 31 + width) * 31 + height;
    }
}
