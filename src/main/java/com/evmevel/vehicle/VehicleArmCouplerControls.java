/*
 * Caches one VehicleArmCouplerControl per captured coupler address and samples them on each tick.
 * discover() rescans the view's gear tiles only when the tile revision changes. It resolves every
 * coupler cell in editable payloads and drops controls whose coupler is no longer listed. The
 * active array is a copy of the map values, rebuilt whenever the map changes.
 */
package com.evmevel.vehicle;

import com.evmevel.coupler.BlockCoupler;
import com.evmevel.gear.ArmPayload;
import com.evmevel.gear.GearTileEntity;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;

final class VehicleArmCouplerControls
{
    private final EntityGroundVehicle craft;
    /**
     * Insertion-ordered, so active samples controls in the order they were first resolved.
     */
    private final Map<VehicleArmCouplers.Address, VehicleArmCouplerControl> heads =
        new LinkedHashMap<VehicleArmCouplers.Address, VehicleArmCouplerControl>();
    /**
     * Last tile revision scanned; discover() returns early while it matches the view's current
     * revision.
     */
    private int revision = Integer.MIN_VALUE;
    private VehicleArmCouplerControl[] active =
        new VehicleArmCouplerControl[0];

    VehicleArmCouplerControls(EntityGroundVehicle craft)
    {
        this.craft = craft;
    }

    /**
     * Reuses a cached control while it is still current. Otherwise it needs an operational
     * controller arm in an active structure part, an editable payload and a coupler cell. A
     * constructor failure yields null.
     */
    VehicleArmCouplerControl resolve(BlockPos root, BlockPos cell)
    {
        VehicleArmCouplers.Address address = VehicleArmCouplers.Address.payloadCell(root, cell);
        VehicleArmCouplerControl existing = heads.get(address);
        if (existing != null && existing.current()) return existing;
        TileEntity raw = craft.view == null ? null
            : craft.view.func_175625_s(root);
        if (!(raw instanceof GearTileEntity)
            || !((GearTileEntity)raw).isOperational()
            || !((GearTileEntity)raw).isController()
            || !craft.structure.isActive(root)) return null;
        ArmPayload payload = ((GearTileEntity)raw).payload();
        if (payload == null || payload.materialized()
            || payload.hasOwnershipJournal()) return null;
        VehicleStructure.Cell selected = payload.blocks.at(cell);
        if (selected == null || !(selected.state.func_177230_c()
            instanceof BlockCoupler)) return null;
        try
        {
            VehicleArmCouplerControl next =
                new VehicleArmCouplerControl(craft, address);
            heads.put(address, next);
            active = heads.values().toArray(
                new VehicleArmCouplerControl[heads.size()]);
            return next;
        }
        catch (IllegalArgumentException unavailable) { return null; }
    }

    private void discover()
    {
        if (revision == craft.view.tileRevision) return;
        revision = craft.view.tileRevision;
        Set<VehicleArmCouplers.Address> wanted = new HashSet<VehicleArmCouplers.Address>();
        for (TileEntity raw : craft.view.tiles.values()) if (raw instanceof
            GearTileEntity)
        {
            GearTileEntity arm = (GearTileEntity)raw;
            ArmPayload payload = arm.payload();
            if (payload == null || payload.materialized()
                || payload.hasOwnershipJournal()) continue;
            for (VehicleStructure.Cell head : payload.blocks.couplers)
            {
                VehicleArmCouplers.Address address =
                    VehicleArmCouplers.Address.payloadCell(arm.func_174877_v(), head.pos);
                wanted.add(address);
                resolve(address.arm, address.cell);
            }
        }
        // retainAll reports whether anything was removed, and only then is the snapshot rebuilt.
        if (heads.keySet().retainAll(wanted))
            active = heads.values().toArray(
                new VehicleArmCouplerControl[heads.size()]);
    }

    /**
     * Samples only controls that are still current.
     */
    void tick()
    {
        if (craft.view == null) return;
        discover();
        for (VehicleArmCouplerControl control : active)
            if (control.current()) control.sample();
    }
}
