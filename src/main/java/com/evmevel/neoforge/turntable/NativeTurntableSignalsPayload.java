/*
 * Carries the turntable's signal settings from client to server: a container window id, three mode
 * values, a direction flag and four channel banks. The codec bounds and fully consumes each packet
 * while decoding, and the compact constructor rejects out-of-range modes. The handler applies the
 * settings through the player's open NativeTurntableMenu, and only when the window id matches.
 */
package com.evmevel.neoforge.turntable;

import com.evmevel.redstone.ChannelList;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

record NativeTurntableSignalsPayload(
		int window,
		int scanMode,
		int rotationMode,
		int snapSteps,
		boolean clockwise,
		ChannelList scan,
		ChannelList rotation,
		ChannelList direction,
		ChannelList restore
) implements CustomPacketPayload {
	private static final CustomPacketPayload.Type<NativeTurntableSignalsPayload> TYPE =
			new CustomPacketPayload.Type<>(ResourceLocation.parse("evmevel:turntable_signals"));
	static final StreamCodec<RegistryFriendlyByteBuf, NativeTurntableSignalsPayload> CODEC = StreamCodec.of((buffer, packet) -> {
		buffer.writeVarInt(packet.window);
		buffer.writeByte(packet.scanMode);
		buffer.writeByte(packet.rotationMode);
		buffer.writeByte(packet.snapSteps);
		buffer.writeBoolean(packet.clockwise);
		writeBank(buffer, packet.scan);
		writeBank(buffer, packet.rotation);
		writeBank(buffer, packet.direction);
		writeBank(buffer, packet.restore);
	}, buffer -> {
		// Sets an upper bound before parsing. 13 is at most 5 varint bytes, plus 3 mode bytes, 1
		// boolean and 4 bank sizes. 256 * 4 is four banks of 64 ints at 4 bytes each, so the limit
		// is 1037 bytes.
		if (buffer.readableBytes() > 13 + 256 * 4) {
			throw new IllegalArgumentException("Turntable settings packet too large");
		}
		var packet = new NativeTurntableSignalsPayload(buffer.readVarInt(), buffer.readUnsignedByte(),
				buffer.readUnsignedByte(), buffer.readUnsignedByte(), buffer.readBoolean(), readBank(buffer),
				readBank(buffer), readBank(buffer), readBank(buffer));
		// Trailing bytes after the fourth bank mean a malformed packet.
		if (buffer.isReadable()) {
			throw new IllegalArgumentException("Unexpected Turntable settings bytes");
		}
		return packet;
	});

	/**
	 * Valid ranges are scanMode 0 to 2, rotationMode 1 to 2 and snapSteps 0 to 50; decoding builds
	 * the record too, so bad values fail there.
	 */
	NativeTurntableSignalsPayload {
		if (scanMode < 0 || scanMode > 2 || rotationMode < 1 || rotationMode > 2
				|| snapSteps < 0 || snapSteps > 50) {
			throw new IllegalArgumentException("Invalid Turntable signals");
		}
	}

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	static void register(RegisterPayloadHandlersEvent event) {
		// Runs on the main thread, and a packet for a window the player no longer has open is
		// ignored.
		event.registrar("1").playToServer(TYPE, CODEC, (payload, context) -> context.enqueueWork(() -> {
			if (context.player() instanceof ServerPlayer actor
					&& actor.containerMenu instanceof NativeTurntableMenu menu
					&& menu.containerId == payload.window) {
				menu.configureSignals(actor, payload);
			}
		}));
	}

	private static void writeBank(RegistryFriendlyByteBuf buffer, ChannelList bank) {
		// A bank is one size byte followed by that many 4-byte ints.
		buffer.writeByte(bank.size());
		for (var index = 0; index < bank.size(); index++) buffer.writeInt(bank.get(index));
	}

	private static ChannelList readBank(RegistryFriendlyByteBuf buffer) {
		var size = buffer.readUnsignedByte();
		// Bank sizes above 64, or sizes claiming more ints than the remaining bytes hold, are
		// rejected before the array is allocated.
		if (size > 64 || buffer.readableBytes() < size * Integer.BYTES) {
			throw new IllegalArgumentException("Invalid Turntable channel bank");
		}
		var channels = new int[size];
		for (var index = 0; index < size; index++) channels[index] = buffer.readInt();
		return ChannelList.of(channels);
	}
}
