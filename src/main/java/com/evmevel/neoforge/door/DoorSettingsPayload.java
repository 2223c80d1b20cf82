/*
 * Carries a full door settings edit to the server: block position, menu window, a NativeDoorEdit,
 * a channel list and two optional trailing bytes for the iris options. decode checks the length,
 * flags, channel values and iris blades, and validates the edit before it consumes the channel
 * ints. encode refuses any payload that is not valid. DoorPayloads registers it and hands the
 * fields to NativeDoorMenu.apply.
 */
package com.evmevel.neoforge.door;

import com.evmevel.redstone.ChannelList;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record DoorSettingsPayload(
        BlockPos pos,
        int window,
        NativeDoorEdit edit,
        ChannelList channels) implements CustomPacketPayload {
    public static final Type<DoorSettingsPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("evmevel", "door_settings"));

    /**
     * 8 bytes of position, 4 of window, 13 single-byte settings, 4 of face texture and 1 channel
     * count make 30.
     */
    private static final int HEADER_BYTES = 30;
    private static final int IRIS_BYTES = 2;

    /**
     * Decoded booleans must be 0 or 1; anything larger throws.
     */
    private static boolean flag(int value) {
        if (value > 1) {
            throw new IllegalArgumentException("Invalid door boolean");
        }
        return value != 0;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, DoorSettingsPayload> CODEC = new StreamCodec<>() {
        @Override
        public DoorSettingsPayload decode(RegistryFriendlyByteBuf b) {
            // 30 + 64 * 4 + 2 = 288, the longest body: 64 channels plus the iris tail.
            int maximum = HEADER_BYTES + 64 * Integer.BYTES + IRIS_BYTES;
            if (b.readableBytes() < HEADER_BYTES || b.readableBytes() > maximum) {
                throw new IllegalArgumentException("Invalid bounded door payload length");
            }
            BlockPos pos = b.readBlockPos();
            int window = b.readInt();
            int design = b.readUnsignedByte();
            int detail = b.readUnsignedByte();
            boolean framed = flag(b.readUnsignedByte());
            int direction = b.readUnsignedByte();
            int depth = b.readUnsignedByte();
            boolean sliding = flag(b.readUnsignedByte());
            boolean hinges = flag(b.readUnsignedByte());
            int trigger = b.readUnsignedByte();
            boolean panel = flag(b.readUnsignedByte());
            int mode = b.readUnsignedByte();
            int security = b.readUnsignedByte();
            int allowed = b.readUnsignedByte();
            int layout = b.readUnsignedByte();
            int face = b.readInt();
            int count = b.readUnsignedByte();
            // extra is what remains after the channel ints: 0 means no iris tail and 2 means one,
            // so with count 2 and 10 bytes left, extra is 2. If count promises more ints than
            // remain, extra is negative and is rejected.
            int extra = b.readableBytes() - count * Integer.BYTES;
            if (window < 0 || count > 64 || (extra != 0 && extra != IRIS_BYTES)) {
                throw new IllegalArgumentException("Invalid door settings/channel count");
            }
            for (int i = 0; i < count; i++) {
                // getInt peeks at absolute offsets, which leaves the reader index at the first
                // channel so the ints can still be read after the edit is validated.
                if (b.getInt(b.readerIndex() + i * Integer.BYTES) < 0) {
                    throw new IllegalArgumentException("Negative door channel");
                }
            }
            int blades = 0;
            boolean diagonal = false;
            if (extra == IRIS_BYTES) {
                // The iris bytes sit after the channels and are peeked the same way; without them,
                // blades stays 0 and diagonal stays false.
                int offset = b.readerIndex() + count * Integer.BYTES;
                blades = b.getUnsignedByte(offset);
                diagonal = flag(b.getUnsignedByte(offset + 1));
                if (!NativeDoorSettings.validIrisBlades(blades)) {
                    throw new IllegalArgumentException("Invalid Iris blade count");
                }
            }
            // The wire order is layout then face, but the constructor takes face before layout.
            NativeDoorEdit edit = new NativeDoorEdit(design, detail, framed, direction, depth,
                    sliding, hinges, trigger, panel, mode, security, allowed, face, layout,
                    blades, diagonal);
            if (!edit.valid()) {
                throw new IllegalArgumentException("Invalid door settings");
            }
            int[] values = new int[count];
            for (int i = 0; i < count; i++) {
                values[i] = b.readInt();
            }
            // Consumes the iris tail so the buffer ends fully read.
            b.skipBytes(extra);
            return new DoorSettingsPayload(pos, window, edit, ChannelList.of(values));
        }

        @Override
        public void encode(RegistryFriendlyByteBuf b, DoorSettingsPayload p) {
            if (p.pos == null || p.window < 0 || p.edit == null || !p.edit.valid() || p.channels == null) {
                throw new IllegalArgumentException("Invalid door settings");
            }
            NativeDoorEdit e = p.edit;
            b.writeBlockPos(p.pos);
            b.writeInt(p.window);
            b.writeByte(e.design());
            b.writeByte(e.detail());
            b.writeBoolean(e.framed());
            b.writeByte(e.direction());
            b.writeByte(e.depth());
            b.writeBoolean(e.sliding());
            b.writeBoolean(e.hinges());
            b.writeByte(e.trigger());
            b.writeBoolean(e.panel());
            b.writeByte(e.panelMode());
            b.writeByte(e.securityMode());
            b.writeByte(e.allowed());
            b.writeByte(e.layout());
            b.writeInt(e.faceTexture());
            b.writeByte(p.channels.size());
            for (int i = 0; i < p.channels.size(); i++) {
                b.writeInt(p.channels.get(i));
            }
            // The tail is written only when the edit says it includes iris settings, which
            // produces the 2 extra bytes that decode tests for.
            if (e.includesIrisSettings()) {
                b.writeByte(e.irisBlades());
                b.writeBoolean(e.diagonalFrameCorners());
            }
        }
    };
}
