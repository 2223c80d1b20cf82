/*
 * Acts as a per-tick check. It first defers to VehicleArmCouplerMultiLiveChecks.tick and, once
 * that throws, keeps the failure and watches the vehicle the player rides on both the integrated
 * server and the client. Each tick it builds a four-number state for each side and logs changes. A
 * client source with 70 cells and five heads fails at once. Matching 69-cell, four-head coherent
 * states with a captured payload pass, and the kept failure is then rethrown. After 120 ticks
 * without either outcome, a timeout note is added to the kept failure.
 */
package com.evmevel.client;

import com.evmevel.gear.GearTileEntity;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleArmCouplerPairProbe;

import java.io.File;
import java.util.Arrays;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.entity.Entity;
import net.minecraft.util.math.BlockPos;

final class VehicleArmCouplerOwnershipConsumerChecks {
    /**
     * These statics persist across ticks and are never reset. original stays null until the
     * delegated tick first throws.
     */
    private static Exception original;
    private static int waiting;
    private static int records;
    private static String last = "";
    /**
     * Returns cells, heads, coherent and captured. A missing vehicle, structure or view yields
     * {-1, -1, 0, 0}, which matches neither the 69 nor the 70 checks. Captured means the gear tile
     * at 3,1,1 holds a payload that is not materialized.
     */
    private static int[] state(EntityGroundVehicle craft) {
        if (craft == null || craft.structure == null || craft.view == null)
            return new int[]{-1, -1, 0, 0};
        int heads = VehicleArmCouplerPairProbe.headCount(craft.structure, craft.view);
        boolean coherent = craft.view.structure == craft.structure;
        Object tile = craft.view.tiles.get(new BlockPos(3, 1, 1));
        boolean captured = tile instanceof GearTileEntity && ((GearTileEntity) tile).payload() != null
                && !((GearTileEntity) tile).payload().materialized();
        return new int[]{craft.structure.cells.size(), heads, coherent ? 1 : 0, captured ? 1 : 0};
    }
    static boolean tick(Minecraft mc, File output) throws Exception {
        if (original == null) {
            try { return VehicleArmCouplerMultiLiveChecks.tick(mc, output); }
            catch (Exception failure) { original = failure;
                System.err.println("[evmevel][reprolab] multi-consumer retained original scene failure: " + failure); }
        }
        EntityGroundVehicle client = mc.field_71439_g != null
                && mc.field_71439_g.func_184187_bx() instanceof EntityGroundVehicle
                ? (EntityGroundVehicle) mc.field_71439_g.func_184187_bx() : null;
        UUID id = client == null ? null : client.func_110124_au();
        // The server-side state is computed inside the server task and this thread blocks on get()
        // for it. A null id gives the missing-vehicle state.
        int[] server = mc.func_71401_C().func_175586_a(() -> {
            Entity raw = id == null ? null : mc.func_71401_C().func_71218_a(0).func_175733_a(id);
            return state(raw instanceof EntityGroundVehicle ? (EntityGroundVehicle) raw : null); }).get();
        int[] local = state(client);
        String status = Arrays.toString(server) + "/" + Arrays.toString(local);
        // records increments only when status changed, because && short-circuits, so at most eight
        // distinct states are printed.
        if (!status.equals(last) && records++ < 8) { last = status;
            System.out.println("[evmevel][reprolab] multi-consumer source/head/coherent/captured"
                    + " server=" + Arrays.toString(server) + " client=" + Arrays.toString(local)
                    + " sourcePending=" + (id != null && VehicleClient.snapshotPending(id))); }
        if (local[0] == 70 && local[1] == 5) { IllegalStateException mixed = new IllegalStateException(
                "Ownership consumer still installed mixed 70-cell/five-head source");
            mixed.addSuppressed(original);
            throw mixed; }
        // client is non-null here, since local[0] can be 69 only when state received a real
        // vehicle.
        if (server[0] == 69 && server[1] == 4 && server[2] == 1 && local[0] == 69
                && local[1] == 4 && local[2] == 1 && local[3] == 1) {
            if (client.structure.at(new BlockPos(4, 1, 1)) != null) throw new IllegalStateException(
                    "Captured head still has a native source owner", original);
            VehicleArmCouplerPairProbe.before(client.structure, client.view);
            mc.func_71401_C().func_152344_a(() -> { EntityGroundVehicle current =
                    (EntityGroundVehicle) mc.func_71401_C().func_71218_a(0).func_175733_a(id);
                VehicleArmCouplerPairProbe.before(current.structure, current.view); }).get();
            System.out.println("[evmevel][reprolab] multi-consumer ownership-boundary PASS"
                    + " server69/4 client69/4 coherent installed Source/view captured1"
                    + " oldNativeAbsent; original independent physics failure remains");
            // Even a pass ends by rethrowing the kept failure, so once delegation has failed this
            // method never returns true.
            throw original; }
        // waiting counts only ticks after the delegated check failed.
        if (++waiting >= 120) { original.addSuppressed(new IllegalStateException(
                "Bounded consumer observation did not establish both Source69/four-head snapshots; final=" + status));
            throw original; }
        return false;
    }
    private VehicleArmCouplerOwnershipConsumerChecks() {}
}
