/*
 * Runs a client-side, staged gameplay check while the player rides a cruising vehicle in an
 * integrated-server game. cells supplies the carried structure: a rocker switch with its channel
 * tile data and an iron block beside it. tick is called once per client tick. It advances a static
 * stage counter through these steps: confirm the mount and shared position, read and screenshot
 * the stock F3 XYZ row, aim at the switch until the server agrees, click it and wait for both
 * sides to show the toggle, then do the same for the Controller and expect its dialog. Server-side
 * checks are submitted to the integrated server and their Future is polled on later ticks. Any
 * failure throws, and the static fields are never reset by tick.
 */
package com.evmevel.vehicle;

import com.evmevel.blocks.BlockVandorSwitch;
import com.evmevel.client.CruiseMapView;
import com.evmevel.tiles.TileEntityRedstoneChannel;

import java.io.File;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiOverlayDebug;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.play.client.CPacketPlayer;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

/** Drives the real projected-cruise player and mounted-riding interaction probe. */
@SideOnly(Side.CLIENT)
final class CruiseProjectionGameplayChecks {
    /**
     * Craft-local cell of the carried switch; stages 2 and 3 target it, and powered reads it.
     */
    private static final BlockPos SWITCH = new BlockPos(0, 2, 2);
    /**
     * Craft-local cell that stage 4 aims at and clicks, expecting the Controller dialog.
     */
    private static final BlockPos CONTROLLER = BlockPos.field_177992_a.func_177974_f();
    private static final int CHANNEL = 24791;

    /**
     * Stages 0 through 6, kept between calls in static fields.
     */
    private static int stage;
    /**
     * Counts every call, even those spent waiting to mount; reaching 120 throws.
     */
    private static int ticks;
    private static boolean wasDebug;
    private static boolean hudWasHidden;
    private static boolean switchInitiallyOn;
    /**
     * Pending integrated-server check, polled across ticks and cleared once read.
     */
    private static Future<Boolean> serverCheck;

    private CruiseProjectionGameplayChecks() {
    }

    /** Supplies a rocker switch on a fixed redstone channel with an iron block south of it. */
    static List<VehicleStructure.Cell> cells() {
        // Fails immediately unless the registry returns the switch block class.
        Block block = Block.func_149684_b("evmevel:rocker_switch");
        require(block instanceof BlockVandorSwitch, "registered rocker switch");
        IBlockState state = block.func_176223_P().func_177226_a(BlockVandorSwitch.FACING,
                EnumFacing.NORTH);
        // Tile data is written positioned at SWITCH and carries the channel, so the cell holds a
        // configured switch.
        TileEntityRedstoneChannel control = new TileEntityRedstoneChannel();
        control.func_174878_a(SWITCH);
        control.setRedstoneChannel(CHANNEL);
        return Arrays.asList(
                new VehicleStructure.Cell(SWITCH, state,
                        control.func_189515_b(new NBTTagCompound())),
                new VehicleStructure.Cell(SWITCH.func_177968_d(),
                        Blocks.field_150339_S.func_176223_P(), null));
    }

    /** Advances the staged check by one client tick; returns true once every stage has passed. */
    static boolean tick(Minecraft mc, File output, EntityGroundVehicle serverCraft) throws Exception {
        // Counts against the time limit before anything else, so waiting for the mount also times
        // out.
        require(++ticks < 120, "timed out stage=" + stage + " rider="
                + mc.field_71439_g.func_184187_bx());
        if (!(mc.field_71439_g.func_184187_bx() instanceof EntityGroundVehicle)) {
            return false;
        }
        EntityGroundVehicle clientCraft = (EntityGroundVehicle) mc.field_71439_g.func_184187_bx();
        // Waits, without failing, until the craft has a view and its cruise is active.
        if (clientCraft.view == null || !clientCraft.cruise.active()) {
            return false;
        }
        if (stage == 0) {
            require(clientCraft.func_110124_au().equals(serverCraft.func_110124_au()),
                    "same real mounted craft");
            // Waits until the craft's floored X/Z equals the cruise's X/Z.
            if (Math.floor(clientCraft.field_70165_t) != clientCraft.cruise.x()
                    || Math.floor(clientCraft.field_70161_v) != clientCraft.cruise.z()) {
                return false;
            }
            require(Math.abs(mc.field_71439_g.field_70165_t - clientCraft.field_70165_t) < 2.0D
                            && Math.abs(mc.field_71439_g.field_70161_v - clientCraft.field_70161_v) < 2.0D,
                    "rider and craft share the projected world");
            // Optional map-integration check, enabled only when this environment variable is set.
            if (System.getenv("VANDOR_LABS_TEST_JOURNEYMAP") != null) {
                require(CruiseMapView.x(mc.field_71439_g.field_70165_t) == mc.field_71439_g.field_70165_t
                                && CruiseMapView.z(mc.field_71439_g.field_70161_v) == mc.field_71439_g.field_70161_v,
                        "JourneyMap retains the physical X/Z without an extra projection");
                CruiseRuntimeChecks.verifyJourneyMap(mc);
            }
            mc.field_71474_y.field_74320_O = 0;
            // Saves the debug and HUD-hidden flags before forcing F3 on and the HUD visible; stage
            // 1 and the final step restore them.
            wasDebug = mc.field_71474_y.field_74330_P;
            hudWasHidden = mc.field_71474_y.field_74319_N;
            mc.field_71474_y.field_74330_P = true;
            mc.field_71474_y.field_74319_N = false;
            aim(mc, clientCraft, SWITCH);
            stage = 1;
            return false;
        }
        if (stage == 1) {
            // Splits "XYZ: x / y / z" on slashes and parses each part with the default-locale
            // number format, allowing 0.002 of drift from the player's X/Z.
            String xyz = new VanillaDebug(mc).coordinates();
            require(xyz != null, "stock F3 XYZ row is present");
            String[] values = xyz.substring("XYZ: ".length()).split("/");
            NumberFormat coordinates = NumberFormat.getNumberInstance();
            require(values.length == 3
                            && Math.abs(coordinates.parse(values[0].trim()).doubleValue()
                            - mc.field_71439_g.field_70165_t) < 0.002D
                            && Math.abs(coordinates.parse(values[2].trim()).doubleValue()
                            - mc.field_71439_g.field_70161_v) < 0.002D,
                    "F3 follows live client X/Z " + xyz);
            System.out.println("[evmevel][coordinate-probe] " + xyz
                    + " flightAltitude=" + clientCraft.flightAltitude());
            ImageIO.write(ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d,
                            mc.func_147110_a()), "png",
                    new File(output, "cruise-geographic-f3.png"));
            // Restores the debug flag once the F3 screenshot is taken, and the stage falls through
            // to 2 in the same tick.
            mc.field_71474_y.field_74330_P = wasDebug;
            require(isTarget(mc.field_71439_g, clientCraft, SWITCH),
                    "corrected client ray points at the carried rocker");
            stage = 2;
        }
        // Stages 2 and 4 share this flow: submit the server check, poll it, and on a false result
        // re-aim and try again on a later tick.
        if (stage == 2 || stage == 4) {
            BlockPos target = stage == 2 ? SWITCH : CONTROLLER;
            if (serverCheck == null) {
                serverCheck = mc.func_71401_C().func_175586_a(() -> {
                    // The first player in the server list is taken as the pilot, who must ride
                    // serverCraft with an empty main hand.
                    EntityPlayerMP pilot = mc.func_71401_C().func_184103_al()
                            .func_181057_v().get(0);
                    return pilot.func_184187_bx() == serverCraft
                            && pilot.func_184614_ca().func_190926_b()
                            && isTarget(pilot, serverCraft, target);
                });
                return false;
            }
            if (!serverCheck.isDone()) {
                return false;
            }
            boolean ready = serverCheck.get();
            serverCheck = null;
            if (!ready) {
                aim(mc, clientCraft, target);
                return false;
            }
            require(isTarget(mc.field_71439_g, clientCraft, target),
                    "client ray aligned with the authorized server target " + target);
            if (stage == 2) {
                // The expected starting switch state comes from this phase variable, set only for
                // "read".
                switchInitiallyOn = "read".equals(System.getenv("VANDOR_LABS_CRUISE_PHASE"));
                require(powered(clientCraft) == switchInitiallyOn,
                        "rocker retains the state expected before clicking");
            }
            // Posts an empty right-click event on the client bus, then moves from 2 to 3 or from 4
            // to 5.
            MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickEmpty(
                    mc.field_71439_g, EnumHand.MAIN_HAND));
            stage++;
            return false;
        }
        if (stage == 3) {
            // Waits for the client view to show the toggle before asking the server.
            if (powered(clientCraft) == switchInitiallyOn) {
                return false;
            }
            if (serverCheck == null) {
                serverCheck = mc.func_71401_C().func_175586_a(() -> powered(serverCraft));
                return false;
            }
            if (!serverCheck.isDone()) {
                return false;
            }
            require(serverCheck.get() != switchInitiallyOn,
                    "real interaction toggles the authoritative carried rocker");
            serverCheck = null;
            ImageIO.write(ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d,
                            mc.func_147110_a()), "png",
                    new File(output, "cruise-geographic-carried-control.png"));
            aim(mc, clientCraft, CONTROLLER);
            stage = 4;
            return false;
        }
        if (stage == 5) {
            // Waits for any screen, then requires it to be the vehicle preview dialog, matched by
            // class-name suffix.
            if (mc.field_71462_r == null) {
                return false;
            }
            require(mc.field_71462_r.getClass().getName().endsWith("VehicleClient$Preview"),
                    "real carried Controller use opens its protected dialog");
            stage = 6;
            return false;
        }
        // Reached at stage 6: takes the last screenshot, closes the dialog and restores the HUD
        // flag.
        ImageIO.write(ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d,
                        mc.func_147110_a()), "png",
                new File(output, "cruise-geographic-controller.png"));
        mc.func_147108_a(null);
        mc.field_71474_y.field_74319_N = hudWasHidden;
        System.out.println("[evmevel][coordinate-probe] geographic HUD + real carried switch and Controller PASS");
        return true;
    }

    /** Reads the lines of the stock F3 overlay. */
    @SideOnly(Side.CLIENT)
    private static final class VanillaDebug extends GuiOverlayDebug {
        VanillaDebug(Minecraft mc) {
            super(mc);
        }

        String coordinates() {
            // Scans the lines returned by call for the XYZ row; null when it is absent.
            for (String line : call()) {
                if (line.startsWith("XYZ: ")) {
                    return line;
                }
            }
            return null;
        }
    }

    private static boolean powered(EntityGroundVehicle craft) {
        return craft.view.func_180495_p(SWITCH).func_177229_b(BlockVandorSwitch.ON);
    }

    /** Checks that the player's ray hits the given cell of the craft and may interact with it. */
    private static boolean isTarget(EntityPlayer player, EntityGroundVehicle craft, BlockPos target) {
        VehicleInteraction.Target hit = VehicleInteraction.pointed(player);
        // Requires the same craft object and the exact target cell, plus the interaction
        // permission check.
        return hit != null && hit.craft == craft && hit.hit.cell.pos.equals(target)
                && VehicleInteraction.supported(player, hit);
    }

    /** Turns the player toward the world-space center of the target's bounding box. */
    private static void aim(Minecraft mc, EntityGroundVehicle craft, BlockPos target) {
        // Aims at the centre of the block's bounding box, offset from the cell's corner and then
        // converted to world space by the craft.
        AxisAlignedBB box = craft.view.func_180495_p(target).func_185900_c(craft.view, target);
        Vec3d local = new Vec3d(target).func_72441_c((box.field_72340_a + box.field_72336_d) / 2.0D,
                (box.field_72338_b + box.field_72337_e) / 2.0D, (box.field_72339_c + box.field_72334_f) / 2.0D);
        Vec3d delta = craft.toWorld(local).func_178788_d(mc.field_71439_g.func_174824_e(1.0F));
        // Yaw 0 faces +Z; for delta (-1, 0, 0), atan2(1, 0) gives 90 degrees, and pitch is
        // negative when the target is above the eye.
        float yaw = (float) Math.toDegrees(Math.atan2(-delta.field_72450_a, delta.field_72449_c));
        float pitch = (float) -Math.toDegrees(Math.atan2(delta.field_72448_b,
                Math.hypot(delta.field_72450_a, delta.field_72449_c)));
        // Sets both current and previous rotations so no interpolation shows, then sends the
        // rotation so the server sees the same aim.
        mc.field_71439_g.field_70177_z = yaw;
        mc.field_71439_g.field_70126_B = yaw;
        mc.field_71439_g.field_70125_A = pitch;
        mc.field_71439_g.field_70127_C = pitch;
        mc.field_71439_g.field_71174_a.func_147297_a(new CPacketPlayer.Rotation(yaw, pitch, false));
    }

    private static void require(boolean condition, String description) {
        if (!condition) {
            throw new IllegalStateException("Projected cruise gameplay: " + description);
        }
    }
}
