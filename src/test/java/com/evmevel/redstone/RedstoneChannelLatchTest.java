/*
 * Checks the level methods that RedstoneChannelLatch provides as defaults, using Switch, which
 * keeps only an on flag. applyLinkedLevels, latchedLevel and localSignalLevel are not overridden.
 * They work through applyLinkedLatch and latchOn, so any level above 0 turns the switch on, and an
 * on switch reports the full 15.
 */
package com.evmevel.redstone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import net.minecraft.tileentity.TileEntity;

import org.junit.jupiter.api.Test;

class RedstoneChannelLatchTest {
    /** A latch that keeps only an on state, as switches do. */
    private static final class Switch implements RedstoneChannelLatch {
        boolean on;
        @Override public TileEntity channelTile() { return null; }
        /**
         * Fixed at 7, the only key the test's level maps use.
         */
        @Override public int getRedstoneChannel() { return 7; }
        @Override public void setRedstoneChannel(int channel) { }
        @Override public boolean hasLocalRedstoneSignal() { return on; }
        @Override public void setChannelSignal(boolean signal) { }
        @Override public boolean isChannelLatch() { return true; }
        @Override public boolean latchOn() { return on; }
        @Override public void applyLinkedLatch(boolean value) { on = value; }
    }

    @Test
    void plainLatchFollowsAnyLinkedLevelAndSendsFullLevel() {
        Switch latch = new Switch();
        // Level 0 on channel 7 turns the latch off, so latchedLevel is 0.
        latch.applyLinkedLevels(Map.of(7, 0));
        assertEquals(0, latch.latchedLevel(7));
        // The 4 itself is not kept: the latch only turns on and then reports 15.
        latch.applyLinkedLevels(Map.of(7, 4));
        assertTrue(latch.latchOn());
        assertEquals(15, latch.latchedLevel(7));
        assertEquals(15, latch.localSignalLevel(7));
    }
}
