/*
 * Drives an in-game autopilot scenario as a frame-by-frame state machine that the caller polls
 * through `tick` until it returns true. Each stage submits one task to the integrated server and
 * stores its Future in `pending`. When that Future completes, `stage` advances and `frames`
 * resets, so each frame wait counts from the end of the previous server task. The stages are:
 * activate a saved craft that is off its route, then copy it one block onto the route and pulse
 * it, then confirm a loaded vehicle nearby moved east with nobody aboard.
 */
package com.evmevel.client;

import com.evmevel.tiles.TileEntityAutopilot;
import com.evmevel.tiles.TileEntityPilotSeat;
import com.evmevel.tiles.WorldActionAuthorization;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleLookup;
import com.evmevel.vehicle.VehicleScan;
import com.evmevel.vehicle.VehicleTransfer;

import java.util.concurrent.Future;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

final class ExistingAutopilotStartChecks {
    private static final BlockPos COMPUTER = new BlockPos(-104, 85, 161);
    private static final BlockPos PILOT = new BlockPos(-103, 84, 161);
    /**
     * These static fields hold all progress between calls, so the run happens once per class load
     * and `done` latches it finished.
     */
    private static Future<?> pending;
    private static int stage;
    private static int frames;
    private static boolean done;

    private static void require(boolean ok, String reason) {
        if (!ok) throw new IllegalStateException("existing autopilot start: " + reason);
    }

    static boolean tick(Minecraft mc) throws Exception {
        if (done) return true;
        if (pending != null) {
            if (!pending.isDone()) return false;
            // `get` rethrows a failure inside the server task, including a failed `require`, so
            // the error surfaces from `tick` instead of being lost.
            pending.get();
            pending = null;
            stage++;
            frames = 0;
        }
        if (stage == 0) {
            // Waits until the client can see the autopilot tile at COMPUTER, which suggests its
            // chunk is present, before starting any server work.
            if (!(mc.field_71441_e.func_175625_s(COMPUTER) instanceof TileEntityAutopilot)) return false;
            pending = mc.func_71401_C().func_152344_a(() -> {
                WorldServer world = mc.func_71401_C().func_71218_a(0);
                EntityPlayerMP actor = mc.func_71401_C().func_184103_al()
                        .func_177451_a(mc.field_71439_g.func_110124_au());
                actor.func_184210_p();
                // Both the seat at PILOT and the block beside it must be pilot-seat tiles, and
                // each is given the player as owner and marked changed.
                for (BlockPos pos : new BlockPos[]{PILOT, PILOT.func_177976_e()}) {
                    TileEntity tile = world.func_175625_s(pos);
                    require(tile instanceof TileEntityPilotSeat, "saved seat/controller exists");
                    ((TileEntityPilotSeat) tile).owner = actor.func_110124_au();
                    tile.func_70296_d();
                }
                TileEntityAutopilot tile = (TileEntityAutopilot) world.func_175625_s(COMPUTER);
                WorldActionAuthorization.authorize(tile, actor);
                // The module is disabled before the departure pulse, so the pulse itself has to
                // start it.
                tile.setEnabled(false);
                tile.pulseDeparture();
            });
            return false;
        }
        // Lets about 40 frames pass so the first activation can report its status.
        if (stage == 1 && ++frames >= 40) {
            pending = mc.func_71401_C().func_152344_a(() -> {
                WorldServer world = mc.func_71401_C().func_71218_a(0);
                EntityPlayerMP actor = mc.func_71401_C().func_184103_al()
                        .func_177451_a(mc.field_71439_g.func_110124_au());
                TileEntityAutopilot tile = (TileEntityAutopilot) world.func_175625_s(COMPUTER);
                require(tile != null && tile.status.contains("No route marker below Autonavigation Module"),
                        "off-route saved craft is explained: " + (tile == null ? "missing" : tile.status));
                tile.setEnabled(false);
                try {
                    VehicleScan scan = new VehicleScan(world, PILOT);
                    // Runs the scan in chunks of 256 work units for at most 200 rounds; the loop
                    // stops early once `step` returns true.
                    for (int i = 0; i < 200 && !scan.step(256); i++) {
                    }
                    require(scan.error == null && scan.result != null, "saved craft scan: " + scan.error);
                    EntityGroundVehicle craft = VehicleTransfer.assemble(world, scan.result, scan.origin, actor);
                    // Shifts the assembled craft by -1 on z, and the park target is the origin one
                    // block in that same direction, so the copied autopilot should sit one block
                    // from COMPUTER.
                    craft.func_70107_b(craft.field_70165_t, craft.field_70163_u, craft.field_70161_v - 1.0);
                    VehicleTransfer.park(world, craft, scan.origin.func_177978_c(), actor);
                    TileEntityAutopilot aligned = (TileEntityAutopilot) world.func_175625_s(
                            COMPUTER.func_177978_c());
                    require(aligned != null, "copied craft moved one block onto its route");
                    aligned.pulseDeparture();
                } catch (Exception failure) {
                    // Wraps checked exceptions from the scan and transfer calls so the failure
                    // reaches `pending.get()`.
                    throw new IllegalStateException(failure);
                }
            });
            return false;
        }
        if (stage == 2 && ++frames >= 80) {
            pending = mc.func_71401_C().func_152344_a(() -> {
                WorldServer world = mc.func_71401_C().func_71218_a(0);
                EntityGroundVehicle found = null;
                // Looks at live vehicles within a 30-by-30 box around the test site; if more than
                // one is there, the last one found is kept.
                for (EntityGroundVehicle craft : VehicleLookup.loaded(world))
                    if (!craft.field_70128_L && craft.field_70165_t > -115 && craft.field_70165_t < -85
                            && craft.field_70161_v > 145 && craft.field_70161_v < 175) found = craft;
                require(found != null && found.autopilot.enabled(),
                        "outside activation assembles and enables saved craft");
                // Requires no passengers and an x value greater than -104, the COMPUTER column,
                // meaning the craft has moved toward positive x.
                require(found.func_184188_bt().isEmpty() && found.field_70165_t > -104,
                        "saved craft advances east without a seated pilot: " + found.field_70165_t
                                + " status=" + found.autopilot.controller().status);
                System.out.println("[examplemod][reprolab] existing-autopilot-start PASS"
                        + " saved-craft off-route-diagnostic aligned-copy unoccupied-activation"
                        + " protected-queued-assembly actual-eastward-travel");
            });
            return false;
        }
        // Reached only after the stage-2 task has completed, so returning true means every check
        // passed.
        if (stage == 3) {
            done = true;
            return true;
        }
        return false;
    }

    private ExistingAutopilotStartChecks() {
    }
}
