/*
 * Drives a multi-call client check that a player can walk on a rotating turntable: each step call
 * advances a static counter through setup, a held movement key, a pause check and cleanup. World
 * changes and tile reads run on the integrated server as tasks awaited with get, while key input
 * and client position stay on the client. Client and server distances and the paused pose are
 * checked at the end. done then stays true, so the sequence runs once per class load.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockTurntableSurface;
import com.evmevel.blocks.BlockVandorDirectional;
import com.evmevel.tiles.TileEntityTurntableController;

import net.minecraft.block.Block;
import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

final class TurntableMovementRuntimeChecks {
    /**
     * The 5x5 surface spans ROOT+(0..4, 0, 0..4), and the controller sits at OWNER.
     */
    private static final BlockPos ROOT = new BlockPos(340, 31, 130);
    private static final BlockPos OWNER = ROOT.func_177976_e();
    private static int ticks;
    private static boolean done;
    /**
     * x and z mark the centre of the surface, where the player is placed and from which both
     * distances are measured.
     */
    private static double x;
    private static double z;
    private static double clientDistance;
    private static double serverDistance;
    /**
     * World time and display angle recorded when the mode is switched, used later to check that
     * the pose held.
     */
    private static long stoppedAt;
    private static double stoppedAngle;

    static boolean done() { return done; }

    /**
     * Returns false while the sequence is still running and true once it has passed; a failed
     * check throws instead.
     */
    static boolean step(final Minecraft mc) throws Exception {
        if (done) return true;
        // First call: the server clears the space above the surface, lays it, places an
        // east-facing controller with mode 2, rpm 2 and height 1, scans and moves the player to
        // the centre; the client copy is then set to the same point with zero motion.
        if (ticks == 0) {
            x = ROOT.func_177958_n() + 2.5D;
            z = ROOT.func_177952_p() + 2.5D;
            mc.func_71401_C().func_152344_a(() -> {
                try {
                    WorldServer world = mc.func_71401_C().func_71218_a(0);
                    EntityPlayerMP player = mc.func_71401_C()
                        .func_184103_al().func_152612_a(mc.field_71439_g.func_70005_c_());
                    BlockTurntableSurface surface = (BlockTurntableSurface)
                        Block.func_149684_b("evmevel:turntable_surface");
                    for (BlockPos cell : BlockPos.func_177980_a(
                            ROOT.func_177984_a(), ROOT.func_177982_a(4, 3, 4))) {
                        world.func_175698_g(cell);
                    }
                    for (int u = 0; u < 5; u++) {
                        for (int v = 0; v < 5; v++) {
                            world.func_175656_a(ROOT.func_177982_a(u, 0, v),
                                surface.func_176223_P());
                        }
                    }
                    world.func_175656_a(OWNER, Block.func_149684_b(
                        "evmevel:turntable_controller").func_176223_P()
                        .func_177226_a(BlockVandorDirectional.FACING, EnumFacing.EAST));
                    TileEntityTurntableController tile = (TileEntityTurntableController)
                        world.func_175625_s(OWNER);
                    tile.rotationMode = 2;
                    tile.rpm = 2;
                    tile.height = 1;
                    tile.scan(player);
                    player.field_71075_bZ.field_75100_b = false;
                    player.func_71016_p();
                    player.field_71135_a.func_147364_a(x, ROOT.func_177956_o() + 1.0D,
                        z, 0.0F, 0.0F);
                } catch (Exception exception) {
                    throw new IllegalStateException(exception);
                }
            }).get();
            mc.field_71439_g.field_71075_bZ.field_75100_b = false;
            mc.field_71439_g.func_70080_a(x, ROOT.func_177956_o() + 1.0D, z, 0.0F, 0.0F);
            mc.field_71439_g.field_70159_w = mc.field_71439_g.field_70179_y =
                mc.field_71439_g.field_70181_x = 0.0D;
            mc.field_71439_g.field_70122_E = true;
        }
        // The counter is raised after this test, so the key is pressed on the call that sees 20
        // and released twelve calls later, when the raised counter reaches 33.
        if (ticks == 20) KeyBinding.func_74510_a(
            mc.field_71474_y.field_74351_w.func_151463_i(), true);
        ticks++;
        if (ticks < 33) return false;
        // Takes the client distance, then on the server requires a display turned by at least 1.0,
        // records time and angle, switches to mode 1 and returns the server distance.
        if (ticks == 33) {
            KeyBinding.func_74510_a(mc.field_71474_y.field_74351_w.func_151463_i(), false);
            clientDistance = Math.hypot(mc.field_71439_g.field_70165_t - x,
                mc.field_71439_g.field_70161_v - z);
            serverDistance = mc.func_71401_C().func_175586_a(() -> {
                EntityPlayerMP player = mc.func_71401_C().func_184103_al()
                    .func_152612_a(mc.field_71439_g.func_70005_c_());
                TileEntityTurntableController tile = (TileEntityTurntableController)
                    mc.func_71401_C().func_71218_a(0).func_175625_s(OWNER);
                if (tile.display() == null || tile.display().angle() < 1.0D) {
                    throw new IllegalStateException("Movement fixture did not rotate");
                }
                stoppedAt = player.field_70170_p.func_82737_E();
                stoppedAngle = tile.display().angle();
                tile.rotationMode = 1;
                tile.changed();
                return Math.hypot(player.field_70165_t - x, player.field_70161_v - z);
            }).get();
            return false;
        }
        // Ten calls later the capture must still exist, the angle must be within 0.001 of
        // stoppedAngle and the clock more than two ticks past stoppedAt; the capture is then
        // restored and released, and the controller and surface removed.
        if (ticks < 43) return false;
        mc.func_71401_C().func_152344_a(() -> {
            WorldServer world = mc.func_71401_C().func_71218_a(0);
            TileEntityTurntableController tile = (TileEntityTurntableController)
                world.func_175625_s(OWNER);
            if (tile.captureId == null || tile.display() == null ||
                    Math.abs(tile.display().angle() - stoppedAngle) > 0.001D ||
                    world.func_82737_E() <= stoppedAt + 2L) {
                throw new IllegalStateException("Paused turntable lost its captured pose");
            }
            try {
                tile.restore(mc.func_71401_C().func_184103_al()
                    .func_152612_a(mc.field_71439_g.func_70005_c_()));
            } catch (Exception exception) {
                throw new IllegalStateException("Explicit turntable restore", exception);
            }
            tile.release();
            world.func_175698_g(OWNER);
            for (int u = 0; u < 5; u++) {
                for (int v = 0; v < 5; v++) {
                    world.func_175698_g(ROOT.func_177982_a(u, 0, v));
                }
            }
        }).get();
        // Both sides must have moved from the centre, the client by at least 0.6 and the server by
        // at least 0.4, and must agree within 1.5.
        if (clientDistance < 0.6D || serverDistance < 0.4D ||
                Math.abs(clientDistance - serverDistance) > 1.5D) {
            throw new IllegalStateException("Turntable forward input lost: client=" +
                clientDistance + " server=" + serverDistance);
        }
        done = true;
        System.out.println("[evmevel][reprolab] turntable-walking PASS " +
            "actual forward key while rotating client=" + clientDistance +
            " server=" + serverDistance);
        return true;
    }
}
