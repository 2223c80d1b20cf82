/*
 * Carries one light-settings edit as a fixed 30-byte header followed by one four-byte int per
 * channel. The constructor rejects null parts, a negative window and choices that fail valid().
 * decode checks the byte layout and these same rules before it builds the record. encode and
 * decode therefore have to keep the same field order.
 */
package com.evmevel.neoforge.light;

import com.evmevel.redstone.ChannelList;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;

/** Light choices and channels sent for one block and menu window. */
public record NativeLightSettingsEdit(
    BlockPos pos, int window, NativeLightEdit choices, ChannelList channels) {
    /**
     * 8 bytes for the packed position, 4 for window and 12 for the two texture ints and housing,
     * then six single bytes: level, flags, trigger, layout, offset and channel count, for a total
     * of 30.
     */
    public static final int HEADER_BYTES = 30;
    /**
     * Allows up to 64 channels of 4 bytes each: 30 + 256 = 286 bytes.
     */
    public static final int MAX_BYTES = HEADER_BYTES + 64 * 4;

    public NativeLightSettingsEdit {
        if (pos == null || window < 0 || choices == null || !choices.valid() || channels == null) {
            throw new IllegalArgumentException("Invalid Light settings edit");
        }
        // Storing an immutable position keeps a mutable BlockPos passed in from changing the
        // record later.
        pos = pos.immutable();
    }

    public void encode(ByteBuf b) {
        // The three booleans share one flag byte: join is 1, small is 2 and signalBrightness is 4.
        // For example, join with signalBrightness gives 5. writeByte keeps only the low 8 bits of
        // each byte field.
        b.writeLong(pos.asLong()).writeInt(window)
            .writeInt(choices.faceTexture()).writeInt(choices.offFaceTexture())
            .writeInt(choices.housing()).writeByte(choices.level())
            .writeByte((choices.join() ? 1 : 0) | (choices.small() ? 2 : 0)
                | (choices.signalBrightness() ? 4 : 0))
            .writeByte(choices.trigger()).writeByte(choices.layout())
            .writeByte(choices.offset()).writeByte(channels.size());
        for (int i = 0; i < channels.size(); i++) {
            b.writeInt(channels.get(i));
        }
    }

    public static NativeLightSettingsEdit decode(ByteBuf b) {
        int length = b.readableBytes();
        // The total length is checked first, so a buffer shorter than the header fails before any
        // read; the exact channel byte count is checked after the header.
        if (length < HEADER_BYTES || length > MAX_BYTES) {
            throw new IllegalArgumentException("Invalid Light settings length");
        }
        BlockPos pos = BlockPos.of(b.readLong());
        int window = b.readInt();
        int face = b.readInt(), off = b.readInt(), housing = b.readInt();
        int level = b.readUnsignedByte(), flags = b.readUnsignedByte();
        int trigger = b.readUnsignedByte(), layout = b.readUnsignedByte();
        // offset is read signed, so it can come back negative, while the other single bytes read
        // as 0 to 255.
        int offset = b.readByte(), count = b.readUnsignedByte();
        // A flag bit above the low three, more than 64 channels, or leftover bytes not equal to
        // count times 4 all reject the data. For example, count 2 needs exactly 8 bytes left.
        if (window < 0 || (flags & ~7) != 0 || count > 64
            || b.readableBytes() != count * 4) {
            throw new IllegalArgumentException("Invalid Light settings fields");
        }
        NativeLightEdit edit = new NativeLightEdit(
            face, off, level, (flags & 1) != 0, housing, trigger,
            (flags & 2) != 0, layout, (flags & 4) != 0, offset);
        if (!edit.valid()) {
            throw new IllegalArgumentException("Invalid Light choices");
        }
        for (int i = 0; i < count; i++) {
            // The absolute getInt leaves the reader index in place, so every channel is checked as
            // non-negative before any is consumed.
            if (b.getInt(b.readerIndex() + i * 4) < 0) {
                throw new IllegalArgumentException("Negative Light channel");
            }
        }
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = b.readInt();
        }
        return new NativeLightSettingsEdit(pos, window, edit, ChannelList.of(values));
    }
}
