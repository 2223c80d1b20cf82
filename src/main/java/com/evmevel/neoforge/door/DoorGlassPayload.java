/*
 * Carries a door's glazing choice (an int material and three byte-sized settings) to the server,
 * together with block position and window. DoorPayloads passes it to NativeDoorMenu.applyGlass.
 * The wire form is a fixed 19 bytes.
 */
package com.evmevel.neoforge.door;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record DoorGlassPayload(
        BlockPos pos,
        int window,
        NativeDoorGlass glass) implements CustomPacketPayload {
    public static final Type<DoorGlassPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("evmevel", "door_glass"));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, DoorGlassPayload> CODEC = new StreamCodec<>() {
        @Override
        public DoorGlassPayload decode(RegistryFriendlyByteBuf buffer) {
            // 8 bytes of position, 4 of window, 4 of material and one byte each for shade, tint
            // and layout make 19.
            if (buffer.readableBytes() != 19) {
                throw new IllegalArgumentException("Invalid door glass length");
            }
            BlockPos pos = buffer.readBlockPos();
            int window = buffer.readInt();
            // Java evaluates arguments left to right, so the fields are read in the order encode
            // writes them. Apart from the length, only window is checked here.
            NativeDoorGlass glass = new NativeDoorGlass(buffer.readInt(), buffer.readUnsignedByte(),
                    buffer.readUnsignedByte(), buffer.readUnsignedByte());
            if (window < 0) {
                throw new IllegalArgumentException("Invalid door window");
            }
            return new DoorGlassPayload(pos, window, glass);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buffer, DoorGlassPayload payload) {
            if (payload.pos == null || payload.window < 0 || payload.glass == null) {
                throw new IllegalArgumentException("Invalid door glazing");
            }
            buffer.writeBlockPos(payload.pos);
            buffer.writeInt(payload.window);
            buffer.writeInt(payload.glass.material);
            // Each of these three bytes is decoded as unsigned, in the range 0 to 255.
            buffer.writeByte(payload.glass.shade);
            buffer.writeByte(payload.glass.tint);
            buffer.writeByte(payload.glass.layout);
        }
    };
}
