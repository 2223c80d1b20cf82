/*
 * Profiles and cross-checks an existing ground vehicle from a saved world, driven one client tick
 * at a time through tick. The first stage schedules a task that finds the saved craft nearest a
 * configured position, times canopy motion, compares turn and clip results against the
 * reflectively invoked legacyTurn and legacyClip for the closed and opened structures, and runs an
 * obstacle equivalence pass. Later stages render each structure at three yaws into an offscreen
 * framebuffer, timing CPU submission and GPU completion. Static fields carry the stage, saved
 * position and captured structures between ticks, so the stages must run in order.
 */
package com.evmevel.client;

import com.evmevel.tiles.TileEntityCanopy;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleCollision;
import com.evmevel.vehicle.VehicleSelection;
import com.evmevel.vehicle.VehicleStructure;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.entity.Entity;
import net.minecraft.init.Blocks;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;

import org.lwjgl.opengl.GL11;

final class ExistingVehiclePerformanceChecks {
    /**
     * Future of the scheduled first-stage task; while it is set and not done, tick does nothing
     * else, and once done its result is fetched so a failure inside the task surfaces on the
     * calling tick.
     */
    private static Future<?> pending;
    /**
     * Cached reflective handles to the private legacyTurn and legacyClip methods, filled once by
     * referenceMethods and reused for every timed sample.
     */
    private static Method oldTurnReference;
    private static Method oldClipReference;

    /**
     * Lazily resolves both handles; the null check on oldTurnReference makes repeated calls from
     * the sample loop cheap, and a missing method becomes an IllegalStateException.
     */
    private static void referenceMethods() {
        if (oldTurnReference != null) return;
        try {
            oldTurnReference = VehicleCollision.class.getDeclaredMethod("legacyTurn",
                    World.class, Entity.class, double.class, double.class, double.class, float.class, float.class);
            oldClipReference = VehicleCollision.class.getDeclaredMethod("legacyClip",
                    World.class, Entity.class, double.class, double.class, double.class,
                    double.class, int.class, float.class);
            oldTurnReference.setAccessible(true);
            oldClipReference.setAccessible(true);
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException(error);
        }
    }
    /**
     * Progress counter: 0 waits and schedules the task, 1 to 6 each render one variant, 7 prints
     * the pass line, and from 8 on tick just returns true.
     */
    private static int stage;
    /**
     * Position of the saved craft, recorded by the task so the later render stages can place fresh
     * crafts at the same spot.
     */
    private static double savedX, savedY, savedZ;
    /**
     * Structures captured at the closed endpoint and after the timed opening steps; the render
     * stages read these after the task finishes.
     */
    private static VehicleStructure closed, opened;

    private static void require(boolean ok, String why) {
        if (!ok) throw new IllegalStateException("existing vehicle performance: " + why);
    }

    /**
     * Sorts a copy so the caller's sample order is kept, then reports nanosecond samples as whole
     * microseconds. With 16 samples the median is index 8 and p95 is index 15*95/100 = 14; with 24
     * samples they are 12 and 22.
     */
    private static void stats(String name, long[] samples, String details) {
        long[] a = samples.clone();
        Arrays.sort(a);
        System.out.println("[evmevel][reprolab] existing-vehicle-profile " + name + " samples=" + a.length
                + " median-us=" + a[a.length / 2] / 1_000 + " p95-us=" + a[(a.length - 1) * 95 / 100] / 1_000
                + " max-us=" + a[a.length - 1] / 1_000 + ' ' + details);
    }

    /**
     * Returns the first tile in the craft view that is a drawing TileEntityCanopy whose block kind
     * is "long_canopy"; the timing and endpoint logic all drive this one canopy, and a craft
     * without one fails here.
     */
    private static TileEntityCanopy shell(EntityGroundVehicle craft) {
        for (TileEntity raw : craft.view.tiles.values()) {
            if (raw instanceof TileEntityCanopy) {
                TileEntityCanopy canopy = (TileEntityCanopy) raw;
                if (canopy.draws() && canopy.block() != null && canopy.block().kind.equals("long_canopy"))
                    return canopy;
            }
        }
        throw new IllegalStateException("saved craft lacks an authoritative long canopy");
    }

    /**
     * Sets the canopy target and advances 17 steps, then demands progress exactly 1 for open or 0
     * for closed, so every measurement starts from a settled endpoint.
     */
    private static void endpoint(EntityGroundVehicle craft, boolean open) {
        TileEntityCanopy canopy = shell(craft);
        canopy.targetOpen = open;
        for (int i = 0; i < 17; i++) VehicleCanopyTestSteps.step(craft);
        require(canopy.progress == (open ? 1 : 0), "canopy endpoint reached");
    }

    /**
     * Returns false while work remains and true once every stage has passed. Each call does at
     * most one stage, and the caller must keep calling with a rising tick count until true is
     * returned.
     */
    static boolean tick(Minecraft mc, int ticks, File output) throws Exception {
        // Future.get rethrows a failure from the task, wrapped in an ExecutionException, which
        // stops the sequence instead of continuing with unset structures.
        if (pending != null) {
            if (!pending.isDone()) return false;
            pending.get();
            pending = null;
        }
        if (stage == 0) {
            // Waits at least 40 ticks before starting, then moves to stage 1 before scheduling so
            // the task is submitted only once.
            if (ticks < 40) return false;
            stage = 1;
            pending = mc.func_71401_C().func_152344_a(() -> {
                WorldServer world = mc.func_71401_C().func_71218_a(0);
                // The craft position comes from a system property as "x,y,z" integers, with a
                // default when the property is absent; a malformed value throws from parseInt
                // inside the task.
                String[] xyz = System.getProperty("evmevel.vehiclePerformancePos", "-149,69,53").split(",");
                BlockPos near = new BlockPos(Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2]));
                // load the 3x3 chunk area around the saved craft
                for (int x = -1; x <= 1; x++)
                    for (int z = -1; z <= 1; z++)
                        world.func_175726_f(near.func_177982_a(x * 16, 0, z * 16));
                // Picks the live ground vehicle closest to the configured position, and the
                // require below rejects the result unless the closest distance value is under 256.
                EntityGroundVehicle saved = null; double distance = Double.MAX_VALUE;
                for (Entity raw : world.field_72996_f)
                    if (raw instanceof EntityGroundVehicle && !raw.field_70128_L
                            && raw.func_174818_b(near) < distance) {
                        saved = (EntityGroundVehicle) raw; distance = raw.func_174818_b(near);
                    }
                require(saved != null && distance < 256, "configured saved craft loaded");
                savedX = saved.field_70165_t; savedY = saved.field_70163_u; savedZ = saved.field_70161_v;
                System.out.println("[evmevel][reprolab] existing-vehicle-profile saved-cells="
                        + saved.structure.cells.size() + " block-stride="
                        + DefaultVertexFormats.field_176600_a.func_177338_f());

                // Measurements use a fresh craft carrying the saved structure at the saved
                // position, so canopy steps act on this copy and not on the loaded entity.
                EntityGroundVehicle craft = new EntityGroundVehicle(world);
                craft.install(saved.structure);
                craft.func_70107_b(saved.field_70165_t, saved.field_70163_u, saved.field_70161_v);
                endpoint(craft, false); closed = craft.structure;
                // Times 16 single steps starting from the closed endpoint toward open; opened is
                // whatever structure the craft holds after those steps.
                long[] moving = new long[16]; shell(craft).targetOpen = true;
                for (int i = 0; i < moving.length; i++) {
                    long ran = System.nanoTime(); VehicleCanopyTestSteps.step(craft);
                    moving[i] = System.nanoTime() - ran;
                }
                opened = craft.structure;
                stats("motion-and-collision-rebuild", moving, "cells=" + opened.cells.size()
                        + " boxes=" + craft.collision.boxes.size() + " shell-faces="
                        + shell(craft).faces().size() + ' ' + craft.collision.buildProfile());
                // Runs the comparison once on the closed structure and once on the opened one,
                // each at yaws 0, 45 and 90, then the obstacle equivalence pass for that
                // structure.
                for (int state = 0; state < 2; state++) {
                    craft.install(state == 0 ? closed : opened);
                    for (float yaw : new float[] {0, 45, 90}) {
                        long[] firstCollision = new long[16], commitPath = new long[16], pick = new long[16];
                        referenceMethods();
                        for (int i = 0; i < firstCollision.length; i++) {
                            // Each of the 16 samples nudges the heading by 0.125 degrees, so yaw
                            // 45 covers 45.0 to 46.875 and no two samples use the same angle.
                            float degrees = yaw + i * 0.125f;
                            long ran = System.nanoTime();
                            // Collision calls are bracketed by begin and end, with end in a
                            // finally so a throwing turn or clip still closes the bracket; the
                            // saved entity is passed as the mover here.
                            craft.collision.begin(world, saved);
                            float heading; double slide;
                            try {
                                heading = craft.collision.turn(world, saved, craft.field_70165_t, craft.field_70163_u,
                                        craft.field_70161_v, degrees, 1);
                                slide = craft.collision.clip(world, saved, craft.field_70165_t, craft.field_70163_u,
                                        craft.field_70161_v, 0.12, 0, heading);
                            } finally { craft.collision.end(); }
                            firstCollision[i] = System.nanoTime() - ran;

                            ran = System.nanoTime(); craft.collision.begin(world, saved);
                            try {
                                // The legacy pair runs in its own bracket and is timed separately;
                                // headings must match exactly and slides within 1e-6, and
                                // legacyClip gets the legacy heading, which the check requires to
                                // equal the new one.
                                float oldHeading = ((Number) oldTurnReference.invoke(craft.collision,
                                        world, saved, craft.field_70165_t, craft.field_70163_u, craft.field_70161_v,
                                        degrees, 1f)).floatValue();
                                double oldSlide = ((Number) oldClipReference.invoke(craft.collision,
                                        world, saved, craft.field_70165_t, craft.field_70163_u, craft.field_70161_v,
                                        0.12, 0, oldHeading)).doubleValue();
                                require(oldHeading == heading && Math.abs(oldSlide - slide) < 1.0e-6,
                                        "paired heading/translation unchanged");
                            } catch (ReflectiveOperationException error) {
                                throw new IllegalStateException(error);
                            } finally { craft.collision.end(); }
                            commitPath[i] = System.nanoTime() - ran;
                            ran = System.nanoTime();
                            // Only the time of this fixed local selection query is recorded; its
                            // result is discarded.
                            VehicleSelection.local(craft.structure, craft.view, new Vec3d(6, 4, -3),
                                    new Vec3d(6, 2, 15), 1024);
                            pick[i] = System.nanoTime() - ran;
                        }
                        String details = "state=" + (state == 0 ? "closed" : "open") + " yaw=" + yaw
                                + " boxes=" + craft.collision.boxes.size();
                        stats("steer-and-move", firstCollision, details);
                        stats("steer-and-move-original-reference", commitPath, details);
                        stats("pick", pick, details);
                    }
                    equivalence(world, craft);
                }
                // These further checks run inside the same task, so any failure in them also
                // reaches tick through pending.
                CanopySubdivisionRuntimeChecks.run();
                VehicleTerrainReplayRuntimeChecks.run(world);
            });
            return false;
        }
        if (stage <= 6) {
            // Stage maps to variant 0 to 5: variants 0 to 2 use the closed structure and 3 to 5
            // the opened one, with yaw (variant % 3) * 45, so stage 5 gives variant 4, open at yaw
            // 45.
            int variant = stage - 1;
            VehicleStructure structure = variant < 3 ? closed : opened;
            EntityGroundVehicle craft = new EntityGroundVehicle(mc.field_71441_e);
            craft.install(structure); craft.func_70107_b(savedX, savedY, savedZ);
            // Both yaw fields get the same value, so the render sees no rotation between the
            // previous and current yaw.
            craft.field_70177_z = craft.field_70126_B = (variant % 3) * 45;
            measureRender(mc, craft, output, "vehicle-" + (variant < 3 ? "closed" : "open")
                    + "-yaw" + ((variant % 3) * 45));
            // One variant per tick keeps each GL measurement on its own client tick; stage 7 is
            // reached after the sixth render.
            stage++;
            return false;
        }
        if (stage == 7) {
            System.out.println("[evmevel][reprolab] existing-vehicle-performance PASS "
                    + "saved-craft closed-open heading render-GPU collision steering picking");
            stage++;
        }
        return true;
    }

    /**
     * Checks new turn and clip against legacyTurn and legacyClip with the craft itself as mover,
     * next to placed obstacles in a fixed arena. Each yaw runs 2 offsets times 2 turn deltas plus
     * 3 axes times 2 amounts, so five yaws give 50 checks.
     */
    private static void equivalence(WorldServer world, EntityGroundVehicle craft) {
        try {
            Method oldTurn = VehicleCollision.class.getDeclaredMethod("legacyTurn",
                    World.class, Entity.class, double.class, double.class, double.class,
                    float.class, float.class);
            Method oldClip = VehicleCollision.class.getDeclaredMethod("legacyClip",
                    World.class, Entity.class, double.class, double.class, double.class,
                    double.class, int.class, float.class);
            oldTurn.setAccessible(true); oldClip.setAccessible(true);
            BlockPos arena = new BlockPos(240, 200, 240);
            List<BlockPos> obstacles = new ArrayList<>();
            // Places a floor block every three cells over the structure bounds, for example bounds
            // of 7 give offsets 0, 3 and 6 on each axis, plus a five-block column at offset (5,
            // 0..4, 4).
            for (int x = 0; x <= craft.structure.bounds.field_72336_d; x += 3)
                for (int z = 0; z <= craft.structure.bounds.field_72334_f; z += 3)
                    obstacles.add(arena.func_177982_a(x, -1, z));
            for (int y = 0; y < 5; y++) obstacles.add(arena.func_177982_a(5, y, 4));
            for (BlockPos at : obstacles) {
                // Every obstacle position must be empty before it is filled, so the arena cannot
                // hide terrain that would change the comparison, and the finally below clears only
                // what was placed.
                require(world.func_175623_d(at), "isolated equivalence arena is empty");
                world.func_180501_a(at, Blocks.field_150348_b.func_176223_P(), 2);
            }
            int checks = 0;
            try {
                for (float yaw : new float[] {0, 13, 45, 90, 179.5f}) {
                    // bounds(yaw) must equal, exactly, the union of the broad boxes of every
                    // oriented box in pose(yaw).
                    AxisAlignedBB actualBounds = craft.collision.bounds(yaw);
                    AxisAlignedBB expected = null;
                    for (VehicleCollision.OrientedBox box : craft.collision.pose(yaw))
                        expected = expected == null ? box.broad : expected.func_111270_a(box.broad);
                    require(expected.equals(actualBounds), "bounds preserve the exact oriented-box union");
                    for (double dx : new double[] {0, 0.25}) {
                        for (float change : new float[] {-2, 2}) {
                            // Turn results are compared with exact float equality for both turn
                            // directions at the arena position and at a 0.25 offset along the
                            // first coordinate.
                            craft.collision.begin(world, craft);
                            float next;
                            try {
                                next = craft.collision.turn(world, craft, arena.func_177958_n() + dx,
                                        arena.func_177956_o(), arena.func_177952_p(), yaw, change);
                            } finally { craft.collision.end(); }
                            craft.collision.begin(world, craft); float old;
                            try {
                                old = ((Number) oldTurn.invoke(craft.collision, world, craft,
                                        arena.func_177958_n() + dx, (double) arena.func_177956_o(),
                                        (double) arena.func_177952_p(), yaw, change)).floatValue();
                            } finally { craft.collision.end(); }
                            require(next == old, "cluster steering preserves obstacle contact yaw="
                                    + yaw + " delta=" + change);
                            checks++;
                        }
                    }
                    for (int axis = 0; axis < 3; axis++)
                        for (double amount : new double[] {-0.6, 0.6}) {
                            // Translation runs by 0.6 in both directions along each of the three
                            // axis indices at the arena position, and results must agree within
                            // 1e-6.
                            craft.collision.begin(world, craft); double next;
                            try {
                                next = craft.collision.clip(world, craft, arena.func_177958_n(), arena.func_177956_o(),
                                        arena.func_177952_p(), amount, axis, yaw);
                            } finally { craft.collision.end(); }
                            craft.collision.begin(world, craft); double old;
                            try {
                                old = ((Number) oldClip.invoke(craft.collision, world, craft,
                                        (double) arena.func_177958_n(), (double) arena.func_177956_o(),
                                        (double) arena.func_177952_p(), amount, axis, yaw)).doubleValue();
                            } finally { craft.collision.end(); }
                            require(Math.abs(next - old) < 1.0e-6,
                                    "cluster translation preserves contact axis=" + axis
                                            + " yaw=" + yaw + " values=" + next + '/' + old);
                            checks++;
                        }
                }
            } finally { for (BlockPos at : obstacles) world.func_175698_g(at); }
            System.out.println("[evmevel][reprolab] existing-vehicle-collision-equivalence PASS checks="
                    + checks + " exact-box-bounds positive-negative-turn all-translation-axes"
                    + " obstacle-floor-column boxes=" + craft.collision.boxes.size());
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("collision equivalence reference unavailable", error);
        }
    }

    /**
     * Renders the craft into a 320 by 240 framebuffer with a fixed projection spanning 24 by 18
     * units and 60 units each way in depth, saves the last frame as a PNG, and reports CPU and GPU
     * timings.
     */
    private static void measureRender(Minecraft mc, EntityGroundVehicle craft, File output, String label)
            throws Exception {
        Framebuffer fb = new Framebuffer(320, 240, true);
        RenderGroundVehicle renderer = new RenderGroundVehicle(mc.func_175598_ae());
        long[] cpu = new long[24], gpu = new long[24];
        // The attribute and both matrix stacks are pushed here and popped in the finally, so the
        // client render state is restored even if a frame throws.
        GL11.glPushAttrib(GL11.GL_ALL_ATTRIB_BITS);
        GlStateManager.func_179128_n(GL11.GL_PROJECTION); GlStateManager.func_179094_E(); GlStateManager.func_179096_D();
        GlStateManager.func_179130_a(-12.0, 12.0, -9.0, 9.0, -60.0, 60.0);
        GlStateManager.func_179128_n(GL11.GL_MODELVIEW); GlStateManager.func_179094_E();
        try {
            fb.func_147610_a(true);
            // the first 8 frames are warm-up and not recorded
            for (int sample = -8; sample < 24; sample++) {
                GlStateManager.func_179096_D(); GlStateManager.func_179114_b(20, 1, 0, 0);
                GlStateManager.func_179114_b(30, 0, 1, 0);
                // The view transform is rebuilt every frame, and shifting by half the structure
                // bounds centres the craft in the fixed projection.
                GlStateManager.func_179137_b(-craft.structure.bounds.field_72336_d / 2.0,
                        -craft.structure.bounds.field_72337_e / 2.0, -craft.structure.bounds.field_72334_f / 2.0);
                GlStateManager.func_179132_a(true); GlStateManager.func_179082_a(0.10f, 0.15f, 0.20f, 1);
                GlStateManager.func_179086_m(16640); GlStateManager.func_179126_j();
                mc.func_110434_K().func_110577_a(TextureMap.field_110575_b);
                // glFinish before the start time keeps earlier GPU work out of the sample; CPU
                // time covers only the render call and GPU time the wait in the second glFinish.
                GL11.glFinish(); RenderGroundVehicle.beginFrame(); long start = System.nanoTime();
                renderer.func_76986_a(craft, 0, 0, 0, craft.field_70177_z, 1);
                long uploaded = System.nanoTime(); GL11.glFinish();
                if (sample >= 0) { cpu[sample] = uploaded - start; gpu[sample] = System.nanoTime() - uploaded; }
            }
            // The screenshot is read from the offscreen framebuffer after the loop, so it shows
            // the last recorded frame.
            ImageIO.write(ScreenShotHelper.func_186719_a(320, 240, fb), "png",
                    new File(output, "shot_existing_" + label + ".png"));
            stats("render-cpu", cpu, label + " cells=" + craft.structure.cells.size()
                    + " tiles=" + RenderGroundVehicle.tileDraws());
            stats("render-GPU-finish", gpu, label);
        } finally {
            // Pops modelview first, since that is the current matrix mode, then projection, then
            // returns to modelview before popping the attributes.
            GlStateManager.func_179121_F(); GlStateManager.func_179128_n(GL11.GL_PROJECTION);
            GlStateManager.func_179121_F(); GlStateManager.func_179128_n(GL11.GL_MODELVIEW); GL11.glPopAttrib();
            fb.func_147608_a(); mc.func_147110_a().func_147610_a(true);
            GlStateManager.func_179126_j(); GlStateManager.func_179132_a(true); GlStateManager.func_179089_o();
            GlStateManager.func_179145_e(); GlStateManager.func_179131_c(1, 1, 1, 1);
            // The temporary craft is marked dead and renderer caches for the client world are
            // released, so the next variant starts without leftovers.
            craft.func_70106_y(); RenderGroundVehicle.cleanup(mc.field_71441_e);
        }
    }
}
