/*
 * Picks the face list used to draw a canopy tile and adds extra geometry to the visor models. init
 * must run first. It appends steel rails along the top glass edges of the four visor models,
 * stores them back in CanopyMesh.MODELS, and keeps a copy of the 2x1 visor shifted half a block.
 * Regular glass tiles get a 1x1 model chosen by side mask, merged under a lock with a roof model
 * when only some sides are roofed.
 */
package com.evmevel.canopy;

import com.evmevel.tiles.TileEntityCanopy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.util.math.Vec3d;

/** Kind-specific canopy geometry rules. */
public final class CanopyVariants {
    private static List<CanopyMesh.Face> centeredVisor;
    /**
     * Merged glass meshes keyed by mask | roof << 4, guarded by locking the map itself.
     */
    private static final Map<Integer, List<CanopyMesh.Face>> GLASS_ROOFS = new HashMap<>();
    public static boolean visor(String kind) {
        return kind.equals("space_visor_2x1") || kind.equals("space_visor_3x1")
                || kind.equals("space_visor_5x1") || kind.equals("space_visor_5x1_double_height");
    }
    public static boolean centered(String kind) {
        return LargeCanopySettings.supports(kind) || visor(kind);
    }
    public static List<CanopyMesh.Face> faces(TileEntityCanopy tile, List<CanopyMesh.Face> original) {
        if (tile.block().kind.equals("regular_canopy_glass")) return fixedGlassFaces(tile.mask(), tile.roofMask());
        return faces(tile.centeredPlacement, tile.block().kind, original);
    }
    public static List<CanopyMesh.Face> fixedGlassFaces(int mask, int roof) {
        // Only the low four mask bits count, and roof is limited to sides that are present, so
        // mask 0x13 with roof 0x5 becomes mask 3 and roof 1.
        mask &= 15; roof &= mask;
        List<CanopyMesh.Face> original = CanopyMesh.MODELS.get(String.format(Locale.ROOT, "regular_1x1_%02x", mask));
        // When every present side is roofed, the base model is already right and is returned
        // without caching.
        if (mask == roof) return original;
        // Both parts fit in four bits, so no two pairs collide: mask 3 with roof 1 gives key 0x13.
        int key = mask | (roof << 4);
        synchronized (GLASS_ROOFS) {
            List<CanopyMesh.Face> cached = GLASS_ROOFS.get(key);
            if (cached == null) {
                cached = Collections.unmodifiableList(OpeningCanopyGeometry.withRoof(original,
                        CanopyMesh.MODELS.get(String.format(Locale.ROOT, "regular_1x1_%02x", roof))));
                GLASS_ROOFS.put(key, cached);
            }
            return cached;
        }
    }
    public static List<CanopyMesh.Face> faces(boolean centered, String kind,
                                               List<CanopyMesh.Face> original) {
        // Only the 2x1 visor has a centered variant, and centeredVisor stays null until init runs.
        return centered && kind.equals("space_visor_2x1") ? centeredVisor : original;
    }

    /**
     * Call this once. Glass faces stay in the stored lists, so a second call would append another
     * set of rails.
     */
    public static void init() {
        for (String id : new String[]{"space_visor_2x1", "space_visor_3x1",
                "space_visor_5x1", "space_visor_5x1_double_height"}) {
            List<CanopyMesh.Face> faces = new ArrayList<>(CanopyMesh.MODELS.get(id));
            double width = CanopyMesh.DIMENSIONS.get(id)[0];
            // Reads the stored list while appending to the copy, so added rails are never
            // revisited.
            for (CanopyMesh.Face glass : CanopyMesh.MODELS.get(id)) {
                if (!glass.baseMaterial.equals("glass")) continue;
                double top = 0.0;
                for (Vec3d v : glass.vertices) top = Math.max(top, v.field_72448_b);
                // Only glass whose highest point reaches the model's full height, within 1e-8,
                // gets a rail, and only when exactly two vertices lie on that top edge.
                if (Math.abs(top - CanopyMesh.DIMENSIONS.get(id)[2]) > 1.0E-8) continue;
                List<Vec3d> edge = new ArrayList<>();
                for (Vec3d v : glass.vertices)
                    if (Math.abs(v.field_72448_b - top) < 1.0E-8) edge.add(v);
                if (edge.size() == 2) rail(faces, edge.get(0), edge.get(1), width);
            }
            CanopyMesh.MODELS.put(id, Collections.unmodifiableList(faces));
        }
        // Built after the rails are added, so the centered copy has them too.
        centeredVisor = shift(CanopyMesh.MODELS.get("space_visor_2x1"), 0.5, 0.0);
    }

    private static CanopyMesh.Face copy(CanopyMesh.Face source) {
        CanopyMesh.Face face = new CanopyMesh.Face();
        face.material = source.material; face.baseMaterial = source.baseMaterial;
        face.group = source.group; face.doubleSided = source.doubleSided; face.uv = source.uv;
        return face;
    }

    private static List<CanopyMesh.Face> shift(List<CanopyMesh.Face> source, double x, double z) {
        List<CanopyMesh.Face> result = new ArrayList<>();
        for (CanopyMesh.Face original : source) {
            CanopyMesh.Face face = copy(original);
            face.vertices = new Vec3d[original.vertices.length];
            for (int i = 0; i < face.vertices.length; i++)
                face.vertices[i] = original.vertices[i].func_72441_c(x, 0.0, z);
            result.add(face);
        }
        return Collections.unmodifiableList(result);
    }

    private static void rail(List<CanopyMesh.Face> result, Vec3d a, Vec3d b, double width) {
        Vec3d direction = b.func_178788_d(a);
        double length = Math.hypot(direction.field_72450_a, direction.field_72449_c);
        // A vertical edge gives no horizontal direction to offset from, so it gets no rail.
        if (length < 1.0E-8) return;
        // The horizontal normal is scaled to 1/32, making the rail 1/16 thick. For example, an
        // edge running 2 along +x gives nx 0 and nz 1/32.
        double nx = -direction.field_72449_c / length / 32.0, nz = direction.field_72450_a / length / 32.0;
        Vec3d[] v = new Vec3d[8]; int i = 0;
        // Corner index is y*4 + end*2 + side. y 0 lies 1/16 below the edge, end picks a or b, and
        // side picks the normal's sign. x is clamped to [0, width] and z to [0, 1].
        for (int y = 0; y < 2; y++) {
            for (int end = 0; end < 2; end++) {
                for (int side = 0; side < 2; side++) {
                    Vec3d p = end == 0 ? a : b; double sign = side == 0 ? -1.0 : 1.0;
                    v[i++] = new Vec3d(Math.max(0.0, Math.min(width, p.field_72450_a + sign * nx)),
                            p.field_72448_b - (y == 0 ? 0.0625 : 0.0),
                            Math.max(0.0, Math.min(1.0, p.field_72449_c + sign * nz)));
                }
            }
        }
        // Bottom, top, a end, b end and the two long sides.
        int[][] faces = {{0, 2, 3, 1}, {4, 5, 7, 6}, {0, 1, 5, 4}, {2, 6, 7, 3}, {0, 4, 6, 2}, {1, 3, 7, 5}};
        for (int[] f : faces) {
            CanopyMesh.Face face = new CanopyMesh.Face();
            face.vertices = new Vec3d[4];
            for (int j = 0; j < 4; j++) face.vertices[j] = v[f[j]];
            face.uv = new double[][]{{0, 0}, {1, 0}, {1, 1}, {0, 1}};
            face.material = "canopy_canopy_steel"; face.baseMaterial = "steel";
            face.group = "top_border"; face.doubleSided = true; result.add(face);
        }
    }
    private CanopyVariants() {}
}
