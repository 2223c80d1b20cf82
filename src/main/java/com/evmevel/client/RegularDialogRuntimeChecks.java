/*
 * Runs a sixteen-scenario, frame-by-frame client check that opens each of four configurable blocks
 * with a real right-click and confirms that the dialog's changes reach the server. begin() resets
 * the counters and calls prepare(), which rebuilds the test area and player on the server thread.
 * tick() must then be called once per client frame. Each scenario goes through stage 0 (wait, then
 * click), stage 1 (dialog opens, buttons pressed), stage 3 (ramp mode checks, scenario 1 only) and
 * stage 2 (server-side verification). The static counters are the state shared between calls, and
 * any failed require() ends the run by throwing.
 */
package com.evmevel.client;

import com.evmevel.blocks.ModBlocks;
import com.evmevel.items.ConfigurationAccess;
import com.evmevel.items.ModItems;
import com.evmevel.tiles.TileEntityAutopilot;
import com.evmevel.tiles.TileEntityRampController;
import com.evmevel.tiles.TileEntityWaypoint;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.relauncher.ReflectionHelper;

/** Deterministic, full-dialog, real block-use regression using the normal input pipeline. */
public final class RegularDialogRuntimeChecks {
    /**
     * Fixed test location: prepare() clears the area around it, and every check targets the block
     * placed here.
     */
    private static final BlockPos POS = new BlockPos(144, 100, 144);
    /**
     * scenario runs from 0 to 15 and stage picks the step in tick(). frame counts client frames
     * within the current stage, and total counts frames across the whole run.
     */
    private static int scenario, stage, frame, total;

    /**
     * Each failure throws at once, tagged with the scenario and stage in which it happened, so no
     * later scenario runs.
     */
    private static void require(boolean ok, String text) {
        if (!ok) {
            throw new IllegalStateException("regular-dialog: " + text + " scenario=" + scenario
                    + " stage=" + stage);
        }
    }

    /**
     * The server-side world that the checks edit; prepare() and tick() use it only inside tasks
     * run on the server thread.
     */
    private static WorldServer world(Minecraft mc) {
        return mc.func_71401_C().func_71218_a(0);
    }

    /**
     * Finds the server's copy of the client player by the client player's id, so game mode,
     * inventory and position are changed where the server sees them.
     */
    private static EntityPlayerMP player(Minecraft mc) {
        return mc.func_71401_C().func_184103_al().func_177451_a(mc.field_71439_g.func_110124_au());
    }

    /**
     * The remainder of scenario by four picks the block: 0 vehicle controller, 1 ramp, 2 waypoint,
     * 3 autopilot. For example, scenario 13 gives the ramp.
     */
    private static Block block() {
        switch (scenario % 4) {
            case 0: return ModBlocks.VEHICLE_CONTROLLER;
            case 1: return ModBlocks.PROGRAMMABLE_RAMP;
            case 2: return ModBlocks.WAYPOINT;
            default: return ModBlocks.AUTOPILOT;
        }
    }

    /**
     * Scenarios 4-7 and 12-15 run in survival, and 8-15 hold the Configurizer. Together the 16
     * scenarios cover each block in creative and survival, with an empty hand and with the tool.
     * Scenario 13 is the ramp in survival holding the Configurizer.
     */
    private static boolean survival() { return (scenario / 4 & 1) != 0; }
    private static boolean tool() { return scenario >= 8; }

    /**
     * Must run before the first tick(); it zeroes every counter, including the shared 1000-frame
     * budget.
     */
    public static void begin(Minecraft mc) throws Exception {
        total = frame = stage = scenario = 0;
        prepare(mc);
    }

    private static void prepare(Minecraft mc) throws Exception {
        // Closes the client's open screen first, so the previous scenario's dialog cannot satisfy
        // the next dialog() check.
        mc.field_71439_g.func_71053_j();
        mc.func_147108_a(null);
        // All world and player edits happen in this server task, and get() blocks the client until
        // they finish.
        mc.func_71401_C().func_152344_a(() -> {
            EntityPlayerMP p = player(mc);
            // Leaves any vehicle and clears sneaking, since stage 0 requires a right-click without
            // Shift.
            p.func_184210_p();
            p.func_70095_a(false);
            p.func_71033_a(survival() ? GameType.SURVIVAL : GameType.CREATIVE);
            p.field_71075_bZ.field_75101_c = true;
            p.field_71075_bZ.field_75100_b = true;
            p.func_71016_p();
            p.func_184611_a(EnumHand.MAIN_HAND,
                    tool() ? new ItemStack(ModItems.CONFIGURIZER) : ItemStack.field_190927_a);
            p.func_184611_a(EnumHand.OFF_HAND, ItemStack.field_190927_a);
            // Sends the inventory changes to the client; stage 0 waits until the client's held
            // item matches tool().
            p.field_71069_bz.func_75142_b();
            WorldServer w = world(mc);
            // Clears a 9 by 7 by 9 box (567 positions, from two below POS to four above), so
            // blocks left by earlier scenarios cannot interfere.
            for (BlockPos at : BlockPos.func_177980_a(POS.func_177982_a(-4, -2, -4), POS.func_177982_a(4, 4, 4))) {
                w.func_175698_g(at);
            }
            // Lays a 9 by 9 floor one block below POS, under both the tested block and the player.
            for (BlockPos at : BlockPos.func_177980_a(POS.func_177982_a(-4, -1, -4), POS.func_177982_a(4, -1, 4))) {
                w.func_180501_a(at, Blocks.field_150348_b.func_176223_P(), 3);
            }
            // Flag 3 notifies neighbours and sends the change to clients, so the client can see
            // the block before stage 0 clicks it.
            w.func_180501_a(POS, block().func_176223_P(), 3);
            // Autopilot scenarios stock slots 9 to 11 for the picker. The stack in slot 9, seven
            // items with metadata 14, is what stage 2 later expects as the saved marker and
            // markerMeta.
            if (scenario % 4 == 3) {
                p.field_71071_by.func_70299_a(9, new ItemStack(Blocks.field_150325_L, 7, 14));
                p.field_71071_by.func_70299_a(10, new ItemStack(Items.field_151034_e, 4));
                p.field_71071_by.func_70299_a(11, new ItemStack(Blocks.field_150399_cn, 5, 3));
                p.field_71069_bz.func_75142_b();
            }
            // The vehicle controller gets a pilot seat placed east of it, and the seat's placement
            // hook runs with the player as placer.
            if (scenario % 4 == 0) {
                BlockPos seat = POS.func_177974_f();
                w.func_180501_a(seat, ModBlocks.PILOT_SEAT.func_176223_P(), 3);
                ModBlocks.PILOT_SEAT.func_180633_a(w, seat, w.func_180495_p(seat), p,
                        new ItemStack(ModBlocks.PILOT_SEAT));
            }
            // The ramp controller is given the player as owner before its dialog is used.
            if (scenario % 4 == 1) {
                ((TileEntityRampController) w.func_175625_s(POS)).setOwner(p);
            }
            // Stand two blocks in front of the block and look at its centre height.
            double dy = 0.5 - p.func_70047_e();
            // Example: with an eye height of 1.62, dy is -1.12 over a horizontal distance of 2.5
            // blocks, so the pitch is about 24 degrees, looking down.
            float pitch = (float) -Math.toDegrees(Math.atan2(dy, 2.5));
            p.field_71135_a.func_147364_a(POS.func_177958_n() + 0.5, POS.func_177956_o(), POS.func_177952_p() - 2, 0, pitch);
            require(ConfigurationAccess.canEditDialog(p, w, POS),
                    "ordinary permitted block remains editable without creative requirement");
            // A 20-block shift along x puts the block out of reach; the saved coordinates then
            // restore the position.
            double x = p.field_70165_t, y = p.field_70163_u, z = p.field_70161_v;
            p.func_70107_b(x + 20, y, z);
            require(!ConfigurationAccess.canEditDialog(p, w, POS), "out-of-reach dialog rejected");
            p.func_70107_b(x, y, z);
            // Game-mode rejection is tested only in scenario 0. Creative and flight are restored
            // afterwards so that stage 0's game-mode check still matches.
            if (scenario == 0) {
                p.func_71033_a(GameType.SPECTATOR);
                require(!ConfigurationAccess.canEditDialog(p, w, POS), "spectator dialog rejected");
                p.func_71033_a(GameType.ADVENTURE);
                require(!ConfigurationAccess.canEditDialog(p, w, POS), "uneditable adventure block rejected");
                p.func_71033_a(GameType.CREATIVE);
                p.field_71075_bZ.field_75101_c = true;
                p.field_71075_bZ.field_75100_b = true;
                p.func_71016_p();
            }
        }).get();
        // Runs after the server task completes, so the new scenario starts at stage 0 with a fresh
        // frame count; total keeps counting.
        stage = frame = 0;
    }

    private static boolean dialog(Minecraft mc) {
        // Waypoint and autopilot both expect GuiAutopilot, while the vehicle controller's preview
        // screen is matched by class name.
        return scenario % 4 == 0 ? mc.field_71462_r != null
                && mc.field_71462_r.getClass().getName().endsWith("VehicleClient$Preview")
                : scenario % 4 == 1 ? mc.field_71462_r instanceof GuiRampController
                : mc.field_71462_r instanceof GuiAutopilot;
    }

    /**
     * Presses a button by id as a real click would. The last button with that id in the screen's
     * list must exist and be enabled, and then the screen's own click handler runs at the button's
     * centre.
     */
    private static void mouse(Minecraft mc, int id) throws Exception {
        GuiScreen gui = mc.field_71462_r;
        @SuppressWarnings("unchecked")
        List<GuiButton> buttons =
                (List<GuiButton>) ReflectionHelper.getPrivateValue(
                        GuiScreen.class, gui, "buttonList", "field_146292_n");
        GuiButton selected = null;
        for (GuiButton b : buttons) if (b.field_146127_k == id) selected = b;
        require(selected != null && selected.field_146124_l, "editable GUI button " + id);
        Method click;
        // Tries one method name and falls back to the other when the first is not declared.
        try {
            click = GuiScreen.class.getDeclaredMethod("mouseClicked",
                    int.class, int.class, int.class);
        } catch (NoSuchMethodException e) {
            click = GuiScreen.class.getDeclaredMethod("func_73864_a",
                    int.class, int.class, int.class);
        }
        click.setAccessible(true);
        // Example: a button at x=100 with width 200 and y=50 with height 20 is clicked at (200,
        // 60) with mouse button 0.
        click.invoke(gui, selected.field_146128_h + selected.field_146120_f / 2,
                selected.field_146129_i + selected.field_146121_g / 2, 0);
    }

    /** Advances the check by one client frame; returns true once every scenario has passed. */
    public static boolean tick(Minecraft mc, File output) throws Exception {
        // A shared frame budget turns any stalled stage into a failure instead of an endless wait.
        require(++total < 1000, "bounded actual block-use timeout; current="
                + (mc.field_71462_r == null ? "none" : mc.field_71462_r.getClass().getSimpleName()));
        frame++;
        if (stage == 0) {
            // Waits at least 12 frames, and then until the client sees the block, a non-spectator
            // player, the scenario's game mode and the expected held item. Any mismatch simply
            // retries on the next frame.
            if (frame < 12 || mc.field_71441_e.func_180495_p(POS).func_177230_c() != block()
                    || mc.field_71439_g.func_175149_v() || mc.field_71439_g.field_71075_bZ.field_75098_d == survival()
                    || (mc.field_71439_g.func_184614_ca().func_77973_b() == ModItems.CONFIGURIZER) != tool()) {
                return false;
            }
            require(!mc.field_71439_g.func_70093_af(), "regular right-click has no Shift");
            // Aims at the centre of the block's north face, which faces the player standing on the
            // north side, then calls the client's own right-click so the normal use path runs.
            Vec3d hit = new Vec3d(POS).func_72441_c(0.5, 0.5, 0);
            mc.field_71476_x = new RayTraceResult(hit, EnumFacing.NORTH, POS);
            Method click;
            // Uses the same method-name fallback as mouse().
            try {
                click = Minecraft.class.getDeclaredMethod("rightClickMouse");
            } catch (NoSuchMethodException e) {
                click = Minecraft.class.getDeclaredMethod("func_147121_ag");
            }
            click.setAccessible(true);
            click.invoke(mc);
            stage = 1;
            frame = 0;
            return false;
        }
        if (stage == 1) {
            // The dialog gets 100 frames to appear and must then stay open for 6 frames before the
            // screenshot and button presses.
            require(frame < 100, "correct dialog did not open; current="
                    + (mc.field_71462_r == null ? "none" : mc.field_71462_r.getClass().getSimpleName()));
            if (!dialog(mc) || frame < 6) return false;
            VehicleTaxiRuntimeChecks.screenshot(mc, output, "shot_regular_dialog_" + scenario + ".png");
            // Scenario 1 hands the open ramp dialog to stage 3 instead of pressing its button
            // here.
            if (scenario == 1) {
                RampModeRuntimeChecks.begin();
                stage = 3;
                frame = 0;
                return false;
            }
            // Buttons pressed per block: 18 on the ramp, 3 then 1 on the waypoint, and 0 then 1 on
            // the autopilot after its picker check. The vehicle controller's preview is just
            // closed, and stage 2 checks nothing for it.
            if (scenario % 4 == 1) {
                mouse(mc, 18);
            } else if (scenario % 4 == 2) {
                mouse(mc, 3);
                mouse(mc, 1);
            } else if (scenario % 4 == 3) {
                AutopilotPickerRuntimeChecks.check(mc, output);
                mouse(mc, 0);
                mouse(mc, 1);
            } else {
                mc.field_71439_g.func_71053_j();
            }
            stage = 2;
            frame = 0;
            return false;
        }
        if (stage == 3) {
            // Run the ramp mode checks before closing the ramp dialog.
            if (!RampModeRuntimeChecks.tick(mc, POS, output)) return false;
            mouse(mc, 18);
            stage = 2;
            frame = 0;
            return false;
        }
        // Gives the button packets 10 frames to reach the server before the tile entity is read.
        if (stage == 2 && frame >= 10) {
            // Verify on the server thread that the dialog's packet was saved to the tile entity.
            mc.func_71401_C().func_152344_a(() -> {
                TileEntity tile = world(mc).func_175625_s(POS);
                if (scenario % 4 == 1) {
                    require(tile instanceof TileEntityRampController
                            && !((TileEntityRampController) tile).matchTextures,
                            "real ramp button packet saves without tool");
                } else if (scenario % 4 == 2) {
                    require(tile instanceof TileEntityWaypoint && !((TileEntityWaypoint) tile).autoDepart,
                            "real waypoint Done packet saves without tool");
                } else if (scenario % 4 == 3) {
                    require(tile instanceof TileEntityAutopilot
                            && ((TileEntityAutopilot) tile).trigger == 2
                            && ((TileEntityAutopilot) tile).marker.equals("minecraft:wool")
                            && ((TileEntityAutopilot) tile).markerMeta == 14
                            && ((TileEntityAutopilot) tile).getRedstoneChannel() == 28831,
                            "real autopilot picker and Done packet save exact marker metadata and draft channels without tool");
                }
            }).get();
            // After scenario 15 the run ends. Otherwise prepare() sets up the next scenario, and
            // the next tick() starts its stage 0.
            if (++scenario == 16) {
                // Restore the player to creative flight.
                mc.field_71439_g.func_71053_j();
                mc.func_71401_C().func_152344_a(() -> {
                    EntityPlayerMP p = player(mc);
                    p.func_71033_a(GameType.CREATIVE);
                    p.field_71075_bZ.field_75101_c = true;
                    p.field_71075_bZ.field_75100_b = true;
                    p.func_71016_p();
                }).get();
                System.out.println("[evmevel][reprolab] regular-dialog-client PASS four-blocks actual-right-click " +
                        "no-shift creative survival empty-hand Configurizer " +
                        "full-dialog-parity GUI-mouse-packet-saves reach-edit-spectator-protection");
                return true;
            }
            prepare(mc);
        }
        return false;
    }
}
