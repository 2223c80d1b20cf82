/*
 * Stores one optional region per cube face, each given by per-axis minimum and size arrays; face()
 * looks up the six-slot array by the integer each EnumFacing maps to.
 */
package com.evmevel.blocks;

import java.util.Arrays;

import net.minecraft.util.EnumFacing;

public final class HousingFaceLayouts {
    /**
     * Every slot is null, so face() returns null for any side.
     */
    public static final HousingFaceLayouts NONE = new HousingFaceLayouts(new Plane[6]);

    private final Plane[] planes;

    public HousingFaceLayouts(Plane[] planes) {
        // Shallow copy, so later edits to the caller's array don't reach this layout.
        this.planes = planes.clone();
    }

    public Plane face(EnumFacing face) {
        return planes[face.func_176745_a()];
    }

    public static final class Plane {
        private final int[] min;
        private final int[] size;

        public Plane(int[] min, int[] size) {
            this.min = min.clone();
            this.size = size.clone();
        }

        public int min(int axis) {
            return min[axis];
        }

        public int size(int axis) {
            return size[axis];
        }

        @Override
        public String toString() {
            return Arrays.toString(min) + Arrays.toString(size);
        }
    }
}
