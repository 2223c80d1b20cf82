/*
 * Carries a full set of frame settings for a glass block, addressed by position and menu window.
 * The frame data itself goes through NativeFrameWire, and NativeWallEntity.valid decides which
 * settings are acceptable. Decode and encode both reject a negative window or invalid frames.
 */
package com.evmevel.neoforge.glass;

import com.evmevel.neoforge.NativeFrameWire;
import com.evmevel.neoforge.shape.NativeWallEntity;
import com.evmevel.persistence.FrameSettings;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record GlassFramePayload(BlockPos pos, int window, FrameSettings frames)
        implements CustomPacketPayload {
    public static final Type<GlassFramePayload> TYPE =
            new Type<>(ResourceLocation.parse("evmevel:glass_frames"));

    /**
     * Null check first, so callers need not test frames before delegating.
     */
    public static boolean valid(FrameSettings frames) {
        return frames != null && NativeWallEntity.valid(frames);
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, GlassFramePayload> CODEC =
            new StreamCodec<>() {
                @Override
                public GlassFramePayload decode(RegistryFriendlyByteBuf buffer) {
                    // Position and window take 12 bytes, which leaves exactly 25 for the frame
                    // data; any other total is refused.
                    if (buffer.readableBytes() != 37) {
                        throw new IllegalArgumentException("Invalid Glass frame length");
                    }
                    // Arguments are evaluated left to right, so position, window and frames are
                    // read in wire order.
                    GlassFramePayload value = new GlassFramePayload(
                            buffer.readBlockPos(),
                            buffer.readInt(),
                            NativeFrameWire.read(buffer));
                    if (value.window < 0 || !valid(value.frames)) {
                        throw new IllegalArgumentException("Invalid Glass frames");
                    }
                    return value;
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, GlassFramePayload value) {
                    if (value.pos == null || value.window < 0 || !valid(value.frames)) {
                        throw new IllegalArgumentException("Invalid Glass frames");
                    }
                    buffer.writeBlockPos(value.pos);
                    buffer.writeInt(value.window);
                    NativeFrameWire.write(buffer, value.frames);
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
