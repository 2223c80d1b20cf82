/*
 * Carries a request to change the diagonal corner geometry of a glass block: position, open menu
 * window, a size checked by DiagonalCornerRules, and two flags. The codec enforces a fixed 14-byte
 * layout and validates on both decode and encode, so a malformed packet fails before any handler
 * sees it.
 */
package com.evmevel.neoforge.glass;

import com.evmevel.render.DiagonalCornerRules;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record CornerGlassGeometryPayload(
        BlockPos pos, int window, int size, boolean inverted, boolean far)
        implements CustomPacketPayload {
    public static final Type<CornerGlassGeometryPayload> TYPE = new Type<>(
            ResourceLocation.parse("evmevel:corner_glass_geometry"));

    /**
     * Shared by both codec directions, and a negative window is rejected even though the wire
     * carries a signed int.
     */
    public boolean valid() {
        return pos != null && window >= 0 && DiagonalCornerRules.valid(size);
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, CornerGlassGeometryPayload> CODEC =
            new StreamCodec<>() {
                @Override
                public CornerGlassGeometryPayload decode(RegistryFriendlyByteBuf buffer) {
                    // Position takes 8 bytes, window 4, size 1 and flags 1; any other length is
                    // refused before reading.
                    if (buffer.readableBytes() != 14) {
                        throw new IllegalArgumentException("Invalid corner glass geometry length");
                    }
                    BlockPos pos = buffer.readBlockPos();
                    int window = buffer.readInt();
                    // Read unsigned, so only sizes 0 to 255 survive a round trip through
                    // writeByte.
                    int size = buffer.readUnsignedByte();
                    int flags = buffer.readUnsignedByte();
                    // Bit 0 is inverted and bit 1 is far, so a flags byte of 3 sets both; any
                    // higher bit, such as 4, is refused.
                    if ((flags & ~3) != 0) throw new IllegalArgumentException(
                            "Invalid corner glass geometry flags");
                    CornerGlassGeometryPayload value = new CornerGlassGeometryPayload(
                            pos, window, size, (flags & 1) != 0, (flags & 2) != 0);
                    if (!value.valid()) {
                        throw new IllegalArgumentException("Invalid corner glass geometry");
                    }
                    return value;
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, CornerGlassGeometryPayload value) {
                    if (!value.valid()) {
                        throw new IllegalArgumentException("Invalid corner glass geometry");
                    }
                    buffer.writeBlockPos(value.pos);
                    buffer.writeInt(value.window);
                    buffer.writeByte(value.size);
                    buffer.writeByte((value.inverted ? 1 : 0) | (value.far ? 2 : 0));
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
