/*
 * Sets up transmitter slots on a channel member at a fixed range of 256, on either the channels it
 * already holds or a given list. The signal comes from the member's own tile's local redstone.
 */
package com.evmevel.redstone;

/**
 * Fits a fixture member with a built-in transmitter for the runtime checks, so that it sends its
 * signal over the channels at the largest finite range.
 */
public final class RedstoneFixtureTransmitters {
    public static final int RANGE = 256;

    private RedstoneFixtureTransmitters() {}

    /** Transmits on the channels the member already holds. */
    public static void equip(RedstoneChannelMember member) {
        equip(member, member.getRedstoneChannels());
    }

    public static void equip(RedstoneChannelMember member, ChannelList channels) {
        TransmitterSlots.configure(member, channels, RANGE, TransmitterSlots.localRedstone(member.channelTile()));
    }
}
