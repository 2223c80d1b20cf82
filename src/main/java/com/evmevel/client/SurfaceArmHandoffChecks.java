/*
 * Exercises SurfaceArmHandoff against a live arm whose payload indexes nine endpoint Surface
 * cells, staging each case by rewriting the arm's saved NBT or removing one endpoint tile, and
 * restoring both in finally blocks. It checks that an unmaterialized payload hides native
 * renderers until an ownership journal appears. It then checks that a missing tile keeps the
 * carried decal drawn, and that once the tile returns the native renderer takes over for good. Any
 * failed expectation throws through require.
 */
package com.evmevel.client;

import com.evmevel.gear.ArmSurfaceActivity;
import com.evmevel.gear.GearTileEntity;
import com.evmevel.tiles.TileEntityTurntableSurface;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;

/** Client self-check for the handoff between carried decals and delayed native endpoint tiles. */
public final class SurfaceArmHandoffChecks {
    /**
     * The first endpoint cell serves as the tile withheld in every later step.
     */
    public static void run(GearTileEntity root) {
        List<BlockPos> cells = new ArrayList<>(root.payload().surfaceEndpointCells(root));
        require(cells.size() == 9, "all endpoint Surfaces indexed");
        BlockPos missing = cells.get(0);
        TileEntity original = root.func_145831_w().func_175625_s(missing);
        NBTTagCompound saved = original.func_189515_b(new NBTTagCompound());
        NBTTagCompound rootSaved = root.func_189515_b(new NBTTagCompound());
        try {
            // A copy is edited so that rootSaved stays intact for the restore in finally.
            NBTTagCompound inactive = rootSaved.func_74737_b();
            inactive.func_74780_a("GearProgress", 0.8D);
            inactive.func_74775_l("ArmPayload").func_74757_a("Materialized", false);
            root.func_145839_a(inactive);
            ArmSurfaceActivity.refresh(root);
            require(SurfaceArmHandoff.hideNative((TileEntityTurntableSurface) original),
                "native blocks arriving before the endpoint packet remain hidden");
            // A one-entry journal naming the withheld cell: hideNative's first clause turns false,
            // and fallback returns false for an unmaterialized payload.
            NBTTagList pending = new NBTTagList();
            NBTTagCompound entry = new NBTTagCompound();
            entry.func_74768_a("Cell", 0);
            entry.func_74772_a("Pos", missing.func_177986_g());
            pending.func_74742_a(entry);
            inactive.func_74775_l("ArmPayload").func_74782_a("OwnershipJournal", pending);
            root.func_145839_a(inactive);
            ArmSurfaceActivity.refresh(root);
            require(!SurfaceArmHandoff.hideNative((TileEntityTurntableSurface) original),
                "pending ownership journal retains its native renderer");
        } finally {
            root.func_145839_a(rootSaved);
            ArmSurfaceActivity.refresh(root);
        }
        // Clearing the state makes fallback build a fresh State with tick -1, so the endpoint
        // tiles are evaluated at once.
        root.surfaceVisualHandoff = null;
        try {
            root.func_145831_w().func_175713_t(missing);
            // The removed cell no longer holds a ready Surface tile, so the loop returns true.
            require(SurfaceArmHandoff.fallback(root), "carried decal retained before native tile packet");
            require(SurfaceArmHandoff.hideNative((TileEntityTurntableSurface) root.func_145831_w().func_175625_s(cells.get(1))),
                "partial native pad hidden");
        } finally {
            root.func_145831_w().func_175690_a(missing, TileEntity.func_190200_a(root.func_145831_w(), saved));
        }
        // Resets the cached tick; otherwise fallback would return the cached true within the same
        // GUI tick.
        SurfaceArmHandoff.changed((TileEntityTurntableSurface) root.func_145831_w().func_175625_s(missing));
        // Every tile now reports ready, so ready is latched.
        require(!SurfaceArmHandoff.fallback(root), "native renderer takes over after all tile packets");
        require(!SurfaceArmHandoff.hideNative((TileEntityTurntableSurface) root.func_145831_w().func_175625_s(cells.get(1))),
            "native pad visible once complete");
        try {
            root.func_145831_w().func_175713_t(missing);
            // ready is already set, so fallback returns false without looking at the tiles again.
            require(!SurfaceArmHandoff.fallback(root),
                "mining after handoff must not resurrect a carried decal");
        } finally {
            root.func_145831_w().func_175690_a(missing, TileEntity.func_190200_a(root.func_145831_w(), saved));
        }
        System.out.println("[evmevel] surface-arm-handoff PASS delayed native tile packet one renderer"
            + " complete publication no mined ghost");
    }
    private static void require(boolean value, String message) {
        if (!value)
            throw new IllegalStateException("Surface handoff: " + message);
    }
    private SurfaceArmHandoffChecks() {}
}
