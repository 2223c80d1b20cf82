/*
 * Serializes an overlay to a byte buffer as three unsigned-byte counts followed by big-endian ints
 * for circles (3 ints each), players (2) and radars (3). A fully empty overlay writes no bytes,
 * and read turns an empty buffer back into EMPTY.
 */
package com.evmevel.neoforge.navigation;

import com.evmevel.navigation.NavigationOverlay;

import io.netty.buffer.ByteBuf;

final class NativeNavigationOverlayCodec {
    static void write(ByteBuf buffer, NavigationOverlay overlay) {
        if (overlay.circles.length == 0 && overlay.players.length == 0 && overlay.radars.length == 0) return;

        buffer.writeByte(overlay.circles.length / 3)
                .writeByte(overlay.players.length / 2)
                .writeByte(overlay.radars.length / 3);
        for (int field : overlay.circles) buffer.writeInt(field);
        for (int field : overlay.players) buffer.writeInt(field);
        for (int field : overlay.radars) buffer.writeInt(field);
    }

    static NavigationOverlay read(ByteBuf buffer) {
        if (!buffer.isReadable()) return NavigationOverlay.EMPTY;
        if (buffer.readableBytes() < 3) throw new IllegalArgumentException("Truncated navigation overlay");

        int circles = buffer.readUnsignedByte();
        int players = buffer.readUnsignedByte();
        int radars = buffer.readUnsignedByte();
        // Each count may be at most 64, and the rest must match exactly; 2 circles, 1 player and 0
        // radars need 4 * (6 + 2) = 32 bytes, and any surplus or shortfall throws.
        if (circles > 64
                || players > 64
                || radars > 64
                || buffer.readableBytes() != 4 * (3 * circles + 2 * players + 3 * radars)) {
            throw new IllegalArgumentException("Invalid navigation overlay length");
        }

        int[] ranges = new int[3 * circles];
        int[] points = new int[2 * players];
        int[] sweeps = new int[3 * radars];
        for (int i = 0; i < ranges.length; i++) ranges[i] = buffer.readInt();
        for (int i = 0; i < points.length; i++) points[i] = buffer.readInt();
        for (int i = 0; i < sweeps.length; i++) sweeps[i] = buffer.readInt();
        return new NavigationOverlay(ranges, points, sweeps);
    }

    private NativeNavigationOverlayCodec() {}
}
