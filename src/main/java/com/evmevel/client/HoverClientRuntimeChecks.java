/*
 * Runs a scripted end-to-end check of Hover mode for a ground vehicle, throwing
 * IllegalStateException through require at the first expectation that fails. begin must run first.
 * It checks input sequencing in VehicleControls, then submits one task through func_152344_a and
 * waits on it. That task builds a fixture structure, measures lift capacity and load-dependent
 * vertical response, and spawns a craft whose UUID goes into id. tick is then called once per
 * frame and walks a stage machine through boarding, a transfer hold, Hover toggling, climbing,
 * descending, turning, cruise, Sprint and exit. It presses real key bindings and compares the
 * client and server copies of the craft. All progress lives in static fields; observePlumes counts
 * live thruster particles and particleGeometry checks family presets and yaw rotation.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockPropulsionLight;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.tiles.TileEntityPilotSeat;
import com.evmevel.tiles.TileEntityRedstoneLight;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleControls;
import com.evmevel.vehicle.VehicleFlight;
import com.evmevel.vehicle.VehicleLookup;
import com.evmevel.vehicle.VehicleNetwork;
import com.evmevel.vehicle.VehicleStructure;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

/**
 * Holds only static state and methods; the private constructor at the end keeps it from being
 * instantiated.
 */
final class HoverClientRuntimeChecks {
    /**
     * Set only at the end of begin's task. server and client both look the craft up by this value,
     * so tick depends on begin having completed.
     */
    private static UUID id;
    /**
     * Every style value read from a nearby live stream particle. Stages 17 and 14 check which
     * families appeared at some point during the run.
     */
    private static final Set<Integer> plumeStyles = new HashSet<>();
    /**
     * Uses identity rather than equals, so each particle object counts as one birth even though
     * observePlumes finds it again on every frame it lives.
     */
    private static final Set<ParticleThrusterStream> seenParticles =
            Collections.newSetFromMap(new IdentityHashMap<ParticleThrusterStream, Boolean>());
    /**
     * Counts of newly seen particles: style 2 or 4 feed liftBirths and style 3 feeds thrustBirths.
     * Stages copy them into the fields below and later require a minimum increase.
     */
    private static int liftBirths;
    private static int thrustBirths;
    private static int stationaryLiftStart;
    private static int sprintThrustMid;
    private static int stationaryThrustStart;
    private static int unoccupiedLiftStart;
    /**
     * Makes particleGeometry run once, on the first frame the client craft is in Hover with a
     * structure.
     */
    private static boolean particleGeometryChecked;
    /**
     * Set on success so that later calls to tick return true at once, skipping the timeout count.
     */
    private static boolean finished;
    /**
     * Stages are not visited in numeric order: 0, 1, 15, 16, 2 to 7, 11, 12, 8, 9, 19, 17, 13, 18,
     * 10, 14.
     */
    private static int stage;
    /**
     * Frames spent in the current stage. It resets to 0 on every transition, and each branch
     * compares it with its own wait length.
     */
    private static int frame;
    /**
     * Calls to tick so far, checked against the overall limit of 650.
     */
    private static int total;
    /**
     * Baseline height taken before a climb, a descent or a hold check, then compared after the
     * stage's wait.
     */
    private static double altitude;
    /**
     * Client pose captured just before the turn key is pressed; stage 11 requires the yaw to
     * change while x and z stay within 0.05.
     */
    private static double turnX;
    private static double turnZ;
    private static double turnYaw;
    /**
     * Server pose captured right after the Sprint+Sneak exit; stage 14 requires the server craft
     * to match it exactly.
     */
    private static double heldX;
    private static double heldY;
    private static double heldZ;
    private static double heldYaw;

    /**
     * World position of the cleared fixture area and of the spawned craft. Every other world
     * coordinate here is an offset from it.
     */
    private static final BlockPos ORIGIN = new BlockPos(184, 101, 48);
    /**
     * Structure-local position of the pilot seat, used both for the seat cell and as the seat
     * argument of VehicleStructure.
     */
    private static final BlockPos SEAT = new BlockPos(1, 1, 0);

    /**
     * Every check goes through here. A false condition aborts the whole run with the description
     * attached, so no later stage executes.
     */
    private static void require(boolean value, String what) {
        if (!value) throw new IllegalStateException("hover client: " + what);
    }

    /**
     * Takes the first entry of the player list, so the scenario relies on exactly one connected
     * player.
     */
    private static EntityPlayerMP player(Minecraft mc) {
        return mc.func_71401_C().func_184103_al().func_181057_v().get(0);
    }

    /**
     * Looks the craft up by id in world 0 and casts the result; this runs inside the tasks
     * submitted through func_152344_a.
     */
    private static EntityGroundVehicle server(Minecraft mc) {
        return (EntityGroundVehicle)mc.func_71401_C().func_71218_a(0).func_175733_a(id);
    }

    /**
     * Linear scan of the client world's loaded vehicles. It returns null until the spawned craft
     * has arrived, which stage 0 tolerates by waiting.
     */
    private static EntityGroundVehicle client(Minecraft mc) {
        for (EntityGroundVehicle craft : VehicleLookup.loaded(mc.field_71441_e))
            if (craft.func_110124_au().equals(id)) return craft;
        return null;
    }

    /**
     * Sets the pressed state by the binding's key code, so the game reads it the same way it reads
     * a physical key.
     */
    private static void key(KeyBinding binding, boolean on) {
        KeyBinding.func_74510_a(binding.func_151463_i(), on);
    }

    /**
     * The VehicleControls check stands alone. Everything else runs as one submitted task, and
     * get() blocks until it is done, so id is set when begin returns. A require failure inside the
     * task surfaces through get().
     */
    static void begin(Minecraft mc) throws Exception {
        VehicleControls inputs = new VehicleControls();
        // 128 strictly increasing sequences with forward and strafe 1 must all be accepted, so a
        // burst of input is never refused.
        for (int i = 0; i < 128; i++)
            require(inputs.offerLatest(i, (byte)1, (byte)1, false),
                    "Hover accepts fresh input during a burst");
        // Sequence 200 with zero movement is the release, and it must still be accepted after the
        // burst.
        require(inputs.offerLatest(200, (byte)0, (byte)0, false),
                "Hover accepts release after a burst");
        // 199 is older than the accepted 200, so it must be refused.
        require(!inputs.offerLatest(199, (byte)1, (byte)1, false),
                "stale input cannot replace release");
        // 201 is newer, but a forward value of 2 must be refused.
        require(!inputs.offerLatest(201, (byte)2, (byte)0, false),
                "invalid input cannot replace release");
        // Only the newest command may survive. One poll yields 200 with zero movement, a second
        // poll yields null, and acknowledged reports 200, so none of the 128 burst commands were
        // queued behind the release.
        VehicleControls.Command latest = inputs.poll();
        require(latest != null && latest.sequence == 200 && latest.forward == 0
                && latest.strafe == 0 && inputs.poll() == null
                && inputs.acknowledged() == 200,
                "release takes effect on the next step without queued movement");
        System.out.println("[evmevel][reprolab] hover-input-burst PASS "
                + "latest-release next-step bounded-queue stale-invalid-rejected");
        // Releases the jump, sneak and sprint bindings so no key held from earlier affects the
        // opening frames.
        key(mc.field_71474_y.field_74314_A, false);
        key(mc.field_71474_y.field_74311_E, false);
        key(mc.field_71474_y.field_151444_V, false);
        mc.func_71401_C().func_152344_a(() -> {
            WorldServer world = mc.func_71401_C().func_71218_a(0);
            EntityPlayerMP player = player(mc);
            player.func_70095_a(false);
            player.func_184210_p();
            // Clears the box from (-3,0,-3) to (7,8,5) around ORIGIN, then lays one layer of
            // Blocks.field_150348_b directly below it, from (-3,-1,-3) to (7,-1,5).
            for (BlockPos at : BlockPos.func_177980_a(
                    ORIGIN.func_177982_a(-3, 0, -3), ORIGIN.func_177982_a(7, 8, 5)))
                world.func_175698_g(at);
            for (BlockPos at : BlockPos.func_177980_a(
                    ORIGIN.func_177982_a(-3, -1, -3), ORIGIN.func_177982_a(7, -1, 5)))
                world.func_180501_a(at, Blocks.field_150348_b.func_176223_P(), 2);

            // Cell positions are structure-local; the first cell sits at the structure origin.
            List<VehicleStructure.Cell> cells = new ArrayList<>();
            cells.add(new VehicleStructure.Cell(BlockPos.field_177992_a,
                    Blocks.field_150348_b.func_176223_P(), null));
            // Taxi mode and owner are set before the tile is serialized, so the NBT stored in the
            // cell carries them into the installed craft.
            TileEntityPilotSeat seat = new TileEntityPilotSeat();
            seat.func_174878_a(SEAT);
            seat.setTaxiMode(false);
            seat.owner = player.func_110124_au();
            cells.add(new VehicleStructure.Cell(SEAT,
                    ModBlocks.PILOT_SEAT.func_176223_P(), seat.func_189515_b(new NBTTagCompound())));
            // Three lift blocks in a row at z = 1, each facing DOWN. Together with the rest of the
            // structure they give the capacity checked below.
            String[] lift = {"antigravity_plate", "repulsor_array",
                    "vertical_hover_thruster"};
            for (int index = 0; index < 3; index++)
                cells.add(new VehicleStructure.Cell(new BlockPos(index, 0, 1),
                        Block.func_149684_b(
                        "evmevel:" + lift[index]).func_176223_P().func_177226_a(
                        BlockPropulsionLight.FACING, EnumFacing.DOWN), null));
            // Engine facing SOUTH; the table in particleGeometry gives impulse_engine style 3, the
            // family counted in thrustBirths.
            cells.add(new VehicleStructure.Cell(new BlockPos(3, 0, 0),
                    Block.func_149684_b(
                    "evmevel:impulse_engine").func_176223_P().func_177226_a(
                    BlockPropulsionLight.FACING, EnumFacing.SOUTH), null));
            cells.add(new VehicleStructure.Cell(new BlockPos(4, 0, 0),
                    ModBlocks.VEHICLE_CONTROLLER.func_176223_P(), null));
            // Chest cell at (3,0,1) holding 64 of Blocks.field_150339_S, which the messages call
            // iron blocks; it supplies cargo weight.
            BlockPos store = new BlockPos(3, 0, 1);
            net.minecraft.tileentity.TileEntityChest chest =
                    new net.minecraft.tileentity.TileEntityChest();
            chest.func_174878_a(store);
            chest.func_70299_a(0,
                    new ItemStack(Blocks.field_150339_S, 64));
            cells.add(new VehicleStructure.Cell(store,
                    Blocks.field_150486_ae.func_176223_P(), chest.func_189515_b(new NBTTagCompound())));
            // This structure, chest included, is installed into two separate entities for the
            // weight checks.
            VehicleStructure loaded = new VehicleStructure(cells, SEAT, EnumFacing.NORTH, 1);
            EntityGroundVehicle heavy = new EntityGroundVehicle(world);
            heavy.install(loaded);
            // Capacity must be exactly 144. canHover must accept a load equal to it but reject one
            // 0.01 higher, so the boundary is inclusive.
            int capacity = VehicleFlight.hoverCapacity(loaded);
            require(capacity == 144 && VehicleFlight.canHover(loaded, capacity)
                    && !VehicleFlight.canHover(loaded, capacity + 0.01D),
                    "mixed lift capacity includes its boundary");
            // The full chest must make setHover refuse. Emptying the chest in the installed view
            // through func_174888_l must then let setHover succeed with nothing else changed.
            require(!heavy.setHover(true), "64 carried iron blocks overload this craft");
            ((net.minecraft.tileentity.TileEntityChest)heavy.view.func_175625_s(
                    store)).func_174888_l();
            require(heavy.setHover(true),
                    "unloading the chest immediately permits Hover");
            // The response of the emptied craft becomes the light reference. The entity is then
            // removed through func_70106_y.
            double lightResponse = verticalResponse(heavy);
            heavy.func_70106_y();
            // A fresh entity from the same structure, carrying 40 blocks: still within capacity,
            // but it must respond less than half as strongly as the empty craft.
            EntityGroundVehicle laden = new EntityGroundVehicle(world);
            laden.install(loaded);
            ((net.minecraft.tileentity.TileEntityChest)laden.view.func_175625_s(
                    store)).func_70299_a(0, new ItemStack(
                    Blocks.field_150339_S, 40));
            require(laden.setHover(true), "40 iron blocks remain within the same lift capacity");
            double ladenResponse = verticalResponse(laden);
            require(lightResponse > ladenResponse * 2.0D,
                    "cargo reduces lift, descent and braking acceleration");
            System.out.printf(Locale.ROOT, "[evmevel] hover-response PASS empty %.1f weight "
                    + "%.4f blocks/tick^2, loaded %.1f weight %.4f, capacity %d%n",
                    heavy.flightReadout().mass, lightResponse,
                    laden.flightReadout().mass, ladenResponse, capacity);
            laden.func_70106_y();
            // Drop the chest so the spawned craft carries no cargo
            cells.remove(cells.size() - 1);
            System.out.println("[evmevel] hover-weight PASS overload, exact capacity, cargo removal and immediate entry retry");
            // The flight craft is built without the chest. It is spawned at ORIGIN with the
            // transfer flag set, so stages 1 and 15 can check the conversion hold.
            EntityGroundVehicle craft = new EntityGroundVehicle(world);
            craft.install(new VehicleStructure(cells, SEAT, EnumFacing.NORTH, 1));
            craft.func_70107_b(ORIGIN.func_177958_n(), ORIGIN.func_177956_o(), ORIGIN.func_177952_p());
            craft.setTransferInProgress(true);
            require(world.func_72838_d(craft), "fixture spawn");
            id = craft.func_110124_au();
            // Places the player 2 blocks back on x and 2 up on y from ORIGIN, next to the craft.
            player.func_70634_a(ORIGIN.func_177958_n() - 2,
                    ORIGIN.func_177956_o() + 2, ORIGIN.func_177952_p());
        }).get();
    }

    /**
     * Starts 64 above ORIGIN and runs two passes, toward a target 30 above and then 30 below. Each
     * pass requires a first-tick gain strictly between 0 and 0.42 and equal in both directions. It
     * then requires a speed of exactly 0.42 after 20 more ticks and a braking drop equal to that
     * gain. It returns the upward first-step gain; for example, a gain of 0.05 means braking from
     * 0.42 leaves 0.37.
     */
    private static double verticalResponse(EntityGroundVehicle craft) {
        double y = ORIGIN.func_177956_o() + 64;
        craft.func_70107_b(ORIGIN.func_177958_n(), y, ORIGIN.func_177952_p());
        double response = 0.0D;
        for (int direction : new int[]{1, -1}) {
            // Zeroing vertical velocity makes the first tick's movement a single acceleration step
            // from rest.
            craft.field_70181_x = 0.0D;
            craft.hoverTarget = y + direction * 30.0D;
            double start = craft.field_70163_u;
            craft.func_70071_h_();
            // Multiplying by direction turns the descent movement positive, so one pair of bounds
            // covers both passes.
            double gain = (craft.field_70163_u - start) * direction;
            require(gain > 0.0D && gain < 0.42D,
                    "bounded first step toward selected altitude");
            if (direction == 1) response = gain;
            else require(Math.abs(gain - response) < 1.0e-8D,
                    "same load response on descent");
            for (int i = 0; i < 20; i++) craft.func_70071_h_();
            double speed = craft.field_70181_x * direction;
            require(Math.abs(speed - 0.42D) < 1.0e-8D,
                    "both loads reach vertical cruise speed, direction="
                    + direction + " speed=" + speed + " y=" + craft.field_70163_u);
            // Setting the target to the current height starts a hold; the speed lost in one tick
            // must equal the measured first-step gain.
            craft.hoverTarget = craft.field_70163_u;
            craft.func_70071_h_();
            require(Math.abs(speed - craft.field_70181_x * direction - response) < 1.0e-8D,
                    "altitude hold brakes at measured load response");
            // Puts the craft back at the start height so the descending pass begins where the
            // ascending one did.
            craft.func_70107_b(ORIGIN.func_177958_n(), y, ORIGIN.func_177952_p());
        }
        return response;
    }

    /**
     * Used only where the following stage number comes next in order; jumps elsewhere assign stage
     * directly.
     */
    private static void next() {
        stage++;
        frame = 0;
    }

    // Double-taps jump across frames 0 to 6
    private static void tap(Minecraft mc) {
        // Presses at frames 0 and 4 and releases at 2 and 6, giving two 2-frame presses with a
        // 2-frame gap. Callers invoke it every frame and judge the result at frame 30.
        if (frame == 0 || frame == 4) key(mc.field_71474_y.field_74314_A, true);
        if (frame == 2 || frame == 6) key(mc.field_71474_y.field_74314_A, false);
    }

    /**
     * Called once per frame after begin, and returns true once finished. A transition sets the
     * next stage and returns before the increment at the bottom, so every stage starts at frame 0.
     * Client-side asserts read craft directly, so after stage 0 it must be non-null.
     */
    static boolean tick(Minecraft mc, File output) throws Exception {
        if (finished) return true;
        // Pre-increment makes call 650 fail, leaving 649 calls to complete every stage.
        require(++total < 650, "timeout stage=" + stage + " frame=" + frame);
        EntityGroundVehicle craft = client(mc);
        // Particle observation runs in every stage, but only while the client craft is in Hover
        // and has a structure.
        if (craft != null && craft.hover && craft.structure != null) {
            observePlumes(mc, craft);
            if (!particleGeometryChecked) {
                particleGeometry(mc);
                particleGeometryChecked = true;
            }
        }

        if (stage == 0) {
            // Boards only after the craft has been visible on the client for 25 frames, so its
            // structure has synchronized.
            if (craft != null && craft.structure != null && frame >= 25) {
                mc.func_71401_C().func_152344_a(() -> require(
                        server(mc).board(player(mc)),
                        "server boards fixture")).get();
                next();
                return false;
            }
        } else if (stage == 1) {
            // Waits until the local player reports this craft through func_184187_bx, then checks
            // that the spawn-time transfer flag reached the client.
            if (frame >= 25 && mc.field_71439_g.func_184187_bx() == craft) {
                require(craft.transferInProgress,
                        "spawn synchronizes conversion hold before prediction");
                // Forward is held through stage 15 while the hold is active, so any movement or
                // accepted input there is a failure.
                key(mc.field_71474_y.field_74351_w, true);
                stage = 15;
                frame = 0;
                return false;
            }
        } else if (stage == 15) {
            // An acknowledged input of -1 means the server took no command at all during the hold.
            if (frame >= 20) {
                mc.func_71401_C().func_152344_a(() -> require(
                        server(mc).acknowledgedInput() == -1,
                        "conversion hold does not accept queued movement")).get();
                // The spawn coordinates are integers and the held craft must not move, so the
                // checks compare for exact equality.
                require(craft.transferInProgress
                        && craft.field_70165_t == ORIGIN.func_177958_n()
                        && craft.field_70163_u == ORIGIN.func_177956_o()
                        && craft.field_70161_v == ORIGIN.func_177952_p(),
                        "held client does not predict motion while forward is pressed");
                require(craft.collision.terrainQueries == 0,
                        "conversion hold performs no terrain collision queries");
                // Builds a correction for one tick after the client world time, with sequence 0 at
                // the current position. Applying it must not replay queued forward input, which
                // shows up as zero terrain queries.
                VehicleNetwork.Packet correction =
                        new VehicleNetwork.Packet(6);
                correction.serverTick = mc.field_71441_e.func_82737_E() + 1L;
                correction.sequence = 0;
                correction.x = craft.field_70165_t;
                correction.y = craft.field_70163_u;
                correction.z = craft.field_70161_v;
                craft.authoritative(correction);
                require(craft.collision.terrainQueries == 0,
                        "held correction does not replay queued input collision");
                // Clears the flag on the server only; stage 16 relies on synchronization to clear
                // it on the client.
                mc.func_71401_C().func_152344_a(
                        () -> server(mc).setTransferInProgress(false)).get();
                stage = 16;
                frame = 0;
                return false;
            }
        } else if (stage == 16) {
            if (frame >= 20) {
                require(!craft.transferInProgress && craft.driveSpeed > 0.0D,
                        "metadata release resumes normal client prediction");
                key(mc.field_71474_y.field_74351_w, false);
                // Stops and recenters both copies at ORIGIN so the Hover stages start from a known
                // pose.
                mc.func_71401_C().func_152344_a(() -> {
                    server(mc).stopForParking();
                    server(mc).func_70107_b(
                            ORIGIN.func_177958_n(), ORIGIN.func_177956_o(), ORIGIN.func_177952_p());
                }).get();
                craft.stopForParking();
                craft.func_70107_b(ORIGIN.func_177958_n(), ORIGIN.func_177956_o(), ORIGIN.func_177952_p());
                System.out.println("[evmevel][reprolab] vehicle-transfer-client-handoff PASS "
                        + "spawn-hold forward-held zero-terrain-queries no-replay synchronized-release");
                stage = 2;
                frame = 0;
                return false;
            }
        } else if (stage == 2) {
            tap(mc);
            if (frame >= 30) {
                require(craft.hover && mc.field_71439_g.func_184187_bx() == craft,
                        "double-space enables Hover on client");
                mc.func_71401_C().func_152344_a(() -> require(
                        server(mc).hover, "double-space enables Hover on server")).get();
                // Height at Hover entry is the baseline for the climb; jump stays held through
                // stage 3.
                altitude = craft.field_70163_u;
                key(mc.field_71474_y.field_74314_A, true);
                next();
                return false;
            }
        } else if (stage == 3) {
            if (frame >= 20) {
                key(mc.field_71474_y.field_74314_A, false);
                // More than 4 blocks in 20 frames requires an average of over 0.2 per frame.
                require(craft.field_70163_u > altitude + 4.0D,
                        "held Space reaches the faster Hover ascent rate");
                next();
                return false;
            }
        } else if (stage == 4) {
            // Lets the craft settle for 15 frames after the climb before recording the descent
            // baseline.
            if (frame >= 15) {
                altitude = craft.field_70163_u;
                key(mc.field_71474_y.field_74311_E, true);
                next();
                return false;
            }
        } else if (stage == 5) {
            if (frame >= 20) {
                key(mc.field_71474_y.field_74311_E, false);
                // The descent must exceed 4 blocks in 20 frames while the player stays mounted on
                // both client and server.
                require(mc.field_71439_g.func_184187_bx() == craft && craft.hover
                        && craft.field_70163_u < altitude - 4.0D,
                        "Sneak reaches the faster Hover descent rate without dismounting");
                mc.func_71401_C().func_152344_a(() -> require(
                        player(mc).func_184187_bx() == server(mc),
                        "server preserves Hover rider while descending")).get();
                next();
                return false;
            }
        } else if (stage == 6) {
            if (frame >= 20) {
                // After 20 frames with no vertical keys, this height becomes the reference for the
                // hold check in stage 7.
                altitude = craft.field_70163_u;
                next();
                return false;
            }
        } else if (stage == 7) {
            // Snapshot at frame 0; by frame 40 at least 3 new lift particles must have appeared
            // and the height must have stayed within 0.1.
            if (frame == 0) stationaryLiftStart = liftBirths;
            if (frame >= 40) {
                require(liftBirths - stationaryLiftStart >= 3,
                        "stationary Hover continuously emits sparse lift particles");
                require(Math.abs(craft.field_70163_u - altitude) < 0.1D,
                        "released vertical controls hold height on client");
                // Saves a screenshot into the output directory for visual inspection.
                ImageIO.write(ScreenShotHelper.func_186719_a(
                        mc.field_71443_c, mc.field_71440_d, mc.func_147110_a()), "png",
                        new File(output, "shot_hover_controls.png"));
                turnX = craft.field_70165_t;
                turnZ = craft.field_70161_v;
                turnYaw = craft.field_70177_z;
                key(mc.field_71474_y.field_74366_z, true);
                stage = 11;
                frame = 0;
                return false;
            }
        } else if (stage == 11) {
            if (frame >= 20) {
                key(mc.field_71474_y.field_74366_z, false);
                // The yaw change, passed through MathHelper.func_76138_g, must exceed 10 while x
                // and z each move less than 0.05.
                require(Math.abs(MathHelper.func_76138_g(
                        craft.field_70177_z - turnYaw)) > 10.0D
                        && Math.abs(craft.field_70165_t - turnX) < 0.05D
                        && Math.abs(craft.field_70161_v - turnZ) < 0.05D,
                        "actual A/D key rotates stationary Hover without translation");
                mc.func_71401_C().func_152344_a(() -> require(
                        Math.abs(MathHelper.func_76138_g(
                        server(mc).field_70177_z - turnYaw)) > 10.0D
                        && server(mc).driveSpeed == 0.0D,
                        "server accepts stationary Hover steering")).get();
                stage = 12;
                frame = 0;
                return false;
            }
        } else if (stage == 12) {
            // A 15-frame pause before the double-tap back to Taxi.
            if (frame >= 15) {
                stage = 8;
                frame = 0;
                return false;
            }
        } else if (stage == 8) {
            tap(mc);
            if (frame >= 30) {
                // The craft is still near the ground here, so the double-tap must select Taxi
                // rather than keep Hover.
                require(!craft.hover, "double-space selects Taxi near ground");
                mc.func_71401_C().func_152344_a(() -> require(
                        !server(mc).hover, "server selects Taxi from double-space")).get();
                next();
                return false;
            }
        } else if (stage == 9) {
            tap(mc);
            if (frame >= 30) {
                // After re-entering Hover, the server copy is moved to height 220 with yaw 0 for
                // the speed run.
                require(craft.hover, "second double-space reenters Hover");
                mc.func_71401_C().func_152344_a(
                        () -> prepareSpeedRun(server(mc))).get();
                stage = 19;
                frame = 0;
                return false;
            }
        } else if (stage == 19) {
            // No frame limit: it waits until the client copy reaches 219.5, so only the overall
            // call limit bounds this wait.
            if (craft.field_70163_u >= 219.5D) {
                key(mc.field_71474_y.field_74351_w, true);
                stage = 17;
                frame = 0;
                return false;
            }
        } else if (stage == 17) {
            if (frame >= 48) {
                // After 48 forward frames the client speed must sit within 0.005 of cruise speed,
                // and that speed must meet the threshold. Styles 2 and 4 must have appeared but
                // never style 3.
                require(Math.abs(craft.driveSpeed - craft.hoverCruiseSpeed()) < 0.005D
                        && craft.hoverCruiseSpeed() >= 0.27999999899999994D && !plumeStyles.contains(3)
                        && plumeStyles.contains(2) && plumeStyles.contains(4),
                        "normal Hover emits lift effects without cruise-engine particles");
                key(mc.field_71474_y.field_151444_V, true);
                key(mc.field_71474_y.field_74314_A, true);
                stage = 13;
                frame = 0;
                return false;
            }
        } else if (stage == 13) {
            // Sampling at frame 28 counts only exhaust particles born in the second half, after
            // the initial burst.
            if (frame == 28) sprintThrustMid = thrustBirths;
            if (frame >= 60) {
                require(thrustBirths - sprintThrustMid >= 3,
                        "Sprint exhaust keeps emitting after its initial burst");
                // Server speed must exceed cruise speed without passing the Sprint cap.
                mc.func_71401_C().func_152344_a(() -> require(
                        server(mc).driveSpeed > server(mc).hoverCruiseSpeed()
                        && server(mc).driveSpeed <= server(mc).hoverSprintSpeed() + 1.0e-9D,
                        "actual Sprint key boosts server Hover speed")).get();
                require(Math.abs(craft.driveSpeed - craft.hoverSprintSpeed()) < 0.005D,
                        "client predicts capped Sprint speed");
                key(mc.field_71474_y.field_74351_w, false);
                key(mc.field_71474_y.field_74314_A, false);
                // Stops both copies and latches their target to the current height, so the next
                // stage checks exhaust on a stationary craft.
                mc.func_71401_C().func_152344_a(() -> {
                    EntityGroundVehicle stopped = server(mc);
                    stopped.stopForParking();
                    stopped.hoverTarget = stopped.field_70163_u;
                }).get();
                craft.stopForParking();
                craft.hoverTarget = craft.field_70163_u;
                stationaryThrustStart = thrustBirths;
                stage = 18;
                frame = 0;
                return false;
            }
        } else if (stage == 18) {
            if (frame >= 40) {
                // Sprint is still held from stage 13, so at least 2 new thrust particles must
                // appear while speed stays at 0.
                require(craft.driveSpeed == 0.0D && thrustBirths - stationaryThrustStart >= 2,
                        "Hover Sprint retains a sparse exhaust while stationary");
                // Holding Sprint and Sneak together is the exit gesture checked in stage 10.
                key(mc.field_71474_y.field_151444_V, true);
                key(mc.field_71474_y.field_74311_E, true);
                stage = 10;
                frame = 0;
                return false;
            }
        } else if (stage == 10) {
            if (frame >= 20) {
                key(mc.field_71474_y.field_151444_V, false);
                key(mc.field_71474_y.field_74311_E, false);
                require(mc.field_71439_g.func_184187_bx() != craft,
                        "Sprint+Sneak exits Hover on client");
                mc.func_71401_C().func_152344_a(() -> {
                    EntityGroundVehicle entity = server(mc);
                    // The craft left behind must stay in Hover, not be flagged by field_70128_L
                    // and not have a taxi return pending.
                    require(player(mc).func_184187_bx() != entity && entity.hover
                            && !entity.field_70128_L && !entity.taxiReturnPending,
                            "explicit Hover exit preserves hovering vehicle");
                    require(entity.driveSpeed == 0.0D && entity.field_70159_w == 0.0D
                            && entity.field_70181_x == 0.0D && entity.field_70179_y == 0.0D
                            && entity.hoverTarget == entity.field_70163_u,
                            "exit stops motion and latches present altitude");
                    // Records the server pose so stage 14 can require it unchanged after 30 more
                    // frames.
                    heldX = entity.field_70165_t;
                    heldY = entity.field_70163_u;
                    heldZ = entity.field_70161_v;
                    heldYaw = entity.field_70177_z;
                }).get();
                unoccupiedLiftStart = liftBirths;
                stage = 14;
                frame = 0;
                return false;
            }
        } else if (stage == 14) {
            // The server pose must match bit for bit, after which the server craft is removed
            // through func_70106_y. The client copy only needs to stay within 0.1.
            if (frame >= 30) {
                mc.func_71401_C().func_152344_a(() -> {
                    EntityGroundVehicle entity = server(mc);
                    require(entity.field_70165_t == heldX && entity.field_70163_u == heldY
                            && entity.field_70161_v == heldZ && entity.field_70177_z == heldYaw,
                            "unoccupied Hover holds exit position and heading over time");
                    entity.func_70106_y();
                }).get();
                require(Math.abs(craft.field_70165_t - heldX) < 0.1D
                        && Math.abs(craft.field_70163_u - heldY) < 0.1D
                        && Math.abs(craft.field_70161_v - heldZ) < 0.1D,
                        "client displays stationary craft after exit");
                require(liftBirths - unoccupiedLiftStart >= 2,
                        "unoccupied stationary Hover retains continuous lift particles");
                // By now every family must have been seen; the message reports the full observed
                // set.
                require(plumeStyles.contains(3) && plumeStyles.contains(4)
                        && plumeStyles.contains(2),
                        "Hover emits impulse, antigravity/vertical and repulsor particle families; observed=" + plumeStyles);
                finished = true;
                System.out.println("[evmevel][reprolab] hover-particle-streams PASS continuous-sprint stationary-sprint stationary-lift unoccupied-lift live-family-presets rotated-position velocity fullbright");
                System.out.println("[evmevel][reprolab] hover-client-controls PASS "
                        + "real-double-space Taxi-Hover-Taxi network-ascend descend "
                        + "hold-height stationary-A-D-yaw crouch-retains-seat "
                        + "sprint-crouch-exit position-hold-after-exit");
                return true;
            }
        }
        // Reached only when no transition happened this call.
        frame++;
        return false;
    }

    /**
     * Reads a private numeric field of Particle through ReflectionHelper, which accepts either
     * field name, and widens it to double.
     */
    private static double particleNumber(Particle particle, String mcp, String srg) {
        return ((Number)ReflectionHelper.getPrivateValue(
                Particle.class, particle, mcp, srg)).doubleValue();
    }

    /**
     * Recognizes a stream particle at any depth up to 4 but only descends into arrays and
     * Iterables at depths 0 to 3. Maps are not Iterable, so their contents are never searched.
     */
    private static void collectParticles(Object value, int depth,
                                         List<ParticleThrusterStream> found) {
        if (value instanceof ParticleThrusterStream) {
            found.add((ParticleThrusterStream)value);
            return;
        }
        // Checked after the instanceof test, which is false for null anyway; the null guard keeps
        // getClass from failing.
        if (value == null || depth > 3) return;
        if (value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++)
                collectParticles(Array.get(value, i), depth + 1, found);
        } else if (value instanceof Iterable<?>) {
            for (Object item : (Iterable<?>)value) collectParticles(item, depth + 1, found);
        }
    }

    /**
     * Reflectively scans every non-static field of the object in mc.field_71452_i for stream
     * particles. It skips those for which craft.func_70092_e exceeds 100 and records the style of
     * the rest.
     */
    private static void observePlumes(Minecraft mc, EntityGroundVehicle craft)
            throws Exception {
        List<ParticleThrusterStream> particles = new ArrayList<>();
        for (java.lang.reflect.Field field :
                ((Object)mc.field_71452_i).getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) continue;
            field.setAccessible(true);
            collectParticles(field.get(mc.field_71452_i), 0, particles);
        }
        for (ParticleThrusterStream particle : particles) {
            double x = particleNumber(particle, "posX", "field_187126_f");
            double y = particleNumber(particle, "posY", "field_187127_g");
            double z = particleNumber(particle, "posZ", "field_187128_h");
            if (craft.func_70092_e(x, y, z) > 100.0D) continue;
            java.lang.reflect.Field style =
                    ParticleThrusterStream.class.getDeclaredField("style");
            style.setAccessible(true);
            int family = style.getInt(particle);
            plumeStyles.add(family);
            // add returns true only the first time an object is seen, so each particle counts as
            // one birth.
            if (seenParticles.add(particle)) {
                if (family == 3) thrustBirths++;
                else if (family == 2 || family == 4) liftBirths++;
            }
            // Every nearby live stream particle must return exactly this brightness value for
            // partial tick 0.
            require(particle.func_189214_a(0.0F) == 0xF000F0,
                    "live stream retains full-bright family effect");
        }
    }

    /**
     * Checks seven block names against their expected style, color and speed. Repulsor shares
     * style 2 with plasma, and antigravity and vertical thruster share style 4. For each name it
     * builds 9 particles (3 yaws by 3 faces) and requires rotateAround to turn position about the
     * center and horizontal velocity by the yaw, leaving vertical velocity exactly unchanged. At
     * yaw 90 (cos about 0, sin 1), x becomes centerX − (z − centerZ).
     */
    private static void particleGeometry(Minecraft mc) {
        String[] names = {"rocket_engine", "ion_engine", "plasma_engine",
                "impulse_engine", "antigravity_plate", "repulsor_array",
                "vertical_hover_thruster"};
        int[] styles = {0, 1, 2, 3, 4, 2, 4};
        int[] colors = {0xFF8A24, 0x4DEBFF, 0xC36AFF, 0xFF4438,
                0x4DEBFF, 0xC36AFF, 0x4DEBFF};
        float[] speeds = {0.25F, 0.17F, 0.13F, 0.085F, 0.1F, 0.13F, 0.1F};
        for (int i = 0; i < names.length; i++) {
            int style = TileEntityRedstoneLight.particleStyle(names[i]);
            require(style == styles[i], "placed/captured family style " + names[i]);
            require(TileEntityRedstoneLight.particleColor(style) == colors[i]
                    && Math.abs(TileEntityRedstoneLight.particleSpeed(style) - speeds[i]) < 1.0e-6D,
                    "placed/captured color and speed preset " + names[i]);
            for (float yaw : new float[]{90.0F, -90.0F, 37.0F})
                for (EnumFacing face : new EnumFacing[]{EnumFacing.NORTH, EnumFacing.EAST, EnumFacing.DOWN}) {
                    double centerX = 183.5D;
                    double centerZ = 49.5D;
                    ParticleThrusterStream mote = new ParticleThrusterStream(
                            mc.field_71441_e, centerX, 108.0D, centerZ, face, colors[i],
                            style, speeds[i], 1.0F);
                    double x = particleNumber(mote, "posX", "field_187126_f");
                    double z = particleNumber(mote, "posZ", "field_187128_h");
                    double vx = particleNumber(mote, "motionX", "field_187129_i");
                    double vy = particleNumber(mote, "motionY", "field_187130_j");
                    double vz = particleNumber(mote, "motionZ", "field_187131_k");
                    mote.rotateAround(centerX, centerZ, yaw);
                    double c = Math.cos(Math.toRadians(yaw));
                    double sin = Math.sin(Math.toRadians(yaw));
                    // This is the standard 2D rotation of the offset from the center, with x' =
                    // c·dx − s·dz and z' = s·dx + c·dz, within 1e-8.
                    require(Math.abs(particleNumber(mote, "posX", "field_187126_f")
                            - (centerX + c * (x - centerX) - sin * (z - centerZ))) < 1.0e-8D
                            && Math.abs(particleNumber(mote, "posZ", "field_187128_h")
                            - (centerZ + sin * (x - centerX) + c * (z - centerZ))) < 1.0e-8D,
                            "rotated plume position follows craft yaw " + names[i] + " " + face + " " + yaw);
                    require(Math.abs(particleNumber(mote, "motionX", "field_187129_i")
                            - (c * vx - sin * vz)) < 1.0e-8D
                            && Math.abs(particleNumber(mote, "motionZ", "field_187131_k")
                            - (sin * vx + c * vz)) < 1.0e-8D
                            && particleNumber(mote, "motionY", "field_187130_j") == vy,
                            "rotated plume velocity follows craft yaw " + names[i] + " " + face + " " + yaw);
                }
        }
    }

    /**
     * Touches 24 positions, at x offsets −16, 0 and 16 and z from −112 to 0 in steps of 16,
     * through func_175726_f. It then places the craft at height 220 with a matching hover target
     * and yaw 0, the height stage 19 waits for.
     */
    private static void prepareSpeedRun(EntityGroundVehicle craft) {
        // Load the chunks along the northward run before it starts
        for (int x = -16; x <= 16; x += 16)
            for (int z = -112; z <= 0; z += 16)
                craft.field_70170_p.func_175726_f(ORIGIN.func_177982_a(x, 0, z));
        craft.func_70107_b(ORIGIN.func_177958_n(), 220.0D, ORIGIN.func_177952_p());
        craft.hoverTarget = 220.0D;
        craft.field_70177_z = 0.0F;
    }

    /**
     * Private so the class is used only through its static methods.
     */
    private HoverClientRuntimeChecks() {}
}
