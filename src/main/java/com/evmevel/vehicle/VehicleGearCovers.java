/*
 * On the side where field_72995_K is false, evaluates each vehicle's active landing gear covers
 * and sends the open or closed changes through VehicleDoors.set. LAST records which structure
 * object was last evaluated per vehicle, so the covers are re-evaluated only after the vehicle's
 * structure is replaced. A cover that needs to open for the gear is forced open; otherwise its
 * trigger decides from local redstone and its channels.
 */
package com.evmevel.vehicle;

import com.evmevel.blocks.BlockProgrammableTrapdoor;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.tiles.LandingGearCovers;
import com.evmevel.tiles.TileEntityProgrammableTrapdoor;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.block.properties.IProperty;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;

/** Opens or closes the active landing gear covers of a vehicle from their triggers and redstone. */
public final class VehicleGearCovers {
    private VehicleGearCovers() { }

    /**
     * Weak keys let the map drop vehicles that are no longer referenced elsewhere.
     */
    private static final Map<EntityGroundVehicle, VehicleStructure> LAST = new WeakHashMap<>();

    public static void tick(EntityGroundVehicle craft) {
        if (craft.field_70170_p.field_72995_K || craft.view == null || craft.transferInProgress
                || craft.ownershipBlocked
                || craft.structure.gearCovers.isEmpty()) {
            return;
        }
        // Runs on every tick that passes the guard, before the structure check that may end the
        // tick.
        craft.signals.persist();
        // Compared by reference, so ticks with the same structure instance stop here.
        if (LAST.get(craft) == craft.structure) return;
        LAST.put(craft, craft.structure);
        Map<BlockPos, Boolean> desired = new LinkedHashMap<>();
        for (VehicleStructure.Cell cell : craft.structure.gearCovers) {
            if (!craft.structure.isActive(cell.pos)) continue;
            TileEntity raw = craft.view.func_175625_s(cell.pos);
            if (!(raw instanceof TileEntityProgrammableTrapdoor)) continue;
            TileEntityProgrammableTrapdoor cover = (TileEntityProgrammableTrapdoor) raw;
            if (!cover.isCover()) continue;
            // The current state is read from the cover's block state property, field_176283_b.
            boolean open = (Boolean) craft.view.func_180495_p(cover.func_174877_v())
                    .func_177229_b((IProperty) BlockProgrammableTrapdoor.field_176283_b);
            boolean next = open;
            if (LandingGearCovers.needsOpen(cover)) {
                // A cover that must open for the gear opens regardless of its trigger.
                next = true;
            } else if (cover.getTrigger() != 0) {
                boolean powered = cover.hasLocalRedstoneSignal();
                ChannelList channels = cover.getRedstoneChannels();
                for (int i = 0; i < channels.size(); i++) {
                    powered |= RedstoneChannels.level(craft.view, cover.func_174877_v(), channels.get(i)) > 0;
                }
                next = cover.getTrigger() == 1 ? powered : !powered;
            }
            // Only covers whose state would change are queued.
            if (next != open) desired.put(cover.func_174877_v(), next);
        }
        // Changes are sent in batches of at most 64 covers.
        Map<BlockPos, Boolean> batch = new LinkedHashMap<>();
        for (Map.Entry<BlockPos, Boolean> entry : desired.entrySet()) {
            batch.put(entry.getKey(), entry.getValue());
            // For example, 150 changes are sent as batches of 64, 64 and 22.
            if (batch.size() == 64) {
                VehicleDoors.set(craft, batch);
                batch.clear();
            }
        }
        if (!batch.isEmpty()) VehicleDoors.set(craft, batch);
    }
}
