/*
 * Builds the four corners of one box face and sends each to a sink callback. Each corner's u and v
 * are two of its own coordinates, so texture placement follows position and is not stretched per
 * face.
 */
package com.evmevel.render;

import com.evmevel.ramp.RampGeometry;

/** Faces of an axis-aligned box, counterclockwise seen from outside, with plain coordinates for u and v. */
public final class CuboidMesh {
    private CuboidMesh() {
    }

    public enum Face { DOWN, UP, NORTH, SOUTH, WEST, EAST }

    @FunctionalInterface
    public interface Sink {
        void vertex(double x, double y, double z, double u, double v);
    }

    /**
     * Emits one face of the box. Side faces run from height bottomY to topY (in either order)
     * instead of the box's own; u is x on up, down, north and south faces and z on west and east
     * faces, v is z on up and down faces and y elsewhere.
     */
    public static void emitFace(RampGeometry.Box box, Face face, double bottomY, double topY, Sink sink) {
        // Sorting lets callers pass the heights in either order; only the four side faces use y0
        // and y1, while up and down use the box's own minY and maxY.
        double y0 = Math.min(bottomY, topY), y1 = Math.max(bottomY, topY);
        double[][] corners;
        switch (face) {
            case DOWN: corners = new double[][] {{box.minX, box.minY, box.minZ}, {box.maxX, box.minY, box.minZ}, {box.maxX, box.minY, box.maxZ}, {box.minX, box.minY, box.maxZ}}; break;
            case UP: corners = new double[][] {{box.minX, box.maxY, box.minZ}, {box.minX, box.maxY, box.maxZ}, {box.maxX, box.maxY, box.maxZ}, {box.maxX, box.maxY, box.minZ}}; break;
            case NORTH: corners = new double[][] {{box.maxX, y0, box.minZ}, {box.minX, y0, box.minZ}, {box.minX, y1, box.minZ}, {box.maxX, y1, box.minZ}}; break;
            case SOUTH: corners = new double[][] {{box.minX, y0, box.maxZ}, {box.maxX, y0, box.maxZ}, {box.maxX, y1, box.maxZ}, {box.minX, y1, box.maxZ}}; break;
            case WEST: corners = new double[][] {{box.minX, y0, box.minZ}, {box.minX, y0, box.maxZ}, {box.minX, y1, box.maxZ}, {box.minX, y1, box.minZ}}; break;
            default: corners = new double[][] {{box.maxX, y0, box.maxZ}, {box.maxX, y0, box.minZ}, {box.maxX, y1, box.minZ}, {box.maxX, y1, box.maxZ}}; break;
        }
        // across picks z for u and flat picks z for v; an EAST corner (maxX, y0, maxZ) gets u =
        // maxZ and v = y0, and an UP corner (minX, maxY, maxZ) gets u = minX and v = maxZ.
        boolean across = face == Face.WEST || face == Face.EAST, flat = face == Face.DOWN || face == Face.UP;
        for (double[] c : corners) {
            // No normalisation is applied, so a box from 0.25 to 0.75 yields u from 0.25 to 0.75
            // in the box's own units.
            sink.vertex(c[0], c[1], c[2], across ? c[2] : c[0], flat ? c[2] : c[1]);
        }
    }
}
