package com.evmevel.persistence;

import com.evmevel.redstone.ChannelList;

import java.util.Map;

/** Latch levels and their saved form. */
public final class ControlLatchData {
    private ControlLatchData() {
    }

    /** Saved level for the channel, otherwise 15 when latched and 0 when not. */
    public static int level(final Map<Integer, Integer> levels,
            final ChannelList latched, final int channel) {
        // A stored level wins even when it is 0 for a latched channel.
        return levels.getOrDefault(channel, latched.contains(channel) ? 15 : 0);
    }

    /** A latch reports its latched level; anything else is 15 when on and 0 when off. */
    public static int localLevel(final boolean latch, final boolean high, final LevelLookup levels,
                                 final int channel) {
        return latch ? levels.latchedLevel(channel) : high ? 15 : 0;
    }

    /** Minimum latched level over the watched channels, or 0 when not locally on. */
    public static int outputLevel(final boolean localHigh, final ChannelList watched,
                                  final LevelLookup levels) {
        if (!localHigh) {
            return 0;
        }
        // Starts at 15, so an empty watched list gives 15 while locally on.
        int result = 15;
        for (int index = 0; index < watched.size(); ++index) {
            result = Math.min(result, levels.latchedLevel(watched.get(index)));
        }
        return result;
    }

    /** Reads the latched channels and the per-channel levels; malformed channel arrays are ignored. */
    public static ChannelList read(final Tag tag, final ChannelList watched,
            final boolean localOn, final Map<Integer, Integer> levels) {
        // Without stored channels, everything watched counts as latched when locally on.
        ChannelList latched = localOn ? watched : ChannelList.EMPTY;
        if (tag.containsIntArray("LatchedChannels")) {
            try {
                latched = ChannelList.of(tag.getIntArray("LatchedChannels"));
            } catch (final IllegalArgumentException ignored) {
            }
        }
        // Stored channels that are no longer watched are dropped.
        latched = latched.intersect(watched);
        levels.clear();
        final int[] stored = tag.getIntArray("LatchedLevels");
        // Levels match watched channels by position. Extra values are ignored, missing ones leave
        // no entry, and each value is clamped to 0..15, so reordering watched between saves
        // reassigns levels.
        for (int index = 0; index < Math.min(stored.length, watched.size()); ++index) {
            levels.put(watched.get(index), Math.max(0, Math.min(15, stored[index])));
        }
        return latched;
    }

    public static void write(final Tag tag, final ChannelList watched,
                             final ChannelList latched, final LevelLookup levels) {
        // One level per watched channel in watched order, matching the positional pairing in
        // read().
        final int[] stored = new int[watched.size()];
        for (int index = 0; index < stored.length; ++index) {
            stored[index] = levels.latchedLevel(watched.get(index));
        }
        tag.putIntArray("LatchedLevels", stored);
        tag.putIntArray("LatchedChannels", latched.toArray());
    }

    public interface LevelLookup {
        int latchedLevel(int channel);
    }

    public interface Tag {
        boolean containsIntArray(String key);

        int[] getIntArray(String key);

        void putIntArray(String key, int[] value);
    }
}
