/*
 * Adds cockpit-part cells behind a cockpit to the vehicle structure, or rebuilds only the
 * collision state when nothing new is needed. reserve builds a new cell list and passes it to
 * VehicleStructureEdits.install, and it falls back to refreshGeometry when no cell is added.
 */
package com.evmevel.vehicle;

import com.evmevel.cockpit.CockpitReservations;
import com.evmevel.tiles.TileEntityCockpit;
import com.evmevel.tiles.TileEntityCockpitPart;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.entity.Entity;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.math.BlockPos;

/** Applies rear-cockpit reservations to a vehicle structure. */
public final class VehicleCockpits {
    private VehicleCockpits() {}

    /** Rebuilds every derived collision value after entity geometry has changed. */
    public static void refreshGeometry(EntityGroundVehicle craft) {
        // The cache is cleared before a new VehicleCollision is built from the current view, then
        // the position and each rider are applied again against the new geometry.
        craft.collisionCache.clear();
        craft.collision = new VehicleCollision(craft.view);
        craft.func_70107_b(craft.field_70165_t, craft.field_70163_u, craft.field_70161_v);
        for (Entity rider : craft.func_184188_bt()) craft.func_184232_k(rider);
    }

    public static void reserve(EntityGroundVehicle craft, TileEntityCockpit tile) {
        List<VehicleStructure.Cell> cells = new ArrayList<>();
        boolean added = false;
        for (VehicleStructure.Cell cell : craft.structure.cells)
            // Refresh the cockpit's own cell with its current tile data.
            cells.add(cell.pos.equals(tile.func_174877_v())
                ? new VehicleStructure.Cell(cell.pos, cell.state, tile.func_189515_b(new NBTTagCompound())) : cell);
        // Positions already occupied in the structure are skipped, so each new part cell, anchored
        // at the cockpit, never replaces an existing cell.
        for (BlockPos p : CockpitReservations.rear(tile, tile.facing())) {
            if (craft.structure.at(p) != null) continue;
            TileEntityCockpitPart part = new TileEntityCockpitPart();
            part.func_174878_a(p); part.anchor = tile.func_174877_v();
            cells.add(new VehicleStructure.Cell(p,
                Block.func_149684_b("evmevel:cockpit_part").func_176223_P(), part.func_189515_b(new NBTTagCompound())));
            added = true;
        }
        // With no new part, the refreshed cockpit cell is discarded and only geometry is rebuilt.
        if (!added) { refreshGeometry(craft); return; }
        VehicleStructureEdits.install(craft, cells, "Seat movement");
    }
}
