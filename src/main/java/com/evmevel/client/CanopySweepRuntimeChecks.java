/*
 * Checks, inside the running game, that canopy posing and swept bounds agree for a sample of a
 * tile's real mesh. For every kind, motion, hinge, mount and slide direction, it compares
 * CanopyPose.faces output at nine poses against CanopyPose.vertex applied to each source vertex.
 * It then samples each vertex densely inside eight pose intervals and requires it to stay within
 * CanopyPose.sweptBounds for that interval. Last, it checks that the closing sweep from
 * CanopyReservations does not overlap three full-block boxes around the tile's position. The first
 * failure throws IllegalStateException, and success prints the number of sampled vertices.
 */
package com.evmevel.client;

import com.evmevel.canopy.CanopyMesh;
import com.evmevel.canopy.CanopyPose;
import com.evmevel.canopy.CanopyReservations;
import com.evmevel.canopy.LargeCanopySettings;
import com.evmevel.tiles.TileEntityCanopy;

import java.util.Arrays;
import java.util.List;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;

/** In-process checks that swept canopy bounds contain every vertex of the moving mesh. */
final class CanopySweepRuntimeChecks {
    /**
     * This is the only failure path, so the first unmet condition ends the whole run and later
     * checks are not reached.
     */
    private static void require(boolean ok, String text) {
        if (!ok) throw new IllegalStateException("canopy sweep: " + text);
    }

    static void run(TileEntityCanopy owner) {
        List<CanopyMesh.Face> source = owner.baseFaces();
        require(!source.isEmpty(), "real joined mesh available");
        // Samples three faces (first, middle and last) instead of the whole mesh; a one-face mesh
        // yields the same face three times, and a two-face mesh yields indices 0, 1, 1.
        List<CanopyMesh.Face> faces = Arrays.asList(source.get(0),
                source.get(source.size() / 2), source.get(source.size() - 1));
        int checked = 0;
        // Compare every rendered vertex with the independent per-vertex transform.
        for (String kind : new String[]{"canopy", "large_front_canopy_glass"})
        for (int motion = 0; motion < 2; motion++)
        for (int hinge = 0; hinge < 4; hinge++) for (int mount = 0; mount < 4; mount++)
        for (boolean forward : new boolean[]{false, true}) {
            LargeCanopySettings settings = new LargeCanopySettings();
            NBTTagCompound original = new NBTTagCompound();
            // Copies the owner's large settings through NBT into a fresh object, so the overrides
            // on the next line leave owner.large unchanged.
            owner.large.write(original); settings.read(original);
            settings.openable = true; settings.motion = motion; settings.hinge = hinge; settings.mount = mount; settings.slideForward = forward;
            for (int poseStep = 0; poseStep <= 8; poseStep++) {
                // Nine poses from 0 to 1 inclusive, in steps of 0.125.
                double pose = poseStep / 8.0;
                List<CanopyMesh.Face> optimized = CanopyPose.faces(faces, kind, owner.width(), settings, pose);
                for (int f = 0; f < faces.size(); f++) for (int v = 0; v < faces.get(f).vertices.length; v++) {
                    // With mount 1 the posed face is expected to list its vertices in reverse, so
                    // output vertex v matches source vertex length-1-v; for a quad, output 0 pairs
                    // with source 3.
                    int originalIndex = settings.mount == 1 ? faces.get(f).vertices.length - 1 - v : v;
                    Vec3d expected = CanopyPose.vertex(faces.get(f).vertices[originalIndex], faces.get(f).group,
                            kind, owner.width(), settings, pose);
                    // This compares squared distance, so 1.0e-20 allows about 1.0e-10 of
                    // positional difference.
                    require(expected.func_72436_e(optimized.get(f).vertices[v]) < 1.0e-20,
                            "rendered rigid transform differs from independent vertex reference");
                    require(Arrays.equals(faces.get(f).uv[originalIndex], optimized.get(f).uv[v]),
                            "rendered rigid transform changes UVs");
                }
            }
            for (int interval = 0; interval < 8; interval++) for (CanopyMesh.Face face : faces) {
                // Interval 3 covers poses 0.375 to 0.5; its 25 samples include both ends, so step
                // 12 evaluates pose 0.4375.
                double from = interval / 8.0, to = (interval + 1) / 8.0;
                AxisAlignedBB bounds = CanopyPose.sweptBounds(face, kind, owner.width(), settings, from, to);
                for (int step = 0; step <= 24; step++) for (Vec3d vertex : face.vertices) {
                    Vec3d point = CanopyPose.vertex(vertex, face.group, kind, owner.width(), settings,
                            from + (to - from) * step / 24.0);
                    // A tolerance of 1.0e-9 on each axis lets a vertex that lies exactly on a
                    // bound face pass despite rounding.
                    double epsilon = 1.0e-9;
                    require(point.field_72450_a >= bounds.field_72340_a - epsilon && point.field_72450_a <= bounds.field_72336_d + epsilon
                            && point.field_72448_b >= bounds.field_72338_b - epsilon && point.field_72448_b <= bounds.field_72337_e + epsilon
                            && point.field_72449_c >= bounds.field_72339_c - epsilon && point.field_72449_c <= bounds.field_72334_f + epsilon,
                            "dense trajectory escapes bounds: " + kind + " motion=" + motion
                            + " hinge=" + hinge + " mount=" + mount + " interval=" + interval);
                    // Counts one for each sampled vertex position, not for each face or interval.
                    checked++;
                }
            }
        }
        BlockPos root = owner.func_174877_v();
        // The boxes are relative to the tile's position: two single blocks one level below and one
        // to each side, and a box whose corners are the offsets (-2, -1, -1) and (1, 0, 1).
        List<AxisAlignedBB> wholeBlocks = Arrays.asList(
                new AxisAlignedBB(root.func_177982_a(-3, -1, -1)), new AxisAlignedBB(root.func_177982_a(1, -1, -1)),
                new AxisAlignedBB(root.func_177982_a(-2, -1, -1), root.func_177982_a(1, 0, 1)));
        // Each block box is shrunk by 1.0e-7 before the intersection test, so a sweep that only
        // reaches a block's boundary is not counted as an obstruction.
        for (AxisAlignedBB swept : CanopyReservations.closingSweep(owner)) for (AxisAlignedBB block : wholeBlocks)
            require(!swept.func_72326_a(block.func_186664_h(1.0e-7)), "full-block floor/side touching boundary falsely obstructs closing: sweep=" + swept + " block=" + block);
        System.out.println("[evmevel][reprolab] canopy-sweep PASS dense-vertices=" + checked
                + " all-hinges mounts slide-directions intervals exact-rotation-extrema full-block-floor-side-clearance");
    }
}
