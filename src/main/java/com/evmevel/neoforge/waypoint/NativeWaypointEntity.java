/*
 * Block entity that stores a waypoint's settings and produces short redstone pulses. pulse sets a
 * deadline four game ticks ahead, publishes the change to the channel registry and to neighbours,
 * and schedules a block tick. The block's tick calls endPulse, which unregisters from the channels
 * once the deadline has passed. While pulsing it transmits on its configured channels at level 15
 * with range 16, and otherwise transmits nothing. Settings are saved in NBT and sent to clients
 * through the update tag and packet.
 */
package com.evmevel.neoforge.waypoint;

import com.evmevel.neoforge.redstone.NativeChannelMember;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;
import com.evmevel.redstone.ChannelList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class NativeWaypointEntity extends BlockEntity implements NativeChannelMember {
    private NativeWaypointSettings settings = NativeWaypointSettings.DEFAULT;
    /**
     * Game time at which the current pulse ends. It defaults to 0, so level() is 0 until the first
     * pulse.
     */
    private long pulseUntil;

    public NativeWaypointEntity(BlockPos position, BlockState state) {
        super(NativeWaypointBindings.ENTITY, position, state);
    }

    public NativeWaypointSettings settings() { return settings; }
    /**
     * Example: a pulse at game time 100 sets pulseUntil to 104, so this returns 15 for times 100
     * to 103 and 0 from 104 on.
     */
    public int level() { return level != null && level.getGameTime() < pulseUntil ? 15 : 0; }

    void configure(NativeWaypointSettings value) {
        // Equal settings return early, so the entity is not marked dirty and clients are not
        // updated for nothing.
        if (settings.equals(value)) return;
        settings = value;
        if (level instanceof ServerLevel server) {
            setChanged();
            // Channel output depends on settings only while pulsing, so the registry needs telling
            // only then.
            if (level() > 0) NativeRedstoneChannels.outputChanged(this);
            server.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    public void pulse() {
        // Does nothing on the client or when isChannelMemberActive reports false.
        if (!(level instanceof ServerLevel server) || !isChannelMemberActive()) return;
        // Calling pulse again during a pulse moves the deadline forward and so lengthens the
        // pulse.
        pulseUntil = server.getGameTime() + 4L;
        publishPulse(server);
        // If a tick fires while the moved deadline is still ahead, endPulse schedules another one
        // for the remaining time.
        server.scheduleTick(worldPosition, getBlockState().getBlock(), 4);
    }

    void endPulse(ServerLevel server) {
        if (level() > 0) {
            // level() > 0 means game time is below pulseUntil, so the delay is positive. Example:
            // pulseUntil 110 at time 107 reschedules in 3 ticks.
            server.scheduleTick(worldPosition, getBlockState().getBlock(), (int) (pulseUntil - server.getGameTime()));
            return;
        }
        // Leaving the channel registry drops the transmission, and the neighbour update makes
        // adjacent blocks re-read the signal, which is now 0.
        NativeRedstoneChannels.unregister(this);
        server.updateNeighborsAt(worldPosition, getBlockState().getBlock());
    }

    private void publishPulse(ServerLevel server) {
        NativeRedstoneChannels.outputChanged(this);
        server.updateNeighborsAt(worldPosition, getBlockState().getBlock());
    }

    @Override public BlockEntity channelBlockEntity() { return this; }
    /**
     * The waypoint only transmits: it listens on no channels and ignores incoming channel levels.
     */
    @Override public ChannelList getRedstoneChannels() { return ChannelList.EMPTY; }
    @Override public void setChannelLevel(int ignored) { }
    @Override public ChannelList transmittedChannels() { return level() > 0 ? settings.channels() : ChannelList.EMPTY; }
    @Override public int transmissionRange() { return 16; }
    @Override public int localSignalLevel(int ignored) { return level(); }

    /**
     * Removal and chunk unload both unregister on the server so the registry holds no entity that
     * is gone.
     */
    @Override public void setRemoved() {
        if (level instanceof ServerLevel) NativeRedstoneChannels.unregister(this);
        super.setRemoved();
    }

    @Override public void onChunkUnloaded() {
        if (level instanceof ServerLevel) NativeRedstoneChannels.unregister(this);
        super.onChunkUnloaded();
    }

    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        settings = NativeWaypointSettings.read(tag);
    }

    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        settings.write(tag);
    }

    /**
     * The tag carries only settings, not pulseUntil, so client copies keep pulseUntil at 0.
     */
    @Override public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        settings.write(tag);
        return tag;
    }

    @Override public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
