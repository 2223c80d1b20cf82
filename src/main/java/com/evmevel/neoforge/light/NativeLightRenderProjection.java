package com.evmevel.neoforge.light;

/**
 * Render-only projection for the Light artwork.
 *
 * <p>The face bitmask holds one bit per local face (0..5); the rectangle lies within 0..16 surface
 * coordinates.</p>
 */
public record NativeLightRenderProjection(int visibleFaces, double left, double top,
        double right, double bottom) {
    public static final NativeLightRenderProjection SINGLE =
            new NativeLightRenderProjection(0b111111, 0, 0, 16, 16);

    /**
     * Rejects non-finite, out-of-range or empty rectangles. For example, SINGLE spans the full
     * face, 0..16 by 0..16.
     */
    public NativeLightRenderProjection {
        if ((visibleFaces & ~0b111111) != 0 || !Double.isFinite(left) || !Double.isFinite(top)
                || !Double.isFinite(right) || !Double.isFinite(bottom) || left < 0
                || top < 0 || right > 16 || bottom > 16 || left >= right || top >= bottom) {
            throw new IllegalArgumentException("Invalid Light artwork projection");
        }
    }

    /**
     * A face outside 0..5 throws instead of reading as hidden.
     */
    public boolean visible(int localFace) {
        if (localFace < 0 || localFace > 5) {
            throw new IllegalArgumentException("Light face");
        }
        return (visibleFaces & (1 << localFace)) != 0;
    }
}
