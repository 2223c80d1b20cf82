/*
 * Client-to-server packet for one of three rack menu operations. Operation 0 sets housing, emit
 * and transmission; 1 sets one slot's autopilot settings with a sequence number; 2 sets power
 * output, carried in the emit field. The codec writes the operation byte, window and position,
 * then that operation's fields. Decode bounds the total size, validates each field and rejects
 * unknown operations and trailing bytes. The handler runs on the main thread and hands the request
 * to the player's open NativeRackMenu, which authenticates it.
 */
package com.evmevel.neoforge.rack;

import com.evmevel.rack.AutopilotModuleSettings;
import com.evmevel.redstone.ChannelList;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record NativeRackSettingsPayload(
	int window,
	BlockPos pos,
	int operation,
	int housing,
	boolean emit,
	NativeRackData.Transmission transmission,
	int slot,
	long sequence,
	AutopilotModuleSettings module
) implements CustomPacketPayload {
	public static final Type<NativeRackSettingsPayload> TYPE = new Type<>(
		ResourceLocation.fromNamespaceAndPath("evmevel", "module_rack_settings")
	);
	public static final StreamCodec<RegistryFriendlyByteBuf, NativeRackSettingsPayload> CODEC =
		new StreamCodec<>() {
			@Override
			public NativeRackSettingsPayload decode(RegistryFriendlyByteBuf in) {
				// The smallest packet is operation 2: 1 operation byte + 4 window + 8 position + 1
				// flag = 14 bytes.
				if (in.readableBytes() < 14 || in.readableBytes() > 800) {
					throw new IllegalArgumentException("Rack packet bound");
				}
				int operation = in.readUnsignedByte();
				int window = in.readInt();
				BlockPos pos = in.readBlockPos();
				NativeRackSettingsPayload result;
				if (operation == 0) {
					int housing = in.readInt();
					boolean emit = flag(in);
					ChannelList channels = channels(in);
					int range = in.readInt();
					boolean local = flag(in);
					boolean present = flag(in);
					result = housing(window, pos, housing, emit,
						new NativeRackData.Transmission(channels, range, local, present));
				} else if (operation == 1) {
					int slot = in.readUnsignedByte();
					long sequence = in.readLong();
					// Slots run 0 to 3, and a negative sequence is refused.
					if (slot >= 4 || sequence < 0) {
						throw new IllegalArgumentException("Rack module slot");
					}
					ChannelList channels = channels(in);
					int activation = in.readUnsignedByte();
					// The marker is limited to 128 characters; metadata is an unsigned byte, 0 to
					// 255.
					String marker = in.readUtf(128);
					int metadata = in.readUnsignedByte();
					result = module(window, pos, slot, sequence, new AutopilotModuleSettings(
						channels,
						activation,
						marker,
						metadata
					));
				} else if (operation == 2) {
					result = power(window, pos, flag(in));
				} else {
					throw new IllegalArgumentException("Rack operation");
				}
				// The whole buffer must be consumed, so bytes after a valid body are refused.
				if (in.isReadable()) {
					throw new IllegalArgumentException("Rack trailing bytes");
				}
				return result;
			}

			@Override
			public void encode(RegistryFriendlyByteBuf out, NativeRackSettingsPayload value) {
				out.writeByte(value.operation);
				out.writeInt(value.window);
				out.writeBlockPos(value.pos);
				if (value.operation == 0) {
					out.writeInt(value.housing);
					out.writeBoolean(value.emit);
					channels(out, value.transmission.channels());
					out.writeInt(value.transmission.range());
					out.writeBoolean(value.transmission.local());
					out.writeBoolean(value.transmission.present());
				} else if (value.operation == 2) {
					out.writeBoolean(value.emit);
				} else {
					out.writeByte(value.slot);
					out.writeLong(value.sequence);
					channels(out, value.module.channels);
					// Activation and metadata go out as single bytes, matching the unsigned-byte
					// reads in decode.
					out.writeByte(value.module.activation);
					out.writeUtf(value.module.marker, 128);
					out.writeByte(value.module.markerMetadata);
				}
			}
		};

	/**
	 * Factories fill the fields an operation doesn't use with 0, false or null, and handle reads
	 * only the fields of the operation sent.
	 */
	public static NativeRackSettingsPayload housing(
		int window,
		BlockPos pos,
		int housing,
		boolean emit,
		NativeRackData.Transmission transmission
	) {
		return new NativeRackSettingsPayload(
			window, pos, 0, housing, emit, transmission, 0, 0, null
		);
	}

	public static NativeRackSettingsPayload module(
		int window,
		BlockPos pos,
		int slot,
		long sequence,
		AutopilotModuleSettings settings
	) {
		return new NativeRackSettingsPayload(
			window, pos, 1, 0, false, null, slot, sequence, settings
		);
	}

	public static NativeRackSettingsPayload power(int window, BlockPos pos, boolean out) {
		return new NativeRackSettingsPayload(
			window, pos, 2, 0, out, null, 0, 0, null
		);
	}

	/**
	 * Reads a count byte, then that many ints. The count is capped at 64 and checked against the
	 * remaining bytes before allocating; for example, count 10 needs 40 readable bytes.
	 */
	private static ChannelList channels(RegistryFriendlyByteBuf in) {
		int count = in.readUnsignedByte();
		if (count > 64
			|| in.readableBytes() < count * Integer.BYTES) {
			throw new IllegalArgumentException("Rack channel bound");
		}
		int[] values = new int[count];
		for (int index = 0; index < count; ++index) {
			values[index] = in.readInt();
		}
		return ChannelList.of(values);
	}

	/**
	 * Mirrors the reader: a size byte followed by each channel as an int.
	 */
	private static void channels(RegistryFriendlyByteBuf out, ChannelList channels) {
		out.writeByte(channels.size());
		for (int index = 0; index < channels.size(); ++index) {
			out.writeInt(channels.get(index));
		}
	}

	/**
	 * A boolean byte must be exactly 0 or 1; any other value throws rather than reading as true.
	 */
	private static boolean flag(RegistryFriendlyByteBuf in) {
		int value = in.readUnsignedByte();
		if (value > 1) {
			throw new IllegalArgumentException("Rack boolean");
		}
		return value == 1;
	}

	@Override
	public Type<NativeRackSettingsPayload> type() {
		return TYPE;
	}

	public static void register(RegisterPayloadHandlersEvent event) {
		// Registers the packet under version "1" as server-bound only.
		event.registrar("1").playToServer(TYPE, CODEC, (message, context) -> handle(message, context));
	}

	private static void handle(NativeRackSettingsPayload message, IPayloadContext context) {
		// Queued onto the main thread. Requests from a player whose open menu isn't a rack are
		// dropped, and the menu's boolean results are not used here.
		context.enqueueWork(() -> {
			if (!(context.player() instanceof ServerPlayer player)
				|| !(player.containerMenu instanceof NativeRackMenu menu)) {
				return;
			}
			if (message.operation == 0) {
				menu.configure(player, message.window, message.pos, message.housing,
					message.emit, message.transmission);
			} else if (message.operation == 2) {
				menu.configurePower(player, message.window, message.pos, message.emit);
			} else {
				menu.configureModule(player, message.window, message.pos, message.slot,
					message.sequence, message.module);
			}
		});
	}
}
