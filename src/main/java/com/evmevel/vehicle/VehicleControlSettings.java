/*
 * Moves vehicle control settings from the pilot seat's tile data into the controller cell, and
 * finds the tile that holds the controls. migrate works on structure data alone and returns the
 * same instance when there is nothing to do. migratePlaced first checks the controller placed in
 * the world, either copying its data back into the structure or pushing migrated data into it. A
 * boolean flag in the controller data marks the migration as done.
 */
package com.evmevel.vehicle;

import com.evmevel.tiles.TileEntityPilotSeat;
import com.evmevel.tiles.TileEntityVehicleController;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/** Locates the vehicle's control tile and migrates legacy seat controls to the controller. */
public final class VehicleControlSettings {
    private VehicleControlSettings() {}

    public static BlockPos position(VehicleStructure structure) {
        VehicleStructure.Cell controller = structure.controller();
        // Falls back to the seat position when the structure has no controller cell.
        return controller == null ? structure.seat : controller.pos;
    }

    public static TileEntityPilotSeat tile(EntityGroundVehicle craft) {
        TileEntity tile = craft.view.func_175625_s(position(craft.structure));
        return tile instanceof TileEntityPilotSeat ? (TileEntityPilotSeat) tile : null;
    }

    /** Copies legacy control settings from the seat into the controller's data. */
    public static VehicleStructure migrate(VehicleStructure structure) {
        VehicleStructure.Cell controller = structure.controller();
        if (controller == null) return structure;
        NBTTagCompound data = controller.tileData();
        // A controller cell without data starts from the NBT of a fresh controller tile at that
        // position.
        if (data == null) {
            TileEntityVehicleController tile = new TileEntityVehicleController();
            tile.func_174878_a(controller.pos);
            data = tile.func_189515_b(new NBTTagCompound());
        }
        if (data.func_74767_n("VehicleControllerControls"))
            return structure;
        NBTTagCompound legacy = structure.at(structure.seat).tileData();
        // Each listed key copies over any value in the controller data, while the owner is copied
        // only if the controller has none.
        if (legacy != null) {
            for (String key : new String[]{"RedstoneChannels", "PilotRedstoneMode", "VehicleSignalHigh",
                "VehicleModeChannels0", "VehicleModeChannels1", "VehicleModeChannels2"})
                if (legacy.func_74764_b(key))
                    data.func_74782_a(key, legacy.func_74781_a(key).func_74737_b());
            if (!data.func_186855_b("VehicleOwner") && legacy.func_186855_b("VehicleOwner"))
                data.func_186854_a("VehicleOwner", legacy.func_186857_a("VehicleOwner"));
        }
        data.func_74757_a("VehicleControllerControls", true);
        // A zero offset keeps the data in structure-local coordinates.
        return VehicleSeatSettings.replaceAt(structure, controller.pos, data, BlockPos.field_177992_a);
    }

    /** Applies the migration to the placed controller tile in the world as well. */
    public static VehicleStructure migratePlaced(World world, BlockPos origin, VehicleStructure structure) {
        VehicleStructure.Cell controller = structure.controller();
        if (controller == null) return structure;
        BlockPos at = origin.func_177971_a(controller.pos);
        // An unloaded position, a tile of another type or a different block state leaves the
        // structure unchanged.
        if (!world.func_175667_e(at)) return structure;
        TileEntity raw = world.func_175625_s(at);
        if (!(raw instanceof TileEntityVehicleController) || world.func_180495_p(at) != controller.state)
            return structure;
        if (((TileEntityVehicleController) raw).controlsInitialized())
            // Translate the world tile's data back to structure-local coordinates.
            return VehicleSeatSettings.replaceAt(structure, controller.pos,
                raw.func_189515_b(new NBTTagCompound()), BlockPos.field_177992_a.func_177973_b(origin));
        VehicleStructure migrated = migrate(structure);
        // The identity check detects that migrate had nothing to do.
        if (migrated == structure) return structure;
        // The data is shifted to world coordinates before the tile reads it, then the tile is
        // marked changed and a block update with flag 2 is sent for that position.
        NBTTagCompound data = VehicleTileData.translated(migrated.controller().tileData(), origin);
        raw.func_145839_a(data); ((TileEntityVehicleController) raw).resumeAfterLoad(world);
        raw.func_70296_d();
        world.func_184138_a(at, world.func_180495_p(at), world.func_180495_p(at), 2);
        return migrated;
    }
}
