/*
 * Carries a complete shape appearance from client to server as a fixed 48-byte message. The
 * message holds the block position, window id, the main and side textures, layout and
 * faces-enabled flag, six face overrides, and the stair tread and roll. Decoding checks every
 * field before it builds the record. On the server, apply applies the change only when the
 * sender's open menu matches the window and position and the block is a slab or stairs.
 */
package com.evmevel.neoforge.shape;

import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.neoforge.ProgrammableMenu;
import com.evmevel.persistence.StairState;
import com.evmevel.ui.ProgrammableBlockDialog;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public record ShapeAppearancePayload(
		BlockPos pos,
		int windowId,
		ProgrammableShapeEntity.Appearance appearance) implements CustomPacketPayload {
	public static final Type<ShapeAppearancePayload> TYPE =
			new Type<>(ResourceLocation.fromNamespaceAndPath("evmevel", "shape_appearance"));
	public static final StreamCodec<RegistryFriendlyByteBuf, ShapeAppearancePayload> CODEC =
			new StreamCodec<>() {
				@Override
				public ShapeAppearancePayload decode(RegistryFriendlyByteBuf buffer) {
					// The length is 48 bytes: an 8-byte packed position, three 4-byte ints, two
					// flag bytes, 24 bytes of faces and two stair bytes. Any other length is
					// rejected, and WallAppearancePayload relies on that length when it slices the
					// header.
					if (buffer.readableBytes() != 48)
						throw new IllegalArgumentException("Invalid fixed-size shape appearance payload");
					BlockPos pos = buffer.readBlockPos();
					int window = buffer.readInt(), main = buffer.readInt(), side = buffer.readInt();
					// layout and enabled are unsigned bytes, so only the upper bounds need
					// checking.
					int layout = buffer.readUnsignedByte(), enabled = buffer.readUnsignedByte();
					if (window < 0 || !ModernFinishCatalog.validChoice(main)
							|| side != -1 && !ModernFinishCatalog.validChoice(side)
							|| layout > 2 || enabled > 1) throw new IllegalArgumentException("Invalid shape appearance header");
					for (int i = 0; i < 6; i++) {
						// The faces and stair bytes are peeked by absolute index, which leaves the
						// reader in place, so the whole payload is validated before anything is
						// consumed.
						int face = buffer.getInt(buffer.readerIndex() + i * 4);
						if (face != -1 && !ModernFinishCatalog.validChoice(face))
							throw new IllegalArgumentException("Invalid shape face");
					}
					// Once the header is read, the tread sits 24 bytes past the reader, just after
					// the six face ints, and the roll at 25.
					int tread = buffer.getUnsignedByte(buffer.readerIndex() + 24);
					int roll = buffer.getUnsignedByte(buffer.readerIndex() + 25);
					if (!StairState.valid(tread, roll)) throw new IllegalArgumentException("Invalid stair geometry");
					int[] faces = new int[6];
					for (int i = 0; i < 6; i++) faces[i] = buffer.readInt();
					// Discards the tread and roll bytes already peeked above, so all 48 bytes are
					// consumed.
					buffer.readUnsignedByte();
					buffer.readUnsignedByte();
					return new ShapeAppearancePayload(
							pos,
							window,
							new ProgrammableShapeEntity.Appearance(
									new ProgrammableBlockDialog.State(main, layout, enabled != 0, faces, -1),
									side,
									new StairState(tread, roll)));
				}

				@Override
				public void encode(RegistryFriendlyByteBuf buffer, ShapeAppearancePayload value) {
					ProgrammableShapeEntity.Appearance state = value.appearance;
					buffer.writeBlockPos(value.pos);
					buffer.writeInt(value.windowId);
					buffer.writeInt(state.housing().mainTexture);
					buffer.writeInt(state.sideTexture());
					buffer.writeByte(state.housing().layout);
					buffer.writeBoolean(state.housing().facesEnabled);
					for (int face : state.housing().faces()) buffer.writeInt(face);
					buffer.writeByte(state.stairs().tread);
					buffer.writeByte(state.stairs().roll);
				}
			};

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}

	public boolean valid() {
		return pos != null && windowId >= 0 && appearance != null && appearance.valid();
	}

	/** Applies only to the currently-open, still-valid shape tile on the server thread. */
	public static boolean apply(ServerPlayer player, ShapeAppearancePayload packet) {
		// The sender must have this exact window open, still valid, and aimed at this position.
		if (!player.getServer().isSameThread()
				|| !packet.valid()
				|| !(player.containerMenu instanceof ProgrammableMenu menu)
				|| menu.containerId != packet.windowId
				|| !menu.stillValid(player)
				|| !menu.tile.getBlockPos().equals(packet.pos)) return false;
		if (!(menu.tile instanceof ProgrammableShapeEntity)) return false;
		Block block = player.serverLevel().getBlockState(packet.pos).getBlock();
		// The block at the position is checked as well as the tile type, so another shape-entity
		// subclass on some other block is refused.
		if (!(block instanceof NativeProgrammableSlab) && !(block instanceof NativeProgrammableStairs)) return false;
		return ((ProgrammableShapeEntity) menu.tile).applyShape(packet.appearance);
	}

	public static void register(RegisterPayloadHandlersEvent event) {
		// enqueueWork runs the handler on the main server thread, which satisfies the thread check
		// in apply; a rejected packet is dropped without reply.
		event.registrar("1").playToServer(TYPE, CODEC, (packet, context) ->
				context.enqueueWork(() -> {
					Player contextPlayer = context.player();
					if (contextPlayer instanceof ServerPlayer player) apply(player, packet);
				}));
	}
}
