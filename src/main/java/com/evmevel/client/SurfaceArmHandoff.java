package com.evmevel.client;

import com.evmevel.gear.ArmPayload;
import com.evmevel.gear.ArmSurfaceActivity;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.tiles.TileEntityTurntableSurface;
import com.evmevel.vehicle.VehicleWorld;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;

/** Keeps arm-held pads continuous while their native endpoint tiles arrive. The carried decal remains
 *  rendered until all expected endpoint tiles are loaded and report a ready appearance; after that the
 *  native renderer takes over for good. */
public final class SurfaceArmHandoff {
    /**
     * Cached on the arm and tied to one payload instance, so a new payload object restarts the
     * handoff.
     */
    private static final class State {
        final ArmPayload payload;
        final Set<BlockPos> cells;
        /**
         * -1 marks the endpoints as not yet evaluated; changed() writes it back to force a rescan.
         */
        int tick = -1;
        /**
         * Once set, it stays set for this payload, so the carried decal is never drawn again.
         */
        boolean ready;
        State(GearTileEntity arm, ArmPayload payload) {
            this.payload = payload;
            this.cells = payload.surfaceEndpointCells(arm);
        }
    }

    /** True means attachment should draw the carried model this frame. */
    public static boolean fallback(GearTileEntity arm) {
        ArmPayload payload = arm.payload();
        if (payload == null || !payload.materialized() || arm.func_145831_w() instanceof VehicleWorld)
            return false;
        State state = arm.surfaceVisualHandoff instanceof State ? (State) arm.surfaceVisualHandoff : null;
        // Payloads are compared by identity, so a replaced payload always gets fresh state.
        if (state == null || state.payload != payload) {
            state = new State(arm, payload);
            arm.surfaceVisualHandoff = state;
        }
        // No endpoint cells means nothing to hand off, so the decal is never drawn.
        if (state.cells.isEmpty())
            return false;
        if (state.ready)
            return false;
        // Evaluate the endpoint tiles at most once per GUI tick.
        int tick = Minecraft.func_71410_x().field_71456_v.func_73834_c();
        // A repeat call within the same tick answers true without rescanning the cells.
        if (state.tick == tick)
            return true;
        state.tick = tick;
        for (BlockPos cell : state.cells) {
            // A cell that fails this world check stops the scan with false; ready stays unset, so
            // later ticks rescan.
            if (!arm.func_145831_w().func_175668_a(cell, false))
                return false;
            TileEntity tile = arm.func_145831_w().func_175625_s(cell);
            if (tile instanceof TileEntityTurntableSurface && ((TileEntityTurntableSurface) tile).appearanceReady())
                continue;
            // Any cell lacking a surface tile with a ready appearance keeps the carried decal.
            return true;
        }
        state.ready = true;
        return false;
    }

    /** Native renderers for a carried pad stay hidden while the payload is neither materialized nor
     *  backed by an ownership journal, or while the carried decal is still drawn in their place. */
    public static boolean hideNative(TileEntityTurntableSurface tile) {
        if (tile.func_145831_w() instanceof VehicleWorld)
            return false;
        GearTileEntity arm = ArmSurfaceActivity.owner(tile);
        if (arm == null || arm.payload() == null)
            return false;
        return (!arm.payload().materialized() && !arm.payload().hasOwnershipJournal()) || fallback(arm);
    }

    /** Forces the endpoint tiles to be re-evaluated on the next frame while the handoff is pending. */
    public static void changed(TileEntityTurntableSurface tile) {
        GearTileEntity arm = ArmSurfaceActivity.owner(tile);
        if (arm != null && arm.surfaceVisualHandoff instanceof State) {
            State s = (State) arm.surfaceVisualHandoff;
            // After ready, the handoff is final and needs no further rescans.
            if (!s.ready)
                s.tick = -1;
        }
    }

    private SurfaceArmHandoff() {}
}
