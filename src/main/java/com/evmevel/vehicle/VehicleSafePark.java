/*
 * Runs Safe Park as a VehicleTransfer action that is re-run slice by slice, keeping its progress
 * in the action's fields. Each run repeats the slice limit, the dimension check and the
 * authorization check. It then resumes the chain: capture the structure and quarter turns, build a
 * rotation plan (through arm-parking search and composition when a gear carries a payload),
 * validate it, and search ground then clear space above. Last, it rechecks the chosen area and
 * parks. Each stepped stage gets 256 units and about 2 ms, and calls deferPreflight and returns
 * when unfinished. Failures go to the given consumer.
 */
package com.evmevel.vehicle;

import com.evmevel.gear.ArmParkingMaterialization;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.items.ItemConfigurizer;

import java.util.function.Consumer;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.Vec3d;
import net.minecraft.util.text.TextComponentString;
import net.minecraft.world.WorldServer;

/** Aligns a craft to the nearest quarter turn and parks it as blocks in a clear area. */
final class VehicleSafePark {

    private VehicleSafePark() {}

    static void submit(EntityPlayerMP player,
            EntityGroundVehicle craft, BlockPos selected) {
        // By default a failure's message is sent to the player through VehicleNetwork.error.
        submit(player, craft, selected, failure -> VehicleNetwork
                .error(player, failure.getMessage()));
    }

    static void submit(EntityPlayerMP player,
            EntityGroundVehicle craft, BlockPos selected, Consumer<Exception> failed) {
        WorldServer world = player.func_71121_q();
        VehicleTransfer.submit(world, new VehicleTransfer.Action() {
            private VehicleStructure source;
            private VehicleRotation.Plan plan;
            private VehicleWorld placedView;
            private VehicleRotation.Validation validation;
            private boolean validated;
            private VehicleSafeParkSearch search;
            private VehicleSafeParkSearch verification;
            private int turns;
            private int slices;
            private int groundSlices;
            private VehicleSafeParkSearch above;
            private VehicleSafeParkSearch destination;
            private VehicleArmParkingSearch arms;
            private VehicleArmParkingComposition composition;
            @Override public void run() throws Exception {
                // After 1200 runs the action fails rather than keep searching.
                if (++slices > 1_200) throw new IllegalArgumentException("Safe Park timed out; "
                        + "craft preserved. Move the craft closer to a clear, flat area and try again.");
                if (player.field_70170_p != world || craft.field_70170_p != world) {
                    throw new IllegalArgumentException("Craft changed dimension during Safe Park.");
                }
                requireAuthorized(player, craft, selected);
                // Setup runs once. source stays non-null afterwards, so later runs skip straight
                // to the stepped stages.
                if (source == null) {
                    if (craft.transferInProgress) {
                        throw new IllegalArgumentException("Wait for the current vehicle transfer.");
                    }
                    if (!Float.isFinite(craft.field_70177_z)) {
                        throw new IllegalArgumentException("Invalid craft heading");
                    }
                    craft.signals.persist();
                    // Quarter turns come from the rounded heading: a wrapped heading of -100 gives
                    // round(-1.11) = -1, and floorMod(-1, 4) = 3.
                    turns = Math.floorMod(Math.round(MathHelper.func_76142_g(craft.field_70177_z) / 90F), 4);
                    VehicleTransfer.holdForPreflight(craft);
                    craft.signals.persist();
                    source = craft.structure;
                    boolean payload = false;
                    for (TileEntity tile : craft.view.tiles.values()) {
                        if (tile instanceof GearTileEntity &&
                                ((GearTileEntity) tile).payload() != null) {
                            payload = true;
                            break;
                        }
                    }
                    // Any gear holding a payload sends the craft down the arm-parking path, and
                    // plan stays null until that path finishes.
                    if (payload) arms = new VehicleArmParkingSearch(craft,
                            ArmParkingMaterialization::mayDisplace);
                    else plan = VehicleRotation.safePlan(craft, turns);
                }
                // The structure is compared by identity, so any reinstall during the slices aborts
                // the park.
                if (craft.structure != source) {
                    throw new IllegalArgumentException("Craft changed during Safe Park; inspect it again.");
                }
                if (plan == null) {
                    arms.requireStable();
                    if (composition == null) {
                        if (!arms.step(256, System.nanoTime() + 2_000_000L)) {
                            VehicleTransfer.deferPreflight();
                            return;
                        }
                        composition = new VehicleArmParkingComposition(source,
                                arms.geometry(), arms.result());
                    }
                    if (!composition.step(256, System.nanoTime() + 2_000_000L)) {
                        VehicleTransfer.deferPreflight();
                        return;
                    }
                    // Stability is checked again after composition, since the arms may have moved
                    // during the slices it took.
                    arms.requireStable();
                    plan = VehicleRotation.safePlan(craft, turns, composition.result(),
                            composition.seatMap());
                }
                if (arms != null) arms.requireStable();
                // The placed view and the validation are built once from the plan and then stepped
                // across runs.
                if (validation == null) {
                    placedView = new VehicleWorld(world, plan.structure, craft.currentCouplerScope());
                    validation = new VehicleRotation.Validation(plan.structure, placedView);
                }
                if (!validated) {
                    validated = validation.step(256, System.nanoTime() + 2_000_000L);
                    if (!validated) {
                        VehicleTransfer.deferPreflight();
                        return;
                    }
                }
                VehicleCollision geometry = VehicleTransfer.geometry(world, plan.structure);
                if (search == null) {
                    search = new VehicleSafeParkSearch(VehicleService.parkingTargets(placedView),
                            geometry.boxes, plan.origin, 16, world.func_72800_K(),
                            VehicleSafeParkSearch.access(world, craft, player));
                }
                // After 120 ground slices, or once the ground search ends, the space above the
                // craft is searched too. Each later run steps both searches, and a ground result
                // found in the same run wins. The action fails only when both searches are
                // exhausted with no result.
                if (destination == null) {
                    // Search the ground first; fall back to clear space above the craft.
                    boolean groundDone = search.step(256, System.nanoTime() + 2_000_000L);
                    if (search.result() != null) destination = search;
                    else if (++groundSlices >= 120 || groundDone) {
                        if (above == null) above = search.clearAbove(plan.origin);
                        boolean aboveDone = above.step(256, System.nanoTime() + 2_000_000L);
                        if (above.result() != null) destination = above;
                        else if (groundDone && aboveDone) {
                            throw new IllegalArgumentException(
                                    "No clear parking area nearby or above the craft. Craft preserved.");
                        }
                    }
                    if (destination == null) {
                        VehicleTransfer.deferPreflight();
                        return;
                    }
                }
                BlockPos origin = destination.result();
                // The chosen area is rechecked before parking. A null result means it changed.
                if (verification == null) verification = destination.recheck();
                if (!verification.step(256, System.nanoTime() + 2_000_000L)) {
                    VehicleTransfer.deferPreflight();
                    return;
                }
                if (verification.result() == null) {
                    throw new IllegalArgumentException(
                            "The Safe Park area changed; craft preserved. Try again.");
                }
                VehicleService.validatePreparedParking(player, craft, plan.structure, origin);
                try {
                    VehicleTransfer.parkPrepared(world, craft, origin, player, true,
                            plan.structure, turns, plan.seatPositions);
                } finally {
                    // The recheck is cleared whether parking succeeds or throws, so any later run
                    // starts a fresh one.
                    verification = null;
                }
                player.func_146105_b(new TextComponentString(
                        destination == above ? "Safe Park: craft restored as blocks in clear space above the terrain."
                                : "Safe Park: craft aligned and restored as blocks."), true);
            }
        }, failed);
    }

    static void requireAuthorized(EntityPlayerMP player,
            EntityGroundVehicle craft, BlockPos selected) {
        // The player must be alive, not a spectator, have the checked capability flag set and hold
        // an ItemConfigurizer. The craft must be alive, in the same world, not ownership-blocked
        // and have a structure.
        if (player.field_70128_L || player.func_175149_v() || !player.field_71075_bZ.field_75098_d
                || !(player.func_184614_ca().func_77973_b() instanceof ItemConfigurizer)
                || craft == null || craft.field_70128_L || craft.ownershipBlocked
                || craft.field_70170_p != player.field_70170_p || craft.structure == null) {
            throw new IllegalArgumentException("Safe Park requires Creative Mode and the Configurizer.");
        }
        // The selected cell's centre is converted to world space. 64 is 8 squared, so the player
        // must be within 8 blocks of it, and permission is then checked at that block.
        Vec3d point = craft.toWorld(new Vec3d(selected).func_72441_c(.5, .5, .5));
        if (player.func_70092_e(point.field_72450_a, point.field_72448_b, point.field_72449_c) > 64) {
            throw new IllegalArgumentException("Move closer to the Vehicle Controller.");
        }
        VehicleService.permission(player, new BlockPos(point));
    }
}
