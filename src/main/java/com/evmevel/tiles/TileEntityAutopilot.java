/*
 * Keeps an autopilot block's route settings, redstone channel membership and pending departure,
 * and saves them to NBT. A false-to-true change of powered(), from setChannelSignal(), calls
 * pulseDeparture(), which enables the block and requests a block tick one tick later, recording
 * that time in departureAt. After load, a deferred step migrates legacy data for the exact base
 * class, registers with RedstoneChannels and reschedules a departure that was pending. State
 * changes go through changed(), which marks the tile dirty and sends a block update so clients
 * receive the update tag.
 */
package com.evmevel.tiles;

import com.evmevel.rack.AutopilotModuleSettings;
import com.evmevel.rack.LegacyAutopilotData;
import com.evmevel.rack.LegacyAutopilotMigration;
import com.evmevel.redstone.ChannelData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.LoadedRedstonePower;
import com.evmevel.redstone.RedstoneChannelMember;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.redstone.TransmitterSlots;
import com.evmevel.vehicle.VehicleTransfer;
import com.evmevel.vehicle.VehicleWorld;

import java.util.UUID;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.play.server.SPacketUpdateTileEntity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

public class TileEntityAutopilot extends TileEntity implements RedstoneChannelMember {
    private ChannelList channels = ChannelList.EMPTY;
    /**
     * trigger is clamped to 0..2 on read with 1 as the default; with high it decides powered()
     * through AutopilotModuleSettings.
     */
    public int trigger = 1;
    public String marker = "minecraft:concrete";
    public int markerMeta;
    /**
     * high is the last combined redstone input; enabled is whether the route is being followed.
     */
    private boolean high, enabled;
    /**
     * Set only while reading, for the exact base class whose tag id is evmevel:autopilot; when
     * present it is applied to every full save.
     */
    private LegacyAutopilotData legacyData;
    public String status = "Off";
    /**
     * World time at which the scheduled start is due; 0 or less is treated as unset when the tile
     * loads.
     */
    public long departureAt;
    public BlockPos departureSeat;
    public UUID departureOwner;
    public int departureMode = 1;
    public int departureHeight;
    public boolean departureDirect = true;
    public BlockPos departureWaypoint;

    public boolean enabled() { return enabled; }
    /**
     * Sets the shown state without changed(), so nothing is marked dirty or sent.
     */
    protected final void readAutopilotVisual(boolean running, String label) { enabled = running; status = label; }

    /**
     * setEnabled() schedules only on a change, so the extra scheduleStart() lets a pulse restart a
     * departure on a block that is already enabled.
     */
    public void pulseDeparture() {
        setEnabled(true);
        scheduleStart();
    }

    protected boolean hasNavigationReceiver() { return true; }
    protected boolean canDepart() { return true; }

    /**
     * Skipped on clients, inside vehicle worlds, for waypoint tiles and when canDepart() is false;
     * a known seat forces a direct departure, and departureAt records the same tick the block
     * update is requested for.
     */
    private void scheduleStart() {
        if (!canDepart() || field_145850_b == null || field_145850_b.field_72995_K ||
                field_145850_b instanceof VehicleWorld || this instanceof TileEntityWaypoint) return;
        if (departureSeat != null) departureDirect = true;
        departureAt = field_145850_b.func_82737_E() + 1L;
        field_145850_b.func_175684_a(field_174879_c, func_145838_q(), 1);
        changed();
    }

    public boolean powered() { return AutopilotModuleSettings.powered(trigger, high); }

    /**
     * A repeated value does nothing; enabling also schedules a start and sets the status text.
     */
    public void setEnabled(boolean value) {
        if (enabled == value) return;
        enabled = value;
        status = value ? "Following route" : "Off";
        if (value) scheduleStart();
        changed();
    }

    public void setStatus(String value) {
        if (!status.equals(value)) {
            status = value;
            changed();
        }
    }

    public TileEntity channelTile() { return this; }
    public int getRedstoneChannel() { return channels.first(); }
    public ChannelList getRedstoneChannels() { return channels; }
    public void setRedstoneChannel(int value) { setRedstoneChannels(ChannelList.of(value)); }

    /**
     * The previous list is passed so the registry can move this member off old channels; vehicle
     * worlds skip the registry but still save the change.
     */
    public void setRedstoneChannels(ChannelList value) {
        ChannelList old = channels;
        channels = value;
        if (field_145850_b != null && !(field_145850_b instanceof VehicleWorld))
            RedstoneChannels.channelChanged(this, old);
        changed();
    }

    public boolean hasLocalRedstoneSignal() {
        return field_145850_b != null && !(field_145850_b instanceof VehicleWorld)
                && LoadedRedstonePower.isPowered(field_145850_b, field_174879_c);
    }

    /**
     * The departure fires only when powered() goes from false to true, not on every call while it
     * stays true.
     */
    public void setChannelSignal(boolean value) {
        boolean before = powered();
        if (high != value) { high = value; changed(); }
        if (!before && powered()) pulseDeparture();
    }

    /**
     * The input is on if this position is powered or any listened channel has a level above zero;
     * channels 3 and 7 with only 7 at level 1 still give true.
     */
    public void refreshPower() {
        if (field_145850_b == null || field_145850_b.field_72995_K) return;
        RedstoneChannels.inputChanged(this);
        boolean power = hasLocalRedstoneSignal();
        for (int i = 0; i < channels.size(); i++)
            power |= RedstoneChannels.level(field_145850_b, field_174879_c, channels.get(i)) > 0;
        setChannelSignal(power);
    }

    /**
     * Block updates go out from the server and also from a client-side VehicleWorld; flag 2 sends
     * the change to clients.
     */
    public void changed() {
        func_70296_d();
        if (field_145850_b != null && (!field_145850_b.field_72995_K || field_145850_b instanceof VehicleWorld))
            field_145850_b.func_184138_a(field_174879_c, field_145850_b.func_180495_p(field_174879_c),
                    field_145850_b.func_180495_p(field_174879_c), 2);
    }

    protected void func_190201_b(World value) { func_145834_a(value); }

    /**
     * Authorization resumes before the base load; the deferred step is skipped in vehicle worlds.
     */
    public void onLoad() {
        WorldActionAuthorization.resumed(this);
        super.onLoad();
        if (!(field_145850_b instanceof VehicleWorld))
            DeferredTileLoad.schedule(this, this::loadedAfterWorld);
    }

    /**
     * Only the exact base class migrates; while a vehicle transfer is mutating the world this step
     * reschedules itself, and if conversion returns a result, registration and departure are
     * skipped. A pending departure without a stored time gets the next tick.
     */
    private void loadedAfterWorld() {
        if (getClass() == TileEntityAutopilot.class) {
            // Wait until a vehicle transfer has finished before migrating old data.
            if (VehicleTransfer.isMutating(field_145850_b)) {
                DeferredTileLoad.schedule(this, this::loadedAfterWorld);
                return;
            }
            if (LegacyAutopilotMigration.convert(this) != null) return;
        }
        if (hasNavigationReceiver()) RedstoneChannels.register(this);
        if (enabled && canDepart()) {
            if (departureAt <= 0L) departureAt = field_145850_b.func_82737_E() + 1L;
            field_145850_b.func_175684_a(field_174879_c, func_145838_q(), 1);
        }
    }

    /**
     * Invalidation revokes authorization while chunk unload only marks it unloaded; both leave the
     * channel registry.
     */
    public void func_145843_s() {
        WorldActionAuthorization.revoke(this);
        RedstoneChannels.unregister(this);
        super.func_145843_s();
    }

    public void onChunkUnload() {
        WorldActionAuthorization.unloaded(this);
        RedstoneChannels.unregister(this);
        super.onChunkUnload();
    }

    /**
     * Legacy tiles hand the finished tag to legacyData.preserve(), and its result is what gets
     * saved.
     */
    public NBTTagCompound func_189515_b(NBTTagCompound tag) {
        tag = writeAutopilotData(writeTileIdentity(tag));
        return legacyData == null ? tag : legacyData.preserve(tag);
    }

    protected NBTTagCompound writeTileIdentity(NBTTagCompound tag) { return super.func_189515_b(tag); }

    /**
     * The seat, owner and waypoint are written only when set, and the reader restores them as null
     * when their keys are missing.
     */
    public NBTTagCompound writeAutopilotData(NBTTagCompound tag) {
        ChannelData.write(tag, channels);
        tag.func_74768_a("AutopilotTrigger", trigger);
        tag.func_74778_a("RouteMarker", marker);
        tag.func_74768_a("RouteMarkerMeta", markerMeta);
        tag.func_74757_a("AutopilotHigh", high);
        tag.func_74757_a("AutopilotEnabled", enabled);
        tag.func_74778_a("AutopilotStatus", status);
        tag.func_74772_a("AutopilotDepartureAt", departureAt);
        if (departureSeat != null) tag.func_74772_a("AutopilotDepartureSeat", departureSeat.func_177986_g());
        if (departureOwner != null) tag.func_186854_a("AutopilotDepartureOwner", departureOwner);
        tag.func_74768_a("AutopilotDepartureMode", departureMode);
        tag.func_74768_a("AutopilotDepartureHeight", departureHeight);
        tag.func_74757_a("AutopilotDepartureDirect", departureDirect);
        if (departureWaypoint != null)
            tag.func_74772_a("AutopilotDepartureWaypoint", departureWaypoint.func_177986_g());
        return tag;
    }

    /**
     * Fields are read from the normalized copy, but the legacy snapshot keeps the original tag
     * plus a fresh identity write.
     */
    public void func_145839_a(NBTTagCompound original) {
        NBTTagCompound tag = TransmitterSlots.normalize(original);
        WorldActionAuthorization.reading(this);
        super.func_145839_a(tag);
        readAutopilotData(tag);
        legacyData = getClass() == TileEntityAutopilot.class &&
                original.func_74779_i("id").equals("evmevel:autopilot") ?
                new LegacyAutopilotData(original, writeTileIdentity(new NBTTagCompound())) : null;
    }

    /**
     * Missing keys fall back to defaults: trigger 1, the concrete marker, status Off and
     * departureDirect true; trigger is clamped to 0..2 and markerMeta to 0..15.
     */
    public void readAutopilotData(NBTTagCompound tag) {
        channels = ChannelData.read(tag, 0);
        trigger = tag.func_74764_b("AutopilotTrigger") ? Math.max(0, Math.min(2,
                tag.func_74762_e("AutopilotTrigger"))) : 1;
        marker = tag.func_74764_b("RouteMarker") ? tag.func_74779_i("RouteMarker") : "minecraft:concrete";
        markerMeta = Math.max(0, Math.min(15, tag.func_74762_e("RouteMarkerMeta")));
        high = tag.func_74767_n("AutopilotHigh");
        enabled = tag.func_74767_n("AutopilotEnabled");
        status = tag.func_74764_b("AutopilotStatus") ? tag.func_74779_i("AutopilotStatus") : "Off";
        departureAt = tag.func_74763_f("AutopilotDepartureAt");
        departureSeat = tag.func_74764_b("AutopilotDepartureSeat") ?
                BlockPos.func_177969_a(tag.func_74763_f("AutopilotDepartureSeat")) : null;
        departureOwner = tag.func_186855_b("AutopilotDepartureOwner") ?
                tag.func_186857_a("AutopilotDepartureOwner") : null;
        departureMode = tag.func_74762_e("AutopilotDepartureMode");
        departureHeight = tag.func_74762_e("AutopilotDepartureHeight");
        departureDirect = !tag.func_74764_b("AutopilotDepartureDirect") ||
                tag.func_74767_n("AutopilotDepartureDirect");
        departureWaypoint = tag.func_74764_b("AutopilotDepartureWaypoint") ?
                BlockPos.func_177969_a(tag.func_74763_f("AutopilotDepartureWaypoint")) : null;
    }

    /**
     * Tiles without legacy data send their full save; legacy ones rebuild it without preserve(),
     * so preserved content stays out of the sync.
     */
    public NBTTagCompound func_189517_E_() {
        if (legacyData == null) return func_189515_b(new NBTTagCompound());
        // Legacy tiles sync only their current data, without the preserved Forge attachments.
        NBTTagCompound tag = writeAutopilotData(writeTileIdentity(new NBTTagCompound()));
        tag.func_82580_o("ForgeCaps");
        tag.func_82580_o("ForgeData");
        return tag;
    }
    public SPacketUpdateTileEntity func_189518_D_() { return new SPacketUpdateTileEntity(field_174879_c, 0, func_189517_E_()); }
    /**
     * The client reloads the whole tag, running the same read path as loading from disk.
     */
    public void onDataPacket(NetworkManager net, SPacketUpdateTileEntity packet) {
        func_145839_a(packet.func_148857_g());
    }
}
