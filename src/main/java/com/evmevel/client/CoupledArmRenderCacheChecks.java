/*
 * Checks, on a live client vehicle, that articulation.renderBody caches its result per render
 * partial. After one warm call, 1024 requests split across two distinct framebuffers must return
 * the same object without moving either VehicleArmVisualMotion counter. A new partial must raise
 * the first counter by exactly one and the fit counter by at most one, and a later request from
 * the shadow framebuffer must reuse that result. The allocation and time taken by the repeated
 * requests are printed. The framebuffers are deleted and the earlier binding restored whatever
 * happens.
 */
package com.evmevel.client;

import com.evmevel.physics.RigidTransform;
import com.evmevel.vehicle.EntityGroundVehicle;

import java.lang.management.ManagementFactory;

import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/** Proves per-render cache behavior across main/shadow framebuffers. */
@SideOnly(Side.CLIENT)
final class CoupledArmRenderCacheChecks {
    private static void need(boolean value, String why) {
        if (!value) throw new AssertionError("Coupled arm render cache: " + why);
    }

    static void run(EntityGroundVehicle craft, BlockPos child) {
        need(craft.field_70170_p.field_72995_K && craft.view != null,
                "actual client craft required");
        int body = craft.articulation.bodyAt(child);
        need(body > 0, "actual articulated child required");
        need(OpenGlHelper.func_148822_b(),
                "main/shadow framebuffer fixture unavailable");
        // Saved so the finally block can rebind it even when a check fails.
        int previous = GL11.glGetInteger(GL30.GL_FRAMEBUFFER_BINDING);
        Framebuffer main = null;
        Framebuffer shadow = null;
        try {
            main = new Framebuffer(16, 16, true);
            shadow = new Framebuffer(16, 16, true);
            need(main.field_147616_f != shadow.field_147616_f,
                    "independent main/shadow targets");
            // stats() counters are compared by index before and after each step; index 1 is the
            // fit count reported as partialFits.
            long[] before = VehicleArmVisualMotion.stats();
            main.func_147610_a(false);
            RigidTransform expected = craft.articulation.renderBody(body, .375F);
            long[] warm = VehicleArmVisualMotion.stats();
            need(warm[1] - before[1] <= 1L,
                    "at most one fit prepares this frame and partial");
            // Per-thread allocation can only be measured through the com.sun.management extension;
            // when that is absent or unsupported, bytes and allocated stay at -1.
            com.sun.management.ThreadMXBean bean =
                    ManagementFactory.getThreadMXBean()
                            instanceof com.sun.management.ThreadMXBean
                            ? (com.sun.management.ThreadMXBean)
                            ManagementFactory.getThreadMXBean() : null;
            if (bean != null && bean.isThreadAllocatedMemorySupported()
                    && !bean.isThreadAllocatedMemoryEnabled())
                bean.setThreadAllocatedMemoryEnabled(true);
            long thread = Thread.currentThread().getId();
            long bytes = bean != null && bean.isThreadAllocatedMemoryEnabled()
                    ? bean.getThreadAllocatedBytes(thread) : -1L;
            long started = System.nanoTime();
            int requests = 0;
            // Two passes of 512, with the main target bound and then the shadow target, make 1024
            // requests; each must return the very instance from the warm call.
            for (int framePass = 0; framePass < 2; framePass++) {
                (framePass == 0 ? main : shadow).func_147610_a(false);
                for (int i = 0; i < 512; i++) {
                    need(craft.articulation.renderBody(body, .375F) == expected,
                            "same-clock body result retained across main/shadow requests");
                    requests++;
                }
            }
            long nanos = System.nanoTime() - started;
            long allocated = bytes < 0L ? -1L
                    : bean.getThreadAllocatedBytes(thread) - bytes;
            long[] repeated = VehicleArmVisualMotion.stats();
            need(repeated[0] == warm[0] && repeated[1] == warm[1],
                    "repeated body requests must not resample or refit the graph");
            // Partial .625 differs from .375, so this call must prepare afresh: exactly one more
            // on counter 0 and at most one more fit.
            craft.articulation.renderBody(body, .625F);
            long[] changed = VehicleArmVisualMotion.stats();
            need(changed[0] == repeated[0] + 1L
                            && changed[1] - repeated[1] <= 1L,
                    "changed partial prepares at most one visual graph");
            // Binding the other target and asking again at .625 must leave both counters
            // unchanged.
            shadow.func_147610_a(false);
            RigidTransform revised = craft.articulation.renderBody(body, .625F);
            need(revised != null, "new partial result");
            long[] held = VehicleArmVisualMotion.stats();
            need(held[0] == changed[0] && held[1] == changed[1],
                    "shadow request reuses the changed-partial graph");
            System.out.println("[evmevel][reprolab] coupled-arm-render-cache PASS"
                    + " requests=" + requests
                    + " repeatedFits=0"
                    + " partialFits=" + (changed[1] - repeated[1])
                    + " bytes=" + allocated
                    + " nanos=" + nanos
                    + " distinct-main-shadow-framebuffers");
        } finally {
            // Both buffers are deleted and the saved framebuffer rebound, even after a failed
            // check.
            if (main != null) main.func_147608_a();
            if (shadow != null) shadow.func_147608_a();
            OpenGlHelper.func_153171_g(OpenGlHelper.field_153198_e, previous);
        }
    }

    private CoupledArmRenderCacheChecks() {}
}
