/*
 * Maps the eight unit corners of a closed trapdoor onto artwork UVW coordinates. One tile decision
 * per call picks between raw block offsets, coordinates stretched to 0 to 1, and tiled values,
 * based on the layout, the door flag and whether the artwork fits. That decision is returned so
 * the caller can match it.
 */
package com.evmevel.render;

/** Maps closed trapdoor corners to artwork coordinates without building models.*/
public final class TrapdoorArtworkCoordinates {
    private TrapdoorArtworkCoordinates() {
    }

    /** Uses caller-owned unit corners and writes 8 by UVW; returns true when it tiles.*/
    public static boolean write(
            double[][] corners,
            double[][] artworkUv,
            boolean horizontal,
            boolean tall,
            boolean diagonal,
            int position,
            int pixelU,
            int pixelV,
            double minU,
            double minV,
            double maxU,
            double maxV,
            int layout,
            boolean directTile,
            boolean door,
            double tileAspect) {
        // Shifts the artwork bounds into the same pixel-offset space as the corner coordinates
        // built below.
        minU += pixelU;
        minV += pixelV;
        maxU += pixelU;
        maxV += pixelV;
        // A diagonal leaf is longer than its footprint, so V is stretched by sqrt 2 at position 1
        // and by sqrt 1.25 otherwise.
        double diagonalStretch = diagonal
                ? Math.sqrt(position == 1 ? 2.0D : 1.25D)
                : 1.0D;
        boolean tile = TextureLayoutMode.fit(
                layout, maxU - minU, (maxV - minV) * diagonalStretch, tileAspect)
                ? false : true;
        for (int corner = 0; corner < 8; corner++) {
            double west = pixelU + (horizontal
                    ? corners[corner][0] : corners[corner][2]);
            double south = pixelV + (tall
                    ? corners[corner][1]
                    : (horizontal
                    ? corners[corner][2]
                    : corners[corner][0]));
            double u = west - minU;
            double v = tall ? maxV - south : south - minV;
            // Taken when layout is not 2 and the artwork fits or the leaf is a door. Layout 2
            // without tiling drops to the final branch.
            if (layout != 2 && (!tile || door)) {
                if (directTile) {
                    if (door) {
                        v /= 2.0D;
                        // A door under 1.5 units tall uses the upper half of its artwork: v from 0
                        // to 1 is halved and shifted to 0.5 to 1.
                        if (maxV - minV < 1.5D) {
                            v += 0.5D;
                        }
                    }
                } else {
                    u /= maxU - minU;
                    v /= maxV - minV;
                    if (door && maxV - minV < 1.5D) {
                        v = 0.5D + 0.5D * v;
                    }
                }
            } else if (tile) {
                // Tiling works on raw offsets, with the diagonal stretch applied to v before
                // wrapping.
                u = TextureLayoutMode.tileU(u, tileAspect);
                double tiledDiagonalV = TextureLayoutMode.tileV(
                        v * diagonalStretch, tileAspect);
                v = tiledDiagonalV;
            } else {
                u /= maxU - minU;
                v /= maxV - minV;
            }
            artworkUv[corner][0] = u;
            // Tall leaves carry v in the second slot and a depth of 0 or 1, taken from corner bit
            // 4, in the third. Flat leaves swap the two and use bit 2.
            artworkUv[corner][1] = tall
                    ? v : (corner & 2) == 0 ? 0.0D : 1.0D;
            artworkUv[corner][2] = tall
                    ? (corner & 4) == 0 ? 0.0D : 1.0D : v;
        }
        return tile;
    }
}
