/*
 * Interface for channel members that hold a level per channel. Implementations supply the state
 * and applyLinkedLevels. The default applyLinkedChannels builds on that by turning an on/off
 * channel set into full or zero levels, and activeChannels goes the other way, turning a level map
 * back into the channels above zero.
 */
package com.evmevel.neoforge.redstone;

import com.evmevel.redstone.ChannelList;

import java.util.HashMap;
import java.util.Map;

/**
 * A channel member that latches: each received channel keeps a level 0..15 that linked latches in
 * range push to it, and it sends its latched levels on its transmitted channels.
 */
public interface NativeChannelLatch extends NativeChannelMember {
    /** False for momentary members, which send their own state and take no linked levels. */
    boolean isChannelLatch();

    /** The member's own on state, as a latch reports it. */
    boolean latchOn();

    /** The channels latched on (level above 0, or latched without an explicit level). */
    ChannelList latchedChannels();

    /** The level this member holds on a received channel. */
    int latchedLevel(int channel);

    /** A linked latch switched all of this member's channels on (15) or off (0). */
    void applyLinkedLatch(boolean on);

    /** Only the given channels are on: each received channel gets 15 when active, else 0. */
    default void applyLinkedChannels(ChannelList active) {
        Map<Integer, Integer> levels = new HashMap<>();
        // Only the member's own channels get an entry, so active channels it doesn't use are
        // ignored.
        ChannelList channels = getRedstoneChannels();
        for (int i = 0; i < channels.size(); i++) {
            int channel = channels.get(i);
            // Every own channel gets an explicit level, so none falls back to the latched state;
            // for example, own channels 1 and 2 with active {2} give {1:0, 2:15}.
            levels.put(channel, active.contains(channel) ? 15 : 0);
        }
        applyLinkedLevels(levels);
    }

    /** Replaces every channel's level; channels absent from the map fall back to the latched state. */
    void applyLinkedLevels(Map<Integer, Integer> levels);

    /** The channels whose level is above 0. */
    static ChannelList activeChannels(Map<Integer, Integer> levels) {
        // Null, zero and negative levels are filtered out; the keys reach ChannelList.of in the
        // map's iteration order.
        return ChannelList.of(levels.entrySet().stream()
                .filter(entry -> entry.getValue() != null && entry.getValue() > 0)
                .mapToInt(Map.Entry::getKey).toArray());
    }
}
