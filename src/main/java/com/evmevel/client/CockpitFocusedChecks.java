/*
 * Runs a one-shot client check sequence driven by a call counter: tick returns false until its
 * 80th call, then runs the server-side cockpit checks on the integrated server's executor and
 * waits for them. It then runs the visual clock check and the client render and dialog checks, and
 * returns true. The first call resets the open screen and two option fields, so later checks start
 * from fixed settings. visualClock builds an unplaced cockpit, toggles its screen lift and checks
 * that the screen pose ignores large jumps in the world value read by func_82737_E, while an
 * authored frame follows that value.
 */
package com.evmevel.client;

import com.evmevel.tiles.TileEntityCockpit;

import java.io.File;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.math.BlockPos;

final class CockpitFocusedChecks {
    /**
     * Static and never reset, so only the 80th call runs the checks; every later call sees a value
     * above 80 and returns false.
     */
    private static int ticks;

    static boolean tick(Minecraft mc, File output) throws Exception {
        // Only the first call changes client state; calls 2 to 79 only count.
        if (++ticks == 1) {
            mc.func_147108_a(null);
            mc.field_71474_y.field_82881_y = false;
            mc.field_71474_y.field_151451_c = 3;
        }
        if (ticks != 80) return false;
        // The runtime checks use server world 0 and the first listed player, so they are queued on
        // the server's executor, and get() blocks this thread until they finish; the checked
        // exception is wrapped so it can leave the lambda, and get() raises the failure here.
        mc.func_71401_C().func_152344_a(() -> {
            try {
                CockpitRuntimeChecks.run(mc.func_71401_C().func_71218_a(0),
                    (EntityPlayerMP)mc.func_71401_C().func_184103_al()
                        .func_181057_v().get(0));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }).get();
        visualClock(mc);
        CockpitRedstoneRenderChecks.run(mc, output);
        CockpitControlDialogChecks.run(mc, output);
        CockpitDialogRuntimeChecks.runStandalone(mc, output);
        CompanyScreenLayerRuntimeChecks.run(mc, output);
        VehicleStatusRenderChecks.run(mc, output);
        System.out.println("[evmevel][reprolab] cockpit-focused PASS");
        return true;
    }

    private static void visualClock(Minecraft mc) {
        TileEntityCockpit cockpit = new TileEntityCockpit();
        cockpit.func_145834_a(mc.field_71441_e);
        cockpit.func_174878_a(new BlockPos(2048, 128, 2048));
        // A freshly built cockpit must report a zero screen pose before any toggle.
        if (cockpit.screens(0) != 0) {
            throw new IllegalStateException("Cold cockpit visual pose");
        }
        cockpit.screenLift.toggle(1_000L);
        double begin = cockpit.screens(0);
        long saved = mc.field_71441_e.func_82737_E();
        long visualTick = CockpitVisualMotion.animationTick(cockpit);
        try {
            mc.field_71441_e.func_82738_a(saved + 1_000_000L);
            double ahead = cockpit.screens(.5F);
            mc.field_71441_e.func_82738_a(saved - 1_000_000L);
            double behind = cockpit.screens(.5F);
            // At partial tick .5, jumping the saved value forward and then back by a million may
            // only move the pose forward (begin ≤ ahead ≤ behind), and it must stay under .05,
            // which the failure messages call ignoring server clock corrections.
            if (begin != 0 || ahead < begin || behind < ahead || behind > .05) {
                throw new IllegalStateException("Server time correction changed cockpit visual motion");
            }
            long frameTick = CockpitVisualMotion.animationTick(cockpit);
            // Across both jumps, animationTick may advance by at most one.
            if (frameTick < visualTick || frameTick - visualTick > 1L) {
                throw new IllegalStateException("Cockpit artwork followed server clock correction");
            }
            mc.field_71441_e.func_82738_a(1_015L);
            CockpitVisualMotion.authoredFrame(() -> {
                // Inside authoredFrame, the value set to 1015 must put the pose at exactly .5,
                // within 1e-8.
                if (Math.abs(cockpit.screens(0) - .5) > 1.0e-8) {
                    throw new IllegalStateException("Authored documentation timeline changed");
                }
            });
            // Once authoredFrame returns, the pose must fall back below .05, so the authored
            // timeline does not carry over.
            if (cockpit.screens(0) > .05) throw new IllegalStateException("Authored timeline leaked into gameplay");
        } finally {
            // The saved value is restored even when a check throws.
            mc.field_71441_e.func_82738_a(saved);
        }
        System.out.println("[evmevel][reprolab] cockpit-network-clock-live PASS real-client-proxy mechanisms-and-artwork forward-backward-time-corrections isolated-authored-frames");
    }
}
