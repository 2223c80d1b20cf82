/*
 * Carries a ramp settings edit between client and server: the block position, a window and request
 * number, and the full settings. The wire layout is the block position, two ints, eight setting
 * ints, a flags byte, a channel count byte, and four bytes per channel. decode rejects any buffer
 * whose length or contents break that layout.
 */
package com.evmevel.neoforge.ramp;

import com.evmevel.ramp.ControllerPlatform;
import com.evmevel.redstone.ChannelList;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;

public record NativeRampEdit(BlockPos pos, int window, int request, NativeRampSettings settings) {
    /**
     * BASE_BYTES is 8 (the position as a long) + 4 + 4 + 34 settings bytes with no channels.
     * MAX_BYTES adds 64 channels of 4 bytes each: 50 + 256 = 306.
     */
    public static final int BASE_BYTES = 50;
    public static final int MAX_BYTES = 306;

    /**
     * Both building and decoding pass through here. A negative window or request, settings without
     * a direction, an invalid tread, or more than 64 channels are refused either way.
     */
    public NativeRampEdit {
        Objects.requireNonNull(pos);
        Objects.requireNonNull(settings);
        pos = pos.immutable();
        if (window < 0 || request < 0 || !settings.hasDirection()
            || !ControllerPlatform.validTreadPixels(settings.treadPixels()) || settings.channels().size() > 64)
            throw new IllegalArgumentException("Invalid Ramp edit");
    }

    public void encode(RegistryFriendlyByteBuf bytes) {
        bytes.writeBlockPos(pos);
        bytes.writeInt(window);
        bytes.writeInt(request);
        writeSettings(bytes, settings);
    }

    /**
     * Writes 34 bytes plus 4 per channel. The flags byte packs power 1, elevator 2, extend 4,
     * match textures 8, moat 16, vertical layout 32 and analog deployment 64; for example, power
     * and moat give 17.
     */
    static void writeSettings(RegistryFriendlyByteBuf bytes, NativeRampSettings s) {
        bytes.writeInt(s.startHalf());
        bytes.writeInt(s.endHalf());
        bytes.writeInt(s.treadPixels());
        bytes.writeInt(s.speed());
        bytes.writeInt(s.interpolation());
        bytes.writeInt(s.escalator());
        bytes.writeInt(s.travelAxis());
        bytes.writeInt(s.direction());
        bytes.writeByte((s.powerOn() ? 1 : 0) | (s.elevator() ? 2 : 0) | (s.extend() ? 4 : 0)
            | (s.matchTextures() ? 8 : 0) | (s.moat() ? 16 : 0) | (s.verticalLayout() ? 32 : 0)
            | (s.analogDeployment() ? 64 : 0));
        bytes.writeByte(s.channels().size());
        for (int index = 0; index < s.channels().size(); index++) bytes.writeInt(s.channels().get(index));
    }

    public static NativeRampEdit decode(RegistryFriendlyByteBuf bytes) {
        // The total length must lie between the no-channel size and the 64-channel size before
        // anything is read.
        if (bytes.readableBytes() < BASE_BYTES || bytes.readableBytes() > MAX_BYTES)
            throw new IllegalArgumentException("Ramp edit length");
        BlockPos pos = bytes.readBlockPos();
        int window = bytes.readInt();
        int request = bytes.readInt();
        NativeRampSettings settings = readSettings(bytes);
        return new NativeRampEdit(pos, window, request, settings);
    }

    static NativeRampSettings readSettings(RegistryFriendlyByteBuf bytes) {
        // 34 bytes is the fixed part; 256 more allows up to 64 channels.
        if (bytes.readableBytes() < 34 || bytes.readableBytes() > 34 + 256)
            throw new IllegalArgumentException("Ramp settings length");
        int start = bytes.readInt();
        int end = bytes.readInt();
        int tread = bytes.readInt();
        int speed = bytes.readInt();
        int interpolation = bytes.readInt();
        int escalator = bytes.readInt();
        int travel = bytes.readInt();
        int direction = bytes.readInt();
        int flags = bytes.readUnsignedByte();
        int channels = bytes.readUnsignedByte();
        // A flags value above 127 sets an unused bit. The remaining bytes must be exactly the
        // channel ints, so nothing may follow the settings.
        if (flags > 127 || channels > 64 || bytes.readableBytes() != channels * 4)
            throw new IllegalArgumentException("Ramp edit header");
        // Channels must be positive and strictly ascending
        int previous = 0;
        for (int index = 0; index < channels; index++) {
            // Reading at an absolute index checks the channels without moving the reader; [3, 5,
            // 9] passes, while [3, 3] and [0] fail.
            int channel = bytes.getInt(bytes.readerIndex() + index * 4);
            if (channel <= previous) throw new IllegalArgumentException("Ramp edit channel bank");
            previous = channel;
        }
        int[] raw = new int[channels];
        for (int index = 0; index < channels; index++) raw[index] = bytes.readInt();
        // Decoded settings always report a direction.
        return new NativeRampSettings(start, end, tread, (flags & 1) != 0, (flags & 2) != 0,
            (flags & 4) != 0, speed, (flags & 8) != 0, interpolation, escalator, (flags & 16) != 0,
            (flags & 32) != 0, travel, true, direction, (flags & 64) != 0, ChannelList.of(raw));
    }
}
