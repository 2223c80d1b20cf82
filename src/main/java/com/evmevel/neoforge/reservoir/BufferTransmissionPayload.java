/*
 * Carries a storage-output edit (menu window id, channel list, range, local flag) from client to
 * server and applies it there. The codec packs four header fields into eight bytes followed by one
 * int per channel, and decoding rejects any buffer whose length does not match that layout
 * exactly. On the server, `register` queues each received payload onto the main thread, where
 * `apply` checks that the player still has the same menu open. It then finds the buffer entity
 * behind that menu and hands the edit to it.
 */
package com.evmevel.neoforge.reservoir;

import com.evmevel.neoforge.ports.NativePortMenu;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.TransmissionSettings;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record BufferTransmissionPayload(
        int window,
        ChannelList channels,
        int range,
        boolean local) implements CustomPacketPayload {
    /**
     * Identifier under which the payload is registered and routed; the same `TYPE` object is
     * returned by `type()`.
     */
    public static final Type<BufferTransmissionPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("evmevel", "buffer_transmission"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BufferTransmissionPayload> CODEC =
            new StreamCodec<>() {
                @Override
                public BufferTransmissionPayload decode(RegistryFriendlyByteBuf buffer) {
                    // Eight bytes is the fixed header: int window (4), unsigned short range (2),
                    // local byte (1) and channel count byte (1).
                    if (buffer.readableBytes() < 8) {
                        throw new IllegalArgumentException("Truncated storage transmission");
                    }
                    int window = buffer.readInt();
                    int range = buffer.readUnsignedShort();
                    int local = buffer.readUnsignedByte();
                    int count = buffer.readUnsignedByte();
                    // The body must be exactly four bytes per channel, so a count of 3 needs
                    // exactly 12 trailing bytes; trailing or missing bytes are both rejected, as
                    // is a local byte other than 0 or 1.
                    if (count > 64 || local > 1
                            || buffer.readableBytes() != count * 4) {
                        throw new IllegalArgumentException("Invalid storage transmission length");
                    }
                    int[] channels = new int[count];
                    for (int i = 0; i < count; i++) channels[i] = buffer.readInt();
                    // Constructing the record runs the compact constructor's check, so a
                    // well-formed buffer can still fail decoding with an
                    // `IllegalArgumentException` there.
                    return new BufferTransmissionPayload(window, ChannelList.of(channels),
                            range, local == 1);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, BufferTransmissionPayload edit) {
                    // Field order must mirror `decode`: window, range, local, count, then the
                    // channels.
                    buffer.writeInt(edit.window);
                    buffer.writeShort(edit.range);
                    buffer.writeBoolean(edit.local);
                    buffer.writeByte(edit.channels.size());
                    for (int i = 0; i < edit.channels.size(); i++) buffer.writeInt(edit.channels.get(i));
                }
            };

    /**
     * Every instance, whether built by the codec or directly, must pass
     * `TransmissionSettings.validConfiguration` for its channels and range.
     */
    public BufferTransmissionPayload {
        if (!TransmissionSettings.validConfiguration(channels, range)) {
            throw new IllegalArgumentException("Invalid storage transmission");
        }
    }

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /**
     * Returns false when the player's current menu is not the one the edit names or is no longer
     * valid for them. It also returns false when that menu has no buffer owner, or when the owner
     * refuses the configuration.
     */
    public static boolean apply(ServerPlayer player, BufferTransmissionPayload edit) {
        AbstractContainerMenu menu = player.containerMenu;
        if (menu.containerId != edit.window || !menu.stillValid(player)) return false;
        // A storage menu supplies its tile directly; a port menu counts only when its tile is a
        // battery, so other port owners get null and the edit is dropped.
        NativeBufferEntity owner = menu instanceof NativeBufferMenu storage ? storage.tile
                : menu instanceof NativePortMenu port && port.tile instanceof NativeBatteryEntity battery
                        ? battery : null;
        return owner != null
                && owner.configureOutput(player, edit.channels, edit.range, edit.local);
    }

    public static void register(RegisterPayloadHandlersEvent event) {
        // Handling is deferred with `enqueueWork` so `apply` touches menus and block entities on
        // the main thread rather than the network thread; only server players are acted on and the
        // boolean result is discarded.
        event.registrar("1").playToServer(TYPE, CODEC, (BufferTransmissionPayload edit, IPayloadContext context) -> context.enqueueWork(() -> {
            Player player = context.player();
            if (player instanceof ServerPlayer server) apply(server, edit);
        }));
    }
}
