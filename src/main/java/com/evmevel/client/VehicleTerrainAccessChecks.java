/*
 * Sets up a bent, parked ground vehicle over a stone block and then checks, over several client
 * ticks, that a Survival player can still target and mine that block. tick runs stages: stage 0
 * builds the scene on the server through setup and prepares the client, stage 1 waits until the
 * client sees the pose and then aims and starts digging, and the last stage keeps digging until
 * the block is gone on both sides and then clears everything. The static fields carry the chosen
 * block, eye point and view angles from setup into the later client stages.
 */
package com.evmevel.client;

import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleCouplerSectionChecks;
import com.evmevel.vehicle.VehicleSelection;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.init.Items;
import net.minecraft.item.ItemStack;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.GameType;
import net.minecraft.world.WorldServer;

final class VehicleTerrainAccessChecks {
    /**
     * Setup and cleanup both use the box from ORIGIN+(-15,-1,-5) to ORIGIN+(12,3,18), which is
     * 28×5×24 = 3360 positions; the layer at y 99 becomes a stone floor and the rest air.
     */
    private static final BlockPos ORIGIN = new BlockPos(1600, 100, 1600);
    /**
     * id, target, eye, yaw and pitch are written by setup and only read afterwards, so nothing in
     * stage 1 or later is valid until stage 0 has finished.
     */
    private static UUID id;
    private static BlockPos target;
    private static Vec3d eye;
    private static float yaw;
    private static float pitch;
    /**
     * ticks counts calls within the current stage and is reset to 0 on every stage change, so each
     * stage gets its own timeout budget.
     */
    private static int stage;
    private static int ticks;

    private static void require(boolean condition, String message) {
        if (!condition) {
            // The stage number is part of the message so a failure shows which step stalled.
            throw new IllegalStateException("Vehicle terrain access stage=" + stage + ": " + message);
        }
    }

    static boolean tick(Minecraft client) throws Exception {
        EntityPlayerMP actor = client.func_71401_C().func_184103_al().func_177451_a(
            client.field_71439_g.func_110124_au()
        );
        // Because of the pre-increment, a stage fails on its 300th call, so it may wait at most
        // 299 ticks; the message dumps the client state that stage 1 waits on.
        require(
            ++ticks < 300,
            "timeout target=" + target + " id=" + id + " mode=" + client.field_71442_b.func_178889_l()
                + " slot=" + client.field_71439_g.field_71071_by.field_70461_c + " held="
                + client.field_71439_g.func_184614_ca() + " pos=" + client.field_71439_g.func_174791_d()
        );

        if (stage == 0) {
            // Waiting on the returned future means an exception thrown in setup surfaces here
            // through tick's throws clause instead of being lost.
            client.func_71401_C().func_152344_a(() -> VehicleTerrainAccessChecks.setup(actor)).get();
            client.func_147108_a(null);
            // The client controller is switched to Survival as well, since stage 1 refuses to
            // continue until the client reports Survival.
            client.field_71442_b.func_78746_a(GameType.SURVIVAL);
            // Slot 0 matches the slot that setup fills with the tool on the server.
            client.field_71439_g.field_71071_by.field_70461_c = 0;
            stage = 1;
            ticks = 0;
            return false;
        }

        if (stage == 1) {
            // The UUID is resolved in the server world, and that entity's number is used to find
            // the client copy of the same vehicle.
            Entity vehicle = client.field_71441_e.func_73045_a(client.func_71401_C().func_71218_a(0)
                .func_175733_a(id).func_145782_y());
            // Waits until the client copy has its structure and reports a joint yaw of 35 within
            // 0.1, the pose setup sent as 3_500.
            if (!(vehicle instanceof EntityGroundVehicle)
                || ((EntityGroundVehicle)vehicle).structure == null
                || Math.abs(((EntityGroundVehicle)vehicle).articulation.jointYaw(0) - 35.0D) > 0.1D) {
                return false;
            }
            // Also waits for the stone, for the player's eye to be within 0.05 of the eye point
            // setup chose, for the tool in hand and for Survival mode, since server changes reach
            // the client over several ticks.
            if (client.field_71441_e.func_180495_p(target).func_177230_c() != Blocks.field_150348_b
                || client.field_71439_g.func_70092_e(eye.field_72450_a,
                    eye.field_72448_b - client.field_71439_g.func_70047_e(), eye.field_72449_c) > 0.05D
                || client.field_71439_g.func_184614_ca().func_77973_b() != Items.field_151046_w
                || client.field_71442_b.func_178889_l() != GameType.SURVIVAL) {
                return false;
            }

            // Current and previous angles are both set so that rendering at partial tick 1.0 uses
            // exactly the computed view with no interpolation.
            client.field_71439_g.field_70177_z = yaw;
            client.field_71439_g.field_70126_B = yaw;
            client.field_71439_g.field_70125_A = pitch;
            client.field_71439_g.field_70127_C = pitch;
            // Recomputes the selection and then lets OffsetTrapdoorSelection adjust it, so the
            // check below sees the final result the player would get.
            client.field_71460_t.func_78473_a(1.0F);
            OffsetTrapdoorSelection.updateTarget(1.0F);
            RayTraceResult hit = client.field_71476_x;
            require(
                hit != null && hit.field_72313_a == RayTraceResult.Type.BLOCK
                    && hit.func_178782_a().equals(target),
                "blocking stone must remain selectable through empty vehicle bounds; selected="
                    + (hit == null ? "null" : hit.field_72313_a + " " + hit.func_178782_a())
            );
            // Digging starts on the face the ray actually hit; a null hit cannot reach here
            // because the require above would have thrown.
            client.field_71442_b.func_180511_b(target, hit.field_178784_b);
            stage = 2;
            ticks = 0;
            return false;
        }

        // Final stage: each tick re-traces and continues digging the target until the client shows
        // air, relying on the tick timeout if it never breaks.
        if (client.field_71441_e.func_180495_p(target).func_177230_c() != Blocks.field_150350_a) {
            client.field_71460_t.func_78473_a(1.0F);
            OffsetTrapdoorSelection.updateTarget(1.0F);
            if (client.field_71476_x != null && client.field_71476_x.field_72313_a == RayTraceResult.Type.BLOCK) {
                client.field_71442_b.func_180512_c(target, client.field_71476_x.field_178784_b);
            }
            return false;
        }

        // The client seeing air is not enough; the server world must also show air at the target,
        // proving the dig went through the server.
        require(client.func_71401_C().func_175586_a(
            () -> actor.field_70170_p.func_175623_d(target)
        ).get(), "real Survival dig packet removes terrain on server");
        // Cleanup runs on the server and is awaited: it removes the vehicle if it still exists and
        // clears the same box setup filled.
        client.func_71401_C().func_152344_a(() -> {
            Entity vehicle = actor.func_71121_q().func_175733_a(id);
            if (vehicle != null) {
                vehicle.func_70106_y();
                actor.field_70170_p.func_72973_f(vehicle);
            }
            for (BlockPos spot : BlockPos.func_177980_a(
                ORIGIN.func_177982_a(-15, -1, -5), ORIGIN.func_177982_a(12, 3, 18)
            )) {
                actor.field_70170_p.func_175698_g(spot);
            }
        }).get();
        System.out.println("[evmevel][reprolab] vehicle-terrain-access PASS bent35 blocked steering actual vanilla "
            + "mouse-over Survival mining server/client terrain preserved until dig");
        return true;
    }

    /**
     * Builds the floor, spawns a vehicle bent to 3_500, searches for a stone column inside its
     * bounds that a player can see but the vehicle does not cover, then places the player at the
     * matching eye point with a tool.
     */
    private static void setup(EntityPlayerMP actor) {
        WorldServer world = actor.func_71121_q();
        for (BlockPos spot : BlockPos.func_177980_a(
            ORIGIN.func_177982_a(-15, -1, -5), ORIGIN.func_177982_a(12, 3, 18)
        )) {
            // Flag 2 is passed to every block change in setup and in the search below.
            world.func_180501_a(spot, spot.func_177956_o() == ORIGIN.func_177956_o() - 1
                ? Blocks.field_150348_b.func_176223_P() : Blocks.field_150350_a.func_176223_P(), 2);
        }

        EntityGroundVehicle vehicle = new EntityGroundVehicle(world);
        vehicle.install(VehicleCouplerSectionChecks.train(world, new int[] {3, 3}, false, false, false, true, true));
        vehicle.func_70107_b(ORIGIN.func_177958_n(), ORIGIN.func_177956_o(), ORIGIN.func_177952_p());
        vehicle.articulation.receive(vehicle.articulation.topologyId(), new short[] {3_500, 0}, true);
        // Setting the same position again after the pose change makes the bounds read on the next
        // line reflect the bent pose.
        vehicle.func_70107_b(vehicle.field_70165_t, vehicle.field_70163_u, vehicle.field_70161_v);
        AxisAlignedBB hull = vehicle.func_174813_aQ();
        boolean found = false;
        // Look for a stone block inside the hull bounds that is reachable past the empty bounds and blocks steering.
        search:
        for (BlockPos raw : BlockPos.func_177980_a(
            new BlockPos(hull.field_72340_a, ORIGIN.func_177956_o(), hull.field_72339_c),
            new BlockPos(hull.field_72336_d, ORIGIN.func_177956_o(), hull.field_72334_f)
        )) {
            BlockPos spot = raw.func_185334_h();
            world.func_180501_a(spot, Blocks.field_150348_b.func_176223_P(), 2);
            // A candidate is kept only if the vehicle's pose is still valid with the stone placed.
            boolean inside = vehicle.articulation.validPose();
            if (inside) {
                for (EnumFacing facing : EnumFacing.field_176754_o) {
                    Vec3d blockCenter = new Vec3d(spot).func_72441_c(0.5D, 0.5D, 0.5D);
                    // For each horizontal facing the eye sits 2 blocks out and 2 up from the block
                    // centre, and the ray ends 0.2 past the centre on the far side.
                    Vec3d origin = blockCenter.func_72441_c(facing.func_82601_c() * 2.0D, 2.0D,
                        facing.func_82599_e() * 2.0D);
                    Vec3d stop = blockCenter.func_178788_d(origin.func_178788_d(blockCenter).func_72432_b()
                        .func_186678_a(0.2D));
                    RayTraceResult terrain = world.func_147447_a(origin, stop, false, false, true);
                    RayTraceResult aabb = hull.func_72327_a(origin, stop);
                    // A side is rejected unless the terrain ray hits this block, the hull box is
                    // entered before that hit, and VehicleSelection finds nothing up to the block,
                    // meaning the ray passes through empty vehicle bounds.
                    if (terrain == null || terrain.field_72313_a != RayTraceResult.Type.BLOCK
                        || !spot.equals(terrain.func_178782_a())
                        || aabb == null
                        || origin.func_72436_e(aabb.field_72307_f) >= origin.func_72436_e(terrain.field_72307_f)
                        || VehicleSelection.trace(vehicle, origin, stop,
                            origin.func_72436_e(terrain.field_72307_f)) != null) {
                        continue;
                    }

                    boolean blocked = false;
                    for (int direction : new int[] {-1, 1}) {
                        // Tries a 10-degree turn each way and restores the 3_500 pose after each,
                        // so the second probe starts from the same pose as the first.
                        vehicle.articulation.begin();
                        float accepted = vehicle.articulation.turn(vehicle.field_70165_t, vehicle.field_70163_u,
                            vehicle.field_70161_v, 0.0F, direction * 10);
                        vehicle.articulation.end();
                        vehicle.articulation.receive(vehicle.articulation.topologyId(), new short[] {3_500, 0}, true);
                        // Any turn that accepts less than 9.9 degrees counts as blocked by the
                        // stone.
                        if (Math.abs(accepted) < 9.9D) {
                            blocked = true;
                        }
                    }
                    if (blocked) {
                        target = spot;
                        eye = origin;
                        Vec3d look = blockCenter.func_178788_d(origin);
                        // Aims from the eye at the block centre: for an eye east of the block the
                        // look vector is (-2,-2,0), giving yaw atan2(2,0) = 90 degrees and pitch
                        // -atan2(-2,2) = 45 degrees, downward.
                        yaw = (float)Math.toDegrees(Math.atan2(-look.field_72450_a, look.field_72449_c));
                        pitch = (float)-Math.toDegrees(Math.atan2(look.field_72448_b,
                            Math.hypot(look.field_72450_a, look.field_72449_c)));
                        found = true;
                        break search;
                    }
                }
            }
            // Rejected stone is set back to air; the chosen block skips this line through the
            // labelled break and stays.
            world.func_175698_g(spot);
        }
        require(found, "native blocked-corner witness inside enclosing bounds");
        vehicle.stopForParking();
        id = vehicle.func_110124_au();
        // The vehicle is added only after the search and parking, so the search ran on a vehicle
        // outside the world.
        require(world.func_72838_d(vehicle), "spawn bent vehicle");

        actor.func_184210_p();
        actor.func_71033_a(GameType.SURVIVAL);
        actor.field_71075_bZ.field_75101_c = true;
        actor.field_71075_bZ.field_75100_b = true;
        actor.func_71016_p();
        actor.field_71071_by.field_70461_c = 0;
        actor.func_184611_a(EnumHand.MAIN_HAND, new ItemStack(Items.field_151046_w));
        actor.func_71120_a(actor.field_71069_bz);
        // The position is given as the eye point minus eye height, so the eye lands where the
        // search traced from, as stage 1 checks.
        actor.field_71135_a.func_147364_a(eye.field_72450_a, eye.field_72448_b - actor.func_70047_e(),
            eye.field_72449_c, yaw, pitch);
    }

    private VehicleTerrainAccessChecks() {}
}
