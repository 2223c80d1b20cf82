/*
 * Turns one edge of frame artwork into a 64 by 64 fully opaque strip, with columns running along
 * the edge and rows running inward from it. crop measures the band depth with extent, finds the
 * first strongly opaque layer, and resamples the span between them. It reads every source pixel
 * through pixel, so layer 0 is the outermost row or column.
 */
package com.evmevel.render;

import java.awt.image.BufferedImage;

public final class FrameEdgePixels {

    public static final int TOP = 0;
    public static final int BOTTOM = 1;
    public static final int LEFT = 2;
    public static final int RIGHT = 3;

    private FrameEdgePixels() {}

    /**
     * Returns one past the deepest layer with alpha of at least 32, or 0 if there is none. For TOP
     * and BOTTOM the layers step along x from the first or last column; for LEFT and RIGHT they
     * step along y from the first or last row.
     */
    public static int extent(BufferedImage image, int edge, int width, int height) {
        int samples = edge < LEFT ? height : width;
        int depth = edge < LEFT ? width : height;
        int found = 0;
        // Only the middle half of the edge is scanned, one third of the way in.
        for (int sample = samples / 4; sample < samples - samples / 4; sample++) {
            for (int layer = 0; layer < depth / 3; layer++) {
                int x = edge == TOP ? layer : edge == BOTTOM ? width - 1 - layer : sample;
                int y = edge == LEFT ? layer : edge == RIGHT ? height - 1 - layer : sample;
                if (image.getRGB(x, y) >>> 24 >= 32) found = Math.max(found, layer + 1);
            }
        }
        return found;
    }

    public static BufferedImage crop(BufferedImage source, int edge) {
        int size = source.getWidth();
        int layers = source.getHeight();
        boolean horizontal = edge == LEFT || edge == RIGHT;
        int samples = horizontal ? layers : size;
        int crossLayers = horizontal ? size : layers;
        // The swapped constant makes extent step inward along the same axis that pixel uses for
        // edge; for example, TOP maps to LEFT, which reads rows downward from the top.
        int sampledEdge = edge == TOP ? LEFT : edge == BOTTOM ? RIGHT : edge == LEFT ? TOP : BOTTOM;
        // Depth of the frame band, measured on the perpendicular edge.
        int opaque = Math.max(1, extent(source, sampledEdge, size, layers));

        // visible becomes the shallowest layer with alpha of at least 128 in the middle half,
        // capped at opaque - 1 so the resampled span is never empty.
        int visible = opaque;
        for (int sample = samples / 4; sample < samples - samples / 4; sample++) {
            for (int layer = 0; layer < opaque; layer++) {
                if (pixel(source, edge, sample, layer) >>> 24 >= 128)
                    visible = Math.min(visible, layer);
            }
        }
        visible = Math.min(visible, opaque - 1);

        BufferedImage result = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        for (int sample = 0; sample < 64; sample++) {
            // Maps output columns evenly onto the source edge; for example, with 128 samples,
            // column 10 reads sample 20.
            int source_sample = Math.min(
                    samples - 1,
                    sample * samples / 64);
            // Start from the first nearly opaque pixel along this column, or
            // anywhere along the edge if the column has none.
            int color = 0;
            for (int layer = 0; layer < crossLayers / 3; layer++) {
                int candidate = pixel(source, edge, source_sample, layer);
                if (candidate >>> 24 >= 240) {
                    color = candidate;
                    break;
                }
            }
            if (color == 0) {
                for (int candidate_sample = 0;
                     candidate_sample < samples && color == 0;
                     candidate_sample++) {
                    for (int layer = 0; layer < crossLayers / 3; layer++) {
                        int candidate = pixel(source, edge, candidate_sample, layer);
                        if (candidate >>> 24 >= 240) {
                            color = candidate;
                            break;
                        }
                    }
                }
            }
            if (color == 0)
                throw new IllegalArgumentException("Frame artwork contains no opaque material");
            for (int layer = 0; layer < 64; layer++) {
                // Spreads the 64 rows over layers visible to opaque - 1; for example, visible 2
                // and opaque 10 put row 32 on layer 6.
                int source_layer = Math.min(
                        opaque - 1,
                        visible + layer * (opaque - visible) / 64);
                int candidate = pixel(source, edge, source_sample, source_layer);
                // Pixels below alpha 240 keep the previous row's color, so translucent gaps are
                // filled and every output pixel is forced opaque.
                if (candidate >>> 24 >= 240) color = candidate;
                result.setRGB(sample, layer, color | 0xFF000000);
            }
        }
        return result;
    }

    private static int pixel(BufferedImage image, int edge, int sample, int layer) {
        int width = image.getWidth();
        int height = image.getHeight();
        return edge == TOP ? image.getRGB(sample, layer)
                 : edge == BOTTOM ? image.getRGB(sample, height - 1 - layer)
                 : edge == LEFT ? image.getRGB(layer, sample)
                 : image.getRGB(width - 1 - layer, sample);
    }
}
