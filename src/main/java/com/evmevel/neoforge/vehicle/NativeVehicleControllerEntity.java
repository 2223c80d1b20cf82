/*
 * Block entity that stores a vehicle controller's owner, security flag, name and pending waypoint
 * departure, and decides whether a player may operate the vehicle. The first placing player
 * becomes the owner and is the only one who may toggle security. With security on, operation needs
 * an adjacent credential reader mounted on this block. The departure queue is told about the
 * entity when it loads and when it is removed or its chunk unloads, and waypointPowerEdge reports
 * rising edges of a power signal across calls.
 */
package com.evmevel.neoforge.vehicle;

import com.evmevel.neoforge.NativeConfigurationAccess;
import com.evmevel.neoforge.credentials.NativeCredentialReaderBlock;
import com.evmevel.neoforge.credentials.NativeCredentialReaderEntity;
import com.evmevel.programmer.JournalText;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class NativeVehicleControllerEntity extends BlockEntity {
    private UUID owner;
    private boolean security;
    private String vehicleName = "";
    private NativeWaypointDeparture departure;
    private boolean previousPower;
    private boolean powerKnown;

    public NativeVehicleControllerEntity(BlockPos position, BlockState state) {
        super(NativeVehicleBindings.CONTROLLER_ENTITY, position, state);
    }

    void placedBy(UUID player) {
        // Only the first placement sets the owner; later calls keep it.
        if (owner == null) {
            owner = player;
            setChanged();
        }
    }

    public boolean securityEnabled() { return security; }

    public boolean mayChangeSecurity(Player player) { return owner != null && owner.equals(player.getUUID()); }

    boolean setSecurity(ServerPlayer player, boolean enabled) {
        // Needs both ownership and permission to edit the configuration dialog.
        if (!mayChangeSecurity(player) || !NativeConfigurationAccess.canEditDialog(player, this)) return false;
        security = enabled;
        setChanged();
        return true;
    }

    String vehicleName() { return vehicleName; }

    void rememberName(String name) {
        // Bounded to 40, the same limit applied on load.
        vehicleName = JournalText.bounded(name, 40);
        setChanged();
    }

    public UUID ownerId() {
        return owner;
    }

    public boolean mayOperate(ServerPlayer player) {
        // Players in another level, spectators and dead players are refused even with security
        // off.
        if (player.level() != level || player.isSpectator() || !player.isAlive()) return false;
        if (!security) return true;
        // With security on, a neighbouring credential reader attached to this block must grant access.
        for (Direction side : Direction.values()) {
            BlockPos position = worldPosition.relative(side);
            // A reader counts only if its chunk is loaded and its support direction points back at
            // this block, that is, it is mounted on this controller.
            if (level.hasChunkAt(position) && level.getBlockEntity(position)
                    instanceof NativeCredentialReaderEntity reader
                    && reader.getBlockState().getBlock() instanceof NativeCredentialReaderBlock block
                    && block.supportDirection(reader.getBlockState()) == side.getOpposite()
                    && reader.permitsVehicleOperation()) return true;
        }
        return false;
    }

    NativeWaypointDeparture waypointDeparture() { return departure; }

    void waypointDeparture(NativeWaypointDeparture value) {
        departure = value;
        setChanged();
    }

    boolean waypointPowerEdge(boolean value) {
        // Only a false-to-true change counts, and never on the first sample. previousPower and
        // powerKnown are not saved, so after a load the first call only records the level; calls
        // with true, false, true return false, false, true.
        boolean edge = powerKnown && !previousPower && value;
        previousPower = value;
        powerKnown = true;
        return edge;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Joins the departure queue on load; setRemoved and onChunkUnloaded take it out again.
        NativeWaypointDeparture.queue(this);
    }

    @Override
    public void setRemoved() {
        NativeWaypointDeparture.remove(this);
        super.setRemoved();
    }

    @Override
    public void onChunkUnloaded() {
        NativeWaypointDeparture.remove(this);
        super.onChunkUnloaded();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Only non-default values are written, and loadAdditional resets each missing field to
        // null, empty or false.
        if (departure != null) tag.put("WaypointDeparture", departure.write());
        if (!vehicleName.isEmpty()) tag.putString("VehicleName", vehicleName);
        if (owner != null) tag.putUUID("VehicleOwner", owner);
        if (security) tag.putBoolean("VehicleSecurity", true);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        departure = NativeWaypointDeparture.read(tag);
        vehicleName = JournalText.bounded(tag.getString("VehicleName"), 40);
        owner = tag.hasUUID("VehicleOwner") ? tag.getUUID("VehicleOwner") : null;
        security = tag.getBoolean("VehicleSecurity");
    }
}
