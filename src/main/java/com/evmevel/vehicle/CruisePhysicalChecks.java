/*
 * Runs a client-driven, multi-stage check that an aircraft can cruise far along a route at high
 * altitude while staying indexed near its departure point, without loading or saving terrain along
 * that route. tick is called once per client tick and moves through numbered stages. Each stage
 * schedules its server-side work on the integrated server as a Future, and the next call waits for
 * that Future before doing anything else. Static fields carry the craft, pilot, world and
 * measurements between the client thread and those server tasks. The Audit listener records remote
 * chunk loads and saves and watches the descent while it is registered.
 */
package com.evmevel.vehicle;

import com.evmevel.blocks.ModBlocks;
import com.evmevel.client.CruiseMapView;
import com.evmevel.client.CruiseWaypointChecks;
import com.evmevel.config.BlockAvailability;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.server.management.PlayerChunkMap;
import net.minecraft.server.management.PlayerChunkMapEntry;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.ChunkPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.MinecraftException;
import net.minecraft.world.WorldServer;
import net.minecraft.world.chunk.storage.AnvilChunkLoader;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.config.Configuration;
import net.minecraftforge.event.world.ChunkDataEvent;
import net.minecraftforge.event.world.ChunkEvent;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/** Client-driven proof of high-altitude, route-decoupled aircraft travel. */
@SideOnly(Side.CLIENT)
final class CruisePhysicalChecks {
    /**
     * Off unless the evmevel.cruisePhysicalChecks system property is true. The environment
     * variables below pick the variant of the run.
     */
    private static final boolean ENABLED = Boolean.getBoolean("evmevel.cruisePhysicalChecks");
    /**
     * FAR is how far start() jumps the route ahead of the anchor, and STEP is the advance per
     * stage-2 step. SWEEP equals 64 steps of 12, so after stage 2 the route sits at remoteX + 768,
     * the x that tick waits for the client to reach.
     */
    private static final int FAR = 8192, SWEEP = 768, STEP = 12;
    /**
     * "read" makes stage 0 resume a saved aircraft and skip placement and start(). "write" makes
     * finish store the marker that a later "read" run needs.
     */
    private static final String RESTART = System.getenv("VANDOR_LABS_CRUISE_PHASE");
    /**
     * Adds the two-deck hull in place() and raises the step-32 chunk-map setting from 10 to 12.
     */
    private static final boolean LARGE = Boolean.parseBoolean(System.getenv("VANDOR_LABS_LARGE_APPROACH"));
    /**
     * When true, exit() loads a block of chunks around the arrival point before the dive.
     */
    private static final boolean WARM = "true".equals(System.getenv("VANDOR_LABS_WARM_APPROACH"));
    /**
     * "descend" or "teleport" choose the exit path. When it is null, stage 3 reports PASS
     * directly, and any other value makes exit() throw.
     */
    private static final String EXIT = System.getenv("VANDOR_LABS_PHYSICAL_EXIT");
    /**
     * Written into the config in stage 0 and compared by physical(). It defaults to "physical".
     */
    private static final String MODE = System.getenv().getOrDefault("VANDOR_LABS_REENTRY_MODE", "physical");
    /**
     * Zero selects the long cruise run. Any other value diverts stage 1 into the band run and also
     * becomes the default approach handoff altitude, and startBand only accepts 256 to 512.
     */
    private static final int BAND_HANDOFF = Integer.parseInt(
            System.getenv().getOrDefault("VANDOR_LABS_BAND_ROUTE_HANDOFF", "0"));
    /**
     * A band run covers 96 strides of 6, which is 576 blocks, at altitude 384. Handoffs below 384
     * therefore count as high flight in finishBand.
     */
    private static final int BAND_STEPS = 96, BAND_STRIDE = 6, BAND_HEIGHT = 384;
    /**
     * Key under the pilot's entity data where finish writes the restart marker and resume reads
     * it.
     */
    private static final String ANCHOR_FIXTURE = "PhysicalCruiseFixture";
    /**
     * One listener instance is registered and unregistered across stages, and its sets are never
     * cleared, so entries from every registration accumulate.
     */
    private static final Audit AUDIT = new Audit();

    /**
     * These are written by the server-side tasks and read from tick on the client thread. Only
     * observingDescent and viewRestored are declared volatile.
     */
    private static EntityGroundVehicle craft;
    private static EntityPlayerMP pilot;
    private static WorldServer world;
    private static Future<?> work;
    private static int stage, wait, steps, startingTicks;
    /**
     * lastCraftX starts as NaN, so the first motion sample's delta is NaN, fails both comparisons
     * and is never counted as smooth.
     */
    private static double startX, startZ, remoteX, arrivalX, lastCraftX = Double.NaN;
    private static double firstArrivalY;
    private static int smoothSamples, mountedArrivalTicks;
    private static long exitTick;
    private static volatile boolean observingDescent;
    private static double approachStartX, previousApproachX;
    private static int movingApproachTicks;
    private static volatile boolean viewRestored;
    private static long approachTickStart, longestWorldTick;
    private static double maximumWaypointMismatch;
    /**
     * A value of -1 means not yet seen. Otherwise each holds the stage-4 wait count at which the
     * event was first observed.
     */
    private static int firstTerrainTick = -1, firstDescentTick = -1;

    private CruisePhysicalChecks() {
    }

    static boolean enabled() {
        return ENABLED;
    }

    /**
     * Exact, case-sensitive match. The config check in stage 0 accepts any casing of MODE.
     */
    private static boolean physical() {
        return "physical".equals(MODE);
    }

    /**
     * The message carries the current stage and step count, so a failure thrown from a server task
     * still shows where the run was.
     */
    private static void require(boolean valid, String reason) {
        if (!valid) throw new IllegalStateException("Physical cruise stage=" + stage + " step=" + steps + ": " + reason);
    }

    /**
     * Returns true only on PASS and throws on any failed requirement. wait counts ticks since the
     * last advance, so a stage that runs 680 ticks fails. Stage 2 never calls advance between
     * steps, so all 64 steps and the catch-up wait share that single budget.
     */
    static boolean tick(Minecraft mc, File output) throws Exception {
        // When cabin-walk checks are on, the whole tick is handed to them and nothing below runs.
        if (Boolean.getBoolean("evmevel.cabinWalkChecks")) return CabinWalkChecks.tick(mc);
        require(++wait < 680, "timed out rider=" + mc.field_71439_g.func_184187_bx()
                + " x=" + mc.field_71439_g.field_70165_t);
        // A pending server task blocks every stage. get() rethrows any exception from the task
        // wrapped in an ExecutionException, which is how server-side require failures reach the
        // client caller.
        if (work != null) {
            if (!work.isDone()) return false;
            work.get();
            work = null;
        }
        if (stage == 0) {
            File file = new File(mc.field_71412_D, "config/cruise-physical-fixture.cfg");
            Configuration config = new Configuration(file);
            config.load();
            // Seeds the legacy "resident" value with the reanchor flag. The reload at 117 then
            // expects the file to read "anchored" with the flag removed, so BlockAvailability.load
            // must persist the migration to disk, not only report ANCHORED.
            config.get("vehicles", "cruiseCoordinates", "anchored").set("resident");
            config.get("vehicles", "reanchorResidentCruise", false).set(true);
            config.save();
            BlockAvailability.load(file);
            require(BlockAvailability.cruiseCoordinates()
                    == BlockAvailability.CruiseCoordinates.ANCHORED,
                    "retired Resident config uses anchored cruise");
            config = new Configuration(file);
            config.load();
            require("anchored".equals(config.get("vehicles", "cruiseCoordinates",
                    "anchored").getString()) && !config.hasKey("vehicles",
                    "reanchorResidentCruise"), "retired selection rewritten on disk");
            config.get("vehicles", "cruiseCoordinates", "anchored").set(MODE);
            // Precedence is the approach environment variable, then BAND_HANDOFF if it is nonzero,
            // then 320. For example, with BAND_HANDOFF=300 and no approach variable, the handoff
            // is 300.
            int handoff = Integer.parseInt(System.getenv().getOrDefault(
                    "VANDOR_LABS_APPROACH_HANDOFF", Integer.toString(BAND_HANDOFF == 0
                    ? 320 : BAND_HANDOFF)));
            config.get("vehicles", "cruiseHandoffAltitude", 320).set(handoff);
            config.save();
            BlockAvailability.load(file);
            require(BlockAvailability.cruiseCoordinates().name().equalsIgnoreCase(MODE),
                    "effective server config selects " + MODE + " coordinates");
            mc.func_147108_a(null);
            // A resumed run goes straight to stage 2 because the saved aircraft is already in high
            // flight. A fresh run places the craft and waits in stage 1 for the client to show it
            // mounted.
            if ("read".equals(RESTART)) {
                work = mc.func_71401_C().func_152344_a(() -> resume(mc));
                advance(2);
            } else {
                work = mc.func_71401_C().func_152344_a(() -> place(mc));
                advance(1);
            }
        } else if (stage == 1 && wait > 15 && mc.field_71439_g.func_184187_bx() instanceof EntityGroundVehicle) {
            // The band run replaces stages 2 to 4 entirely and finishes through stage 5.
            if (BAND_HANDOFF != 0) {
                work = mc.func_71401_C().func_152344_a(CruisePhysicalChecks::startBand);
                advance(6);
                return false;
            }
            work = mc.func_71401_C().func_152344_a(CruisePhysicalChecks::start);
            advance(2);
        } else if (stage == 2 && wait >= 5) {
            // One server step is scheduled per completed task. The waypoint check runs once at
            // step 35, and in physical mode motion is sampled only on steps 13 to 59 (STEP to
            // STEP*5, exclusive).
            if (steps < 64) {
                if (steps == 35) CruiseWaypointChecks.check(mc);
                if (physical() && steps > STEP && steps < STEP * 5) samplePhysicalMotion(mc);
                work = mc.func_71401_C().func_152344_a(CruisePhysicalChecks::step);
            } else {
                require(mc.field_71439_g.func_184187_bx() instanceof EntityGroundVehicle,
                        "real client stayed mounted");
                // In physical mode the rider must come within 20 blocks of the final route x
                // (remoteX + SWEEP) before the run continues. It logs every 40 ticks while
                // waiting, and the waiting still counts toward the 680-tick limit.
                if (physical() && Math.abs(mc.field_71439_g.field_70165_t
                        - (remoteX + SWEEP)) >= 20.0D) {
                    if (wait % 40 == 0) {
                        EntityGroundVehicle clientCraft = (EntityGroundVehicle)
                                mc.field_71439_g.func_184187_bx();
                        BlockPos anchor = new BlockPos(clientCraft.cruise.anchorX(),
                                64.0D, clientCraft.cruise.anchorZ());
                        System.out.println("[evmevel][coordinate-probe] waiting client riderX="
                                + mc.field_71439_g.field_70165_t + " clientCraftX=" + clientCraft.field_70165_t
                                + " active=" + clientCraft.cruise.active()
                                + " indexed=" + clientCraft.field_70175_ag
                                + " anchorLoaded=" + mc.field_71441_e.func_175667_e(anchor)
                                + " clientCraftTicks=" + clientCraft.field_70173_aa
                                + " passengers=" + clientCraft.func_184188_bt().size());
                    }
                    return false;
                }
                // The gameplay checks may take several ticks, and returning false re-enters this
                // branch until they report done.
                if (physical() && !CruiseProjectionGameplayChecks.tick(mc, output, craft)) return false;
                // A descend run also needs at least 8 interpolated client frames that advanced by
                // a plausible distance during cruise.
                if (physical() && "descend".equals(EXIT)) {
                    require(smoothSamples >= 8,
                            "the mounted aircraft interpolated repeated high-flight snapshots, samples="
                                    + smoothSamples);
                }
                System.out.println("[evmevel][coordinate-probe] client playerX="
                        + mc.field_71439_g.field_70165_t + " craftX=" + mc.field_71439_g.func_184187_bx().field_70165_t
                        + " playerChunk=" + mc.field_71439_g.field_70176_ah);
                work = mc.func_71401_C().func_152344_a(CruisePhysicalChecks::finish);
                advance(3);
            }
        } else if (stage == 3 && EXIT != null) {
            work = mc.func_71401_C().func_152344_a(CruisePhysicalChecks::exit);
            advance(4);
        } else if (stage == 4) {
            // The client y is captured on the client thread and passed into the server task, which
            // compares it with the server craft's y. Descend then goes to stage 7 to wait for the
            // wider view, and teleport goes straight to stage 5.
            if (clientExitSettled(mc)) {
                if ("descend".equals(EXIT)) {
                    ImageIO.write(ScreenShotHelper.func_186719_a(
                            mc.field_71443_c, mc.field_71440_d, mc.func_147110_a()), "png",
                            new File(output, "cruise-arrival-" + MODE + ".png"));
                    double clientY = mc.field_71439_g.func_184187_bx().field_70163_u;
                    work = mc.func_71401_C().func_152344_a(
                            () -> verifyArrival(clientY));
                }
                advance("descend".equals(EXIT) ? 7 : 5);
            } else if (wait % 40 == 0) {
                // This progress log reads server state inside a server task, while the y comes
                // from the client.
                double clientY = mc.field_71439_g.field_70163_u;
                work = mc.func_71401_C().func_152344_a(() -> System.out.println(
                        "[evmevel][cruise-arrival] waiting serverTicks="
                                + (world.func_82737_E() - exitTick)
                                + " serverY=" + craft.field_70163_u + " clientY=" + clientY
                                + " active=" + craft.cruise.active()
                                + " pitch=" + craft.flightPitch()
                                + " bank=" + craft.flightBank()
                                + " motionY=" + craft.field_70181_x));
            }
        } else if (stage == 7) {
            // viewRestored is set by the task below, so the stage advances on the tick after a
            // successful check.
            if (viewRestored) {
                advance(5);
                return false;
            }
            require(wait < 800, "outer destination view registers within bounded time");
            // The task exits early while handed-off view columns are still deferred, so it is
            // retried each tick. Once none remain, it requires every chunk in the square of
            // handoff radius around the pilot's managed position to be watched by the pilot.
            work = mc.func_71401_C().func_152344_a(() -> {
                if (CruiseViewHandoff.remaining(pilot) > 0) return;
                PlayerChunkMap watches = world.func_184164_w();
                int radius = CruiseViewHandoff.radius(watches);
                // Converts the pilot's managed block position to chunk coordinates.
                int cx = (int) pilot.field_71131_d >> 4;
                int cz = (int) pilot.field_71132_e >> 4;
                for (int x = cx - radius; x <= cx + radius; x++) {
                    for (int z = cz - radius; z <= cz + radius; z++) {
                        PlayerChunkMapEntry entry = watches.func_187301_b(x, z);
                        require(entry != null && entry.func_187275_d(pilot),
                                "outer destination watch restored at " + x + "," + z);
                    }
                }
                viewRestored = true;
            });
        } else if (stage == 6) {
            // One band move is scheduled per tick for 96 steps. After that, the stage waits until
            // more than 126 ticks have passed since it began, giving the client time to receive
            // the handoff setting that is checked next.
            if (steps < BAND_STEPS) work = mc.func_71401_C().func_152344_a(
                    CruisePhysicalChecks::moveInBand);
            else if (wait > BAND_STEPS + 30) {
                require(mc.field_71439_g.func_184187_bx() instanceof EntityGroundVehicle,
                        "pilot still mounted during band travel");
                EntityGroundVehicle local = (EntityGroundVehicle) mc.field_71439_g.func_184187_bx();
                require(local.cruise.handoffAltitude() == BAND_HANDOFF,
                        "server handoff setting reached mounted client");
                work = mc.func_71401_C().func_152344_a(CruisePhysicalChecks::finishBand);
                advance(5);
            }
        } else if (stage == 3 || stage == 5) {
            System.out.println("[evmevel] cruise-physical PASS");
            return true;
        }
        return false;
    }

    /**
     * Resets wait so each stage gets its own timeout. steps is left alone, so the step count
     * carries across stages.
     */
    private static void advance(int next) {
        stage = next;
        wait = 0;
    }

    private static void place(Minecraft mc) {
        // Uses the first player on the integrated server as the pilot.
        pilot = (EntityPlayerMP) mc.func_71401_C().func_184103_al().func_181057_v().get(0);
        world = pilot.func_71121_q();
        BlockPos seat = BlockPos.field_177992_a;
        craft = new EntityGroundVehicle(world);
        // The pilot seat and a controller sit in neighbouring cells, plus the cells the projection
        // gameplay checks need.
        ArrayList<VehicleStructure.Cell> cells = new ArrayList<>(Arrays.asList(
                new VehicleStructure.Cell(seat, ModBlocks.PILOT_SEAT.func_176223_P(), null),
                new VehicleStructure.Cell(seat.func_177974_f(), ModBlocks.VEHICLE_CONTROLLER.func_176223_P(), null)));
        cells.addAll(CruiseProjectionGameplayChecks.cells());
        if (LARGE) {
            for (int x = 0; x < 55; x++) {
                for (int z = 0; z < 43; z++) {
                    // Two decks: full perimeter, inner rows with every fourth row left open.
                    if (x <= 0 || x >= 54 || z <= 0 || z >= 42 || z % 4 != 0) {
                        cells.add(new VehicleStructure.Cell(new BlockPos(x, 1, z),
                                Blocks.field_150339_S.func_176223_P(), null));
                        cells.add(new VehicleStructure.Cell(new BlockPos(x, 12, z),
                                Blocks.field_150339_S.func_176223_P(), null));
                    }
                }
            }
            System.out.println("[evmevel][cruise-arrival] large hull cells=" + cells.size());
        }
        craft.install(new VehicleStructure(cells, seat, EnumFacing.NORTH, 1));
        startX = pilot.field_70165_t;
        startZ = pilot.field_70161_v;
        // For example, a pilot at x=100 gives a route target of 8292.
        remoteX = startX + FAR;
        // The craft sits 0.1 below the pilot's teleport height, and the hover target keeps it
        // there until flight mode takes over.
        craft.func_70107_b(startX, 511.9D, startZ);
        world.func_72838_d(craft);
        pilot.func_70634_a(startX, 512.0D, startZ);
        craft.assignSeat(pilot, seat);
        require(pilot.func_184205_a(craft, true), "real pilot mounts");
        craft.hover = true;
        craft.hoverTarget = 511.9D;
    }

    private static void startBand() {
        // The band altitude of 384 lies inside this range, so both outcomes in finishBand can be
        // exercised.
        require(BAND_HANDOFF >= 256 && BAND_HANDOFF <= 512, "supported band setting");
        // Checks the column at the end of the 576-block band, so any terrain found there
        // afterwards came from this run.
        require(!generated(startX + BAND_STEPS * BAND_STRIDE, startZ), "fresh destination before band travel");
        craft.func_70107_b(startX, BAND_HEIGHT, startZ);
        NBTTagCompound state = new NBTTagCompound();
        // Restores flight phase 3 through the same NBT path a save would use, so the craft enters
        // the flight state without flying there.
        state.func_74774_a("MaxwellFlightPhase", (byte) 3);
        craft.readFlightMode(state);
        MinecraftForge.EVENT_BUS.register(AUDIT);
    }

    private static void moveInBand() {
        // The vertical argument is whatever brings the flight altitude back to 384. When cruise
        // does not accept the move, the craft is placed directly at the next stride, for example
        // startX + 6 on the first step.
        double rise = BAND_HEIGHT - craft.flightAltitude();
        if (!craft.cruise.move(BAND_STRIDE, rise, 0.0D)) craft.func_70107_b(startX + (steps + 1) * BAND_STRIDE,
                BAND_HEIGHT, startZ);
        craft.func_184232_k(pilot);
        world.func_72866_a(craft, false);
        world.func_73046_m().func_184103_al().func_72358_d(pilot);
        VehicleNetwork.state(craft, true);
        steps++;
    }

    private static void finishBand() {
        MinecraftForge.EVENT_BUS.unregister(AUDIT);
        // For example, a handoff of 320 means high flight, an active cruise and no remote loads. A
        // handoff of 512 means the craft flies natively and must load fresh route chunks.
        boolean high = BAND_HEIGHT > BAND_HANDOFF;
        require(craft.cruise.active() == high, "band travel selects the configured tracking mode");
        require(high ? AUDIT.loads.isEmpty() : !AUDIT.loads.isEmpty(), "expected native wilderness column activity");
        System.out.println("[evmevel][flight-band] handoff=" + BAND_HANDOFF
                + " altitude=" + BAND_HEIGHT + " distance=" + BAND_STEPS * BAND_STRIDE
                + " freshRouteLoads=" + AUDIT.loads.size());
    }

    /**
     * Depends on a marker written by an earlier run with RESTART "write". restored is looked up
     * only to make the mount failure message informative.
     */
    private static void resume(Minecraft mc) {
        pilot = (EntityPlayerMP) mc.func_71401_C().func_184103_al().func_181057_v().get(0);
        world = pilot.func_71121_q();
        NBTTagCompound marker = pilot.getEntityData().func_74775_l(ANCHOR_FIXTURE);
        require(marker.func_186855_b("Aircraft"), "cold restart restores the player test marker");
        Entity restored = world.func_175733_a(marker.func_186857_a("Aircraft"));
        require(pilot.func_184187_bx() instanceof EntityGroundVehicle,
                "cold restart restores the saved mounting; index reports " + restored
                        + " rider=" + pilot.field_70165_t + "," + pilot.field_70163_u + "," + pilot.field_70161_v);
        craft = (EntityGroundVehicle) pilot.func_184187_bx();
        require(craft.func_110124_au().equals(marker.func_186857_a("Aircraft"))
                && craft.cruise.active(), "same active saved aircraft");
        startX = marker.func_74769_h("AnchorX");
        startZ = marker.func_74769_h("AnchorZ");
        remoteX = marker.func_74769_h("RouteX");
        // The saved anchor must match exactly and the route x within 0.01. The pilot's managed x
        // stays within 3 blocks of the anchor, which separates the tracking anchor from the route
        // position.
        require(craft.cruise.anchorX() == startX
                && Math.abs(craft.cruise.x() - remoteX) < .01D
                && Math.abs(pilot.field_71131_d - startX) < 3.0D,
                "cold restart restores separate canonical route and actual tracking anchor");
        require(!generated(remoteX, startZ), "resume already loaded the geographic route");
        startingTicks = craft.field_70173_aa;
        MinecraftForge.EVENT_BUS.register(AUDIT);
    }

    private static void start() {
        // Both the route target and the end of the sweep must start without terrain, so finish can
        // attribute any terrain found there to the cruise.
        require(!generated(remoteX, startZ) && !generated(remoteX + SWEEP, startZ),
                "remote witness columns start without terrain");
        MinecraftForge.EVENT_BUS.register(AUDIT);
        NBTTagCompound restoredFlight = new NBTTagCompound();
        restoredFlight.func_74774_a("MaxwellFlightPhase", (byte) 3);
        craft.readFlightMode(restoredFlight);
        craft.func_70107_b(startX, 511.9D, startZ);
        // The first move only lifts by one to enter high flight. The second jumps the route FAR
        // blocks ahead and raises it by 640.
        require(craft.cruise.move(0, 1, 0), "enter high flight");
        require(craft.cruise.move(FAR, 640, 0), "advance geographic route");
        // Baseline for finish's requirement that the craft ticked more than 20 times during
        // transit.
        startingTicks = craft.field_70173_aa;
        world.func_73046_m().func_184103_al().func_72358_d(pilot);
    }

    private static void step() {
        require(craft.cruise.active(), "cruise remains active");
        require(craft.cruise.move(STEP, 0, 0), "route advances");
        steps++;
        craft.func_184232_k(pilot);
        world.func_73046_m().func_184103_al().func_72358_d(pilot);
        // The player chunk map is reconfigured mid-route at steps 16 and 32, so the checks also
        // run while the watched area changes.
        if (steps == 16) world.func_184164_w().func_152622_a(8);
        if (steps == 32) world.func_184164_w().func_152622_a(LARGE ? 12 : 10);
        // In physical mode the entity x follows the route x; otherwise it stays at startX. Either
        // way its chunk index stays within one chunk of departure. For example, startX=100 is
        // chunk 6, so chunks 5 to 7 pass.
        require(craft.cruise.projected() == physical()
                && Math.abs(craft.field_70165_t - (physical() ? craft.cruise.x() : startX)) < .001D
                && Math.abs(craft.field_70176_ah - (int) Math.floor(startX / 16.0D)) <= 1,
                "craft remains indexed at departure");
        require(Math.abs(pilot.field_70165_t - (physical() ? craft.cruise.x() : startX)) < 3.0D,
                "unexpected actual server player x=" + pilot.field_70165_t);
        require(Math.abs(pilot.field_71131_d - startX) < 3.0D
                        && Math.abs(pilot.field_70176_ah - (int) Math.floor(startX / 16.0D)) <= 1,
                "server player remains in approved departure tracking");
    }

    private static void finish() {
        NBTTagCompound vehicle = craft.func_189511_e(new NBTTagCompound());
        // Saved positions must show the anchor (exact for the craft, within 3 for the rider) even
        // though the live craft x follows the route in physical mode.
        require(vehicle.func_150295_c("Pos", 6).func_150309_d(0) == startX
                        && Math.abs(pilot.func_189511_e(new NBTTagCompound()).func_150295_c("Pos", 6)
                        .func_150309_d(0) - startX) < 3.0D,
                "aircraft and rider persist their real anchor, independently of live geographic coordinates");
        if ("write".equals(RESTART)) {
            NBTTagCompound marker = new NBTTagCompound();
            marker.func_186854_a("Aircraft", craft.func_110124_au());
            marker.func_74780_a("AnchorX", startX);
            marker.func_74780_a("AnchorZ", startZ);
            marker.func_74780_a("RouteX", craft.cruise.x());
            pilot.getEntityData().func_74782_a(ANCHOR_FIXTURE, marker);
            world.func_73046_m().func_184103_al().func_72389_g();
        }
        try {
            // The world and its chunk storage are flushed before the audit is unregistered and the
            // region files are read, so any remote chunk written during transit shows up both as a
            // save event and in the on-disk tables.
            world.func_73044_a(true, null);
            world.func_72863_F().func_104112_b();
        } catch (MinecraftException failure) {
            throw new IllegalStateException("Audit checkpoint failed", failure);
        }
        MinecraftForge.EVENT_BUS.unregister(AUDIT);
        boolean loaded = generated(remoteX, startZ), disk = onDisk(remoteX, startZ);
        require(craft.field_70173_aa > startingTicks + 20, "craft really ticks during transit");
        require(pilot.func_184187_bx() == craft, "server pilot remains mounted");
        require(AUDIT.loads.isEmpty() && AUDIT.saves.isEmpty() && !loaded && !disk,
                "route terrain was requested: loads=" + AUDIT.loads.size()
                        + " saves=" + AUDIT.saves.size() + " first=" + AUDIT.firstLoad);
        // Sweeps 49 x-offsets (0 to 768 by 16) by 13 z-offsets (-96 to 96 by 16), which is 637
        // columns that must be neither loaded nor stored.
        for (int offset = 0; offset <= SWEEP; offset += 16) {
            for (int dz = -96; dz <= 96; dz += 16) {
                require(!generated(remoteX + offset, startZ + dz)
                        && !onDisk(remoteX + offset, startZ + dz),
                        "unexpected disk or loaded chunk at " + offset + "," + dz);
            }
        }
        System.out.println("[evmevel][physical-cruise] remoteLoads=" + AUDIT.loads.size()
                + " remoteSaves=" + AUDIT.saves.size()
                + " generatedWitness=" + loaded
                + " diskWitness=" + disk
                + " playerX=" + pilot.field_70165_t + " managedX=" + pilot.field_71131_d
                + " craftX=" + craft.field_70165_t
                + " craftTicks=" + (craft.field_70173_aa - startingTicks)
                + " savedPlayerX=" + pilot.func_189511_e(new NBTTagCompound())
                .func_150295_c("Pos", 6).func_150309_d(0)
                + (AUDIT.firstLoad == null ? "" : " firstLoad=" + AUDIT.firstLoad));
    }

    private static void samplePhysicalMotion(Minecraft mc) {
        require(mc.field_71439_g.func_184187_bx() instanceof EntityGroundVehicle, "the pilot stays mounted at speed");
        EntityGroundVehicle local = (EntityGroundVehicle) mc.field_71439_g.func_184187_bx();
        // The delta is taken against the previous sampled frame. For example, a 12-block advance
        // counts, a repeated snapshot (0) does not, and a jump above 19.2 does not.
        double delta = local.field_70165_t - lastCraftX;
        if (delta > 0.25D && delta < STEP * 1.6D) smoothSamples++;
        // Only when the map-test environment variable is set. Camera offsets under 24 blocks feed
        // the reported maximum, and the beacon origin must equal the camera position on x and z
        // exactly.
        if (System.getenv("VANDOR_LABS_TEST_JOURNEYMAP") != null) {
            RenderManager camera = mc.func_175598_ae();
            Vec3d position = mc.field_71439_g.func_174791_d();
            double separation = Math.abs(camera.field_78730_l - position.field_72450_a);
            if (separation < 24.0D) {
                maximumWaypointMismatch = Math.max(maximumWaypointMismatch, separation);
            }
            Vec3d origin = CruiseMapView.beaconOrigin(position);
            require(origin.field_72450_a == camera.field_78730_l
                            && origin.field_72449_c == camera.field_78728_n
                            && origin.field_72448_b == CruiseMapView.y(camera.field_78731_m),
                    "distant waypoint clamp and render translation share the interpolated client camera");
        }
        lastCraftX = local.field_70165_t;
    }

    private static void exit() {
        require(craft.cruise.active() && craft.cruise.projected() == physical()
                && pilot.func_184187_bx() == craft, "exit begins in selected high flight");
        exitTick = world.func_82737_E();
        arrivalX = craft.cruise.x();
        if ("descend".equals(EXIT)) {
            if (WARM) {
                // When warm, loads a 10-by-7 block of chunks from three behind to six ahead of the
                // arrival chunk, then requires the arrival chunk to report populated.
                int cx = (int) Math.floor(arrivalX / 16.0D);
                int cz = (int) Math.floor(craft.cruise.z() / 16.0D);
                for (int x = cx - 3; x <= cx + 6; x++) {
                    for (int z = cz - 3; z <= cz + 3; z++) {
                        world.func_72863_F().func_186025_d(x, z);
                    }
                }
                require(world.func_72863_F().func_186026_b(cx, cz).func_177419_t(),
                        "warm approach fixture");
            }
            craft.field_70177_z = 90.0F;
            NBTTagCompound flight = new NBTTagCompound();
            flight.func_74774_a("MaxwellFlightPhase", (byte) 6);
            flight.func_74780_a("MaxwellFlightSpeed", 1.5D);
            flight.func_74776_a("MaxwellFlightPitch", -18.0F);
            craft.readFlightMode(flight);
            // The vertical argument puts the craft one block below the handoff altitude. For
            // example, altitude 640 with handoff 320 gives -321, so the next tick crosses the
            // boundary.
            require(craft.cruise.move(1.4D,
                    craft.cruise.handoffAltitude() - 1 - craft.cruise.altitude(), 0.0D,
                    90.0F, -18.0F, 0.0F), "dive through the cruise boundary");
            double x = craft.cruise.x();
            previousApproachX = x;
            approachStartX = x;
            arrivalX = x;
            // From here the Audit tick handler tracks the glide until cruise ends and then
            // unregisters itself.
            observingDescent = true;
            MinecraftForge.EVENT_BUS.register(AUDIT);
        } else if ("teleport".equals(EXIT)) {
            // Runs a real /tp on the pilot to startX, 100, startZ. The command must return 1,
            // leave the pilot unmounted and leave the craft below 256.
            int result = world.func_73046_m().func_71187_D().func_71556_a(
                    world.func_73046_m(), "tp " + pilot.func_70005_c_() + " "
                            + (int) startX + " 100 " + (int) startZ);
            require(result == 1 && !pilot.func_184218_aH() && craft.field_70122_E
                    && craft.field_70163_u < 256.0D,
                    "actual last-pilot /tp lands the aircraft below the geographic position");
            verifyDestination();
        } else throw new IllegalStateException("Unknown cruise exit: " + EXIT);
    }

    private static void verifyArrival(double clientY) {
        require(pilot.func_184187_bx() == craft && craft.field_70163_u < 512.0D,
                "descent continues underneath the ceiling with pilot aboard");
        // The client y was read on the client thread earlier. Both must stay within 4 blocks, and
        // the whole reentry must take under 240 server ticks.
        require(Math.abs(clientY - craft.field_70163_u) < 4.0D,
                "server and visible aircraft continue through the same descent");
        require(world.func_82737_E() - exitTick < 240L,
                "reentry keeps updating the client promptly");
        // Needs more than one tick of forward motion and over one block of travel between the dive
        // and the cruise handoff.
        require(movingApproachTicks > 1 && arrivalX > approachStartX + 1.0D,
                "glide traveled while preparing new terrain");
        int cx = (int) Math.floor(arrivalX / 16.0D);
        int cz = (int) Math.floor(startZ / 16.0D);
        // The 3-by-3 chunks around the arrival must all be watched by the pilot on the server.
        for (int x = cx - 1; x <= cx + 1; x++) {
            for (int z = cz - 1; z <= cz + 1; z++) {
                require(world.func_184164_w().func_72694_a(pilot, x, z),
                        "arrival footprint delivered at " + x + "," + z);
            }
        }
        verifyDestination();
    }

    private static void verifyDestination() {
        boolean descending = "descend".equals(EXIT);
        // After a descent the craft may have glided on past arrivalX. After a teleport it must sit
        // exactly there, and in both cases its chunk index must match its x.
        require(!craft.cruise.active()
                && (descending ? craft.field_70165_t >= arrivalX - .01D
                : Math.abs(craft.field_70165_t - arrivalX) < .01D)
                && craft.field_70176_ah == (int) Math.floor(craft.field_70165_t / 16.0D),
                "aircraft reindexes at its moving geographic position");
        // startX + 4096 is the midpoint of the FAR jump, which must still be absent after arrival.
        require(generated(arrivalX, startZ) && !generated(startX + 4096.0D, startZ),
                "the destination is loaded and the route midpoint is still absent");
        System.out.println("[evmevel][cruise-arrival] mode=" + MODE + " exit=" + EXIT
                + " arrivalX=" + arrivalX
                + " warm=" + WARM
                + " approachTravel=" + (arrivalX - approachStartX)
                + " movingTicks=" + movingApproachTicks
                + " longestApproachWorldTickMs=" + (longestWorldTick / 1_000_000.0D)
                + " midpointUnloaded=true"
                + " mountedArrivalTicks=" + mountedArrivalTicks
                + " serverTicks=" + (world.func_82737_E() - exitTick)
                + " smoothSamples=" + smoothSamples
                + " firstTerrainClientTick=" + firstTerrainTick
                + " firstDescentClientTick=" + firstDescentTick
                + " previousBeaconOriginMismatch=" + maximumWaypointMismatch);
    }

    private static boolean clientExitSettled(Minecraft mc) {
        // A teleport counts as settled once the client is unmounted, within 2 blocks of startX and
        // below 120.
        if ("teleport".equals(EXIT)) {
            return !mc.field_71439_g.func_184218_aH()
                    && Math.abs(mc.field_71439_g.field_70165_t - startX) < 2.0D
                    && mc.field_71439_g.field_70163_u < 120.0D;
        }
        int arrivalColumn = (int) Math.floor(arrivalX / 16.0D);
        int arrivalRow = (int) Math.floor(startZ / 16.0D);
        // Records the first stage-4 tick at which the client has the arrival chunk, whether or not
        // the descent has started.
        if (firstTerrainTick < 0 && mc.field_71441_e.func_72863_F()
                .func_186026_b(arrivalColumn, arrivalRow) != null) {
            firstTerrainTick = wait;
        }
        if (mc.field_71439_g.field_70163_u >= 550.0D) return false;
        require(mc.field_71439_g.func_184187_bx() instanceof EntityGroundVehicle,
                "actual client kept the mounted craft at reentry");
        EntityGroundVehicle local = (EntityGroundVehicle) mc.field_71439_g.func_184187_bx();
        require(local.func_110124_au().equals(craft.func_110124_au()) && local.view != null,
                "client mount retains actual aircraft structure");
        // Keeps waiting while either side still considers the craft cruising, or while the client
        // is more than 4 blocks short of the arrival.
        if (local.cruise.active() || observingDescent || mc.field_71439_g.field_70165_t < arrivalX - 4.0D) return false;
        int cx = (int) Math.floor(arrivalX / 16.0D), cz = (int) Math.floor(startZ / 16.0D);
        for (int x = cx - 1; x <= cx + 1; x++) {
            for (int z = cz - 1; z <= cz + 1; z++) {
                require(mc.field_71441_e.func_72863_F().func_186026_b(x, z) != null,
                        "arrival terrain present on first client descent frame "
                                + x + "," + z);
            }
        }
        require(local.field_70175_ag && local.isAddedToWorld()
                        && mc.field_71441_e.func_73045_a(local.func_145782_y()) == local
                        && local.func_184188_bt().contains(mc.field_71439_g),
                "client aircraft remains indexed and mounted");
        // Runs only on the first descent frame. It requires the chunk two columns ahead, records
        // the tick and height, and sets the camera setting and the player's pitch fields to 18 for
        // the screenshot.
        if (mountedArrivalTicks++ == 0) {
            require(mc.field_71441_e.func_72863_F().func_186026_b(cx + 2, cz) != null,
                    "two columns ahead available on first client arrival frame");
            firstDescentTick = wait;
            firstArrivalY = local.field_70163_u;
            mc.field_71474_y.field_74320_O = 1;
            mc.field_71439_g.field_70127_C = mc.field_71439_g.field_70125_A = 18.0F;
        }
        // Settled after 20 mounted descent frames, below 512 and at least 0.5 below the first
        // frame's height.
        return mountedArrivalTicks >= 20 && local.field_70163_u < 512.0D && local.field_70163_u < firstArrivalY - .5D;
    }

    private static boolean generated(double x, double z) {
        // Floors before dividing into chunks, so negative coordinates map correctly. For example,
        // x=-1 is chunk -1.
        return world.func_72863_F().func_191062_e((int) Math.floor(x / 16.0D),
                (int) Math.floor(z / 16.0D));
    }

    private static boolean onDisk(double blockX, double blockZ) {
        int x = (int) Math.floor(blockX / 16.0D), z = (int) Math.floor(blockZ / 16.0D);
        File directory = ((AnvilChunkLoader)
                world.func_72863_F().field_73247_e).field_75825_d;
        // Anvil region files hold 32-by-32 chunks, so x>>5 and z>>5 pick the file, and the low
        // five bits pick the 4-byte header entry. For example, chunk 40,-3 is in r.1.-1.mca at
        // offset (29*32+8)*4 = 3744. A nonzero entry means the chunk is stored.
        File file = new File(new File(directory, "region"),
                "r." + (x >> 5) + "." + (z >> 5) + ".mca");
        if (!file.isFile()) return false;
        try (RandomAccessFile data = new RandomAccessFile(file, "r")) {
            data.seek(((z & 31) * 32 + (x & 31)) * 4L);
            return data.readInt() != 0;
        } catch (IOException failure) {
            throw new IllegalStateException("Cannot read independent Anvil location table", failure);
        }
    }

    @SideOnly(Side.CLIENT)
    public static final class Audit {
        private final Set<ChunkPos> loads = new LinkedHashSet<>(), saves = new LinkedHashSet<>();
        private String firstLoad;

        @SubscribeEvent
        public void observeApproach(TickEvent.WorldTickEvent event) {
            // Only while the descent is observed, and only for the test world. START stores a
            // timestamp, and the matching END measures the longest world tick.
            if (!observingDescent || event.world != world) return;
            if (event.phase == TickEvent.Phase.START) {
                approachTickStart = System.nanoTime();
                return;
            }
            if (approachTickStart != 0L) longestWorldTick = Math.max(longestWorldTick,
                    System.nanoTime() - approachTickStart);
            double x = craft.cruise.x();
            // Skips the exit tick itself when the route has not moved yet, so it is not treated as
            // motion.
            if (world.func_82737_E() == exitTick && x == approachStartX) return;
            // Route x must never move backward (0.001 tolerance) and must not pass 16.01 blocks
            // beyond the dive start.
            require(x >= previousApproachX - 0.001D && x <= approachStartX + 16.01D,
                    "bounded forward arrival travel at " + x);
            if (x > previousApproachX + 0.1D) movingApproachTicks++;
            previousApproachX = x;
            // The checks below run on the first tick cruise is inactive: the chunk two columns
            // ahead must be watched and wider view columns must still be deferred.
            if (craft.cruise.active()) return;
            arrivalX = x;
            int cx = (int) Math.floor(x / 16.0D);
            int cz = (int) Math.floor(craft.field_70161_v / 16.0D);
            require(world.func_184164_w().func_72694_a(pilot, cx + 2, cz),
                    "two forward approach columns ready at handoff");
            int deferred = CruiseViewHandoff.remaining(pilot);
            require(deferred > 0,
                    "handoff queues the wider view while the footprint is already visible");
            System.out.println("[evmevel][cruise-arrival] deferred outer columns="
                    + deferred);
            observingDescent = false;
            MinecraftForge.EVENT_BUS.unregister(this);
        }

        private boolean remote(ChunkEvent event) {
            double x = event.getChunk().field_76635_g * 16.0, z = event.getChunk().field_76647_h * 16.0;
            // Counts chunks from 1024 blocks past the anchor (256 in band runs) up to 1024 past
            // the sweep end, within 1024 on z. For example, startX=0 in the normal run gives x
            // from 1024 to 9984.
            return event.getWorld() == world && x >= startX + (BAND_HANDOFF != 0 ? 256 : 1024)
                    && x <= remoteX + SWEEP + 1024.0 && Math.abs(z - startZ) <= 1024.0;
        }

        @SubscribeEvent
        public void load(ChunkEvent.Load event) {
            if (!remote(event)) return;
            // The set removes duplicate chunk loads. For the first remote load, up to about 420
            // characters of game-class stack frames are kept to show what requested the chunk.
            loads.add(event.getChunk().func_76632_l());
            if (firstLoad == null) {
                StringBuilder description = new StringBuilder(event.getChunk().func_76632_l().toString());
                for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
                    if (frame.getClassName().startsWith("net.minecraft.")) {
                        description.append(" ").append(frame.getClassName()).append(".")
                                .append(frame.getMethodName());
                        if (description.length() >= 420) break;
                    }
                }
                firstLoad = description.toString();
            }
        }

        @SubscribeEvent
        public void save(ChunkDataEvent.Save event) {
            // Saves are filtered by the same remote window as loads.
            if (remote(event)) saves.add(event.getChunk().func_76632_l());
        }
    }
}
