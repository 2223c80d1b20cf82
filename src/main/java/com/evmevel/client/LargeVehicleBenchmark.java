/*
 * Runs an automated benchmark of a saved ground vehicle, enabled by a system property, driven from
 * client tick, render tick and server tick hooks. tick advances a stage machine (0 create world, 1
 * open the CSV and place the player, 2 settle, 4 move to the next scene, 5 quit). render times
 * frames between its START and END phases, moves stage 2 to measuring stage 3, and at the end
 * writes a CSV row and a screenshot. serverTick adds up the craft's server-side path during the
 * last scene. Static state is shared across the client and integrated server threads.
 */
package com.evmevel.client;

import com.sun.management.ThreadMXBean;
import com.evmevel.canopy.CanopyInteractions;
import com.evmevel.items.ModItems;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleCollision;
import com.evmevel.vehicle.VehicleLookup;
import com.evmevel.vehicle.VehicleService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraft.world.World;
import net.minecraftforge.fml.common.gameevent.TickEvent;

import org.lwjgl.opengl.GL11;

public final class LargeVehicleBenchmark {
    private static final boolean ENABLED = Boolean.getBoolean("evmevel.largeVehicleBenchmark");
    private static final BlockPos CONTROLLER = new BlockPos(1347, 75, -12142);
    /**
     * Stage and scene are read by serverTick on the server thread, so they are volatile.
     */
    private static volatile int stage;
    private static volatile int scene;
    private static int ticks;
    private static int frames;
    /**
     * nanoTime of the last reset or boarding; render waits 8 seconds past it before measuring.
     */
    private static long settled;
    private static long start;
    private static long cpu;
    private static long bytes;
    private static long lastFrame;
    private static double interval;
    private static double moveX;
    private static double moveZ;
    private static double sampledPath;
    private static boolean reverse;
    // Shared between the client thread and the integrated server thread.
    private static volatile MinecraftServer benchmarkServer;
    /**
     * Summed horizontal distance the server-side craft moved per tick in the moving scene; render
     * subtracts the snapshot taken when measuring starts.
     */
    private static volatile double serverPath;
    private static double previousServerX;
    private static double previousServerZ;
    private static boolean tracking;
    /**
     * Server ticks whose step exceeded 0.001 blocks; compared against sampledTicks the same way
     * serverPath is compared against sampledPath.
     */
    private static volatile int movingTicks;
    private static int sampledTicks;
    private static PrintWriter csv;
    private static File output;
    /**
     * Set once the server-side setup for scene 2 has run, so it is issued a single time.
     */
    private static boolean requested;
    /**
     * Stays true after scene 2, so later craft scenes reuse the same boarded craft and origin
     * logic.
     */
    private static boolean boarded;
    /**
     * Each entry holds frame time ms, render CPU ms, allocated bytes and frame interval ms,
     * indexed by pct's column.
     */
    private static final List<double[]> samples = new ArrayList<>();
    private static final int SAMPLES = Integer.getInteger("evmevel.largeBenchmarkSamples", 60);
    private static final int WARM_FRAMES = Integer.getInteger("evmevel.largeBenchmarkWarmFrames", 50);
    private static final boolean COMPARE = Boolean.getBoolean("evmevel.largeBenchmarkCompare");
    /**
     * The last name is always the moving scene and index 2 is the first craft scene; COMPARE
     * inserts a reference scene at index 2, shifting the others up by one.
     */
    private static final String[] NAMES = COMPARE
            ? new String[] { "native_north", "native_controller", "taxi_stopped_reference", "taxi_stopped", "taxi_moving" }
            : new String[] { "native_north", "native_controller", "taxi_stopped", "taxi_moving" };
    private static final ThreadMXBean BEAN = (ThreadMXBean) ManagementFactory.getThreadMXBean();

    public static boolean enabled() {
        return ENABLED;
    }

    private static EntityPlayerMP actor(Minecraft mc) {
        return mc.func_71401_C().func_184103_al().func_181057_v().get(0);
    }

    /**
     * Returns the first loaded vehicle that has a structure and is not flagged by field_70128_L,
     * or null when none qualifies.
     */
    private static EntityGroundVehicle craft(World world) {
        for (EntityGroundVehicle entity : VehicleLookup.loaded(world))
            if (!entity.field_70128_L && entity.structure != null)
                return entity;
        return null;
    }

    public static void tick(Minecraft mc, File directory) {
        if (!ENABLED)
            return;
        try {
            output = directory;
            // Options are reapplied on every tick, so every scene renders with the same settings
            // even if something changes them in between.
            mc.field_71474_y.field_82881_y = false;
            mc.field_71474_y.field_74352_v = false;
            mc.field_71474_y.field_74350_i = 260;
            mc.field_71474_y.field_151451_c = 6;
            mc.field_71474_y.field_74334_X = 70F;
            mc.field_71474_y.field_74319_N = true;
            mc.field_71474_y.field_74336_f = false;
            if (mc.field_71441_e == null) {
                // Waits more than 40 ticks with no world and no server before creating the world;
                // setting stage 1 first keeps this from running again.
                if (stage == 0 && ++ticks > 40 && mc.func_71401_C() == null) {
                    stage = 1; mc.func_71371_a("benchmark-world", "Large vehicle benchmark", null);
                }
                return;
            }
            if (mc.field_71439_g == null)
                return;
            // Any open screen is dismissed each tick so the key states set below reach the player.
            if (mc.field_71462_r != null) { mc.func_147108_a(null); mc.func_71381_h(); }
            if (stage == 1) {
                benchmarkServer = mc.func_71401_C();
                // The header's column order must match the printf in render.
                csv = new PrintWriter(new File(output, "large-vehicle.csv"));
                csv.println("scene,frames,complete_p50_ms,complete_p95_ms,render_cpu_p50_ms,allocated_p50_bytes,server_tick_ms,tiles,interval_p50_ms,travel_blocks,measured_path_blocks,moving_server_ticks");
                BEAN.setThreadAllocatedMemoryEnabled(true);
                BEAN.setThreadCpuTimeEnabled(true);
                position(mc);
                stage = 2;
            }
            if (stage == 4) {
                // Passing the last scene ends the run. The optional terrain benchmark runs on the
                // server thread, and get() waits for it before the CSV closes. The two collision
                // flags are restored to the values position gives non-reference scenes.
                if (++scene == NAMES.length) {
                    if (Boolean.getBoolean("evmevel.largeBenchmarkTerrain"))
                        mc.func_71401_C().func_152344_a(() -> VehicleTerrainBenchmark.run(actor(mc).field_70170_p, craft(actor(mc).field_70170_p), output)).get();
                    csv.close(); CanopyInteractions.localCollisionBounds = true; VehicleCollision.legacyTerrainGrid = false; System.out.println("[evmevel] large-vehicle-benchmark PASS"); mc.func_71400_g(); stage = 5;
                    return;
                }
                requested = false; position(mc); stage = 2;
            }
            // Only scene 2 requests and boards the craft; later scenes skip this block because
            // boarded is already true.
            if (stage == 2 && scene == 2) {
                if (!requested) {
                    // Runs on the server thread and blocks through get() until done: creative
                    // mode, flying flag, teleport beside CONTROLLER, the CONFIGURIZER in hand,
                    // then screenMode on the controller.
                    mc.func_71401_C().func_152344_a(() -> {
                        EntityPlayerMP p = actor(mc);
                        p.func_71033_a(GameType.CREATIVE); p.field_71075_bZ.field_75100_b = true;
                        p.func_71016_p(); p.field_71135_a.func_147364_a(1347.5, 77, -12139.5, 180f, 0f);
                        p.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(ModItems.CONFIGURIZER));
                        p.func_71120_a(p.field_71069_bz); VehicleService.screenMode(p, CONTROLLER, null, 1);
                    }).get(); requested = true;
                }
                EntityGroundVehicle seen = craft(mc.field_71441_e);
                if (seen == null || seen.transferInProgress) {
                    // ticks was zeroed by position, so this allows 3600 client ticks for the craft
                    // to appear and finish transferring.
                    if (++ticks > 3600) throw new IllegalStateException("Saved craft did not assemble; inspect controller/transfer messages in benchmark log");
                    return;
                }
                if (!boarded) {
                    if (seen.field_70170_p != mc.field_71441_e || seen.view.parent != mc.field_71441_e)
                        throw new IllegalStateException("Client vehicle uses a foreign physical world");
                    System.out.println("[evmevel] large-vehicle client-world=" + seen.field_70170_p.getClass().getName() + " parent=" + seen.view.parent.getClass().getName() + " hull=" + seen.collision.bounds);
                    // Boards on the server thread and saves the structure to captured-craft.nbt.
                    // Either failure is thrown on that thread and resurfaces here through get().
                    mc.func_71401_C().func_152344_a(() -> {
                        EntityGroundVehicle vehicle = craft(actor(mc).field_70170_p);
                        if (vehicle == null || !vehicle.board(actor(mc)))
                            throw new IllegalStateException("Could not board actual saved pilot seat");
                        try { CompressedStreamTools.func_74799_a(vehicle.structure.write(), new FileOutputStream(new File(output, "captured-craft.nbt"))); }
                        catch (IOException e) { throw new IllegalStateException(e); }
                    }).get();
                    // Resets the travel origin, the settle clock and the frame count, so warm-up
                    // restarts from the moment of boarding.
                    boarded = true; moveX = seen.field_70165_t; moveZ = seen.field_70161_v;
                    settled = System.nanoTime(); frames = 0;
                }
            }
            // Scenes 0 and 1 re-pin the client player each tick at the coordinates position sent
            // to the server, with zero velocity; scene 0 looks down 5 degrees and scene 1 up 5.
            if (scene < 2) {
                double x = scene == 0 ? 1313D : 1330D;
                double y = scene == 0 ? 69D : 78D;
                double z = scene == 0 ? -12098D : -12124D;
                mc.field_71439_g.func_70012_b(x, y, z, 180f, scene == 0 ? -5f : 5f);
                mc.field_71439_g.field_70179_y = mc.field_71439_g.field_70181_x = mc.field_71439_g.field_70159_w = 0;
            } else {
                // In craft scenes the view is held at yaw 180 and pitch 0, so every frame sees the
                // same angle.
                mc.field_71439_g.field_70177_z = mc.field_71439_g.field_70126_B = 180f;
                mc.field_71439_g.field_70125_A = mc.field_71439_g.field_70127_C = 0f;
                EntityGroundVehicle e = craft(mc.field_71441_e);
                boolean moving = scene == NAMES.length - 1;
                if (moving && e != null) {
                    // Distance travelled along the craft's forward axis; drive back and forth around it.
                    double yaw = Math.toRadians(e.field_70177_z);
                    double fx = e.structure.facing.func_82601_c(), fz = e.structure.facing.func_82599_e();
                    double along = (e.field_70165_t - moveX) * (fx * Math.cos(yaw) - fz * Math.sin(yaw)) + (e.field_70161_v - moveZ) * (fx * Math.sin(yaw) + fz * Math.cos(yaw));
                    // Hysteresis keeps the craft shuttling: it drives forward until along exceeds
                    // 3.5, then reverses until along drops below 2.5. For example, 3.6 sets
                    // reverse, 3.0 keeps it, and 2.4 clears it.
                    if (!reverse && along > 3.5)
                        reverse = true;
                    else if (reverse && along < 2.5)
                        reverse = false;
                }
                // Both keys are released in every scene except the moving one.
                KeyBinding.func_74510_a(mc.field_71474_y.field_74351_w.func_151463_i(), moving && !reverse);
                KeyBinding.func_74510_a(mc.field_71474_y.field_74368_y.func_151463_i(), moving && reverse);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Large saved vehicle benchmark scene=" + scene + " stage=" + stage, e);
        }
    }

    private static void position(Minecraft mc) throws Exception {
        // Only the COMPARE reference scene uses the legacy terrain grid and non-local canopy
        // bounds; every other scene uses the opposite settings.
        CanopyInteractions.localCollisionBounds = !COMPARE || scene != 2;
        VehicleCollision.legacyTerrainGrid = COMPARE && scene == 2;
        // lastFrame is reset to 0 so the first interval of a scene records 0 instead of the gap
        // across scenes.
        samples.clear(); frames = ticks = 0; reverse = false;
        serverPath = 0; movingTicks = 0; lastFrame = 0; settled = System.nanoTime();
        EntityGroundVehicle moving = craft(mc.field_71441_e);
        if (moving != null) { moveX = moving.field_70165_t; moveZ = moving.field_70161_v; }
        // Scenes 0 and 1 switch the server player to spectator at fixed spots and set the game
        // rules and world time, so the view does not change during sampling.
        if (scene < 2)
            mc.func_71401_C().func_152344_a(() -> {
                EntityPlayerMP p = actor(mc);
                p.func_71033_a(GameType.SPECTATOR);
                p.field_71135_a.func_147364_a(scene == 0 ? 1313D : 1330D,
                        scene == 0 ? 69D : 78D, scene == 0 ? -12098D : -12124D,
                        180f, 0f);
                p.field_70170_p.func_82736_K().func_82764_b("doDaylightCycle", "false");
                p.field_70170_p.func_82736_K().func_82764_b("doWeatherCycle", "false");
                p.field_70170_p.func_82736_K().func_82764_b("doMobSpawning", "false");
                p.field_70170_p.func_72877_b(6000L); p.field_70170_p.func_72894_k(0F);
            }).get();
        System.out.println("[evmevel] large-vehicle settling " + NAMES[scene]);
    }

    public static void render(TickEvent.RenderTickEvent event) {
        // Frames are only handled while settling (stage 2) or measuring (stage 3).
        if (!ENABLED || stage < 2 || stage > 3)
            return;
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71441_e == null || mc.field_71439_g == null)
            return;
        // Craft scenes ignore frames until the craft is boarded and visible, so warm-up counts
        // only frames that draw it.
        if (scene >= 2 && (!boarded || craft(mc.field_71441_e) == null))
            return;
        if (event.phase == TickEvent.Phase.START) {
            // glFinish before the timestamp keeps GPU work queued by earlier frames out of this
            // frame's time.
            GL11.glFinish(); start = System.nanoTime(); interval = lastFrame == 0 ? 0 : (start - lastFrame) / 1e6; lastFrame = start;
            cpu = BEAN.getCurrentThreadCpuTime(); bytes = BEAN.getThreadAllocatedBytes(Thread.currentThread().getId());
            return;
        }
        // CPU time and allocation are deltas for the render thread only, taken between the START
        // and END phases.
        long elapsedCpu = BEAN.getCurrentThreadCpuTime() - cpu;
        long allocated = BEAN.getThreadAllocatedBytes(Thread.currentThread().getId()) - bytes;
        // The second glFinish makes complete include this frame's GPU work.
        GL11.glFinish(); long complete = System.nanoTime() - start;
        if (stage == 2) {
            // Measuring starts only once all three hold: at least WARM_FRAMES frames (50 by
            // default), 8 seconds since settling began, and CONTROLLER's position loaded in the
            // client world.
            if (++frames >= WARM_FRAMES && System.nanoTime() - settled >= 8_000_000_000L && mc.field_71441_e.func_175667_e(CONTROLLER)) {
                // Snapshots the server counters so the row reports only path and ticks from the
                // measuring window.
                sampledPath = serverPath; sampledTicks = movingTicks;
                stage = 3; VehicleRenderProfile.begin(); System.out.println("[evmevel] large-vehicle measuring " + NAMES[scene]);
            }
            return;
        }
        samples.add(new double[] { complete / 1e6, elapsedCpu / 1e6, allocated, interval });
        // The moving scene can use its own sample count from a property, defaulting to SAMPLES
        // (60).
        if (samples.size() < (scene == NAMES.length - 1 ? Integer.getInteger("evmevel.largeBenchmarkMovingSamples", SAMPLES) : SAMPLES))
            return;
        // Divides each entry of the server array by 1e6 and averages them; the result fills the
        // server_tick_ms column.
        double server = 0; for (long n : mc.func_71401_C().field_71311_j) server += n / 1e6; server /= mc.func_71401_C().field_71311_j.length;
        // travel is the straight-line offset from the scene origin, so the shuttling motion can
        // leave it small; measured gives the path length instead.
        EntityGroundVehicle e = craft(mc.field_71441_e); double travel = e == null ? 0 : Math.hypot(e.field_70165_t - moveX, e.field_70161_v - moveZ);
        double measured = scene == NAMES.length - 1 ? serverPath - sampledPath : 0;
        int active = scene == NAMES.length - 1 ? movingTicks - sampledTicks : 0;
        // The moving row is rejected unless the server craft covered at least 0.5 blocks over at
        // least 5 moving ticks during measurement.
        if (scene == NAMES.length - 1 && (measured < 0.5 || active < 5))
            throw new IllegalStateException("Taxi sampling did not sustain authoritative movement: measured-path=" + measured + " moving-ticks=" + active + " travel=" + travel + " ridden=" + mc.field_71439_g.func_184218_aH() + " craft=" + (e == null ? "missing" : e.field_70165_t + "," + e.field_70163_u + "," + e.field_70161_v));
        // The tiles column is the craft view's tile count, or the size of the world's
        // field_147482_g list when no craft is found.
        csv.printf(Locale.ROOT, "%s,%d,%.4f,%.4f,%.4f,%.0f,%.4f,%d,%.4f,%.4f,%.4f,%d%n", NAMES[scene], samples.size(), pct(0, .5), pct(0, .95), pct(1, .5), pct(2, .5), server, e == null ? mc.field_71441_e.field_147482_g.size() : e.view.tiles.size(), pct(3, .5), travel, measured, active);
        csv.flush();
        try { VehicleRenderProfile.write(output, NAMES[scene], samples.size()); } catch (IOException failure) { throw new IllegalStateException(failure); }
        ScreenShotHelper.func_148259_a(output, "large-" + NAMES[scene] + ".png", mc.field_71443_c, mc.field_71440_d, mc.func_147110_a());
        System.out.println("[evmevel] large-vehicle result " + NAMES[scene] + " ms=" + pct(0, .5) + " cpu=" + pct(1, .5) + " bytes=" + pct(2, .5) + " controls=" + (e == null ? "none" : e.diagnostics.summary()) + " renderer=" + RenderGroundVehicle.profile());
        // Stage 4 makes the next client tick advance the scene and reset state through position.
        stage = 4;
    }

    public static void serverTick(TickEvent.ServerTickEvent event) {
        if (!ENABLED || event.phase != TickEvent.Phase.END)
            return;
        final MinecraftServer server = benchmarkServer;
        // Path is counted only in the moving scene during stages 2 and 3. Clearing tracking makes
        // the first tick after any gap record a position without adding distance, so no jump is
        // counted.
        if (server == null || scene != NAMES.length - 1 || stage < 2 || stage > 3) {
            tracking = false;
            return;
        }
        // Looks up the craft in the server world returned for index 0.
        EntityGroundVehicle e = craft(server.func_71218_a(0));
        if (e == null) {
            tracking = false;
            return;
        }
        if (tracking) {
            double distance = Math.hypot(e.field_70165_t - previousServerX, e.field_70161_v - previousServerZ);
            serverPath += distance;
            // Steps of 0.001 blocks or less are not counted as moving ticks, though they still add
            // to serverPath.
            if (distance > 1.0E-3)
                movingTicks++;
        }
        previousServerX = e.field_70165_t;
        previousServerZ = e.field_70161_v;
        tracking = true;
    }

    /**
     * Lower nearest-rank percentile of one column: the sorted values are indexed at
     * floor((n-1)*q). With 60 samples, p50 is index 29 and p95 is index floor(59*0.95) = 56.
     */
    private static double pct(int column, double quantile) {
        double[] values = new double[samples.size()];
        for (int i = 0; i < values.length; i++)
            values[i] = samples.get(i)[column];
        Arrays.sort(values);
        return values[(int) ((values.length - 1) * quantile)];
    }

    private LargeVehicleBenchmark() {}
}
