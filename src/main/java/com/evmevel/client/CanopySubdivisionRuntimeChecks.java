/*
 * Rebuilds the expected collision boxes for posed canopy meshes independently and compares them
 * with the boxes CanopyMesh produces. The cases cover a long canopy at three poses and two
 * facings, a front window at two hinge settings, and an angled model in each facing of
 * EnumFacing.field_176754_o. Each face is split into a triangle fan, and each triangle is halved
 * along its edges for three levels, or until flat, giving one padded box per leaf. Window faces
 * also get small boxes along their edges. Plain results must match in order; window results must
 * list surface boxes first in order, then the edge boxes in any order. Static counters feed the
 * summary line.
 */
package com.evmevel.client;

import com.evmevel.canopy.CanopyMesh;
import com.evmevel.canopy.CanopyPose;
import com.evmevel.canopy.LargeCanopyGeometry;
import com.evmevel.canopy.LargeCanopySettings;
import com.evmevel.canopy.OpeningCanopyGeometry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;

/** Compares canopy collision boxes against a reference triangle subdivision. */
final class CanopySubdivisionRuntimeChecks {
    /**
     * The counters are never reset, so repeated calls to run keep adding to them.
     */
    private static int cases;
    private static long boxes;

    static void run() {
        LargeCanopySettings longSettings = new LargeCanopySettings();
        longSettings.motion = 1; longSettings.angle = 2;
        // Three poses times two facings give six long-canopy cases.
        for (double pose : new double[] {0, 0.375, 1})
            for (EnumFacing face : new EnumFacing[] {EnumFacing.NORTH, EnumFacing.WEST})
                check(OpeningCanopyGeometry.faces(3, 3, 2, false), "long_canopy", 3, longSettings,
                        pose, face, new BlockPos(-149, 69, 53), false);

        LargeCanopySettings front = new LargeCanopySettings();
        front.depth = 24; front.scale = 50; front.openable = true;
        for (int hinge : new int[] {0, 2}) {
            front.hinge = hinge;
            check(LargeCanopyGeometry.faces(5, front, true), "large_front_canopy_glass", 5, front,
                    0.375, EnumFacing.SOUTH, new BlockPos(-152, 85, 166), true);
        }

        for (EnumFacing face : EnumFacing.field_176754_o) {
            check(CanopyMesh.MODELS.get("angled_front_1x2"), "angled_front_1x2", 1,
                    new LargeCanopySettings(), 0, face, new BlockPos(1024, 71, -1024), false);
        }
        System.out.println("[evmevel][reprolab] canopy-subdivision-equivalence PASS cases="
                + cases + " ordered-boxes=" + boxes + " exact-coordinates negative-large-origins"
                + " four-facings long-hinge front-window-glazing rails");
    }

    private static void check(List<CanopyMesh.Face> source, String kind, int width,
            LargeCanopySettings settings, double progress, EnumFacing facing,
            BlockPos pos, boolean window) {
        List<CanopyMesh.Face> posed = CanopyPose.faces(source, kind, width, settings, progress);
        // The window path rotates the face's vertices as given; the other path applies
        // CanopyMesh.pose with the same "posed", width and 0.0 arguments as the collision call.
        List<AxisAlignedBB> actual = window ? CanopyMesh.windowCollision(posed, facing, pos)
                : CanopyMesh.collision(posed, "posed", width, 0.0, facing, pos);
        List<AxisAlignedBB> expected = new ArrayList<>();
        Set<AxisAlignedBB> rails = new HashSet<>();
        for (CanopyMesh.Face face : posed) {
            // Window collision counts only glazing faces or faces with glass as base material.
            if (window && !face.glazing && !face.baseMaterial.equals("glass")) continue;
            Vec3d[] vertices = new Vec3d[face.vertices.length];
            for (int i = 0; i < vertices.length; i++) {
                vertices[i] = CanopyMesh.rotate(window ? face.vertices[i] : CanopyMesh.pose(
                        face.vertices[i], "posed", width, 0.0, face.group.equals("shell")), facing);
            }
            // Reference subdivision of the face's triangle fan.
            for (int i = 1; i < vertices.length - 1; i++)
                reference(expected, vertices[0], vertices[i], vertices[i + 1], 3, pos);
            if (window) {
                for (int i = 0; i < vertices.length; i++) {
                    Vec3d a = vertices[i], b = vertices[(i + 1) % vertices.length];
                    // Each edge is split into pieces at most 1/8 block long; for example, a length
                    // of 0.3 gives ceil(2.4) = 3 segments.
                    int steps = Math.max(1, (int) Math.ceil(a.func_72438_d(b) * 8.0));
                    for (int step = 0; step < steps; step++) {
                        Vec3d from = a.func_178787_e(
                                b.func_178788_d(a).func_186678_a((double) step / steps));
                        Vec3d to = a.func_178787_e(
                                b.func_178788_d(a).func_186678_a((step + 1.0) / steps));
                        // A set is used, so identical segment boxes from edges shared by two faces
                        // count once.
                        rails.add(new AxisAlignedBB(from, to).func_186662_g(0.0645)
                                .func_186670_a(pos));
                    }
                }
            }
        }
        // An empty result would match an empty reference, so it is rejected outright.
        if (actual.isEmpty()) throw new IllegalStateException("subdivision fixture has no geometry: " + kind);
        int surfaceCount = expected.size();
        boolean same = window
                ? actual.size() == surfaceCount + rails.size()
                  && actual.subList(0, surfaceCount).equals(expected)
                  && new HashSet<>(actual.subList(surfaceCount, actual.size())).equals(rails)
                : actual.equals(expected);
        // The edge boxes are appended only after the comparison, so the mismatch index refers to
        // the combined list.
        expected.addAll(rails);
        if (!same) {
            int mismatch = 0;
            // Finds the first differing index to report.
            while (mismatch < Math.min(actual.size(), expected.size())
                    && actual.get(mismatch).equals(expected.get(mismatch))) mismatch++;
            throw new IllegalStateException("canopy subdivision differs " + kind
                    + " pose=" + progress + " facing=" + facing + " index=" + mismatch
                    + " counts=" + actual.size() + "/" + expected.size()
                    + " actual=" + (mismatch < actual.size() ? actual.get(mismatch) : null)
                    + " expected=" + (mismatch < expected.size() ? expected.get(mismatch) : null));
        }
        cases++; boxes += actual.size();
    }

    private static void reference(List<AxisAlignedBB> boxes, Vec3d a, Vec3d b, Vec3d c,
            int depth, BlockPos pos) {
        // A triangle is flat if its extent along any axis is under 0.0001; its box is already
        // thin, so splitting it further is pointless.
        boolean flat =
                Math.max(a.field_72450_a, Math.max(b.field_72450_a, c.field_72450_a))
                        - Math.min(a.field_72450_a, Math.min(b.field_72450_a, c.field_72450_a))
                        < 0.0001
                || Math.max(a.field_72448_b, Math.max(b.field_72448_b, c.field_72448_b))
                        - Math.min(a.field_72448_b, Math.min(b.field_72448_b, c.field_72448_b))
                        < 0.0001
                || Math.max(a.field_72449_c, Math.max(b.field_72449_c, c.field_72449_c))
                        - Math.min(a.field_72449_c, Math.min(b.field_72449_c, c.field_72449_c))
                        < 0.0001;
        // Each leaf box is grown by 0.002 and shifted to the block position.
        if (depth == 0 || flat) {
            boxes.add(new AxisAlignedBB(
                    Math.min(a.field_72450_a, Math.min(b.field_72450_a, c.field_72450_a)),
                    Math.min(a.field_72448_b, Math.min(b.field_72448_b, c.field_72448_b)),
                    Math.min(a.field_72449_c, Math.min(b.field_72449_c, c.field_72449_c)),
                    Math.max(a.field_72450_a, Math.max(b.field_72450_a, c.field_72450_a)),
                    Math.max(a.field_72448_b, Math.max(b.field_72448_b, c.field_72448_b)),
                    Math.max(a.field_72449_c, Math.max(b.field_72449_c, c.field_72449_c)))
                    .func_186662_g(0.002).func_186670_a(pos));
            return;
        }
        // The edge midpoints split the triangle into three corner triangles and a middle one.
        // Depth 3 yields up to 4^3 = 64 boxes, in a recursion order the real result must follow.
        Vec3d ab = a.func_178787_e(b).func_186678_a(0.5);
        Vec3d bc = b.func_178787_e(c).func_186678_a(0.5);
        Vec3d ca = c.func_178787_e(a).func_186678_a(0.5);
        reference(boxes, a, ab, ca, depth - 1, pos);
        reference(boxes, ab, b, bc, depth - 1, pos);
        reference(boxes, ca, bc, c, depth - 1, pos);
        reference(boxes, ab, bc, ca, depth - 1, pos);
    }
}
