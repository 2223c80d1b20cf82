/*
 * Adds latch behaviour to a channel member. The default methods reduce per-channel levels to the
 * single on/off state of applyLinkedLatch, so an implementation only has to supply isChannelLatch,
 * latchOn and applyLinkedLatch.
 */
package com.evmevel.redstone;

import java.util.Map;

/**
 * A channel member that latches: linked latches in range push their state to it, and it sends its
 * latched state on its transmitted channels.
 */
public interface RedstoneChannelLatch extends RedstoneChannelMember {
    /** False for momentary members, which send their own state and take no linked levels. */
    boolean isChannelLatch();
    /** The member's own on state, as a latch reports it. */
    boolean latchOn();
    /** A linked latch switched all of this member's channels on or off. */
    void applyLinkedLatch(boolean on);

    /** The received channels latched on; a latch without levels has all or none of them. */
    default ChannelList latchedChannels() { return latchOn() ? getRedstoneChannels() : ChannelList.EMPTY; }
    /** The level this member holds on a received channel. */
    default int latchedLevel(int channel) { return latchedChannels().contains(channel) ? 15 : 0; }
    /** Only the given channels are on. */
    default void applyLinkedChannels(ChannelList active) { applyLinkedLatch(!active.isEmpty()); }
    /** Replaces every channel's level; a latch without levels is on when any level is above 0. */
    default void applyLinkedLevels(Map<Integer, Integer> levels) {
        boolean on = false;
        // Null levels are skipped and any positive level turns the member on, so {5: 0, 6: 7}
        // gives on and {5: 0} gives off.
        for (Integer level : levels.values()) on |= level != null && level > 0;
        applyLinkedLatch(on);
    }
}
