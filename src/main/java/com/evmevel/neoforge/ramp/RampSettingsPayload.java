/*
 * Carries a Ramp settings edit from client to server and carries the server's answer back. The
 * server handler applies the edit to the sender's open Ramp menu on the main thread. It replies
 * with a Result that holds the settings as the server now sees them, along with status flags. The
 * client handler passes each Result to whichever receiver bindResults installed last.
 */
package com.evmevel.neoforge.ramp;

import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public record RampSettingsPayload(NativeRampEdit edit) implements CustomPacketPayload {
	public static final CustomPacketPayload.Type<RampSettingsPayload> TYPE =
			new CustomPacketPayload.Type<>(ResourceLocation.parse("evmevel:ramp_settings"));
	public static final StreamCodec<RegistryFriendlyByteBuf, RampSettingsPayload> CODEC =
			StreamCodec.of((buffer, payload) -> payload.edit.encode(buffer), buffer -> new RampSettingsPayload(NativeRampEdit.decode(buffer)));
	/**
	 * The default receiver drops results. It is read at each delivery, so binding later affects
	 * the next result.
	 */
	private static Consumer<Result> RESULTS = result -> { };

	public RampSettingsPayload {
		java.util.Objects.requireNonNull(edit);
	}

	@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

	/** Server's answer to a settings edit. */
	public record Result(NativeRampEdit authoritative, NativeRampMenu.Status status,
			boolean admitted, boolean choicesCommitted, boolean actionPending,
			boolean activationRefused) implements CustomPacketPayload {
		public Result {
			java.util.Objects.requireNonNull(authoritative);
			java.util.Objects.requireNonNull(status);
		}

		public static final CustomPacketPayload.Type<Result> TYPE =
				new CustomPacketPayload.Type<>(ResourceLocation.parse("evmevel:ramp_settings_result"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Result> CODEC =
				StreamCodec.of((buffer, result) -> {
					var status = result.status;
					// Packs the seven booleans into bits 1 through 64. For example, an admitted
					// result with a pending status writes 1 | 32 = 33.
					buffer.writeByte((result.admitted ? 1 : 0) | (result.choicesCommitted ? 2 : 0)
							| (result.actionPending ? 4 : 0) | (result.activationRefused ? 8 : 0)
							| (status.error() ? 16 : 0) | (status.pending() ? 32 : 0)
							| (status.moving() ? 64 : 0));
					// The encoder writes flags, revision, text of up to 256 characters and then
					// the edit, and the decoder reads them back in that same order.
					buffer.writeLong(status.revision());
					buffer.writeUtf(status.text(), 256);
					result.authoritative.encode(buffer);
				}, buffer -> {
					int flags = buffer.readUnsignedByte();
					// Any value above 127 has the unused top bit set and is rejected.
					if (flags > 127) throw new IllegalArgumentException("Ramp result flags");
					long revision = buffer.readLong();
					var status = new NativeRampMenu.Status(
							buffer.readUtf(256),
							(flags & 16) != 0, (flags & 32) != 0, (flags & 64) != 0, revision);
					return new Result(NativeRampEdit.decode(buffer), status,
							(flags & 1) != 0, (flags & 2) != 0, (flags & 4) != 0,
							(flags & 8) != 0);
				});
		@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
	}

	/** Sets the receiver of results arriving from the server. */
	public static void bindResults(Consumer<Result> receiver) {
		RESULTS = java.util.Objects.requireNonNull(receiver);
	}

	/** Applies an edit to the player's open Ramp menu; null when none applies. */
	public static Result apply(ServerPlayer actor, NativeRampEdit answer) {
		if (actor.containerMenu instanceof NativeRampMenu menu) {
			// A null outcome means the menu did not act on the edit, so no reply is produced.
			var outcome = menu.apply(actor, answer);
			if (outcome == null) return null;
			// Rebuilds the settings from the outcome's choices and the menu's facings, so the
			// reply carries the server's settings rather than the requested ones. Position, window
			// and request are copied from the incoming edit.
			var draft = new NativeRampDraft(outcome.choices(), menu.scanFacing, menu.horizontalFacing);
			return new Result(new NativeRampEdit(answer.pos(), answer.window(), answer.request(), draft.settings()), outcome.status(),
					outcome.admitted(), outcome.choicesCommitted(), outcome.actionPending(),
					outcome.activationRefused());
		}
		return null;
	}

	public static void register(RegisterPayloadHandlersEvent event) {
		// Both directions are registered under protocol version "1".
		var registrar = event.registrar("1");
		// enqueueWork moves the handling onto the main thread, where the open menu is read and
		// changed.
		registrar.playToServer(TYPE, CODEC, (packet, context) -> context.enqueueWork(() -> {
			if (!(context.player() instanceof ServerPlayer actor)) return;
			var result = apply(actor, packet.edit);
			// Nothing is sent back when apply returns null.
			if (result != null) PacketDistributor.sendToPlayer(actor, result);
		}));
		registrar.playToClient(Result.TYPE, Result.CODEC, (packet, context) ->
				context.enqueueWork(() -> RESULTS.accept(packet)));
	}
}
