/*
 * Runs a scripted flight test of one vehicle in the integrated single-player world, one step per
 * client frame. `begin` builds the craft on the server thread from a stone hull, seat, controller,
 * status screen, wheels, a speed-module rack and a captured, fuelled drive, then seats the player.
 * Each call to `tick` then advances a stage counter through takeoff roll, pitch and bank input,
 * full rolls, steep trim, a throttle-limited ceiling, a fuel-out glide, a wall impact, a hover
 * handoff and a powered runway landing. Client state is checked against server state read through
 * tasks run on the server thread, whose futures are awaited. All progress sits in static fields
 * that nothing resets, `need` throws with the current stage and frame on any failed expectation,
 * and `tick` returns true once a PASS line is printed.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockAnimatedScreenSelector;
import com.evmevel.blocks.BlockPropulsionLight;
import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.blocks.RedstoneScreenInteractions;
import com.evmevel.drives.DriveSettings;
import com.evmevel.drives.MaxwellRuntimeChecks;
import com.evmevel.items.ModItems;
import com.evmevel.navigation.NavigationScreenSettings;
import com.evmevel.physics.AircraftAttitude;
import com.evmevel.physics.FlightEnvelope;
import com.evmevel.physics.FlightHeadingHold;
import com.evmevel.rack.ModuleBatteryData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.render.ScreenSurface;
import com.evmevel.screen.SpeedAutopilotPanel;
import com.evmevel.screen.VehicleInstrument;
import com.evmevel.screen.VehicleStatusLayout;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.tiles.TileEntityModuleRack;
import com.evmevel.tiles.TileEntityPilotSeat;
import com.evmevel.tiles.TileEntityVehicleController;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleCruise;
import com.evmevel.vehicle.VehicleFlightReadout;
import com.evmevel.vehicle.VehicleInteraction;
import com.evmevel.vehicle.VehicleLookup;
import com.evmevel.vehicle.VehicleNetworkLab;
import com.evmevel.vehicle.VehiclePose;
import com.evmevel.vehicle.VehicleStatus;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleTileData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.play.client.CPacketPlayer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.WorldServer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

import org.lwjgl.util.vector.Matrix4f;

/**
 * Holds only static state and static methods; the private constructor at the end blocks instances,
 * so one script state is shared by every caller in the JVM.
 */
final class VehicleFlightClientChecks {

    /**
     * World position where the runway is laid and the first craft is placed; staging, chunk
     * loading and the fuel-out landing target are all measured from it.
     */
    private static final BlockPos ORIGIN = new BlockPos(184, 124, 96);
    /**
     * Hull-local cell of the pilot seat, used both to build the structure and as the seat argument
     * of every VehicleStructure created here.
     */
    private static final BlockPos SEAT = new BlockPos(2, 1, 3);
    /**
     * Hull-local cell of the status screen; aim, alignedServer and the pointed-target checks all
     * compare hits against this position.
     */
    private static final BlockPos SCREEN = new BlockPos(2, 2, 1);
    /**
     * Hull-local cell where the captured drive's origin block lands; craft.view lookups at this
     * position return the carried drive tile.
     */
    private static final BlockPos DRIVE = new BlockPos(5, 1, 1);
    /**
     * UUID of the craft currently under test; spawnHover replaces it, so client() and server()
     * then follow the second aircraft.
     */
    private static UUID id;
    /**
     * Current script step in tick; next() advances it by one, and the keyboard-only branch jumps
     * straight to 25.
     */
    private static int stage;
    /**
     * Frames counted since the current stage began; next() resets it to 0 and tick increments it
     * before any stage test, so a stage first sees frame 1.
     */
    private static int frame;
    /**
     * Frame count across the whole run, including frames spent waiting for the client copy; tick
     * aborts once it passes 2150.
     */
    private static int total;
    /**
     * Consecutive frames in which the craft is no longer flying; stages 13 and 17 need five in a
     * row before judging the landing.
     */
    private static int settled;
    /**
     * impactWallZ is the world Z of the one-block-thick wall built in stage 16; inversionShot
     * starts at 0, a frame stage 9 never sees, and is set to the frame after the first inversion
     * so the screenshot is taken then.
     */
    private static int impactWallZ, inversionShot;
    /**
     * Frames of the final approach in which the craft moved more than 0.1 block toward lower Z
     * while low over the runway with a shallow nose-down pitch.
     */
    private static int lowGlideFrames;
    /**
     * lastLowZ starts as NaN so the first low-glide comparison is false and only sets the
     * baseline; runwayY is the craft's Y before the first takeoff and is reset to the runway built
     * in stage 22.
     */
    private static double lastLowZ = Double.NaN, runwayY, climbY, turnYaw, turnX, turnZ, priorPitch;
    /**
     * steepPitch keeps the peak pitch from stage 7, rollTravel the signed bank change summed in
     * stage 9, previousBank the last frame's bank, and heldBank the bank sampled in stage 25 or
     * 10.
     */
    private static float steepPitch, rollTravel, previousBank, heldBank;
    /**
     * limitedCeiling, limitedX and limitedZ are written on the server thread in stage 11; glideZ
     * and landingX/landingZ record the cruise Z at fuel purge and the server position after the
     * fuel-out landing.
     */
    private static double limitedCeiling, limitedX, limitedZ, glideZ, landingX, landingZ;
    private static boolean sawInversion, sawLimitedDescent, sawGlideTravel, divePressed;
    private static boolean viewTurned, sawHoverCoast, sawGroundRoll, retriedTakeoff;
    /**
     * cabinLook and cabinUp are camera directions in craft-local space captured at stage 9 frame
     * 9; hoverEntry is the craft position when the Hover button is clicked.
     */
    private static Vec3d cabinLook, cabinUp, hoverEntry;
    private static float cabinYaw;
    private static double hoverEntrySpeed;
    /**
     * Future of the stage 22 runway-building task; stage 23 polls it and calls get so a failure on
     * the server thread is rethrown here.
     */
    private static Future<?> runwayStep;
    /**
     * Future that yields the packet tap used only by the keyboard-only stages 25 to 27; flightTap
     * holds its result once done.
     */
    private static Future<VehicleNetworkLab.FlightTap> flightTapSetup;
    private static VehicleNetworkLab.FlightTap flightTap;
    /**
     * Server-side bank samples requested at frames 9 and 18 of stage 27.
     */
    private static Future<Float> releaseBank, settledBank;
    /**
     * Server world-tick listener registered in stage 22; stage 24 reads its done flag and failure
     * message from the client thread.
     */
    private static PoweredLanding poweredLanding;
    /**
     * Wall-clock deadline, 45 seconds after stage 22 succeeds, that bounds stages 23 and 24
     * instead of a frame limit.
     */
    private static long landingDeadline;
    /**
     * speedStep indexes the action list in checkSpeedPanel; speedBefore is the relevant setting
     * read just before that step's click.
     */
    private static int speedStep, speedBefore;
    /**
     * speedClickPending is true between a panel click and its verification; the other flags record
     * events seen across frames that later stages require together.
     */
    private static boolean speedClickPending, sawImpact, sawDeparture, sawDescent, sawLongClearance;

    /**
     * True only when the environment variable equals "1"; it sends stage 4 to the delayed-release
     * bank check of stages 25 to 27, which ends the run.
     */
    static boolean keyboardOnly() {
        return "1".equals(System.getenv("VANDOR_LABS_TEST_FLIGHT_KEYBOARD_ONLY"));
    }

    /**
     * Runs spawn on the server thread and blocks until it finishes, so the craft exists and the
     * player is seated before the first tick; an exception in spawn comes back through get.
     */
    static void begin(Minecraft mc) throws Exception {
        mc.func_71401_C().func_152344_a(() -> spawn(mc)).get();
    }

    /**
     * Server world for dimension 0, where the whole fixture is built.
     */
    private static WorldServer world(Minecraft mc) {
        return mc.func_71401_C().func_71218_a(0);
    }

    /**
     * First player in the server's player list; the script assumes the single local player is the
     * pilot.
     */
    private static EntityPlayerMP player(Minecraft mc) {
        return (EntityPlayerMP) mc.func_71401_C().func_184103_al()
                .func_181057_v().get(0);
    }

    /**
     * Server-side instance of the craft with the current id.
     */
    private static EntityGroundVehicle server(Minecraft mc) {
        return (EntityGroundVehicle) world(mc).func_175733_a(id);
    }

    /**
     * Scans the client's loaded vehicles for the current id and returns null until the client copy
     * is known, which tick treats as "wait".
     */
    private static EntityGroundVehicle client(Minecraft mc) {
        for (EntityGroundVehicle craft : VehicleLookup.loaded(mc.field_71441_e))
            if (craft.func_110124_au().equals(id)) return craft;
        return null;
    }

    /**
     * Builds the whole first fixture on the server thread: runway, hull cells, a staged engine
     * that is verified and then copied into the hull, and finally the spawned craft with the
     * player on board.
     */
    private static void spawn(Minecraft mc) {
        WorldServer world = world(mc);
        EntityPlayerMP player = player(mc);
        // Dismounts the player, clears one boolean state and empties the main hand; stage 0 later
        // requires an empty main hand before the first click.
        player.func_184210_p();
        player.func_70095_a(false);
        player.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
        // Loads a 3 by 9 grid of chunks, x from -16 to 16 and z from -112 to 16 in 16-block steps,
        // so the runway area exists before blocks are set.
        for (int x = -16; x <= 16; x += 16)
            for (int z = -112; z <= 16; z += 16)
                world.func_175726_f(ORIGIN.func_177982_a(x, 0, z));
        // Lays a stone floor one block below ORIGIN, 27 blocks wide (x -3 to 23) and 97 long (z
        // -88 to 8).
        for (BlockPos pos : BlockPos.func_177980_a(
                ORIGIN.func_177982_a(-3, -1, -88),
                ORIGIN.func_177982_a(23, -1, 8)))
            world.func_180501_a(pos, Blocks.field_150348_b.func_176223_P(), 2);
        // Stone body of 3 by 5 cells at y 1, x 1 to 3 and z 0 to 4, fifteen cells before the seat
        // replaces one.
        List<VehicleStructure.Cell> cells = new ArrayList<>();
        for (int x = 1; x <= 3; x++)
            for (int z = 0; z <= 4; z++)
                cells.add(new VehicleStructure.Cell(new BlockPos(x, 1, z), Blocks.field_150348_b.func_176223_P(), null));
        // Removes the stone cell at SEAT so only the pilot seat occupies that position.
        cells.removeIf(cell -> cell.pos.equals(SEAT));
        TileEntityPilotSeat seat = new TileEntityPilotSeat();
        seat.func_174878_a(SEAT);
        // Taxi mode is set off before the tile is saved, because the cell carries the NBT
        // snapshot, not the tile object.
        seat.setTaxiMode(false);
        cells.add(new VehicleStructure.Cell(SEAT, ModBlocks.PILOT_SEAT.func_176223_P()
                .func_177226_a((IProperty) BlockVandorDirectional.FACING, EnumFacing.NORTH),
                seat.func_189515_b(new NBTTagCompound())));
        BlockPos controller = new BlockPos(3, 2, 3);
        TileEntityVehicleController controllerTile = new TileEntityVehicleController();
        controllerTile.func_174878_a(controller);
        // The controller's owner is the test player, stored into the cell's NBT on the next line.
        controllerTile.owner = player.func_110124_au();
        cells.add(new VehicleStructure.Cell(controller, ModBlocks.VEHICLE_CONTROLLER.func_176223_P(),
                controllerTile.func_189515_b(new NBTTagCompound())));
        TileEntityAnimatedScreenSelector screen = new TileEntityAnimatedScreenSelector();
        screen.func_174878_a(SCREEN);
        // Surface 0 shows the vehicle panel, which the layout math in aim depends on.
        screen.setSurfaceTexture(0, TileEntityAnimatedScreenSelector.VEHICLE_SURFACE);
        cells.add(new VehicleStructure.Cell(SCREEN,
                ModBlocks.ANIMATED_SCREEN_SELECTOR.func_176223_P()
                        .func_177226_a(BlockAnimatedScreenSelector.FACING, EnumFacing.SOUTH),
                screen.func_189515_b(new NBTTagCompound())));
        // Four wheels at the hull corners one level below the body, all facing west.
        Block wheel = Block.func_149684_b("evmevel:wheel_medium");
        for (BlockPos pos : new BlockPos[]{
                new BlockPos(1, 0, 0), new BlockPos(3, 0, 0),
                new BlockPos(1, 0, 4), new BlockPos(3, 0, 4)})
            cells.add(new VehicleStructure.Cell(pos, wheel.func_176223_P()
                    .func_177226_a((IProperty) BlockVandorDirectional.FACING, EnumFacing.WEST), null));
        BlockPos rackPos = new BlockPos(3, 2, 4);
        TileEntityModuleRack rack = new TileEntityModuleRack();
        rack.func_174878_a(rackPos);
        // The speed module goes into slot 1, and the rack must still report zero autopilots.
        need(rack.insertModule(1, new ItemStack(ModItems.SPEED_MODULE), false)
                        && rack.autopilotCount() == 0,
                "speed module fits rack without enabling waypoint navigation");
        cells.add(new VehicleStructure.Cell(rackPos,
                Block.func_149684_b("evmevel:module_rack").func_176223_P(),
                rack.func_189515_b(new NBTTagCompound())));
        // The engine is first assembled in the world 24 blocks east and 8 up from ORIGIN, so its
        // multiblock can form before it is copied into the hull.
        BlockPos staged = ORIGIN.func_177982_a(24, 8, 0);
        world.func_175726_f(staged);
        TileEntityConstructor engine = MaxwellRuntimeChecks.assemble(
                world, staged, 3, EnumFacing.NORTH, 0, 0);
        // The inlet fill must accept the full capacity in one call, leaving the tank exactly full.
        int capacity = engine.maxwellCapacity();
        need(MaxwellRuntimeChecks.inlet(engine, engine.facing()).fill(
                new FluidStack(MaxwellRuntimeChecks.testFuel(), capacity), true)
                == capacity, "fill the assembled engine's inlet");
        // A parked rack next to the staged engine lets the reserve scan prove that one drive and
        // one rack are found from a neighbouring block.
        BlockPos parkedRack = staged.func_177976_e();
        world.func_180501_a(parkedRack,
                Block.func_149684_b("evmevel:module_rack").func_176223_P(), 2);
        TileEntityModuleRack placedRack = (TileEntityModuleRack)
                world.func_175625_s(parkedRack);
        ItemStack battery = new ItemStack(ModItems.BATTERY_MODULE);
        // Charges the battery item with 3800 before insertion, the charge the reserve check below
        // expects.
        ModuleBatteryData.receive(battery, 3800, false);
        need(placedRack.insertModule(0, battery, false),
                "insert sample battery in parked rack");
        // The scan from the parked rack must find exactly one drive and one rack, a full tank and
        // 3800 of 10000 battery charge; the message prints the counts it got.
        VehicleStatus.Reserves reserves = VehicleStatus.reserves(world, parkedRack);
        need(reserves.complete && reserves.drives == 1
                        && reserves.fuel == capacity && reserves.tankCapacity == capacity
                        && reserves.racks == 1
                        && reserves.charge == 3800L && reserves.batteryCapacity == 10_000L,
                "parked hull discovers a connected drive and rack: drives="
                        + reserves.drives + " racks=" + reserves.racks
                        + " fuel=" + reserves.fuel + " charge=" + reserves.charge);
        // The rescan check runs only when this system property is set.
        if (Boolean.getBoolean("evmevel.reservePanelOnly"))
            checkParkedRescan(world, parkedRack, capacity);
        // Stone at (4,1,1) bridges the body, which ends at x 3, and the copied drive, which starts
        // at x 5.
        cells.add(new VehicleStructure.Cell(new BlockPos(4, 1, 1),
                Blocks.field_150348_b.func_176223_P(), null));
        // Offset that moves the staged engine's origin onto DRIVE; the same offset moves both cell
        // positions and tile data.
        BlockPos offset = DRIVE.func_177973_b(staged);
        // Copies the 3 by 3 by 4 engine box, 36 blocks, each with its block state and saved tile
        // data; every block in the box is expected to carry a tile entity. With DRIVE at (5,1,1)
        // the copy covers x 5 to 7, y 1 to 3 and z 1 to 4.
        for (BlockPos at : BlockPos.func_177980_a(staged, staged.func_177982_a(2, 2, 3))) {
            TileEntity member = world.func_175625_s(at);
            NBTTagCompound data = VehicleTileData.translated(member.func_189515_b(
                    new NBTTagCompound()), offset);
            cells.add(new VehicleStructure.Cell(at.func_177971_a(offset), world.func_180495_p(at), data));
        }
        // With this property set, the segmented-flight checks add their own cells before the
        // structure is built.
        if (Boolean.getBoolean("evmevel.segmentedFlightOnly"))
            SegmentedFlightChecks.install(cells);
        EntityGroundVehicle craft = new EntityGroundVehicle(world);
        craft.install(new VehicleStructure(cells, SEAT, EnumFacing.NORTH, 4));
        craft.func_70107_b(ORIGIN.func_177958_n(), ORIGIN.func_177956_o(), ORIGIN.func_177952_p());
        // Reading the drive back through the craft view proves the copy kept the formed state, the
        // full fuel and a thrust level of 15.
        TileEntityConstructor carried = (TileEntityConstructor) craft.view.func_175625_s(DRIVE);
        need(carried.formed() && carried.maxwellFuel() == capacity
                        && carried.maxwellThrustLevel(true) == 15,
                "captured formed drive keeps available thrust and fuel");
        // The id is recorded only after the world accepts the entity, so client() and server()
        // look for a craft that exists.
        need(world.func_72838_d(craft), "spawn craft");
        id = craft.func_110124_au();
        // Moves the player next to the seat, 2.5 blocks east, 2 up and 5 south of ORIGIN with yaw
        // 180 and pitch 0, before boarding.
        player.field_71135_a.func_147364_a(ORIGIN.func_177958_n() + 2.5,
                ORIGIN.func_177956_o() + 2, ORIGIN.func_177952_p() + 5, 180, 0);
        need(craft.board(player), "board Pilot Seat");
    }

    /**
     * Fills a box of blocks around the parked rack, then steps the world tick through 90 values
     * and requires the reserves seen from inside the box to stay the same from the fourth value
     * on. The finally block restores the tick and clears the box even when a check fails, so later
     * stages see the original world.
     */
    private static void checkParkedRescan(WorldServer world, BlockPos rack, int capacity) {
        BlockPos screen = rack.func_177985_f(12);
        BlockPos last = rack.func_177976_e().func_177981_b(7).func_177970_e(7);
        for (BlockPos p : BlockPos.func_177980_a(screen, last))
            world.func_180501_a(p, Blocks.field_150339_S.func_176223_P(), 2);
        long tick = world.func_82737_E();
        try {
            for (int i = 0; i < 90; i++) {
                world.func_82738_a(tick + i);
                VehicleStatus.Reserves sample = VehicleStatus.reserves(world,
                        screen.func_177981_b(7).func_177970_e(7));
                // The first three samples are not checked, which allows the scan to settle after
                // the blocks are placed.
                if (i >= 3) need(sample.drives == 1 && sample.fuel == capacity
                                && sample.racks == 1 && sample.charge == 3800L,
                        "parked half-screen reserves stay stable across rescan tick "
                                + i);
            }
        } finally {
            world.func_82738_a(tick);
            for (BlockPos p : BlockPos.func_177980_a(screen, last))
                world.func_175698_g(p);
        }
    }

    /**
     * Turns the seated pilot toward one button of the screen and checks that the screen's own hit
     * test maps the resulting ray to that button's action. The button centre is found in screen
     * pixels, turned into a world point through the craft, then into the pilot's cabin-relative
     * view, from which yaw and pitch are taken.
     */
    private static void aim(Minecraft mc, EntityGroundVehicle craft, int mode) throws Exception {
        IBlockState state = craft.view.func_180495_p(SCREEN);
        TileEntityAnimatedScreenSelector tile = (TileEntityAnimatedScreenSelector)
                craft.view.func_175625_s(SCREEN);
        ScreenSurface.Quad quad = RedstoneScreenInteractions.surface(state, tile, 0);
        int height = RedstoneScreenInteractions.displayHeight(state.func_177230_c(), 0);
        VehicleStatusLayout layout = VehicleStatusLayout.forHeight(height);
        // Maps modes to actions: modes 0 to 2 become 1 to 3, mode 3 becomes 5, and modes 4 and up
        // are speed-panel actions passed through unchanged; for example, the Flight button, mode
        // 3, is action 5.
        int action = mode < 4 ? (mode == 3 ? 5 : mode + 1) : mode;
        boolean split = tile.hasSplitVehiclePanel(0);
        // A split panel gives the speed autopilot half the screen height, so its button rows are
        // measured in that half.
        int panelHeight = split ? height / 2 : height;
        // The column is normalised by the 128-pixel width and the row by the screen height, giving
        // fractions from 0 to 1 across the face.
        double column = (mode < 4 ? layout.centerX(mode)
                : (SpeedAutopilotPanel.left(action)
                        + SpeedAutopilotPanel.right(action)) / 2) / 128.0;
        double row = (double) (mode < 4 ? layout.centerY(mode)
                : (SpeedAutopilotPanel.top(action, panelHeight)
                        + SpeedAutopilotPanel.bottom(action, panelHeight)) / 2) / height;
        // Interpolates from the top-right corner toward top-left by column and toward bottom-right
        // by row, then divides by 16 to turn surface units into block fractions; column 0 is the
        // right edge.
        double x = (quad.topRight.x + (quad.topLeft.x - quad.topRight.x) * column) / 16.0;
        double y = (quad.topRight.y + (quad.bottomRight.y - quad.topRight.y) * row) / 16.0;
        double z = (quad.topRight.z + (quad.bottomRight.z - quad.topRight.z) * row) / 16.0;
        // Mirrors x and z within the screen cell and adds SCREEN to get a hull-local point that
        // toWorld can place in the world.
        Vec3d screenLocal = new Vec3d(SCREEN).func_72441_c(1.0 - x, y, 1.0 - z);
        Vec3d target = craft.toWorld(screenLocal);
        Vec3d eye = VehicleInteraction.eyes(mc.field_71439_g);
        Vec3d delta = target.func_178788_d(eye);
        // The world-space offset is taken back into the pilot's view frame, so the yaw and pitch
        // below are relative to the tilted cabin and not to the world.
        double[] raw = craft.pilotView(craft.visualPose(1.0f))
                .inverseVector(delta.field_72450_a, delta.field_72448_b, delta.field_72449_c);
        Vec3d input = new Vec3d(raw[0], raw[1], raw[2]);
        // yaw = atan2(-x, z) and pitch = -atan2(y, horizontal length); for example, (0,0,1) gives
        // yaw 0 and pitch 0, (-1,0,0) gives yaw 90, and (0,1,1) gives pitch -45, looking upward.
        float yaw = (float) Math.toDegrees(Math.atan2(
                -input.field_72450_a, input.field_72449_c));
        float pitch = (float) -Math.toDegrees(Math.atan2(input.field_72448_b,
                Math.hypot(input.field_72450_a, input.field_72449_c)));
        // The previous-tick angles are set too, so the frame does not blend the new aim with the
        // old one.
        mc.field_71439_g.field_70177_z = mc.field_71439_g.field_70126_B = yaw;
        mc.field_71439_g.field_70125_A = mc.field_71439_g.field_70127_C = pitch;
        // Sends the rotation to the server so its own pointed-target checks see the same aim.
        mc.field_71439_g.field_71174_a.func_147297_a(
                new CPacketPlayer.Rotation(yaw, pitch, false));
        // Builds the ray in the screen cell's local frame, running to 1.2 times the eye-to-target
        // distance so the segment passes through the face.
        Vec3d rayFrom = craft.toLocal(eye).func_178788_d(new Vec3d(SCREEN));
        Vec3d rayTo = craft.toLocal(eye.func_178787_e(delta.func_186678_a(1.2)))
                .func_178788_d(new Vec3d(SCREEN));
        need(RedstoneScreenInteractions.statusAction(
                        state, tile, 0, rayFrom, rayTo) == action,
                "seated ray hits mode " + mode + " button at "
                        + rayFrom + " toward " + rayTo);
    }

    /**
     * Runs once per client frame. It returns false while the script should keep going, returns
     * true once a scenario prints PASS, and throws through need when a check fails or a stage runs
     * past its frame limit.
     */
    static boolean tick(Minecraft mc, File output) throws Exception {
        // Hard cap over the whole run, counted even on frames when the craft is not yet synced.
        if (++total > 2150) throw new IllegalStateException(
                "Vehicle Flight timeout stage=" + stage + " frame=" + frame);
        EntityGroundVehicle craft = client(mc);
        // Waits until the client has the craft, its structure, and the player riding it; these
        // frames do not advance frame.
        if (craft == null || craft.structure == null || mc.field_71439_g.func_184187_bx() != craft)
            return false;
        frame++;
        // Stage 0 starts at frame 28 and tolerates a readout with no drives until frame 60 while
        // the client snapshot arrives.
        if (stage == 0 && frame >= 28) {
            VehicleFlightReadout readout = craft.flightReadout();
            if (readout.drives == 0 && frame < 60) return false;
            if (!readout.canFly() || readout.drives != 1) {
                // On a bad client readout, the server readout is fetched so the failure message
                // shows both sides.
                VehicleFlightReadout actual = mc.func_71401_C().func_175586_a(() -> server(mc).flightReadout()).get();
                need(false, "networked drive, fuel and weight permit takeoff, client "
                        + measurements(readout) + " server " + measurements(actual));
            }
            // Server readiness: craft on the ground, the pilot as its controlling passenger, an
            // input already acknowledged, able to fly, and an empty main hand.
            boolean ready = mc.func_71401_C().func_175586_a(() -> {
                EntityGroundVehicle actual = server(mc);
                EntityPlayerMP pilot = player(mc);
                return actual.field_70122_E && actual.func_184179_bs() == pilot
                        && actual.acknowledgedInput() >= 0 && actual.flightReadout().canFly()
                        && pilot.func_184614_ca().func_190926_b();
            }).get();
            if (!ready) {
                // Readiness may take until frame 120; after that the stage fails.
                need(frame < 120, "server contact, seated input and inventory are synchronized before Flight click");
                return false;
            }
            // Renders and checks the fuel display; with the reserve-panel property set, the run
            // ends here with success.
            VehicleStatusRenderChecks.fuel(mc, output, craft, SCREEN);
            if (Boolean.getBoolean("evmevel.reservePanelOnly")) return true;
            // Baseline Y for the roll checks, taken before the Flight click.
            runwayY = craft.field_70163_u;
            aim(mc, craft, 3);
            next();
        } else if (stage == 1 && frame >= 10) {
            // Stage 1 re-aims at Flight and requires both the client and the server to point at
            // the screen with a supported hit before the click is sent.
            aim(mc, craft, 3);
            VehicleInteraction.Target hit = VehicleInteraction.pointed(mc.field_71439_g);
            need(hit != null && hit.hit.cell.pos.equals(SCREEN)
                    && VehicleInteraction.supported(mc.field_71439_g, hit), "real seated access to Flight button");
            mc.func_71401_C().func_152344_a(() -> {
                EntityPlayerMP pilot = player(mc);
                VehicleInteraction.Target selected = VehicleInteraction.pointed(pilot);
                need(selected != null && selected.hit.cell.pos.equals(SCREEN)
                        && VehicleInteraction.supported(pilot, selected),
                        "server aim and held stack synced for Status click; yaw="
                                + pilot.field_70177_z + " pitch=" + pilot.field_70125_A
                                + " held=" + pilot.func_184614_ca());
            }).get();
            useStatus(mc);
            next();
        } else if (stage == 2) {
            // Remembers any frame in which a takeoff roll was seen, since the roll may already
            // have ended by the time it is judged.
            sawGroundRoll |= craft.takeoffRoll();
            // The retry happens at most once, from frame 52, and only while the craft has never
            // rolled, is not flying, and sits within 0.05 block of ORIGIN horizontally.
            if (frame >= 52 && !sawGroundRoll && !retriedTakeoff && !craft.flying()
                    && Math.hypot(craft.field_70165_t - ORIGIN.func_177958_n(),
                    craft.field_70161_v - ORIGIN.func_177952_p()) < .05) {
                // Repeat the Flight click once if the craft has not started rolling.
                aim(mc, craft, 3);
                if (alignedServer(mc)) {
                    useStatus(mc);
                    retriedTakeoff = true;
                }
            }
            // The first 22 frames of stage 2 only watch and may retry.
            if (frame < 22) return false;
            String motion = "roll=" + craft.takeoffRoll() + " flight=" + craft.flying()
                    + " Y=" + craft.field_70163_u + " runway=" + runwayY + " speed="
                    + craft.driveSpeed + " acceleration=" + craft.takeoffAcceleration()
                    + " budget=" + rollFrames(craft);
            // Judgement starts when the craft flies, rolls at 0.5999 or more, or runs out of its
            // roll budget; it passes only while still rolling, not flying, within 0.08 block of
            // the runway and at 0.5999 speed or more.
            if (craft.flying() || craft.takeoffRoll() && craft.driveSpeed >= .5999
                    || frame >= rollFrames(craft)) {
                // Server diagnostics are added only when the client shows no roll, the case where
                // the two sides may disagree.
                if (!craft.takeoffRoll()) motion += mc.func_71401_C().func_175586_a(() -> {
                    EntityGroundVehicle actual = server(mc);
                    EntityPlayerMP pilot = player(mc);
                    return " server roll=" + actual.takeoffRoll()
                            + " ground=" + actual.field_70122_E
                            + " acknowledged=" + actual.acknowledgedInput()
                            + " Y=" + actual.field_70163_u
                            + " seated=" + (actual.func_184179_bs() == pilot)
                            + " held=" + pilot.func_184614_ca();
                }).get();
                need(craft.takeoffRoll() && !craft.flying()
                                && Math.abs(craft.field_70163_u - runwayY) < .08
                                && craft.driveSpeed >= .5999,
                        "ground roll builds speed without liftoff before pitch input; " + motion);
                // Holds S, the pitch-up key named in the next stage's message, then moves on.
                KeyBinding.func_74510_a(mc.field_71474_y.field_74368_y.func_151463_i(), true);
                next();
            }
            return false;
        } else if (stage == 3 && frame >= 13) {
            // Succeeds once flying, with pitch above 5 and Y more than 0.7 above the runway; at
            // frame 60 the key is released anyway and the check below reports the client and
            // server states.
            if (craft.flying() && !(craft.flightPitch() <= 5) && !(craft.field_70163_u <= runwayY + .7) || frame >= 60) {
                KeyBinding.func_74510_a(mc.field_71474_y.field_74368_y.func_151463_i(), false);
                if (!craft.flying() || craft.flightPitch() <= 5 || craft.field_70163_u <= runwayY + .7) {
                    String actual = mc.func_71401_C().func_175586_a(() -> flightState(server(mc))).get();
                    need(false, "S pitches up and takes off from Taxi; client "
                            + flightState(craft) + " server " + actual);
                }
                // Altitude after liftoff, which stage 4 must exceed by more than one block.
                climbY = craft.field_70163_u;
                next();
            }
        } else if (stage == 4 && Boolean.getBoolean("evmevel.segmentedFlightOnly"))
            return SegmentedFlightChecks.tick(craft, () -> mc.func_71401_C()
                    .func_175586_a(() -> {
                        EntityGroundVehicle actual = server(mc);
                        return actual.flying() && actual.signals.click(
                                SegmentedFlightChecks.SWITCH, player(mc));
                    }));
        else if (stage == 4 && frame >= 23) {
            // Stage 4 waits until frame 60 for more than one block of climb with the keys
            // released, then also requires speed above 0.6.
            if (craft.field_70163_u <= climbY + 1 && frame < 60) return false;
            need(craft.field_70163_u > climbY + 1 && craft.driveSpeed > .6,
                    "released keys preserve forward flight and climb");
            // On the server, takes the craft's chunk and the chunk three ahead along its
            // horizontal velocity. For example, motion (0, -0.5) has speed 0.5, so the offset is
            // (0, -3); the cruise must already be looking ahead at that chunk, and speed below 0.3
            // returns a message that fails the check.
            String ahead = mc.func_71401_C().func_175586_a(() -> {
                EntityGroundVehicle actual = server(mc);
                double speed = Math.hypot(actual.field_70159_w, actual.field_70179_y);
                if (speed < .3) return "slow " + speed;
                int cx = MathHelper.func_76128_c(actual.field_70165_t) >> 4;
                int cz = MathHelper.func_76128_c(actual.field_70161_v) >> 4;
                int x = cx + (int) Math.round(3 * actual.field_70159_w / speed);
                int z = cz + (int) Math.round(3 * actual.field_70179_y / speed);
                return actual.cruise.lookingAhead(x, z) ? ""
                        : "chunk " + x + "," + z
                                + " three ahead of " + cx + "," + cz
                                + " not requested at speed " + speed;
            }).get();
            need(ahead.isEmpty(), "low Flight requests terrain ahead along its heading: " + ahead);
            // The keyboard-only path sets up a delayed-release packet tap on the server and jumps
            // to stage 25.
            if (keyboardOnly()) {
                flightTapSetup = mc.func_71401_C().func_175586_a(
                        () -> VehicleNetworkLab.delayFlightTap(server(mc)));
                stage = 25;
                frame = 0;
                return false;
            }
            // The speed panel check is spread over many frames and returns false until all ten of
            // its clicks are verified.
            if (!checkSpeedPanel(mc, craft, output)) return false;
            // Stages the craft 25 blocks above the runway at pitch 12 with no bank, and records
            // the turn's starting heading and position, then holds D.
            mc.func_71401_C().func_152344_a(() ->
                    stagePose(server(mc), runwayY + 25, 12, 0)).get();
            turnYaw = 0;
            turnX = ORIGIN.func_177958_n();
            turnZ = ORIGIN.func_177952_p() - 5;
            KeyBinding.func_74510_a(mc.field_71474_y.field_74366_z.func_151463_i(), true);
            next();
        } else if (stage == 25) {
            // Stage 25 first waits for the tap; on the frame it arrives D is pressed, and on the
            // next frame it is released, giving exactly one sampled D press.
            if (flightTap == null) {
                if (!flightTapSetup.isDone()) return false;
                flightTap = flightTapSetup.get();
                KeyBinding.func_74510_a(mc.field_71474_y.field_74366_z.func_151463_i(), true);
                return false;
            }
            KeyBinding.func_74510_a(mc.field_71474_y.field_74366_z.func_151463_i(), false);
            // The tap reports null until the delayed release reaches the server; it must arrive
            // before frame 80.
            Float bank = flightTap.bank();
            if (bank == null) {
                need(frame < 80, "timed out waiting for the delayed release over the real pilot packet path");
                return false;
            }
            // One D sample with an eight-tick delayed release must bank 1.35 degrees, within 0.02.
            need(Math.abs(bank - 1.35f) < .02f,
                    "one D sample with eight ticks of delayed release banks 1.35 degrees, got " + bank);
            heldBank = bank;
            // D is held again so stage 26 can build a sustained bank.
            KeyBinding.func_74510_a(mc.field_71474_y.field_74366_z.func_151463_i(), true);
            next();
        } else if (stage == 26) {
            // Stage 26 holds D until the client bank reaches 22 degrees, failing if flight ends or
            // frame 120 passes.
            need(frame < 120 && craft.flying(), "sustained D retained Flight; " + flightState(craft));
            if (craft.flightBank() < 22) return false;
            KeyBinding.func_74510_a(mc.field_71474_y.field_74366_z.func_151463_i(), false);
            next();
        } else if (stage == 27) {
            // Two server samples, at frames 9 and 18 after release, must match exactly;
            // releaseBank is requested first, so it exists whenever settledBank does.
            if (frame >= 9 && releaseBank == null)
                releaseBank = mc.func_71401_C().func_175586_a(() -> server(mc).flightBank());
            if (frame >= 18 && settledBank == null)
                settledBank = mc.func_71401_C().func_175586_a(() -> server(mc).flightBank());
            if (settledBank != null && settledBank.isDone() && releaseBank.isDone()) {
                float bank = releaseBank.get();
                float settled = settledBank.get();
                // Both server samples taken after release must report the same bank.
                need(Math.abs(bank) >= 22 && bank == settled,
                        "released D holds the authoritative bank; measured " + bank + " then " + settled);
                // Prints the keyboard-only PASS line and ends the run.
                System.out.printf(Locale.ROOT,
                        "[evmevel][reprolab] flight-keyboard-live PASS one D "
                                + "sample, eight ticks before neutral, %.2f deg; held D "
                                + "and release %.2f deg%n",
                        heldBank, bank);
                return true;
            }
            need(frame < 120, "timed out sampling authoritative bank after D release");
        } else if (stage == 5 && frame >= 9) {
            // Stage 5 waits until yaw has passed the start heading by more than 4 and bank exceeds
            // 10, or until frame 50, then judges the turn.
            if (!(craft.field_70177_z <= turnYaw + 4) && !(craft.flightBank() <= 10) || frame >= 50) {
                KeyBinding.func_74510_a(mc.field_71474_y.field_74366_z.func_151463_i(), false);
                VehiclePose banked = craft.visualPose(1);
                // Half of the hull bounds give the pivot; points one block either side of centre
                // at height 1 act as the wings, and the right one must sit at least 0.2 lower.
                double px = craft.structure.bounds.field_72336_d / 2.0;
                double pz = craft.structure.bounds.field_72334_f / 2.0;
                Vec3d right = banked.world(new Vec3d(px + 1, 1, pz), px, pz);
                Vec3d left = banked.world(new Vec3d(px - 1, 1, pz), px, pz);
                need(craft.field_70177_z > turnYaw + 4
                                && Math.hypot(craft.field_70165_t - turnX, craft.field_70161_v - turnZ) > 2
                                && banked.bank > 10 && right.field_72448_b < left.field_72448_b - .2,
                        "D lowers the right wing while turning forward; client "
                                + flightState(craft) + " server " + mc.func_71401_C()
                                .func_175586_a(() -> flightState(server(mc))).get());
                // Switches the view mode to 1, away from the first-person mode 0, and places the
                // camera 204 degrees off the craft's yaw with pitch 17 for the bank screenshot.
                mc.field_71474_y.field_74320_O = 1;
                mc.field_71439_g.field_70177_z = mc.field_71439_g.field_70126_B = craft.field_70177_z + 204;
                mc.field_71439_g.field_70125_A = mc.field_71439_g.field_70127_C = 17;
                next();
            }
        } else if (stage == 6) {
            // Stage 6 takes the bank screenshot at frame 2, the instrument check at frame 4, and
            // then restages at runway +24 with pitch 14, waiting until bank is within 0.5 and
            // pitch at least 13.
            if (!divePressed) {
                if (frame == 2) shot(mc, output, "shot_vehicle_flight_bank.png");
                if (frame == 4) {
                    VehicleStatusRenderChecks.airborneInstruments(mc, output, craft, SCREEN);
                    mc.func_71401_C().func_152344_a(() -> stagePose(
                            server(mc), runwayY + 24, 14, 0)).get();
                }
                if (frame < 7 || Math.abs(craft.flightBank()) > .5 || craft.flightPitch() < 13) {
                    need(frame < 50, "plane settles into the upright pitch fixture; " + flightState(craft));
                    return false;
                }
                priorPitch = craft.flightPitch();
                // Holds W and resets frame, so the 45-frame dive limit counts from the key press.
                KeyBinding.func_74510_a(mc.field_71474_y.field_74351_w.func_151463_i(), true);
                divePressed = true;
                frame = 0;
            } else if (craft.flightPitch() < priorPitch - 4 || frame >= 45) {
                KeyBinding.func_74510_a(mc.field_71474_y.field_74351_w.func_151463_i(), false);
                need(craft.flightPitch() < priorPitch - 4 && craft.flying(),
                        "W lowers the upright nose; " + flightState(craft));
                ImageIO.write(ScreenShotHelper.func_186719_a(mc.field_71443_c,
                        mc.field_71440_d, mc.func_147110_a()), "png",
                        new File(output, "shot_vehicle_status_maxwell_flight.png"));
                // Restages level at runway +13 and then holds S for the steep-trim climb.
                mc.func_71401_C().func_152344_a(() -> {
                    EntityGroundVehicle actual = server(mc);
                    stagePose(actual, runwayY + 13, 0, 0);
                }).get();
                KeyBinding.func_74510_a(mc.field_71474_y.field_74368_y.func_151463_i(), true);
                next();
            }
        } else if (stage == 7) {
            // Stage 7 waits until pitch reaches 49 degrees before frame 95, with no recovery
            // descent in between.
            if (craft.flightPitch() < 49) {
                need(frame < 95 && craft.flying() && !craft.descendingFromFlight(),
                        "holding S passes the steep trim threshold; pitch="
                                + craft.flightPitch() + " Y=" + craft.field_70163_u);
                return false;
            }
            steepPitch = craft.flightPitch();
            // 204 degrees = 24 degrees off straight behind the craft's heading.
            mc.field_71474_y.field_74320_O = 0;
            mc.field_71439_g.field_70177_z = mc.field_71439_g.field_70126_B = craft.field_70177_z + 204;
            mc.field_71439_g.field_70125_A = mc.field_71439_g.field_70127_C = -16;
            // The seat-derived eye must sit more than 0.75 block from the untilted vanilla eye,
            // and the real camera within 0.16 of it, proving the camera follows the tilted seat.
            Vec3d expected = craft.seatEye(craft.visualPose(1), mc.field_71439_g, 1);
            Vec3d vanilla = mc.field_71439_g.func_174824_e(1);
            Vec3d camera = VehicleCameraRuntimeChecks.camera(mc);
            need(expected.func_72438_d(vanilla) > .75
                            && camera.func_72438_d(expected) < .16,
                    "steep first-person eye follows the tilted seat; camera="
                            + camera + " expected=" + expected + " upright=" + vanilla);
            // Releasing S lets stage 8 watch the trim relax.
            KeyBinding.func_74510_a(mc.field_71474_y.field_74368_y.func_151463_i(), false);
            next();
        } else if (stage == 8) {
            // After 15 frames the pitch must be at least one degree below the peak and still at or
            // above 44.9; a peak of 50 allows 44.9 to 49.
            if (frame == 2) shot(mc, output, "shot_vehicle_flight_steep_cockpit.png");
            if (frame < 15) return false;
            need(craft.flightPitch() <= steepPitch - 1 && craft.flightPitch() >= 44.9,
                    "released pitch trims slowly toward 45; peak=" + steepPitch
                            + " pitch=" + craft.flightPitch());
            // Restages at runway +37 with pitch 3 and holds D for the rolls.
            mc.func_71401_C().func_152344_a(() -> stagePose(
                    server(mc), runwayY + 37, 3, 0)).get();
            KeyBinding.func_74510_a(mc.field_71474_y.field_74366_z.func_151463_i(), true);
            next();
        } else if (stage == 9) {
            if (frame == inversionShot) shot(mc, output, "shot_vehicle_flight_inverted.png");
            VehiclePose pose = craft.visualPose(1);
            // Bank differences are wrapped; going from 170 to -175 gives wrapDegrees(-345) = 15,
            // counted as +15, so passing through ±180 does not break the sum.
            float bank = pose.bank;
            // Accumulate the shortest signed bank change between frames.
            if (frame > 3) rollTravel += MathHelper.func_76142_g(bank - previousBank);
            previousBank = bank;
            // Flight must continue without a recovery descent until rollTravel is done, and within
            // 175 frames.
            need(frame < 175 && craft.flying() && !craft.descendingFromFlight(),
                    "held D completes two uninterrupted rolls; total=" + rollTravel);
            // At frame 9 the cockpit reference is captured: camera look and up directions in
            // craft-local space and the craft yaw, after aiming at the Flight button.
            if (frame == 9) {
                mc.field_71474_y.field_74320_O = 0;
                aim(mc, craft, 3);
                Matrix4f inverse = VehicleCameraRuntimeChecks.inverseCamera(mc);
                cabinLook = localDirection(craft, pose, cameraLook(inverse));
                cabinUp = localDirection(craft, pose, cameraUp(inverse));
                cabinYaw = pose.yaw;
            }
            // From then on, every third frame compares half-tick camera directions with the
            // reference; a dot product above 0.998, about 3.6 degrees, means the mouse view stays
            // fixed to the cabin.
            if (frame > 9 && frame % 3 == 0) {
                VehiclePose half = craft.visualPose(.5f);
                Matrix4f inverse = VehicleCameraRuntimeChecks.inverseCamera(mc, .5f);
                double forward = localDirection(craft, half, cameraLook(inverse))
                        .func_72430_b(cabinLook);
                double up = localDirection(craft, half, cameraUp(inverse))
                        .func_72430_b(cabinUp);
                // Records whether the craft heading drifted by more than 5 degrees during the
                // rolls; stage 9 requires this.
                viewTurned |= Math.abs(MathHelper.func_76142_g(pose.yaw - cabinYaw)) > 5;
                need(forward > .998 && up > .998,
                        "unmoved mouse stays fixed in the changing cockpit frame; look=" + forward
                                + " up=" + up + " bank=" + bank);
            }
            // On the first frame with bank beyond 160 degrees, the hull's top must be at least 1.5
            // blocks below its bottom.
            if (!sawInversion && Math.abs(bank) > 160) {
                double px = craft.structure.bounds.field_72336_d / 2.0;
                double pz = craft.structure.bounds.field_72334_f / 2.0;
                Vec3d hullTop = pose.world(new Vec3d(px, 2, pz), px, pz);
                Vec3d hullBottom = pose.world(new Vec3d(px, 0, pz), px, pz);
                need(hullTop.field_72448_b < hullBottom.field_72448_b - 1.5,
                        "the physical hull is upside down");
                Matrix4f inverse = VehicleCameraRuntimeChecks.inverseCamera(mc);
                // A camera-up world Y below -0.7 means the view is inverted, and its look must
                // match the carried interaction ray with dot product above 0.999.
                need(inverse.m11 < -.7 && cameraLook(inverse).func_72430_b(
                                VehicleInteraction.look(mc.field_71439_g)) > .999,
                        "the first-person camera is inverted and its crosshair matches the carried ray; up="
                                + inverse.m11);
                VehicleInteraction.Target target = VehicleInteraction.pointed(mc.field_71439_g);
                need(target != null && target.craft == craft && target.hit.cell.pos.equals(SCREEN),
                        "inverted pilot can point at the carried Status face without re-aiming");
                sawInversion = true;
                inversionShot = frame + 1;
            }
            // 750 degrees of summed roll is two full rolls plus 30.
            if (rollTravel < 750) return false;
            KeyBinding.func_74510_a(mc.field_71474_y.field_74366_z.func_151463_i(), false);
            need(sawInversion && viewTurned, "two full rolls covered inversion and changing heading");
            next();
        } else if (stage == 10) {
            // Stage 10 samples bank at frame 9 and requires it, at frame 18, to be over 10 degrees
            // and changed by less than 2.
            if (frame == 9) heldBank = craft.flightBank();
            if (frame < 18) return false;
            need(Math.abs(heldBank) > 10
                            && Math.abs(MathHelper.func_76142_g(craft.flightBank() - heldBank)) < 2,
                    "neutral roll control holds the selected bank; held="
                            + heldBank + " current=" + craft.flightBank());
            // Levels to pitch 14 and places the craft at Y 319.7, then holds S so the climb
            // crosses the cruise boundary at 320.
            mc.func_71401_C().func_152344_a(() -> {
                EntityGroundVehicle actual = server(mc);
                stageAttitude(actual, 14, 0);
                actual.func_70107_b(actual.field_70165_t, 319.7, actual.field_70161_v);
            }).get();
            KeyBinding.func_74510_a(mc.field_71474_y.field_74368_y.func_151463_i(), true);
            next();
        } else if (stage == 11) {
            // Stage 11 waits for the client to report cruise above altitude 320, where ground
            // clearance must read infinite.
            if (craft.cruise.active() && !(craft.flightAltitude() <= 320)) {
                need(Double.isInfinite(craft.groundClearance()),
                        "cruise does not query ground clearance");
                mc.func_71401_C().func_152344_a(() -> {
                    EntityGroundVehicle actual = server(mc);
                    VehicleFlightReadout readout = actual.flightReadout();
                    need(actual.cruise.active() && actual.flightAltitude() > 320
                                    && actual.poweredFlight() && readout.fuel > 0,
                            "authoritative crossing happened under powered flight ticks");
                    // Picks a reduced thrust level, two above the smallest fraction of 15 that
                    // lifts the mass; if mass is half the takeoff mass, it is ceil(7.5) + 2 = 10
                    // of 15.
                    int reduced = (int) Math.ceil(readout.effectiveMass
                            / FlightEnvelope.takeoffMass(readout.ratedThrust) * 15) + 2;
                    need(reduced < 15, "real fixture can support lower thrust");
                    // The ceiling at that thrust must be above 256 and at least 22 below the
                    // full-thrust ceiling.
                    limitedCeiling = FlightEnvelope.maximumAltitude(readout.effectiveMass,
                            readout.ratedThrust * reduced / 15.0);
                    need(limitedCeiling > 256
                                    && limitedCeiling + 22 < readout.maximumAltitude(),
                            "positive lower thrust gives a lower cruise ceiling");
                    // Raises the cruise position to 22 above the reduced ceiling, so the craft
                    // must descend to it.
                    moveCruise(actual, 0, limitedCeiling + 22 - actual.flightAltitude(), 0);
                    // The carried drive is switched to an analog thrust setting at the reduced
                    // level.
                    configureAnalog((TileEntityConstructor)
                            actual.view.func_175625_s(DRIVE), true, reduced);
                    limitedX = actual.cruise.x();
                    limitedZ = actual.cruise.z();
                }).get();
                sawDeparture = true;
                next();
            } else if (frame >= 120) {
                String actual = mc.func_71401_C().func_175586_a(
                        () -> flightState(server(mc))).get();
                need(false, "powered S climb crosses the cruise boundary; client "
                        + flightState(craft) + " server " + actual);
            }
        } else if (stage == 12) {
            // Stage 12 requires powered flight without hover or recovery descent for up to 180
            // frames.
            need(frame < 180 && craft.flying() && craft.poweredFlight()
                            && !craft.hover && !craft.descendingFromFlight(),
                    "reduced thrust preserves pilot Flight; altitude="
                            + craft.flightAltitude() + " ceiling=" + limitedCeiling);
            // A valid limited descent has nose-down pitch, speed above 0.85, and more than 10
            // blocks of cruise travel since the limit was applied.
            sawLimitedDescent |= craft.descendingToFlightLimit()
                    && craft.flightPitch() < 0 && craft.driveSpeed > .85
                    && Math.hypot(craft.cruise.x() - limitedX,
                    craft.cruise.z() - limitedZ) > 10;
            // Waits until the descent has been seen and altitude is within 0.25 of the reduced
            // ceiling.
            if (!sawLimitedDescent || craft.flightAltitude() > limitedCeiling + .25) return false;
            KeyBinding.func_74510_a(mc.field_71474_y.field_74368_y.func_151463_i(), false);
            mc.func_71401_C().func_152344_a(() -> {
                EntityGroundVehicle actual = server(mc);
                // Lay stone under the glide path ahead of the runway.
                for (BlockPos pos : BlockPos.func_177980_a(
                        ORIGIN.func_177982_a(-2, -1, -630),
                        ORIGIN.func_177982_a(15, -1, -89)))
                    world(mc).func_180501_a(pos, Blocks.field_150348_b.func_176223_P(), 2);
                // Moves the cruise position over ORIGIN at altitude 259, sets speed 1.5, records
                // glideZ and empties the tank, so the glide starts without fuel.
                moveCruise(actual, ORIGIN.func_177958_n() - actual.cruise.x(),
                        259 - actual.flightAltitude(),
                        ORIGIN.func_177952_p() - actual.cruise.z());
                actual.driveSpeed = 1.5;
                glideZ = actual.cruise.z();
                need(((TileEntityConstructor) actual.view
                        .func_175625_s(DRIVE)).purgeMaxwell(), "empty Maxwell tank during cruise");
            }).get();
            next();
        } else if (stage == 13) {
            sawDescent |= craft.descendingFromFlight();
            // While cruising, distance is read from cruise coordinates, and otherwise from the
            // entity position.
            double routeZ = craft.cruise.active() ? craft.cruise.z() : craft.field_70161_v;
            // Forward glide counts only with nose-down pitch, speed above 0.75, and more than 12
            // blocks toward lower Z from glideZ.
            sawGlideTravel |= craft.descendingFromFlight()
                    && craft.flightPitch() < 0 && craft.driveSpeed > .75
                    && routeZ < glideZ - 12;
            // Below cruise, between altitudes 205 and 217, the craft must still fly and report a
            // finite clearance above 70 at least once.
            if (!craft.cruise.active() && craft.flightAltitude() < 217
                    && craft.flightAltitude() > 205) {
                double clearance = craft.groundClearance();
                sawLongClearance |= Double.isFinite(clearance) && clearance > 70;
                need(craft.flying(), "Maxwell-only recovery continues below cruise toward terrain");
            }
            double aboveRunway = craft.func_174813_aQ().field_72338_b - runwayY;
            // Counts final-approach frames with the box bottom under 3 blocks above the runway,
            // pitch between -6 and -0.5, and movement toward lower Z.
            if (craft.flying() && aboveRunway > 0 && aboveRunway < 3
                    && craft.flightPitch() < -.5 && craft.flightPitch() > -6) {
                if (routeZ < lastLowZ - .1) lowGlideFrames++;
                lastLowZ = routeZ;
            }
            if (craft.flying()) {
                settled = 0;
                return false;
            }
            // Five grounded frames in a row are required before the landing is judged.
            if (++settled < 5) return false;
            // Fuel-out landing must end in vehicle mode 1, level, within 0.15 of runway Y, with
            // empty fuel and the thrust figures shown.
            need(!craft.hover && craft.vehicleMode() == 1 && Math.abs(craft.flightPitch()) < .01
                            && Math.abs(craft.field_70163_u - runwayY) < .15
                            && craft.flightReadout().fuel == 0
                            && craft.flightReadout().ratedThrust == 1
                            && craft.flightReadout().thrust == 0,
                    "power loss returns a level craft to Taxi on the runway; Y="
                            + craft.field_70163_u + " runway=" + runwayY + " pitch="
                            + craft.flightPitch() + " fuel=" + craft.flightReadout().fuel);
            need(lowGlideFrames >= 3,
                    "shallow moving final approach before fuel-out touchdown, frames=" + lowGlideFrames);
            need(sawDeparture && sawDescent && sawLongClearance && sawGlideTravel,
                    "observed powered entry, forward glide and measured clearance beyond 32 blocks");
            // Restores the drive to non-analog, refills only what is missing (a non-positive gap
            // skips the fill), and records the landing position for the wall sortie.
            mc.func_71401_C().func_152344_a(() -> {
                EntityGroundVehicle actual = server(mc);
                TileEntityConstructor engine = (TileEntityConstructor)
                        actual.view.func_175625_s(DRIVE);
                configureAnalog(engine, false, 0);
                int refill = engine.maxwellCapacity() - engine.maxwellFuel();
                need(refill <= 0 || MaxwellRuntimeChecks.inlet(engine, engine.facing())
                                .fill(new FluidStack(MaxwellRuntimeChecks.testFuel(), refill),
                                        true) == refill,
                        "refuel the real carried Maxwell for the impact sortie");
                landingX = actual.field_70165_t;
                landingZ = actual.field_70161_v;
            }).get();
            next();
        } else if (stage == 14 && frame >= 12) {
            // Stage 14 waits for the refuelled snapshot, re-aims from frame 12, and from frame 15
            // also needs the server grounded, seated and aiming at the screen.
            if (craft.flightReadout().fuel == 0) {
                need(frame < 100, "refueled aircraft and runway synchronized");
                return false;
            }
            aim(mc, craft, 3);
            if (frame < 15) return false;
            boolean ready = mc.func_71401_C().func_175586_a(() -> {
                EntityPlayerMP pilot = player(mc);
                VehicleInteraction.Target selected = VehicleInteraction.pointed(pilot);
                return server(mc).field_70122_E && server(mc).func_184179_bs() == pilot
                        && selected != null && selected.hit.cell.pos.equals(SCREEN);
            }).get();
            if (!ready) {
                need(frame < 100, "second departure must synchronize seat, runway and Status aim");
                return false;
            }
            useStatus(mc);
            next();
        } else if (stage == 15) {
            // Stage 15 waits for the second roll to reach 0.5999 within the roll budget, then
            // holds S.
            if (!craft.takeoffRoll() || craft.driveSpeed < .5999) {
                need(frame < rollFrames(craft),
                        "second takeoff uses the real Status button; speed="
                                + craft.driveSpeed + " acceleration=" + craft.takeoffAcceleration());
                return false;
            }
            KeyBinding.func_74510_a(mc.field_71474_y.field_74368_y.func_151463_i(), true);
            next();
        } else if (stage == 16) {
            // Stage 16 waits until flying with pitch at least 6, then releases S.
            if (!craft.flying() || craft.flightPitch() < 6) {
                need(frame < 60, "second sortie airborne");
                return false;
            }
            KeyBinding.func_74510_a(mc.field_71474_y.field_74368_y.func_151463_i(), false);
            // Puts the craft 9 above the runway and 10 blocks toward lower Z from the landing
            // spot, facing yaw 0, with a stone wall 28 blocks past the landing Z; for example,
            // landing Z 95.6 floors to 95, so the wall is at Z 67.
            mc.func_71401_C().func_152344_a(() -> {
                EntityGroundVehicle actual = server(mc);
                actual.field_70177_z = 0;
                actual.func_70107_b(landingX, runwayY + 9, landingZ - 10);
                impactWallZ = MathHelper.func_76128_c(landingZ) - 28;
                for (BlockPos at : BlockPos.func_177980_a(
                        new BlockPos(landingX - 3, runwayY, impactWallZ),
                        new BlockPos(landingX + 20, runwayY + 28, impactWallZ)))
                    world(mc).func_180501_a(at, Blocks.field_150348_b.func_176223_P(), 2);
            }).get();
            KeyBinding.func_74510_a(mc.field_71474_y.field_74366_z.func_151463_i(), true);
            next();
        } else if (stage == 17) {
            // The first recovery descent marks the impact; at that moment the craft must still
            // have fuel and a bank above 8 degrees.
            if (!sawImpact && craft.descendingFromFlight()) {
                sawImpact = true;
                KeyBinding.func_74510_a(mc.field_71474_y.field_74366_z.func_151463_i(), false);
                need(Math.abs(craft.flightBank()) > 8 && craft.flightReadout().fuel > 0,
                        "terrain impact stopped a still-powered, banked aircraft");
                mc.field_71474_y.field_74320_O = 1;
            }
            // While still flying, the settle count restarts, and the craft must be down by frame
            // 200.
            if (craft.flying()) {
                settled = 0;
                need(frame < 200, "banked aircraft breaks contact and reaches the runway; Y="
                        + craft.field_70163_u + " yaw=" + craft.field_70177_z + " bank=" + craft.flightBank());
                return false;
            }
            if (++settled < 5) return false;
            need(sawImpact && craft.vehicleMode() == 1 && Math.abs(craft.field_70163_u - runwayY) < .15
                    && craft.flightBank() == 0 && craft.flightPitch() == 0,
                    "powered wall contact recovers into level Taxi at the runway before the wall");
            // The server box's minimum Z must reach the wall's far face; with the wall at 67 it
            // must be at least 67.999, so the craft is neither inside nor beyond the wall.
            boolean separated = mc.func_71401_C().func_175586_a(() ->
                    server(mc).func_174813_aQ().field_72339_c >= impactWallZ + 1 - .001).get();
            need(separated, "aircraft was never advanced through the wall or left embedded");
            shot(mc, output, "shot_vehicle_flight_terrain_recovery.png");
            mc.field_71474_y.field_74320_O = 0;
            // Builds the hover-capable craft on the server thread; id changes there, so tick waits
            // until the client has the new craft.
            mc.func_71401_C().func_152344_a(() -> spawnHover(mc)).get();
            next();
        } else if (stage == 18 && frame >= 14) {
            need(frame < 120, "hover-capable aircraft receives its seat and fueled snapshot");
            // Stage 18 waits until the new craft shows hover and can fly, then clicks Flight once
            // the server's aim matches.
            if (craft.hover && craft.flightReadout().canFly()) {
                aim(mc, craft, 3);
                if (!alignedServer(mc)) return false;
                useStatus(mc);
                next();
            }
        } else if (stage == 19) {
            need(frame < 120, "real Flight click from Hover builds airspeed; "
                    + flightState(craft));
            // Once flying at speed 1.4 or more, aims at mode 2, records the entry position and
            // speed, and clicks it to hand over to Hover.
            if (craft.flying() && !(craft.driveSpeed < 1.4)) {
                aim(mc, craft, 2);
                if (!alignedServer(mc)) return false;
                hoverEntry = craft.func_174791_d();
                hoverEntrySpeed = craft.driveSpeed;
                useStatus(mc);
                next();
            }
        } else if (stage == 20) {
            need(frame < 80, "Flight approaches Hover at a controlled speed; "
                    + flightState(craft));
            // While still flying, looks for a coast: recovery descent, more than 2 blocks
            // travelled, and a speed at least 0.12 below entry but above the hover cruise speed.
            if (craft.flying()) {
                double travel = craft.func_174791_d().func_178788_d(hoverEntry).func_72433_c();
                sawHoverCoast |= craft.descendingFromFlight() && travel > 2
                        && craft.driveSpeed < hoverEntrySpeed - .12
                        && craft.driveSpeed > craft.hoverCruiseSpeed();
                return false;
            }
            // After flight ends, the server craft must be in hover, not flying, with speed above
            // 0.35 and at most the hover cruise speed, and more than 5 blocks from the entry
            // point.
            boolean carryingSpeed = mc.func_71401_C().func_175586_a(() -> {
                EntityGroundVehicle actual = server(mc);
                return actual.hover && !actual.flying()
                        && actual.driveSpeed > .35
                        && actual.driveSpeed <= actual.hoverCruiseSpeed()
                        && Math.hypot(actual.field_70165_t - hoverEntry.field_72450_a,
                        actual.field_70161_v - hoverEntry.field_72449_c) > 5;
            }).get();
            need(sawHoverCoast && craft.hover && carryingSpeed,
                    "actual Hover click coasts through an intermediate speed and hands forward movement into Hover");
            aim(mc, craft, 3);
            next();
        } else if (stage == 21) {
            need(frame < 120, "seated pilot has Flight target before runway approach");
            // Stage 21 clicks Flight again once the server's aim matches, starting the runway
            // approach.
            aim(mc, craft, 3);
            if (!alignedServer(mc)) return false;
            useStatus(mc);
            next();
        } else if (stage == 22) {
            need(frame < 100, "pilot returns to powered Flight for runway approach");
            // From flight at speed 1 or more, starts the 45-second landing deadline.
            if (craft.flying() && !(craft.driveSpeed < 1)) {
                landingDeadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(45);
                // Build a runway just below the craft and start a shallow powered descent.
                runwayStep = mc.func_71401_C().func_152344_a(() -> {
                    EntityGroundVehicle actual = server(mc);
                    BlockPos here = actual.func_180425_c();
                    // The runway is built 3 below the craft's block, so its top surface is 2 below
                    // that block; this becomes the new runwayY.
                    runwayY = here.func_177956_o() - 2;
                    for (BlockPos p : BlockPos.func_177980_a(
                            here.func_177982_a(-3, -3, -80),
                            here.func_177982_a(15, -3, 8))) {
                        world(mc).func_175726_f(p);
                        world(mc).func_180501_a(p, Blocks.field_192443_dR.func_176223_P(), 2);
                    }
                    stageAttitude(actual, -5, 0);
                    // The listener takes its start speed from the staged craft, so it must be
                    // created after the -5 pitch staging.
                    poweredLanding = new PoweredLanding(actual, runwayY);
                    MinecraftForge.EVENT_BUS.register(poweredLanding);
                });
                next();
            }
        } else if (stage == 23) {
            need(System.nanoTime() < landingDeadline,
                    "powered touchdown over runway: " + flightState(craft));
            // Stage 23 polls the runway future without blocking, and then calls get so any
            // server-side failure surfaces here.
            if (!runwayStep.isDone()) return false;
            runwayStep.get();
            if (!craft.flying()) {
                // Once the client stops flying, the forward key is released and rollout checks
                // begin.
                KeyBinding.func_74510_a(mc.field_71474_y.field_74351_w.func_151463_i(), false);
                next();
            }
        } else if (stage == 24) {
            need(System.nanoTime() < landingDeadline, "client rollout convergence: "
                    + flightState(craft) + " bottom=" + craft.func_174813_aQ().field_72338_b
                    + " runway=" + runwayY);
            // Stage 24 waits until frame 9 and the listener's verdict; a null failure passes, and
            // a non-null one is the message.
            if (frame >= 9 && poweredLanding.done) {
                need(poweredLanding.failure == null, poweredLanding.failure);
                // The client must also have rolled at least 2 blocks past the contact Z toward
                // lower Z, with its box bottom within 0.15 of the runway.
                if (craft.field_70161_v >= poweredLanding.contactZ - 2
                        || Math.abs(craft.func_174813_aQ().field_72338_b - runwayY) >= .15)
                    return false;
                System.out.println("[evmevel][reprolab] maxwell-flight-basic PASS real Status click taxi-roll pilot-takeoff keys physical-bank sustained-roll cabin-locked-camera carried-ray steep-trim powered-throttle-limit forward-glide reentry exact-clearance touchdown terrain-impact hover-coast powered-wheel-touchdown forward-rollout");
                return true;
            }
        }
        return false;
    }

    /**
     * Watches the server craft at the end of each world tick. While flying it keeps the latest
     * speed; on the first grounded tick it checks the contact, and on the seventh it checks the
     * rollout, then unregisters and sets done. done is volatile and written last, so the client
     * thread reading it also sees the earlier field writes.
     */
    public static final class PoweredLanding {

        final EntityGroundVehicle craft;
        final double ground;
        volatile boolean done;
        String failure;
        double contactZ, approachSpeed;
        double startSpeed;
        int rolloutTicks;

        PoweredLanding(EntityGroundVehicle craft, double ground) {
            this.craft = craft;
            this.ground = ground;
            // The start speed is the speed at registration, after the staged -5 pitch.
            approachSpeed = startSpeed = craft.driveSpeed;
        }

        @SubscribeEvent
        public void tick(TickEvent.WorldTickEvent event) {
            // Ignores other worlds and the start phase, so each server tick is handled once.
            if (event.world != craft.field_70170_p || event.phase != TickEvent.Phase.END) return;
            if (craft.flying()) {
                // Keeps overwriting approachSpeed while airborne, so on the first grounded tick it
                // holds the last airborne speed.
                approachSpeed = craft.driveSpeed;
                return;
            }
            double bottom = craft.func_174813_aQ().field_72338_b;
            // The post-increment makes this block run only on the first grounded tick. Contact
            // fails if speed fell below 85 percent of the approach (approach 1.0 means below
            // 0.85), is 0.45 or less, or the craft is not in mode 1, not on the ground, not level,
            // or more than 0.02 off the runway.
            if (rolloutTicks++ == 0) {
                contactZ = craft.field_70161_v;
                if (craft.driveSpeed < approachSpeed * .85 || craft.driveSpeed <= .45
                        || craft.vehicleMode() != 1 || !craft.field_70122_E
                        || craft.flightPitch() != 0 || craft.flightBank() != 0
                        || Math.abs(bottom - ground) > .02)
                    failure = "server contact " + flightState(craft)
                            + " grounded=" + craft.field_70122_E + " bottom="
                            + bottom + " runway=" + ground
                            + " approach=" + approachSpeed;
                // The approach must have slowed by more than 0.1 since registration; a start of
                // 1.2 needs an approach below 1.1.
                if (failure == null && !(approachSpeed < startSpeed - .1))
                    failure = "low approach keeps its speed: started="
                            + startSpeed + " before contact=" + approachSpeed;
                System.out.println("[evmevel] powered runway start=" + startSpeed
                        + " approach=" + approachSpeed + " contact=" + craft.driveSpeed
                        + " bottom=" + bottom + " runway=" + ground);
            }
            // The counter reaches 7 on the seventh grounded tick, six ticks after contact.
            if (rolloutTicks < 7) return;
            // Positive distance means travel toward lower Z; at least 2 blocks, still on the
            // ground and on the runway surface, is required.
            double distance = contactZ - craft.field_70161_v;
            if (failure == null && (distance < 2 || Math.abs(bottom - ground) > .02
                    || !craft.field_70122_E)) failure = "server six-tick rollout distance="
                    + distance + " bottom=" + bottom + " runway=" + ground + " "
                    + flightState(craft);
            System.out.println("[evmevel] powered runway six-tick rollout="
                    + distance + " speed=" + craft.driveSpeed + " bottom=" + bottom);
            // Unregisters before setting done, so no later tick changes the fields after the
            // client reads them.
            MinecraftForge.EVENT_BUS.unregister(this);
            done = true;
        }
    }

    /**
     * Sets the screen's split layout (autopilot above status) and surface 0 to autopilot or
     * status; it is called on both the client and server tiles so both show and hit-test the same
     * layout.
     */
    private static void configureSpeedPanel(EntityGroundVehicle craft,
                                            boolean split, boolean speed) {
        TileEntityAnimatedScreenSelector tile = (TileEntityAnimatedScreenSelector)
                craft.view.func_175625_s(SCREEN);
        tile.frameAppearance.split = split;
        tile.frameAppearance.splitTop = VehicleInstrument.AUTOPILOT.choice;
        tile.frameAppearance.splitBottom = VehicleInstrument.STATUS.choice;
        tile.setSurfaceTexture(0, speed ? VehicleInstrument.AUTOPILOT.choice
                : VehicleInstrument.STATUS.choice);
    }

    /**
     * Works through ten panel actions over many frames. On one frame it configures the panel, aims
     * and clicks; on later frames it waits for the setting to change and checks the new value. It
     * returns true only after the last step restores the status panel.
     */
    private static boolean checkSpeedPanel(Minecraft mc, EntityGroundVehicle craft,
                                           File output) throws Exception {
        int[] actions = {9, 7, 8, 10, 7, 13, 11, 14, 12, 11};
        // The whole panel sequence must finish within 650 frames of stage 4.
        need(frame < 650, "autopilot click step=" + speedStep
                + " selected=" + craft.speedHoldSetting() + " before=" + speedBefore);
        // After the last step, both screen copies go back to the full status panel.
        if (speedStep == actions.length) {
            configureSpeedPanel(craft, false, false);
            mc.func_71401_C().func_152344_a(() -> configureSpeedPanel(
                    server(mc), false, false)).get();
            System.out.println("[evmevel] flight autopilot PASS full and half panel clicks, independent airspeed and compass targets, heading convergence and saved controls");
            return true;
        }
        if (speedClickPending) {
            boolean hdg = SpeedAutopilotPanel.heading(actions[speedStep]);
            int selected = hdg ? craft.headingHoldSetting() : craft.speedHoldSetting();
            // Waits until the click has changed the setting from its value before the click.
            if (selected == speedBefore) return false;
            // Expected speed values: step 0 accepts any value, steps 1 and 4 negate, step 2 lowers
            // by 100, others raise by 100; before 300, step 2 expects 200.
            int expected = speedStep == 0 ? selected : speedStep == 1
                    || speedStep == 4 ? -speedBefore : speedStep == 2
                    ? speedBefore - 100 : speedBefore + 100;
            if (hdg) {
                int action = actions[speedStep];
                // For heading actions, action 13 accepts whatever was set; other actions must
                // match FlightHeadingHold.change from the previous value.
                expected = action == 13 ? selected
                        : FlightHeadingHold.change(speedBefore, action, 0);
                // Wait until the compass heading has converged on the selected target.
                if (action == 14 && Math.abs(AircraftAttitude.wrap(
                        craft.compassHeading() - (selected - 1))) > .5)
                    return false;
                // During heading steps the speed hold must read negative, showing the two settings
                // are independent.
                need(craft.speedHoldSetting() < 0, "heading hold independent of speed hold");
            }
            // Step 0 must also leave the speed setting at -684 or lower.
            need(selected == expected && (speedStep != 0 || selected <= -684),
                    "autopilot speed setting step=" + speedStep + " new="
                            + selected + " old=" + speedBefore);
            if (speedStep == 2) {
                double measured = mc.func_71401_C().func_175586_a(() ->
                        server(mc).driveSpeed * 72).get();
                // Step 2 waits until the server speed times 72 is within 0.15 of the setting
                // divided by 10; a setting of 300 needs 30.0, a drive speed near 0.417.
                if (Math.abs(measured - selected / 10.0) > .15) return false;
                mc.func_71401_C().func_152344_a(() -> {
                    // Saves the server craft to NBT and loads it into a fresh entity; the copy
                    // must keep the speed module and the selected airspeed.
                    EntityGroundVehicle original = server(mc);
                    EntityGroundVehicle copy = new EntityGroundVehicle(world(mc));
                    copy.func_70020_e(original.func_189511_e(new NBTTagCompound()));
                    need(copy.structure != null && copy.structure.speedModule
                                    && copy.speedHoldSetting() == selected,
                            "saved flight keeps the installed speed module and selected airspeed");
                }).get();
                System.out.println("[evmevel] speed autopilot reached "
                        + measured + " kb/h, target " + selected / 10.0 + " kb/h");
            }
            // After action 14, a save and reload must keep the heading and airspeed settings
            // separately.
            if (actions[speedStep] == 14) {
                mc.func_71401_C().func_152344_a(() -> {
                    EntityGroundVehicle original = server(mc);
                    EntityGroundVehicle copy = new EntityGroundVehicle(world(mc));
                    copy.func_70020_e(original.func_189511_e(new NBTTagCompound()));
                    need(copy.headingHoldSetting() == selected
                                    && copy.speedHoldSetting() == original.speedHoldSetting(),
                            "saved aircraft keeps independent heading and airspeed settings");
                }).get();
            }
            speedStep++;
            speedClickPending = false;
            return false;
        }
        int action = actions[speedStep];
        // Steps 0 and 1 use the full panel and steps 2 and up the split panel, so both layouts get
        // clicked.
        boolean split = speedStep >= 2;
        configureSpeedPanel(craft, split, true);
        mc.func_71401_C().func_152344_a(() -> configureSpeedPanel(
                server(mc), split, true)).get();
        aim(mc, craft, action);
        if (!alignedServer(mc)) return false;
        // Steps 1 and 2 also render the panel at height 128 or, when split, 64.
        if (speedStep == 1 || speedStep == 2) {
            VehicleStatusRenderChecks.speedPanel(mc, output, craft, SCREEN,
                    split ? 64 : 128);
        }
        // The value before the click is read from the setting this action changes.
        speedBefore = SpeedAutopilotPanel.heading(action)
                ? craft.headingHoldSetting() : craft.speedHoldSetting();
        useStatus(mc);
        speedClickPending = true;
        return false;
    }

    /**
     * Look direction is the inverse view matrix's Z axis negated, since view space looks down
     * negative Z.
     */
    private static Vec3d cameraLook(Matrix4f inverse) {
        return new Vec3d(-inverse.m20, -inverse.m21, -inverse.m22);
    }

    /**
     * Up direction is the inverse view matrix's Y axis; its Y component is what stage 9 compares
     * against -0.7.
     */
    private static Vec3d cameraUp(Matrix4f inverse) {
        return new Vec3d(inverse.m10, inverse.m11, inverse.m12);
    }

    /**
     * Turns a world direction into craft-local space by mapping the pose origin and the origin
     * plus the direction, subtracting and normalising, which removes translation and leaves only
     * rotation.
     */
    private static Vec3d localDirection(EntityGroundVehicle craft,
                                        VehiclePose pose, Vec3d direction) {
        double px = craft.structure.bounds.field_72336_d / 2.0;
        double pz = craft.structure.bounds.field_72334_f / 2.0;
        Vec3d origin = new Vec3d(pose.x, pose.y, pose.z);
        return pose.local(origin.func_178787_e(direction), px, pz)
                .func_178788_d(pose.local(origin, px, pz))
                .func_72432_b();
    }

    /**
     * Server-side click precondition: empty main hand, and the pilot pointing at SCREEN on the
     * current server craft.
     */
    private static boolean alignedServer(Minecraft mc) throws Exception {
        return mc.func_71401_C().func_175586_a(() -> {
            EntityPlayerMP pilot = player(mc);
            VehicleInteraction.Target target = VehicleInteraction.pointed(pilot);
            return pilot.func_184614_ca().func_190926_b()
                    && target != null && target.craft == server(mc)
                    && target.hit.cell.pos.equals(SCREEN);
        }).get();
    }

    /**
     * Sets the client hit result to a MISS at the pilot's eyes, then calls the private right-click
     * method by reflection, so the normal client click path runs without a vanilla block or entity
     * under the cursor.
     */
    private static void useStatus(Minecraft mc) throws Exception {
        mc.field_71476_x = new RayTraceResult(RayTraceResult.Type.MISS,
                VehicleInteraction.eyes(mc.field_71439_g), EnumFacing.UP, BlockPos.field_177992_a);
        ReflectionHelper.findMethod(Minecraft.class, "rightClickMouse",
                "func_147121_ag").invoke(mc);
    }

    /**
     * Builds a second craft from the grounded craft's cells plus lift blocks and an engine, places
     * it 16 blocks toward lower X, 36 toward higher Z and 31 above the runway, switches hover on
     * before spawning, fuels it if empty, then moves the pilot across.
     */
    private static void spawnHover(Minecraft mc) {
        EntityGroundVehicle grounded = server(mc);
        EntityPlayerMP pilot = player(mc);
        // The cell list is copied, so the grounded structure's own list is not extended.
        List<VehicleStructure.Cell> cells = new ArrayList<>(grounded.structure.cells);
        String[] lift = {"antigravity_plate", "repulsor_array",
                "vertical_hover_thruster", "repulsor_array", "repulsor_array"};
        // Five downward-facing lift blocks in a new column at x 0, y 0, z 0 to 4, beside the hull.
        for (int z = 0; z < lift.length; z++) {
            IBlockState state = Block.func_149684_b("evmevel:" + lift[z])
                    .func_176223_P().func_177226_a((IProperty) BlockPropulsionLight.FACING,
                            EnumFacing.DOWN);
            cells.add(new VehicleStructure.Cell(new BlockPos(0, 0, z), state, null));
        }
        IBlockState thruster = Block.func_149684_b("evmevel:impulse_engine")
                .func_176223_P().func_177226_a((IProperty) BlockPropulsionLight.FACING, EnumFacing.SOUTH);
        // The engine faces south at (0,1,3), above the lift column.
        cells.add(new VehicleStructure.Cell(new BlockPos(0, 1, 3), thruster, null));
        EntityGroundVehicle craft = new EntityGroundVehicle(world(mc));
        craft.install(new VehicleStructure(cells, SEAT, EnumFacing.NORTH, 4));
        craft.func_70107_b(grounded.field_70165_t - 16, runwayY + 31,
                grounded.field_70161_v + 36);
        need(craft.setHover(true) && world(mc).func_72838_d(craft), "spawn the truly equipped Hover aircraft");
        TileEntityConstructor drive = (TileEntityConstructor) craft.view.func_175625_s(DRIVE);
        // The drive copied with the cells may be empty after the fuel-out sortie, so it is
        // refilled to capacity here.
        if (drive.maxwellFuel() == 0) need(MaxwellRuntimeChecks.inlet(drive, drive.facing())
                .fill(new FluidStack(MaxwellRuntimeChecks.testFuel(), drive.maxwellCapacity()),
                        true) == drive.maxwellCapacity(), "fuel the Hover aircraft");
        // The transfer flag is set before the pilot dismounts and the old craft is removed.
        grounded.setTransferInProgress(true);
        pilot.func_184210_p();
        grounded.func_70106_y();
        pilot.field_71135_a.func_147364_a(craft.field_70165_t + 2.5, craft.field_70163_u + 2,
                craft.field_70161_v + 5, 180, 0);
        need(craft.board(pilot), "board the second aircraft");
        // Switching id makes client() and server() follow the new craft from the next frame.
        id = craft.func_110124_au();
    }

    /**
     * Roll budget in frames: 85 plus the frames needed to gain 0.9 speed. Acceleration 0.02 gives
     * 85 + ceil(44.99...) = 130; the 1.0E-4 floor turns zero acceleration into 85 + 9000 and
     * avoids dividing by zero.
     */
    private static int rollFrames(EntityGroundVehicle craft) {
        double acceleration = Math.max(1.0E-4, craft.takeoffAcceleration());
        return 85 + (int) Math.ceil(0.8999999999999999 / acceleration);
    }

    /**
     * Resets attitude, loads a 5 by 5 grid of chunks around the point 5 blocks toward lower Z from
     * ORIGIN (offsets -32 to 32 in 16-block steps), puts the craft there at the given altitude,
     * and moves a seated player with it.
     */
    private static void stagePose(EntityGroundVehicle craft, double altitude,
                                  float pitch, float bank) {
        stageAttitude(craft, pitch, bank);
        WorldServer world = (WorldServer) craft.field_70170_p;
        BlockPos runway = ORIGIN.func_177964_d(5);
        for (int x = -32; x <= 32; x += 16)
            for (int z = -32; z <= 32; z += 16)
                world.func_175726_f(runway.func_177982_a(x, 0, z));
        craft.func_70107_b(ORIGIN.func_177958_n(), altitude,
                ORIGIN.func_177952_p() - 5);
        world.func_72866_a(craft, false);
        if (craft.func_184179_bs() instanceof EntityPlayerMP) {
            EntityPlayerMP pilot = (EntityPlayerMP) craft.func_184179_bs();
            // Repositions the passenger, sends the pilot its own new position and refreshes its
            // chunk tracking, so the client follows the moved seat.
            craft.func_184232_k(pilot);
            pilot.field_71135_a.func_147364_a(pilot.field_70165_t, pilot.field_70163_u,
                    pilot.field_70161_v, pilot.field_70177_z, pilot.field_70125_A);
            pilot.func_71121_q().func_184164_w().func_72685_d(pilot);
        }
    }

    /**
     * Writes the private pitch, bank and roll-rate fields by reflection, and zeroes the roll rate
     * so rotation from earlier input does not carry into the staged pose.
     */
    private static void stageAttitude(EntityGroundVehicle craft, float pitch, float bank) {
        craft.field_70177_z = 0;
        ReflectionHelper.setPrivateValue(EntityGroundVehicle.class, craft, pitch, "flightPitch");
        ReflectionHelper.setPrivateValue(EntityGroundVehicle.class, craft, bank, "flightBank");
        ReflectionHelper.setPrivateValue(EntityGroundVehicle.class, craft, 0f, "flightRollRate");
    }

    /**
     * Calls the cruise's private move by reflection; it must return TRUE, and any reflective
     * failure is rethrown as IllegalStateException with the cause attached.
     */
    private static void moveCruise(EntityGroundVehicle craft, double dx, double dy, double dz) {
        try {
            Object moved = ReflectionHelper.findMethod(
                    VehicleCruise.class, "move", "move", double.class,
                    double.class, double.class).invoke(craft.cruise, dx, dy, dz);
            need(Boolean.TRUE.equals(moved), "fixture travels in the high flight band");
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Vehicle Flight could not position the cruise fixture",
                    failure);
        }
    }

    /**
     * Applies the drive and machine settings to the carried engine, with the analog flag taken
     * from enabled, and then sets the channel level that limits thrust.
     */
    private static void configureAnalog(TileEntityConstructor engine, boolean enabled,
                                        int level) {
        engine.configureDrive(new DriveSettings(true, false, 1, 8));
        engine.configureMachine(new NavigationScreenSettings(
                -1, false, 1, enabled, false), new int[0], false, 127, 0, ChannelList.EMPTY);
        engine.setChannelLevel(level);
    }

    /**
     * Captures the current framebuffer at window size and writes it as a PNG under the output
     * folder.
     */
    private static void shot(Minecraft mc, File output, String name) throws Exception {
        ImageIO.write(ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d,
                mc.func_147110_a()), "png", new File(output, name));
    }

    /**
     * Formats takeoff roll, flight, recovery, pitch, bank, speed and position for failure
     * messages.
     */
    private static String flightState(EntityGroundVehicle craft) {
        return "roll=" + craft.takeoffRoll() + " flight=" + craft.flying()
                + " recovery=" + craft.descendingFromFlight()
                + " pitch=" + craft.flightPitch() + " bank=" + craft.flightBank()
                + " speed=" + craft.driveSpeed + " pos=" + craft.func_174791_d();
    }

    /**
     * Formats readout drive count, fuel, mass and thrust for the stage 0 client and server
     * comparison.
     */
    private static String measurements(VehicleFlightReadout readout) {
        return "drives=" + readout.drives + " fuel=" + readout.fuel
                + " mass=" + readout.mass
                + " thrust=" + readout.thrust;
    }

    /**
     * Advances the stage and resets frame, so the next stage's thresholds count from its own
     * start.
     */
    private static void next() {
        stage++;
        frame = 0;
    }

    /**
     * Throws with the stage and frame appended; failures inside server tasks come back through the
     * awaited future.
     */
    private static void need(boolean yes, String message) {
        if (!yes) throw new IllegalStateException("Vehicle Flight " + message
                + " stage=" + stage + " frame=" + frame);
    }

    private VehicleFlightClientChecks() {}
}
