/*
 * Carries one Segmented Door edit request and converts it to and from a bounded binary layout. The
 * layout is a four-byte window, then one byte each for operation, ticks, flag bits and channel
 * count, then the channel ints, a texture int for operations 3 to 6 and door settings for
 * operations 4 and 5. decode checks the whole length against the operation before reading any
 * payload, and encode writes the same fields in the same order.
 */
package com.evmevel.neoforge.segmented;

import com.evmevel.redstone.ChannelList;

import io.netty.buffer.ByteBuf;

import java.util.function.IntPredicate;

public record NativeSegmentedEdit(
        int window,
        int operation,
        int ticks,
        boolean local,
        boolean opens,
        ChannelList channels,
        int texture,
        NativeSegmentedDoorSettings settings
) {
    /**
     * The 8-byte header plus 64 channels of 4 bytes plus the largest 20-byte texture-and-settings
     * tail gives 8 + 256 + 20 = 284.
     */
    public static final int MAX_BYTES = 284;

    public NativeSegmentedEdit {
        if (window < 0 || operation < 0 || operation > 7 || ticks < 5 || ticks > 30
                || channels == null || ((operation == 4 || operation == 5) && settings == null)) {
            throw new IllegalArgumentException("Invalid Segmented Door edit");
        }
    }

    public static NativeSegmentedEdit decode(ByteBuf buffer, IntPredicate validTexture) {
        if (buffer.readableBytes() < 8 || buffer.readableBytes() > MAX_BYTES) {
            throw new IllegalArgumentException("Invalid bounded Segmented Door edit length");
        }
        int window = buffer.readInt();
        int operation = buffer.readUnsignedByte();
        int ticks = buffer.readUnsignedByte();
        int flags = buffer.readUnsignedByte();
        int count = buffer.readUnsignedByte();
        // Only bit 0 (local) and bit 1 (opens) may be set, so flags above 3 are rejected.
        if (window < 0 || operation > 7 || ticks < 5 || ticks > 30 || flags > 3 || count > 64
                || buffer.readableBytes() < count * 4) {
            throw new IllegalArgumentException("Invalid Segmented Door header");
        }
        // The bytes left after the channels must match the operation: 4 for 3 and 6 (texture
        // only), 19 or 20 for 5, and 18 to 20 for 4 (texture plus settings), else 0. For example,
        // operation 4 with 2 channels needs 8 channel bytes plus 18 to 20 more.
        int tail = buffer.readableBytes() - count * 4;
        if ((operation >= 3 && operation != 7)
                ? operation == 3 || operation == 6 ? tail != 4
                : operation == 5 ? tail != 19 && tail != 20
                : tail != 18 && tail != 19 && tail != 20
                : tail != 0) {
            throw new IllegalArgumentException("Invalid Segmented Door extension length");
        }
        for (int index = 0; index < count; index++) {
            // getInt at an absolute index leaves the reader index in place, so every channel is
            // checked before any is consumed.
            if (buffer.getInt(buffer.readerIndex() + index * 4) < 0) {
                throw new IllegalArgumentException("Negative Segmented Door channel");
            }
        }
        int[] ids = new int[count];
        for (int index = 0; index < count; index++) {
            ids[index] = buffer.readInt();
        }
        int texture = operation >= 3 && operation <= 6 ? buffer.readInt() : -1;
        if (operation >= 3 && operation <= 6 && !validTexture.test(texture)) {
            throw new IllegalArgumentException("Invalid Segmented Door texture");
        }
        NativeSegmentedDoorSettings settings = operation == 4 || operation == 5
                ? NativeSegmentedDoorSettings.decode(buffer) : null;
        // Bit 0 of flags becomes local and bit 1 becomes opens; operations without a texture get
        // -1.
        return new NativeSegmentedEdit(window, operation, ticks, (flags & 1) != 0,
                (flags & 2) != 0, ChannelList.of(ids), texture, settings);
    }

    public void encode(ByteBuf buffer) {
        buffer.writeInt(window);
        buffer.writeByte(operation);
        buffer.writeByte(ticks);
        buffer.writeByte((local ? 1 : 0) | (opens ? 2 : 0));
        buffer.writeByte(channels.size());
        for (int index = 0; index < channels.size(); index++) {
            buffer.writeInt(channels.get(index));
        }
        if (operation >= 3 && operation <= 6) {
            buffer.writeInt(texture);
        }
        if (operation == 4 || operation == 5) {
            settings.encode(buffer);
        }
    }
}
