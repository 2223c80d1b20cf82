/*
 * Passes each world tick event unchanged to RedstoneScreenContents.tick. It holds no state, and
 * its private constructor leaves the static method as its only use.
 */
package com.evmevel.redstone;

import com.evmevel.tiles.RedstoneScreenContents;

import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * World tick of the redstone screens' Pulse rows: ends every pulse whose deadline has come.
 * The screens that hold a running pulse are kept by {@link RedstoneScreenContents}, which also
 * subscribes this same tick to the bus.
 */
public final class ScreenPulseActivity {
    private ScreenPulseActivity() {}

    public static void tick(TickEvent.WorldTickEvent event) {
        RedstoneScreenContents.tick(event);
    }
}
