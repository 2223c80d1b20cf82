/*
 * Builds a fixed 32-voxel cube model of a framed core once at class load and turns it into shaded,
 * colored quads for rendering. A partial mesh can also be built, printed from the bottom up
 * according to a progress value. The first static block fills VOXELS, the second ranks filled
 * voxels in print order, and FULL then meshes everything. These must run in that textual order,
 * because each reads the previous result. Ids that ImportedCoreMesh reports having are routed to
 * it instead, and partial voxel meshes are kept in a shared, size-bounded, synchronized cache.
 */
package com.evmevel.geometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class CoreMesh {
    /**
     * Mesh coordinates are voxel coordinates divided by GRID, so they span 0 to 1. The center
     * bounds are half-open, covering voxels 10 through 21.
     */
    public static final int GRID = 32, CENTER_MIN = 10, CENTER_MAX = 22;
    public static final float ITEM_GUI_SCALE = 0.54F;
    /**
     * Each code also indexes Palette tones, so the values 0 to 8 must line up with the nine tone
     * entries.
     */
    public static final int EMPTY = 0, FRAME = 1, HIGHLIGHT = 2, SHADOW = 3, CORNER = 4, LEGACY_CORE = 5, CORNER_PANEL = 6, CORNER_RIVET = 7, CORNER_INSET = 8;
    /**
     * Each id is paired with the PRIMARIES entry at the same position.
     */
    public static final List<String> IDS = Collections.unmodifiableList(Arrays.asList("assembly_press", "synthesis_tower", "enclosed_gantry", "longburn_drive", "meridian_core", "paladyne_navigation_computer", "seyr_navigation_computer", "vector_fold_array", "oculus_drive", "standalone_antenna", "standalone_dish"));
    private static final int[] PRIMARIES = {0x52CFDE, 0xA873E4, 0xE9A84A, 0xE9A84A, 0xDEBB53, 0x52CFDE, 0x48ACE2, 0xDEBB53, 0xDEBB53, 0x52CFDE, 0x52CFDE, 0x52CFDE, 0x52CFDE};
    /**
     * Interpolates each 8-bit channel and rounds, so mix(0x000000, 0xFFFFFF, .5) rounds 127.5 up
     * to 0x808080.
     */
    private static int mix(int left, int right, double t) { int r = (int) Math.round(((left >> 16) & 255) * (1 - t) + ((right >> 16) & 255) * t); int g = (int) Math.round(((left >> 8) & 255) * (1 - t) + ((right >> 8) & 255) * t); int b = (int) Math.round((left & 255) * (1 - t) + (right & 255) * t); return (r << 16) | (g << 8) | b; }
    private static int shade(int color, double factor) { return ((int) Math.round(((color >> 16) & 255) * factor) << 16) | ((int) Math.round(((color >> 8) & 255) * factor) << 8) | (int) Math.round((color & 255) * factor); }
    public static final class Palette { public final int primary; private final int[] tones;
        /**
         * Indexed by material code, so LEGACY_CORE (5) is plain white and EMPTY (0) is black,
         * while the rest darken or lighten the primary.
         */
        private Palette(int primary) { this.primary = primary; tones = new int[] {0, shade(primary, .67), mix(primary, 0xFFFFFF, .3), shade(primary, .38), mix(primary, 0xFFFFFF, .28), 0xFFFFFF, shade(primary, .42), mix(primary, 0xFFFFFF, .6), shade(primary, .8)}; } }
    private static final Map<String, Palette> PALETTES = palettes();
    private static Map<String, Palette> palettes() { Map<String, Palette> values = new LinkedHashMap<String, Palette>(); for (int index = 0; index < IDS.size(); index++) values.put(IDS.get(index), new Palette(PRIMARIES[index])); return Collections.unmodifiableMap(values); }

    public static Palette palette(String id) { Palette palette = PALETTES.get(id); if (palette == null) throw new IllegalArgumentException("Unknown Core " + id); return palette; }

    private static final byte[] VOXELS = new byte[GRID * GRID * GRID];

    /**
     * The rgb and fabricationRGB fields are fixed to the assembly_press palette, while the
     * same-named methods recompute the colors for any palette.
     */
    public static final class Face { public final int rgb, material, fabricationRGB; public final boolean textured; public final double nx, ny, nz; private final double[] vertices; private double[] importedUV; private final double shade;
        /**
         * Sets the lighting factor by normal: +y 1, -y .7, +x .8, -x .86, +z .84, -z .94. It reads
         * PALETTES, which must already be initialized.
         */
        private Face(int material, int axis, int sign, double[] vertices) { this.material = material; textured = material == LEGACY_CORE; shade = axis == 1 ? (sign > 0 ? 1 : .7) : (axis == 0 ? (sign > 0 ? .8 : .86) : (sign > 0 ? .84 : .94)); rgb = rgb(PALETTES.get("assembly_press")); fabricationRGB = fabricationRGB(PALETTES.get("assembly_press")); this.vertices = vertices; nx = axis == 0 ? sign : 0; ny = axis == 1 ? sign : 0; nz = axis == 2 ? sign : 0; }
        Face(int axis, int sign, double[] vertices, double[] uvs) { this(LEGACY_CORE, axis, sign, vertices); importedUV = uvs; }
        /**
         * Textured faces return white so the texture shows unchanged, and the others darken their
         * material tone by the lighting factor.
         */
        public int rgb(Palette palette) { return textured ? 0xFFFFFF : shade(palette.tones[material], shade); }
        public int fabricationRGB(Palette palette) { return textured ? shade(0xFFFFFF, shade) : rgb(palette); }
        public double coordinate(int vertex, int axis) { return vertices[vertex * 3 + axis]; }
        /**
         * Without imported UVs, a coordinate is scaled back to voxels and measured from 10 or 22
         * across the 12-voxel center span. For example, a +x vertex at z voxel 16 gives (16 - 10)
         * / 12 = .5.
         */
        public double u(int vertex) { if (importedUV != null) return importedUV[vertex * 2]; if (!textured) return .5; double x = coordinate(vertex, 0) * 32, y = coordinate(vertex, 1) * 32, z = coordinate(vertex, 2) * 32; return (nx < 0 ? 22 - z : nx > 0 ? z - 10 : nz > 0 ? 22 - x : x - 10) / 12; }
        /**
         * Side faces use 22 - y, so v runs downward: the core top at y voxel 22 gives 0 and its
         * bottom at 10 gives 1.
         */
        public double v(int vertex) { if (importedUV != null) return importedUV[vertex * 2 + 1]; if (!textured) return .5; double y = coordinate(vertex, 1) * 32, z = coordinate(vertex, 2) * 32; return (ny > 0 ? z - 10 : ny < 0 ? 22 - z : 22 - y) / 12; } }

    /**
     * With y outermost, index / (GRID * GRID) recovers y, which height relies on.
     */
    private static int index(int x, int y, int z) { return (y * GRID + z) * GRID + x; }
    public static int material(int x, int y, int z) { return x < 0 || y < 0 || z < 0 || x >= GRID || y >= GRID || z >= GRID ? EMPTY : VOXELS[index(x, y, z)]; }
    /**
     * Never overwrites CORNER, so corner cubes placed first survive the beams, crosses and braces
     * drawn after them.
     */
    private static void put(int x, int y, int z, int material) { int voxel = index(x, y, z); if (VOXELS[voxel] != CORNER) VOXELS[voxel] = (byte) material; }
    private static void box(int x0, int y0, int z0, int x1, int y1, int z1, int material) { for (int x = x0; x < x1; x++) for (int y = y0; y < y1; y++) for (int z = z0; z < z1; z++) put(x, y, z, material); }

    static {
        // Bits 0, 1 and 2 of c choose 0 or 26 on x, y and z, which puts a 6-voxel cube at each
        // grid corner.
        for (int c = 0; c < 8; c++) { int x = (c & 1) == 0 ? 0 : 26, y = (c & 2) == 0 ? 0 : 26, z = (c & 4) == 0 ? 0 : 26; box(x, y, z, x + 6, y + 6, z + 6, CORNER); }
        // Builds twelve edge beams running from 6 to 25 between the corner cubes, each with a 3 by
        // 3 cross-section inset two voxels from the surface.
        for (int axis = 0; axis < 3; axis++) for (int a = 0; a < 2; a++) for (int b = 0; b < 2; b++) for (int at = 6; at < 26; at++) for (int u = 0; u < 3; u++) for (int v = 0; v < 3; v++) {
            int[] p = new int[3]; p[axis] = at; p[(axis + 1) % 3] = a == 0 ? 2 + u : 29 - u; p[(axis + 2) % 3] = b == 0 ? 2 + v : 29 - v; put(p[0], p[1], p[2], u == 2 || v == 2 ? HIGHLIGHT : FRAME);
        }
        // Draws an X on each face, two voxels deep: cells on a diagonal (u equal to v or 31 - v)
        // become SHADOW and cells one step off become FRAME. For example, u 10 and v 11 give
        // FRAME.
        for (int axis = 0; axis < 3; axis++) for (int side = 0; side < 2; side++) for (int u = 4; u < 28; u++) for (int v = 4; v < 28; v++) { int distance = Math.min(Math.abs(u - v), Math.abs(u - (31 - v))); if (distance <= 1) for (int depth = 0; depth < 2; depth++) { int[] p = new int[3]; p[axis] = side == 0 ? 2 + depth : 29 - depth; p[(axis + 1) % 3] = u; p[(axis + 2) % 3] = v; put(p[0], p[1], p[2], distance == 0 ? SHADOW : FRAME); } }
        // Four braces run from corners toward the center in nine 2-voxel steps. Their last steps
        // fall inside the center cube and are overwritten by the next line.
        for (int bits : new int[] {0, 3, 5, 6}) for (int step = 0; step <= 8; step++) { int x = (bits & 1) == 0 ? 4 + step : 26 - step, y = (bits & 2) == 0 ? 4 + step : 26 - step, z = (bits & 4) == 0 ? 4 + step : 26 - step; box(x, y, z, x + 2, y + 2, z + 2, FRAME); }
        // Runs after the frame so it replaces any frame voxels inside the center.
        box(CENTER_MIN, CENTER_MIN, CENTER_MIN, CENTER_MAX, CENTER_MAX, CENTER_MAX, LEGACY_CORE);
        for (int x = 0; x < GRID; x++) for (int y = 0; y < GRID; y++) for (int z = 0; z < GRID; z++) if (material(x, y, z) == CORNER) {
            int lx = x >= 26 ? x - 26 : x, ly = y >= 26 ? y - 26 : y, lz = z >= 26 ? z - 26 : z;
            boolean bx = lx == 0 || lx == 5, by = ly == 0 || ly == 5, bz = lz == 0 || lz == 5;
            // Only voxels on exactly one face of their cube, not on an edge, are restyled, so the
            // in-face coordinates u and v lie between 1 and 4. Cells where both are 1 or 4 become
            // rivets, the central 2 by 2 becomes inset, and the rest become panel. For example,
            // local (0, 1, 4) gives u 1 and v 4, a rivet.
            if (((bx ? 1 : 0) + (by ? 1 : 0) + (bz ? 1 : 0)) != 1) continue; int u = bx ? ly : lx, v = bz ? ly : lz; VOXELS[index(x, y, z)] = (byte) (((u == 1 || u == 4) && (v == 1 || v == 4)) ? CORNER_RIVET : (u >= 2 && u <= 3 && v >= 2 && v <= 3 ? CORNER_INSET : CORNER_PANEL));
        }
    }

    public static int color(String id) { return palette(id).primary; }
    public static String legacyTexture(String id) { require(id); if (ImportedCoreMesh.has(id)) return "evmevel:blocks/voxel_cores/" + ImportedCoreData.model(id); String file = id.equals("meridian_core") ? "meridian_drive_core" : id.equals("paladyne_navigation_computer") ? "paladyne_navigation_core" : id.equals("seyr_navigation_computer") ? "seyr_navigation_core" : id + "_core"; return "evmevel:blocks/matter/" + file; }
    private static void require(String id) { if (!IDS.contains(id)) throw new IllegalArgumentException("Unknown Core " + id); }
    public static List<Face> faces(String id) { require(id); return ImportedCoreMesh.has(id) ? ImportedCoreMesh.faces(id, 1.0) : FULL; }

    /**
     * Clamps progress before scaling, so .5 gives 16 layers.
     */
    public static int layers(double progress) { return Math.max(0, Math.min(GRID, (int) Math.floor(Math.max(0, Math.min(1, progress)) * GRID))); }
    public static int voxelCount() { return ORDER.length; }
    public static int printed(double progress) { return Math.max(0, Math.min(ORDER.length, (int) Math.floor(Math.max(0, Math.min(1, progress)) * ORDER.length))); }
    /**
     * Returns the top of the layer holding the last printed voxel: if that voxel has y 5, the
     * result is 6 / 32 = .1875.
     */
    public static double height(double progress) { int count = printed(progress); return count == 0 ? 0 : ((ORDER[count - 1] / (GRID * GRID)) + 1) / (double) GRID; }
    /**
     * LAYER_COUNTS turns a layer count into a prefix length, so the mesh always ends on a whole
     * layer.
     */
    public static List<Face> faces(String id, int layers) { require(id); if (ImportedCoreMesh.has(id)) return faces(id, layers / (double) GRID); if (layers < 0 || layers > GRID) throw new IllegalArgumentException("Core voxel layers"); return prefix(LAYER_COUNTS[layers]); }
    public static List<Face> faces(String id, double progress) { require(id); return ImportedCoreMesh.has(id) ? ImportedCoreMesh.faces(id, progress) : prefix(printed(progress)); }
    public static double height(String id, double progress) { require(id); return ImportedCoreMesh.has(id) ? ImportedCoreMesh.height(id, progress) : height(progress); }

    /**
     * RANK is 0 for empty voxels and 1-based otherwise. LAYER_COUNTS[n] counts the voxels in the
     * lowest n layers.
     */
    private static final int[] RANK = new int[GRID * GRID * GRID], LAYER_COUNTS = new int[GRID + 1], ORDER;
    static {
        // Print order is bottom-up by layer; RANK holds each voxel's 1-based position in that order.
        int count = 0;
        for (byte voxel : VOXELS) if (voxel != EMPTY) count++;
        ORDER = new int[count];
        int printed = 0;
        // Within a layer, x is the outer loop, so a partial layer fills along z one x at a time.
        for (int y = 0; y < GRID; y++) { for (int x = 0; x < GRID; x++) for (int z = 0; z < GRID; z++) if (material(x, y, z) != EMPTY) { int index = index(x, y, z); ORDER[printed] = index; RANK[index] = ++printed; } LAYER_COUNTS[y + 1] = printed; }
    }
    /**
     * Declared after the ranking block, because surface reads RANK.
     */
    private static final List<Face> FULL = Collections.unmodifiableList(surface(ORDER.length));
    // Access-ordered cache of partial meshes, evicted oldest-first within an estimated byte budget.
    private static final LinkedHashMap<Integer, List<Face>> PREFIXES = new LinkedHashMap<Integer, List<Face>>(16, .75f, true);
    private static final long PREFIX_BUDGET = 4L * 1024 * 1024; private static long prefixBytes;
    private static synchronized List<Face> prefix(int count) { if (count == 0) return Collections.emptyList(); if (count == ORDER.length) return FULL;
        List<Face> found = PREFIXES.get(count); if (found != null) return found;
        List<Face> built = Collections.unmodifiableList(surface(count)); long bytes = 64 + (long) built.size() * 192;
        // Evicts from the head, which is the least recently used entry, subtracting the estimate
        // it was charged, until the new mesh fits or the cache is empty.
        while (prefixBytes + bytes > PREFIX_BUDGET && !PREFIXES.isEmpty()) { Iterator<Map.Entry<Integer, List<Face>>> iterator = PREFIXES.entrySet().iterator(); Map.Entry<Integer, List<Face>> old = iterator.next(); prefixBytes -= 64 + (long) old.getValue().size() * 192; iterator.remove(); }
        // A mesh over 21845 faces, since (4194304 - 64) / 192 is 21845, exceeds the whole budget.
        // It is returned uncached, after the loop above has emptied the cache.
        if (bytes <= PREFIX_BUDGET) { PREFIXES.put(count, built); prefixBytes += bytes; } return built; }
    /**
     * A voxel counts as printed only if its rank lies within the first count positions.
     */
    private static int printedMaterial(int x, int y, int z, int count) { if (x < 0 || y < 0 || z < 0 || x >= GRID || y >= GRID || z >= GRID) return EMPTY; int index = index(x, y, z), rank = RANK[index]; return rank > 0 && rank <= count ? VOXELS[index] : EMPTY; }
    // Greedy meshing: exposed cells of equal material in each plane are merged into rectangles.
    private static List<Face> surface(int count) { List<Face> out = new ArrayList<Face>(); int[] mask = new int[GRID * GRID];
        for (int axis = 0; axis < 3; axis++) for (int sign : new int[] {-1, 1}) for (int plane = 0; plane < GRID; plane++) {
            Arrays.fill(mask, EMPTY); int uAxis = (axis + 1) % 3, vAxis = (axis + 2) % 3;
            // Marks cells whose voxel is printed but whose neighbor along the normal is not, so
            // hidden inner faces are dropped while newly exposed tops of a partial print stay.
            for (int u = 0; u < GRID; u++) for (int v = 0; v < GRID; v++) { int x = axis == 0 ? plane : uAxis == 0 ? u : v, y = axis == 1 ? plane : uAxis == 1 ? u : v, z = axis == 2 ? plane : uAxis == 2 ? u : v; int material = printedMaterial(x, y, z, count), neighbor = printedMaterial(x + (axis == 0 ? sign : 0), y + (axis == 1 ? sign : 0), z + (axis == 2 ? sign : 0), count); if (material != EMPTY && neighbor == EMPTY) mask[v * GRID + u] = material; }
            // Grows the width along u while the material matches, then adds rows while the whole
            // width matches. For example, FRAME at u 4 to 6 in two consecutive rows gives width 3
            // and height 2.
            for (int v = 0; v < GRID; v++) for (int u = 0; u < GRID; ) { int material = mask[v * GRID + u]; if (material == EMPTY) { u++; continue; } int width = 1; while (u + width < GRID && mask[v * GRID + u + width] == material) width++; int height = 1; grow: while (v + height < GRID) { for (int x = 0; x < width; x++) if (mask[(v + height) * GRID + u + x] != material) break grow; height++; }
                // Negative faces list their corners in reverse rotation, so the winding flips with
                // the normal.
                double[] vertices = new double[12]; int[][] corners = sign > 0 ? new int[][] {{u, v}, {u + width, v}, {u + width, v + height}, {u, v + height}} : new int[][] {{u, v + height}, {u + width, v + height}, {u + width, v}, {u, v}};
                // A positive face sits at plane + 1, on the far side of its voxel, and a negative
                // face sits at plane.
                for (int corner = 0; corner < 4; corner++) { vertices[corner * 3 + axis] = (plane + (sign > 0 ? 1 : 0)) / (double) GRID; vertices[corner * 3 + uAxis] = corners[corner][0] / (double) GRID; vertices[corner * 3 + vAxis] = corners[corner][1] / (double) GRID; } out.add(new Face(material, axis, sign, vertices));
                // Clearing the merged cells stops a second quad from covering them.
                for (int y = 0; y < height; y++) Arrays.fill(mask, (v + y) * GRID + u, (v + y) * GRID + u + width, EMPTY); u += width; } } return out; }
    private CoreMesh() {}
}
