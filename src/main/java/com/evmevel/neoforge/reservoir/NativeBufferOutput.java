/*
 * Channel member that publishes a storage block's fill level as a 0 to 15 signal on its
 * transmitted channels and, when local is set, to adjacent blocks. It listens to no channels
 * itself and ignores incoming levels. Settings persist under ForgeData, VandorTransmission, main;
 * the owner drives registration through loaded and unloaded and pushes fill changes through
 * publish, which acts only when the computed level differs from the last one sent.
 */
package com.evmevel.neoforge.reservoir;

import com.evmevel.neoforge.redstone.NativeChannelMember;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.TransmissionSettings;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class NativeBufferOutput implements NativeChannelMember {
    private final NativeBufferEntity owner;
    private ChannelList channels = ChannelList.EMPTY;
    private int range = 16;
    /**
     * Last level sent; starting at 0 means an empty store triggers no first notification.
     */
    private int published;
    private boolean local;
    /**
     * Set once settings come from a saved "main" tag or from configure; until then write adds
     * nothing to the entity's save.
     */
    private boolean configured;

    /**
     * Local output defaults to on for hex tanks and off otherwise.
     */
    NativeBufferOutput(NativeBufferEntity owner) { this.owner = owner; this.local = owner instanceof NativeHexTankEntity; }
    /**
     * Any positive amount gives at least 1 and a full store gives 15; 8,000 of 16,000 gives 1 + 14
     * * 8000 / 16000 = 8. The long multiply avoids int overflow and min caps overfilled stores.
     */
    public static int level(int amount, int capacity) {
        return amount <= 0 || capacity <= 0 ? 0 : Math.min(15, 1 + (int) (14L * amount / capacity));
    }
    public BlockEntity channelBlockEntity() { return owner; }
    public ChannelList getRedstoneChannels() { return ChannelList.EMPTY; }
    public ChannelList transmittedChannels() { return channels; }
    public int transmissionRange() { return range; }
    public void setChannelLevel(int level) { }
    /**
     * The channel is ignored, so every channel carries the same level.
     */
    public int localSignalLevel(int channel) { return level(owner.amount(), owner.capacity()); }
    public boolean isChannelMemberActive() { return owner.installed() && !channels.isEmpty(); }
    public boolean localRedstone() { return local; }
    /**
     * Zero when local output is off or the owner is inert.
     */
    public int localPower() { return local && !owner.inert() ? localSignalLevel(0) : 0; }

    void configure(ChannelList channels, int range, boolean local) {
        this.channels = channels;
        this.range = range;
        // Neighbours are told only when the local flag actually flips, so they recheck power.
        boolean notify = local != this.local;
        this.local = local;
        configured = true;
        // An empty list leaves the channel network; otherwise the network is told the channel set
        // changed.
        if (channels.isEmpty()) NativeRedstoneChannels.unregister(this); else NativeRedstoneChannels.channelsChanged(this);
        if (notify) notifyNeighbors();
    }

    void load(CompoundTag source) {
        CompoundTag all = source.getCompound("ForgeData").getCompound("VandorTransmission");
        // NBT tag ids: 10 compound, 11 int array, 3 int, 1 byte
        configured = all.contains("main", 10);
        CompoundTag main = all.getCompound("main");
        // Each read gets a presence flag plus the stored value and falls back when the key is
        // absent: no channels, or local on for hex tanks.
        channels = TransmissionSettings.readChannels(
                main.contains("Channels", 11), main.getIntArray("Channels"), ChannelList.EMPTY);
        range = TransmissionSettings.readRange(main.contains("Range", 3), main.getInt("Range"), true);
        local = TransmissionSettings.readLocal(
                main.contains("Local", 1), main.getBoolean("Local"), owner instanceof NativeHexTankEntity);
    }

    void write(CompoundTag target) {
        if (!configured) return;
        // getCompound gives a detached empty tag when a key is missing, so each level is put back
        // explicitly to attach it while keeping any sibling keys already there.
        CompoundTag forge = target.getCompound("ForgeData");
        CompoundTag all = forge.getCompound("VandorTransmission");
        CompoundTag main = all.getCompound("main");
        main.putIntArray("Channels", channels.toArray());
        main.putInt("Range", range);
        main.putBoolean("Local", local);
        all.put("main", main);
        forge.put("VandorTransmission", all);
        target.put("ForgeData", forge);
    }

    /**
     * Registration is queued rather than done at once; entities with no channels never register.
     */
    void loaded() { if (!channels.isEmpty()) NativeRedstoneChannels.queueRegistration(this); }
    void unloaded() { if (!channels.isEmpty()) NativeRedstoneChannels.unregister(this); }

    void publish() {
        int next = localSignalLevel(0);
        // An unchanged level returns early, so steady fill causes no network or neighbour updates.
        if (next == published) return;
        published = next;
        if (!channels.isEmpty()) NativeRedstoneChannels.outputChanged(this);
        if (local) notifyNeighbors();
    }

    private void notifyNeighbors() {
        if (owner.getLevel() instanceof ServerLevel server) server.updateNeighborsAt(owner.getBlockPos(), owner.getBlockState().getBlock());
    }
}
