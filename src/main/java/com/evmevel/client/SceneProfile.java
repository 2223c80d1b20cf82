/*
 * Runs an unattended client benchmark as a state machine driven from two entry points: tick keeps
 * the option values fixed, launches the save and pins the player to the current pose, and render
 * takes each RenderTickEvent phase to measure frames and advance the stage. For each camera the
 * world settles, then a natural window records frame, GPU, thread CPU and allocation figures.
 * Stack sampling and per-renderer tile timing follow, then ablation turns renderer groups off one
 * at a time, and screenshots are optional. Results build up in the shared report and are written
 * per camera, after which the next camera, the vehicle sequence or shutdown follows. Vehicle runs
 * step through their own VStep sequence of convert, board, drive, park and seated-view windows,
 * reusing the GPU query ring and the stack sampler.
 */
package com.evmevel.client;

import com.sun.management.ThreadMXBean;
import com.evmevel.blocks.BlockVandorDoor;
import com.evmevel.items.ModItems;
import com.evmevel.segmented.SegmentedDoorTile;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleLookup;
import com.evmevel.vehicle.VehicleService;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.tileentity.TileEntityRendererDispatcher;
import net.minecraft.client.renderer.tileentity.TileEntitySpecialRenderer;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.storage.ExtendedBlockStorage;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

import org.lwjgl.opengl.ARBTimerQuery;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GLContext;

/**
 * Opt-in client profiler: loads a save, holds a fixed camera and records frame, GPU, tile renderer
 * and vehicle timings. Tile renderers are wrapped once the world has loaded.
 */
public final class SceneProfile 
{
    /**
     * Read once when the class loads; every public entry point returns at once when it is false,
     * so the property has to be set before this class is first used.
     */
    private static final boolean ENABLED = Boolean.getBoolean("evmevel.sceneProfile");
    private static final String SAVE = System.getProperty("evmevel.sceneProfileSave", "benchmark-world");
    /**
     * Not final: the static block and nextCamera replace it with each camera's pose, in the order
     * x,y,z,yaw,pitch that parse checks. The default pose lies in chunk 82,-760 for missingChunks
     * and inventory.
     */
    private static double[] CAMERA = parse(System.getProperty("evmevel.sceneProfileCamera", "1317,118,-12147,142.4,4.8"));
    /** label@x,y,z,yaw,pitch entries separated by ';', measured one after another in one launch. */
    private static final List<String[]> CAMERAS = cameras(System.getProperty("evmevel.sceneProfileCameras", ""));
    /**
     * Index of the camera being measured; finish increments it after writing, and only camera 0
     * gets the animated sprite report.
     */
    private static int cameraIndex;
    /**
     * World time written by place on every placement, along with the gamerules and weather flags
     * it sets.
     */
    private static final long TIME = Long.getLong("evmevel.sceneProfileTime", 1000L);
    /**
     * 0 keeps the current render distance; a positive value is written into the options on every
     * tick.
     */
    private static final int RENDER_DISTANCE = Integer.getInteger("evmevel.sceneProfileRenderDistance", 0);
    /**
     * Length of the natural measurement window that follows LEAD.
     */
    private static final int SECONDS = Integer.getInteger("evmevel.sceneProfileSeconds", 45);
    /**
     * Length of the TIMING window in which every wrapped tile renderer is timed.
     */
    private static final int TIMING_SECONDS = Integer.getInteger("evmevel.sceneProfileTimingSeconds", 20);
    /**
     * Cap on single-block ablation groups: finishTiming takes this many Block keys from the
     * cost-sorted list, six by default.
     */
    private static final int ABLATE = Integer.getInteger("evmevel.sceneProfileAblate", 6);
    /**
     * Each ablation group runs two windows of this length, rendered and then omitted, so one group
     * takes twice this; the first half second of each window is not averaged.
     */
    private static final int ABLATE_SECONDS = Integer.getInteger("evmevel.sceneProfileAblateSeconds", 8);
    /**
     * LEAD frames are not recorded; this only lets the scene run before the natural window starts.
     */
    private static final int LEAD_SECONDS = Integer.getInteger("evmevel.sceneProfileLeadSeconds", 6);
    /**
     * Minimum settle time even when the scene turns steady sooner: a scene steady at 8 s still
     * waits until 20 s by default.
     */
    private static final int SETTLE_SECONDS = Integer.getInteger("evmevel.sceneProfileSettleSeconds", 20);
    /**
     * Seconds from settleStart after which settle logs FAIL and quits the client.
     */
    private static final int SETTLE_TIMEOUT = Integer.getInteger("evmevel.sceneProfileSettleTimeout", 600);
    /**
     * Not final for the same reason as CAMERA; it names the report, screenshot and stack files of
     * the current camera.
     */
    private static String LABEL = System.getProperty("evmevel.sceneProfileLabel", "run");

    /* A camera list starts with its first entry. */
    static
    {
        // Has to stay below the LABEL and CAMERA initializers: static initializers run in text
        // order, so an earlier position would let those initializers overwrite the first camera's
        // values.
        if (!CAMERAS.isEmpty())
        {
            LABEL = CAMERAS.get(0)[0];
            CAMERA = parse(CAMERAS.get(0)[1]);
        }
    }

    /** Shots separated by ';': x,y,z,tx,ty,tz, near:block:n, at:x:y:z or cycle:x:y:z. */
    private static final String SHOTS = System.getProperty("evmevel.sceneProfileShots", "");
    /**
     * Shot pose override, read by tick and place instead of CAMERA while non-null. It is set by
     * shots and cleared when the shot list ends or the next camera starts. Chunk checks, nearest
     * and inventory still centre on CAMERA.
     */
    private static double[] camera;
    /**
     * Index of the current entry in SHOTS.
     */
    private static int shot;
    /**
     * 0 sets up the next pose. In the plain shot form, 1 waits for the first screenshot and 2 for
     * the second; for a door cycle, 1 to 5 stand for the cycle's five steps.
     */
    private static int shotStep;
    /**
     * Length of SAMPLE, the stack-sampling window between NATURAL and TIMING.
     */
    private static final int SAMPLE_SECONDS = Integer.getInteger("evmevel.sceneProfileSampleSeconds", 15);
    /**
     * Top-level stages in run order. render skips every stage whose ordinal is below SETTLE, and
     * DONE, so any new stage has to keep that ordering relative to SETTLE and DONE.
     */
    private enum Stage 
	{
        MENU, LOADING, SETTLE, LEAD, NATURAL, SAMPLE, TIMING, ABLATION, SHOTS, VEHICLE, DONE
    }

    /**
     * Starts at MENU; tick moves it to LOADING, and everything after that is driven from render,
     * except the LOADING to SETTLE step.
     */
    private static Stage stage = Stage.MENU;
    /**
     * Counts tick calls spent in MENU, before the save is launched.
     */
    private static int menuTicks;
    /**
     * Placements for the current camera; tick stops retrying at 40 and nextCamera resets the
     * count.
     */
    private static int serverPlacements;
    /**
     * Start of the current stage's window in System.nanoTime. During SETTLE it serves only as the
     * 10 s log timer, so settle durations use settleStart.
     */
    private static long stageStart;
    /**
     * 0 means no previous frame, which makes the next interval 0, and every collector drops a 0
     * interval.
     */
    private static long lastFrame;
    /**
     * Start of the current quiet stretch, or 0 while not quiet.
     */
    private static long noUpdatesSince;
    private static long settleStart;
    /**
     * Last quiet frame, used by the 90 s fallback in settle.
     */
    private static long lastQuiet;
    /**
     * Refreshed from every tick call; reports, screenshots and stack files all go here.
     */
    private static File output;
    /**
     * One report for the current camera or vehicle. nextCamera and startVehicle empty it, and
     * finish or finishVehicle write it.
     */
    private static final StringBuilder report = new StringBuilder();
    /**
     * The cast to the com.sun.management interface gives per-thread allocation counters, and it
     * succeeds only on JVMs whose bean implements that interface.
     */
    private static final ThreadMXBean BEAN = (ThreadMXBean) ManagementFactory.getThreadMXBean();
    /**
     * Natural-window frame intervals in nanoseconds, zero intervals excluded.
     */
    private static final List<Long> intervals = new ArrayList<>();
    /** GPU frame times from paired timestamp queries, read from a ring so the CPU never waits on a result. */
    private static final List<Long> gpuFrames = new ArrayList<>();
    /**
     * Ring size. Each slot holds a start and an end query, so 32 query objects in all; a slot's
     * result is read 15 frames after it was written.
     */
    private static final int QUERIES = 16;
    /**
     * Used as per-slot pending flags: 1 once the end timestamp is queued, back to 0 after the
     * result is read.
     */
    private static final long[] gpuStartQ = new long[QUERIES];
    private static final long[] gpuEndQ = new long[QUERIES];
    /**
     * Created on first use and kept for the rest of the run; slot s uses queries[2s] for the frame
     * start and queries[2s+1] for the frame end.
     */
    private static int[] queries;
    /**
     * Frame counter of the ring; the slot is the cursor modulo QUERIES.
     */
    private static int gpuCursor;
    /**
     * Whether the context reports ARB_timer_query. When false, no GPU lines are written.
     */
    private static boolean gpuTimers;
    /**
     * Thread CPU time taken when the natural window starts; natural reports the difference.
     */
    private static long cpuStart;
    private static long bytesStart;
    /**
     * Parallel to groups and ablationResults: index i in all three refers to the same ablation
     * group.
     */
    private static final List<String> groupNames = new ArrayList<>();
    private static final List<Set<Object>> groups = new ArrayList<>();
    /**
     * Current group. ablationOmitted false means its rendered window is running, true means its
     * omitted window is.
     */
    private static int ablationIndex;
    private static boolean ablationOmitted;
    /**
     * Sum and count of frame intervals in the current ablation window, after the half-second skip.
     */
    private static long windowNanos;
    private static long windowFrames;
    /**
     * One {rendered ms, omitted ms} pair per group, added when the group's rendered window ends.
     */
    private static final List<double[]> ablationResults = new ArrayList<>();
    /** Ablation group key standing for the evmevel animated sprites. */
    private static final Object ANIMATIONS = new Object();
    /** Sprites taken out of the animated list while paused, restored on unpause. */
    private static final List<TextureAtlasSprite> PAUSED = new ArrayList<>();
    /** The current door cycle shot spec, or null. */
    private static String cycleDoor;
    /**
     * Time of the last waiting-shot log line, so that line appears at most every 10 s.
     */
    private static long lastShotLog;

    /** Vehicles to profile, name@controllerX,Y,Z entries separated by ';'. */
    private static final List<String[]> VEHICLES =
            cameras(System.getProperty("evmevel.sceneProfileVehicles", ""));
    /** Seconds of each vehicle measurement window. */
    private static final int VEHICLE_WINDOW = Integer.getInteger("evmevel.sceneProfileVehicleSeconds", 20);
    /**
     * Next vehicle in VEHICLES; finishVehicle increments it.
     */
    private static int vehicleIndex;
    private static VStep vstep;
    private static String vname;
    /**
     * Parsed from the vehicle entry; craft measures distance to it.
     */
    private static BlockPos vcontroller;
    /**
     * Start of the current vehicle step; vnext resets it.
     */
    private static long vstart;
    /**
     * Start of conversion, and later reused as the start of parking.
     */
    private static long vconvertStart;
    /**
     * Highest server tick time, in ms, seen in the current vehicle window.
     */
    private static double vmaxTick;
    /**
     * Craft position when driving starts; vehicleTick measures travel along the heading from here.
     */
    private static double vmoveX, vmoveZ;
    /**
     * True while backing up toward the start point.
     */
    private static boolean vreverse;
    /**
     * Keeps BOARD from queuing more than one boarding request per step.
     */
    private static boolean vrequested;
    /**
     * Seated eye pose {x, y, z, yaw, pitch} saved in BOARD and restored each tick in NATIVE.
     */
    private static double[] veye;
    private static final List<Long> vintervals = new ArrayList<>();
    /**
     * Entity IDs loaded before conversion, excluded by craft on the client world.
     */
    private static final Set<Integer> vbefore = new HashSet<>();
    /**
     * Time of the last park request; 0 makes the first request go out at once.
     */
    private static long vparkRequested;
    /** GPU frame times of the vehicle windows, from the same query ring. */
    private static final List<Long> vgpu = new ArrayList<>();
    /**
     * Thread CPU time at the start of the current vehicle window.
     */
    private static long vcpuStart;
    /** Index of the next comparison screenshot. */
    private static int vshot;

    /**
     * Vehicle steps in the order vehicleFrame normally walks them. The _SAMPLE steps run the stack
     * sampler, CONVERT_SETTLE and PARK_SETTLE wait for chunk updates, and CONVERT, BOARD and PARK
     * can jump straight to finishVehicle on timeout.
     */
    private enum VStep 
	{
        APPROACH,
        CONVERT, CONVERT_SETTLE,
        BOARD,
        STOPPED, STOPPED_SAMPLE,
        COMPARE_SHOTS,
        MOVING, MOVING_SAMPLE,
        STOPPING,
        PARK, PARK_SETTLE,
        NATIVE, NATIVE_SAMPLE, DONE
    }

    private SceneProfile() {
    }
    /**
     * Splits a ';' list into {label, rest} pairs and skips blank entries. The text before the
     * first '@' must be non-empty, so an entry without '@' or starting with it throws. The rest is
     * not checked here: camera entries go to parse later, and vehicle entries are split by
     * startVehicle. Example: " a@1,2,3,0,0 ; " gives one pair {"a", "1,2,3,0,0"}, and an empty
     * property gives an empty list.
     */
    private static List<String[]> cameras(String spec) 
	{
        List<String[]> out = new ArrayList<>();
        for (String part : spec.split(";")) 
		{
            part = part.trim();
            if (part.isEmpty()) 
			{
                continue;
            }
            int at = part.indexOf('@');
            if (at < 1) 
			{
                throw new IllegalArgumentException("Camera entries need label@x,y,z,yaw,pitch");
            }
            out.add(new String[] { part.substring(0, at), part.substring(at + 1) });
        }
        return out;
    }

    public static boolean enabled() 
	{
        return ENABLED;
    }

    /**
     * Does no measuring; render does that. This keeps the fixed option values, launches the save
     * from the menu, closes screens, wraps renderers once, hands VEHICLE over to vehicleTick, and
     * otherwise pins the player to the current pose in spectator mode.
     */
    public static void tick(Minecraft mc, File directory) 
	{
        if (!ENABLED) 
		{
            return;
        }
        // Refreshed on every call, so later writers use the directory last handed in.
        output = directory;
        mc.field_71474_y.field_82881_y = false;
        mc.field_71474_y.field_74319_N = true;
        /* Vsync off and the frame limit raised so frame times reflect the scene, not a cap. */
        if (mc.field_71474_y.field_74352_v || mc.field_71474_y.field_74350_i != 260) 
		{
            // Written only when one value differs, so Display's VSync is not set again on every
            // call.
            mc.field_71474_y.field_74352_v = false;
            mc.field_71474_y.field_74350_i = 260;
            Display.setVSyncEnabled(false);
        }
        if (RENDER_DISTANCE > 0) 
		{
            mc.field_71474_y.field_151451_c = RENDER_DISTANCE;
        }

        if (mc.field_71441_e == null) 
		{
            // Launches only once: stage leaves MENU right here, and only after more than 60 calls
            // in MENU with func_71401_C() still null.
            if (stage == Stage.MENU && ++menuTicks > 60 && mc.func_71401_C() == null) 
			{
                stage = Stage.LOADING;
                System.out.println("[evmevel] scene-profile loading save " + SAVE);
                mc.func_71371_a(SAVE, SAVE, null);
            }
            return;
        }
        // Nothing below runs until both exist; every later step reaches server objects through
        // func_71401_C().
        if (mc.field_71439_g == null || mc.func_71401_C() == null) 
		{
            return;
        }
        if (mc.field_71462_r != null) 
		{
            /* Close any screen so the world keeps rendering. */
            mc.func_147108_a(null);
            mc.func_71381_h();
        }
        // Runs only once per launch, because LOADING moves straight to SETTLE here. nextCamera
        // later enters SETTLE directly, so install never wraps twice.
        if (stage == Stage.LOADING) 
		{
            install();
            stage = Stage.SETTLE;
            settleStart = stageStart = System.nanoTime();
            System.out.println("[evmevel] scene-profile settling renderDistance="
                    + mc.field_71474_y.field_151451_c + " display=" + mc.field_71443_c + "x" + mc.field_71440_d);
            /* Stop if the renderer is not the requested device. */
            String renderer = String.valueOf(GL11.glGetString(GL11.GL_RENDERER));
            String required = System.getProperty("evmevel.sceneProfileRenderer", "");
            System.out.println("[evmevel] scene-profile renderer=" + renderer);
            // An empty requirement turns the check off; otherwise this is a plain substring test
            // on the GL renderer string.
            if (!required.isEmpty() && !renderer.contains(required)) 
			{
                System.out.println("[evmevel] scene-profile FAIL renderer " + renderer
                        + " does not contain " + required);
                stage = Stage.DONE;
                mc.func_71400_g();
                return;
            }
            /* Stop if the display is narrower than required. */
            int minWidth = Integer.getInteger("evmevel.sceneProfileMinWidth", 0);
            if (mc.field_71443_c < minWidth) 
			{
                System.out.println("[evmevel] scene-profile FAIL display " + mc.field_71443_c + "x"
                        + mc.field_71440_d + " is narrower than " + minWidth);
                stage = Stage.DONE;
                mc.func_71400_g();
                return;
            }
        }
        // Vehicle runs handle the pose themselves, so the camera pin below is skipped.
        if (stage == Stage.VEHICLE) 
		{
            vehicleTick(mc);
            return;
        }
        // The first placement always happens. After that, while func_70092_e to the CAMERA point
        // exceeds 1.0, another placement is tried whenever func_82737_E() is a multiple of 20, up
        // to 40 per camera. Only in SETTLE; shots place their poses themselves.
        if (stage == Stage.SETTLE && (serverPlacements == 0 || (mc.field_71439_g.func_70092_e(
                CAMERA[0], CAMERA[1], CAMERA[2]) > 1.0 && serverPlacements < 40 && mc.field_71441_e.func_82737_E() % 20L == 0L))) {
            place(mc);
        }
        // The shot pose, when set, overrides CAMERA; both hold x, y, z, yaw, pitch.
        double[] c = camera == null ? CAMERA : camera;
        // Set on every call, together with the field copies and zeroing below, so the client view
        // cannot drift from the pose between server placements.
        mc.field_71439_g.func_70012_b(c[0], c[1], c[2], (float) c[3], (float) c[4]);
        mc.field_71439_g.field_70126_B = mc.field_71439_g.field_70177_z;
        mc.field_71439_g.field_70127_C = mc.field_71439_g.field_70125_A;
        mc.field_71439_g.field_70159_w = mc.field_71439_g.field_70181_x = mc.field_71439_g.field_70179_y = 0;
        if (mc.field_71442_b.func_178889_l() != GameType.SPECTATOR) 
		{
            mc.field_71442_b.func_78746_a(GameType.SPECTATOR);
        }
    }

    /**
     * Counts the placement at once, then queues the work through func_152344_a. The pose is read
     * when the task runs, so a camera change made before then is the one applied. The task sets
     * gamerules, world time and weather flags, then moves the matching EntityPlayerMP to spectator
     * at the pose; if no player matches, only the world settings apply.
     */
    private static void place(Minecraft mc) 
	{
        serverPlacements++;
        mc.func_71401_C().func_152344_a(() -> 
		{
            World world = mc.func_71401_C().func_71218_a(0);
            world.func_82736_K().func_82764_b("doDaylightCycle", "false");
            world.func_82736_K().func_82764_b("doWeatherCycle", "false");
            world.func_82736_K().func_82764_b("doMobSpawning", "false");
            world.func_72877_b(TIME);
            world.func_72912_H().func_76084_b(false);
            world.func_72912_H().func_76069_a(false);
            EntityPlayerMP player = mc.func_71401_C().func_184103_al().func_152612_a(mc.field_71439_g.func_70005_c_());
            double[] c = camera == null ? CAMERA : camera;
            if (player != null) 
			{
                player.func_71033_a(GameType.SPECTATOR);
                player.field_71135_a.func_147364_a(c[0], c[1], c[2], (float) c[3], (float) c[4]);
            }
        });
    }

    /**
     * Called for both phases of every RenderTickEvent. START only issues the frame-start GPU
     * timestamp; END measures the frame interval and advances the current stage.
     */
    public static void render(TickEvent.RenderTickEvent event) 
	{
        if (!ENABLED || stage.ordinal() < Stage.SETTLE.ordinal() || stage == Stage.DONE) {
            return;
        }
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71441_e == null) 
		{
            return;
        }
        if (event.phase == TickEvent.Phase.START) 
		{
            // Uses the same condition under which END calls gpuEnd, so each start timestamp
            // written to a slot gets its end timestamp in the same frame.
            if ((stage == Stage.NATURAL || vehicleGpuWindow()) && gpuTimers && queries != null) {
                int slot = gpuCursor % QUERIES;
                ARBTimerQuery.glQueryCounter(queries[slot * 2], ARBTimerQuery.GL_TIMESTAMP);
            }
            return;
        }
        long now = System.nanoTime();
        // The first frame after lastFrame is reset yields 0, which every collector skips.
        long interval = lastFrame == 0L ? 0L : now - lastFrame;
        lastFrame = now;
        switch (stage) 
		{
            case SETTLE: 
			{
                settle(mc, now);
                break;
            } 
			case LEAD: 
			{
                if (now - stageStart > LEAD_SECONDS * 1_000_000_000L) 
				{
                    beginNatural(now);
                }
                break;
            } 
			case NATURAL: 
			{
                natural(mc, now, interval);
                break;
            } 
			case SAMPLE: 
			{
                // When the sample window ends, the stack files are written and TIMING starts with
                // cleared stats, so renderer times cover only TIMING frames.
                if (now - stageStart > SAMPLE_SECONDS * 1_000_000_000L) {
                    Sampler.stop(output, LABEL);
                    stage = Stage.TIMING;
                    stageStart = System.nanoTime();
                    Timed.STATS.clear();
                    Timed.frames = 0;
                    Timed.timing = true;
                }
                break;
            } 
			case TIMING: 
			{
                // Counted once per END phase, so per-frame averages divide by the frames actually
                // rendered in TIMING.
                Timed.frames++;
                if (now - stageStart > TIMING_SECONDS * 1_000_000_000L) 
				{
                    finishTiming(now);
                }
                break;
            } 
			case ABLATION: 
			{
                ablation(mc, now, interval);
                break;
            } 
			case SHOTS: 
			{
                shots(mc, now);
                break;
            } 
			case VEHICLE: 
			{
                vehicleFrame(mc, now, interval);
                break;
            } 
			default: 
			{
                break;
            }
        }
    }
    /**
     * Waits until the chunks around the camera are loaded and chunk updates have gone quiet,
     * then starts the lead-in window, or the vehicle runs in vehicles-only mode.
     */
    private static void settle(Minecraft mc, long now) 
	{
        // Quiet needs every chunk of the square present and func_184384_n() true; any frame that
        // is not quiet restarts the five-second stretch.
        int missing = missingChunks(mc);
        boolean quiet = missing == 0 && mc.field_71438_f.func_184384_n();
        if (!quiet) 
		{
            noUpdatesSince = 0L;
        } 
		else 
		{
            if (noUpdatesSince == 0L) 
			{
                noUpdatesSince = now;
            }
            lastQuiet = now;
        }
        // Resetting stageStart here only times the next log line; settleStart keeps the settle
        // duration.
        if (now - stageStart > 10_000_000_000L) 
		{
            stageStart = now;
            System.out.println("[evmevel] scene-profile settle missingChunks=" + missing
                    + " chunkUpdatesPending=" + !mc.field_71438_f.func_184384_n()
                    + " " + mc.field_71438_f.func_72735_c()
                    + " fps=" + Minecraft.func_175610_ah() + " " + WallChunkBake.diagnostics()
                    + " " + DoorChunkBake.diagnostics());
        }
        /* Quiet for five seconds, or after 90 s with all chunks present and a quiet moment in the last two seconds. */
        boolean steady = (quiet && now - noUpdatesSince > 5_000_000_000L)
                || (missing == 0 && now - settleStart > 90_000_000_000L && now - lastQuiet < 2_000_000_000L);
        // Vehicles-only mode passes the same steady and minimum-time test, needs a non-empty
        // vehicle list, and skips LEAD and every camera measurement.
        if (steady && now - settleStart > SETTLE_SECONDS * 1_000_000_000L
                && Boolean.getBoolean("evmevel.sceneProfileVehiclesOnly") && !VEHICLES.isEmpty()) 
		{
            startVehicle(mc);
            return;
        }
        if (steady && now - settleStart > SETTLE_SECONDS * 1_000_000_000L) 
		{
            stage = Stage.LEAD;
            stageStart = now;
            // The runtime name is commonly pid@host, so the part before '@' is the process id;
            // without an '@' it is the whole name.
            String pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
            line("label", LABEL);
            line("settle_seconds", String.format(Locale.ROOT, "%.1f", (now - settleStart) / 1e9));
            line("render_distance", String.valueOf(mc.field_71474_y.field_151451_c));
            line("renders", mc.field_71438_f.func_72735_c());
            line("entities", mc.field_71438_f.func_72723_d());
            line("gl_renderer", GL11.glGetString(GL11.GL_RENDERER));
            line("display", mc.field_71443_c + "x" + mc.field_71440_d);
            System.out.println("[evmevel] scene-profile settled pid=" + pid + " label=" + LABEL
                    + " lead=" + LEAD_SECONDS + " natural=" + SECONDS);
        }
        // Checked in the same call after the steady test and timed from settleStart, 600 s by
        // default.
        if (now - settleStart > SETTLE_TIMEOUT * 1_000_000_000L)
		{
            System.out.println("[evmevel] scene-profile FAIL settle timeout missingChunks="
                    + missing + " " + mc.field_71438_f.func_72735_c());
            stage = Stage.DONE;
            mc.func_71400_g();
        }
    }

    /**
     * Counts chunks in a square of side 2r+1 around CAMERA, with r one less than render distance,
     * where func_186026_b gives null or the chunk reports func_76621_g(). Example: distance 12
     * gives r 11, a 23 by 23 square of 529 chunks.
     */
    private static int missingChunks(Minecraft mc) 
	{
        int r = mc.field_71474_y.field_151451_c - 1;
        // Flooring first puts negative fractional coordinates in the right block, and the
        // arithmetic shift then rounds toward negative infinity: -12147 maps to chunk -760, not
        // -759.
        int cx = (int) Math.floor(CAMERA[0]) >> 4;
        int cz = (int) Math.floor(CAMERA[2]) >> 4;
        int missing = 0;
        for (int dx = -r; dx <= r; dx++) 
		{
            for (int dz = -r; dz <= r; dz++) 
			{
                Chunk chunk = mc.field_71441_e.func_72863_F().func_186026_b(cx + dx, cz + dz);
                if (chunk == null || chunk.func_76621_g()) 
				{
                    missing++;
                }
            }
        }
        return missing;
    }

    /**
     * Clears the natural buffers, turns on per-thread CPU and allocation accounting where
     * supported, and takes baselines so natural reports differences. Queries are created once and
     * reused. The cursor restarts at 0, so no GPU sample is read before the sixteenth frame.
     */
    private static void beginNatural(long now) 
	{
        stage = Stage.NATURAL;
        stageStart = now;
        intervals.clear();
        gpuFrames.clear();
        if (BEAN.isThreadCpuTimeSupported()) 
		{
            BEAN.setThreadCpuTimeEnabled(true);
        }
        if (BEAN.isThreadAllocatedMemorySupported()) 
		{
            BEAN.setThreadAllocatedMemoryEnabled(true);
        }
        // Baseline for the calling thread, the one that delivers render events, since natural
        // reads the same thread later.
        cpuStart = BEAN.getCurrentThreadCpuTime();
        bytesStart = bytes();
        // Checked again for every natural window.
        gpuTimers = GLContext.getCapabilities().GL_ARB_timer_query;
        if (gpuTimers && queries == null) {
            /* Two queries per ring slot: frame start and frame end. */
            queries = new int[QUERIES * 2];
            for (int i = 0; i < queries.length; i++) {
                queries[i] = GL15.glGenQueries();
            }
        }
        gpuCursor = 0;
        System.out.println("[evmevel] scene-profile natural window start");
    }

    /** Drains finished GPU measurements from the ring. A slot is read only once its END result is ready. */
    private static void gpuEnd(List<Long> sink) 
	{
        if (!gpuTimers || queries == null) {
            return;
        }
        int slot = gpuCursor % QUERIES;
        // Closes the frame opened by the START-phase counter in this same slot.
        ARBTimerQuery.glQueryCounter(queries[slot * 2 + 1], ARBTimerQuery.GL_TIMESTAMP);
        // Marks the slot as holding a full start and end pair that has not been read yet.
        gpuStartQ[slot] = 1L;
        /* Read the oldest slot, the one about to be reused. */
        gpuCursor++;
        // After the increment, old is the slot written QUERIES-1 frames ago, the next one to be
        // overwritten. Example: the frame with cursor 16 writes slot 0, moves the cursor to 17 and
        // reads slot 1, which was written at cursor 1.
        int old = gpuCursor % QUERIES;
        // The cursor test keeps anything from being read before the ring has filled once.
        if (gpuCursor >= QUERIES && gpuStartQ[old] == 1L) 
		{
            /* Only read a result that is already available; never wait on it. */
            if (GL15.glGetQueryObjecti(queries[old * 2 + 1],
                    GL15.GL_QUERY_RESULT_AVAILABLE) != 0) {
                long a = ARBTimerQuery.glGetQueryObjectui64(queries[old * 2], GL15.GL_QUERY_RESULT);
                long b = ARBTimerQuery.glGetQueryObjectui64(queries[old * 2 + 1], GL15.GL_QUERY_RESULT);
                // GL_TIMESTAMP values are nanoseconds, so the difference is that frame's GPU time
                // from the START phase to the END phase.
                sink.add(b - a);
                gpuStartQ[old] = 0L;
            }
        }
    }

    /** Vehicle steps whose frames are GPU-timed. */
    private static boolean vehicleGpuWindow() 
	{
        // Only the measured steps are GPU-timed; the sample, convert, board and park steps are
        // not.
        return stage == Stage.VEHICLE && (vstep == VStep.STOPPED || vstep == VStep.MOVING
                || vstep == VStep.NATIVE);
    }

    /**
     * Collects every frame until SECONDS have passed, then writes the natural lines once, saves a
     * screenshot and starts SAMPLE with the stack sampler. Example: 45 s with 2700 intervals gives
     * fps_mean 60.00, and 3.6 s of thread CPU gives client_cpu_ms_per_frame 1.333.
     */
    private static void natural(Minecraft mc, long now, long interval) 
	{
        if (interval > 0L) 
		{
            intervals.add(interval);
        }
        gpuEnd(gpuFrames);
        if (now - stageStart < SECONDS * 1_000_000_000L) 
		{
            return;
        }

        // Differences from the beginNatural baselines; bytes() returns 0 when unsupported, and
        // then the allocation line reads 0.
        long cpu = BEAN.getCurrentThreadCpuTime() - cpuStart;
        long allocated = bytes() - bytesStart;
        double seconds = (now - stageStart) / 1e9;
        long[] sorted = sorted(intervals);
        line("natural_seconds", String.format(Locale.ROOT, "%.1f", seconds));
        line("natural_frames", String.valueOf(intervals.size()));
        line("fps_mean", String.format(Locale.ROOT, "%.2f", intervals.size() / seconds));
        line("frame_ms_p50", ms(pct(sorted, 0.50)));
        line("frame_ms_p90", ms(pct(sorted, 0.90)));
        line("frame_ms_p99", ms(pct(sorted, 0.99)));
        line("frame_ms_max", ms(sorted.length == 0 ? 0L : sorted[sorted.length - 1]));
        // Math.max(1, ...) keeps a window with no frames from dividing by zero.
        line("client_cpu_ms_per_frame", String.format(Locale.ROOT, "%.3f", cpu / 1e6 / Math.max(1, intervals.size())));
        line("client_alloc_kb_per_frame", String.format(Locale.ROOT, "%.1f", allocated / 1024.0 / Math.max(1, intervals.size())));
        // GPU lines are left out when the extension is missing or no slot completed.
        if (!gpuFrames.isEmpty()) {
            long[] g = sorted(gpuFrames);
            line("gpu_frame_ms_p50", ms(pct(g, 0.50)));
            line("gpu_frame_ms_p90", ms(pct(g, 0.90)));
        }

        // Mean, in ms, over every entry of field_71311_j, dividing by the full array length.
        double server = 0.0;
        for (long t : mc.func_71401_C().field_71311_j) 
		{
            server += t / 1e6;
        }
        line("server_tick_ms_mean", String.format(Locale.ROOT, "%.3f", server / mc.func_71401_C().field_71311_j.length));

        line("renders_end", mc.field_71438_f.func_72735_c());
        line("door_chunk", DoorChunkBake.diagnostics());
        line("wall_chunk", WallChunkBake.diagnostics());
        line("housing_filter", HousingTileFilter.diagnostics());
        // The natural screenshot is named after LABEL, so each camera keeps its own image.
        ScreenShotHelper.func_148259_a(output, "scene-" + LABEL + ".png",
                mc.field_71443_c, mc.field_71440_d, mc.func_147110_a());
        System.out.println("[evmevel] scene-profile natural fps=" + String.format(Locale.ROOT, "%.2f", intervals.size() / seconds) + " p50=" + ms(pct(sorted, 0.50)));
        // SAMPLE's clock starts only after the report lines and the screenshot.
        stage = Stage.SAMPLE;
        stageStart = System.nanoTime();
        Sampler.start(Thread.currentThread());
    }

    /**
     * Ends TIMING: writes a per-key renderer table sorted by total time, builds the ablation
     * groups from those keys and starts ABLATION. Example row: 90 ms total over 1200 frames and
     * 2400 calls prints 0.075 ms/frame, 2.0 calls/frame and 37.50 us/call.
     */
    private static void finishTiming(long now) 
	{
        Timed.timing = false;
        // At least 1, so a window with no frames gives zeros instead of NaN.
        double frames = Math.max(1, Timed.frames);
        List<Map.Entry<Object, long[]>> entries = new ArrayList<>(Timed.STATS.entrySet());
        // Sorted by total nanoseconds, largest first; the single-block groups below depend on this
        // order.
        entries.sort((a, b) -> Long.compare(b.getValue()[0], a.getValue()[0]));
        report.append("\n[tile renderer CPU, ").append(TIMING_SECONDS).append(" s, ").append((long) frames).append(" frames]\n");
        report.append(String.format(Locale.ROOT, "%-70s %10s %12s %10s%n", "renderer (Vandor Labs by block)", "ms/frame", "calls/frame", "us/call"));
        for (Map.Entry<Object, long[]> e : entries) 
		{
            long[] v = e.getValue();
            report.append(String.format(Locale.ROOT, "%-70s %10.3f %12.1f %10.2f%n", name(e.getKey()), v[0] / 1e6 / frames, v[1] / frames, v[1] == 0 ? 0.0 : v[0] / 1000.0 / v[1]));
        }

        // LinkedHashSet keeps the cost order while giving the fast membership checks OMITTED
        // needs.
        Set<Object> vandor = new LinkedHashSet<>();
        Set<Object> modded = new LinkedHashSet<>();
        for (Map.Entry<Object, long[]> e : entries) 
		{
            // Every key is added, so all-modded-tiles omits every wrapped renderer, Block keys
            // included.
            modded.add(e.getKey());
            if (e.getKey() instanceof Block) 
			{
                vandor.add(e.getKey());
                // Entries are sorted by total time, so the ABLATE most expensive evmevel blocks
                // (six by default) each get a group of their own.
                if (groups.size() < ABLATE) 
				{
                    groups.add(Collections.singleton(e.getKey()));
                    groupNames.add(name(e.getKey()));
                }
            }
        }
        if (!vandor.isEmpty()) 
		{
            // Groups run in this order: single blocks, all evmevel tiles, animated sprites, all
            // modded tiles. The modded set also holds the evmevel keys.
            groups.add(vandor);
            groupNames.add("all-evmevel-tiles");
        }
        /* The animated sprites get an ablation group of their own. */
        groups.add(Collections.singleton(ANIMATIONS));
        groupNames.add("evmevel-animated-sprites");
        // modded is empty only when nothing was timed; the sprite group above is added either way,
        // so groups is never empty.
        if (!modded.isEmpty()) 
		{
            groups.add(modded);
            groupNames.add("all-modded-tiles");
        }
        // Ablation starts with group 0 rendered; its first window is that group's baseline.
        stage = Stage.ABLATION;
        ablationIndex = 0;
        ablationOmitted = false;
        stageStart = now;
        windowFrames = 0;
        windowNanos = 0;
        System.out.println("[evmevel] scene-profile timing done groups=" + groupNames);
    }

    /**
     * Runs each group through two windows. At the end of the rendered window the mean frame ms is
     * stored and the group is omitted; at the end of the omitted window the second mean is stored,
     * the group is restored and the index moves on. Example with 8 s windows: frames after 0.5 s
     * are averaged, so 450 frames summing 7.5 s give 16.667 ms.
     */
    private static void ablation(Minecraft mc, long now, long interval) 
	{
        if (ablationIndex >= groups.size()) 
		{
            // Shots run only for the first camera and only when SHOTS is set; shots() calls finish
            // itself when its list ends.
            if (!SHOTS.isEmpty() && !shotsDone) 
			{
                stage = Stage.SHOTS;
                shot = 0;
                shotStep = 0;
                stageStart = now;
                return;
            }
            finish(mc);
            return;
        }
        /* Skip the first half second after a group change. */
        if (now - stageStart > 500_000_000L && interval > 0L) 
		{
            windowNanos += interval;
            windowFrames++;
        }
        if (now - stageStart < ABLATE_SECONDS * 1_000_000_000L) 
		{
            return;
        }
        // 0 when no frame passed the half-second filter.
        double meanMs = windowFrames == 0 ? 0 : (windowNanos / 1e6) / windowFrames;
        if (!ablationOmitted) 
		{
            // Added only on a group's first window, which keeps ablationResults aligned with
            // groups by index.
            ablationResults.add(new double[] { meanMs, 0 });
            // Every wrapper checks OMITTED on each call, so the group disappears from the next
            // frame on.
            Timed.OMITTED.addAll(groups.get(ablationIndex));
            ablationOmitted = true;
            /* The sprite animations are paused in the atlas, since no renderer stands for them. */
            if (groups.get(ablationIndex).contains(ANIMATIONS)) 
			{
                pauseVandorAnimations(mc, true);
            }
        } 
		else 
		{
            // Fills the second column of the entry added for this group.
            ablationResults.get(ablationIndex)[1] = meanMs;
            Timed.OMITTED.clear();
            ablationOmitted = false;
            // Called after every group; when nothing was paused, PAUSED is empty and the list
            // gains nothing.
            pauseVandorAnimations(mc, false);
            ablationIndex++;
        }
        // Both kinds of window restart the clock and counters here.
        stageStart = now;
        windowFrames = 0;
        windowNanos = 0;
    }
    /** Set once the first camera is done; later cameras take no shots. */
    private static boolean shotsDone;

    /**
     * Least time to wait after placing a shot pose before the first screenshot.
     */
    private static final long SHOT_SETTLE = 6_000_000_000L;

    /**
     * One step per frame. shotStep 0 parses the current entry and places its pose. After that
     * either the door cycle runs, or two screenshots are taken, the first with both chunk bakes on
     * and the second with them off, before the bakes go back on and the next entry starts. An
     * entry whose target is not found is logged and skipped.
     */
    private static void shots(Minecraft mc, long now) 
	{
        // Split again on every frame. Entries are not trimmed here; only the plain comma form
        // trims its numbers.
        String[] specs = SHOTS.split(";");
        if (shot >= specs.length) 
		{
            // Leaves both bakes on and drops the shot pose, so finish and later runs measure with
            // both bakes enabled.
            DoorChunkBake.setEnabled(true);
            WallChunkBake.setEnabled(true);
            camera = null;
            finish(mc);
            return;
        }
        long waited = now - stageStart;
        /* Report progress while a shot keeps waiting. */
        if (shotStep > 0 && waited > 10_000_000_000L && now - lastShotLog > 10_000_000_000L) 
		{
            lastShotLog = now;
            System.out.println("[evmevel] scene-profile shot " + shot
                    + " waiting " + mc.field_71438_f.func_72735_c()
                    + " " + WallChunkBake.diagnostics() + " " + DoorChunkBake.diagnostics());
        }
        // 40 s of waiting counts as quiet, so a scene whose chunk updates never stop still gets
        // its shots.
        boolean quiet = mc.field_71438_f.func_184384_n() || waited > 40_000_000_000L;
        if (shotStep == 0) 
		{
            double[] v = new double[6];
            // cycle: entries take the framed-target path too, and from the next frame on their
            // steps go to cycle().
            cycleDoor = specs[shot].startsWith("cycle:") ? specs[shot] : null;
            if (specs[shot].startsWith("near:") || specs[shot].startsWith("at:") || cycleDoor != null) 
			{
                /* near:block:n frames the n-th nearest such block; at: and cycle: give x:y:z. */
                String spec = specs[shot].substring(specs[shot].indexOf(':') + 1);
                // lastIndexOf keeps an id that contains ':' in one piece. Example: near:mod:lamp:2
                // gives id mod:lamp and n 2, the third nearest, because nearest counts from 0.
                int split = spec.lastIndexOf(':');
                BlockPos target;
                if (!specs[shot].startsWith("near:")) 
				{
                    // at: and cycle: need integer x:y:z; any parts past the third are ignored.
                    String[] xyz = spec.split(":");
                    target = new BlockPos(Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2]));
                } 
				else 
				{
                    target = nearest(mc, spec.substring(0, split), Integer.parseInt(spec.substring(split + 1)));
                }
                // Only near: can give null here; the shot index still advances, so numbering stays
                // in line with the entries.
                if (target == null) 
				{
                    line("shot_" + shot, "no " + spec);
                    shot++;
                    return;
                }
                line("shot_" + shot + "_target", target.toString());
                EnumFacing front = null;
                // Looks for a property named facing of EnumFacing type; a value is kept only when
                // its axis passes func_176722_c(), otherwise front stays null.
                for (IProperty<?> property
                        : mc.field_71441_e.func_180495_p(target).func_177227_a()) 
						{
                    if (property.func_177701_a().equals("facing")
                            && property.func_177699_b() == EnumFacing.class) 
							{
                        EnumFacing f = (EnumFacing)
                                mc.field_71441_e.func_180495_p(target).func_177229_b(property);
                        if (f.func_176740_k().func_176722_c()) 
						{
                            front = f;
                        }
                    }
                }
                // Without a front, the eye sits 3.5 blocks out on x and z and 2.5 up, aimed at the
                // block centre: dx = dz = -3 and dy = -2, giving yaw 135 and pitch about 25.2.
                // With a front, it stands 2.6 blocks out along that facing and 0.4 up, aimed 1.0
                // up, so the pitch is -atan2(0.6, 2.6), about -13.
                v = front == null ? new double[] { target.func_177958_n() + 3.5, target.func_177956_o() + 2.5, target.func_177952_p() + 3.5,
                        target.func_177958_n() + 0.5, target.func_177956_o() + 0.5, target.func_177952_p() + 0.5 }
                      : new double[] { target.func_177958_n() + 0.5 + front.func_82601_c() * 2.6, target.func_177956_o() + 0.4,
                        target.func_177952_p() + 0.5 + front.func_82599_e() * 2.6,
                        target.func_177958_n() + 0.5, target.func_177956_o() + 1.0, target.func_177952_p() + 0.5 };
            } 
			else 
			{
                // Plain form: six comma-separated numbers, eye then target; fewer than six throws.
                String[] p = specs[shot].split(",");
                for (int i = 0; i < 6; i++) 
				{
                    v[i] = Double.parseDouble(p[i].trim());
                }
            }
            double dx = v[3] - v[0];
            double dy = v[4] - v[1];
            double dz = v[5] - v[2];
            // Turns eye and target into yaw and pitch in degrees. yaw = atan2(-dx, dz), so a
            // target straight along +z gives 0 and one along +x gives -90. Pitch is negative when
            // the target is above the eye.
            camera = new double[] { v[0], v[1], v[2], Math.toDegrees(Math.atan2(-dx, dz)), Math.toDegrees(-Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))) };
            // The placement is only queued; step 1 then waits at least SHOT_SETTLE before
            // shooting.
            place(mc);
            shotStep = 1;
            stageStart = now;
            return;
        }
        /* Door cycles follow their own timing. */
        if (cycleDoor != null) 
		{
            cycle(mc, now, waited);
            return;
        }
        // The first shot needs SHOT_SETTLE and quiet. Turning both bakes off afterwards makes the
        // second shot show the scene without them.
        if (shotStep == 1 && waited > SHOT_SETTLE && quiet) 
		{
            shot(mc, "baked");
            DoorChunkBake.setEnabled(false);
            WallChunkBake.setEnabled(false);
            shotStep = 2;
            stageStart = now;
        } 
		else if (shotStep == 2 && waited > 4_000_000_000L && quiet) 
		{
            // Second shot, after at least 4 s and quiet; then both bakes are back on and the next
            // entry starts.
            shot(mc, "tesr");
            DoorChunkBake.setEnabled(true);
            WallChunkBake.setEnabled(true);
            shotStep = 0;
            shot++;
            stageStart = now;
        }
    }

    /** Shoots a door at rest, opening, open, closing and closed, toggling it on the server. */
    private static void cycle(Minecraft mc, long now, long waited) 
	{
        // The position is parsed again from cycleDoor on every call.
        String[] xyz = cycleDoor.substring("cycle:".length()).split(":");
        BlockPos pos = new BlockPos(Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2]));
        // Least wait before each step, measured from the previous step: 6 s before rest, 150 ms
        // after the open request, 3 s for open, 150 ms after the close request, 3 s for closed.
        long[] at = { 6_000_000_000L, 150_000_000L, 3_000_000_000L, 150_000_000L, 3_000_000_000L };
        String[] names = { "rest", "opening", "open", "closing", "closed" };
        // shotStep 1 is step 0; once step is past the last name, the entry is done.
        int step = shotStep - 1;
        if (step >= names.length) 
		{
            shotStep = 0;
            shot++;
            stageStart = now;
            return;
        }
        // Only the rest shot also waits for quiet or 40 s; the other steps go by time alone.
        if (waited >= at[step] && (step != 0 || mc.field_71438_f.func_184384_n() || waited >= 40_000_000_000L)) 
		{
            shot(mc, names[step]);
            // The door is opened right after the rest shot and closed right after the open shot,
            // so the opening and closing shots fall 150 ms after each request.
            if (step == 0 || step == 2) 
			{
                boolean open = step == 0;
                mc.func_71401_C().func_152344_a(() -> 
				{
                    WorldServer world = mc.func_71401_C().func_71218_a(0);
                    IBlockState state = world.func_180495_p(pos);
                    // Both door kinds are tried; whichever is at pos is toggled.
                    if (state.func_177230_c() instanceof BlockVandorDoor) 
					{
                        ((BlockVandorDoor) state.func_177230_c()).func_176512_a(world, pos, open);
                    }
                    SegmentedDoorTile segmented = SegmentedDoorTile.at(world, pos);
                    EntityPlayerMP player = mc.func_71401_C().func_184103_al()
                            .func_152612_a(mc.field_71439_g.func_70005_c_());
                    if (segmented != null && player != null) 
					{
                        try 
						{
                            segmented.operate(player, open);
                        } catch (RuntimeException refused) {
                            System.out.println("[evmevel] scene-profile cycle refused: " + refused.getMessage());
                        }
                    }
                });
            }
            shotStep++;
            stageStart = now;
        }
    }

    /**
     * Scans a cube of radius 48 around CAMERA, 97 blocks per side and about 913 thousand
     * positions, for the block named by id. Matches are sorted by func_177951_i to the centre and
     * the n-th is returned, counting from 0. A null block or too few matches gives null.
     */
    private static BlockPos nearest(Minecraft mc, String id, int n) 
	{
        Block block = Block.func_149684_b(id);
        if (block == null) 
		{
            return null;
        }
        List<BlockPos> found = new ArrayList<>();
        int r = 48;
        BlockPos centre = new BlockPos(CAMERA[0], CAMERA[1], CAMERA[2]);
        for (BlockPos p : BlockPos.func_177980_a(centre.func_177982_a(-r, -r, -r), centre.func_177982_a(r, r, r))) 
		{
            if (mc.field_71441_e.func_180495_p(p).func_177230_c() == block) 
			{
                found.add(p.func_185334_h());
            }
        }
        found.sort(Comparator.comparingDouble(p -> p.func_177951_i(centre)));
        return n < found.size() ? found.get(n) : null;
    }

    /**
     * Begins one vehicle run: restores the original tile renderers, makes sure GPU queries exist,
     * parses the controller position, clears the report and the vehicle buffers, and records which
     * vehicles are already loaded. The player is then prepared through a queued task: creative,
     * holding the CONFIGURIZER item, placed 2 blocks above the controller.
     */
    private static void startVehicle(Minecraft mc) 
	{
        // Also runs for later vehicles; by then no wrappers are left and it reports 0 restored.
        uninstall();
        gpuTimers = GLContext.getCapabilities().GL_ARB_timer_query;
        if (gpuTimers && queries == null) 
		{
            queries = new int[QUERIES * 2];
            for (int i = 0; i < queries.length; i++) 
			{
                queries[i] = GL15.glGenQueries();
            }
        }
        String[] entry = VEHICLES.get(vehicleIndex);
        vname = entry[0];
        // The controller part has to be integer x,y,z; anything after the third part is ignored.
        String[] p = entry[1].split(",");
        vcontroller = new BlockPos(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()),
                Integer.parseInt(p[2].trim()));
        /* Each vehicle gets its own report. */
        report.setLength(0);
        line("vehicle", vname + " controller=" + vcontroller);
        stage = Stage.VEHICLE;
        vstep = VStep.APPROACH;
        vstart = System.nanoTime();
        vrequested = false;
        vintervals.clear();
        vmaxTick = 0;
        vcpuStart = BEAN.getCurrentThreadCpuTime();
        // IDs loaded now are skipped by craft on the client world, so the craft it finds later is
        // one that appeared after conversion.
        vbefore.clear();
        for (EntityGroundVehicle e : VehicleLookup.loaded(mc.field_71441_e)) 
		{
            vbefore.add(e.func_145782_y());
        }
        /* Creative with the configurizer in hand, placed above the controller. */
        EntityPlayerMP player = serverPlayer(mc);
        // When the task runs and no matching player is found, nothing is changed.
        mc.func_71401_C().func_152344_a(() -> {
            EntityPlayerMP actor = serverPlayer(mc);
            if (actor == null) 
			{
                return;
            }
            actor.func_71033_a(GameType.CREATIVE);
            actor.field_71075_bZ.field_75100_b = true;
            actor.func_71016_p();
            actor.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(ModItems.CONFIGURIZER));
            actor.func_71120_a(actor.field_71069_bz);
            // Yaw is taken from the client player, and pitch is fixed at 20.
            actor.field_71135_a.func_147364_a(vcontroller.func_177958_n() + 0.5,
                    vcontroller.func_177956_o() + 2,
                    vcontroller.func_177952_p() + 0.5,
                    mc.field_71439_g.field_70177_z, 20.0f);
        });
        System.out.println("[evmevel] scene-profile vehicle " + vname + " approach"
                + (player == null ? " (no server player)" : ""));
    }

    /**
     * Finds the server player by the client player's name; null when func_71401_C() returns null
     * or no player matches.
     */
    private static EntityPlayerMP serverPlayer(Minecraft mc) 
	{
        return mc.func_71401_C() == null ? null
                : mc.func_71401_C().func_184103_al().func_152612_a(mc.field_71439_g.func_70005_c_());
    }

    /**
     * Picks the loaded vehicle nearest the controller by func_174818_b, skipping those with
     * field_70128_L set or no structure. On a world whose field_72995_K is true, vehicles in
     * vbefore are skipped too; on the other world they count. Returns null if none remain.
     */
    private static EntityGroundVehicle craft(World world) 
	{
        EntityGroundVehicle best = null;
        double nearest = Double.MAX_VALUE;
        for (EntityGroundVehicle e : VehicleLookup.loaded(world)) 
		{
            if (e.field_70128_L || e.structure == null) 
			{
                continue;
            }
            if (world.field_72995_K && vbefore.contains(e.func_145782_y())) 
			{
                continue;
            }
            double d = e.func_174818_b(vcontroller);
            if (d < nearest) 
			{
                nearest = d;
                best = e;
            }
        }
        return best;
    }

    /**
     * Adds the line to the report and echoes it to stdout with the vehicle name.
     */
    private static void vline(String key, String value) 
	{
        line(key, value);
        System.out.println("[evmevel] scene-profile vehicle " + vname + " " + key + "=" + value);
    }

    /**
     * Moves to a new step and resets every per-window collector: intervals, max tick, GPU samples
     * and CPU baseline. The ring cursor and pending flags are cleared too, so slots from the
     * previous step are never read into the new one.
     */
    private static void vnext(VStep step, long now) 
	{
        vstep = step;
        vstart = now;
        vintervals.clear();
        vmaxTick = 0;
        vgpu.clear();
        gpuCursor = 0;
        Arrays.fill(gpuStartQ, 0L);
        vcpuStart = BEAN.getCurrentThreadCpuTime();
    }

    /**
     * Largest entry of field_71311_j in ms; vehicleFrame keeps the running maximum of this over
     * each window.
     */
    private static double serverTickMax(Minecraft mc) 
	{
        double m = 0.0;
        for (long t : mc.func_71401_C().field_71311_j) 
		{
            m = Math.max(m, t / 1e6);
        }
        return m;
    }

    /**
     * Sums up the current vehicle window. fps is the interval count over the intervals' summed
     * time, not wall time: 1200 intervals summing 20 s give 60.00. The 1e-9 floor matters only
     * with no intervals, and then gives 0. CPU per frame is counted from vcpuStart.
     */
    private static String frames() 
	{
        long[] a = sorted(vintervals);
        double secs = 0.0;
        for (long i : vintervals) 
		{
            secs += i / 1e9;
        }
        String gpu = vgpu.isEmpty() ? "" : " gpu_p50=" + ms(pct(sorted(vgpu), 0.50))
                + " gpu_p90=" + ms(pct(sorted(vgpu), 0.90));
        String cpu = String.format(Locale.ROOT, " client_cpu_ms_per_frame=%.2f",
                (BEAN.getCurrentThreadCpuTime() - vcpuStart) / 1e6 / Math.max(1, a.length));
        return String.format(Locale.ROOT, "fps=%.2f p50=%s p90=%s p99=%s frames=%d",
                vintervals.size() / Math.max(1e-9, secs), ms(pct(a, 0.50)), ms(pct(a, 0.90)),
                ms(pct(a, 0.99)), a.length) + gpu + cpu;
    }

    /**
     * Called from tick while stage is VEHICLE. During the moving steps it drives by holding one
     * key binding or the other, and during the native steps it pins the saved seated eye pose. In
     * every other step both bindings are released.
     */
    private static void vehicleTick(Minecraft mc) 
	{
        boolean moving = vstep == VStep.MOVING || vstep == VStep.MOVING_SAMPLE;
        /* While moving, drive forward until 8 blocks out along the vehicle's heading, then back until within 1. */
        EntityGroundVehicle client = craft(mc.field_71441_e);
        if (moving && client != null) 
		{
            double yaw = Math.toRadians(client.field_70177_z);
            double fx = client.structure.facing.func_82601_c();
            double fz = client.structure.facing.func_82599_e();
            // Dot product of the displacement from the start point with the structure facing
            // rotated by the entity yaw, which gives the distance travelled along the heading.
            // Example: facing offsets 0,1 and yaw 0 give a unit vector along z, so along is just z
            // minus vmoveZ.
            double along = (client.field_70165_t - vmoveX) * (fx * Math.cos(yaw) - fz * Math.sin(yaw))
                    + (client.field_70161_v - vmoveZ) * (fx * Math.sin(yaw) + fz * Math.cos(yaw));
            // The gap between 8 and 1 blocks keeps the direction from flipping every tick near a
            // single threshold.
            if (!vreverse && along > 8.0) 
			{
                vreverse = true;
            } 
			else if (vreverse && along < 1.0) 
			{
                vreverse = false;
            }
        }
        // The first binding is held while driving out and the second while reversing; outside the
        // moving steps both are released.
        KeyBinding.func_74510_a(mc.field_71474_y.field_74351_w.func_151463_i(), moving && !vreverse);
        KeyBinding.func_74510_a(mc.field_71474_y.field_74368_y.func_151463_i(), moving && vreverse);
        if ((vstep == VStep.NATIVE || vstep == VStep.NATIVE_SAMPLE) && veye != null) 
		{
            // veye[1] is the eye height from func_174824_e; func_70047_e() is subtracted before
            // positioning.
            mc.field_71439_g.func_70012_b(veye[0], veye[1] - mc.field_71439_g.func_70047_e(), veye[2],
                    (float) veye[3], (float) veye[4]);
            mc.field_71439_g.field_70126_B = mc.field_71439_g.field_70177_z;
            mc.field_71439_g.field_70127_C = mc.field_71439_g.field_70125_A;
            mc.field_71439_g.field_70159_w = mc.field_71439_g.field_70181_x = mc.field_71439_g.field_70179_y = 0;
        }
    }

    /**
     * Per-frame half of the vehicle sequence: collects intervals, GPU samples and the max server
     * tick for the current window, then moves vstep on by time and world state. Every step change
     * goes through vnext, so each window starts empty.
     */
    private static void vehicleFrame(Minecraft mc, long now, long interval) 
	{
        long waited = now - vstart;
        if (interval > 0L) 
		{
            vintervals.add(interval);
        }
        if (vehicleGpuWindow()) 
		{
            gpuEnd(vgpu);
        }
        vmaxTick = Math.max(vmaxTick, serverTickMax(mc));
        EntityGroundVehicle client = craft(mc.field_71441_e);
        switch (vstep) 
		{
            case APPROACH: 
			{
                // Waits at least 6 s for quiet chunk updates, or 30 s, then records the scene
                // before conversion as the native baseline.
                if ((waited > 6_000_000_000L && mc.field_71438_f.func_184384_n()) || waited > 30_000_000_000L) 
				{
                    vline("native_before", frames());
                    vnext(VStep.CONVERT, now);
                    vconvertStart = now;
                    /* The conversion is sampled until it has settled. */
                    Sampler.start(Thread.currentThread());
                    mc.func_71401_C().func_152344_a(() -> 
					{
                        EntityPlayerMP actor = serverPlayer(mc);
                        if (actor != null) 
						{
                            try 
							{
                                // Requests mode 1 for the controller; PARK later sends mode 0 with
                                // the craft.
                                VehicleService.screenMode(actor, vcontroller, null, 1);
                            } 
							catch (RuntimeException refused) 
							{
                                System.out.println("[evmevel] scene-profile vehicle " + vname
                                        + " refused: " + refused.getMessage());
                            }
                        }
                    });
                }
                break;
            } 
			case CONVERT: 
			{
                // Conversion counts as done once craft finds a vehicle with transferInProgress
                // false; its cell and tile counts are reported.
                if (client != null && !client.transferInProgress) 
				{
                    vline("convert_ms", String.format(Locale.ROOT, "%.0f", (now - vconvertStart) / 1e6));
                    vline("convert_frames", frames() + " server_tick_max_ms="
                            + String.format(Locale.ROOT, "%.1f", vmaxTick));
                    vline("craft", client.structure.cells.size() + " cells, "
                            + client.view.tiles.size() + " tiles");
                    vnext(VStep.CONVERT_SETTLE, now);
                } 
				else if (waited > 90_000_000_000L) 
				{
                    // After 90 s without that, the sampler is stopped and this vehicle ends early.
                    vline("convert_ms", "TIMEOUT");
                    Sampler.stop(output, "convert-" + vname);
                    finishVehicle(mc);
                }
                break;
            } 
			case CONVERT_SETTLE: 
			{
                // Waits for quiet and at least 1 s, or 30 s. The settled time is measured from
                // conversion start, so it includes convert_ms.
                if ((mc.field_71438_f.func_184384_n() && waited > 1_000_000_000L) || waited > 30_000_000_000L) 
				{
                    vline("convert_settled_ms", String.format(Locale.ROOT, "%.0f", (now - vconvertStart) / 1e6));
                    Sampler.stop(output, "convert-" + vname);
                    vnext(VStep.BOARD, now);
                    vrequested = false;
                }
                break;
            } 
			case BOARD: 
			{
                // Boarding is requested once per BOARD step; vrequested is cleared on the way in.
                if (!vrequested) 
				{
                    vrequested = true;
                    mc.func_71401_C().func_152344_a(() -> 
					{
                        EntityPlayerMP actor = serverPlayer(mc);
                        EntityGroundVehicle server = craft(actor.field_70170_p);
                        if (server == null || !server.board(actor)) 
						{
                            System.out.println("[evmevel] scene-profile vehicle " + vname
                                    + " could not board");
                        }
                    });
                }
                // Success needs func_184218_aH() true and 4 s in the step, and the seated eye pose
                // is saved for NATIVE. Failing that, the vehicle ends after 30 s.
                if (mc.field_71439_g.func_184218_aH() && waited > 4_000_000_000L) 
				{
                    /* Remember the seated eye for the native view after parking. */
                    Vec3d eye = mc.field_71439_g.func_174824_e(1.0f);
                    veye = new double[] { eye.field_72450_a, eye.field_72448_b, eye.field_72449_c, mc.field_71439_g.field_70177_z, mc.field_71439_g.field_70125_A };
                    vnext(VStep.STOPPED, now);
                } 
				else if (waited > 30_000_000_000L) 
				{
                    vline("board", "FAILED");
                    finishVehicle(mc);
                }
                break;
            } 
			case STOPPED: 
			{
			    /* Restart the render profile after the first stopped frame. */
			    if (vintervals.size() == 1) 
				{
                    VehicleRenderProfile.begin();
                }
                // VEHICLE_WINDOW is 20 s by default; the render profile is written and restarted
                // before sampling starts.
                if (waited > VEHICLE_WINDOW * 1_000_000_000L) 
				{
                    vline("taxi_stopped", frames() + " animated_sprites_paused="
                            + AnimatedSpriteGate.paused());
                    writeVehicleProfile("stopped");
                    vnext(VStep.STOPPED_SAMPLE, now);
                    Sampler.start(Thread.currentThread());
                }
                break;
            } 
			case STOPPED_SAMPLE: 
			{
                // Each sample window lasts 10 s.
                if (waited > 10_000_000_000L) 
				{
                    Sampler.stop(output, "stopped-" + vname);
                    vnext(VStep.COMPARE_SHOTS, now);
                }
                break;
            } 
			case COMPARE_SHOTS: 
			{
                /* Screenshots alternating batched and live vehicle tile rendering, seated and in third person. */
                long[] at = { 1_000_000_000L, 2_000_000_000L, 3_000_000_000L, 4_000_000_000L,
                        5_000_000_000L, 6_000_000_000L, 7_000_000_000L, 8_000_000_000L };
                // One screenshot or pause per frame: once the step time passes at[vshot], the
                // matching case runs and break ends this frame. Indices 2, 4 and 6 only wait out a
                // second. Each shot is followed by a batching toggle, so neighbouring shots
                // compare the two paths.
                if (vshot < at.length && waited > at[vshot]) 
				{
                    switch (vshot) 
					{
                        case 0: 
						{
                            vehicleShot(mc, "seat-batched");
                            batching(false);
                            break;
                        }
                        case 1: 
						{
                            vehicleShot(mc, "seat-live");
                            batching(true);
                            // Set to 1 for the three later shots and back to 0 after the last.
                            mc.field_71474_y.field_74320_O = 1;
                            break;
                        }
                        case 3: 
						{
                            vehicleShot(mc, "third-batched");
                            batching(false);
                            break;
                        }
                        case 5: 
						{
                            vehicleShot(mc, "third-live");
                            batching(true);
                            break;
                        }
                        case 7: {
                            vehicleShot(mc, "third-batched-again");
                            mc.field_71474_y.field_74320_O = 0;
                            break;
                        }
                        default:
                            break;
                    }
                    vshot++;
                    break;
                }
                if (vshot >= at.length) 
				{
                    // vshot goes back to 0 for the next vehicle, and the moving origin becomes the
                    // craft's current position.
                    vshot = 0;
                    if (client != null) 
					{
                        vmoveX = client.field_70165_t;
                        vmoveZ = client.field_70161_v;
                    }
                    vreverse = false;
                    vnext(VStep.MOVING, now);
                    VehicleRenderProfile.begin();
                }
                break;
            } 
			case MOVING: 
			{
                // MOVING lasts VEHICLE_WINDOW plus 10 s, 30 s by default; offset_blocks is the
                // straight-line distance from the start point at the end.
                if (waited > (VEHICLE_WINDOW + 10) * 1_000_000_000L) 
				{
                    double travel = client == null ? 0.0 : Math.hypot(client.field_70165_t - vmoveX, client.field_70161_v - vmoveZ);
                    vline("taxi_moving", frames() + " server_tick_max_ms="
                            + String.format(Locale.ROOT, "%.1f", vmaxTick) + " offset_blocks="
                            + String.format(Locale.ROOT, "%.1f", travel) + " predictions_confirmed="
                            + EntityGroundVehicle.confirmedPredictions + " replayed="
                            + EntityGroundVehicle.replayedPredictions);
                    writeVehicleProfile("moving");
                    vnext(VStep.MOVING_SAMPLE, now);
                    Sampler.start(Thread.currentThread());
                }
                break;
            } 
			case MOVING_SAMPLE: 
			{
                if (waited > 10_000_000_000L) 
				{
                    Sampler.stop(output, "moving-" + vname);
                    vnext(VStep.STOPPING, now);
                }
                break;
            } 
			case STOPPING: 
			{
                // vehicleTick releases both bindings in this step; it waits for stopped() and 3 s,
                // or for 20 s.
                if ((client != null && client.stopped() && waited > 3_000_000_000L) || waited > 20_000_000_000L) 
				{
                    vnext(VStep.PARK, now);
                    vconvertStart = now;
                    vrequested = false;
                    vparkRequested = 0;
                }
                break;
            } 
			case PARK: 
			{
                /* Ask the server to park every five seconds until the vehicle is gone on the client. */
                if (client != null && now - vparkRequested > 5_000_000_000L) 
				{
                    // vparkRequested starts at 0, so the first request goes out on the first frame
                    // that finds a craft.
                    vparkRequested = now;
                    mc.func_71401_C().func_152344_a(() -> 
					{
                        EntityPlayerMP actor = serverPlayer(mc);
                        EntityGroundVehicle craft = craft(actor.field_70170_p);
                        if (craft != null && craft.structure.controller() != null) 
						{
                            try 
							{
                                VehicleService.screenMode(actor,
                                        craft.structure.controller().pos, craft, 0);
                            } 
							catch (RuntimeException refused) 
							{
                                System.out.println("[evmevel] scene-profile vehicle " + vname
                                        + " park refused: " + refused.getMessage());
                            }
                        } 
						else 
						{
                            System.out.println("[evmevel] scene-profile vehicle " + vname
                                    + " park: no craft/controller");
                        }
                    });
                }
                // The craft's disappearance on the client ends parking, with park_ms counted from
                // entering PARK; 120 s without it ends the vehicle as a timeout.
                if (client == null) 
				{
                    vline("park_ms", String.format(Locale.ROOT, "%.0f", (now - vconvertStart) / 1e6)
                            + " server_tick_max_ms=" + String.format(Locale.ROOT, "%.1f", vmaxTick));
                    vnext(VStep.PARK_SETTLE, now);
                } 
				else if (waited > 120_000_000_000L) 
				{
                    vline("park_ms", "TIMEOUT");
                    finishVehicle(mc);
                }
                break;
            } 
			case PARK_SETTLE: 
			{
                // Once parking has settled, the task dismounts the player and puts it back in
                // spectator for the seated-view window.
                if ((mc.field_71438_f.func_184384_n() && waited > 1_000_000_000L) || waited > 30_000_000_000L) 
				{
                    vline("park_settled_ms", String.format(Locale.ROOT, "%.0f", (now - vconvertStart) / 1e6));
                    mc.func_71401_C().func_152344_a(() -> 
					{
                        EntityPlayerMP actor = serverPlayer(mc);
                        if (actor != null) 
						{
                            actor.func_184210_p();
                            actor.func_71033_a(GameType.SPECTATOR);
                        }
                    });
                    vnext(VStep.NATIVE, now);
                }
                break;
            } 
			case NATIVE: 
			{
                /* The first five seconds are discarded. */
                if (waited < 5_000_000_000L) 
				{
                    // Clearing on every frame for 5 s makes the window cover 5 s up to
                    // VEHICLE_WINDOW plus 5 s, 20 s by default.
                    vintervals.clear();
                    vgpu.clear();
                    vcpuStart = BEAN.getCurrentThreadCpuTime();
                } 
				else if (waited > (VEHICLE_WINDOW + 5) * 1_000_000_000L) 
				{
                    vline("native_seat_view", frames());
                    vnext(VStep.NATIVE_SAMPLE, now);
                    Sampler.start(Thread.currentThread());
                }
                break;
            } 
			case NATIVE_SAMPLE: 
			{
                if (waited > 10_000_000_000L) 
				{
                    // Last step: after the native sample, finishVehicle writes the report and
                    // moves on.
                    Sampler.stop(output, "native-" + vname);
                    finishVehicle(mc);
                }
                break;
            } 
			default: 
			{
                break;
            }
        }
    }

    /** Toggles batched vehicle light and door rendering; system properties can keep either off. */
    private static void batching(boolean on) 
	{
        VehicleOpaqueTileBatch.batchLights = on
                && !Boolean.getBoolean("evmevel.vehicleLightBatchOff");
        VehicleOpaqueTileBatch.batchDoors = on
                && !Boolean.getBoolean("evmevel.vehicleDoorBatchOff");
    }

    private static void vehicleShot(Minecraft mc, String kind) 
	{
        ScreenShotHelper.func_148259_a(output, "vehicle-" + vname + "-" + kind + ".png",
                mc.field_71443_c, mc.field_71440_d, mc.func_147110_a());
    }

    /**
     * Writes the render profile under name-window with the window's frame count, at least 1. A
     * write failure is logged instead of thrown, and the profile restarts either way.
     */
    private static void writeVehicleProfile(String window) 
	{
        try 
		{
            VehicleRenderProfile.write(output, vname + "-" + window, Math.max(1, vintervals.size()));
        } 
		catch (IOException failure) 
		{
            System.out.println("[evmevel] scene-profile vehicle render profile: " + failure);
        }
        VehicleRenderProfile.begin();
    }

    /**
     * Releases both bindings first, writes this vehicle's report, then starts the next vehicle or
     * ends the run; a failed write throws.
     */
    private static void finishVehicle(Minecraft mc) 
	{
        KeyBinding.func_74510_a(mc.field_71474_y.field_74351_w.func_151463_i(), false);
        KeyBinding.func_74510_a(mc.field_71474_y.field_74368_y.func_151463_i(), false);
        try (PrintWriter out = new PrintWriter(new File(output, "scene-profile-vehicle-" + vname + ".txt"), "UTF-8")) 
		{
            out.print(report);
        } 
		catch (IOException e) 
		{
            throw new IllegalStateException(e);
        }
        vstep = VStep.DONE;
        if (++vehicleIndex < VEHICLES.size()) 
		{
            startVehicle(mc);
            return;
        }
        // The PASS line names the last vehicle's report file.
        System.out.println("[evmevel] scene-profile PASS vehicles "
                + new File(output, "scene-profile-vehicle-" + vname + ".txt").getAbsolutePath());
        stage = Stage.DONE;
        if (!Boolean.getBoolean("evmevel.sceneProfileStay")) 
		{
            mc.func_71400_g();
        }
    }

    /**
     * Logs the bake diagnostics under shot_<n>_<kind> and saves shot-<n>-<kind>.png.
     */
    private static void shot(Minecraft mc, String kind) 
	{
        line("shot_" + shot + "_" + kind, DoorChunkBake.diagnostics());
        ScreenShotHelper.func_148259_a(output, "shot-" + shot + "-" + kind + ".png",
                mc.field_71443_c, mc.field_71440_d, mc.func_147110_a());
    }

    /**
     * Completes a camera: appends the ablation table, the block and tile inventory and, for the
     * first camera only, the sprite report. It writes scene-profile-<label>.txt, then goes on to
     * the next camera, the vehicles, or DONE.
     */
    private static void finish(Minecraft mc) 
	{
        report.append("\n[ablation: mean frame ms with the group rendered vs omitted, ")
                .append(ABLATE_SECONDS).append(" s windows]\n");
        report.append(String.format(Locale.ROOT, "%-40s %10s %10s %10s%n", "group", "on_ms", "off_ms", "saved_ms"));
        for (int i = 0; i < ablationResults.size(); i++) 
		{
            double[] r = ablationResults.get(i);
            // saved_ms is on minus off: on 16.700 and off 15.900 print 0.800, the frame time the
            // group costs.
            report.append(String.format(Locale.ROOT, "%-40s %10.3f %10.3f %10.3f%n", groupNames.get(i), r[0], r[1], r[0] - r[1]));
        }
        inventory(mc);
        if (cameraIndex == 0) 
		{
            animatedSprites(mc);
        }
        try (PrintWriter out = new PrintWriter(new File(output, "scene-profile-" + LABEL + ".txt"), "UTF-8")) 
		{
            out.print(report);
        } 
		catch (IOException e) 
		{
            throw new IllegalStateException(e);
        }
        // cameraIndex moves on only after writing, so the first-camera test above used the index
        // of the camera just measured.
        if (++cameraIndex < CAMERAS.size()) 
		{
            nextCamera(mc);
            return;
        }
        // Vehicles begin from vehicleIndex 0 after the last camera.
        if (!VEHICLES.isEmpty() && vehicleIndex < VEHICLES.size()) 
		{
            startVehicle(mc);
            return;
        }
        System.out.println("[evmevel] scene-profile PASS "
                + new File(output, "scene-profile-" + LABEL + ".txt").getAbsolutePath());
        stage = Stage.DONE;
        if (!Boolean.getBoolean("evmevel.sceneProfileStay")) 
		{
            mc.func_71400_g();
        }
    }

    /** Next camera of the sequence: flush, point, settle, measure. The tile renderers stay wrapped. */
    private static void nextCamera(Minecraft mc) 
	{
        System.out.println("[evmevel] scene-profile camera done " + LABEL);
        LABEL = CAMERAS.get(cameraIndex)[0];
        CAMERA = parse(CAMERAS.get(cameraIndex)[1]);
        // Every per-camera collector is cleared, while the renderer wrappers and GPU queries stay.
        report.setLength(0);
        intervals.clear();
        gpuFrames.clear();
        groups.clear();
        groupNames.clear();
        ablationResults.clear();
        ablationIndex = 0;
        ablationOmitted = false;
        Timed.STATS.clear();
        Timed.OMITTED.clear();
        Timed.frames = 0;
        Timed.timing = false;
        serverPlacements = 0;
        noUpdatesSince = 0L;
        lastFrame = 0L;
        camera = null;
        shotsDone = true; /* later cameras take no shots */
        settleStart = stageStart = System.nanoTime();
        stage = Stage.SETTLE;
        // Placed at once; tick keeps retrying while the player stays away from the new pose.
        place(mc);
        System.out.println("[evmevel] scene-profile settling " + LABEL);
    }

    /**
     * Takes the evmevel animated sprites out of the block atlas animation list, or puts the
     * same instances back.
     */
    private static void pauseVandorAnimations(Minecraft mc, boolean pause) 
	{
        try 
		{
            Field field = ReflectionHelper
                    .findField(TextureMap.class,
                    "listAnimatedSprites", "field_94258_i");
            @SuppressWarnings("unchecked")
            List<TextureAtlasSprite> sprites =
                    (List<TextureAtlasSprite>)
                    field.get(mc.func_147117_R());
            if (pause) 
			{
                Iterator<TextureAtlasSprite> it = sprites.iterator();
                while (it.hasNext()) 
				{
                    TextureAtlasSprite sprite = it.next();
                    // Only sprites whose name starts with "evmevel:" are taken out, so every
                    // other mod keeps animating.
                    if (sprite.func_94215_i().startsWith("evmevel:")) 
					{
                        // PAUSED holds the removed instances until the unpause call appends them,
                        // at the end of the list.
                        PAUSED.add(sprite);
                        it.remove();
                    }
                }
            } 
			else 
			{
                sprites.addAll(PAUSED);
                PAUSED.clear();
            }
        } 
		catch (ReflectiveOperationException | RuntimeException failure) 
		{
            System.out.println("[evmevel] scene-profile animation pause unavailable: " + failure);
        }
    }

    /** Reports animated atlas sprites per mod: count and pixels per frame. */
    private static void animatedSprites(Minecraft mc) 
	{
        try 
		{
            Field field = ReflectionHelper
                    .findField(TextureMap.class,
                    "listAnimatedSprites", "field_94258_i");
            @SuppressWarnings("unchecked")
            List<TextureAtlasSprite> sprites =
                    (List<TextureAtlasSprite>)
                    field.get(mc.func_147117_R());
            Map<String, long[]> mods = new TreeMap<>();
            for (TextureAtlasSprite sprite : sprites) 
			{
                String name = sprite.func_94215_i();
                int colon = name.indexOf(':');
                String mod = colon < 0 ? "minecraft" : name.substring(0, colon);
                long[] v = mods.computeIfAbsent(mod, k -> new long[2]);
                v[0]++;
                // The cast to long comes before the multiply, so the product is computed in 64
                // bits.
                v[1] += (long) sprite.func_94211_a() * sprite.func_94216_b();
            }
            report.append("\n[animated atlas sprites: count, pixels per frame]\n");
            mods.entrySet().stream()
                    .sorted((x, y) -> Long.compare(y.getValue()[1], x.getValue()[1]))
                    .limit(20)
                    .forEach(e -> report.append(String.format(Locale.ROOT, "%-32s %8d %12d%n",
                            e.getKey(), e.getValue()[0], e.getValue()[1])));
        } 
		catch (ReflectiveOperationException | RuntimeException failure) 
		{
            report.append("\n[animated atlas sprites unavailable: ").append(failure).append("]\n");
        }
    }

    /**
     * Counts blocks in the evmevel namespace over a square of chunks around CAMERA whose radius is
     * the full render distance, and counts loaded tile entities by class within r*16 blocks on x
     * and z. Both lists go into the report, most frequent first. Example: distance 12 scans 25 by
     * 25 chunks and keeps tiles within 192 blocks.
     */
    private static void inventory(Minecraft mc) 
	{
        int r = mc.field_71474_y.field_151451_c;
        int cx = (int) Math.floor(CAMERA[0]) >> 4;
        int cz = (int) Math.floor(CAMERA[2]) >> 4;
        Map<String, int[]> blocks = new TreeMap<>();
        for (int dx = -r; dx <= r; dx++) 
		{
            for (int dz = -r; dz <= r; dz++) 
			{
                Chunk chunk = mc.field_71441_e.func_72863_F().func_186026_b(cx + dx, cz + dz);
                if (chunk == null) 
				{
                    continue;
                }
                for (ExtendedBlockStorage section : chunk.func_76587_i()) 
				{
                    // Null sections and those where func_76663_a() is true are skipped; every
                    // other section is read in full, 16 by 16 by 16.
                    if (section == null || section.func_76663_a()) 
					{
                        continue;
                    }
                    for (int y = 0; y < 16; y++) 
					{
                        for (int z = 0; z < 16; z++) 
						{
                            for (int x = 0; x < 16; x++) 
							{
                                Block block = section.func_177485_a(x, y, z).func_177230_c();
                                // Counts only blocks in the evmevel namespace, keyed by
                                // registry path.
                                if (block.getRegistryName() != null
                                        && "evmevel".equals(block.getRegistryName().func_110624_b())) 
										{
                                    blocks.computeIfAbsent(block.getRegistryName().func_110623_a(), k -> new int[1])[0]++;
                                }
                            }
                        }
                    }
                }
            }
        }
        Map<String, int[]> tiles = new TreeMap<>();
        double limit = r * 16.0;
        for (TileEntity tile : mc.field_71441_e.field_147482_g) 
		{
            BlockPos p = tile.func_174877_v();
            if (Math.abs(p.func_177958_n() - CAMERA[0]) > limit || Math.abs(p.func_177952_p() - CAMERA[2]) > limit) 
			{
                continue;
            }
            int[] count = tiles.computeIfAbsent(tile.getClass().getName(), k -> new int[1]);
            count[0]++;
        }
        report.append("\n[evmevel blocks within render distance]\n");
        // Sorted by count, largest first; the stream sort is stable, so ties keep TreeMap name
        // order.
        blocks.entrySet().stream().sorted((a, b) -> b.getValue()[0] - a.getValue()[0]).forEach(e -> report.append(String.format(Locale.ROOT, "%-60s %8d%n", e.getKey(), e.getValue()[0])));
        report.append("\n[tile entities within render distance]\n");
        // Only the 60 most numerous tile classes are listed.
        tiles.entrySet().stream().sorted((a, b) -> b.getValue()[0] - a.getValue()[0]).limit(60).forEach(e -> report.append(String.format(Locale.ROOT, "%-70s %8d%n", e.getKey(), e.getValue()[0])));
    }

    /** Samples the client and server thread stacks at a fixed rate and counts identical stacks. */
    private static final class Sampler implements Runnable 
	{
        /**
         * Default 100 samples per second, a 10 ms period.
         */
        private static final int HZ = Integer.getInteger("evmevel.sceneProfileSampleHz", 100);
        /**
         * The sampler that stop will write; start replaces it.
         */
        private static Sampler active;
        private final Thread client;
        /**
         * Found by thread name at start; if no thread is named Server thread it stays null, and
         * only client stacks are taken.
         */
        private Thread server;
        /**
         * Folded stack text mapped to a one-element hit counter; both maps are changed only under
         * the sampler's monitor.
         */
        private final Map<String, int[]> clientStacks = new HashMap<>();
        private final Map<String, int[]> serverStacks = new HashMap<>();
        /**
         * Volatile so the worker thread sees the write made by stop.
         */
        private volatile boolean running = true;

        private Sampler(Thread client) 
		{
            this.client = client;
        }

        static void start(Thread client) 
		{
            // Each start makes a fresh sampler with empty counts, so stacks are counted only from
            // this point.
            active = new Sampler(client);
            for (Thread t : Thread.getAllStackTraces().keySet()) 
			{
                if ("Server thread".equals(t.getName())) 
				{
                    active.server = t;
                }
            }
            Thread worker = new Thread(active, "evmevel-scene-sampler");
            // Daemon, so a sampler left running does not keep the JVM alive.
            worker.setDaemon(true);
            worker.start();
        }

        /**
         * Does nothing when no sampler is active. Otherwise it clears the flag and writes both
         * maps while holding the sampler's monitor, so no record runs while the files are being
         * written.
         */
        static void stop(File directory, String label) 
		{
            Sampler s = active;
            if (s == null) 
			{
                return;
            }
            s.running = false;
            active = null;
            synchronized (s) 
			{
                write(new File(directory, "stacks-client-" + label + ".txt"), s.clientStacks);
                write(new File(directory, "stacks-server-" + label + ".txt"), s.serverStacks);
            }
        }

        @Override
        public void run() 
		{
            // Fixed-rate loop: next moves on by one period each pass, so the sleep covers only
            // what is left after sampling. If sampling overran, the schedule restarts from now
            // instead of catching up in a burst. An interrupt ends the loop.
            long period = 1_000_000_000L / HZ;
            long next = System.nanoTime();
            while (running) 
			{
                synchronized (this) 
				{
                    record(client, clientStacks);
                    if (server != null) 
					{
                        record(server, serverStacks);
                    }
                }
                next += period;
                long wait = next - System.nanoTime();
                if (wait > 0L) 
				{
                    try 
					{
                        Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                    } 
					catch (InterruptedException e) 
					{
                        return;
                    }
                } 
				else 
				{
                    next = System.nanoTime();
                }
            }
        }

        /**
         * Joins the frames root first as class.method separated by ';', without line numbers, and
         * counts identical stacks. Example: main calling run calling draw becomes
         * A.main;B.run;C.draw. An empty trace, such as that of a thread that is no longer alive,
         * is not counted.
         */
        private static void record(Thread thread, Map<String, int[]> stacks) 
		{
            StackTraceElement[] frames = thread.getStackTrace();
            if (frames.length == 0) 
			{
                return;
            }
            StringBuilder b = new StringBuilder(frames.length * 48);
            for (int i = frames.length - 1; i >= 0; i--) 
			{
                if (b.length() > 0) 
				{
                    b.append(';');
                }
                b.append(frames[i].getClassName()).append('.').append(frames[i].getMethodName());
            }
            int[] count = stacks.get(b.toString());
            if (count == null) 
			{
                stacks.put(b.toString(), count = new int[1]);
            }
            count[0]++;
        }

        /**
         * One line per distinct stack, the stack then a space and its count, in HashMap order; a
         * failure throws IllegalStateException.
         */
        private static void write(File file, Map<String, int[]> stacks) 
		{
            try (PrintWriter out = new PrintWriter(file, "UTF-8")) 
			{
                for (Map.Entry<String, int[]> e : stacks.entrySet()) 
				{
                    out.println(e.getKey() + " " + e.getValue()[0]);
                }
            } 
			catch (IOException e) 
			{
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Replaces, through the map entry, each renderer whose tile class lies outside net.minecraft.
     * with a Timed wrapper. Renderers already wrapped are skipped, so a second call adds no new
     * layer.
     */
    private static void install() 
	{
        TileEntityRendererDispatcher dispatcher = TileEntityRendererDispatcher.field_147556_a;
        int wrapped = 0;
        for (Map.Entry<Class<? extends TileEntity>, TileEntitySpecialRenderer<? extends TileEntity>> e
                : dispatcher.field_147559_m.entrySet()) 
		{
            if (e.getValue() instanceof Timed || e.getKey().getName().startsWith("net.minecraft.")) 
			{
                continue;
            }
            @SuppressWarnings("unchecked")
            TileEntitySpecialRenderer<TileEntity> delegate = (TileEntitySpecialRenderer<TileEntity>) e.getValue();
            Timed timed = new Timed(delegate);
            // Links the wrapper, and through its override the delegate, to the dispatcher.
            timed.func_147497_a(dispatcher);
            e.setValue(timed);
            wrapped++;
        }
        System.out.println("[evmevel] scene-profile wrapped " + wrapped + " tile renderers");
    }

    /**
     * Puts each wrapper's delegate back into its map entry; renderers that were never wrapped are
     * left alone.
     */
    private static void uninstall() 
	{
        int restored = 0;
        for (Map.Entry<Class<? extends TileEntity>, TileEntitySpecialRenderer<? extends TileEntity>> e
                : TileEntityRendererDispatcher.field_147556_a.field_147559_m.entrySet()) 
		{
            if (e.getValue() instanceof Timed) 
			{
                e.setValue(((Timed) e.getValue()).delegate);
                restored++;
            }
        }
        System.out.println("[evmevel] scene-profile restored " + restored + " tile renderers");
    }

    /**
     * Wraps one tile renderer: it skips rendering for omitted keys, times the delegate while
     * timing is on, and forwards everything else. Its state is static and shared by every wrapper,
     * so STATS and OMITTED cover all renderers at once.
     */
    static final class Timed extends TileEntitySpecialRenderer<TileEntity>
	{
        /**
         * Key to {total nanoseconds, calls}.
         */
        static final Map<Object, long[]> STATS = new HashMap<>();
        /**
         * Keys whose rendering is skipped; ablation fills it per group and clears it after.
         */
        static final Set<Object> OMITTED = new HashSet<>();
        static boolean timing;
        /**
         * Frames counted by render during TIMING, used as the per-frame divisor.
         */
        static long frames;
        private final TileEntitySpecialRenderer<TileEntity> delegate;

        Timed(TileEntitySpecialRenderer<TileEntity> delegate) 
		{
            this.delegate = delegate;
        }

        /** Vandor Labs tiles are keyed by block, all others by tile class. */
        private static Object key(TileEntity te) 
		{
            // finishTiming treats only Block keys as evmevel tiles, so changing this keying
            // changes which renderers get ablation groups.
            return te.getClass().getName().startsWith("com.evmevel.") ? te.func_145838_q() : te.getClass();
        }

        /**
         * Adds one call and its duration to the key's totals, creating the entry on first use.
         */
        private static void record(Object type, long nanos) 
		{
            long[] v = STATS.get(type);
            if (v == null) 
			{
                STATS.put(type, v = new long[2]);
            }
            v[0] += nanos;
            v[1]++;
        }

        @Override
        public void func_192841_a(TileEntity te, double x, double y, double z, float partialTicks, int destroyStage, float alpha) 
		{
            // isEmpty is checked first, so key() is not computed when nothing is omitted.
            if (!OMITTED.isEmpty() && OMITTED.contains(key(te))) 
			{
                return;
            }
            if (!timing) 
			{
                delegate.func_192841_a(te, x, y, z, partialTicks, destroyStage, alpha);
                return;
            }
            // Only the delegate call is timed, leaving key lookup and recording out of the
            // measurement.
            long start = System.nanoTime();
            delegate.func_192841_a(te, x, y, z, partialTicks, destroyStage, alpha);
            record(key(te), System.nanoTime() - start);
        }

        @Override
        public void renderTileEntityFast(TileEntity te, double x, double y, double z, float partialTicks, int destroyStage, float partial, BufferBuilder buffer)
		{
            if (!OMITTED.isEmpty() && OMITTED.contains(key(te))) 
			{
                return;
            }
            if (!timing) 
			{
                delegate.renderTileEntityFast(te, x, y, z, partialTicks, destroyStage, partial, buffer);
                return;
            }
            long start = System.nanoTime();
            delegate.renderTileEntityFast(te, x, y, z, partialTicks, destroyStage, partial, buffer);
            record(key(te), System.nanoTime() - start);
        }

        @Override
        public void func_147497_a(TileEntityRendererDispatcher dispatcher)
		{
            super.func_147497_a(dispatcher);
            delegate.func_147497_a(dispatcher);
        }

        /**
         * Forwards to the delegate, so checks made through the wrapper get the wrapped renderer's
         * own answer.
         */
        @Override
        public boolean func_188185_a(TileEntity te) 
		{
            return delegate.func_188185_a(te);
        }

        @Override
        public FontRenderer func_147498_b() 
		{
            return delegate.func_147498_b();
        }
    }

    /**
     * Block keys print as "block" plus their registry name, classes as their full name, and
     * anything else, such as ANIMATIONS, by String.valueOf.
     */
    private static String name(Object key) 
	{
        if (key instanceof Block) 
		{
            Object id = ((Block) key).getRegistryName();
            return "block " + id;
        }
        return key instanceof Class ? ((Class<?>) key).getName() : String.valueOf(key);
    }

    /**
     * Appends key=value and a newline to the shared report.
     */
    private static void line(String key, String value) 
	{
        report.append(key).append('=').append(value).append('\n');
    }

    /**
     * Copies into a primitive array and sorts it ascending; the list itself is not changed.
     */
    private static long[] sorted(List<Long> values) 
	{
        long[] a = new long[values.size()];
        for (int i = 0; i < a.length; i++) 
		{
            a[i] = values.get(i);
        }
        Arrays.sort(a);
        return a;
    }

    /**
     * Takes index floor((n-1)*p) of the sorted values. Example: 10 values give index 8 for both p
     * 0.9 and p 0.99, the ninth smallest. An empty array gives 0.
     */
    private static long pct(long[] sorted, double p) 
	{
        return sorted.length == 0 ? 0L : sorted[(int) Math.floor((sorted.length - 1) * p)];
    }

    /**
     * Nanoseconds to milliseconds with three decimals: 16666667 gives 16.667.
     */
    private static String ms(long nanos) 
	{
        return String.format(Locale.ROOT, "%.3f", nanos / 1e6);
    }

    /**
     * Allocated bytes of the calling thread, or 0 when unsupported, which makes the reported
     * allocation 0.
     */
    private static long bytes() 
	{
        return BEAN.isThreadAllocatedMemorySupported()
                ? BEAN.getThreadAllocatedBytes(Thread.currentThread().getId())
                : 0L;
    }

    /**
     * Needs exactly five comma-separated doubles, x,y,z,yaw,pitch, each trimmed. Any other count
     * throws IllegalArgumentException, and a bad number throws NumberFormatException. Example: the
     * default text gives yaw 142.4 and pitch 4.8.
     */
    private static double[] parse(String value) 
	{
        String[] p = value.split(",");
        if (p.length != 5) 
		{
            throw new IllegalArgumentException("Camera requires x,y,z,yaw,pitch");
        }
        double[] c = new double[5];
        for (int i = 0; i < c.length; i++) 
		{
            c[i] = Double.parseDouble(p[i].trim());
        }
        return c;
    }
}
