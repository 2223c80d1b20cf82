/*
 * Drives a staged, tick-by-tick client check that a JourneyMap waypoint label still shows below
 * the build limit, first with the player on foot and then seated in a built ground vehicle. Each
 * call to tick advances at most one stage. World changes are handed to the integrated server as
 * tasks, and the next call waits for that task's Future before going on. Both screenshots are
 * scored by labelPixels, which counts dark pixels in a fixed screen region. Progress lives in
 * static fields, so only one run can be in flight per class load.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockWheel;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleService;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Locale;
import java.util.concurrent.Future;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.tutorial.TutorialSteps;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/** Installed JourneyMap label regression check. */
final class JourneyMapLabelChecks {
    private static final BlockPos EYE = new BlockPos(40, 100, 40);
    private static final BlockPos MARK = EYE.func_177964_d(60);

    /**
     * stage selects the step, ticks counts calls since the stage began, and onFoot keeps the first
     * measurement so the seated failure message can compare against it.
     */
    private static int stage, ticks, onFoot;
    /**
     * Server-thread task scheduled by the previous call. While it is set, tick does nothing else
     * until it has finished.
     */
    private static Future<?> pending;

    private JourneyMapLabelChecks() {}

    /**
     * Returns true only once both measurements pass and false while still working. It throws on
     * timeout, on a failed check, or when a reflective or server-side step fails.
     */
    static boolean tick(Minecraft mc, File output) throws Exception {
        if (mc.field_71439_g == null || mc.field_71441_e == null || mc.func_71401_C() == null) return false;
        // Because next resets ticks, each stage gets up to 799 calls before failing with
        // "timeout".
        require(++ticks < 800, "timeout");
        if (pending != null) {
            if (!pending.isDone()) return false;
            // get() rethrows any exception from the server task, wrapped in ExecutionException, so
            // server-side failures stop the check here.
            pending.get();
            pending = null;
        }

        if (stage == 0) {
            mc.field_71474_y.field_74319_N = false;
            mc.field_71474_y.field_74334_X = 70.0f;
            mc.field_71474_y.field_74345_l = 0;
            mc.field_71474_y.field_82881_y = false;
            mc.func_193032_ao().func_193292_a(TutorialSteps.NONE);
            // Runs on the server thread. It turns off the daylight cycle, lays a stone layer 30
            // below EYE spanning x 20..60 and z -50..50, and puts the player in creative at the
            // centre of EYE's column, facing yaw 180.
            pending = mc.func_71401_C().func_152344_a(() -> {
                EntityPlayerMP p = mc.func_71401_C().func_184103_al().func_177451_a(mc.field_71439_g.func_110124_au());
                WorldServer w = p.func_71121_q();
                w.func_82736_K().func_82764_b("doDaylightCycle", "false");
                w.func_72877_b(6000L);
                w.func_72912_H().func_76084_b(false);
                for (BlockPos at : BlockPos.func_177980_a(
                        EYE.func_177982_a(-20, -30, -90), EYE.func_177982_a(20, -30, 10)))
                    w.func_180501_a(at, Blocks.field_150348_b.func_176223_P(), 2);
                p.func_71033_a(GameType.CREATIVE);
                p.field_71075_bZ.field_75100_b = true;
                p.func_71016_p();
                p.field_71135_a.func_147364_a(
                        EYE.func_177958_n() + .5, EYE.func_177956_o() - p.func_70047_e(),
                        EYE.func_177952_p() + .5, 180f, 0f);
            });
            next(1);
        } else if (stage == 1) {
            // Gives the world setup 40 calls to settle before the waypoint is added.
            if (ticks < 40) return false;
            // Create and save a JourneyMap waypoint through reflection.
            Class<?> type = Class.forName("journeymap.client.model.Waypoint$Type");
            Class<?> waypoint = Class.forName("journeymap.client.model.Waypoint");
            Object marker = waypoint.getMethod("at", BlockPos.class, type, int.class)
                    .invoke(null, MARK, type.getField("Normal").get(null), 0);
            waypoint.getMethod("setName", String.class).invoke(marker, "VANDOR");
            Class<?> store = Class.forName("journeymap.client.waypoint.WaypointStore");
            Object instance = store.getField("INSTANCE").get(null);
            store.getMethod("save", waypoint).invoke(instance, marker);
            next(2);
        } else if (stage == 2) {
            // The view is re-pinned on every call, both current and previous rotation fields, so
            // the screenshot angle cannot drift while waiting.
            mc.field_71439_g.field_70177_z = mc.field_71439_g.field_70126_B = 180f;
            mc.field_71439_g.field_70125_A = mc.field_71439_g.field_70127_C = 0f;
            if (ticks < 60) return false;
            ImageIO.write(ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d, mc.func_147110_a()),
                    "png", new File(output, "journeymap_label-low.png"));
            int label = labelPixels(mc);
            System.out.println(String.format(Locale.ROOT,
                    "[evmevel] journeymap-labels measured low-altitude label pixels=%d", label));
            // Fewer than 301 dark pixels in the sampled region counts as the label not being
            // drawn.
            require(label > 300, "JourneyMap waypoint label is drawn below Y=256 on foot: " + label
                    + " label pixels");
            onFoot = label;
            // Builds a small craft: a 3x3 stone deck, wheels of the first registered BlockWheel
            // under three deck corners, a 9x9 stone floor two below the deck, a pilot seat (with
            // its placement hook run for this player), and a vehicle controller beside the seat.
            // It then moves the player and calls VehicleService.screenMode on the controller.
            pending = mc.func_71401_C().func_152344_a(() -> {
                EntityPlayerMP p = mc.func_71401_C().func_184103_al().func_177451_a(mc.field_71439_g.func_110124_au());
                WorldServer w = p.func_71121_q();
                BlockPos seat = EYE.func_177979_c(2), deck = seat.func_177977_b();
                for (BlockPos at : BlockPos.func_177980_a(deck.func_177982_a(-1, 0, -1), deck.func_177982_a(1, 0, 1)))
                    w.func_180501_a(at, Blocks.field_150348_b.func_176223_P(), 2);
                Block wheel = null;
                for (Block candidate : Block.field_149771_c) if (candidate instanceof BlockWheel) {
                    wheel = candidate;
                    break;
                }
                for (BlockPos at : new BlockPos[]{deck.func_177982_a(-1, -1, -1),
                        deck.func_177982_a(1, -1, -1), deck.func_177982_a(1, -1, 1)})
                    w.func_180501_a(at, wheel.func_176223_P(), 2);
                for (BlockPos at : BlockPos.func_177980_a(deck.func_177982_a(-4, -2, -4), deck.func_177982_a(4, -2, 4)))
                    w.func_180501_a(at, Blocks.field_150348_b.func_176223_P(), 2);
                w.func_180501_a(seat, ModBlocks.PILOT_SEAT.func_176223_P(), 2);
                ModBlocks.PILOT_SEAT.func_180633_a(w, seat, w.func_180495_p(seat), p,
                        new ItemStack(ModBlocks.PILOT_SEAT));
                w.func_180501_a(seat.func_177974_f(), ModBlocks.VEHICLE_CONTROLLER.func_176223_P(), 2);
                p.field_71135_a.func_147364_a(seat.func_177958_n() + .5, seat.func_177956_o() + 1,
                        seat.func_177952_p() + 2.5, 180f, 0f);
                VehicleService.screenMode(p, seat.func_177974_f(), null, 1);
            });
            next(3);
        } else if (stage == 3) {
            EntityGroundVehicle craft = craft(mc);
            // Waits until the client sees a live ground vehicle whose structure has been filled
            // in.
            if (ticks < 40 || craft == null || craft.structure == null) return false;
            pending = mc.func_71401_C().func_152344_a(() -> {
                EntityPlayerMP p = mc.func_71401_C().func_184103_al().func_177451_a(mc.field_71439_g.func_110124_au());
                // Boards every live EntityGroundVehicle in the player's world, and each boarding
                // must succeed.
                for (Entity e : p.field_70170_p.field_72996_f)
                    if (e instanceof EntityGroundVehicle && !e.field_70128_L)
                        require(((EntityGroundVehicle) e).board(p), "board the Taxi craft");
            });
            next(4);
        } else if (stage == 4) {
            // Waits until the client player reports a non-null func_184187_bx, then another 40
            // calls before re-pinning the view.
            if (mc.field_71439_g.func_184187_bx() == null || ticks < 40) return false;
            mc.field_71439_g.field_70177_z = mc.field_71439_g.field_70126_B = 180f;
            mc.field_71439_g.field_70125_A = mc.field_71439_g.field_70127_C = 0f;
            if (ticks < 80) return false;
            ImageIO.write(ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d, mc.func_147110_a()),
                    "png", new File(output, "journeymap_label-seated.png"));
            int label = labelPixels(mc);
            System.out.println(String.format(Locale.ROOT,
                    "[evmevel] journeymap-labels measured seated label pixels=%d (on foot %d)",
                    label, onFoot));
            require(label > 300,
                    "JourneyMap waypoint label is drawn below Y=256 while seated in a craft: " + label
                            + " label pixels (on foot " + onFoot + ")");
            System.out.println("[evmevel] journeymap-labels PASS low-altitude waypoint label visible on foot and seated in a craft");
            return true;
        }
        return false;
    }

    /**
     * Reads a band one third of the screen wide and one sixth high, starting at x = width/3 and y
     * = height/2 in GL's bottom-up coordinates. For 1920x1080 that is 640x180 pixels at (640,
     * 540), which is 460800 bytes.
     */
    private static int labelPixels(Minecraft mc) {
        int w = mc.field_71443_c / 3, h = mc.field_71440_d / 6;
        int x = mc.field_71443_c / 3, y = mc.field_71440_d / 2;
        ByteBuffer pixels = BufferUtils.createByteBuffer(w * h * 4);
        // The current framebuffer binding is saved and restored after the read, so rendering
        // continues on whatever target was bound before.
        int previous = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        if (OpenGlHelper.func_148822_b()) mc.func_147110_a().func_147610_a(false);
        // Pack alignment 1 keeps rows unpadded, so pixel i starts at byte i*4.
        GL11.glPixelStorei(GL11.GL_PACK_ALIGNMENT, 1);
        GL11.glReadPixels(x, y, w, h, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixels);
        OpenGlHelper.func_153171_g(OpenGlHelper.field_153198_e, previous);
        int count = 0;
        for (int i = 0; i < w * h; i++) {
            // Ignores a 27x27 square at the band's centre, where the offset in both axes is at
            // most 13.
            if (Math.abs(i % w - w / 2) < 14 && Math.abs(i / w - h / 2) < 14) continue;
            int r = pixels.get(i * 4) & 0xff, g = pixels.get(i * 4 + 1) & 0xff, b = pixels.get(i * 4 + 2) & 0xff;
            // A pixel counts as dark when red and green are below 120 and blue is below 150.
            if (r < 120 && g < 120 && b < 150) count++;
        }
        return count;
    }

    /**
     * Returns the first live EntityGroundVehicle in the client world's entity list, or null if
     * there is none.
     */
    private static EntityGroundVehicle craft(Minecraft mc) {
        for (Entity e : mc.field_71441_e.field_72996_f)
            if (e instanceof EntityGroundVehicle && !e.field_70128_L) return (EntityGroundVehicle) e;
        return null;
    }

    /**
     * Resetting ticks makes each stage's waits and timeout relative to the moment the stage was
     * entered.
     */
    private static void next(int value) { stage = value; ticks = 0; }
    private static void require(boolean ok, String message) {
        // The message carries the current stage, so a failure shows which step stopped.
        if (!ok) throw new IllegalStateException("journeymap-labels stage=" + stage + " " + message);
    }
}
