/*
 * A request to change one engine's settings, carried as a fixed 21-byte header followed by up to
 * 64 channel ints. The constructor checks the target and stores an immutable position. encode
 * writes the fields in a fixed order. decode checks the total length, every field range and every
 * channel before reading them back in that same order and building the record.
 */
package com.evmevel.neoforge.propulsion;

import com.evmevel.redstone.ChannelList;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;

public record NativePropulsionSettingsEdit(BlockPos pos, int window,
                                           NativePropulsionConfiguration.Draft choices) {
    /**
     * 8 bytes of position, 4 of window, 1 each for flags and particles, 4 for side, then 1 each
     * for shape, threshold and channel count: 8 + 4 + 1 + 1 + 4 + 1 + 1 + 1 = 21.
     */
    public static final int HEADER_BYTES = 21;
    /**
     * The header plus the 64-channel maximum at 4 bytes each: 21 + 64 * 4 = 277.
     */
    public static final int MAX_BYTES = 277;

    public NativePropulsionSettingsEdit {
        if (pos == null || window < 0 || choices == null) {
            throw new IllegalArgumentException("Invalid engine edit target");
        }
        pos = pos.immutable();
    }

    public void encode(ByteBuf buf) {
        NativePropulsionConfiguration.Draft draft = choices;
        buf.writeLong(pos.asLong());
        buf.writeInt(window);
        // Packs seven booleans into the bit values 1 to 64. Bit 128 stays clear, and decode
        // rejects a packet that sets it. Setting both updateJoin and join gives 2 | 4 = 6.
        buf.writeByte((draft.updateParticles() ? 1 : 0) |
                (draft.updateJoin() ? 2 : 0) |
                (draft.join() ? 4 : 0) |
                (draft.updateSide() ? 8 : 0) |
                (draft.updateShape() ? 16 : 0) |
                (draft.inverted() ? 32 : 0) |
                (draft.analog() ? 64 : 0));
        buf.writeByte(draft.particleLevel());
        buf.writeInt(draft.sideTexture());
        buf.writeByte(draft.shape());
        buf.writeByte(draft.threshold());
        buf.writeByte(draft.channels().size());
        for (int i = 0; i < draft.channels().size(); i++) {
            buf.writeInt(draft.channels().get(i));
        }
    }

    public static NativePropulsionSettingsEdit decode(ByteBuf buf) {
        int length = buf.readableBytes();
        if (length < HEADER_BYTES || length > MAX_BYTES) {
            throw new IllegalArgumentException("Invalid engine edit length");
        }
        BlockPos pos = BlockPos.of(buf.readLong());
        int window = buf.readInt();
        int flags = buf.readUnsignedByte();
        int particles = buf.readUnsignedByte();
        int side = buf.readInt();
        int shape = buf.readUnsignedByte();
        int threshold = buf.readUnsignedByte();
        int count = buf.readUnsignedByte();
        // Besides the ranges, the bytes left after the header must equal exactly count * 4, so a
        // packet with extra or missing channel bytes is rejected; a count of 3 needs 12 more
        // bytes.
        if (window < 0 || (flags & 128) != 0 || particles > 3 || side < 0 ||
                shape > 2 || threshold > 15 || count > 64 ||
                buf.readableBytes() != count * 4) {
            throw new IllegalArgumentException("Invalid engine edit fields");
        }
        /*
         * Reject negative channels before any of them is read.
         */
        for (int i = 0; i < count; i++) {
            // getInt reads at an absolute index without moving the reader index, so this check
            // leaves the buffer where the read loop below expects it.
            if (buf.getInt(buf.readerIndex() + i * 4) < 0) {
                throw new IllegalArgumentException("Negative engine channel");
            }
        }
        int[] channels = new int[count];
        for (int i = 0; i < count; i++) {
            channels[i] = buf.readInt();
        }
        return new NativePropulsionSettingsEdit(pos, window,
                new NativePropulsionConfiguration.Draft(ChannelList.of(channels),
                        (flags & 1) != 0, particles, (flags & 2) != 0, (flags & 4) != 0,
                        (flags & 8) != 0, side, (flags & 16) != 0, shape,
                        (flags & 32) != 0, (flags & 64) != 0, threshold));
    }
}
