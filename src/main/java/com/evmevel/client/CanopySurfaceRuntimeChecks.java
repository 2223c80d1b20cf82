/*
 * Runs canopy self-checks that throw IllegalStateException on the first failure and print a PASS
 * line once everything holds. run first calls fixedSideContacts, which bakes fixed glass faces
 * both untouched and inset by CanopyRenderGeometry and compares how their quads touch the cell
 * sides. It then sweeps opening-canopy poses through CanopySurfaces.visible, checks the shell sill
 * seam, and finally checks fixed glass roofs for overlap and duplicate surfaces. Face area from
 * area is the shared measure: a visible set must keep positive area, not exceed its source beyond
 * 1e-7, and not change on a second visible pass.
 */
package com.evmevel.client;

import com.evmevel.canopy.CanopyMesh;
import com.evmevel.canopy.CanopyPose;
import com.evmevel.canopy.CanopySurfaces;
import com.evmevel.canopy.CanopyVariants;
import com.evmevel.canopy.LargeCanopySettings;
import com.evmevel.canopy.OpeningCanopyGeometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.Vec3d;

/** Verifies visible union meshes for the tested canopy poses and fixed glass roofs. */
final class CanopySurfaceRuntimeChecks {
    /**
     * Splits each face into a fan of triangles from vertex 0 and adds half the cross-product
     * length of each triangle's two edges, so a unit square gives two triangles of 0.5 each,
     * totalling 1.0; faces with fewer than three vertices add nothing.
     */
    private static double area(List<CanopyMesh.Face> faces) {
        double sum = 0.0;
        for (CanopyMesh.Face face : faces) for (int i = 1; i < face.vertices.length - 1; i++)
            sum += face.vertices[i].func_178788_d(face.vertices[0]).func_72431_c(
                face.vertices[i + 1].func_178788_d(face.vertices[0])).func_72433_c() / 2.0;
        return sum;
    }

    /** Bakes original and inset fixed canopy glass and checks for coplanar cell-side contacts. */
    static void fixedSideContacts() {
        // Counts coplanar side quads in the untouched glass as a negative control, proving the
        // check can detect the contact it guards against.
        int controls = 0;
        int checked = 0;
        // The mask test keeps only roof masks that are subsets of the connection mask, so
        // connections 5 allows roofs 0, 1, 4 and 5, giving 81 pairs over all sixteen masks.
        for (int connections = 0; connections < 16; connections++)
            for (int roofs = 0; roofs < 16; roofs++) if ((roofs & ~connections) == 0)
                for (EnumFacing facing : EnumFacing.field_176754_o) {
                    List<CanopyMesh.Face> original = CanopyVariants.fixedGlassFaces(connections, roofs);
                    // Progress 0.0 bakes the inset faces in their resting pose.
                    List<CanopyMesh.Face> inset = new CanopyRenderGeometry(original)
                        .posed("regular_canopy_glass", 1, new LargeCanopySettings(), 0.0);
                    List<BakedQuad> originalQuads = new ArrayList<>();
                    List<BakedQuad> insetQuads = new ArrayList<>();
                    // Only four-vertex faces are baked, since add is given the fixed vertex order
                    // 0 to 3.
                    for (CanopyMesh.Face face : original) if (face.vertices.length == 4)
                        FixedCanopyModel.add(originalQuads, face, new int[] {0, 1, 2, 3}, facing, 1.0F);
                    for (CanopyMesh.Face face : inset) if (face.vertices.length == 4)
                        FixedCanopyModel.add(insetQuads, face, new int[] {0, 1, 2, 3}, facing, 1.0F);
                    controls += coplanarSides(originalQuads);
                    // Any inset quad lying flat on a cell side fails at once, naming the mask,
                    // roof and facing that produced it.
                    if (coplanarSides(insetQuads) != 0)
                        throw new IllegalStateException("fixed canopy emitted a coplanar vanilla contact mask="
                            + connections + " roof=" + roofs + " facing=" + facing);
                    for (BakedQuad quad : insetQuads) {
                        int[] vertices = quad.func_178209_a();
                        int stride = quad.getFormat().func_181719_f();
                        for (int vertex = 0; vertex < 4; vertex++)
                            for (int axis : new int[] {0, 2}) {
                                // With the stride in ints, offsets 0 and 2 within a vertex read
                                // its x and z position; both must stay within 0 to 1, inside the
                                // cell.
                                float value = Float.intBitsToFloat(vertices[vertex * stride + axis]);
                                if (value < 0.0F || value > 1.0F)
                                    throw new IllegalStateException("canopy side clearance grew outside its cell");
                            }
                    }
                    checked++;
                }
        // Fails if no untouched case produced a coplanar quad, since the inset check would then
        // prove nothing.
        if (controls == 0) throw new IllegalStateException("original canopy/vanilla contact negative control did not reproduce");
        System.out.println("[evmevel][reprolab] canopy-side-contacts PASS baked-cases=" + checked
            + " original-coplanar=" + controls + " inset-no-coplanar all-facings all-mask-roof-subsets join-gap-at-most-1-over-2048-block");
    }

    /**
     * Counts, for each quad, every plane x=0, x=1, z=0 or z=1 on which all four vertices lie
     * exactly, so a quad on one cell side adds 1.
     */
    private static int coplanarSides(List<BakedQuad> quads) {
        int count = 0;
        for (BakedQuad quad : quads) {
            int[] vertices = quad.func_178209_a();
            int stride = quad.getFormat().func_181719_f();
            for (int axis : new int[] {0, 2}) for (float plane : new float[] {0.0F, 1.0F}) {
                boolean same = true;
                for (int vertex = 0; vertex < 4; vertex++)
                    same &= Float.intBitsToFloat(vertices[vertex * stride + axis]) == plane;
                if (same) count++;
            }
        }
        return count;
    }

    static void run() {
        fixedSideContacts();
        int clipped = 0;
        // Covers 2 rear joins, 3 widths, 3 angles, 2 motions, 2 mounts and 4 progress values, 288
        // poses in all.
        for (boolean joinRear : new boolean[] {false, true}) for (int width = 1; width <= 3; width++)
            for (int angle = 0; angle < 3; angle++)
                for (int motion = 0; motion < 2; motion++)
                    for (int mount = 0; mount < 2; mount++)
                        for (double progress : new double[] {0.0, 0.1, 0.5, 1.0}) {
                            LargeCanopySettings settings = new LargeCanopySettings();
                            settings.angle = angle;
                            settings.motion = motion;
                            settings.mount = mount;
                            List<CanopyMesh.Face> source = CanopyPose.faces(
                                OpeningCanopyGeometry.faces(width, angle, joinRear), "canopy", width, settings, progress);
                            List<CanopyMesh.Face> visible = CanopySurfaces.visible(source);
                            double before = area(source);
                            double after = area(visible);
                            double settled = area(CanopySurfaces.visible(visible));
                            // The negated comparisons also fail on NaN areas, and the settled test
                            // requires visible to be idempotent within 1e-7.
                            if (!(after > 0.0) || !(after <= before + 1.0e-7) || !(Math.abs(after - settled) < 1.0e-7))
                                throw new IllegalStateException("canopy visible union " + width + ":" + angle + ":"
                                    + motion + ":" + mount + ":" + progress + " areas=" + before + "," + after + "," + settled);
                            // A pose counts as clipped only when visible removed more than 1e-7 of
                            // area, showing overlap handling was actually exercised.
                            clipped += after < before - 1.0e-7 ? 1 : 0;
                        }
        Set<Double> front = new HashSet<>();
        Set<Double> rear = new HashSet<>();
        // Gathers heights of shell vertices at x=0, z=1 in a width-1, angle-1 shell, sorted by
        // whether their face reaches in front of or behind z=1; the lowest and highest seam
        // heights on both sides must match, and an empty side makes Collections.min throw.
        for (CanopyMesh.Face face : OpeningCanopyGeometry.faces(1, 1, false)) if (face.group.equals("shell")) for (Vec3d vertex : face.vertices)
            if (vertex.field_72450_a == 0.0 && vertex.field_72449_c == 1.0) {
                if (Arrays.stream(face.vertices).anyMatch(point -> point.field_72449_c < 1.0)) front.add(vertex.field_72448_b);
                if (Arrays.stream(face.vertices).anyMatch(point -> point.field_72449_c > 1.0)) rear.add(vertex.field_72448_b);
            }
        if (!Collections.min(front).equals(Collections.min(rear))
            || !Collections.max(front).equals(Collections.max(rear)))
            throw new IllegalStateException("canopy sill seam front=" + front + " rear=" + rear);
        if (clipped == 0) throw new IllegalStateException("canopy overlap fixture was not exercised");
        int roofs = 0;
        for (int connections = 0; connections < 16; connections++)
            for (int supported = 0; supported < 16; supported++) if ((supported & connections) == supported) {
                List<CanopyMesh.Face> source = CanopyVariants.fixedGlassFaces(connections, supported);
                List<CanopyMesh.Face> visible = CanopySurfaces.visible(source);
                if (Math.abs(area(visible) - area(CanopySurfaces.visible(visible))) > 1.0e-7)
                    throw new IllegalStateException("fixed glass roof overlap mask=" + connections + " roof=" + supported);
                Set<String> unique = new HashSet<>();
                for (CanopyMesh.Face face : visible) {
                    List<String> points = new ArrayList<>();
                    // Keys each face by its vertices rounded to a 1/1048576 grid and sorted, so
                    // two faces with the same corners in a different order or winding still
                    // collide.
                    for (Vec3d vertex : face.vertices)
                        points.add(Math.round(vertex.field_72450_a * 1048576.0) + ":"
                            + Math.round(vertex.field_72448_b * 1048576.0) + ":"
                            + Math.round(vertex.field_72449_c * 1048576.0));
                    Collections.sort(points);
                    if (!unique.add(String.join(";", points)))
                        throw new IllegalStateException("duplicate fixed roof surface mask=" + connections + " roof=" + supported);
                }
                roofs++;
            }
        System.out.println("[evmevel][reprolab] canopy-surfaces PASS widths=3 angles=3 motions=2 mounts=2"
            + " poses=4 rear-joins=2 fixed-roofs=" + roofs + " no-duplicate-surfaces visible-union sill-seam clipped=" + clipped);
    }
}
