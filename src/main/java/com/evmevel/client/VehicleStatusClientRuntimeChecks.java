/*
 * Runs a staged client-side check of the vehicle Status screen against the integrated server, plus
 * a separate GL-state check in nativeState. begin builds a parked fixture on the server thread.
 * tick is then called every frame and moves a stage counter forward after a 25-frame wait per
 * stage. In each stage it aims the player's camera at a computed screen button, sends a real
 * click, and asserts the client and server autopilot state, the rendered pixel colors and the mode
 * changes. Midway it turns the fixture into a spawned vehicle carrying a fueled Maxwell drive,
 * repeats the checks from inside the vehicle, then parks it and hands off to
 * VehicleFlightClientChecks at stage 18. Progress between frames lives in static fields, and
 * server work is queued on the server thread and awaited with get().
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockIndustrialLever;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.blocks.RedstoneScreenInteractions;
import com.evmevel.drives.MaxwellRuntimeChecks;
import com.evmevel.items.ModItems;
import com.evmevel.navigation.NavigationScreenSettings;
import com.evmevel.redstone.ChannelList;
import com.evmevel.render.ScreenSurface;
import com.evmevel.screen.VehicleStatusLayout;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityAutopilot;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.tiles.TileEntityConstructorPart;
import com.evmevel.tiles.TileEntityModuleRack;
import com.evmevel.tiles.TileEntityPilotSeat;
import com.evmevel.tiles.TileEntityRedstoneChannel;
import com.evmevel.tiles.TileEntityVehicleController;
import com.evmevel.tiles.TileEntityWaypoint;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleInteraction;
import com.evmevel.vehicle.VehicleLookup;
import com.evmevel.vehicle.VehicleNetwork;
import com.evmevel.vehicle.VehicleSelection;
import com.evmevel.vehicle.VehicleStatus;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleTileData;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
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
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fluids.FluidStack;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

/**
 * Static-only holder: the private constructor at the end prevents instances, and all progress sits
 * in static fields so tick can resume from one frame to the next.
 */
final class VehicleStatusClientRuntimeChecks {
    /**
     * World anchor of the parked fixture. The offsets below are added to it in the world and used
     * unchanged as cell positions inside the vehicle structure, so one offset names the same part
     * in both phases.
     */
    private static final BlockPos BASE = new BlockPos(184, 120, 82);
    private static final BlockPos SCREEN = new BlockPos(0, 1, 0);
    private static final BlockPos CONTROL = new BlockPos(1, 1, 0);
    private static final BlockPos INPUT = new BlockPos(2, 1, 0);
    private static final BlockPos CONSOLE = new BlockPos(3, 1, 0);
    private static final BlockPos ENGINE = new BlockPos(5, 1, 0);
    /**
     * Unlike the offsets above, this is an absolute world position, where startPoweredPark places
     * the wireless lever.
     */
    private static final BlockPos ENGINE_SIGNAL = BASE.func_177982_a(5, 0, -3);
    /**
     * Status button index used by aim. click with a selected value sets it and always resets it to
     * 0, so plain click and aim calls target action 0, the Autopilot strip. The stages use 1 for
     * Block, 2 for Taxi, 3 for Hover, 4 for Next and 5 for Flight.
     */
    private static int action;
    /**
     * UUID of the spawned craft, set by spawn; server and client both resolve the vehicle through
     * it.
     */
    private static UUID id;
    /**
     * Current step of tick; 18 means control has passed to VehicleFlightClientChecks.
     */
    private static int stage;
    /**
     * Ticks spent in the current stage; reset by next and by the stages that wait a second time.
     */
    private static int frame;
    /**
     * Ticks counted across all stages before 18; reaching 950 fails the run.
     */
    private static int total;
    /**
     * Last eye position computed by aim, printed by targetDiagnostic next to the player's actual
     * eye.
     */
    private static Vec3d expectedEye;

    /**
     * Every check fails by throwing, so the first failed assertion stops the run with a prefixed
     * message.
     */
    private static void require(boolean value, String what) {
        if (!value) throw new IllegalStateException("vehicle status client: " + what);
    }

    /**
     * Takes the first player on the integrated server, which assumes a single-player session;
     * get(0) throws if no player is connected.
     */
    private static EntityPlayerMP player(Minecraft mc) {
        return mc.func_71401_C().func_184103_al().func_181057_v().get(0);
    }

    private static WorldServer world(Minecraft mc) {
        return mc.func_71401_C().func_71218_a(0);
    }

    /**
     * Resolves the craft by id in dimension 0 on the server; meaningful only after spawn has set
     * id.
     */
    private static EntityGroundVehicle server(Minecraft mc) {
        return (EntityGroundVehicle) world(mc).func_175733_a(id);
    }

    /**
     * Scans the client world's loaded vehicles for id. It returns null until the client has
     * received the craft, and again after the craft is removed; stages 4 and 17 poll on this.
     */
    private static EntityGroundVehicle client(Minecraft mc) {
        for (EntityGroundVehicle craft : VehicleLookup.loaded(mc.field_71441_e)) {
            if (craft.func_110124_au().equals(id)) return craft;
        }
        return null;
    }

    /**
     * Builds stale GL and buffer state, calls the screen renderer's private bindWhite, and asserts
     * that it restored the real driver state. It prints PASS only if every require holds. The
     * TurntableRenderState resource is closed when the block ends, including on failure.
     */
    static void nativeState(Minecraft mc) throws Exception {
        try (TurntableRenderState ignored = new TurntableRenderState()) {
            // Each pair of calls updates GlStateManager first and then changes the driver
            // directly, so GlStateManager's record and the real active unit and culling state
            // disagree. The buffer offset stands for a translation left on the shared Tessellator
            // buffer by another tile.
            GlStateManager.func_179138_g(OpenGlHelper.field_77478_a);
            GlStateManager.func_179129_p();
            GL11.glEnable(GL11.GL_CULL_FACE);
            GL13.glActiveTexture(OpenGlHelper.field_77476_b);
            BufferBuilder local = Tessellator.func_178181_a().func_178180_c();
            local.func_178969_c(37.0D, 41.0D, 43.0D);
            // bindWhite is private, so it is reached by reflection. The assertions after it check
            // the values read back from GL, not GlStateManager's record.
            Method white = RedstoneScreenRenderer.class.getDeclaredMethod("bindWhite");
            white.setAccessible(true);
            white.invoke(null);
            require(GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE) == OpenGlHelper.field_77478_a,
                    "screen restores the physical atlas texture unit");
            require(!GL11.glIsEnabled(GL11.GL_CULL_FACE), "screen clears a stale driver culling state");
            require(GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D)
                    == mc.func_110434_K().func_110581_b(RenderIdentifierCache.white()).func_110552_b(),
                    "screen binds white after stale native texture state");
            // Writing one vertex at the origin and reading the floats at byte offsets 0, 4 and 8
            // shows whether the 37, 41, 43 offset was still applied; any nonzero coordinate means
            // the translation survived bindWhite.
            local.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181705_e);
            local.func_181662_b(0.0D, 0.0D, 0.0D).func_181675_d();
            local.func_178977_d();
            require(local.func_178966_f().getFloat(0) == 0.0F
                    && local.func_178966_f().getFloat(4) == 0.0F
                    && local.func_178966_f().getFloat(8) == 0.0F,
                    "screen clears another tile's singleton buffer translation");
            local.func_178965_a();
        }
        System.out.println("[evmevel][reprolab] screen-native-state PASS stale-active-unit binding culling local-buffer-offset");
    }

    /**
     * Entry point before the tick loop. Either system property, the keyboard-only switch or the
     * environment variable set to "1" skips the Status stages: stage becomes 18, so every tick
     * forwards to VehicleFlightClientChecks.
     */
    static void begin(Minecraft mc) throws Exception {
        mc.field_71474_y.field_74320_O = 0;
        mc.field_71474_y.field_74319_N = false;
        mc.field_71474_y.field_74345_l = 0;
        if (Boolean.getBoolean("evmevel.segmentedFlightOnly")
                || Boolean.getBoolean("evmevel.reservePanelOnly")
                || VehicleFlightClientChecks.keyboardOnly()
                || "1".equals(System.getenv("VANDOR_LABS_TEST_MAXWELL_FLIGHT_ONLY"))) {
            stage = 18;
            VehicleFlightClientChecks.begin(mc);
            return;
        }
        // Fixture construction runs on the server thread, and get() blocks the client until it
        // finishes, so the first tick already sees the complete world.
        mc.func_71401_C().func_152344_a(() -> {
            WorldServer w = world(mc);
            EntityPlayerMP p = player(mc);
            p.func_184210_p();
            p.func_70095_a(false);
            p.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
            p.field_71075_bZ.field_75101_c = true;
            p.field_71075_bZ.field_75100_b = true;
            p.func_71016_p();
            // Clears the box from BASE+(-4,-1,-4) to BASE+(8,6,7), 13 by 8 by 12 blocks, then
            // refills its bottom layer at y-1 as a flat floor for the craft and the player.
            for (BlockPos at : BlockPos.func_177980_a(BASE.func_177982_a(-4, -1, -4), BASE.func_177982_a(8, 6, 7))) w.func_175698_g(at);
            for (BlockPos at : BlockPos.func_177980_a(BASE.func_177982_a(-4, -1, -4), BASE.func_177982_a(8, -1, 7))) {
                w.func_180501_a(at, Blocks.field_150348_b.func_176223_P(), 2);
            }
            // Waypoint under the CONTROL column at BASE+(1,-1,0). autoDepart is off so it waits
            // for the Next button pressed in stage 14.
            w.func_180501_a(BASE.func_177982_a(1, -1, 0), ModBlocks.WAYPOINT.func_176223_P(), 3);
            ((TileEntityWaypoint) w.func_175625_s(BASE.func_177982_a(1, -1, 0))).autoDepart = false;
            w.func_180501_a(BASE.func_177971_a(SCREEN), ModBlocks.ANIMATED_SCREEN_SELECTOR.func_176223_P(), 3);
            ((TileEntityAnimatedScreenSelector) w.func_175625_s(BASE.func_177971_a(SCREEN))).setSurfaceTexture(0, TileEntityAnimatedScreenSelector.VEHICLE_SURFACE);
            w.func_180501_a(BASE.func_177971_a(INPUT), ModBlocks.VEHICLE_CONTROLLER.func_176223_P(), 3);
            // Looks up the rack by registry name and installs the autopilot module in slot 0 with
            // the simulate flag false; a refused insert aborts the fixture.
            Block rack = Block.func_149684_b("evmevel:module_rack");
            w.func_180501_a(BASE.func_177971_a(CONTROL), rack.func_176223_P(), 3);
            require(((TileEntityModuleRack) w.func_175625_s(BASE.func_177971_a(CONTROL)))
                            .insertModule(0, new ItemStack(ModItems.AUTOPILOT_MODULE), false),
                    "parked Navigation module installed");
            // The player starts centered on BASE's x and half a block above its y, two blocks
            // toward negative z.
            p.func_70634_a(BASE.func_177958_n() + .5D, BASE.func_177956_o() + .5D, BASE.func_177952_p() - 2.0D);
        }).get();
    }

    /**
     * Runs on the server thread from stage 3. It removes the parked screen, rack and controller,
     * rebuilds the fixture as cells in vehicle-local coordinates, spawns one EntityGroundVehicle
     * at BASE and records its id.
     */
    private static void spawn(Minecraft mc) {
        WorldServer w = world(mc);
        w.func_175698_g(BASE.func_177971_a(SCREEN));
        w.func_175698_g(BASE.func_177971_a(CONTROL));
        w.func_175698_g(BASE.func_177971_a(INPUT));
        List<VehicleStructure.Cell> cells = new ArrayList<>();
        // Floor of 5 by 4 cells at local y 0, 20 in all.
        for (int x = 0; x <= 4; x++) for (int z = 0; z <= 3; z++) {
            cells.add(new VehicleStructure.Cell(new BlockPos(x, 0, z), Blocks.field_150348_b.func_176223_P(), null));
        }
        // The cast requires each of these three blocks to create a
        // TileEntityAnimatedScreenSelector. Their NBT is stored in the cell so the vehicle
        // rebuilds the tiles with the vehicle surface; CONSOLE also gets that surface on face 1.
        for (BlockPos pos : Arrays.asList(SCREEN, INPUT, CONSOLE)) {
            Block block = pos.equals(SCREEN) ? ModBlocks.ANIMATED_SCREEN_SELECTOR
                    : (pos.equals(INPUT) ? ModBlocks.PROGRAMMABLE_INPUT : ModBlocks.PROGRAMMABLE_HALF_CONSOLE);
            TileEntityAnimatedScreenSelector tile = (TileEntityAnimatedScreenSelector) block.createTileEntity(w, block.func_176223_P());
            tile.func_174878_a(pos);
            tile.setSurfaceTexture(0, TileEntityAnimatedScreenSelector.VEHICLE_SURFACE);
            if (pos.equals(CONSOLE)) tile.setSurfaceTexture(1, TileEntityAnimatedScreenSelector.VEHICLE_SURFACE);
            cells.add(new VehicleStructure.Cell(pos, block.func_176223_P(), tile.func_189515_b(new NBTTagCompound())));
        }
        // In the vehicle, CONTROL holds a TileEntityAutopilot, not the module rack used while
        // parked.
        TileEntityAutopilot controller = new TileEntityAutopilot();
        controller.func_174878_a(CONTROL);
        cells.add(new VehicleStructure.Cell(CONTROL, ModBlocks.AUTOPILOT.func_176223_P(), controller.func_189515_b(new NBTTagCompound())));
        // Controller at (4,1,0) and pilot seat at (4,1,1), both owned by the player. The seat has
        // taxi mode off, and seatPos is passed to VehicleStructure as well.
        TileEntityVehicleController modes = new TileEntityVehicleController();
        modes.func_174878_a(new BlockPos(4, 1, 0));
        modes.owner = player(mc).func_110124_au();
        cells.add(new VehicleStructure.Cell(modes.func_174877_v(), ModBlocks.VEHICLE_CONTROLLER.func_176223_P(), modes.func_189515_b(new NBTTagCompound())));
        BlockPos seatPos = new BlockPos(4, 1, 1);
        TileEntityPilotSeat seat = new TileEntityPilotSeat();
        seat.func_174878_a(seatPos);
        seat.setTaxiMode(false);
        seat.owner = player(mc).func_110124_au();
        cells.add(new VehicleStructure.Cell(seatPos, ModBlocks.PILOT_SEAT.func_176223_P(), seat.func_189515_b(new NBTTagCompound())));
        // Three support blocks along local z 3 at x 0 to 2, the impulse engine at (4,1,3) and two
        // more repulsor arrays at (2,1,2) and (3,1,2).
        String[] names = {"antigravity_plate", "repulsor_array", "vertical_hover_thruster"};
        for (int i = 0; i < 3; i++) {
            cells.add(new VehicleStructure.Cell(new BlockPos(i, 1, 3),
                    Block.func_149684_b("evmevel:" + names[i]).func_176223_P(), null));
        }
        cells.add(new VehicleStructure.Cell(new BlockPos(4, 1, 3),
                Block.func_149684_b("evmevel:impulse_engine").func_176223_P(), null));
        for (int x = 2; x <= 3; x++) {
            cells.add(new VehicleStructure.Cell(new BlockPos(x, 1, 2),
                    Block.func_149684_b("evmevel:repulsor_array").func_176223_P(), null));
        }
        addEngine(w, cells);
        EntityGroundVehicle craft = new EntityGroundVehicle(w);
        // Structure built from seatPos, NORTH and 1 as given. The world must accept the entity or
        // require fails before id is set.
        craft.install(new VehicleStructure(cells, seatPos, EnumFacing.NORTH, 1));
        craft.func_70107_b(BASE.func_177958_n(), BASE.func_177956_o(), BASE.func_177952_p());
        require(w.func_72838_d(craft), "fixture spawn");
        id = craft.func_110124_au();
    }

    /**
     * Builds a formed Maxwell drive away from the fixture at BASE+(18,3,0) and copies it into the
     * cells, shifted so its source corner lands on ENGINE. With BASE (184,120,82) the source is
     * (202,123,82), so the offset is (-197,-122,-82): the source maps to (5,1,0) and the far
     * corner to (7,3,3).
     */
    private static void addEngine(WorldServer world, List<VehicleStructure.Cell> cells) {
        BlockPos source = BASE.func_177982_a(18, 3, 0);
        BlockPos offset = ENGINE.func_177973_b(source);
        MaxwellRuntimeChecks.assemble(world, source, 3, EnumFacing.NORTH, 0, 0);
        // The footprint runs from source to source+(2,2,3), 3 by 3 by 4 = 36 positions. Each must
        // hold a constructor tile, and its NBT goes through VehicleTileData.translated with the
        // same offset as the cell.
        for (BlockPos at : BlockPos.func_177980_a(source, source.func_177982_a(2, 2, 3))) {
            TileEntity tile = world.func_175625_s(at);
            require(tile instanceof TileEntityConstructor || tile instanceof TileEntityConstructorPart,
                    "formed Maxwell occupies complete carried footprint");
            cells.add(new VehicleStructure.Cell(at.func_177971_a(offset), world.func_180495_p(at),
                    VehicleTileData.translated(tile.func_189515_b(new NBTTagCompound()), offset)));
        }
        // The world copy is removed only after all 36 positions are captured, so a failed require
        // above leaves the built drive in place.
        for (BlockPos at : BlockPos.func_177980_a(source, source.func_177982_a(2, 2, 3))) {
            world.func_175698_g(at);
        }
        // A single floor cell under ENGINE, because the main floor spans only local x 0 to 4.
        cells.add(new VehicleStructure.Cell(ENGINE.func_177977_b(), Blocks.field_150348_b.func_176223_P(), null));
    }

    /**
     * Points the client player, and in two of the three cases the server player, at the current
     * action's button on the screen tile at local. With vehicle true it reads the craft's view and
     * maps through toWorld. Otherwise local is taken as an offset from BASE in the world.
     */
    private static void aim(Minecraft mc, BlockPos local, boolean vehicle) throws Exception {
        EntityGroundVehicle craft = vehicle ? client(mc) : null;
        TileEntityAnimatedScreenSelector tile = vehicle
                ? (TileEntityAnimatedScreenSelector) craft.view.func_175625_s(local)
                : (TileEntityAnimatedScreenSelector) mc.field_71441_e.func_175625_s(BASE.func_177971_a(local));
        IBlockState state = vehicle ? craft.view.func_180495_p(local) : mc.field_71441_e.func_180495_p(BASE.func_177971_a(local));
        ScreenSurface.Quad quad = RedstoneScreenInteractions.surface(state, tile, 0);
        int height = RedstoneScreenInteractions.displayHeight(state.func_177230_c(), 0);
        // A split panel halves the quad, using the half chosen by false, and halves the height, so
        // the layout rows are computed for that half.
        if (tile.hasSplitVehiclePanel(0)) {
            quad = ScreenSurface.half(quad, false);
            height /= 2;
        }
        VehicleStatusLayout layout = VehicleStatusLayout.forHeight(height);
        // Mode buttons are indexed from 0: actions 1 to 3 map to 0 to 2, and action 5 maps to 3.
        // Action 0 uses the Autopilot strip and action 4 uses the footer instead.
        int mode = action == 5 ? 3 : action - 1;
        // u is a fraction across a 128-wide layout: action 0 gives 85/128 ≈ 0.664, action 4 gives
        // 25/128 ≈ 0.195. v is the row center, later divided by the display height.
        double u = (action == 0 ? 85 : (action == 4 ? 25 : layout.centerX(mode))) / 128.0D;
        double v = action == 0 ? (layout.autopilotTop + layout.autopilotBottom) / 2.0D
                : (action == 4 ? (layout.footerTop + layout.footerBottom) / 2.0D : layout.centerY(mode));
        v /= height;
        // The point starts at the quad's top-right corner, moves toward top-left by u and toward
        // bottom-right by v, and is then divided by 16 to convert the quad's sixteenths into block
        // units.
        Vec3d point = new Vec3d((quad.topRight.x + ((quad.topLeft.x - quad.topRight.x) * u)) / 16.0D,
                (quad.topRight.y + ((quad.bottomRight.y - quad.topRight.y) * v)) / 16.0D,
                (quad.topRight.z + ((quad.bottomRight.z - quad.topRight.z) * v)) / 16.0D);
        Vec3d normal = new Vec3d(quad.nx, quad.ny, quad.nz);
        // The eye starts three blocks out along the normal and 1.8 up. end lies past the point by
        // a tenth of that offset, so the segment crosses the surface. With normal (0,0,-1), start
        // is point+(0,1.8,-3) and end is point+(0,-0.18,0.3).
        Vec3d start = point.func_178787_e(normal.func_186678_a(3.0D)).func_72441_c(0.0D, 1.8D, 0.0D);
        Vec3d end = point.func_178788_d(start.func_178788_d(point).func_186678_a(0.1D));
        // Checks that the computed ray hits exactly this action before any player is moved.
        require(RedstoneScreenInteractions.statusAction(state, tile, 0, start, end) == action,
                "normal ray intersects selected status button");
        Vec3d eye = vehicle ? craft.toWorld(start.func_178787_e(new Vec3d(local)))
                : start.func_178787_e(new Vec3d(BASE.func_177971_a(local)));
        Vec3d at = vehicle ? craft.toWorld(end.func_178787_e(new Vec3d(local)))
                : end.func_178787_e(new Vec3d(BASE.func_177971_a(local)));
        Vec3d delta = at.func_178788_d(eye);
        // For delta (0,-1.98,3.3), yaw is atan2(0,3.3) = 0 and pitch is -atan2(-1.98,3.3) ≈ 31
        // degrees, looking down.
        float yaw = (float) Math.toDegrees(Math.atan2(-delta.field_72450_a, delta.field_72449_c));
        float pitch = (float) -Math.toDegrees(Math.atan2(delta.field_72448_b,
                Math.hypot(delta.field_72450_a, delta.field_72449_c)));
        expectedEye = eye;
        // For a non-screen target, the server player is moved through its network handler and its
        // body box, shrunk by 0.01, must collide with nothing. For the parked screen, the server
        // player is only repositioned and must locate the Status controllers. For the vehicle
        // screen, the server player is left alone.
        if (!local.equals(SCREEN)) {
            mc.func_71401_C().func_152344_a(() -> {
                EntityPlayerMP p = player(mc);
                p.func_184210_p();
                p.func_70095_a(false);
                p.field_71075_bZ.field_75101_c = true;
                p.field_71075_bZ.field_75100_b = true;
                p.func_71016_p();
                p.field_70179_y = 0.0D;
                p.field_70181_x = 0.0D;
                p.field_70159_w = 0.0D;
                // The position passed is the feet: the eye's y minus the eye height.
                p.field_71135_a.func_147364_a(eye.field_72450_a, eye.field_72448_b - p.func_70047_e(), eye.field_72449_c, yaw, pitch);
                require(world(mc).func_184144_a(p, p.func_174813_aQ().func_186662_g(-.01D)).isEmpty(),
                        "screen camera body is clear of terrain and hull at " + eye);
            }).get();
        } else if (!vehicle) {
            mc.func_71401_C().func_152344_a(() -> {
                EntityPlayerMP p = player(mc);
                p.func_70080_a(eye.field_72450_a, eye.field_72448_b - p.func_70047_e(), eye.field_72449_c, yaw, pitch);
                require(VehicleStatus.hasController(world(mc), BASE.func_177971_a(SCREEN))
                                && VehicleStatus.find(world(mc), BASE.func_177971_a(SCREEN)) != null,
                        "server locates parked Status controllers");
            }).get();
        }
        // The client player is set the same way, with the other stored yaw values set to the same
        // angle. A position-rotation packet then keeps the server's view of the player in step.
        mc.field_71439_g.func_70095_a(false);
        mc.field_71439_g.field_71075_bZ.field_75101_c = true;
        mc.field_71439_g.field_71075_bZ.field_75100_b = true;
        mc.field_71439_g.field_70179_y = mc.field_71439_g.field_70181_x = mc.field_71439_g.field_70159_w = 0.0D;
        mc.field_71439_g.func_70080_a(eye.field_72450_a, eye.field_72448_b - mc.field_71439_g.func_70047_e(), eye.field_72449_c, yaw, pitch);
        mc.field_71439_g.field_70758_at = mc.field_71439_g.field_70759_as = mc.field_71439_g.field_70126_B = yaw;
        mc.field_71439_g.field_70127_C = pitch;
        mc.field_71439_g.field_71174_a.func_147297_a(new CPacketPlayer.PositionRotation(mc.field_71439_g.field_70165_t,
                mc.field_71439_g.field_70163_u, mc.field_71439_g.field_70161_v, yaw, pitch, false));
        System.out.println("[evmevel][reprolab] status-camera local=" + local + " expected-eye=" + eye
                + " yaw=" + yaw + " pitch=" + pitch + " normal=" + normal);
    }

    /**
     * Builds the suffix for failure messages in stages 10 and 11, comparing the aimed eye with the
     * eye the client actually renders from.
     */
    private static String targetDiagnostic(Minecraft mc, VehicleInteraction.Target target) {
        return " expected-eye=" + expectedEye
                + " actual-eye=" + mc.field_71439_g.func_174824_e(1.0F)
                + " target=" + (target == null ? "none" : target.hit.cell.pos + "/" + target.hit.action)
                + " yaw=" + mc.field_71439_g.field_70177_z
                + " pitch=" + mc.field_71439_g.field_70125_A;
    }

    /**
     * Selects a button for one click. The finally block returns action to 0 even when the click
     * throws, so later aims do not reuse the selection.
     */
    private static void click(Minecraft mc, boolean vehicle, int selected) throws Exception {
        action = selected;
        try {
            click(mc, vehicle);
        } finally {
            action = 0;
        }
    }

    /**
     * Aims at the current action and sends a real click. In the vehicle,
     * VehicleInteraction.pointed must already report the screen cell. The hit result is then
     * replaced by a MISS at the eye so the reflective right-click sees no world block. Parked, the
     * controller's block-click method is called on the screen's north face at the hit point x+0.5,
     * y+0.8.
     */
    private static void click(Minecraft mc, boolean vehicle) throws Exception {
        aim(mc, SCREEN, vehicle);
        if (vehicle) {
            VehicleInteraction.Target target = VehicleInteraction.pointed(mc.field_71439_g);
            require(target != null && target.hit.action == VehicleSelection.Action.SCREEN
                    && target.hit.cell.pos.equals(SCREEN), "captured status screen selected");
            mc.field_71476_x = new RayTraceResult(RayTraceResult.Type.MISS,
                    mc.field_71439_g.func_174824_e(1.0F), EnumFacing.UP, BlockPos.field_177992_a);
            ReflectionHelper.findMethod(Minecraft.class, "rightClickMouse", "func_147121_ag").invoke(mc);
        } else {
            mc.field_71442_b.func_187099_a(mc.field_71439_g, mc.field_71441_e, BASE.func_177971_a(SCREEN), EnumFacing.NORTH,
                    new Vec3d(BASE.func_177971_a(SCREEN)).func_72441_c(.5D, .8D, 0.0D), EnumHand.MAIN_HAND);
        }
    }

    /**
     * Compares the autopilot state on the client first, then on the server thread. The vehicle
     * case reads the craft's autopilot controller; the parked case reads the tile at BASE+CONTROL.
     */
    private static void state(Minecraft mc, boolean on, boolean vehicle) throws Exception {
        TileEntityAutopilot tile = vehicle ? client(mc).autopilot.controller()
                : (TileEntityAutopilot) mc.field_71441_e.func_175625_s(BASE.func_177971_a(CONTROL));
        require(tile != null && tile.enabled() == on, "client autopilot label state " + on);
        mc.func_71401_C().func_152344_a(() -> {
            TileEntityAutopilot actual = vehicle ? server(mc).autopilot.controller()
                    : (TileEntityAutopilot) world(mc).func_175625_s(BASE.func_177971_a(CONTROL));
            require(actual.enabled() == on, "server click round trip " + on);
        }).get();
    }

    /**
     * Saves the frame as shot_vehicle_status_<name>.png. With a shader pack set, exact colors are
     * not compared and the shot goes to shaderIndicator. Otherwise at least 25 pixels must match
     * the mode background, and names ending in _on or _off also need 10 pixels of that state's
     * indicator color.
     */
    private static void shot(Minecraft mc, File output, String name, int background) throws Exception {
        BufferedImage image = ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d, mc.func_147110_a());
        ImageIO.write(image, "png", new File(output, "shot_vehicle_status_" + name + ".png"));
        String shaderpack = System.getenv("VANDOR_LABS_TEST_SHADERPACK");
        if (shaderpack != null && !shaderpack.isEmpty()) {
            shaderIndicator(image, name);
            return;
        }
        int pixels = 0;
        int indicator = 0;
        // -1 marks names without a suffix. Both indicator colors are non-negative, so button >= 0
        // separates the two cases.
        int button = name.endsWith("_on") ? 0x37D8AD : (name.endsWith("_off") ? 0x495C69 : -1);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int c = image.getRGB(x, y);
                if (near(c, background)) pixels++;
                if (button >= 0 && near(c, button)) indicator++;
            }
        }
        require(pixels >= 25, "rendered " + name + " mode background pixels=" + pixels);
        if (button >= 0) {
            require(indicator >= 10, "rendered " + name + " autopilot indicator pixels=" + indicator);
        }
    }

    /**
     * Pixel counts from _off shots, keyed by the name without its suffix, read later by the
     * matching _on shot.
     */
    private static final Map<String, Integer> shaderOff = new HashMap<>();
    /**
     * One-shot flags: disabledClick and parkedDisabledClick let stages 5 and 1 do their
     * disabled-button click on the first pass and the verification on the second.
     */
    private static boolean disabledClick;
    private static boolean parkedDisabledClick;
    /**
     * Lets stage 8 re-aim once at the hovering craft before shooting.
     */
    private static boolean hoverShotReady;
    /**
     * Progress of the stage 16 power cycle, from 0 to 2.
     */
    private static int parkPowerPhase;

    // Shaders alter exact colors, so compare greenish pixel counts near the screen center between off and on shots.
    private static void shaderIndicator(BufferedImage image, String name) {
        // Samples a 90 by 48 window at the image center; on a 1920 by 1080 image that covers x 915
        // to 1004 and y 516 to 563.
        int x0 = image.getWidth() / 2;
        int y0 = image.getHeight() / 2;
        int hits = 0;
        for (int y = y0 - 24; y < y0 + 24; y++) {
            for (int x = x0 - 45; x < x0 + 45; x++) {
                int color = image.getRGB(x, y);
                int r = color >> 16 & 255;
                int g = color >> 8 & 255;
                int b = color & 255;
                // A pixel counts when green is at least 90, green exceeds red by 35 and blue
                // exceeds red by 15; (40,140,80) counts.
                if (g >= 90 && g - r >= 35 && b - r >= 15) hits++;
            }
        }
        // "hover_off" is stored under "hover" and "hover_on" reads it back. A missing off shot
        // yields -1 and fails, and the on shot needs at least 10 more pixels.
        if (name.endsWith("_off")) shaderOff.put(name.substring(0, name.length() - 4), hits);
        if (name.endsWith("_on")) {
            int before = shaderOff.getOrDefault(name.substring(0, name.length() - 3), -1);
            require(before >= 0 && hits >= before + 10,
                    "shader Autopilot indicator lights up in " + name + " before=" + before + " after=" + hits);
            System.out.println("[evmevel][reprolab] shader status " + name
                    + " colored pixels " + before + " -> " + hits);
        }
    }

    /**
     * Compares the three low color bytes with a tolerance of 4 each, ignoring alpha. 0x102030
     * matches 0x142434, while 0x152030 does not.
     */
    private static boolean near(int a, int b) {
        return Math.abs((a >> 16 & 255) - (b >> 16 & 255)) <= 4
                && Math.abs((a >> 8 & 255) - (b >> 8 & 255)) <= 4
                && Math.abs((a & 255) - (b & 255)) <= 4;
    }

    /**
     * Moves to the following stage and restarts its 25-frame wait.
     */
    private static void next() {
        stage++;
        frame = 0;
    }

    /**
     * Called once per client frame. It returns false while the Status stages run; from stage 18 on
     * it returns whatever VehicleFlightClientChecks.tick returns. A stage body runs once frame
     * reaches 25, and a stage that resets frame to 0 waits another 25 frames before its next pass.
     */
    static boolean tick(Minecraft mc, File output) throws Exception {
        if (stage == 18) return VehicleFlightClientChecks.tick(mc, output);
        // Counts every tick before stage 18, waiting ones included; the 950th throws, naming the
        // current stage.
        require(++total < 950, "timeout stage=" + stage);
        // Each stage waits a number of frames so client and server state can settle.
        if (++frame < 25) return false;
        // Waits until the client has received the parked screen tile, then aims at the Autopilot
        // strip.
        if (stage == 0) {
            if (!(mc.field_71441_e.func_175625_s(BASE.func_177971_a(SCREEN))
                    instanceof TileEntityAnimatedScreenSelector)) return false;
            aim(mc, SCREEN, false);
            next();
        } else if (stage == 1) {
            // First pass: the Taxi bit must be clear. It shoots the disabled state and clicks Taxi
            // (action 2) anyway, then waits another 25 frames.
            if (!parkedDisabledClick) {
                require((VehicleStatus.availableModes(mc.field_71441_e, BASE.func_177971_a(SCREEN),
                        mc.field_71439_g) & 2) == 0,
                        "parked hull has no valid Taxi supports");
                shot(mc, output, "block_off", 0x362B19);
                click(mc, false, 2);
                parkedDisabledClick = true;
                frame = 0;
                return false;
            }
            // Second pass: the disabled click must not have started converting the blocks; then
            // the Autopilot strip is clicked.
            mc.func_71401_C().func_152344_a(() -> {
                TileEntityVehicleController root = (TileEntityVehicleController) world(mc)
                        .func_175625_s(BASE.func_177971_a(INPUT));
                require(root != null && !root.converting, "real click on disabled Taxi leaves blocks stationary");
            }).get();
            click(mc, false);
            next();
        } else if (stage == 2) {
            // Autopilot must now be on; it shoots that state and clicks again to turn it off.
            state(mc, true, false);
            shot(mc, output, "block_on", 0x362B19);
            click(mc, false);
            next();
        } else if (stage == 3) {
            state(mc, false, false);
            // After confirming autopilot off, the parked fixture is replaced by the vehicle on the
            // server thread.
            mc.func_71401_C().func_152344_a(() -> spawn(mc)).get();
            next();
        } else if (stage == 4) {
            // Polls until the client has the craft and its structure, then aims from outside the
            // vehicle at its screen.
            if (client(mc) == null || client(mc).structure == null) return false;
            aim(mc, SCREEN, true);
            next();
        } else if (stage == 5) {
            // Same disabled-button pattern as stage 1, with Flight (action 5) on the craft without
            // a Maxwell drive; the server craft must then be neither flying nor in a takeoff roll.
            if (!disabledClick) {
                require((VehicleStatus.availableModes(client(mc).view, SCREEN, mc.field_71439_g)
                                & 8) == 0,
                        "flight is disabled on the Maxwell-free craft");
                shot(mc, output, "taxi_off", 0x153A29);
                click(mc, true, 5);
                disabledClick = true;
                frame = 0;
                return false;
            }
            mc.func_71401_C().func_152344_a(() -> {
                require(!server(mc).flying() && !server(mc).takeoffRoll(),
                        "real click on disabled Flight keeps Taxi");
            }).get();
            click(mc, true);
            next();
        } else if (stage == 6) {
            // Autopilot toggled on in Taxi is verified and shot, then toggled off.
            state(mc, true, true);
            shot(mc, output, "taxi_on", 0x153A29);
            click(mc, true);
            next();
        } else if (stage == 7) {
            state(mc, false, true);
            // Before the Hover click (action 3), hoverTarget is set to the craft's current y and
            // the waypoint's stopMode to 2.
            mc.func_71401_C().func_152344_a(() -> {
                EntityGroundVehicle craft = server(mc);
                craft.hoverTarget = craft.field_70163_u;
                ((TileEntityWaypoint) world(mc).func_175625_s(BASE.func_177982_a(1, -1, 0))).stopMode = 2;
            }).get();
            click(mc, true, 3);
            next();
        } else if (stage == 8) {
            // Hover must have reached the client. The first pass re-aims at the screen and waits,
            // so the shot is taken from the new camera.
            require(client(mc).hover, "Hover mode reached client renderer");
            if (!hoverShotReady) {
                aim(mc, SCREEN, true);
                hoverShotReady = true;
                frame = 0;
                return false;
            }
            shot(mc, output, "hover_off", 0x152D48);
            click(mc, true);
            next();
        } else if (stage == 9) {
            state(mc, true, true);
            shot(mc, output, "hover_on", 0x152D48);
            // Aims at INPUT so stage 10 can check that this cell is the target seen from the real
            // camera.
            aim(mc, INPUT, true);
            next();
        } else if (stage == 10) {
            VehicleInteraction.Target target = VehicleInteraction.pointed(mc.field_71439_g);
            require(target != null && target.hit.cell.pos.equals(INPUT),
                    "half input remains in actual camera view" + targetDiagnostic(mc, target));
            shot(mc, output, "half_input", 0x152D48);
            // Aims at CONSOLE for the same check in stage 11.
            aim(mc, CONSOLE, true);
            next();
        } else if (stage == 11) {
            VehicleInteraction.Target target = VehicleInteraction.pointed(mc.field_71439_g);
            require(target != null && target.hit.cell.pos.equals(CONSOLE),
                    "half console remains in actual camera view" + targetDiagnostic(mc, target));
            shot(mc, output, "half_console", 0x152D48);
            // Action 0 toggles the autopilot off, and stage 12 confirms it.
            click(mc, true, 0);
            next();
        } else if (stage == 12) {
            state(mc, false, true);
            // Clicks Taxi (action 2); stage 13 requires that hover has cleared on the client.
            click(mc, true, 2);
            next();
        } else if (stage == 13) {
            require(!client(mc).hover, "Taxi screen button synchronized");
            mc.func_71401_C().func_152344_a(() -> {
                TileEntityWaypoint wp = (TileEntityWaypoint) world(mc).func_175625_s(BASE.func_177982_a(1, -1, 0));
                // Sets stopMode to 1 and places three blocks at BASE+(1,-1,-1) to BASE+(1,-1,-3)
                // beside the waypoint, then turns the autopilot on.
                wp.stopMode = 1;
                for (int z = -1; z >= -3; z--) {
                    world(mc).func_180501_a(BASE.func_177982_a(1, -1, z),
                            Blocks.field_192443_dR.func_176223_P(), 3);
                }
            }).get();
            click(mc, true, 0);
            next();
        } else if (stage == 14) {
            state(mc, true, true);
            // The server status must read exactly "Parked at waypoint" before Next (action 4) is
            // pressed.
            mc.func_71401_C().func_152344_a(() -> require(server(mc).autopilot.controller().status.equals("Parked at waypoint"),
                    "waiting before Next pulse")).get();
            click(mc, true, 4);
            next();
        } else if (stage == 15) {
            mc.func_71401_C().func_152344_a(() -> {
                // Next must have moved the server craft toward negative z, at least 0.1 past BASE.
                // The craft is then stopped, turned to yaw 0 and put back at BASE before the
                // powered park setup. VehicleNetwork.state is called after all these changes.
                require(server(mc).field_70161_v < BASE.func_177952_p() - .1D,
                        "Next button leaves manual waypoint: " + server(mc).autopilot.controller().status
                                + " pos=" + server(mc).field_70161_v + " route=" + server(mc).autopilot.write());
                EntityGroundVehicle craft = server(mc);
                craft.autopilot.controller().setEnabled(false);
                craft.stopForParking();
                craft.field_70177_z = 0.0F;
                craft.func_70107_b(BASE.func_177958_n(), BASE.func_177956_o(), BASE.func_177952_p());
                startPoweredPark(craft);
                VehicleNetwork.state(craft);
            }).get();
            next();
        } else if (stage == 16) {
            // Waits until the client sees the split panel set by startPoweredPark.
            TileEntityAnimatedScreenSelector split = (TileEntityAnimatedScreenSelector)
                    client(mc).view.func_175625_s(SCREEN);
            TileEntityConstructor drive = (TileEntityConstructor)
                    client(mc).view.func_175625_s(ENGINE);
            // frame is not reset in the phases below, so each later tick re-enters until a phase
            // advances; total bounds the wait.
            if (!split.hasSplitVehiclePanel(0)) return false;
            // Phase 0: once the client drive shows level 15, the lever's local state is switched
            // off.
            if (parkPowerPhase == 0 && drive.maxwellActiveLevel() == 15) {
                mc.func_71401_C().func_152344_a(() -> engineSignal(world(mc)).setLocalOn(false)).get();
                parkPowerPhase = 1;
                return false;
            }
            // Phase 1: once the client drive shows level 0, the server drive must still hold fuel
            // with both levels at 0; then the lever is switched back on.
            if (parkPowerPhase == 1 && drive.maxwellActiveLevel() == 0) {
                mc.func_71401_C().func_152344_a(() -> {
                    TileEntityConstructor installed = (TileEntityConstructor)
                            server(mc).view.func_175625_s(ENGINE);
                    require(installed.maxwellFuel() > 0 && installed.maxwellActiveLevel() == 0
                                    && installed.maxwellThrustLevel(false) == 0,
                            "wireless off reaches both carried server and client drive levels");
                    engineSignal(world(mc)).setLocalOn(true);
                }).get();
                parkPowerPhase = 2;
                return false;
            }
            // Phase 2: with level 15 back, it shoots the split screen and clicks Block (action 1).
            if (parkPowerPhase == 2 && drive.maxwellActiveLevel() == 15) {
                shot(mc, output, "split_halves", 0x153A29);
                click(mc, true, 1);
                next();
            }
        } else if (stage == 17) {
            // Waits until the client no longer has the craft.
            if (client(mc) != null) return false;
            mc.func_71401_C().func_152344_a(() -> {
                require(world(mc).func_175625_s(BASE.func_177971_a(SCREEN)) instanceof TileEntityAnimatedScreenSelector,
                        "Block screen button restores tiles");
                TileEntityConstructor drive = (TileEntityConstructor) world(mc)
                        .func_175625_s(BASE.func_177971_a(ENGINE));
                // The world drive at BASE+ENGINE must be formed, fueled and at level 15, showing
                // the Park click restored it powered.
                require(drive.formed() && drive.maxwellFuel() > 0
                                && drive.maxwellActiveLevel() == 15,
                        "real Park click restores the entire powered drive and its fuel");
                // Clears the same box begin built before handing off to the flight checks.
                for (BlockPos at : BlockPos.func_177980_a(BASE.func_177982_a(-4, -1, -4), BASE.func_177982_a(8, 6, 7))) {
                    world(mc).func_175698_g(at);
                }
            }).get();
            stage = 18;
            System.out.println("[evmevel][reprolab] vehicle-status-client PASS Block-Taxi-Hover distinct-rendered-backgrounds real-screen-toggles mode-buttons next-waypoint client-server-sync half-input half-console powered-Maxwell Park from split Status");
            VehicleFlightClientChecks.begin(mc);
        }
        return false;
    }

    /**
     * Runs on the server thread in stage 15. It wires a lever to the carried drive, fuels the
     * drive, and splits the screen so stage 16 can cycle power and park from the split Status
     * view.
     */
    private static void startPoweredPark(EntityGroundVehicle craft) {
        WorldServer world = (WorldServer) craft.field_70170_p;
        // A support block first, then the lever on top of it with FLOOR set.
        world.func_180501_a(ENGINE_SIGNAL.func_177977_b(), Blocks.field_150348_b.func_176223_P(), 3);
        Block lever = Block.func_149684_b("evmevel:small_power_lever");
        world.func_180501_a(ENGINE_SIGNAL, lever.func_176223_P().func_177226_a(
                BlockIndustrialLever.FLOOR, true), 3);
        TileEntityRedstoneChannel signal = engineSignal(world);
        // The lever and the drive both get channel 531; stage 16 toggles the lever's local state
        // to drive the carried engine's levels.
        signal.setRedstoneChannel(531);
        signal.setLocalOn(true);
        TileEntityConstructor drive = (TileEntityConstructor) craft.view.func_175625_s(ENGINE);
        // Adds 200 units of test fuel through the north inlet; the fill must accept all 200.
        require(MaxwellRuntimeChecks.inlet(drive, EnumFacing.NORTH).fill(
                        new FluidStack(MaxwellRuntimeChecks.testFuel(), 200), true) == 200,
                "fuel captured drive for parking check");
        drive.configureMachine(new NavigationScreenSettings(-1, false, 1, true, false),
                new int[0], false, 127, 0, ChannelList.of(531));
        // After reconfiguration, the drive is reported to the craft's signal table as a changed
        // transmitter.
        craft.signals.transmitterChanged(drive);
        TileEntityAnimatedScreenSelector screen = (TileEntityAnimatedScreenSelector)
                craft.view.func_175625_s(SCREEN);
        // Both split halves use the vehicle surface; stage 16 polls hasSplitVehiclePanel on the
        // client for this change.
        screen.frameAppearance.split = true;
        screen.frameAppearance.splitTop = screen.frameAppearance.splitBottom
                = TileEntityAnimatedScreenSelector.VEHICLE_SURFACE;
        screen.func_70296_d();
    }

    /**
     * Casts whatever tile is at ENGINE_SIGNAL; this is null if no tile is there.
     */
    private static TileEntityRedstoneChannel engineSignal(WorldServer world) {
        return (TileEntityRedstoneChannel) world.func_175625_s(ENGINE_SIGNAL);
    }

    private VehicleStatusClientRuntimeChecks() {}
}
