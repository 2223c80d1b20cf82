package com.evmevel.vehicle;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;

/** Helpers the vehicle checks share around the queued transfers. */
public final class VehicleTransferRuntimeChecks {
    private VehicleTransferRuntimeChecks() {}

    /** Runs the world's queued transfer work until none is left; work still queued after 1200 ticks fails. */
    public static void drain(WorldServer world) {
        for (int tick = 0; tick < 1200 && VehicleTransfer.busy(world); tick++) VehicleTransfer.tick(world);
        if (VehicleTransfer.busy(world)) throw new IllegalStateException("Queued vehicle transfer did not finish");
    }
}
