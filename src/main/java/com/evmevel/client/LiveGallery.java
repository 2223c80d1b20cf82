/*
 * Builds an ordered list of camera shots placed relative to an origin block, then is driven by
 * repeated calls to tick, which handles one shot at a time. On a shot's first tick it sets client
 * fields and queues a lambda that moves the first player in the returned list to the shot. It then
 * waits until the local player is within the 0.01 threshold, holds the angles for SETTLE_TICKS
 * ticks and writes prefix-name.png. The index, ticks and settled counters carry progress between
 * calls, so shots are taken in insertion order and tick must keep being called until it returns
 * true. place is a separate helper that puts a stack in the main hand and reports whether using it
 * on a block returned SUCCESS.
 */
package com.evmevel.client;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumActionResult;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

/**
 * Screenshot driver: moves the local flying player through a list of camera
 * shots and saves a framebuffer screenshot of each one.
 */
final class LiveGallery {
    /**
     * Consecutive in-position ticks before capture: with the player already in place, the image is
     * saved on the 30th matching tick.
     */
    private static final int SETTLE_TICKS = 30;

    private static final class Shot {
        final String name;
        final double x, y, z;
        final float yaw, pitch;
        Shot(String name, double x, double y, double z, float yaw, float pitch) {
            this.name=name; this.x=x; this.y=y; this.z=z; this.yaw=yaw; this.pitch=pitch;
        }
    }

    private final String prefix;
    private final BlockPos origin;
    /**
     * Shots in capture order; shot() appends, so the order of the fluent calls decides the order
     * of the files.
     */
    private final List<Shot> shots = new ArrayList<Shot>();
    /**
     * Index of the current shot, ticks since that shot began (reset per shot) and consecutive
     * ticks it has stayed in position.
     */
    private int index, ticks, settled;

    LiveGallery(String prefix, BlockPos origin) { this.prefix=prefix; this.origin=origin; }

    LiveGallery shot(String name, double x, double y, double z,
                     float yaw, float pitch) {
        // Offsets are added to the three origin coordinates in x, y, z order, so x=2 on an origin
        // at x=100 gives 102.
        shots.add(new Shot(name, origin.func_177958_n()+x, origin.func_177956_o()+y,
                origin.func_177952_p()+z, yaw, pitch));
        return this;
    }

    boolean tick(Minecraft mc, File output) throws Exception {
        // Returns true at once when every shot is done, including when no shot was ever added.
        if (index >= shots.size()) return true;
        Shot shot = shots.get(index);
        if (mc.field_71462_r != null) mc.func_147108_a(null);
        // Setup and the queued move run only on a shot's first tick; later ticks only wait and
        // check.
        if (ticks == 0) {
            mc.field_71474_y.field_74320_O = 0;
            mc.field_71474_y.field_74319_N = true;
            mc.func_175607_a(mc.field_71439_g);
            mc.func_71401_C().func_152344_a(() -> {
                EntityPlayerMP player = mc.func_71401_C()
                        .func_184103_al().func_181057_v().get(0);
                player.field_71075_bZ.field_75101_c = true;
                player.field_71075_bZ.field_75100_b = true;
                player.func_71016_p();
                player.field_71135_a.func_147364_a(shot.x, shot.y, shot.z,
                        shot.yaw, shot.pitch);
            });
        }
        // The 600-tick limit counts settle ticks too, so a shot that never arrives throws instead
        // of stalling the gallery.
        if (++ticks > 600) throw new IllegalStateException(
                "Gallery camera never reached shot " + shot.name);
        // Any tick outside the threshold restarts the settle count from zero.
        if (mc.field_71439_g.func_70092_e(shot.x, shot.y, shot.z) > 0.01) {
            settled = 0; return false;
        }
        mc.field_71439_g.field_70177_z = mc.field_71439_g.field_70126_B = shot.yaw;
        mc.field_71439_g.field_70125_A = mc.field_71439_g.field_70127_C = shot.pitch;
        if (++settled < SETTLE_TICKS) return false;
        ImageIO.write(ScreenShotHelper.func_186719_a(mc.field_71443_c,
                        mc.field_71440_d, mc.func_147110_a()), "png",
                new File(output, prefix+"-"+shot.name+".png"));
        // Resetting both counters makes the next call start the next shot's setup; true is
        // returned right after the last capture.
        ++index; ticks = 0; settled = 0;
        return index >= shots.size();
    }

    static boolean place(WorldServer world, EntityPlayerMP player,
                         ItemStack stack, BlockPos support, EnumFacing face,
                         float x, float y, float z) {
        player.func_184611_a(EnumHand.MAIN_HAND, stack);
        return stack.func_77973_b().func_180614_a(player, world, support,
                EnumHand.MAIN_HAND, face, x, y, z) == EnumActionResult.SUCCESS;
    }
}
