/*
 * Client-to-server packet carrying a menu's window id, block position and three settings: casing,
 * layout and a block flag. It is registered under network version "1", and its handler runs on the
 * server main thread through enqueueWork. There it routes to whichever of the two menu types the
 * player has open; any other open menu, or a sender that is not a server player, is ignored.
 */
package com.evmevel.neoforge.reservoir;

import com.evmevel.neoforge.ports.NativePortMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public record NativeBufferSettingsPayload(int window, BlockPos pos, int casing, int layout, boolean block) implements CustomPacketPayload {
    public static final Type<NativeBufferSettingsPayload> TYPE =
            new Type<>(ResourceLocation.parse("evmevel:buffer_settings"));
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeBufferSettingsPayload> CODEC = new StreamCodec<>() {
        public NativeBufferSettingsPayload decode(RegistryFriendlyByteBuf b) {
            // Decode reads fields in exactly the order encode writes them; layout travels as one
            // byte read unsigned, so only 0 to 255 survive and 300 arrives as 44.
            return new NativeBufferSettingsPayload(b.readVarInt(), b.readBlockPos(), b.readInt(), b.readUnsignedByte(), b.readBoolean());
        }
        public void encode(RegistryFriendlyByteBuf b, NativeBufferSettingsPayload p) {
            b.writeVarInt(p.window); b.writeBlockPos(p.pos); b.writeInt(p.casing); b.writeByte(p.layout); b.writeBoolean(p.block);
        }
    };
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
    public static void register(RegisterPayloadHandlersEvent e) {
        // enqueueWork moves the handling onto the server thread, which apply's isSameThread check
        // requires.
        e.registrar("1").playToServer(TYPE, CODEC, (packet, context) -> context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer p)) return;
            if (p.containerMenu instanceof NativeBufferMenu menu) {
                menu.apply(p, packet.window, packet.pos, packet.casing, packet.layout, packet.block);
            } else if (p.containerMenu instanceof NativePortMenu portMenu) {
                portMenu.applyBody(p, packet.window, packet.pos, packet.casing, packet.layout, packet.block);
            }
        }));
    }
}
