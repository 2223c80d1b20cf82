/*
 * Holds one validated trapdoor edit: a window id, the full settings, an inverted flag and a group
 * opening. It has a byte codec with fixed field order. `decode` checks the total length, every
 * field range, the texture predicate and channel signs before building anything. The compact
 * constructor re-checks the core ranges. `encode` writes the same layout that `decode` reads.
 */
package com.evmevel.neoforge.trapdoor;

import com.evmevel.persistence.TrapdoorData;
import com.evmevel.redstone.ChannelList;

import io.netty.buffer.ByteBuf;

import java.util.function.IntPredicate;

/**
 * One whole, explicitly validated trapdoor setting edit: every field has its own wire length and
 * range check.
 */
public record NativeTrapdoorEdit(int window, NativeTrapdoorSettings settings,
                                boolean inverted, int groupOpening) {
    /**
     * 15 header bytes = window int (4) + texture int (4) + seven single bytes. The maximum adds 64
     * channel ints, giving 271 bytes.
     */
    public static final int HEADER_BYTES = 15;
    public static final int MAX_BYTES = HEADER_BYTES + 64 * Integer.BYTES;

    public NativeTrapdoorEdit(int window, NativeTrapdoorSettings settings,
                              boolean inverted) {
        // Group opening defaults to -1, the lowest value the constructor accepts.
        this(window, settings, inverted, -1);
    }

    public NativeTrapdoorEdit {
        // Group opening is limited to -1 through 6.
        if (window < 0 || settings == null || settings.choices().texture < 0
                || groupOpening < -1 || groupOpening >= 7) {
            throw new IllegalArgumentException("Invalid trapdoor edit");
        }
    }

    public static NativeTrapdoorEdit decode(ByteBuf buffer, IntPredicate textureAllowed) {
        int size = buffer.readableBytes();
        // The size is checked before any read, so a short or oversized buffer fails without
        // partial decoding.
        if (size < HEADER_BYTES || size > MAX_BYTES) {
            throw new IllegalArgumentException("Invalid trapdoor edit length");
        }
        int window = buffer.readInt();
        int texture = buffer.readInt();
        int position = buffer.readUnsignedByte();
        int trigger = buffer.readUnsignedByte();
        int flags = buffer.readUnsignedByte();
        int facing = buffer.readUnsignedByte();
        int hinge = buffer.readUnsignedByte();
        int encodedLayout = buffer.readUnsignedByte();
        // Low two bits hold the layout, the rest the group opening shifted up by one.
        int layout = encodedLayout & 3;
        // Example: an encoded byte of 14 (0b1110) gives layout 2 and group opening 3 - 1 = 2. A
        // byte with zero in its upper bits gives -1.
        int groupOpening = (encodedLayout >>> 2) - 1;
        int count = buffer.readUnsignedByte();
        if (window < 0 || texture < 0 || !textureAllowed.test(texture)
                || position > 2
                || trigger > 2
                || facing > 3
                || hinge > 2
                || layout > 2
                || groupOpening >= 7
                || count > 64
                || buffer.readableBytes() != count * Integer.BYTES) {
            throw new IllegalArgumentException("Invalid trapdoor edit fields");
        }
        // `getInt` peeks without moving the reader index, so every channel is checked for sign
        // before any is consumed.
        for (int i = 0; i < count; i++) {
            if (buffer.getInt(buffer.readerIndex() + i * Integer.BYTES) < 0) {
                throw new IllegalArgumentException("Negative trapdoor channel");
            }
        }
        int[] channels = new int[count];
        for (int i = 0; i < count; i++) channels[i] = buffer.readInt();
        // Flag bits match `encode`: 1 sliding, 2 cover, 4 intoWall, 8 overSurface, 16 tileTexture,
        // 32 inverted, 64 rotation flipped, 128 diagonal.
        TrapdoorData data = new TrapdoorData(texture, position, layout, trigger,
                (flags & 16) != 0, (flags & 2) != 0, (flags & 1) != 0,
                (flags & 4) != 0, (flags & 8) != 0);
        NativeTrapdoorSettings settings = new NativeTrapdoorSettings(data,
                ChannelList.of(channels), facing, hinge,
                (flags & 64) != 0, (flags & 128) != 0);
        return new NativeTrapdoorEdit(window, settings, (flags & 32) != 0, groupOpening);
    }

    /**
     * Writes fields in `decode` order. `writeByte` keeps only the low 8 bits of each value.
     */
    public void encode(ByteBuf buffer) {
        TrapdoorData choices = settings.choices();
        buffer.writeInt(window);
        buffer.writeInt(choices.texture);
        buffer.writeByte(choices.position);
        buffer.writeByte(choices.trigger);
        buffer.writeByte((choices.sliding ? 1 : 0)
                | (choices.cover ? 2 : 0) | (choices.intoWall ? 4 : 0)
                | (choices.overSurface ? 8 : 0) | (choices.tileTexture ? 16 : 0)
                | (inverted ? 32 : 0) | (settings.rotationFlipped() ? 64 : 0)
                | (settings.diagonal() ? 128 : 0));
        buffer.writeByte(settings.facing());
        buffer.writeByte(settings.hingeSide());
        // Inverse of the decode split. Example: layout 2 and group opening 2 give 2 | (3 << 2) =
        // 14.
        buffer.writeByte(choices.layout() | ((groupOpening + 1) << 2));
        buffer.writeByte(settings.channels().size());
        for (int i = 0; i < settings.channels().size(); i++) {
            buffer.writeInt(settings.channels().get(i));
        }
    }
}
