/*
 * Lets a player edit the text of a sign that sits inside a turntable capture rather than in the
 * world. open picks the face the player stands before, checks that the text is plain and short
 * enough, records a per-player Edit with a fresh token and sends Open to the client. The client
 * answers with a Commit carrying that token. commit runs the lines through the player's text
 * filter and writes the result into the captured cell's tile data. EDITORS links these steps, and
 * active decides when an Edit has lapsed.
 */
package com.evmevel.neoforge.turntable;

import com.mojang.serialization.DynamicOps;
import com.evmevel.neoforge.transfer.NativeRawCell;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.FilteredText;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

final class NativeTurntableSign {
	/**
	 * Longest line in characters; it is checked when a sign is opened, enforced by the Commit
	 * codec, and checked by the client before it sends.
	 */
	static final int MAX_LINE = 384;
	/**
	 * Edit lifetime in game ticks is 48 * 50 = 2400, so an edit opened at tick 1000 stays valid
	 * through tick 3400.
	 */
	private static final long EDIT_TICKS = 48 * 50;
	/**
	 * Holds one open or pending edit per player; the weak keys let an entry go once its player
	 * object is no longer referenced elsewhere.
	 */
	private static final WeakHashMap<ServerPlayer, Edit> EDITORS = new WeakHashMap<>();

	static void register(RegisterPayloadHandlersEvent event) {
		// Open is handled on the client's main thread through enqueueWork, while Commit calls
		// commit straight from the handler.
		event.registrar("1").playToClient(Open.TYPE, Open.CODEC,
				(packet, context) -> context.enqueueWork(() -> NativeTurntableSignClient.open(packet)))
				.playToServer(Commit.TYPE, Commit.CODEC, (packet, context) -> {
					if (context.player() instanceof ServerPlayer actor) commit(actor, packet);
				});
	}

	/**
	 * Returns false and sends nothing when the sign is waxed, the player may not build, or a line
	 * is non-literal or too long. It also refuses while this player's last commit is still being
	 * filtered, or while another player holds a live edit of the same cell in the same capture.
	 */
	static boolean open(ServerPlayer actor, NativeTurntableTargets.Hit hit, SignBlockEntity sign) {
		if (sign.isWaxed() || !actor.mayBuild()) return false;
		var owner = hit.owner();
		var source = hit.cell().source();
		var block = (SignBlock) hit.cell().state().getBlock();
		// Undoes the turntable's rotation on the player's position so it can be compared with the
		// sign's unrotated facing.
		var point = owner.targets().rotate(actor.position(), -hit.angle());
		var relative = point.subtract(block.getSignHitboxCenterPosition(hit.cell().state()))
				.subtract(source.getX(), source.getY(), source.getZ());
		// Gives the yaw from the sign's centre to the player; a player straight along +z gives
		// atan2(1, 0) = 90, and minus 90 gives 0.
		var angle = (float) Math.toDegrees(Mth.atan2(relative.z, relative.x)) - 90.0f;
		// The player is at the front when that yaw lies within 90 degrees of the sign's own
		// facing; otherwise the back text is edited.
		var front = Mth.degreesDifferenceAbs(block.getYRotationDegrees(hit.cell().state()), angle) <= 90.0f;
		var text = sign.getText(front);
		var filtered = actor.isTextFilteringEnabled();
		// Only literal lines within MAX_LINE may be edited, because commit rebuilds changed lines
		// as literals from plain strings.
		if (Arrays.stream(text.getMessages(filtered)).anyMatch(line ->
				!(line.getContents() instanceof PlainTextContents) || line.getString().length() > MAX_LINE)) return false;
		var now = actor.serverLevel().getGameTime();
		var capture = owner.interactionId();
		var existing = EDITORS.get(actor);
		// An edit without a token is a commit still waiting for the text filter
		if (existing != null && existing.token == null && active(actor, existing)) return false;
		// A stale edit by another player that is no longer active does not block this one.
		for (var item : EDITORS.entrySet())
			if (item.getKey() != actor && item.getValue().capture.equals(capture)
					&& item.getValue().hit.cell().source().equals(source) && active(item.getKey(), item.getValue()))
				return false;
		// Keeps the cell object so that active can later tell, by identity, whether the cell was
		// replaced in the meantime.
		var cell = owner.capture().blocks().cells().get(hit.cell().index());
		var edit = new Edit(UUID.randomUUID(), capture, hit, cell, text, front, filtered, now + EDIT_TICKS);
		EDITORS.put(actor, edit);
		PacketDistributor.sendToPlayer(actor, new Open(owner.getBlockPos(), capture, edit.token, source, front));
		return true;
	}

	/**
	 * An edit stays usable while the player is connected and may build, the expiry tick has not
	 * passed, the interaction is still available, and the cell at that index is the very object
	 * recorded at open.
	 */
	private static boolean active(ServerPlayer actor, Edit edit) {
		return !actor.hasDisconnected() && actor.mayBuild()
				&& actor.serverLevel().getGameTime() <= edit.expires
				&& NativeTurntableInteraction.available(actor, edit.hit, edit.capture)
				&& edit.hit.owner().capture().blocks().cells().get(edit.hit.cell().index()) == edit.source;
	}

	private static void commit(ServerPlayer actor, Commit packet) {
		var edit = EDITORS.get(actor);
		// A second commit with the same token also fails here, because the pending copy stored
		// below has a null token.
		if (edit == null || !packet.token.equals(edit.token) || !active(actor, edit)) return;
		var raw = packet.lines().stream().map(ChatFormatting::stripFormatting).toList();
		var server = actor.getServer();
		if (server == null) return;
		// Stores a copy without a token; it blocks repeat commits and makes open refuse a new edit
		// until filtering finishes.
		var pending = new Edit(null, edit.capture, edit.hit, edit.source, edit.text, edit.front, edit.filtering, edit.expires);
		EDITORS.put(actor, pending);
		// The filter may finish later; the server is the executor, so the callback runs on the
		// server thread.
		actor.getTextFilter().processMessageBundle(raw).whenCompleteAsync((filtered, failure) -> {
			// If a later open replaced the pending copy after it lapsed, this result is dropped.
			if (EDITORS.get(actor) != pending) return;
			EDITORS.remove(actor);
			if (failure != null || !active(actor, edit) || filtered.size() != 4) return;
			var owner = edit.hit.owner();
			var source = edit.source.tile();
			if (source.getBoolean("is_waxed")) return;
			var text = edit.text;
			var filter = actor.isTextFilteringEnabled();
			for (var index = 0; index < filtered.size(); index++) {
				var line = filtered.get(index);
				// Rebuilds only lines whose raw text differs from the text shown at open, keeping
				// the old style; unchanged lines keep their original components.
				if (!line.raw().equals(edit.text.getMessage(index, edit.filtering).getString())) {
					var style = edit.text.getMessage(index, filter).getStyle();
					var component = Component.literal(line.filteredOrEmpty()).setStyle(style);
					// With filtering on, the filtered line becomes the only message; otherwise the
					// raw line is stored with the filtered line beside it.
					text = filter ? text.setMessage(index, component)
							: text.setMessage(index, Component.literal(line.raw()).setStyle(style), component);
				}
			}
			// If no line changed, text is still the same SignText instance, so nothing is written.
			if (text == edit.text) return;
			try {
				// Encodes the text with registry-aware NBT ops under the edited face's key, then
				// hands the updated tile back to the turntable for that cell index.
				source.put(edit.front ? "front_text" : "back_text", SignText.DIRECT_CODEC.encodeStart(
						actor.registryAccess().createSerializationContext(NbtOps.INSTANCE), text).getOrThrow());
				owner.replaceTile(edit.hit.cell().index(), source, true);
			} catch (IllegalArgumentException | IllegalStateException refused) {
				actor.displayClientMessage(Component.literal("The Turntable could not store the edited Sign"), true);
			}
		}, server);
	}

	private NativeTurntableSign() {
	}

	/**
	 * A null token marks an edit whose commit is waiting on the text filter.
	 */
	private record Edit(UUID token, UUID capture, NativeTurntableTargets.Hit hit, NativeRawCell source,
			SignText text, boolean front, boolean filtering, long expires) {
	}

	/**
	 * Tells the client which turntable, capture, cell and face to open; the token must come back
	 * in the Commit.
	 */
	record Open(BlockPos root, UUID capture, UUID token, BlockPos source, boolean front)
			implements CustomPacketPayload {
		private static final CustomPacketPayload.Type<Open> TYPE =
				new CustomPacketPayload.Type<>(ResourceLocation.parse("evmevel:turntable_sign_open"));
		private static final StreamCodec<RegistryFriendlyByteBuf, Open> CODEC = StreamCodec.of((buf, packet) -> {
			buf.writeBlockPos(packet.root);
			buf.writeUUID(packet.capture);
			buf.writeUUID(packet.token);
			buf.writeBlockPos(packet.source);
			buf.writeBoolean(packet.front);
		}, buf -> new Open(buf.readBlockPos(), buf.readUUID(), buf.readUUID(), buf.readBlockPos(), buf.readBoolean()));

		@Override
		public CustomPacketPayload.Type<Open> type() {
			return TYPE;
		}
	}

	/**
	 * Carries exactly four lines, one for each line of a sign face.
	 */
	record Commit(UUID token, String first, String second, String third, String fourth)
			implements CustomPacketPayload {
		private static final CustomPacketPayload.Type<Commit> TYPE =
				new CustomPacketPayload.Type<>(ResourceLocation.parse("evmevel:turntable_sign_commit"));
		/**
		 * readUtf(MAX_LINE) rejects longer lines while decoding, so oversized text never reaches
		 * commit.
		 */
		private static final StreamCodec<RegistryFriendlyByteBuf, Commit> CODEC = StreamCodec.of((buf, packet) -> {
			buf.writeUUID(packet.token);
			for (var line : packet.lines()) buf.writeUtf(line, MAX_LINE);
		}, buf -> new Commit(buf.readUUID(), buf.readUtf(MAX_LINE), buf.readUtf(MAX_LINE),
				buf.readUtf(MAX_LINE), buf.readUtf(MAX_LINE)));

		List<String> lines() {
			return List.of(first, second, third, fourth);
		}

		@Override
		public CustomPacketPayload.Type<Commit> type() {
			return TYPE;
		}
	}
}
