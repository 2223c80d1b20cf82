/*
 * Ray-picks a Screen block along the segment from start to end and returns the nearest hit, tagged
 * with a face index. Diagonal screens are tested against a triangle mesh. One mesh is built per
 * facing, inverted and shallow combination from the shared housing mesh. The optional reader box
 * competes with that mesh by distance. Every other family takes the nearest hit among its
 * collision boxes. Mesh vertices are rotated into world block space for picking, and rotated back
 * when each triangle's normal is turned outward.
 */
package com.evmevel.neoforge.screen;

import com.evmevel.render.DiagonalScreenProfile;
import com.evmevel.render.LegacyBoxTrace;
import com.evmevel.render.ScreenHousingMesh;
import com.evmevel.screen.ScreenFamily;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Exact Diagonal-Screen shell mesh used for picking. */
public final class NativeScreenPicking {
    private NativeScreenPicking() {}

    public static LegacyBoxTrace.Hit trace(ScreenFamily family, ScreenFamily.State state,
            NativeScreenGeometry geometry, Vec3 start, Vec3 end) {
        // Triangle hits are ranked by their fraction along the segment, so among equal fractions
        // the first triangle wins. The face reported is the world axis closest to that triangle's
        // outward normal.
        if (family == ScreenFamily.DIAGONAL) {
            Vec3 direction = end.subtract(start);
            Triangle selected = null;
            double best = Double.POSITIVE_INFINITY;
            // The slot comes from index(), so state.facing must lie in 2..5, the only facings the
            // static block fills.
            for (Triangle triangle : MESHES[index(
                    state.facing, state.inverted, geometry.shallow())]) {
                double distance = triangle.hit(start, direction);
                if (distance < best) {
                    best = distance;
                    selected = triangle;
                }
            }
            LegacyBoxTrace.Hit meshHit = null;
            if (selected != null) {
                // best is a fraction of the segment, not a length: with a 4-block segment and best
                // 0.25, the point lies 1 block from start.
                Vec3 point = start.add(direction.scale(best));
                meshHit = new LegacyBoxTrace.Hit(point.x, point.y, point.z,
                        Direction.getNearest((float) selected.normal.x, (float) selected.normal.y,
                                (float) selected.normal.z).get3DDataValue());
            }
            // The reader box wins only when the mesh was missed or the box is strictly nearer;
            // equal distances keep the mesh hit.
            AABB reader = geometry.readerPick();
            if (reader != null) {
                LegacyBoxTrace.Hit owned = LegacyBoxTrace.clip(reader.minX, reader.minY,
                        reader.minZ, reader.maxX, reader.maxY, reader.maxZ,
                        start.x, start.y, start.z, end.x, end.y, end.z);
                if (owned != null && (meshHit == null
                        || owned.distance(start.x, start.y, start.z)
                        < meshHit.distance(start.x, start.y, start.z))) return owned;
            }
            return meshHit;
        }
        // Each collision box is clipped and the strictly nearest hit is kept, leaving null when no
        // box is crossed.
        LegacyBoxTrace.Hit best = null;
        for (AABB box : geometry.collision()) {
            LegacyBoxTrace.Hit current = LegacyBoxTrace.clip(
                    box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ,
                    start.x, start.y, start.z, end.x, end.y, end.z);
            if (current != null && (best == null
                    || current.distance(start.x, start.y, start.z)
                    < best.distance(start.x, start.y, start.z))) best = current;
        }
        return best;
    }

    /**
     * Sixteen prebuilt meshes, one per slot of index(), each laid out for a unit block whose
     * corner is at the origin.
     */
    private static final Triangle[][] MESHES = new Triangle[16][];
    static {
        for (int facing = 2; facing < 6; facing++) {
            for (int inverted = 0; inverted < 2; inverted++) {
                for (int shallow = 0; shallow < 2; shallow++) {
                    boolean upper = inverted != 0;
                    boolean low = shallow != 0;
                    List<Triangle> triangles = new ArrayList<>();
                    // Housing coordinates are in sixteenths, so dividing by 16 maps 0..16 onto
                    // 0..1 before rotating into the facing.
                    for (ScreenHousingMesh.Face quad
                            : ScreenHousingMesh.diagonal(upper, low).quads) {
                        Vec3[] vertices = new Vec3[4];
                        for (int vertex = 0; vertex < 4; vertex++) {
                            ScreenHousingMesh.Vertex source = quad.vertices[vertex];
                            vertices[vertex] = world(
                                    source.x / 16.0, source.y / 16.0, source.z / 16.0, facing);
                        }
                        // Each quad is split along its 0-2 diagonal into the triangles (0,1,2) and
                        // (0,2,3).
                        triangles.add(new Triangle(
                                vertices[0], vertices[1], vertices[2], facing, upper, low));
                        triangles.add(new Triangle(
                                vertices[0], vertices[2], vertices[3], facing, upper, low));
                    }
                    MESHES[index(facing, upper, low)] = triangles.toArray(Triangle[]::new);
                }
            }
        }
    }

    /**
     * Inverse of world(): it shifts a point to the block centre, undoes the facing's rotation and
     * shifts back. For facing 4, world(x,y,z) gives (z,y,1-x), and local maps that back to
     * (x,y,z). Unlisted facings pass through unchanged.
     */
    private static Vec3 local(Vec3 point, int facing) {
        double x = point.x - 0.5;
        double y = point.y - 0.5;
        double z = point.z - 0.5;
        return switch (facing) {
            case 3 -> new Vec3(0.5 - x, y + 0.5, 0.5 - z);
            case 4 -> new Vec3(0.5 - z, y + 0.5, 0.5 + x);
            case 5 -> new Vec3(0.5 + z, y + 0.5, 0.5 - x);
            default -> point;
        };
    }

    /**
     * Rotates a point of the unrotated mesh about the block's vertical axis. Facing 3 turns it
     * half a turn, facings 4 and 5 turn it a quarter turn in opposite senses, and any other facing
     * leaves it as is.
     */
    private static Vec3 world(double x, double y, double z, int facing) {
        return switch (facing) {
            case 3 -> new Vec3(1.0 - x, y, 1.0 - z);
            case 4 -> new Vec3(z, y, 1.0 - x);
            case 5 -> new Vec3(1.0 - z, y, x);
            default -> new Vec3(x, y, z);
        };
    }

    /**
     * Packs a facing of 2..5 and the two flags into 0..15, with four slots per facing; facing 4,
     * inverted and not shallow gives 2*4+2 = 10.
     */
    private static int index(int facing, boolean inverted, boolean shallow) {
        return (facing - 2) * 4 + (inverted ? 2 : 0) + (shallow ? 1 : 0);
    }

    /**
     * One picking triangle, stored as its first vertex, its two edge vectors and a normal pointing
     * away from the solid profile.
     */
    private static final class Triangle {
        final Vec3 a;
        final Vec3 e1;
        final Vec3 e2;
        final Vec3 normal;

        Triangle(Vec3 a, Vec3 b, Vec3 c, int facing, boolean upper, boolean shallow) {
            this.a = a;
            e1 = b.subtract(a);
            e2 = c.subtract(a);
            // The cross product's direction depends on vertex winding. The centroid is therefore
            // nudged a tiny step along it and tested in local space. If that point lies inside the
            // diagonal profile, the normal faces inward and is flipped.
            Vec3 geometric = e1.cross(e2).normalize();
            Vec3 centre = a.add(b).add(c).scale(1.0 / 3.0);
            Vec3 inward = local(centre.add(geometric.scale(0.00001)), facing);
            normal = DiagonalScreenProfile.contains(inward.x, inward.y, inward.z, upper, shallow)
                    ? geometric.scale(-1.0) : geometric;
        }

        /**
         * Möller-Trumbore intersection against the segment. It returns the fraction along
         * direction where the segment meets the triangle, or positive infinity on a miss.
         */
        double hit(Vec3 start, Vec3 direction) {
            Vec3 product = direction.cross(e2);
            double determinant = e1.dot(product);
            // A near-zero determinant means the segment runs parallel to the triangle's plane.
            if (Math.abs(determinant) < 1.0e-10) return Double.POSITIVE_INFINITY;
            Vec3 offset = start.subtract(a);
            double u = offset.dot(product) / determinant;
            // The barycentric bounds allow a 1e-8 slack so that a segment hitting the shared
            // diagonal of a quad's two triangles is not missed by both.
            if (u < -1.0e-8 || u > 1.00000001) return Double.POSITIVE_INFINITY;
            Vec3 q = offset.cross(e1);
            double v = direction.dot(q) / determinant;
            if (v < -1.0e-8 || u + v > 1.00000001) return Double.POSITIVE_INFINITY;
            double distance = e2.dot(q) / determinant;
            // direction spans the whole segment, so only fractions in 0..1 lie between start and
            // end; hits behind start or past end are rejected.
            return distance >= 0.0 && distance <= 1.0
                    ? distance : Double.POSITIVE_INFINITY;
        }
    }
}
