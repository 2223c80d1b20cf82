/*
 * Drives a saved-world Hover check one client tick at a time, using static stage and ticks
 * counters. Stage 0 waits 40 ticks, finds the saved 97-cell craft with two joints, boards the
 * player and switches on Hover. Stage 1 climbs for 190 ticks while tracking the peak height, then
 * requires more than 8 blocks gained, level sections and a valid pose. The default branch (stage
 * 2) descends for 180 ticks and requires the craft to be near ground, level and parkable, then
 * starts parking. Stage 3 polls the parking callbacks until success, failure or 300 ticks.
 */
package com.evmevel.client;

import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleTrainDriveChecks;

import java.io.File;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.world.WorldServer;

/** World/client half of the saved exact noncardinal three-section Hover proof. */
final class SavedVehicleHoverChecks {
    private static int stage; private static int ticks; private static UUID id;
    /**
     * startY is the craft's height when found; maxY is the highest height seen during the climb
     * and is compared with startY afterwards.
     */
    private static double startY, maxPitch, maxY;
    /**
     * Written by the callbacks passed to parkRecovered and read by tick in stage 3; volatile makes
     * each write visible to that later read.
     */
    private static volatile Exception parkingFailure;
    private static volatile boolean parked;

    private static void require(boolean b, String why) {
        if (!b) throw new IllegalStateException("saved Hover stage=" + stage + " tick=" + ticks + ": " + why);
    }

    static boolean tick(final Minecraft mc, final File output) throws Exception {
        mc.field_71474_y.field_82881_y = false;
        mc.func_147108_a(null);
        EntityPlayerMP actor = mc.func_71401_C().func_184103_al().func_177451_a(mc.field_71439_g.func_110124_au());
        WorldServer world = actor.func_71121_q();
        // Work on the craft runs in tasks passed to func_152344_a; get() waits for each task, so a
        // require failure inside it surfaces from tick.
        if (stage == 0) {
            if (++ticks < 40) return false;
            mc.func_71401_C().func_152344_a(() -> {
                EntityGroundVehicle craft = null;
                for (Entity e : world.field_72996_f) if (e instanceof EntityGroundVehicle
                    && Math.abs(e.field_70165_t + 141.226) < 2 && Math.abs(e.field_70161_v - 31.952) < 2)
                    craft = (EntityGroundVehicle)e;
                require(craft != null && craft.structure != null, "exact saved craft present near -138,74,33");
                id = craft.func_110124_au(); startY = craft.field_70163_u; maxY = startY;
                require(craft.structure.cells.size() == 97 && craft.articulation.jointCount() == 2,
                    "exact 97-block three-section saved craft");
                require(craft.board(actor, craft.structure.seat), "driver boards exact saved seat");
                require(craft.setHover(true), "saved craft accepts Hover with section lift");
                System.out.println("[evmevel][reprolab] saved-hover START y=" + startY
                    + " pitches=" + craft.articulation.jointPitch(0) + "," + craft.articulation.jointPitch(1));
            }).get();
            stage = 1; ticks = 0; return false;
        }
        if (stage == 1) {
            // Waits until the client player is riding something before stage 1 starts counting
            // ticks.
            if (mc.field_71439_g.func_184187_bx() == null) return false;
            // Holds the field_74314_A key while ticks is below 130 and releases it for the rest of
            // the climb.
            KeyBinding.func_74510_a(mc.field_71474_y.field_74314_A.func_151463_i(), ticks < 130);
            mc.func_71401_C().func_152344_a(() -> {
                EntityGroundVehicle craft = (EntityGroundVehicle)world.func_175733_a(id);
                require(craft != null && craft.hover, "saved craft retains Hover");
                // The second argument grows by one each tick starting at 100000, which keeps it
                // apart from stage 2's values starting at 200000.
                craft.input(actor, 100000 + ticks, (byte)0, (byte)0, false);
                // Sends upward flight input 1 for the first 130 ticks and 0 for the last 60, in
                // step with the key hold above.
                craft.flightInput(actor, (byte)(ticks < 130 ? 1 : 0), false);
                maxY = Math.max(maxY, craft.field_70163_u);
                maxPitch = Math.max(maxPitch, Math.max(
                    Math.abs(craft.articulation.jointPitch(0)),
                    Math.abs(craft.articulation.jointPitch(1))));
                if (ticks % 30 == 0)
                    System.out.println("[evmevel][reprolab] saved-hover tick=" + ticks
                        + " y=" + craft.field_70163_u + " target=" + craft.hoverTarget
                        + " pitch=" + craft.articulation.jointPitch(0) + "," + craft.articulation.jointPitch(1)
                        + " budget=" + craft.articulation.budgetStops
                        + " blocked=" + craft.articulation.lastObstruction);
            }).get();
            // The counter advances only after the task, so the climb covers 190 ticks before the
            // final checks.
            if (++ticks < 190) return false;
            mc.func_71401_C().func_152344_a(() -> {
                EntityGroundVehicle c = (EntityGroundVehicle)world.func_175733_a(id);
                // For example, with startY 74 the craft must have passed Y 82 at some tick of the
                // climb.
                require(maxY - startY > 8, "climb must exceed former three-block stop: gained=" + (maxY - startY));
                for (int i = 0; i < 2; i++) require(Math.abs(c.articulation.jointPitch(i)) < .05,
                    "Hover eventually levels section " + i + " pitch=" + c.articulation.jointPitch(i));
                require(c.articulation.validPose(), "exact saved craft stays clear of terrain/self while recovering");
                // Sends flight input -1 before stage 2, so the descent starts right away.
                c.flightInput(actor, (byte)-1, false);
            }).get();
            stage = 2; ticks = 0; return false;
        }
        if (stage == 3) {
            require(parkingFailure == null, "actual block conversion failed: " + parkingFailure);
            // Failure is checked first on each call, then the wait is bounded at 299 polls while
            // parked is still false.
            if (!parked) require(++ticks < 300, "actual durable parking completes");
            else {
                System.out.println("[evmevel][reprolab] saved-hover-recovery PASS exact97 blocks source terrain climb="
                    + (maxY - startY) + " settled level at altitude and ground; actual durable conversion to native blocks");
                return true;
            }
            return false;
        }
        // Stage 2 has no branch of its own and falls through to here. It holds the field_74311_E
        // key for the first 150 of 180 ticks.
        KeyBinding.func_74510_a(mc.field_71474_y.field_74311_E.func_151463_i(), ticks < 150);
        mc.func_71401_C().func_152344_a(() -> {
            EntityGroundVehicle c = (EntityGroundVehicle)world.func_175733_a(id);
            c.input(actor, 200000 + ticks, (byte)0, (byte)0, false);
            // Commands descent (-1) only while the craft is more than half a block above startY,
            // and otherwise 0.
            c.flightInput(actor, (byte)(c.field_70163_u > startY + .5 ? -1 : 0), false);
        }).get();
        if (++ticks < 180) return false;
        KeyBinding.func_74510_a(mc.field_71474_y.field_74311_E.func_151463_i(), false);
        mc.func_71401_C().func_152344_a(() -> {
            EntityGroundVehicle c = (EntityGroundVehicle)world.func_175733_a(id);
            // The craft must end less than one block above the height it started at.
            require(c.field_70163_u < startY + 1, "descends near original ground safely");
            for (int i = 0; i < 2; i++) require(Math.abs(c.articulation.jointPitch(i)) < .05,
                "ground Hover settles horizontal section " + i + " pitch=" + c.articulation.jointPitch(i));
            require(c.articulation.parkable(), "levelled saved vehicle can pass articulated parking checks");
            c.stopForParking();
            // Parking finishes through the callbacks: success sets parked and an error sets
            // parkingFailure, and stage 3 polls both.
            VehicleTrainDriveChecks.parkRecovered(world, c, actor,
                () -> parked = true, error -> parkingFailure = error);
        }).get();
        stage = 3; ticks = 0; return false;
    }

    private SavedVehicleHoverChecks() { }
}
