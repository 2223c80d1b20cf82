/*
 * Lays out a navigation screen's pixel canvas as a header strip, a map area and a bottom grid of
 * buttons. It converts between button indexes, map sample cells, world coordinates and normalized
 * u/v positions. Block sizes become pixels at 256 per block, clamped to 96..65536. Grid resolution
 * follows zoom through stride, and progressive canvases get a finer refined pass. raster bundles
 * the world X and Z sampled per column and row with a terrain step.
 */
package com.evmevel.navigation;

/** Pixel-based navigation form sized to the physical screen assembly. */
public final class NavigationCanvas {
    public static final int PIXELS_PER_BLOCK = 256;
    public static final int HEADER = 20;
    public static final int BUTTON_WIDTH = 24;
    public static final int BUTTON_HEIGHT = 24;
    public static final int MAX_GRID = 500;

    /**
     * Action codes in button order. The last entry exists only on filled canvases, because count
     * drops it otherwise.
     */
    private static final int[] ACTIONS = {1, 2, 3, 4, 5, 6, 8, 7};

    public final int width;
    public final int height;
    public final int mapTop;
    public final int mapBottom;
    public final int columns;
    public final int rows;
    public final int count;
    public final int buttonLeft;
    public final int buttonTop;
    public final boolean progressive;

    public NavigationCanvas(double blockWidth, double blockHeight, boolean panelMode) {
        this(pixels(blockWidth), pixels(blockHeight), panelMode);
    }

    public NavigationCanvas(double blockWidth, double blockHeight, boolean filled, boolean progressive) {
        this(pixels(blockWidth), pixels(blockHeight), filled, progressive);
    }

    public NavigationCanvas(int width, int height, boolean panelMode) {
        // panelMode sets both filled and progressive.
        this(width, height, panelMode, panelMode);
    }

    private NavigationCanvas(int width, int height, boolean filled, boolean progressive) {
        // Bounds matter for int callers, since the double constructors are already clamped by
        // pixels.
        if (width < 96 || width > 65536 || height < 96 || height > 65536) {
            throw new IllegalArgumentException("Navigation canvas bounds");
        }
        this.width = width;
        this.height = height;
        this.progressive = progressive;
        count = filled ? ACTIONS.length : ACTIONS.length - 1;
        // Uses as many columns as fit, at least one. Example: width 96 with count 8 gives 4
        // columns, 2 rows, buttonLeft 0 and buttonTop at height minus 52.
        columns = Math.max(1, Math.min(count, width / BUTTON_WIDTH));
        rows = (count + columns - 1) / columns;
        buttonLeft = (width - columns * BUTTON_WIDTH) / 2;
        buttonTop = height - rows * BUTTON_HEIGHT - 4;
        mapTop = HEADER;
        // Keeps the map 4 px above the buttons but at least 8 px tall; at height 96 with two rows,
        // buttonTop is 44 and mapBottom is 40.
        mapBottom = Math.max(HEADER + 8, buttonTop - 4);
    }

    private static int pixels(double blocks) {
        return Math.max(96, Math.min(65536, (int) Math.round(blocks * PIXELS_PER_BLOCK)));
    }

    /**
     * World units per canvas pixel: the zoom's NavigationMap.SPANS entry divided by 384, so zoom
     * must index SPANS.
     */
    public double scale(int zoom) {
        return NavigationMap.SPANS[zoom] / 384.0;
    }

    public int gridWidth(int zoom) {
        return gridWidth(zoom, false);
    }

    public int gridHeight(int zoom) {
        return gridHeight(zoom, false);
    }

    public int gridWidth(int zoom, boolean refined) {
        return gridSize(width, zoom, refined);
    }

    public int gridHeight(int zoom, boolean refined) {
        return gridSize(mapBottom - mapTop, zoom, refined);
    }

    /**
     * Divides by stride rounding up and caps at MAX_GRID. Progressive canvases use stride 2 at
     * zoom 0 and 1, and refined halves the stride, never below 1. Example: 300 px at zoom 4 gives
     * 75 cells, or 150 when refined.
     */
    private int gridSize(int pixels, int zoom, boolean refined) {
        int stride = stride(zoom);
        if (progressive && zoom <= 1) stride = 2;
        if (refined) stride = Math.max(1, stride / 2);
        return Math.min(MAX_GRID, (pixels + stride - 1) / stride);
    }

    /**
     * True only on progressive canvases where refining actually adds cells in either direction.
     */
    public boolean canRefine(int zoom) {
        return progressive && (gridWidth(zoom, true) > gridWidth(zoom)
                || gridHeight(zoom, true) > gridHeight(zoom));
    }

    public static int stride(int zoom) {
        return zoom <= 1 ? 1 : zoom <= 3 ? 2 : 4;
    }

    public static int terrainStep(int zoom, boolean refined) {
        // Stays 1 up to zoom 3, then doubles per zoom up to 64; zoom 5 gives 8. Refined halves it,
        // never below 1.
        int step = zoom <= 3 ? 1 : 1 << Math.min(6, zoom - 2);
        return refined ? Math.max(1, step / 2) : step;
    }

    public int sampleX(int centerX, int zoom, int column) {
        return sampleX(centerX, zoom, column, gridWidth(zoom));
    }

    public int sampleZ(int centerZ, int zoom, int row) {
        return sampleZ(centerZ, zoom, row, gridHeight(zoom));
    }

    private int sampleX(int centerX, int zoom, int column, int columns) {
        return sample(centerX, column, columns, width, scale(zoom));
    }

    private int sampleZ(int centerZ, int zoom, int row, int rows) {
        return sample(centerZ, row, rows, mapBottom - mapTop, scale(zoom));
    }

    /**
     * Offsets the cell centre from the view middle in pixels, scales it to world units, adds the
     * centre, then rounds and clamps via NavigationMap.bound. Example: 4 cells over 96 px at scale
     * 1 put cell 0 at center minus 36.
     */
    private static int sample(int centerWorld, int cell, int cells, int viewPixels, double scale) {
        return NavigationMap.bound(Math.round(centerWorld
                + ((cell + 0.5) * viewPixels / cells - viewPixels / 2.0) * scale));
    }

    /** Sample coordinates for one viewport state. */
    public RasterGrid raster(int centerX, int centerZ, int zoom, boolean refined) {
        // Grid sizes follow refined here, whereas the public sampleX and sampleZ always use the
        // unrefined size.
        int[] xs = new int[gridWidth(zoom, refined)];
        int[] zs = new int[gridHeight(zoom, refined)];
        for (int i = 0; i < xs.length; i++) {
            xs[i] = sampleX(centerX, zoom, i, xs.length);
        }
        for (int i = 0; i < zs.length; i++) {
            zs[i] = sampleZ(centerZ, zoom, i, zs.length);
        }
        return new RasterGrid(xs, zs, terrainStep(zoom, refined));
    }

    public static final class RasterGrid {
        public final int[] xs;
        public final int[] zs;
        public final int terrainStep;

        private RasterGrid(int[] xs, int[] zs, int terrainStep) {
            this.xs = xs;
            this.zs = zs;
            this.terrainStep = terrainStep;
        }
    }

    /**
     * u and v are fractions of the whole canvas, and buttons are indexed row by row. Returns 0
     * outside the button block or on an empty slot; with 7 buttons in 4 columns, slot 7 is empty.
     */
    public int action(double u, double v) {
        int pixelX = (int) Math.floor(u * width) - buttonLeft;
        int pixelY = (int) Math.floor(v * height) - buttonTop;
        if (pixelX < 0 || pixelX >= columns * BUTTON_WIDTH
                || pixelY < 0 || pixelY >= rows * BUTTON_HEIGHT) {
            return 0;
        }
        int index = pixelY / BUTTON_HEIGHT * columns + pixelX / BUTTON_WIDTH;
        return index < count ? ACTIONS[index] : 0;
    }

    /**
     * No count check is made, so any index from 0 to 7 is accepted.
     */
    public int actionAt(int index) {
        return ACTIONS[index];
    }

    public int buttonX(int index) {
        return buttonLeft + index % columns * BUTTON_WIDTH;
    }

    public int buttonY(int index) {
        return buttonTop + index / columns * BUTTON_HEIGHT;
    }

    /**
     * Returns the button centre as a fraction, or -1 when the action is not within the first count
     * entries, as with action 7 on an unfilled canvas.
     */
    public double buttonU(int action) {
        for (int i = 0; i < count; i++) {
            if (ACTIONS[i] == action) return (buttonX(i) + BUTTON_WIDTH / 2.0) / width;
        }
        return -1.0;
    }

    public double buttonV(int action) {
        for (int i = 0; i < count; i++) {
            if (ACTIONS[i] == action) return (buttonY(i) + BUTTON_HEIGHT / 2.0) / height;
        }
        return -1.0;
    }

    /**
     * Inverts sample, giving 0.5 at the centre. mapV is relative to the map area's height, not the
     * full canvas.
     */
    public double mapU(int centerX, int worldX, int zoom) {
        return 0.5 + ((double) worldX - centerX) / (width * scale(zoom));
    }

    public double mapV(int centerZ, int worldZ, int zoom) {
        return 0.5 + ((double) worldZ - centerZ) / ((mapBottom - mapTop) * scale(zoom));
    }
}
