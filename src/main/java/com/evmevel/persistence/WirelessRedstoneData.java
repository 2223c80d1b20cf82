/*
 * Static rules for a wireless redstone attachment: clamping saved levels to 0..15, defaults for
 * missing keys (analog on, on-level 15), and conversion between input redstone and output levels.
 */
package com.evmevel.persistence;

/** Shared Wireless Redstone attachment policy. */
public final class WirelessRedstoneData {
    public static final String ANALOG = "WirelessAnalog";
    public static final String ON = "WirelessOn";
    public static final String OFF = "WirelessOff";
    public static final String INPUT = "WirelessInput";
    public static final String RECEIVED = "WirelessReceived";

    private WirelessRedstoneData() {}
    public static int level(int saved) { return Math.max(0, Math.min(15, saved)); }
    public static boolean savedAnalog(boolean present, boolean saved) { return !present || saved; }
    public static int savedOn(boolean present, int saved) { return present ? level(saved) : 15; }
    public static int sourceLevel(boolean analog, int redstone) { return analog ? redstone : redstone > 0 ? 15 : 0; }
    /**
     * For example, received 9 outputs 9 in analog mode and the on level otherwise; received 0
     * outputs the off level.
     */
    public static int outputLevel(boolean analog, int received, int on, int off) { return received > 0 ? analog ? received : on : off; }
}
