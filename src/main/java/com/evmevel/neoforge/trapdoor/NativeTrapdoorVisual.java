/*
 * Holds a trapdoor's published appearance: settings, leaf pose, artwork UV bounds, frame join
 * count and open state. The constructor rejects null parts, frameJoins outside 0 to 15, or a
 * settings diagonal flag that differs from the pose's.
 */
package com.evmevel.neoforge.trapdoor;

import com.evmevel.render.TrapdoorLeafPose;

/** Server-published trapdoor appearance and draw geometry. */
public record NativeTrapdoorVisual(
        NativeTrapdoorSettings settings,
        TrapdoorLeafPose pose,
        NativeTrapdoorVisual.ArtworkBounds artwork,
        int frameJoins,
        boolean open) {
    public NativeTrapdoorVisual {
        if (settings == null || pose == null || artwork == null || frameJoins < 0
                || frameJoins > 15 || settings.diagonal() != pose.diagonal)
            throw new IllegalArgumentException("Trapdoor visual publication");
    }

    /** Finite artwork UV bounds, each within 64 of the origin. */
    public record ArtworkBounds(double minU, double minV, double maxU, double maxV) {
        /**
         * Width and height must be positive: minU 0.5 with maxU 0.5 throws, as does any coordinate
         * beyond 64 in magnitude.
         */
        public ArtworkBounds {
            if (!java.lang.Double.isFinite(minU) || !java.lang.Double.isFinite(minV)
                    || !java.lang.Double.isFinite(maxU) || !java.lang.Double.isFinite(maxV)
                    || maxU <= minU || maxV <= minV || Math.abs(minU) > 64.0
                    || Math.abs(minV) > 64.0 || Math.abs(maxU) > 64.0
                    || Math.abs(maxV) > 64.0)
                throw new IllegalArgumentException("Bounded trapdoor artwork group");
        }
    }
}
