/*
 * Carries a Canopy settings edit for a block position, together with window and request numbers,
 * in a fixed byte layout. encode writes the position, eleven ints, a flags byte, a layout byte and
 * a channel count, then the channels and an optional side finish. decode checks the total length,
 * the header and the channel order before building anything. The record constructor then runs
 * valid() on the result, so out-of-range values are rejected there. encode and decode must keep
 * the same field order.
 */
package com.evmevel.neoforge.canopy;

import com.evmevel.persistence.CanopySettingsData;
import com.evmevel.redstone.ChannelList;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;

/** Edit request carrying a complete set of Canopy settings. */
public record NativeCanopyEdit(BlockPos pos, int window, int request, NativeCanopySettings settings) {
	/**
	 * Flag bit 32 marks a side finish. Its payload is one int plus three bytes, which is 7 bytes.
	 */
	private static final int SIDE_FINISH = 32, SIDE_BYTES = 7;
	/**
	 * BASE_BYTES is an 8-byte block position, plus eleven ints (44), plus three bytes: 55.
	 * MAX_BYTES adds 64 channels (256) and a side finish (7): 318.
	 */
	public static final int BASE_BYTES = 55, MAX_BYTES = 318;

	public NativeCanopyEdit {
		Objects.requireNonNull(pos);
		Objects.requireNonNull(settings);
		pos = pos.immutable();
		// Negative window or request values are rejected along with invalid settings.
		if (window < 0 || request < 0 || !valid(settings.data())) {
			throw new IllegalArgumentException("Invalid Canopy edit");
		}
	}

	public static boolean valid(CanopySettingsData data) {
		return data.valid() && data.mount >= 0 && data.mount <= 3 && data.motion >= 0 && data.motion <= 1
			&& data.hinge >= 0 && data.hinge <= 3 && data.angle >= 0 && data.angle <= 3
			&& data.textureLayout() >= 0 && data.textureLayout() <= 2
			&& NativeCanopySettings.validMaterial(data.material)
			&& (data.side == null || NativeCanopySettings.validMaterial(data.side.material))
			&& data.channels.size() <= 64;
	}

	public void encode(RegistryFriendlyByteBuf buf) {
		buf.writeBlockPos(pos);
		buf.writeInt(window);
		buf.writeInt(request);
		CanopySettingsData d = settings.data();
		buf.writeInt(d.depth);
		buf.writeInt(d.scale);
		buf.writeInt(d.shade);
		buf.writeInt(d.tint);
		buf.writeInt(d.mount);
		buf.writeInt(d.motion);
		buf.writeInt(d.hinge);
		buf.writeInt(d.angle);
		buf.writeInt(d.material);
		// Bits 1 through 16 hold the boolean settings and bit 32 marks a side finish, so valid
		// flags never exceed 63.
		buf.writeByte((d.openable ? 1 : 0) | (d.redstone ? 2 : 0)
			| (d.slideForward ? 4 : 0) | (d.tileMaterial ? 8 : 0)
			| (d.activateOnPower ? 16 : 0) | (d.side != null ? SIDE_FINISH : 0));
		buf.writeByte(d.textureLayout());
		// valid() caps channels at 64, so the count fits in one byte.
		buf.writeByte(d.channels.size());
		for (int i = 0; i < d.channels.size(); i++) buf.writeInt(d.channels.get(i));
		if (d.side != null) {
			buf.writeInt(d.side.material);
			buf.writeByte(d.side.shade);
			buf.writeByte(d.side.tint);
			buf.writeByte(d.side.layout);
		}
	}

	public static NativeCanopyEdit decode(RegistryFriendlyByteBuf buf) {
		// The size is bounded before any field is read.
		if (buf.readableBytes() < BASE_BYTES || buf.readableBytes() > MAX_BYTES) {
			throw new IllegalArgumentException("Canopy edit length");
		}
		BlockPos pos = buf.readBlockPos();
		int window = buf.readInt();
		int request = buf.readInt();
		int depth = buf.readInt();
		int scale = buf.readInt();
		int shade = buf.readInt();
		int tint = buf.readInt();
		int mount = buf.readInt();
		int motion = buf.readInt();
		int hinge = buf.readInt();
		int angle = buf.readInt();
		int material = buf.readInt();
		int flags = buf.readUnsignedByte();
		int layout = buf.readUnsignedByte();
		int count = buf.readUnsignedByte();
		boolean hasSide = (flags & SIDE_FINISH) != 0;
		// The remaining bytes must match exactly; for example, three channels with a side finish
		// need 12 + 7 = 19.
		if (flags > 63 || layout > 2 || count > 64
			|| buf.readableBytes() != 4 * count + (hasSide ? SIDE_BYTES : 0)) {
			throw new IllegalArgumentException("Canopy edit header");
		}
		// Channels must be positive and strictly ascending.
		int previous = 0;
		for (int i = 0; i < count; i++) {
			// getInt at an absolute index reads ahead without moving the reader, so bad input is
			// rejected before it is consumed. Because previous starts at 0, the first channel must
			// be at least 1; 5,9 passes and 5,5 fails.
			int value = buf.getInt(buf.readerIndex() + 4 * i);
			if (value <= previous) throw new IllegalArgumentException("Canopy channels");
			previous = value;
		}
		int[] channels = new int[count];
		for (int i = 0; i < count; i++) channels[i] = buf.readInt();
		CanopySettingsData.SideFinish side = hasSide ? new CanopySettingsData.SideFinish(
			buf.readInt(), buf.readUnsignedByte(), buf.readUnsignedByte(), buf.readUnsignedByte()) : null;
		// The constructor re-runs valid(), so out-of-range values such as a mount of 4 throw here.
		return new NativeCanopyEdit(pos, window, request, new NativeCanopySettings(new CanopySettingsData(
			depth, scale, shade, tint, mount, motion, hinge, angle, material,
			(flags & 1) != 0, (flags & 2) != 0, (flags & 4) != 0,
			(flags & 8) != 0, (flags & 16) != 0, layout, ChannelList.of(channels), side)));
	}
}
