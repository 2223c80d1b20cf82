/*
 * Defines what the channel registry needs from a tile: its channels, its local signal and
 * transmitter settings, and a callback for the received level. The single-channel defaults let
 * simple tiles join with only a handful of methods, and isChannelMemberActive decides whether the
 * registry still counts the member.
 */
package com.evmevel.redstone;

import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/**
 * A tile (or a view of one) that takes part in wireless redstone channels: it receives the
 * strongest level on its channels and may transmit its own level on transmitted channels.
 */
public interface RedstoneChannelMember {
    /** The tile that holds this member; its world and position place the member. */
    TileEntity channelTile();
    int getRedstoneChannel();
    void setRedstoneChannel(int channel);
    boolean hasLocalRedstoneSignal();
    /** Called with whether any of the received channels is on. */
    void setChannelSignal(boolean on);

    /** Defaults to the single channel (0 is none); members with several channels override it. */
    default ChannelList getRedstoneChannels() {
        int channel = getRedstoneChannel();
        // Built with ChannelList.of so the result compares equal to any list holding the same
        // channel.
        return channel > 0 ? ChannelList.of(channel) : ChannelList.EMPTY;
    }
    /**
     * Only the lowest channel of the given list is stored by default, so a member that does not
     * override this method keeps just first(); an empty list stores 0.
     */
    default void setRedstoneChannels(ChannelList channels) { setRedstoneChannel(channels.first()); }
    /** Channels this member transmits on; none unless a transmitter is installed. */
    default ChannelList transmittedChannels() { return ChannelList.EMPTY; }
    /** 0 reaches the whole dimension; a negative range transmits nothing. */
    default int transmissionRange() { return -1; }
    /** Whether the local signal is on for one transmitted channel; the same for all by default. */
    default boolean hasLocalRedstoneSignal(int channel) { return hasLocalRedstoneSignal(); }
    /** The level sent on a transmitted channel: full while the local signal is on there. */
    default int localSignalLevel(int channel) { return hasLocalRedstoneSignal(channel) ? 15 : 0; }
    /** The strongest level over the received channels; members without levels see on or off. */
    default void setChannelLevel(int level) { setChannelSignal(level > 0); }
    /** Name of the transmitter slot whose settings this member uses. */
    default String transmitterSlot() { return "main"; }
    /**
     * The position comes from the tile, so members that report another place must override this
     * method.
     */
    default BlockPos channelPosition() { return channelTile().func_174877_v(); }
    /**
     * Active only while the tile is valid and still the tile at its position in a loaded chunk,
     * so replaced or removed tiles drop out.
     */
    default boolean isChannelMemberActive() {
        TileEntity tile = channelTile();
        if (tile == null || tile.func_145837_r()) return false;
        World world = tile.func_145831_w();
        BlockPos pos = tile.func_174877_v();
        // The identity comparison ensures that a newer tile placed at the same position makes this
        // older member inactive.
        return world != null && world.func_175667_e(pos) && world.func_175625_s(pos) == tile;
    }
}
