/*
 * Builds stair geometry from a grid of columns in the unit cube, each column's top set by height
 * for the chosen Shape. boxes turns columns into collision boxes, solidFace samples those boxes to
 * decide whether a face is fully covered, and mesh emits quads for tops, bottoms and exposed
 * sides. Every point passes through transform; Points, Boxes and Faces let callers supply their
 * own vector, box and quad types.
 */
package com.evmevel.render;

import java.util.ArrayList;
import java.util.List;

public final class StairGeometry {
    public enum Shape { STRAIGHT, INNER_LEFT, INNER_RIGHT, OUTER_LEFT, OUTER_RIGHT }
    public interface Points<P> { P create(double x, double y, double z); double x(P p); double y(P p); double z(P p); }
    public interface Boxes<B> { B create(double x0, double y0, double z0, double x1, double y1, double z1);
        double minX(B b); double minY(B b); double minZ(B b); double maxX(B b); double maxY(B b); double maxZ(B b); }
    public interface Faces<P, Q> { Q create(P a, P b, P c, P d, P ta, P tb, P tc, P td, int normal, int textureNormal); }

    private StairGeometry() {}

    public static <P> P transform(double x, double y, double z, int facing, boolean flipped, int scramble, Points<P> points) {
        // Flipping mirrors y first; scramble 1 maps (y, z) to (z, 1 - y) and scramble 2 to (1 - z,
        // y), quarter turns about x in opposite senses.
        if (flipped) y = 1.0 - y;
        if (scramble == 1) { double oldY = y; y = z; z = 1.0 - oldY; }
        else if (scramble == 2) { double oldY = y; y = 1.0 - z; z = oldY; }
        // Facings 3, 2 and 4 rotate about the vertical axis; 5 and any other code keep the point.
        switch (facing) {
            case 3: return points.create(1.0 - z, y, x);
            case 2: return points.create(z, y, 1.0 - x);
            case 4: return points.create(1.0 - x, y, 1.0 - z);
            default: return points.create(x, y, z);
        }
    }

    public static double height(int x, int z, int slices, Shape shape) {
        // With 4 slices, column x = 0 is 0.25 high. Left shapes add a height falling with z, right
        // shapes one rising with z; inner takes the higher, outer the lower, so INNER_LEFT at x =
        // 0, z = 0 gives max(0.25, 1.0) = 1.0.
        double base = (x + 1.0) / slices;
        if (shape == Shape.STRAIGHT) return base;
        double side = shape == Shape.INNER_LEFT || shape == Shape.OUTER_LEFT ? (slices - z) / (double) slices : (z + 1.0) / slices;
        return shape == Shape.INNER_LEFT || shape == Shape.INNER_RIGHT ? Math.max(base, side) : Math.min(base, side);
    }

    private static int direction(double x, double y, double z) {
        double ax = Math.abs(x), ay = Math.abs(y), az = Math.abs(z);
        // Returns the code of the dominant axis: 0/1 for -y/+y, 2/3 for -z/+z, 4/5 for -x/+x; ties
        // favour y, then x.
        if (ay >= ax && ay >= az) return y > 0 ? 1 : 0;
        if (ax >= az) return x > 0 ? 5 : 4;
        return z > 0 ? 3 : 2;
    }

    public static <P> int unrolledFace(int facing, boolean flipped, int scramble, int globalFace, Points<P> points) {
        if (scramble == 0) return globalFace;
        // Finds the local face centre that the scrambled transform sends toward globalFace and
        // returns where it points unscrambled; a globalFace outside 0..5 matches nothing and
        // throws.
        for (int localFace = 0; localFace < 6; localFace++) {
            double x = 0.5 + (localFace == 4 ? -0.5 : localFace == 5 ? 0.5 : 0.0);
            double y = 0.5 + (localFace == 0 ? -0.5 : localFace == 1 ? 0.5 : 0.0);
            double z = 0.5 + (localFace == 2 ? -0.5 : localFace == 3 ? 0.5 : 0.0);
            P scrambled = transform(x, y, z, facing, flipped, scramble, points);
            if (direction(points.x(scrambled) - 0.5, points.y(scrambled) - 0.5, points.z(scrambled) - 0.5) == globalFace) {
                P geometric = transform(x, y, z, facing, flipped, 0, points);
                return direction(points.x(geometric) - 0.5, points.y(geometric) - 0.5, points.z(geometric) - 0.5);
            }
        }
        throw new IllegalArgumentException("Invalid stair face");
    }

    public static <P, B> List<B> boxes(int facing, boolean flipped, Shape shape, int slices, Points<P> points, Boxes<B> boxes) {
        // slices packs two values: its low five bits divide 16 to give the columns per side, the
        // higher bits the scramble, so 36 means 4 columns with scramble 1; low bits of 0 throw
        // ArithmeticException.
        int divisor = 16 / (slices & 31), scramble = slices >> 5;
        List<B> aabbs = new ArrayList<B>();
        for (int x = 0; x < divisor; x++) for (int z = 0; z < divisor; z++) {
            P a = transform((double) x / divisor, 0, (double) z / divisor, facing, flipped, scramble, points);
            P b = transform((x + 1.0) / divisor, height(x, z, divisor, shape), (z + 1.0) / divisor, facing, flipped, scramble, points);
            // transform can reverse an axis, so each corner pair is re-sorted with min and max.
            aabbs.add(boxes.create(Math.min(points.x(a), points.x(b)), Math.min(points.y(a), points.y(b)), Math.min(points.z(a), points.z(b)),
                Math.max(points.x(a), points.x(b)), Math.max(points.y(a), points.y(b)), Math.max(points.z(a), points.z(b))));
        }
        return aabbs;
    }

    public static <P, B> boolean solidFace(int facing, boolean flipped, Shape shape, int slices, int globalFace, Points<P> points, Boxes<B> boxes) {
        return solidFace(boxes(facing, flipped, shape, slices, points, boxes), globalFace, boxes);
    }

    public static <B> boolean solidFace(List<B> aabbs, int globalFace, Boxes<B> boxes) {
        for (int u = 0; u < 16; u++) for (int v = 0; v < 16; v++) {
            // Samples sit just inside the face plane, near 1 for odd codes and near 0 for even, at
            // cell centres so the strict comparisons never meet a 1/16 box edge.
            double height = (globalFace & 1) == 1 ? 0.999999 : 1e-06;
            // The grid coordinates fill the two axes lying in the face: x and z for y faces, y and
            // z for x faces, x and y for z faces.
            double x = (u + .5) / 16, y1 = (v + .5) / 16, z = globalFace < 2 ? y1 : globalFace >= 4 ? y1 : height, x0 = globalFace >= 4 ? height : x, y0 = globalFace >= 4 ? x : globalFace < 2 ? height : y1;
            boolean hit = false;
            for (B b : aabbs) if (x0 > boxes.minX(b) && x0 < boxes.maxX(b) && y0 > boxes.minY(b) && y0 < boxes.maxY(b) && z > boxes.minZ(b) && z < boxes.maxZ(b)) { hit = true; break; }
            if (!hit) return false;
        }
        return true;
    }

    public static <P, Q> List<Q> mesh(int facing, boolean flipped, Shape shape, int slices, Points<P> points, Faces<P, Q> faces) {
        int divisor = 16 / (slices & 31), scramble = slices >> 5;
        List<Q> quads = new ArrayList<Q>();
        for (int x = 0; x < divisor; x++) for (int z = 0; z < divisor; z++) {
            double u0 = (double) x / divisor, u1 = (x + 1.0) / divisor, v0 = (double) z / divisor, v1 = (z + 1.0) / divisor;
            double y = height(x, z, divisor, shape);
            // Every column gets a top quad at its height and a bottom quad at 0, wound oppositely
            // so their normals point up and down.
            face(quads, facing, flipped, scramble, points, faces, u0,y,v0, u0,y,v1, u1,y,v1, u1,y,v0);
            face(quads, facing, flipped, scramble, points, faces, u0,0,v0, u1,0,v0, u1,0,v1, u0,0,v1);

            // Side quads appear only where a column rises above its neighbour, spanning the gap;
            // grid-edge columns compare against 0, so outer walls are always drawn.
            double left = x == 0 ? 0 : height(x - 1, z, divisor, shape);
            double right = x == divisor - 1 ? 0 : height(x + 1, z, divisor, shape);
            double near = z == 0 ? 0 : height(x, z - 1, divisor, shape);
            double far = z == divisor - 1 ? 0 : height(x, z + 1, divisor, shape);
            if (y > left) face(quads, facing, flipped, scramble, points, faces, u0,y,v0, u0,left,v0, u0,left,v1, u0,y,v1);
            if (y > right) face(quads, facing, flipped, scramble, points, faces, u1,y,v0, u1,y,v1, u1,right,v1, u1,right,v0);
            if (y > near) face(quads, facing, flipped, scramble, points, faces, u0,y,v0, u1,y,v0, u1,near,v0, u0,near,v0);
            if (y > far) face(quads, facing, flipped, scramble, points, faces, u0,y,v1, u0,far,v1, u1,far,v1, u1,y,v1);
        }
        return quads;
    }

    private static <P> int normal(P a, P b, P c, Points<P> points) {
        double ux=points.x(b)-points.x(a), uy=points.y(b)-points.y(a), uz=points.z(b)-points.z(a);
        double vx=points.x(c)-points.x(a), vy=points.y(c)-points.y(a), vz=points.z(c)-points.z(a);
        // Cross product of edges a to b and a to c, reduced to a face code.
        return direction(uy*vz-uz*vy, uz*vx-ux*vz, ux*vy-uy*vx);
    }

    private static <P, Q> void face(List<Q> quads, int facing, boolean flipped, int scramble, Points<P> points, Faces<P, Q> faces, double ax, double ay, double az, double bx, double by, double bz, double cx, double cy, double cz, double dx, double dy, double dz) {
        // ta to td skip the scramble, giving unscrambled positions and their own normal alongside
        // the geometry.
        P a=transform(ax,ay,az,facing,flipped,scramble,points), b=transform(bx,by,bz,facing,flipped,scramble,points), c=transform(cx,cy,cz,facing,flipped,scramble,points), d=transform(dx,dy,dz,facing,flipped,scramble,points);
        P ta=transform(ax,ay,az,facing,flipped,0,points), tb=transform(bx,by,bz,facing,flipped,0,points), tc=transform(cx,cy,cz,facing,flipped,0,points), td=transform(dx,dy,dz,facing,flipped,0,points);
        // The y mirror reverses winding, so swapping b and d in both sets restores each quad's
        // outward normal.
        if (flipped) { P swap=b; b=d; d=swap; swap=tb; tb=td; td=swap; }
        quads.add(faces.create(a,b,c,d,ta,tb,tc,td,normal(a,b,c,points),normal(ta,tb,tc,points)));
    }
}
