/*
 * Defines a client-to-server packet carrying an open menu's window id and channel text for a
 * transmitter. The codec rejects text that ChannelList.parse cannot read, handle defers to the
 * server thread, and apply checks again before configuring the held item through TransmitterMenu.
 */
package com.evmevel.neoforge.redstone;

import com.evmevel.redstone.ChannelList;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record TransmitterPayload(int window, String channels) implements CustomPacketPayload {
	public static final Type<TransmitterPayload> TYPE =
		new Type<>(ResourceLocation.fromNamespaceAndPath("evmevel", "transmitter_channels"));
	public static final StreamCodec<RegistryFriendlyByteBuf, TransmitterPayload> CODEC =
		new StreamCodec<>() {
			@Override
			public TransmitterPayload decode(RegistryFriendlyByteBuf buffer) {
				int window = buffer.readVarInt();
				String text = buffer.readUtf(768);
				// Leftover bytes or unparsable text throw, so a malformed packet fails to decode
				// instead of reaching apply.
				if (buffer.isReadable() || ChannelList.parse(text) == null) throw new IllegalArgumentException("Malformed transmitter channels");
				return new TransmitterPayload(window, text);
			}

			@Override
			public void encode(RegistryFriendlyByteBuf buffer, TransmitterPayload packet) {
				buffer.writeVarInt(packet.window);
				buffer.writeUtf(packet.channels, 768);
			}
		};

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public static void register(RegisterPayloadHandlersEvent event) {
		// Registered under version 1 and accepted only from client to server.
		event.registrar("1").playToServer(TYPE, CODEC, TransmitterPayload::handle);
	}

	public static boolean apply(ServerPlayer player, TransmitterPayload packet) {
		ChannelList channels = ChannelList.parse(packet.channels);
		// Applies only on the server thread, when the parsed list is valid and the player's open
		// menu has this window id and is a TransmitterMenu that still passes stillValid; otherwise
		// it returns false.
		return player.getServer().isSameThread() && channels != null &&
			player.containerMenu.containerId == packet.window &&
			player.containerMenu instanceof TransmitterMenu menu && menu.configure(player, channels);
	}

	private static void handle(TransmitterPayload packet, IPayloadContext context) {
		// Runs on the main thread so the isSameThread check in apply passes; the boolean result is
		// ignored.
		context.enqueueWork(() -> {
			Player contextPlayer = context.player();
			if (contextPlayer instanceof ServerPlayer player) apply(player, packet);
		});
	}
}
