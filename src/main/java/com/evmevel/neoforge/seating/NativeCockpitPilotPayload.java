/*
 * Carries a client's cockpit pilot settings to the server: a block position, a window number, and
 * a pilot made of a taxi flag, an activation byte and four channel banks. The codec writes these
 * fields in a fixed order and decode reads them back in the same order, rejecting oversized banks
 * and leftover bytes. On arrival the handler runs on the server thread, finds the menu the player
 * is editing at that position and window, and passes the pilot to the cockpit owner only when that
 * menu is a cockpit.
 */
package com.evmevel.neoforge.seating;

import com.evmevel.neoforge.screen.NativeScreenMenu;
import com.evmevel.redstone.ChannelList;

import java.util.ArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record NativeCockpitPilotPayload(BlockPos pos, int window, NativeCockpitPilot pilot)
        implements CustomPacketPayload {
    private static final Type<NativeCockpitPilotPayload> TYPE =
            new Type<>(ResourceLocation.parse("evmevel:cockpit_pilot"));
    private static final StreamCodec<RegistryFriendlyByteBuf, NativeCockpitPilotPayload> CODEC =
            new StreamCodec<>() {
                // Decoding fails with IllegalArgumentException rather than building a partial
                // pilot, so a malformed packet never reaches the handler.
                public NativeCockpitPilotPayload decode(RegistryFriendlyByteBuf buffer) {
                    BlockPos pos = buffer.readBlockPos();
                    int window = buffer.readVarInt();
                    boolean taxi = buffer.readBoolean();
                    // Read unsigned, so activation arrives as 0 to 255; encode writes only the low
                    // eight bits of the stored value.
                    int activation = buffer.readUnsignedByte();
                    ArrayList<ChannelList> banks = new ArrayList<>(4);
                    // Exactly four banks are always read, while encode writes however many banks
                    // the pilot holds, so a round trip only matches for a four-bank pilot.
                    for (int i = 0; i < 4; i++) {
                        int count = buffer.readUnsignedByte();
                        // The length check runs before allocating: a count of 64 needs at least
                        // 256 readable bytes, and a count of 65 or more fails outright.
                        if (count > 64 || buffer.readableBytes() < count * 4) {
                            throw new IllegalArgumentException("Cockpit pilot bank size");
                        }
                        int[] values = new int[count];
                        for (int j = 0; j < count; j++) values[j] = buffer.readInt();
                        banks.add(ChannelList.of(values));
                    }
                    // Any bytes left after the fourth bank reject the whole packet.
                    if (buffer.isReadable()) throw new IllegalArgumentException("Trailing cockpit pilot options");
                    return new NativeCockpitPilotPayload(pos, window, new NativeCockpitPilot(taxi, activation, banks));
                }

                public void encode(RegistryFriendlyByteBuf buffer, NativeCockpitPilotPayload value) {
                    buffer.writeBlockPos(value.pos);
                    buffer.writeVarInt(value.window);
                    buffer.writeBoolean(value.pilot.taxi());
                    buffer.writeByte(value.pilot.activation());
                    for (ChannelList bank : value.pilot.banks()) {
                        buffer.writeByte(bank.size());
                        for (int channel : bank.toArray()) buffer.writeInt(channel);
                    }
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    static void register(RegisterPayloadHandlersEvent event) {
        // Registered under protocol version "1" for client-to-server only; enqueueWork defers the
        // menu lookup and change to the server's main thread.
        event.registrar("1").playToServer(TYPE, CODEC, (NativeCockpitPilotPayload message, IPayloadContext context) -> context.enqueueWork(() -> {
            var player = context.player();
            // Only a ServerPlayer can act, so a packet with any other kind of player is ignored.
            if (!(player instanceof ServerPlayer actor)) return;
            NativeScreenMenu menu =
                    NativeScreenMenu.editing(actor, message.pos, message.window);
            // Nothing changes when no matching editing menu exists or when it is not a cockpit.
            if (menu != null && menu.cockpit()) {
                menu.cockpitOwner().configureCockpitPilot(message.pilot);
            }
        }));
    }
}
