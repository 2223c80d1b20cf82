/*
 * Runs a client-side, tick-by-tick scenario on the integrated server that checks the Navigation
 * map on glass panes. It builds two glass panes and a powered observer, selects Navigation, takes
 * screenshots, inspects the map texture and clicks a zoom button. It repeats this for four scenes:
 * regular and Wide / Half Height panes, first parked and then carried on an assembled craft. The
 * caller invokes tick each client tick until it returns true. Server-side work is queued through
 * enqueue, and tick waits on the returned future before acting again. All progress lives in static
 * fields (stage, scene, ticks, eye, target, serverCraft, origin), and the power handler feeds the
 * observer from server world ticks while poweredWorld is set.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockConstructorCore;
import com.evmevel.blocks.BlockGlassWall;
import com.evmevel.blocks.GlassVehicleDisplayHit;
import com.evmevel.blocks.PanelDepth;
import com.evmevel.items.ModItems;
import com.evmevel.machines.CoreLayout;
import com.evmevel.navigation.NavigationCanvas;
import com.evmevel.navigation.NavigationChip;
import com.evmevel.navigation.NavigationService;
import com.evmevel.navigation.NavigationVehicle;
import com.evmevel.navigation.NavigationViewport;
import com.evmevel.navigation.SavedMapPixels;
import com.evmevel.network.MessageNavigationImage;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.TransmitterSlots;
import com.evmevel.screen.GlassVehicleDisplay;
import com.evmevel.tiles.DeferredTileLoad;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityConstructor;
import com.evmevel.tiles.TileEntityProgrammableGlass;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleInteraction;
import com.evmevel.vehicle.VehicleScan;
import com.evmevel.vehicle.VehicleTransfer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.inventory.GuiContainer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.tutorial.TutorialSteps;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraftforge.energy.CapabilityEnergy;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.relauncher.ReflectionHelper;
import net.minecraftforge.fml.relauncher.Side;

/** Client checks for Navigation on regular and Wide / Half Height glass panes, parked and carried. */
@Mod.EventBusSubscriber(modid = "evmevel", value = Side.CLIENT)
public final class GlassNavigationPlayerChecks {
    /**
     * Shared with GlassVehicleDisplayChecks, whose build lays down the base scene; every position
     * below is derived from it.
     */
    private static final BlockPos ROOT = GlassVehicleDisplayChecks.ROOT;
    private static final BlockPos FLAT = ROOT.func_177984_a();
    private static final BlockPos WIDE = ROOT.func_177974_f();
    /**
     * A constructor core placed here by build and assembled into the observer whose power port the
     * power handler feeds.
     */
    private static final BlockPos OBSERVER = ROOT.func_177982_a(-4, 0, 2);
    private static final BlockPos CHIP_MOUNT = FLAT.func_177978_c();
    /**
     * Written as the x and z of the chip's saved map; chipImage requires the server image to
     * report these same values as chipX and chipZ.
     */
    private static final BlockPos CHIP_PIN = ROOT.func_177982_a(13, 0, -12);
    /**
     * The only palette entry used by the chip map (index 1, filling every pixel), so finding it in
     * a pane texture shows the chip's pixels reached that pane.
     */
    private static final int CHIP_COLOR = -1366337;
    /**
     * When set, receive channels are entered through the Configurizer dialog and a Data Chip Slot
     * is installed; when clear, build assigns the channels directly.
     */
    private static final boolean LINKS =
            Boolean.getBoolean("evmevel.glassNavigationLinkChecks");
    /**
     * Receive channel shared by the observer's transmitter and both panes; configureThroughDialog
     * types the same digits, 8, 2 and 7.
     */
    private static final ChannelList LINK = ChannelList.of(827);
    /**
     * Button index passed to canvas.buttonU and buttonV; stage 5 expects the image zoom to fall by
     * exactly one after this button is clicked.
     */
    private static final int ZOOM_IN = 5;
    /**
     * Gates only the power handler, not tick.
     */
    private static final boolean ENABLED =
            Boolean.getBoolean("evmevel.glassNavigationChecksOnly");
    /**
     * Used for carried clicks, where the normal block ray result cannot point at a cell inside the
     * craft.
     */
    private static final Method RIGHT_CLICK = ReflectionHelper.findMethod(
            Minecraft.class, "rightClickMouse", "func_147121_ag");
    /**
     * Future of the latest server task; only one is tracked, and each enqueue replaces it.
     */
    private static Future<?> pending;
    /**
     * Volatile because assemble writes it on the server thread while pane reads it on the client
     * thread and power reads it on the server tick.
     */
    private static volatile EntityGroundVehicle serverCraft;
    /**
     * Scan origin; subtracting it from a world position gives the matching position inside the
     * craft's view world.
     */
    private static BlockPos origin;
    private static int stage;
    /** Bit zero selects the Wide / Half Height pane. Bit one moves to the carried captures. */
    private static int scene;
    /**
     * Counts client ticks since the last next call, so both the 900-tick timeout and the per-stage
     * waits apply to one stage at a time.
     */
    private static int ticks;
    private static int zoom;
    /**
     * Eye position and aim point set by point; aimed compares the player's eye with eye, and look
     * derives yaw and pitch from both.
     */
    private static Vec3d eye;
    private static Vec3d target;
    /**
     * Screenshot taken before Navigation is chosen; the later map screenshot is compared against
     * it.
     */
    private static BufferedImage blank;
    /**
     * Set as the last step of build so power never runs before the observer is assembled; cleared
     * once all four scenes pass.
     */
    private static volatile WorldServer poweredWorld;

    /**
     * Advances one step per client tick and returns true only after the fourth scene passes or at
     * stage 8. Stages 1 to 7 form the main cycle, 9 to 11 the Configurizer detour and 12 to 14 the
     * chip detour. Checks that fail throw IllegalStateException.
     */
    public static boolean tick(Minecraft mc, File output) throws Exception {
        // The message lists game mode, slot, held item and position, which are the inputs aimed
        // checks, to show why aiming never succeeded.
        require(++ticks < 900,
                "timed out, mode=" + mc.field_71442_b.func_178889_l()
                        + " slot=" + mc.field_71439_g.field_71071_by.field_70461_c
                        + " held=" + mc.field_71439_g.func_184614_ca()
                        + " position=" + mc.field_71439_g.func_174791_d());
        // Nothing else happens while a server task is still running, so each stage sees the result
        // of the previous one.
        if (pending != null) {
            if (!pending.isDone()) {
                return false;
            }
            // get rethrows any exception from the server task, so a failed require inside queued
            // work fails the run here.
            pending.get();
            pending = null;
        }
        // Stage 0 runs once: it fixes several client settings, turns the tutorial off and queues
        // build.
        if (stage == 0) {
            mc.field_71474_y.field_74334_X = 70.0F;
            mc.field_71474_y.field_74345_l = 0;
            mc.field_71474_y.field_74319_N = true;
            mc.field_71474_y.field_82881_y = false;
            mc.func_193032_ao().func_193292_a(TutorialSteps.NONE);
            enqueue(mc, () -> build(mc));
            next(1);
            return false;
        }
        if (stage == 8) {
            return true;
        }
        // Null while a carried craft is not yet known on the client, has no view or is still
        // moving; every later stage waits for it.
        TileEntity pane = pane(mc);
        if (pane == null) {
            return false;
        }
        switch (stage) {
            case 1:
                // Stage 1 aims at the pane centre (u and v of 0.5).
                position(mc, pane, 0.5D, 0.5D);
                next(2);
                return false;
            case 2:
                // The blank screenshot needs the player aimed with an empty hand and at least 30
                // ticks in this stage.
                if (aimed(mc) && ticks >= 30) {
                    blank = shot(mc, output, "blank");
                    // Under LINKS, parked scenes choose Navigation through the Configurizer in
                    // stages 9 to 11; carried scenes, and every scene without LINKS, set choice -5
                    // directly on the server pane.
                    if (LINKS && !carried()) {
                        enqueue(mc, () -> held(
                                mc, new ItemStack(ModItems.CONFIGURIZER)));
                        next(9);
                        return false;
                    }
                    enqueue(mc, () -> select(
                            serverPane(mc), -5));
                    next(3);
                    return false;
                }
                return false;
            case 3:
                // Stage 3 waits for aim, for the client pane to report the selection and for at
                // least 35 ticks.
                if (ticks < 35 || !aimed(mc) || !selected(pane)) {
                    return false;
                }
                MessageNavigationImage image = image(pane);
                // A missing image or any of the three failure flags only keeps the stage waiting,
                // so a permanent failure surfaces as the timeout.
                if (image == null || image.noSignal || image.noPower || image.unlinked) {
                    return false;
                }
                NavigationCanvas canvas = NavigationViewport.canvas(pane, 0);
                // The server image must be sized from the real pane: its canvas width and height
                // must equal those of canvas 0 computed on the client.
                require(image.canvasWidth == canvas.width
                                && image.canvasHeight == canvas.height,
                        "server response uses the actual pane dimensions "
                                + image.canvasWidth + "x" + image.canvasHeight);
                require(canvas.width >= 200 && canvas.height >= 200 && canvas.height < 320,
                        "reasonable physical pane viewport");
                require(terrainPixels(pane) > 100,
                        "map texture contains surveyed terrain colours");
                // The chip was installed beside the regular pane at scene 0, so only the carried
                // regular pane is expected to show it.
                if (LINKS && carried() && !wide()) {
                    require(chipImage(pane, image),
                            "carried view receives the attached chip and its saved map pixels");
                }
                BufferedImage map = shot(mc, output, "map");
                // More than 450 pixels in the central region must differ noticeably between the
                // blank and map screenshots.
                require(changedPixels(blank, map) > 450,
                        "the actual pane shows the map and controls");
                // The backing check runs only on regular panes; the Wide / Half Height pane skips
                // it.
                if (!wide()) {
                    require(transparency(blank, map),
                            "red backing remains visible through the map opening");
                }
                // Stores the starting zoom and aims at the zoom-in button for stages 4 and 5.
                zoom = image.zoom;
                require(zoom > 0, "observer viewport starts above minimum zoom");
                position(mc, pane,
                        canvas.buttonU(ZOOM_IN), canvas.buttonV(ZOOM_IN));
                next(4);
                return false;
            case 4:
                // Stage 4 clicks only after 12 aimed ticks.
                if (ticks < 12 || !aimed(mc)) {
                    return false;
                }
                click(mc, pane);
                next(5);
                return false;
            case 5:
                // Stage 5 waits for the reply to report one zoom step lower, for example 3
                // becoming 2.
                MessageNavigationImage updated = image(pane);
                if (updated == null || updated.zoom != zoom - 1) {
                    return false;
                }
                System.out.println("[evmevel] glass-navigation " + label()
                        + " real map and + click zoom=" + zoom + "->" + updated.zoom);
                // The chip detour runs once under LINKS, from scene 0; stage 14 then increments
                // scene itself and returns to stage 1.
                if (LINKS && scene == 0) {
                    point(mc, new Vec3d(CHIP_MOUNT).func_72441_c(0.5D, 1.4D, -1.0D),
                            new Vec3d(CHIP_MOUNT).func_72441_c(0.5D, 0.05D, 0.5D),
                            () -> installChipMount(mc));
                    next(12);
                    return false;
                }
                // Scenes run 0 parked regular, 1 parked wide, 2 carried regular and 3 carried
                // wide; reaching 4 stops power and finishes.
                if (++scene == 4) {
                    poweredWorld = null;
                    next(8);
                    System.out.println("[evmevel] glass-navigation PASS regular and Wide / Half Height panes, parked and carried, surveyed pixels and real controls");
                    return true;
                }
                // The craft is assembled once, on entering the first carried scene.
                if (scene == 2) {
                    enqueue(mc, () -> assemble(mc));
                }
                // Carried scenes pass through stages 6 and 7, which clear the selection before
                // stage 2 selects Navigation again.
                if (scene >= 2) {
                    next(6);
                } else {
                    next(1);
                }
                return false;
            case 6:
                // Stage 6 requires the selection made while parked to still hold inside the craft,
                // then clears it with choice 0.
                require(selected(pane), "Navigation survived capture on the "
                        + label() + " pane");
                enqueue(mc, () -> select(
                        serverPane(mc), 0));
                next(7);
                return false;
            case 7:
                // Stage 7 waits until the client pane no longer reports Navigation.
                if (!selected(pane)) {
                    next(1);
                }
                return false;
            case 9:
                // Stage 9 needs the Configurizer in hand before a real block click opens the pane
                // dialog.
                if (ticks >= 12 && aimed(mc, ModItems.CONFIGURIZER)) {
                    clickBlock(mc, pane.func_174877_v());
                    next(10);
                }
                return false;
            case 10:
                // Stage 10 waits for field_71462_r to hold a screen and drives that screen as the
                // glass dialog.
                if (mc.field_71462_r == null) {
                    return false;
                }
                configureThroughDialog(mc.field_71462_r);
                next(11);
                return false;
            case 11:
                // Stage 11 waits until the client pane shows both the selection and the LINK
                // channels, then confirms the same on the server.
                if (selected(pane) && LINK.equals(channels(pane))) {
                    mc.field_71439_g.func_71053_j();
                    enqueue(mc, () -> {
                        require(LINK.equals(channels(serverPane(mc)))
                                        && selected(serverPane(mc)),
                                "receive-channel and choice packets applied");
                        // Empties the hand because aimed without an item requires an empty hand in
                        // stage 3.
                        held(mc, ItemStack.field_190927_a);
                    });
                    System.out.println("[evmevel] glass-navigation "
                            + label() + " Configurizer selected Navigation and "
                            + "configured receive channels");
                    // Returns to stage 3 rather than 2 because the blank screenshot already
                    // exists.
                    next(3);
                }
                return false;
            case 12:
                // Stage 12 right-clicks the chip mount with the prepared Data Chip.
                if (ticks >= 12 && aimed(mc, ModItems.DATA_CHIP)) {
                    clickBlock(mc, CHIP_MOUNT);
                    next(13);
                }
                return false;
            case 13:
                // Stage 13 waits until the pane's chip reads as programmed, then aims back at the
                // pane centre.
                if (!NavigationChip.programmed(NavigationService.chip(pane))) {
                    return false;
                }
                position(mc, pane, 0.5D, 0.5D, () -> {
                    // Runs on the server before the player is moved; it requires a saved map
                    // override and empties the hand for later aiming.
                    require(NavigationService.overrideMapSnapshot(serverPane(mc))
                                    != null,
                            "inserted chip has a genuine saved map in the parked glass reader");
                    held(mc, ItemStack.field_190927_a);
                });
                next(14);
                return false;
            case 14:
                // Stage 14 requires the rendered image to carry the chip marker, the pin and the
                // chip colour.
                if (!aimed(mc) || !chipImage(pane, image(pane))) {
                    return false;
                }
                System.out.println("[evmevel] glass-navigation parked-regular attached Data Chip Slot supplied marker and saved map pixels");
                scene++;
                next(1);
                return false;
            default:
                throw new IllegalStateException(
                        "Unexpected glass Navigation fixture stage " + stage);
        }
    }

    /**
     * Runs on the server thread. It extends the base scene, clears slot 0 and the main hand,
     * enables the glass appearance on both panes, and places the surrounding blocks and the
     * observer structure. It then assembles the observer and configures its transmitter on LINK.
     */
    private static void build(Minecraft mc) {
        GlassVehicleDisplayChecks.build(mc);
        EntityPlayerMP player = player(mc);
        WorldServer world = player.func_71121_q();
        // aimed requires slot 0 to be current.
        player.field_71071_by.field_70461_c = 0;
        player.func_184611_a(EnumHand.MAIN_HAND, ItemStack.field_190927_a);
        player.field_71069_bz.func_75142_b();
        TileEntityProgrammableGlass flat = (TileEntityProgrammableGlass)
                world.func_175625_s(FLAT);
        flat.setAppearance(1, true);
        // Without LINKS the channels are assigned here, because the Configurizer stages are
        // skipped.
        if (!LINKS) {
            flat.setNavigationChannels(LINK);
        }
        TileEntityAnimatedScreenSelector wide = (TileEntityAnimatedScreenSelector)
                world.func_175625_s(WIDE);
        wide.setDiagonalGeometry(2, 0);
        wide.setGlassAppearance(1, true);
        if (!LINKS) {
            wide.setRedstoneChannels(LINK);
        }
        for (int y = 1; y <= 2; y++) {
            world.func_180501_a(ROOT.func_177982_a(0, y, 3), Blocks.field_192443_dR.func_176203_a(14), 3);
        }
        for (int x = -3; x <= -1; x++) {
            world.func_180501_a(ROOT.func_177982_a(x, 0, 2), Blocks.field_150339_S.func_176223_P(), 3);
        }
        world.func_180501_a(ROOT.func_177982_a(-1, 0, 1), Blocks.field_150339_S.func_176223_P(), 3);
        BlockConstructorCore core = (BlockConstructorCore)
                Block.func_149684_b("evmevel:standalone_antenna_core");
        world.func_180501_a(OBSERVER, core.func_176223_P(), 3);
        // The layout dimensions match the 2 by 4 by 2 loops; the core itself sits at offset zero
        // and is skipped, and the remaining cells become programmable blocks where the layout
        // marks a frame and air elsewhere.
        CoreLayout layout = new CoreLayout(2, 4, 2, 2, 0, 0);
        Block matter = Block.func_149684_b("evmevel:programmable_block");
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 2; x++) {
                for (int z = 0; z < 2; z++) {
                    if (x != 0 || y != 0 || z != 0) {
                        world.func_180501_a(OBSERVER.func_177982_a(x, y, z), layout.frame(x, y, z)
                                ? matter.func_176223_P() : Blocks.field_150350_a.func_176223_P(), 3);
                    }
                }
            }
        }
        TileEntityConstructor source = (TileEntityConstructor) world.func_175625_s(OBSERVER);
        // Failure reports the constructor's own assemblyProblem text.
        require(source.assemble(), "formed observer: " + source.assemblyProblem());
        TransmitterSlots.configure(source, LINK, 32, false);
        DeferredTileLoad.flush(world);
        poweredWorld = world;
    }

    /**
     * At the start of each tick of the powered world, adds 20 energy, not simulated, to the
     * storage on the DOWN side of the observer's power port. Once a craft exists, the observer is
     * looked up in the craft's view at OBSERVER minus origin, and ticks from a world other than
     * the craft's are ignored.
     */
    @SubscribeEvent
    public static void power(TickEvent.WorldTickEvent event) {
        if (!ENABLED || poweredWorld == null || event.world != poweredWorld
                || event.phase != TickEvent.Phase.START) {
            return;
        }
        EntityGroundVehicle craft = serverCraft;
        if (craft != null && craft.field_70170_p != event.world) {
            return;
        }
        World physical = craft == null ? event.world : craft.view;
        TileEntity tile = physical.func_175625_s(
                craft == null ? OBSERVER : OBSERVER.func_177973_b(origin));
        if (!(tile instanceof TileEntityConstructor)) {
            return;
        }
        TileEntity inlet = physical.func_175625_s(
                ((TileEntityConstructor) tile).observerPowerPort());
        IEnergyStorage feed = inlet == null ? null : inlet.getCapability(
                CapabilityEnergy.ENERGY, EnumFacing.DOWN);
        if (feed != null) {
            feed.receiveEnergy(20, false);
        }
    }

    /**
     * Runs on the server. It scans the blocks connected from the starting position, assembles them
     * into a craft carrying the player, and checks that the observer, both selections and, under
     * LINKS, the chip's saved map were all carried over.
     */
    private static void assemble(Minecraft mc) {
        WorldServer world = player(mc).func_71121_q();
        VehicleScan scan = new VehicleScan(world, ROOT.func_177976_e());
        // The loop body is empty because step does the work; it allows at most 1000 calls with a
        // budget of 256 each and stops as soon as step returns true.
        for (int n = 0; n < 1000 && !scan.step(256); n++) {
        }
        require(scan.result != null, "scan includes the glass and observer: " + scan.error);
        origin = scan.origin;
        try {
            // Checked exceptions from the transfer are rethrown as IllegalStateException so they
            // surface through the pending future.
            serverCraft = VehicleTransfer.assemble(world, scan.result, origin, player(mc));
        } catch (Exception failure) {
            throw new IllegalStateException("assemble glass Navigation craft", failure);
        }
        require(serverCraft != null && NavigationVehicle.hasObserver(serverCraft),
                "observer and panes carried by the supported craft");
        // Craft tiles are addressed by world position minus origin.
        TileEntity capturedFlat = serverCraft.view.func_175625_s(FLAT.func_177973_b(origin));
        require(selected(capturedFlat)
                        && selected(serverCraft.view.func_175625_s(WIDE.func_177973_b(origin))),
                "both selections survive capture");
        if (LINKS) {
            require(NavigationService.overrideMapSnapshot(capturedFlat) != null,
                    "separate chip mount and original saved map survive capture");
        }
    }

    /**
     * Accepts only the two pane tile types; any other tile fails the cast. For choice -5 it also
     * requires the tile's saved NBT to hold the same GlassVehicleDisplay value.
     */
    private static void select(TileEntity tile, int choice) {
        if (tile instanceof TileEntityProgrammableGlass) {
            ((TileEntityProgrammableGlass) tile).setVehicleDisplay(choice);
        } else {
            ((TileEntityAnimatedScreenSelector) tile).setGlassVehicleDisplay(choice);
        }
        if (choice == -5) {
            NBTTagCompound saved = tile.func_189515_b(new NBTTagCompound());
            require(saved.func_74762_e("GlassVehicleDisplay") == choice,
                    "saved glass choice survives");
        }
    }

    /**
     * Asks NavigationService about slot 0 of the tile.
     */
    private static boolean selected(TileEntity tile) {
        return NavigationService.selected(tile, 0);
    }

    /**
     * True in scenes 1 and 3.
     */
    private static boolean wide() {
        return (scene & 1) != 0;
    }

    private static BlockPos address() {
        return wide() ? WIDE : FLAT;
    }

    /**
     * True in scenes 2 and 3, after assemble has set serverCraft and origin.
     */
    private static boolean carried() {
        return scene >= 2;
    }

    /**
     * For example, scene 3 gives "carried-wide-half" and scene 0 gives "parked-regular".
     */
    private static String label() {
        return (carried() ? "carried-" : "parked-") + (wide() ? "wide-half" : "regular");
    }

    /**
     * Server-side tile for the current scene, read inside the craft's view when carried.
     */
    private static TileEntity serverPane(Minecraft mc) {
        return carried()
                ? serverCraft.view.func_175625_s(address().func_177973_b(origin))
                : player(mc).field_70170_p.func_175625_s(address());
    }

    /**
     * Client-side tile for the current scene. When carried, it finds the client entity with the
     * server craft's id and reads that entity's view.
     */
    private static TileEntity pane(Minecraft mc) {
        if (!carried()) {
            return mc.field_71441_e.func_175625_s(address());
        }
        EntityGroundVehicle source = serverCraft;
        if (source == null) {
            return null;
        }
        Entity entity =
                mc.field_71441_e.func_73045_a(source.func_145782_y());
        if (!(entity instanceof EntityGroundVehicle)) {
            return null;
        }
        EntityGroundVehicle craft = (EntityGroundVehicle) entity;
        if (craft.view == null || !craft.stopped()) {
            return null;
        }
        return craft.view.func_175625_s(address().func_177973_b(origin));
    }

    private static void position(Minecraft mc, TileEntity pane, double u, double v) {
        position(mc, pane, u, v, () -> {
        });
    }

    /**
     * Aims at a point on the pane's front face given by u and v from 0 to 1. The face array is in
     * sixteenths of a block: u blends face[1] toward face[0] for x, while v blends face[4] toward
     * face[2] for y and face[5] toward face[3] for z. For example, u of 0.5 lands midway between
     * face[1] and face[0]. Regular panes add the DEPTH offset to z. The eye is placed 1.55 blocks
     * back on z, at a height of 1.7 for wide panes and 0.5 otherwise, and both points go through
     * NavigationVehicle.point with the pane's world.
     */
    private static void position(Minecraft mc, TileEntity pane,
                                 double u, double v, Runnable prepare) {
        double[] face = wide() ? GlassVehicleDisplayHit.diagonalFaces(
                (TileEntityAnimatedScreenSelector) pane,
                pane.func_145831_w().func_180495_p(pane.func_174877_v()))[0]
                : GlassVehicleDisplay.flatFaces(true)[0];
        double z = (face[5] + v * (face[3] - face[5])) / 16.0D;
        if (!wide()) {
            z += PanelDepth.offset(((Number) pane.func_145831_w()
                            .func_180495_p(pane.func_174877_v())
                            .func_177229_b(BlockGlassWall.DEPTH)).intValue()) / 16;
        }
        Vec3d local = new Vec3d(pane.func_174877_v());
        Vec3d hit = NavigationVehicle.point(pane.func_145831_w(),
                local.func_72441_c((face[1] + u * (face[0] - face[1])) / 16.0D,
                        (face[4] + v * (face[2] - face[4])) / 16.0D, z),
                pane.func_174877_v());
        point(mc, NavigationVehicle.point(pane.func_145831_w(),
                        local.func_72441_c(0.5D, wide() ? 1.7D : 0.5D, -1.55D),
                        pane.func_174877_v()),
                hit, prepare);
    }

    /**
     * Computes the look angles on the client, then on the server runs prepare and moves the player
     * so that the eyes land on start. The y value has the eye height subtracted because the move
     * sets the feet position.
     */
    private static void point(Minecraft mc, Vec3d start, Vec3d end, Runnable prepare) {
        eye = start;
        target = end;
        float[] look = look();
        enqueue(mc, () -> {
            prepare.run();
            EntityPlayerMP player = player(mc);
            player.field_71135_a.func_147364_a(
                    eye.field_72450_a, eye.field_72448_b - player.func_70047_e(), eye.field_72449_c,
                    look[0], look[1]);
        });
    }

    private static boolean aimed(Minecraft mc) {
        return aimed(mc, null);
    }

    /**
     * True only when the eye is within 0.02 of eye by func_72436_e, slot 0 is current, the held
     * item matches (empty when item is null) and the game mode is creative. On success it writes
     * the look angles into both pairs of rotation fields.
     */
    private static boolean aimed(Minecraft mc, Item item) {
        ItemStack held = mc.field_71439_g.func_184614_ca();
        if (mc.field_71439_g.func_174824_e(1.0F).func_72436_e(eye) > 0.02D
                || mc.field_71439_g.field_71071_by.field_70461_c != 0
                || (item == null ? !held.func_190926_b() : held.func_77973_b() != item)
                || mc.field_71442_b.func_178889_l() != GameType.CREATIVE) {
            return false;
        }
        float[] look = look();
        mc.field_71439_g.field_70177_z = mc.field_71439_g.field_70126_B = look[0];
        mc.field_71439_g.field_70125_A = mc.field_71439_g.field_70127_C = look[1];
        return true;
    }

    /**
     * Yaw is atan2 of minus dx and dz, and pitch is minus atan2 of dy and the horizontal distance.
     * For example, a target straight along +z gives yaw 0, one along -x gives yaw 90, and one
     * above the eye gives a negative pitch.
     */
    private static float[] look() {
        Vec3d d = target.func_178788_d(eye);
        return new float[]{
                (float) Math.toDegrees(Math.atan2(-d.field_72450_a, d.field_72449_c)),
                (float) -Math.toDegrees(Math.atan2(d.field_72448_b,
                        Math.hypot(d.field_72450_a, d.field_72449_c)))
        };
    }

    /**
     * Carried panes are checked through VehicleInteraction to be the pane's own cell in the same
     * craft, then clicked with a MISS ray result through the right-click handler. Parked panes use
     * an ordinary block click.
     */
    private static void click(Minecraft mc, TileEntity pane) throws Exception {
        require(mc.field_71442_b.func_178889_l() == GameType.CREATIVE,
                "creative synchronized");
        mc.field_71460_t.func_78473_a(1.0F);
        if (carried()) {
            VehicleInteraction.Target hit = VehicleInteraction.pointed(mc.field_71439_g);
            require(hit != null && hit.craft == NavigationVehicle.craft(pane.func_145831_w())
                            && hit.hit.cell.pos.equals(pane.func_174877_v()),
                    "point at the actual carried button");
            mc.field_71476_x = new RayTraceResult(RayTraceResult.Type.MISS,
                    mc.field_71439_g.func_174824_e(1.0F), EnumFacing.UP, BlockPos.field_177992_a);
            RIGHT_CLICK.invoke(mc);
        } else {
            clickBlock(mc, pane.func_174877_v());
        }
    }

    /**
     * Requires the current ray result to be a BLOCK hit on expected, then clicks with its side and
     * hit vector using the main hand.
     */
    private static void clickBlock(Minecraft mc, BlockPos expected) {
        mc.field_71460_t.func_78473_a(1.0F);
        RayTraceResult hit = mc.field_71476_x;
        require(hit != null && hit.field_72313_a == RayTraceResult.Type.BLOCK
                        && hit.func_178782_a().equals(expected),
                "real block selection expected=" + expected + " found=" + hit);
        mc.field_71442_b.func_187099_a(mc.field_71439_g, mc.field_71441_e,
                hit.func_178782_a(), hit.field_178784_b, hit.field_72307_f, EnumHand.MAIN_HAND);
    }

    /**
     * The regular pane keeps navigation channels while the wide selector reuses its redstone
     * channels.
     */
    private static ChannelList channels(TileEntity pane) {
        return pane instanceof TileEntityProgrammableGlass
                ? ((TileEntityProgrammableGlass) pane).getNavigationChannels()
                : ((TileEntityAnimatedScreenSelector) pane).getRedstoneChannels();
    }

    /**
     * Drives the opened dialog by reflection and simulated input. It scrolls the material picker,
     * clicks the Navigation row, clicks the button with id 274, clicks a fixed point in the
     * container and types the channel digits.
     */
    private static void configureThroughDialog(GuiScreen screen) throws Exception {
        require(wide() ? screen instanceof GuiProgrammableWall
                        : screen instanceof GuiProgrammableGlass,
                "Configurizer opens the dedicated glass dialog");
        GuiMaterialPicker gui = (GuiMaterialPicker) screen;
        HousingTextureList list = gui.materialPicker();
        int navigation = ReflectionHelper.findField(HousingTextureList.class, "NAVIGATION_ROW")
                .getInt(null);
        List<Integer> rows = (List<Integer>)
                ReflectionHelper.getPrivateValue(HousingTextureList.class,
                        list, "rows");
        int row = rows.indexOf(navigation);
        require(row >= 0, "glass picker has Navigation");
        int x = ((Number) ReflectionHelper.getPrivateValue(
                HousingTextureList.class, list, "x")).intValue();
        int y = ((Number) ReflectionHelper.getPrivateValue(
                HousingTextureList.class, list, "y")).intValue();
        // Sends one wheel step of -120 per row near the list's top-left corner.
        for (int n = 0; n < rows.size(); n++) {
            list.wheel(x + 8, y + 4, -120);
        }
        int scroll = ((Number) ReflectionHelper.getPrivateValue(
                HousingTextureList.class, list, "scroll")).intValue();
        int count = ((Number) ReflectionHelper.getPrivateValue(
                HousingTextureList.class, list, "count")).intValue();
        require(row >= scroll && row < scroll + count,
                "Navigation is visible after scrolling the picker");
        Method click = ReflectionHelper.findMethod(screen.getClass(),
                "mouseClicked", "func_73864_a", int.class, int.class, int.class);
        // Rows are 22 pixels apart; for example, row 7 with scroll 3 is clicked at y plus 92.
        click.invoke(screen, x + 8, y + (row - scroll) * 22 + 4, 0);
        List<GuiButton> buttons = ReflectionHelper.getPrivateValue(
                GuiScreen.class, screen, "buttonList", "field_146292_n");
        GuiButton tab = buttons.stream().filter(b -> b.field_146127_k == 274).findFirst().orElse(null);
        require(tab != null, "selected Navigation exposes its receive-channel tab");
        click.invoke(screen, tab.field_146128_h + 2, tab.field_146129_i + 2, 0);
        GuiContainer container = (GuiContainer) screen;
        click.invoke(screen, container.getGuiLeft() + 20,
                container.getGuiTop() + 73, 0);
        Method key = ReflectionHelper.findMethod(screen.getClass(),
                "keyTyped", "func_73869_a", char.class, int.class);
        // The three typed characters spell 827, the same channel as LINK, which stage 11 compares
        // against.
        key.invoke(screen, '8', 9);
        key.invoke(screen, '2', 3);
        key.invoke(screen, '7', 8);
    }

    /**
     * Runs on the server as the prepare step of point. It places a block under CHIP_MOUNT, places
     * a Data Chip Slot on top of it through LiveGallery.place, and hands the player a Data Chip
     * holding a one-colour saved map for this dimension at CHIP_PIN.
     */
    private static void installChipMount(Minecraft mc) {
        EntityPlayerMP player = player(mc);
        WorldServer world = player.func_71121_q();
        world.func_180501_a(CHIP_MOUNT.func_177977_b(), Blocks.field_150339_S.func_176223_P(), 3);
        ItemStack slot = new ItemStack(Block.func_149684_b(
                "evmevel:data_chip_slot"));
        require(LiveGallery.place(world, player, slot, CHIP_MOUNT.func_177977_b(),
                        EnumFacing.UP, 0.5F, 1.0F, 0.5F),
                "place the adjacent Data Chip Slot using the real item path");
        // Every pixel uses palette index 1, so the whole map renders as CHIP_COLOR.
        byte[] pixels = new byte[16384];
        int[] palette = new int[256];
        palette[1] = CHIP_COLOR;
        Arrays.fill(pixels, (byte) 1);
        ItemStack chip = new ItemStack(ModItems.DATA_CHIP);
        NavigationChip.writeMap(chip, new SavedMapPixels(
                Integer.toString(world.field_73011_w.getDimension()),
                CHIP_PIN.func_177958_n(), CHIP_PIN.func_177952_p(), 4, pixels, palette));
        held(mc, chip);
    }

    /**
     * Replaces the server player's main-hand item and calls func_75142_b on its container.
     */
    private static void held(Minecraft mc, ItemStack item) {
        EntityPlayerMP player = player(mc);
        player.func_184611_a(EnumHand.MAIN_HAND, item);
        player.field_71069_bz.func_75142_b();
    }

    /**
     * Requires the marker flag and the pin coordinates, then accepts the texture if any pixel
     * equals CHIP_COLOR.
     */
    private static boolean chipImage(TileEntity pane, MessageNavigationImage image)
            throws Exception {
        if (image == null || !image.marker || image.chipX != CHIP_PIN.func_177958_n()
                || image.chipZ != CHIP_PIN.func_177952_p()) {
            return false;
        }
        Object entry = entry(pane);
        DynamicTexture tex = (DynamicTexture) ReflectionHelper.findField(
                entry.getClass(), "texture").get(entry);
        for (int color : tex.func_110565_c()) {
            if (color == CHIP_COLOR) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the renderer's static image maps: IMAGES is keyed by pane position, and CARRIED_IMAGES
     * is keyed first by craft and then by position. It returns null when either lookup is missing.
     */
    private static Object entry(TileEntity pane) throws Exception {
        String field = carried() ? "CARRIED_IMAGES" : "IMAGES";
        Map<?, ?> entries = (Map<?, ?>) ReflectionHelper.getPrivateValue(
                NavigationMapRenderer.class, null, field);
        if (carried()) {
            entries = (Map<?, ?>) entries.get(NavigationVehicle.craft(pane.func_145831_w()));
            if (entries == null) {
                return null;
            }
        }
        return entries.get(pane.func_174877_v());
    }

    /**
     * Returns the last MessageNavigationImage stored on the renderer entry, or null before one
     * arrives.
     */
    private static MessageNavigationImage image(TileEntity pane) throws Exception {
        Object entry = entry(pane);
        return entry == null ? null : (MessageNavigationImage)
                ReflectionHelper.findField(entry.getClass(), "data").get(entry);
    }

    /**
     * Counts pixels whose alpha is non-zero and whose colour is neither of the two listed values.
     */
    private static int terrainPixels(TileEntity pane) throws Exception {
        Object entry = entry(pane);
        DynamicTexture texture = (DynamicTexture) ReflectionHelper.findField(
                entry.getClass(), "texture").get(entry);
        int good = 0;
        for (int color : texture.func_110565_c()) {
            if (color != -15590103 && color != -4766024
                    && color >>> 24 != 0) {
                good++;
            }
        }
        return good;
    }

    /**
     * Saves each capture as glass_navigation-label-suffix.png, for example
     * glass_navigation-parked-regular-map.png.
     */
    private static BufferedImage shot(Minecraft mc, File output, String suffix) throws Exception {
        BufferedImage image = ScreenShotHelper.func_186719_a(
                mc.field_71443_c, mc.field_71440_d, mc.func_147110_a());
        ImageIO.write(image, "png",
                new File(output, "glass_navigation-" + label() + "-" + suffix + ".png"));
        return image;
    }

    /**
     * Compares the middle half of the height and the middle third of the width, and counts pixels
     * whose summed RGB channel difference exceeds 42. For example, at 1920 by 1080 it scans x from
     * 640 to 1279 and y from 270 to 809.
     */
    private static int changedPixels(BufferedImage before, BufferedImage after) {
        int changed = 0;
        for (int y = before.getHeight() / 4; y < before.getHeight() * 3 / 4; y++) {
            for (int x = before.getWidth() / 3; x < before.getWidth() * 2 / 3; x++) {
                int a = before.getRGB(x, y);
                int b = after.getRGB(x, y);
                if (Math.abs(((a >> 16) & 0xFF) - ((b >> 16) & 0xFF))
                        + Math.abs(((a >> 8) & 0xFF) - ((b >> 8) & 0xFF))
                        + Math.abs((a & 0xFF) - (b & 0xFF)) > 42) {
                    changed++;
                }
            }
        }
        return changed;
    }

    /**
     * In a window at 45 to 55 percent of the width and 42 to 52 percent of the height, it treats
     * as an edge any pixel whose blue value in blank is at least 75 below the pixel distance to
     * its left. An edge counts as visible when the map shows the same drop above one twelfth of
     * the original, for example above 10 for a drop of 120. It passes with more than 20 edges and
     * more than half of them visible. At a width of 1920 the distance is 19.
     */
    private static boolean transparency(BufferedImage blank, BufferedImage map) {
        int edges = 0;
        int visible = 0;
        int distance = Math.max(3, blank.getWidth() / 100);
        for (int y = blank.getHeight() * 42 / 100;
             y < blank.getHeight() * 52 / 100; y++) {
            for (int x = blank.getWidth() * 45 / 100;
                 x < blank.getWidth() * 55 / 100; x++) {
                int inner = blank.getRGB(x, y);
                int outer = blank.getRGB(x - distance, y);
                int original = (outer & 0xFF) - (inner & 0xFF);
                if (original >= 75) {
                    edges++;
                    int through = (map.getRGB(x - distance, y) & 0xFF)
                            - (map.getRGB(x, y) & 0xFF);
                    if (through > original / 12) {
                        visible++;
                    }
                }
            }
        }
        return edges > 20 && visible > edges / 2;
    }

    /**
     * Takes the first player in the integrated server's list.
     */
    private static EntityPlayerMP player(Minecraft mc) {
        return mc.func_71401_C().func_184103_al().func_181057_v().get(0);
    }

    /**
     * Schedules work on the integrated server thread and records its future for tick to wait on.
     */
    private static void enqueue(Minecraft mc, Runnable work) {
        pending = mc.func_71401_C().func_152344_a(work);
    }

    private static void next(int value) {
        stage = value;
        ticks = 0;
    }

    /**
     * Failures carry the scene label and current stage.
     */
    private static void require(boolean ok, String message) {
        if (!ok) {
            throw new IllegalStateException("glass-navigation " + label()
                    + " stage=" + stage + " " + message);
        }
    }

    private GlassNavigationPlayerChecks() {
    }
}
