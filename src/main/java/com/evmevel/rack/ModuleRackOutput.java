/*
 * Presents a module rack as a redstone transmitter whose level follows the number of occupied
 * slots. The channel configuration is held in fields and mirrored into the rack's tile data under
 * "VandorTransmission"/"main". The loaded method restores it from saved data, readPublic applies a
 * received "RackTransmission" compound, and publicSettings builds the outgoing form. The publish
 * method sends a level only when it differs from the last one sent, through the vehicle's signal
 * network or the world's channels. The latch input methods do nothing, so the rack only emits.
 */
package com.evmevel.rack;

import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.RedstoneChannelLatch;
import com.evmevel.redstone.RedstoneChannels;
import com.evmevel.redstone.TransmissionSettings;
import com.evmevel.redstone.TransmitterSlots;
import com.evmevel.tiles.TileEntityModuleRack;
import com.evmevel.vehicle.VehicleWorld;

import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.world.World;

/** Transmitter view of a rack, for racks in vehicles and in the real world. */
public final class ModuleRackOutput implements RedstoneChannelLatch {
    private final TileEntityModuleRack rack;
    private ChannelList channels = ChannelList.EMPTY;
    /**
     * When false there are no saved "main" settings, and publicSettings returns null.
     */
    private boolean configured;
    /**
     * Starts at 0, so a rack that never emits never publishes.
     */
    private int publishedLevel;

    public ModuleRackOutput(TileEntityModuleRack rack) { this.rack = rack; }

    public int level() {
        // For example, three occupied slots give (3*15+2)/4 = 11, and four give 15.
        return rack.emitsRedstone() ? ModuleRackPolicy.signalLevel(rack.getOccupiedMask()) : 0;
    }

    @Override public TileEntity channelTile() { return rack; }
    @Override public int getRedstoneChannel() { return channels.first(); }
    @Override public ChannelList getRedstoneChannels() { return channels; }
    @Override public void setRedstoneChannel(int channel) {
        setRedstoneChannels(ChannelList.of(channel));
    }
    @Override public void setRedstoneChannels(ChannelList value) {
        // Null is rejected; ChannelList.EMPTY is how channels are cleared.
        if (value == null) throw new IllegalArgumentException("Missing output channels");
        configured = true;
        channels = value;
        rack.configurationChanged();
    }
    @Override public boolean hasLocalRedstoneSignal() { return level() > 0; }
    @Override public int localSignalLevel(int side) { return level(); }
    @Override public void setChannelSignal(boolean signal) { }
    @Override public boolean isChannelLatch() { return false; }
    @Override public boolean latchOn() { return level() > 0; }
    @Override public void applyLinkedLatch(boolean signal) { }

    /** Restores the channel configuration from saved tile data. */
    public void loaded(NBTTagCompound synced) {
        // Configured only if the saved data holds a compound named "main"; the channels are then
        // re-derived through TransmitterSlots.
        configured = synced.func_74775_l("ForgeData").func_74775_l("VandorTransmission")
                .func_150297_b("main", 10);
        channels = TransmitterSlots.channels(this);
    }

    public NBTTagCompound publicSettings() {
        if (!configured) return null;
        NBTTagCompound tag = new NBTTagCompound();
        tag.func_74783_a("Channels", TransmitterSlots.channels(this).toArray());
        tag.func_74768_a("Range", transmissionRange());
        tag.func_74757_a("Local", TransmitterSlots.localRedstone(rack));
        return tag;
    }

    public void readPublic(NBTTagCompound packet, boolean shared) {
        // A packet without settings clears the local configuration only when it is shared and
        // something was configured; otherwise nothing changes.
        if (!packet.func_150297_b("RackTransmission", 10)) {
            if (shared && configured) {
                rack.getTileData().func_74775_l("VandorTransmission").func_82580_o("main");
                configured = false;
                channels = ChannelList.EMPTY;
            }
            return;
        }
        NBTTagCompound source = packet.func_74775_l("RackTransmission");
        // The type checks are passed alongside the raw values, with EMPTY as the channel fallback
        // and true as the range flag.
        ChannelList value = TransmissionSettings.readChannels(source.func_150297_b("Channels", 11),
                source.func_74759_k("Channels"), ChannelList.EMPTY);
        int range = TransmissionSettings.readRange(source.func_150297_b("Range", 3),
                source.func_74762_e("Range"), true);
        NBTTagCompound saved = new NBTTagCompound();
        saved.func_74783_a("Channels", value.toArray());
        saved.func_74768_a("Range", range);
        saved.func_74757_a("Local", source.func_74767_n("Local"));
        NBTTagCompound slots = rack.getTileData().func_74775_l("VandorTransmission");
        slots.func_74782_a("main", saved);
        // The compound is put back explicitly, because the getter returns a detached new compound
        // when the key is absent.
        rack.getTileData().func_74782_a("VandorTransmission", slots);
        channels = value;
        configured = true;
    }

    public void publish() {
        World world = rack.func_145831_w();
        if (world == null || rack.func_145837_r()) return;
        // Client worlds return here unless they are vehicle worlds.
        if (!(world instanceof VehicleWorld) && world.field_72995_K) return;
        // Proceeds only when the chunk is loaded and the tile at this position is still this rack.
        if (!world.func_175667_e(rack.func_174877_v())
                || world.func_175625_s(rack.func_174877_v()) != rack) return;
        int level = level();
        // The level is recorded before sending, so a level that has not changed is never sent
        // twice.
        if (level == publishedLevel) return;
        publishedLevel = level;
        if (world instanceof VehicleWorld) {
            VehicleWorld view = (VehicleWorld) world;
            // Inside a vehicle, the level goes through the craft's signals, and only when the
            // parent world is server side.
            if (view.craft != null && !view.parent.field_72995_K)
                view.craft.signals.transmitterChanged(this);
        } else if (!world.field_72995_K
                && world.func_175625_s(rack.func_174877_v()) == rack) {
            // Local neighbours are updated as well when local redstone output is enabled.
            RedstoneChannels.inputChanged(this);
            if (TransmitterSlots.localRedstone(rack)) TransmitterSlots.notifyLocalOutput(rack);
        }
    }
}
