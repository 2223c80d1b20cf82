package com.evmevel.render;

import java.util.Arrays;

/** Plane of a housing cuboid face, given by its minimum corner and size. */
public class HousingFacePlane {
    private final int[] min;
    private final int[] size;

    /**
     * Both arrays are cloned, so later changes by the caller do not move the plane.
     */
    public HousingFacePlane(int[] min, int[] size) {
        this.min = min.clone();
        this.size = size.clone();
    }

    public final int min(int axis) { return min[axis]; }

    public final int size(int axis) { return size[axis]; }

    @Override
    public String toString() { return Arrays.toString(min) + Arrays.toString(size); }
}
