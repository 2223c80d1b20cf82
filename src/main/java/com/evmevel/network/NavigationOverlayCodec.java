/*
 * Encodes and decodes a NavigationOverlay's three int arrays as three count bytes followed by the
 * raw ints, and an empty overlay takes no bytes at all. read expects the overlay to be the last
 * thing in the buffer, because it requires the remaining length to match the counts exactly.
 */
package com.evmevel.network;

import com.evmevel.navigation.NavigationOverlay;

import io.netty.buffer.ByteBuf;

final class NavigationOverlayCodec
{
	static void write(ByteBuf buffer, NavigationOverlay overlay)
	{
		// Writing nothing here pairs with read, which returns NavigationOverlay.EMPTY for an
		// unreadable buffer.
		if (overlay.circles.length == 0 && overlay.players.length == 0 && overlay.radars.length == 0)
			return;
		// The counts are records, not ints: circles and radars use 3 ints each, players use 2.
		buffer.writeByte(overlay.circles.length / 3)
				.writeByte(overlay.players.length / 2)
				.writeByte(overlay.radars.length / 3);
		for (int field : overlay.circles)
			buffer.writeInt(field);
		for (int field : overlay.players)
			buffer.writeInt(field);
		for (int field : overlay.radars)
			buffer.writeInt(field);
	}

	static NavigationOverlay read(ByteBuf buffer)
	{
		if (!buffer.isReadable())
			return NavigationOverlay.EMPTY;
		if (buffer.readableBytes() < 3)
			throw new IllegalArgumentException("Truncated navigation overlay");
		int circles = buffer.readUnsignedByte();
		int players = buffer.readUnsignedByte();
		int radars = buffer.readUnsignedByte();
		// For example, 2 circles, 1 player and 0 radars need exactly 24 + 8 + 0 = 32 bytes after
		// the counts. Each count is capped at 64.
		if (circles > 64 || players > 64 || radars > 64 ||
				buffer.readableBytes() != 12 * circles + 8 * players + 12 * radars)
			throw new IllegalArgumentException("Invalid navigation overlay length");
		int[] ranges = new int[3 * circles];
		int[] points = new int[2 * players];
		int[] sweeps = new int[3 * radars];
		for (int i = 0; i < ranges.length; i++)
			ranges[i] = buffer.readInt();
		for (int i = 0; i < points.length; i++)
			points[i] = buffer.readInt();
		for (int i = 0; i < sweeps.length; i++)
			sweeps[i] = buffer.readInt();
		// The arrays are filled in the same circles, players, radars order that write uses.
		return new NavigationOverlay(ranges, points, sweeps);
	}

	private NavigationOverlayCodec()
	{
		// Utility class.
	}
}
