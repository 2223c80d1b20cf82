/*
 * Checks NativeChannelLatch's static activeChannels and its linked-channel method against a
 * minimal latch whose only state is a level map.
 */
package com.evmevel.neoforge.redstone;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evmevel.redstone.ChannelList;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.block.entity.BlockEntity;
import org.junit.jupiter.api.Test;

class NativeChannelLatchTest {
    @Test
    void activeChannelsAreThoseAboveZero() {
        // Levels 15 and 3 count as active and level 0 does not, so channel 4 drops out.
        assertEquals(ChannelList.of(2, 9), NativeChannelLatch.activeChannels(Map.of(2, 15, 4, 0, 9, 3)));
    }

    @Test
    void linkedChannelsLatchFullOnAndTheRestOff() {
        Latch latch = new Latch(ChannelList.of(1, 2, 3));
        // Latch does not define applyLinkedChannels, so the interface's own method runs, and Latch
        // changes levels only through applyLinkedLevels. The result shows that method sends 15 to
        // the latch's own channels that are linked and 0 to the rest, and nothing for channel 7,
        // which the latch does not list.
        latch.applyLinkedChannels(ChannelList.of(2, 7));
        assertEquals(Map.of(1, 0, 2, 15, 3, 0), latch.levels);
    }

    /** The least latch: it keeps the levels it is given. */
    private static final class Latch implements NativeChannelLatch {
        final ChannelList channels;
        final Map<Integer, Integer> levels = new HashMap<>();

        Latch(ChannelList channels) { this.channels = channels; }

        @Override public boolean isChannelLatch() { return true; }
        /**
         * The latch counts as on whenever any stored level is above zero, by the same
         * activeChannels rule.
         */
        @Override public boolean latchOn() { return !latchedChannels().isEmpty(); }
        @Override public ChannelList latchedChannels() { return NativeChannelLatch.activeChannels(levels); }
        @Override public int latchedLevel(int channel) { return levels.getOrDefault(channel, 0); }
        @Override public void applyLinkedLatch(boolean on) { applyLinkedChannels(on ? channels : ChannelList.EMPTY); }
        /**
         * Clearing first drops channels that the new map leaves out.
         */
        @Override public void applyLinkedLevels(Map<Integer, Integer> next) { levels.clear(); levels.putAll(next); }
        @Override public BlockEntity channelBlockEntity() { return null; }
        @Override public ChannelList getRedstoneChannels() { return channels; }
        @Override public void setChannelLevel(int level) { }
    }
}
