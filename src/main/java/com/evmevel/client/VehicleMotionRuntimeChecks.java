/*
 * Builds a two-cell hull and two client-side vehicle entities that are never added to the world,
 * then checks how they apply authoritative state packets. The observer is fed a yaw that crosses
 * the ±180 boundary, a vanilla position update and a stale older packet. The locally driven craft
 * must take a new yaw at once while its visual yaw eases toward it. The shared pose's world/local
 * transform must also round-trip for a far cell. VehiclePerformanceRuntimeChecks runs first, and
 * done makes every later call return true immediately.
 */
package com.evmevel.client;

import com.evmevel.blocks.ModBlocks;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleNetwork;
import com.evmevel.vehicle.VehiclePose;
import com.evmevel.vehicle.VehicleStructure;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.init.Blocks;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.Vec3d;

public final class VehicleMotionRuntimeChecks {
    private static boolean done;

    private static void require(boolean value, String message) {
        if (!value) throw new IllegalStateException("vehicle motion: " + message);
    }

    /**
     * Performs every check within one call; if a requirement throws, done stays false and the next
     * call repeats everything, including the performance run.
     */
    public static boolean tick(Minecraft mc, File output) throws Exception {
        if (done) return true;
        VehiclePerformanceRuntimeChecks.run(mc);
        List<VehicleStructure.Cell> cells = new ArrayList<>();
        cells.add(new VehicleStructure.Cell(BlockPos.field_177992_a, ModBlocks.PILOT_SEAT.func_176223_P(), null));
        cells.add(new VehicleStructure.Cell(new BlockPos(31, 0, 0), Blocks.field_150348_b.func_176223_P(), null));
        VehicleStructure hull = new VehicleStructure(cells, BlockPos.field_177992_a, EnumFacing.NORTH, 1);

        EntityGroundVehicle observer = new EntityGroundVehicle(mc.field_71441_e);
        observer.install(hull);
        observer.func_70107_b(0.0, 110.0, 0.0);
        // One packet object is reused and mutated throughout, so any field not reassigned keeps
        // its earlier value.
        VehicleNetwork.Packet state = new VehicleNetwork.Packet(6);
        state.serverTick = 10L; state.yaw = 179.0F; state.x = 1.0; state.y = 110.0;
        observer.authoritative(state);
        for (int n = 0; n < 3; n++) observer.func_70071_h_();
        // Yaw goes from 179 to -179, a 2-degree turn across the wrap; the wrapped per-frame change
        // must stay under 1 degree, while an unwrapped path would swing about 358 degrees.
        state.serverTick = 12L; state.yaw = -179.0F; state.x = 2.0;
        observer.authoritative(state);
        // A vanilla position update to 500 must not move the craft, since x must remain 2.0
        // afterwards.
        observer.func_180426_a(500.0, 500.0, 500.0, 0.0F, 0.0F, 1, false);
        float before = observer.visualPose(1.0F).yaw;
        for (int n = 0; n < 3; n++) {
            observer.func_70071_h_();
            float after = observer.visualPose(1.0F).yaw;
            require(Math.abs(MathHelper.func_76142_g(after - before)) < 1.0F,
                "observer wraps without yaw reversal or vanilla interpolation conflict");
            before = after;
        }
        require(Math.abs(observer.field_70165_t - 2.0) < 1.0E-6,
            "custom STATE is the sole observer pose source");
        // Tick 11 is older than the accepted tick 12, so x 900 must be ignored.
        state.serverTick = 11L; state.x = 900.0;
        observer.authoritative(state); observer.func_70071_h_();
        require(Math.abs(observer.field_70165_t - 2.0) < 1.0E-6,
            "out-of-order state refused even with unchanged input acknowledgment");

        EntityGroundVehicle driver = new EntityGroundVehicle(mc.field_71441_e);
        driver.install(hull);
        driver.func_70107_b(0.0, 110.0, 0.0);
        driver.setLocalDriver(true);
        state.serverTick = 20L; state.sequence = 0; state.x = 0.0; state.y = 110.0;
        state.yaw = 0.0F; state.dy = 0.0;
        driver.authoritative(state); driver.func_70071_h_();
        float visual = driver.visualPose(1.0F).yaw;
        // The raw yaw jumps to 8 immediately while the visual yaw is unchanged; after one tick the
        // visual yaw must have moved less than 4 degrees.
        state.serverTick = 21L; state.sequence = 0; state.yaw = 8.0F;
        driver.authoritative(state);
        require(driver.field_70177_z == 8.0F && driver.visualPose(1.0F).yaw == visual,
            "authoritative yaw changes without an immediate visual snap");
        driver.func_70071_h_();
        require(Math.abs(MathHelper.func_76142_g(driver.visualPose(1.0F).yaw - visual)) < 4.0F,
            "yaw error eases independently of collision pose");

        Vec3d local = new Vec3d(31.5, 2.0, 0.5);
        VehiclePose pose = driver.visualPose(0.5F);
        // world then local at partial 0.5 must return the original point within 1e-7.
        require(pose.local(pose.world(local, 16.0, 0.5), 16.0, 0.5).func_72438_d(local) < 1.0E-7,
            "hull/camera far-seat transform agrees at intermediate frame");
        require(!driver.isAddedToWorld() && !observer.isAddedToWorld(),
            "validation craft are never registered as live entities");
        System.out.println("[evmevel][reprolab] vehicle-motion PASS observer-stream stale-state yaw-wrap angular-easing shared-pose");
        done = true;
        return true;
    }
}
