/*
 * Maps raw grid rectangles to the cells a surface or frame should draw. Columns and rows are
 * mirrored wherever the layout asks for the given family, facing and ceiling mount.
 */
package com.evmevel.neoforge.screen;

import com.evmevel.screen.ScreenFamily;
import com.evmevel.screen.ScreenRenderLayout;

import java.util.Objects;

public record NativeScreenRenderProjection(NativeScreenRenderProjection.Rectangle artwork,
        NativeScreenRenderProjection.Rectangle frame) {
    public static final NativeScreenRenderProjection SINGLE =
        new NativeScreenRenderProjection(Rectangle.SINGLE, Rectangle.SINGLE);

    public NativeScreenRenderProjection {
        Objects.requireNonNull(artwork);
        Objects.requireNonNull(frame);
    }

    /**
     * Facing must be 0 to 5. A mirrored index flips within its span, so column 1 of 4 becomes 2;
     * when nothing changes, the same instance is returned.
     */
    public static Rectangle surfaceRectangle(ScreenFamily family, int facing,
            boolean ceiling, Rectangle raw) {
        if (facing < 0 || facing > 5) throw new IllegalArgumentException("Screen render facing");
        Objects.requireNonNull(raw);
        int column = ScreenRenderLayout.mirrorColumns(family, facing) ? raw.columns - 1 - raw.column
            : raw.column;
        int row = ScreenRenderLayout.mirrorRows(family, facing, ceiling) ? raw.rows - 1 - raw.row
            : raw.row;
        return column == raw.column && row == raw.row ? raw
            : new Rectangle(column, row, raw.columns, raw.rows);
    }

    /**
     * Always mirrors as a wall-mounted SCREEN; chip does not affect the result.
     */
    public static Rectangle frameRectangle(int facing, boolean chip, Rectangle raw) {
        return surfaceRectangle(ScreenFamily.SCREEN, facing, false, raw);
    }

    public record Rectangle(int column, int row, int columns, int rows) {
        public static final Rectangle SINGLE = new Rectangle(0, 0, 1, 1);

        public Rectangle {
            // Computing the product as a long keeps large sizes from overflowing around the
            // 1024-cell limit.
            if (columns < 1 || rows < 1 || (long) columns * rows >= 1024L
                    || column < 0 || column >= columns || row < 0 || row >= rows) {
                throw new IllegalArgumentException("Screen render rectangle");
            }
        }
    }
}
