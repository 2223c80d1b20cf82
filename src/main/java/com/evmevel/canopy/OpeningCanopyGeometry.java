/*
 * Builds opening canopy faces for a given width, depth and angle by running CanopyShapes.opening
 * over shapes taken from CanopyMesh.MODELS and converting each resulting CanopyFace into a
 * CanopyMesh.Face with Vec3d vertices and UV pairs. model performs the opposite conversion to feed
 * CanopyShapes. For widths above 1, the main glass faces also get UVs stretched across their
 * combined extent. Results are cached by width, depth and angle and returned as unmodifiable
 * lists; the public methods are synchronized on the class, which serialises every cache access.
 */
package com.evmevel.canopy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.util.math.Vec3d;

public final class OpeningCanopyGeometry {
    /**
     * Read and written only inside the synchronized faces methods; entries are never removed.
     */
    private static final Map<String, List<CanopyMesh.Face>> CACHE = new HashMap<>();

    /**
     * Shorthand for the depth-2 case.
     */
    public static synchronized List<CanopyMesh.Face> faces(int width, int angle, boolean rear) {
        return faces(width, 2, angle, rear);
    }

    public static synchronized List<CanopyMesh.Face> faces(int width, int depth, int angle, boolean rear) {
        // Width must be 1 to 9 and depth 2 or 3; the angle may reach 3 only at depth 3, otherwise
        // 2.
        if (width < 1 || width > 9 || depth < 2 || depth > 3 || angle < 0 || angle > (depth == 3 ? 3 : 2)) {
            throw new IllegalArgumentException("Invalid opening canopy dimensions");
        }
        String key = width + ":" + depth + ":" + angle;
        List<CanopyMesh.Face> existing = CACHE.get(key);
        if (existing != null) return existing;
        List<CanopyMesh.Face> faces = new ArrayList<>();
        for (CanopyFace face : CanopyShapes.opening(OpeningCanopyGeometry::model, width, depth, angle)) {
            CanopyMesh.Face vanilla = new CanopyMesh.Face();
            vanilla.material = face.material;
            vanilla.baseMaterial = face.baseMaterial;
            vanilla.group = face.group;
            vanilla.doubleSided = face.doubleSided;
            vanilla.vertices = new Vec3d[face.points()];
            vanilla.uv = new double[face.points()][];
            for (int point = 0; point < face.points(); point++) {
                CanopyPoint vertex = face.vertex(point);
                vanilla.vertices[point] = new Vec3d(vertex.x, vertex.y, vertex.z);
                vanilla.uv[point] = new double[] {face.u(point), face.v(point)};
            }
            // Only for depth 3 at angle 2: a glass face whose vertices all share the first
            // vertex's y within 1.0E-6 is flagged sideGlass, which keeps it out of the joined UV
            // stretch.
            if (depth == 3 && angle == 2 && "glass".equals(vanilla.baseMaterial)) {
                double y = vanilla.vertices[0].field_72448_b;
                vanilla.sideGlass = true;
                for (Vec3d vertex : vanilla.vertices) if (Math.abs(vertex.field_72448_b - y) > 1.0E-6) vanilla.sideGlass = false;
            }
            faces.add(vanilla);
        }
        // A single-width canopy has nothing to join.
        if (width > 1) joinMainGlass(faces);
        faces = Collections.unmodifiableList(faces);
        CACHE.put(key, faces);
        return faces;
    }

    /** Gives the main glass faces UVs stretched across their combined extent */
    private static void joinMainGlass(List<CanopyMesh.Face> faces) {
        List<CanopyMesh.Face> glass = new ArrayList<>();
        double left = Double.POSITIVE_INFINITY, right = Double.NEGATIVE_INFINITY;
        double top = Double.POSITIVE_INFINITY, bottom = Double.NEGATIVE_INFINITY;
        for (CanopyMesh.Face face : faces) {
            // As the conversion in model shows, the first, second and third Vec3d fields hold x, y
            // and z.
            if (!face.baseMaterial.equals("glass") || face.sideGlass) continue;
            double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY;
            for (Vec3d vertex : face.vertices) {
                minX = Math.min(minX, vertex.field_72450_a);
                maxX = Math.max(maxX, vertex.field_72450_a);
            }
            // Faces with no extent along x do not join the stretch.
            if (maxX - minX < 1.0E-6) continue;
            glass.add(face);
            left = Math.min(left, minX);
            right = Math.max(right, maxX);
            for (Vec3d vertex : face.vertices) {
                // y plus z acts as one running coordinate along the sloped glass, so top and
                // bottom span it across faces that rise and run back.
                double y = vertex.field_72449_c + vertex.field_72448_b;
                top = Math.min(top, y);
                bottom = Math.max(bottom, y);
            }
        }
        // A degenerate span would divide by zero below, so faces keep their original UVs.
        if (right <= left || bottom <= top) return;
        for (CanopyMesh.Face face : glass) {
            face.joinedStretchUv = new double[face.vertices.length][2];
            for (int point = 0; point < face.vertices.length; point++) {
                Vec3d vertex = face.vertices[point];
                // With left 0 and right 3, a vertex at x 1.5 gets u 0.5; v measures down from the
                // largest y + z, so the topmost point gets 0.
                face.joinedStretchUv[point][0] = (vertex.field_72450_a - left) / (right - left);
                face.joinedStretchUv[point][1] =
                        (bottom - vertex.field_72449_c - vertex.field_72448_b) / (bottom - top);
            }
        }
    }

    /**
     * Converts a stored model back into CanopyFace values for CanopyShapes, copying the vertex
     * coordinates and reusing the stored UV arrays.
     */
    private static List<CanopyFace> model(String id) {
        List<CanopyFace> result = new ArrayList<>();
        for (CanopyMesh.Face face : CanopyMesh.MODELS.get(id)) {
            CanopyPoint[] points = new CanopyPoint[face.vertices.length];
            for (int i = 0; i < points.length; i++) {
                Vec3d vertex = face.vertices[i];
                points[i] = new CanopyPoint(vertex.field_72450_a, vertex.field_72448_b, vertex.field_72449_c);
            }
            result.add(new CanopyFace(points, face.uv, face.material, face.baseMaterial, face.group,
                    face.doubleSided, false, false));
        }
        return result;
    }

    /**
     * Keeps the non-roof faces of the aperture and the roof faces of the roof list, placing the
     * aperture faces first.
     */
    static List<CanopyMesh.Face> withRoof(List<CanopyMesh.Face> aperture,
                                          List<CanopyMesh.Face> roof) {
        List<CanopyMesh.Face> result = new ArrayList<>();
        for (CanopyMesh.Face face : aperture) if (!roof(face)) result.add(face);
        for (CanopyMesh.Face face : roof) if (roof(face)) result.add(face);
        return result;
    }

    private static boolean roof(CanopyMesh.Face face) {
        // A face counts as roof only when every vertex has y of at least 0.875.
        for (Vec3d vertex : face.vertices) if (vertex.field_72448_b < 0.875) return false;
        return true;
    }

    private OpeningCanopyGeometry() {
    }
}
