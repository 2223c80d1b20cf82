/*
 * Turns imported box models into voxel meshes that can be shown partly printed. Each Model
 * rasterises its boxes into a 64-cell-per-side grid, fixes a bottom-up print order and builds
 * greedy-merged exposed faces for any prefix of that order. faces() maps a progress fraction to a
 * prefix length and serves the list from a shared least-recently-used cache kept under an
 * estimated byte budget. Models are cached under the class lock; the prefix cache and its byte
 * counter are guarded by the PREFIXES lock.
 */
package com.evmevel.geometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Prefix-cached face builder for imported cores. */
final class ImportedCoreMesh {
    private static final int GRID = 64;
    /**
     * Models keyed by the name ImportedCoreData resolves, so ids that resolve to the same name
     * share one Model.
     */
    private static final Map<String, Model> MODELS = new HashMap<String, Model>();
    /**
     * The third constructor argument makes iteration follow access order, so the first entry is
     * always the least recently used one; the eviction loop in faces relies on that.
     */
    private static final LinkedHashMap<String, List<CoreMesh.Face>> PREFIXES =
            new LinkedHashMap<String, List<CoreMesh.Face>>(16, 0.75F, true);
    /**
     * Running estimate of the bytes held by PREFIXES, using the same 64 + 256-per-face formula for
     * adding and removing; only touched while holding the PREFIXES lock.
     */
    private static long bytes;
    private static final long BUDGET = 8L * 1024L * 1024L;

    private ImportedCoreMesh() {}

    static boolean has(String id) {
        return ImportedCoreData.model(id) != null;
    }

    static synchronized Model model(String id) {
        String key = ImportedCoreData.model(id);
        Model found = MODELS.get(key);
        if (found == null) { found = new Model(key); MODELS.put(key, found); }
        return found;
    }

    static List<CoreMesh.Face> faces(String id, double progress) {
        Model m = model(id);
        int count = m.printed(progress);
        // The full list is built once per Model and is never cached here; an empty model also
        // returns it, since count and order.length are both 0.
        if (count == m.order.length) return m.full;
        if (count == 0) return Collections.emptyList();
        // One cache slot per model and prefix length, for example "core:250" for the first 250
        // printed cells.
        String key = m.name + ':' + count;
        synchronized (PREFIXES) {
            List<CoreMesh.Face> found = PREFIXES.get(key);
            if (found != null) return found;
            List<CoreMesh.Face> built = Collections.unmodifiableList(m.surface(count));
            // A 100-face list is estimated at 64 + 100 * 256 = 25,664 bytes.
            long size = 64L + (long) built.size() * 256L;
            // Evicts least recently used prefixes until the new list fits under BUDGET.
            while (bytes + size > BUDGET && !PREFIXES.isEmpty()) {
                Iterator<Map.Entry<String, List<CoreMesh.Face>>> it = PREFIXES.entrySet().iterator();
                Map.Entry<String, List<CoreMesh.Face>> old = it.next();
                bytes -= 64L + (long) old.getValue().size() * 256L;
                it.remove();
            }
            // A list whose own estimate exceeds BUDGET is returned but not stored.
            if (size <= BUDGET) { PREFIXES.put(key, built); bytes += size; }
            return built;
        }
    }

    /** Top of the highest layer reached by the printed cells. */
    static double height(String id, double progress) {
        Model m = model(id);
        int count = m.printed(progress);
        // Print order runs layer by layer in y, so the last printed cell is in the highest layer;
        // dividing its index by GRID * GRID yields y. A last cell at y = 10 gives (10 + 1) / 64 ≈
        // 0.172.
        return count == 0 ? 0.0D : (m.order[count - 1] / (GRID * GRID) + 1) / (double) GRID;
    }

    private static int index(int x, int y, int z) {
        // x varies fastest, then z, then y, so index / (GRID * GRID) recovers y.
        return (y * GRID + z) * GRID + x;
    }

    /** Voxel grid and print order of one imported model. */
    static final class Model {
        final String name;
        /**
         * Each box holds min x, y, z and max x, y, z in grid cells, followed from index 6 by four
         * texture coordinates for each of six faces, so addRectangle reads up to index 29.
         */
        final double[][] boxes;
        /**
         * 1-based index of the box that owns each cell, 0 for empty; when boxes overlap, the later
         * box wins.
         */
        final short[] owner = new short[GRID * GRID * GRID];
        /**
         * 1-based print position of each filled cell, 0 for empty; a cell counts as printed for a
         * prefix when its rank is at most the prefix length.
         */
        final int[] rank = new int[owner.length];
        /**
         * Grid indices of the filled cells in print order.
         */
        final int[] order;
        final List<CoreMesh.Face> full;

        Model(String name) {
            this.name = name;
            String[] input = ImportedCoreData.boxes(name);
            boxes = new double[input.length][];
            for (int b = 0; b < input.length; b++) {
                String[] numbers = input[b].split(",");
                double[] box = new double[numbers.length];
                for (int n = 0; n < numbers.length; n++) box[n] = Double.parseDouble(numbers[n]);
                boxes[b] = box;
                // Max bounds are exclusive and truncated to int, and every coordinate must lie
                // within 0..GRID for index() to address the right cell.
                for (int x = (int) box[0]; x < (int) box[3]; x++)
                    for (int y = (int) box[1]; y < (int) box[4]; y++)
                        for (int z = (int) box[2]; z < (int) box[5]; z++)
                            owner[index(x, y, z)] = (short) (b + 1);
            }
            // The filled cells are counted first so order can be sized exactly.
            int total = 0;
            for (short value : owner) if (value != 0) total++;
            order = new int[total];
            int at = 0;
            // Loops y outermost, then x, then z; this print order differs from index()'s memory
            // layout, which puts x fastest.
            for (int y = 0; y < GRID; y++)
                for (int x = 0; x < GRID; x++)
                    for (int z = 0; z < GRID; z++) {
                        int cell = index(x, y, z);
                        // rank is set to the post-incremented position, so the first printed cell
                        // gets rank 1 and 0 stays free to mean empty.
                        if (owner[cell] != 0) { order[at] = cell; rank[cell] = ++at; }
                    }
            full = Collections.unmodifiableList(surface(total));
        }

        int printed(double progress) {
            // Progress is clamped to [0, 1], then floored; with 1000 cells, a progress of 0.2505
            // prints 250.
            return Math.max(0, Math.min(order.length,
                    (int) Math.floor(Math.max(0.0D, Math.min(1.0D, progress)) * order.length)));
        }

        int material(int x, int y, int z, int count) {
            // Cells outside the grid count as empty, so faces on the grid boundary are always
            // exposed.
            if (x < 0 || y < 0 || z < 0 || x >= GRID || y >= GRID || z >= GRID) return 0;
            int at = index(x, y, z);
            return rank[at] > 0 && rank[at] <= count ? owner[at] : 0;
        }

        /** Greedy-merged exposed faces of the first count printed cells. */
        List<CoreMesh.Face> surface(int count) {
            List<CoreMesh.Face> faces = new ArrayList<CoreMesh.Face>();
            // One 2D slice, indexed v * GRID + u, that holds the owning box of each exposed face
            // or 0.
            int[] mask = new int[GRID * GRID];
            for (int axis = 0; axis < 3; axis++) {
                for (int sign : new int[] { -1, 1 }) {
                    for (int plane = 0; plane < GRID; plane++) {
                        Arrays.fill(mask, 0);
                        // u and v are the two axes perpendicular to axis; for axis 0, u runs along
                        // y and v along z.
                        int ua = (axis + 1) % 3, va = (axis + 2) % 3;
                        for (int u = 0; u < GRID; u++)
                            for (int v = 0; v < GRID; v++) {
                                int x = axis == 0 ? plane : ua == 0 ? u : v;
                                int y = axis == 1 ? plane : ua == 1 ? u : v;
                                int z = axis == 2 ? plane : ua == 2 ? u : v;
                                int material = material(x, y, z, count);
                                // A face is exposed when the cell is filled and its neighbour one
                                // step along sign is empty or unprinted.
                                if (material != 0 && material(
                                        x + (axis == 0 ? sign : 0), y + (axis == 1 ? sign : 0),
                                        z + (axis == 2 ? sign : 0), count) == 0) {
                                    // Storing the box index instead of a flag keeps faces of
                                    // different boxes from merging, since each box maps its own
                                    // texture rectangle.
                                    mask[v * GRID + u] = material;
                                }
                            }
                        for (int v = 0; v < GRID; v++) {
                            for (int u = 0; u < GRID;) {
                                int material = mask[v * GRID + u];
                                if (material == 0) { u++; continue; }
                                // Greedy merge: first widen along u over equal materials, then add
                                // whole rows along v while every cell of the row matches.
                                int w = 1;
                                while (u + w < GRID && mask[v * GRID + u + w] == material) w++;
                                int h = 1;
                                grow:
                                while (v + h < GRID) {
                                    for (int q = 0; q < w; q++)
                                        if (mask[(v + h) * GRID + u + q] != material) break grow;
                                    h++;
                                }
                                addRectangle(faces, axis, sign, plane, u, v, w, h, material);
                                // Cleared cells cannot start or join another rectangle; skipping u
                                // by w avoids rescanning them.
                                for (int row = 0; row < h; row++)
                                    Arrays.fill(mask, (v + row) * GRID + u, (v + row) * GRID + u + w, 0);
                                u += w;
                            }
                        }
                    }
                }
            }
            return faces;
        }

        /** Adds one merged rectangle with UVs interpolated from the owning box's face rectangle. */
        private void addRectangle(List<CoreMesh.Face> faces, int axis, int sign, int plane,
                int u, int v, int w, int h, int material) {
            double[] positions = new double[12], uv = new double[8];
            int a = (axis + 1) % 3, b = (axis + 2) % 3;
            // Negative-side faces list their corners in reverse order, so the winding flips with
            // the side.
            int[][] corners = sign > 0
                    ? new int[][] {{ u, v }, { u + w, v }, { u + w, v + h }, { u, v + h }}
                    : new int[][] {{ u, v + h }, { u + w, v + h }, { u + w, v }, { u, v }};
            double[] box = boxes[material - 1];
            // Face slots are 0 and 1 for -x and +x, 2 and 3 for y, 4 and 5 for z, each with four
            // numbers from box index 6.
            int face = axis * 2 + (sign > 0 ? 1 : 0);
            int offset = 6 + face * 4;
            for (int i = 0; i < 4; i++) {
                // Positive-side faces sit on the far boundary of the cell, one grid step past
                // plane.
                positions[i * 3 + axis] = (plane + (sign > 0 ? 1 : 0)) / (double) GRID;
                positions[i * 3 + a] = corners[i][0] / (double) GRID;
                positions[i * 3 + b] = corners[i][1] / (double) GRID;
                // Grid units are recovered so the corners can be placed as fractions of the owning
                // box's extent.
                double x = positions[i * 3] * GRID, y = positions[i * 3 + 1] * GRID, z = positions[i * 3 + 2] * GRID;
                double tu, tv;
                // UVs come from the whole box rather than the cell, so merged rectangles and
                // separate rectangles of one box join seamlessly. A y-face corner at x = 4 on a
                // box spanning x 0..16 gives tu = 0.25; with a texture span of 0..16 that yields u
                // = 4 / 16 = 0.25.
                if (axis == 0) {
                    tu = sign < 0 ? (z - box[2]) / (box[5] - box[2]) : (box[5] - z) / (box[5] - box[2]);
                } else if (axis == 2) {
                    tu = sign < 0 ? (box[3] - x) / (box[3] - box[0]) : (x - box[0]) / (box[3] - box[0]);
                } else {
                    tu = (x - box[0]) / (box[3] - box[0]);
                }
                if (axis == 1) {
                    tv = sign < 0 ? (box[5] - z) / (box[5] - box[2]) : (z - box[2]) / (box[5] - box[2]);
                } else {
                    // Side faces map the box's top y to the first v coordinate of the rectangle.
                    tv = (box[4] - y) / (box[4] - box[1]);
                }
                uv[i * 2] = (box[offset] + (box[offset + 2] - box[offset]) * tu) / 16.0D;
                uv[i * 2 + 1] = (box[offset + 1]
                        + (box[offset + 3] - box[offset + 1]) * tv) / 16.0D;
            }
            faces.add(new CoreMesh.Face(axis, sign, positions, uv));
        }
    }
}
