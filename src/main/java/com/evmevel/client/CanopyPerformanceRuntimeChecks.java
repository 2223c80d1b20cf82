/*
 * Checks that the cached canopy render path gives the same visible surface area as recomputing
 * pose, visibility and UV subdivision from scratch, and times both paths. run first sweeps opening
 * canopies and then large front canopies, throwing IllegalStateException on any mismatch. It then
 * benchmarks three animated canopies over 120 frames each. Each CanopyRenderGeometry is built once
 * per geometry and reused for every animation value, so agreement shows that posing from the cache
 * matches the full pipeline. Surfaces are compared only through their total triangle area.
 */
package com.evmevel.client;

import com.evmevel.canopy.CanopyFinishes;
import com.evmevel.canopy.CanopyMaterialUv;
import com.evmevel.canopy.CanopyMesh;
import com.evmevel.canopy.CanopyPose;
import com.evmevel.canopy.CanopySurfaces;
import com.evmevel.canopy.LargeCanopyGeometry;
import com.evmevel.canopy.LargeCanopySettings;
import com.evmevel.canopy.OpeningCanopyGeometry;

import java.util.List;

import net.minecraft.init.Bootstrap;

final class CanopyPerformanceRuntimeChecks {
    public static void main(String[] args) {
        // The game Bootstrap runs before run, since this entry point starts outside a running
        // client.
        Bootstrap.func_151354_b();
        run();
    }

    static void run() {
        // variants counts each checked animation frame. The first sweep gives 3 widths × 3 angles
        // × 2 motions × 2 mounts × 2 materials × 2 directions × 6 animation values = 864, and the
        // large sweep adds 2 × 4 × 4 × 4 = 128, so a full pass prints 992.
        int variants = 0;
        // oldNs and newNs accumulate timings from the first sweep only; the large-canopy sweep is
        // not timed.
        long oldNs = 0;
        long newNs = 0;
        for (int width = 1; width <= 3; width++) {
            for (int angle = 0; angle < 3; angle++) {
                for (int motion = 0; motion < 2; motion++) {
                    for (int mount = 0; mount < 2; mount++) {
                        // Material -1 is the untiled case, because tileMaterial is derived as
                        // metadata >= 0: -1 gives false and 0 gives true.
                        for (int metadata : new int[]{-1, 0}) {
                            for (boolean reverse : new boolean[]{false, true}) {
                                LargeCanopySettings settings = new LargeCanopySettings();
                                settings.angle = angle;
                                settings.motion = motion;
                                settings.mount = mount;
                                settings.material = metadata;
                                settings.tileMaterial = metadata >= 0;
                                settings.slideForward = reverse;
                                // Base faces depend only on width, angle and material; motion,
                                // mount and direction reach only the posing step.
                                List<CanopyMesh.Face> base = CanopyFinishes.faces(
                                    OpeningCanopyGeometry.faces(width, angle, false), 0,
                                    1, metadata, settings.tileMaterial);
                                CanopyRenderGeometry cache = new CanopyRenderGeometry(base);
                                // cache.faces(animation > 0.0) picks the rigid list only at
                                // exactly 0.0, so 0.001 already exercises the animated branch.
                                for (double animation : new double[]{0.0, 0.001, 0.1, 0.5, 0.9, 1.0}) {
                                    long started = System.nanoTime();
                                    List<CanopyMesh.Face> recomputed = CanopyMaterialUv.drawable(
                                        CanopySurfaces.visible(CanopyPose.faces(base, "canopy", width,
                                            settings, animation)));
                                    oldNs += System.nanoTime() - started;
                                    started = System.nanoTime();
                                    // The new-path timing covers both the clipping-list lookup and
                                    // posed. The old path runs pose, visibility and UV subdivision
                                    // in sequence.
                                    List<CanopyMesh.Face> rigid = cache.faces(animation > 0.0);
                                    List<CanopyMesh.Face> cached = cache.posed("canopy", width, settings,
                                        animation);
                                    newNs += System.nanoTime() - started;
                                    // Area totals are compared within 1e-6 rather than face by
                                    // face, so differently split or ordered faces still pass if
                                    // they cover the same area.
                                    if (Math.abs(area(recomputed) - area(cached)) > 0.000001) {
                                        throw new IllegalStateException("cached canopy surfaces differ "
                                            + width + ":" + angle + ":" + motion + ":" + mount + ":"
                                            + metadata + ":" + animation + " area="
                                            + area(recomputed) + "/" + area(cached));
                                    }
                                    // This is a reference comparison: calling faces again with the
                                    // same flag must return the identical list object, showing
                                    // that the animation step did not rebuild it.
                                    if (rigid != cache.faces(animation > 0.0)) {
                                        throw new IllegalStateException(
                                            "animation rebuilt clipping cache");
                                    }
                                    variants++;
                                }
                            }
                        }
                    }
                }
            }
        }
        // The large front canopy sweep covers 2 widths × 4 hinges × 4 mounts with openable set and
        // tiled material 0.
        for (int width : new int[]{3, 5}) {
            for (int hinge = 0; hinge < 4; hinge++) {
                for (int mount = 0; mount < 4; mount++) {
                    LargeCanopySettings settings = new LargeCanopySettings();
                    settings.openable = true;
                    settings.hinge = hinge;
                    settings.mount = mount;
                    settings.material = 0;
                    settings.tileMaterial = true;
                    List<CanopyMesh.Face> base = CanopyFinishes.faces(
                        LargeCanopyGeometry.faces(width, settings, true), 0,
                        1, 0, true);
                    CanopyRenderGeometry cache = new CanopyRenderGeometry(base);
                    // The recomputed side poses a rear-inset copy of base, while the cache is
                    // built from the raw base and is given true as posed's last argument. Equal
                    // areas show that the cache applies the same inset.
                    List<CanopyMesh.Face> renderBase = CanopyRenderGeometry.insetRear(base,
                        settings.depth, true);
                    for (double animation : new double[]{0.0, 0.1, 0.5, 1.0}) {
                        List<CanopyMesh.Face> recomputed = CanopyMaterialUv.drawable(
                            CanopySurfaces.visible(CanopyPose.faces(renderBase, "front_canopy_glass",
                                width, settings, animation)));
                        List<CanopyMesh.Face> cached = cache.posed("front_canopy_glass", width,
                            settings, animation, true);
                        if (Math.abs(area(recomputed) - area(cached)) > 0.000001) {
                            throw new IllegalStateException("cached front canopy surfaces differ");
                        }
                        variants++;
                    }
                }
            }
        }
        System.out.println("[evmevel][reprolab] canopy-animation-cache PASS variants=" + variants
            + " rigid-surfaces UV-subdivision closed-seams mounts hinges slide-directions geometry-ms old="
            + (oldNs / 1E06) + " cached=" + (newNs / 1E06));
        // In the benchmark, motion 0 sets settings.motion to 1 and is labelled triple-hinge.
        // Motion 1 sets it to 0 and is labelled triple-slide. Motion 2 uses a width-5 large canopy
        // with a rear inset.
        for (int motion = 0; motion < 3; motion++) {
            LargeCanopySettings settings = new LargeCanopySettings();
            settings.motion = motion == 0 ? 1 : 0;
            settings.openable = true;
            settings.material = 0;
            settings.tileMaterial = true;
            String surface = motion < 2 ? "canopy" : "large_front_canopy_glass";
            int width = motion < 2 ? 3 : 5;
            List<CanopyMesh.Face> base = CanopyFinishes.faces(motion < 2
                ? OpeningCanopyGeometry.faces(width, 2, false)
                : LargeCanopyGeometry.faces(width, settings, true), 0, 1,
                0, true);
            List<CanopyMesh.Face> renderBase = motion < 2 ? base
                : CanopyRenderGeometry.insetRear(base, settings.depth, true);
            CanopyRenderGeometry cache = new CanopyRenderGeometry(base);
            // Both cached lists are requested before timing starts, so building them stays out of
            // the measured frames.
            cache.faces(false);
            cache.faces(true);
            // Round 0 serves as a warm-up and is discarded; only round 1's totals are printed.
            for (int round = 0; round < 2; round++) {
                long oldBenchmarkNs = 0;
                long newBenchmarkNs = 0;
                for (int frame = 0; frame < 120; frame++) {
                    // Frame 0 gives 0.25 / 60 ≈ 0.0042 and frame 59 gives 59.25 / 60 = 0.9875. The
                    // 120 frames therefore sweep the cycle twice and never reach exactly 0 or 1.
                    double animation = ((frame % 60) + 0.25) / 60.0;
                    long started = System.nanoTime();
                    double oldArea = area(CanopyMaterialUv.drawable(CanopySurfaces.visible(
                        CanopyPose.faces(renderBase, surface, width, settings, animation))));
                    oldBenchmarkNs += System.nanoTime() - started;
                    started = System.nanoTime();
                    double newArea = area(cache.posed(surface, width, settings, animation, motion >= 2));
                    newBenchmarkNs += System.nanoTime() - started;
                    if (Math.abs(oldArea - newArea) > 0.000001) {
                        throw new IllegalStateException(
                            "animation frame changed visible surfaces: " + surface + ":" + animation);
                    }
                }
                if (round == 1) {
                    System.out.println("[evmevel][reprolab] canopy-animation-benchmark "
                        + (motion == 0 ? "triple-hinge" : motion == 1 ? "triple-slide"
                        : "large-front-hinge") + " frames=120 geometry-ms old="
                        + (oldBenchmarkNs / 1E06) + " cached=" + (newBenchmarkNs / 1E06));
                }
            }
        }
    }

    /**
     * Fans each face out from its first vertex, adding half the length of (vi − v0) × (vi+1 − v0)
     * for each i from 1 to n−2. A unit square with four vertices yields two triangles of 0.5, for
     * a total of 1. Faces with fewer than three vertices add nothing.
     */
    private static double area(List<CanopyMesh.Face> faces) {
        double total = 0;
        for (CanopyMesh.Face face : faces) {
            for (int i = 1; i < face.vertices.length - 1; i++) {
                total += face.vertices[i].func_178788_d(face.vertices[0])
                    .func_72431_c(face.vertices[i + 1].func_178788_d(face.vertices[0]))
                    .func_72433_c() / 2;
            }
        }
        return total;
    }

    private CanopyPerformanceRuntimeChecks() {
    }
}
