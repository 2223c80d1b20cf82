/*
 * Carries a navigation request from client to server with a block position, slot, serial, action,
 * known value and craft id. Checks in the constructor apply both to local construction and to
 * decoding, so a bad packet fails while it is being read. register wires the request to the server
 * runtime on the main thread and also registers the image payload for the client direction.
 */
package com.evmevel.neoforge.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public record NativeNavigationPayload(BlockPos pos,
                                      int slot,
                                      int serial,
                                      int action,
                                      int known,
                                      int craftId) implements CustomPacketPayload {
    /**
     * Plain requests default craftId to 0.
     */
    public NativeNavigationPayload(BlockPos pos, int slot, int serial, int action, int known) {
        this(pos, slot, serial, action, known, 0);
    }

    public NativeNavigationPayload(BlockPos pos,
                                   int slot,
                                   int serial,
                                   int action,
                                   int known,
                                   int craftId) {
        // Slot must be 0 or 1, action 0..8, and serial and known non-negative; a non-zero craftId
        // is only allowed with slot 0 and action 0, so slot 1, action 0, craftId 5 throws.
        if (craftId < 0 || craftId != 0 && (slot != 0 || action != 0)
                || slot < 0 || slot > 1
                || serial < 0 || action < 0 || action > 8 || known < 0) {
            throw new IllegalArgumentException("Navigation request bounds");
        }

        this.pos = pos;
        this.slot = slot;
        this.serial = serial;
        this.action = action;
        this.known = known;
        this.craftId = craftId;
    }

    public static final Type<NativeNavigationPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("evmevel", "navigation_request"));

    public static final StreamCodec<RegistryFriendlyByteBuf, NativeNavigationPayload> CODEC =
            new StreamCodec<>() {
                @Override
                public NativeNavigationPayload decode(RegistryFriendlyByteBuf in) {
                    // A block position packs into 8 bytes, plus 1 slot byte and four 4-byte ints,
                    // giving exactly 25.
                    if (in.readableBytes() != 25) throw new IllegalArgumentException("Navigation request size");
                    // Java evaluates arguments left to right, so the reads follow the order encode
                    // writes.
                    return new NativeNavigationPayload(in.readBlockPos(), in.readUnsignedByte(),
                            in.readInt(), in.readInt(), in.readInt(), in.readInt());
                }

                @Override
                public void encode(RegistryFriendlyByteBuf out, NativeNavigationPayload p) {
                    out.writeBlockPos(p.pos);
                    out.writeByte(p.slot);
                    out.writeInt(p.serial);
                    out.writeInt(p.action);
                    out.writeInt(p.known);
                    out.writeInt(p.craftId);
                }
            };

    @Override
    public Type<NativeNavigationPayload> type() {
        return TYPE;
    }

    public static void register(RegisterPayloadHandlersEvent e) {
        // Both directions share registrar version "2", and requests from a context whose player is
        // not a ServerPlayer are ignored.
        e.registrar("2").playToServer(TYPE, CODEC, (p, c) -> c.enqueueWork(() -> {
            if (c.player() instanceof ServerPlayer player) NativeNavigationRuntime.request(player, p);
        }));
        // The image is handed to the receiver on the client's main thread through enqueueWork.
        e.registrar("2").playToClient(NativeNavigationImage.TYPE, NativeNavigationImage.CODEC,
                (image, c) -> c.enqueueWork(() -> NativeNavigationImage.RECEIVER.accept(image)));
    }
}
