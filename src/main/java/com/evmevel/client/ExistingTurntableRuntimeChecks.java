/*
 * Checks, every 10 client ticks, that a turntable controller at a configured position keeps
 * rotating under an adjacent Power Lever and holds its heading when paused. Each stage runs on the
 * server and returns true when its condition is met, which moves stage forward. Stage 0 switches
 * the lever off if needed, resets the controller to rotation mode 1 with no channels, scans, and
 * switches the lever on. Stage 1 requires real rotation and switches the lever off. Stage 2 checks
 * the held heading and restores. Finishing stage 2 writes a screenshot to the given directory.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockIndustrialLever;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.TileEntityTurntableController;
import com.evmevel.turntable.EntityTurntable;
import com.evmevel.turntable.TurntablePerformance;

import java.io.File;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

final class ExistingTurntableRuntimeChecks {
    /**
     * Moves forward only when the server task returns true. At 3 the check is complete.
     */
    private static int stage;
    private static long started;
    /**
     * Heading read in stage 1 and compared against the paused heading in stage 2.
     */
    private static double angle;
    /**
     * Found in stage 0 as the first side, in EnumFacing order, that holds a BlockIndustrialLever.
     * It is kept for the later stages.
     */
    private static BlockPos input;

    /**
     * Parts are not trimmed, so "1, 2, 3" throws NumberFormatException.
     */
    private static BlockPos position() {
        String[] values = System.getProperty("evmevel.turntableTestPosition", "").split(",");
        if (values.length != 3) throw new IllegalArgumentException("Set turntableTestPosition to x,y,z");
        return new BlockPos(Integer.parseInt(values[0]), Integer.parseInt(values[1]), Integer.parseInt(values[2]));
    }

    static boolean tick(Minecraft mc, int ticks, File directory) throws Exception {
        if (stage == 3) return true;
        // Runs only on ticks 1, 11, 21 and so on.
        if (ticks % 10 != 1) return false;
        // Copied into a local so the server lambda captures a fixed value.
        int step = stage;
        boolean ready = mc.func_71401_C().func_175586_a(() -> {
            WorldServer world = mc.func_71401_C().func_71218_a(0);
            BlockPos at = position();
            world.func_175726_f(at);
            if (!(world.func_175625_s(at) instanceof TileEntityTurntableController)) throw new IllegalStateException("No turntable controller at test position");
            TileEntityTurntableController controller = (TileEntityTurntableController) world.func_175625_s(at);
            EntityPlayerMP player = mc.func_71401_C().func_184103_al().func_152612_a(mc.field_71439_g.func_70005_c_());
            if (step == 0) {
                player.func_70095_a(false); player.field_71075_bZ.field_75100_b = true; player.func_71016_p();
                player.field_71135_a.func_147364_a(at.func_177958_n() - 5, at.func_177956_o() + 5, at.func_177952_p() - 6, -45.0F, 30.0F);
                for (EnumFacing side : EnumFacing.values())
                    if (world.func_180495_p(at.func_177972_a(side)).func_177230_c() instanceof BlockIndustrialLever) { input = at.func_177972_a(side); break; }
                if (input == null) throw new IllegalStateException("Place a Power Lever beside the controller for this check");
                BlockIndustrialLever lever = (BlockIndustrialLever) world.func_180495_p(input).func_177230_c();
                // A lever that is already powered is toggled off first, so the click at the end of
                // stage 0 turns it on.
                if (world.func_180495_p(input).func_177229_b(BlockIndustrialLever.POWERED))
                    lever.func_180639_a(world, input, world.func_180495_p(input), player, EnumHand.MAIN_HAND, EnumFacing.UP, 0.5F, 0.5F, 0.5F);
                if (controller.display() != null) TurntableTransactionsChecks.restore(controller, player);
                controller.rotationMode = 1;
                controller.rotationChannels = ChannelList.EMPTY;
                TurntableTransactionsChecks.scan(controller, player);
                lever.func_180639_a(world, input, world.func_180495_p(input), player, EnumHand.MAIN_HAND, EnumFacing.UP, 0.5F, 0.5F, 0.5F);
                started = world.func_82737_E();
                return true;
            }
            if (step == 1) {
                // Waits 800 ticks when TurntablePerformance.ENABLED is set and 360 otherwise,
                // counted from the lever click.
                if (world.func_82737_E() - started < (TurntablePerformance.ENABLED ? 800 : 360)) return false;
                EntityTurntable display = controller.display();
                angle = display == null ? 0.0D : display.angle();
                System.out.println("[evmevel][reprolab] existing-turntable status=" + controller.message
                        + " angle=" + angle + " powered=" + controller.running());
                // Passing needs a display, a running controller, at least 10 degrees turned, and a
                // message starting with "Rotating".
                if (display == null || !controller.running() || angle < 10.0D || !controller.message.startsWith("Rotating")) {
                    throw new IllegalStateException("Existing turntable stopped: " + controller.message + " angle=" + angle);
                }
                BlockIndustrialLever lever = (BlockIndustrialLever) world.func_180495_p(input).func_177230_c();
                lever.func_180639_a(world, input, world.func_180495_p(input), player, EnumHand.MAIN_HAND, EnumFacing.UP, 0.5F, 0.5F, 0.5F);
                started = world.func_82737_E();
                return true;
            }
            if (world.func_82737_E() - started < (TurntablePerformance.ENABLED ? 240 : 40)) return false;
            EntityTurntable paused = controller.display();
            // Wraps the heading change into a distance of at most 180 degrees. For example, from
            // 359.8 to 0.1: 0.1 - 359.8 + 540 = 180.3, and after % 360 and - 180 that leaves 0.3,
            // which is within the 0.6 limit.
            double held = paused == null ? 0.0D : Math.abs(((paused.angle() - angle + 540.0D) % 360.0D) - 180.0D);
            if (paused == null || controller.running() || held > 0.6D) {
                throw new IllegalStateException("Existing turntable did not retain its paused heading: " + controller.message);
            }
            TurntableTransactionsChecks.restore(controller, player);
            // After restoring, the controller must no longer hold a capture id.
            if (controller.captureId != null) throw new IllegalStateException("Existing turntable return retained: " + controller.message);
            return true;
        }).get();
        if (ready) {
            stage++;
            // The screenshot is written once, on the call that completes stage 2.
            if (stage == 3) {
                ImageIO.write(ScreenShotHelper.func_186719_a(mc.field_71443_c, mc.field_71440_d, mc.func_147110_a()),
                        "png", new File(directory, "shot_existing_turntable.png"));
                System.out.println("[evmevel][reprolab] existing-turntable PASS sustained Power Lever rotation angle=" + angle + " and explicit Restore");
                return true;
            }
        }
        return false;
    }
}
