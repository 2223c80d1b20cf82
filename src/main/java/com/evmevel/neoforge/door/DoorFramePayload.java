/*
 * Carries a door's frame and surface choices to the server, keyed by block position and menu
 * window; DoorPayloads registers it and hands it to NativeDoorMenu.applyFrames. Both encode and
 * decode run valid, so an invalid setting fails on the sending side and is rejected again on
 * receipt.
 */
package com.evmevel.neoforge.door;

import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.neoforge.NativeFrameWire;
import com.evmevel.persistence.FrameSettings;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record DoorFramePayload(BlockPos pos, int window, FrameSettings frames) implements CustomPacketPayload {
    public static final Type<DoorFramePayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("evmevel", "door_frame"));

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * A null FrameSettings fails. splitTop and splitBottom accept -1 as well as any
     * ModernFinishCatalog choice, and artworkVersion must be 0 or 1.
     */
    public static boolean valid(FrameSettings f) {
        return f != null && NativeDoorSettings.frame(f.front) && NativeDoorSettings.surface(f.interior)
                && NativeDoorSettings.surface(f.exterior)
                && (f.artworkVersion == 0 || f.artworkVersion == 1)
                && (f.splitTop == -1 || ModernFinishCatalog.validChoice(f.splitTop))
                && (f.splitBottom == -1 || ModernFinishCatalog.validChoice(f.splitBottom));
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, DoorFramePayload> CODEC =
            new StreamCodec<>() {
                @Override public DoorFramePayload decode(RegistryFriendlyByteBuf b) {
                    // The size is fixed: 8 bytes of packed block position and 4 of window leave
                    // exactly 25 for NativeFrameWire, so its read and write must keep that size.
                    if (b.readableBytes() != 37) {
                        throw new IllegalArgumentException("Invalid door frame length");
                    }
                    BlockPos pos = b.readBlockPos();
                    int window = b.readInt();
                    FrameSettings frames = NativeFrameWire.read(b);
                    // A negative window is rejected here as well as in encode.
                    if (window < 0 || !valid(frames)) {
                        throw new IllegalArgumentException("Invalid door frame settings");
                    }
                    return new DoorFramePayload(pos, window, frames);
                }

                @Override public void encode(RegistryFriendlyByteBuf b, DoorFramePayload p) {
                    if (p.pos == null || p.window < 0 || !valid(p.frames)) {
                        throw new IllegalArgumentException("Invalid door frame settings");
                    }
                    b.writeBlockPos(p.pos);
                    b.writeInt(p.window);
                    NativeFrameWire.write(b, p.frames);
                }
            };
}
