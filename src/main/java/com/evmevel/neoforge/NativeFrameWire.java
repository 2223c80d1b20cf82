/*
 * Serializes FrameSettings in a fixed 25-byte order: front, interior and exterior ints, a version
 * byte, the top and bottom split ints, then the tile, fit, split and bare flag bytes. `read` and
 * `write` must keep that exact order.
 */
package com.evmevel.neoforge;

import com.evmevel.persistence.FrameSettings;

import net.minecraft.network.RegistryFriendlyByteBuf;

/** Wire layout for frame settings. */
public final class NativeFrameWire {
    /** Encoded length: five ints, the version byte and four flag bytes. */
    public static final int BYTES = 25;

    private NativeFrameWire() {}

    public static FrameSettings read(RegistryFriendlyByteBuf buffer) {
        int front = buffer.readInt();
        int interior = buffer.readInt();
        int exterior = buffer.readInt();
        // The version byte sits between the exterior and top ints.
        int version = buffer.readUnsignedByte();
        int top = buffer.readInt();
        int bottom = buffer.readInt();
        int tile = buffer.readUnsignedByte();
        int fit = buffer.readUnsignedByte();
        int split = buffer.readUnsignedByte();
        int bare = buffer.readUnsignedByte();
        // The bytes are read unsigned (0-255), so an upper bound alone rejects anything other than
        // 0 or 1.
        if (version > 1 || tile > 1 || fit > 1 || split > 1 || bare > 1)
            throw new IllegalArgumentException("Invalid frame flags/version");
        return new FrameSettings(front, interior, exterior, version, top, bottom,
                tile != 0, fit != 0, split != 0, bare != 0);
    }

    public static void write(RegistryFriendlyByteBuf buffer, FrameSettings f) {
        // Only the version is checked on write, because the booleans always encode as 0 or 1.
        if (f == null || f.artworkVersion < 0 || f.artworkVersion > 1)
            throw new IllegalArgumentException("Invalid frame version");
        buffer.writeInt(f.front);
        buffer.writeInt(f.interior);
        buffer.writeInt(f.exterior);
        buffer.writeByte(f.artworkVersion);
        buffer.writeInt(f.splitTop);
        buffer.writeInt(f.splitBottom);
        buffer.writeBoolean(f.tile);
        buffer.writeBoolean(f.displayFit);
        buffer.writeBoolean(f.split);
        buffer.writeBoolean(f.bare);
    }
}
