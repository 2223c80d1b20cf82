/*
 * Maps a screen surface onto a canvas 128 pixels wide whose height follows the surface's aspect
 * ratio, then splits that height into even widget rows. row turns a hit's y fraction into a row,
 * and sliderColumn snaps a hit's x fraction to a four-step slider.
 */
package com.evmevel.cockpit;

/** Splits a screen surface's pixel height into widget rows. */
public final class CockpitScreenLayout {
    public static final int WIDTH = 127 + 1;
    public static final int SLIDER_LEFT = 60, SLIDER_RIGHT = 60 + 60;

    public final int height;
    public final int rows;

    public CockpitScreenLayout(CockpitData.Surface surface, int rows)
    {
        // For example, a v half as long as u gives a height of 64.
        height = Math.max(1, (int) Math.round(128.0 * surface.v.func_72433_c() / surface.u.func_72433_c()));
        this.rows = Math.max(0, Math.min("screen".equals(surface.role) ? 6 : 3, rows));
    }

    public int row(double v)
    {
        // v counts up from the bottom edge while row 0 is at the top: with 4 rows, v 0.9 gives row
        // 0 and v 0.1 gives row 3.
        return rows == 0 ? -1 : Math.max(0, Math.min(rows - 1,
                (int) ((1.0 - v) * rows)));
    }

    public int top(int row)
    {
        return row * height / rows;
    }

    public int bottom(int row)
    {
        return (row + 1) * height / rows;
    }

    public int widgetTop(int row)
    {
        // Centres a 10-pixel span in the row: with height 96 and 4 rows, row 1 spans 24..48 and
        // its widget top is 31.
        return (top(row) + bottom(row) - 10) / 2;
    }

    /** Snaps a horizontal position on the slider rail to one of four steps. */
    public double sliderColumn(double u)
    {
        // The rail runs from pixel 60 to 120; u 0.75 is pixel 96, giving segment 36 × 4 / 60 → 2
        // and a result of 2/3. Points beyond the rail clamp to 0 or 1.
        int segment = Math.max(0, Math.min(3, (int)
                ((u * WIDTH - SLIDER_LEFT) * 4 / (SLIDER_RIGHT - SLIDER_LEFT))));
        return segment / 3.0;
    }
}
