/*
 * Drives the coupler checks one client tick at a time and returns true only after every stage has
 * passed. Environment flags can hand the whole run to one of four arm-coupler drivers instead.
 * Otherwise it closes any screen, waits 40 ticks, runs the server-world checks on the integrated
 * server thread, then the client checks, and then polls terrain-access checks until they report
 * done. The static ticks counter holds the stage: counting up while waiting, and -1 after the main
 * checks.
 */
package com.evmevel.client;

import com.evmevel.coupler.CouplerStaticChecks;
import com.evmevel.vehicle.VehicleArticulationLimitChecks;
import com.evmevel.vehicle.VehicleCouplerPhysicsChecks;
import com.evmevel.vehicle.VehicleCouplerSectionChecks;
import com.evmevel.vehicle.VehicleSegmentControllerChecks;
import com.evmevel.vehicle.VehicleTrainDriveChecks;
import com.evmevel.vehicle.VehicleTurningCostChecks;
import com.evmevel.vehicle.VehicleVerticalCouplerChecks;

import java.io.File;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

final class VehicleCouplerLiveChecks {
    /**
     * Static, so the stage persists across calls; nothing here returns it to 0.
     */
    private static int ticks;

    static boolean tick(Minecraft mc, File output) throws Exception {
        // The flags are tested in this order, so when several are set to 1 the first match wins
        // and ticks is never touched.
        if ("1".equals(System.getenv("VANDOR_LABS_COUPLER_PEERS_ONLY"))) {
            return VehicleArmCouplerPeersLiveChecks.tick(mc, output);
        }
        if ("1".equals(System.getenv("VANDOR_LABS_COUPLER_ARM_RELEASE_ONLY"))) {
            return VehicleArmCouplerReleaseLiveChecks.tick(mc, output);
        }
        if ("1".equals(System.getenv("VANDOR_LABS_COUPLER_ARM_MULTI_ONLY"))) {
            return VehicleArmCouplerOwnershipConsumerChecks.tick(mc, output);
        }
        if ("1".equals(System.getenv("VANDOR_LABS_COUPLER_ARM_ONLY"))) {
            return VehicleArmCouplerLiveChecks.tick(mc, output);
        }
        // After the main checks, each call polls terrain access; the PASS line prints, and true is
        // returned, only once that poll succeeds.
        if (ticks < 0) {
            if (!VehicleTerrainAccessChecks.tick(mc)) {
                return false;
            }
            System.out.println("[evmevel][reprolab] coupler-articulation-live PASS "
                + ("1".equals(System.getenv("VANDOR_LABS_COUPLER_VERTICAL_ONLY"))
                ? "vertical topology saved-poses server-driver terrain-access"
                : "physics rendering terrain-access"));
            return true;
        }
        mc.field_71474_y.field_82881_y = false;
        mc.func_147108_a(null);
        // The first 39 calls return false, and the 40th call, with ticks at 40, goes on to the
        // checks.
        if (++ticks < 40) {
            return false;
        }
        // The lambda runs on the server thread, and get() blocks this client tick until it
        // finishes, so a failure inside surfaces here. Checked exceptions are wrapped because the
        // task cannot throw them.
        mc.func_71401_C().func_152344_a(() -> {
            WorldServer world = mc.func_71401_C().func_71218_a(0);
            if ("1".equals(System.getenv("VANDOR_LABS_COUPLER_VERTICAL_ONLY"))) {
                try {
                    VehicleVerticalCouplerChecks.run(world,
                        (EntityPlayerMP) mc.func_71401_C().func_184103_al().func_181057_v().get(0));
                } catch (Exception failure) {
                    throw new IllegalStateException(failure);
                }
                return;
            }
            try {
                VehicleArticulationLimitChecks.run(world);
                VehicleTurningCostChecks.run(world);
                VehicleTrainDriveChecks.run(world);
            } catch (Exception failure) {
                throw new IllegalStateException(failure);
            }
            VehicleSegmentControllerChecks.run(world,
                (EntityPlayerMP) mc.func_71401_C().func_184103_al().func_181057_v().get(0));
            VehicleCouplerSectionChecks.run(world);
            VehicleCouplerPhysicsChecks.run(world);
            CouplerStaticChecks.run(world, new BlockPos(900, 100, 900));
        }).get();
        // Vertical-only runs skip the client coupler and render checks.
        if (!"1".equals(System.getenv("VANDOR_LABS_COUPLER_VERTICAL_ONLY"))) {
            CouplerClientChecks.run(mc, output);
            VehicleCouplerRenderChecks.run(mc, output);
        }
        // Setting -1 moves later calls to the terrain-access stage; this call still returns false.
        ticks = -1;
        return false;
    }

    private VehicleCouplerLiveChecks() { }
}
