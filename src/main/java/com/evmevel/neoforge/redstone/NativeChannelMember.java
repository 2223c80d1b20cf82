/*
 * Contract for a block entity on redstone channels: it names the channels it listens on and
 * receives the resulting level, while the transmitting side defaults to nothing.
 */
package com.evmevel.neoforge.redstone;

import com.evmevel.redstone.ChannelList;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

public interface NativeChannelMember {
    BlockEntity channelBlockEntity();
    ChannelList getRedstoneChannels();
    void setChannelLevel(int level);
    default void beforeChannelRegistration() {}
    default ChannelList transmittedChannels() { return ChannelList.EMPTY; }
    default int transmissionRange() { return -1; }
    default int localSignalLevel(int channel) { return 0; }
    default BlockPos channelPosition() { return channelBlockEntity().getBlockPos(); }
    /**
     * True only while the block entity is not removed, its chunk is loaded and the level still
     * holds this exact instance at its position.
     */
    default boolean isChannelMemberActive() {
        BlockEntity tile = channelBlockEntity();
        return tile != null && !tile.isRemoved() && tile.getLevel() != null && tile.getLevel().hasChunkAt(tile.getBlockPos()) && tile.getLevel().getBlockEntity(tile.getBlockPos()) == tile;
    }
}
