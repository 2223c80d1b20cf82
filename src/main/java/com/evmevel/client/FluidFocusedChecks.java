/*
 * Runs a staged sequence of client checks, driven by repeated calls to tick, which return true
 * only once every stage has passed. The static ticks counter spans calls. The first call adjusts
 * settings on mc. On the 80th call, a batch of world checks runs on the integrated server's
 * thread. From the 200th call, WaterloggedSurfaceChecks runs once. After that, three live checks
 * are polled in order. Because ticks and checked are static, a second run in the same process
 * repeats none of the early steps.
 */
package com.evmevel.client;

import java.io.File;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.world.WorldServer;

final class FluidFocusedChecks {

    private static int ticks;
    private static boolean checked;

    static boolean tick(Minecraft mc, File output) throws Exception {
        if (++ticks == 1) {
            mc.func_147108_a(null);
            mc.field_71474_y.field_82881_y = false;
            mc.field_71474_y.field_151451_c = 6;
        }
        if (ticks == 80) {
            // The server-side batch is submitted through func_152344_a, and get() blocks this
            // thread until it finishes, so every later stage sees its world changes.
            mc.func_71401_C().func_152344_a(() -> {
                WorldServer world = mc.func_71401_C().func_71218_a(0);
                EntityPlayerMP player = mc.func_71401_C().func_184103_al()
                        .func_181057_v().get(0);
                VanillaTextureCopyChecks.run(world);
                StairConfigurationChecks.server(world, player);
                DoorWaterGushChecks.run(world);
                OpeningFluidRuntimeChecks.run(world);
                SpongeFluidChecks.run(world);
                DoorSecurityRuntimeChecks.run(world);
                TokenSlotVisualChecks.build(world);
                player.field_71135_a.func_147364_a(326, 34, 142, 0, 0);
            }).get();
        }
        if (ticks < 200) {
            return false;
        }
        // checked keeps the one-off surface check from rerunning on the many later calls spent
        // waiting on the live checks.
        if (!checked) {
            WaterloggedSurfaceChecks.run(mc, output);
            checked = true;
        }
        // Each live check returns false while still in progress. Returning false here makes the
        // caller tick again, so a later check never starts before an earlier one passes.
        if (!StairDialogLiveChecks.tick(mc, output)) {
            return false;
        }
        if (!DiagonalTrapdoorDirectionLiveChecks.tick(mc, output)) {
            return false;
        }
        if (!MountFilterLiveChecks.tick(mc, output)) {
            return false;
        }
        System.out.println("[evmevel][reprolab] fluid-focused PASS");
        return true;
    }
}
