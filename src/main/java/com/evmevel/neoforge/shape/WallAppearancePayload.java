/*
 * Carries a wall configuration from client to server and applies it, and it also handles
 * corner-wall geometry edits. The encoding is the 48-byte shape header, six wall-setting bytes,
 * then frame settings from NativeFrameWire, 79 bytes in all. Both server entry points act only on
 * the sender's open, still-valid menu at the given position, and only on a NativeWallEntity.
 */
package com.evmevel.neoforge.shape;

import com.evmevel.neoforge.NativeFrameWire;
import com.evmevel.neoforge.ProgrammableMenu;
import com.evmevel.neoforge.glass.CornerGlassGeometryPayload;
import com.evmevel.persistence.FrameSettings;
import com.evmevel.persistence.WallSettings;
import com.evmevel.render.DiagonalCornerRules;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public record WallAppearancePayload(
		BlockPos pos,
		int windowId,
		ProgrammableShapeEntity.Appearance base,
		WallSettings walls,
		FrameSettings frames) implements CustomPacketPayload {
	public static final Type<WallAppearancePayload> TYPE =
			new Type<>(ResourceLocation.fromNamespaceAndPath("evmevel", "wall_appearance"));
	public static final StreamCodec<RegistryFriendlyByteBuf, WallAppearancePayload> CODEC = new StreamCodec<>() {
		@Override public WallAppearancePayload decode(RegistryFriendlyByteBuf buffer) {
			// 79 bytes total leaves 25 bytes for the frame settings after the 48-byte header and
			// the six wall bytes.
			if (buffer.readableBytes() != 79) throw new IllegalArgumentException("Invalid fixed wall appearance payload");
			// readSlice advances this buffer past the header; decoding the slice with the shape
			// codec applies all of its exact-length and field checks.
			ShapeAppearancePayload header = ShapeAppearancePayload.CODEC.decode(
					new RegistryFriendlyByteBuf(buffer.readSlice(48), buffer.registryAccess()));
			int full = buffer.readUnsignedByte(), half = buffer.readUnsignedByte(), fill = buffer.readUnsignedByte(),
					join = buffer.readUnsignedByte(), portholes = buffer.readUnsignedByte(), shape = buffer.readUnsignedByte();
			// The frames are read before any wall check runs, so the whole buffer is consumed
			// first.
			FrameSettings frames = NativeFrameWire.read(buffer);
			// Only the three boolean flags are range-checked here; fill, join and shape are left
			// to NativeWallEntity.valid.
			if (full > 1 || half > 1 || portholes > 1) throw new IllegalArgumentException("Invalid wall flag");
			WallSettings walls = new WallSettings(full != 0, half != 0, fill, join, portholes != 0, shape);
			if (!NativeWallEntity.valid(walls) || !NativeWallEntity.valid(frames))
				throw new IllegalArgumentException("Invalid wall/frame settings");
			return new WallAppearancePayload(header.pos(), header.windowId(), header.appearance(), walls, frames);
		}

		@Override public void encode(RegistryFriendlyByteBuf buffer, WallAppearancePayload value) {
			// Writes the header through the shape codec, so the two layouts cannot drift apart.
			ShapeAppearancePayload.CODEC.encode(buffer,
					new ShapeAppearancePayload(value.pos, value.windowId, value.base));
			WallSettings w = value.walls;
			FrameSettings f = value.frames;
			buffer.writeBoolean(w.fullWidth); buffer.writeBoolean(w.halfHeight); buffer.writeByte(w.fill);
			buffer.writeByte(w.join); buffer.writeBoolean(w.joinPortholes); buffer.writeByte(w.portholeShape);
			NativeFrameWire.write(buffer, f);
		}
	};

	@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

	public boolean valid() {
		return pos != null && windowId >= 0 && base != null && base.valid()
				&& NativeWallEntity.valid(walls) && NativeWallEntity.valid(frames);
	}

	public static boolean apply(ServerPlayer player, WallAppearancePayload packet) {
		if (!player.getServer().isSameThread() || !packet.valid()
				|| !(player.containerMenu instanceof ProgrammableMenu menu)
				|| menu.containerId != packet.windowId || !menu.stillValid(player)
				|| !menu.tile.getBlockPos().equals(packet.pos)
				|| !(menu.tile instanceof NativeWallEntity wall)) return false;
		return wall.configure(packet.base, packet.walls, packet.frames);
	}

	/**
	 * Handles a corner-glass geometry edit aimed at a sloped corner wall.
	 */
	public static boolean cornerWall(ServerPlayer player, CornerGlassGeometryPayload edit) {
		if (!player.getServer().isSameThread() || !edit.valid()
				|| !(player.containerMenu instanceof ProgrammableMenu menu)
				|| menu.containerId != edit.window() || !menu.stillValid(player)
				|| !menu.tile.getBlockPos().equals(edit.pos())
				|| !(menu.tile instanceof NativeWallEntity wall)
				|| !(wall.getBlockState().getBlock() instanceof NativeCornerWallBlock corner)
				|| !corner.sloped()) return false;
		BlockState state = wall.getBlockState();
		// The new block state is built from the current corner metadata with the edit's inverted
		// and far flags applied, then passed to the wall together with the edited size.
		return wall.configureCornerWall(edit.size(), corner.stateFor(DiagonalCornerRules.edited(
				corner.metadata(state), edit.inverted(), edit.far())));
	}

	public static void register(RegisterPayloadHandlersEvent event) {
		// Only wall payloads are registered here; cornerWall is called with a
		// CornerGlassGeometryPayload and is not registered by this method.
		event.registrar("1").playToServer(TYPE, CODEC, (packet, context) -> context.enqueueWork(() -> {
			if (context.player() instanceof ServerPlayer player) apply(player, packet);
		}));
	}
}
