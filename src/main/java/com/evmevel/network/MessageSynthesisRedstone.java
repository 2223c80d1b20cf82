/*
 * Carries a redstone mode from 0 to 2 and a channel list for the container window the player has
 * open, and applies them to a Chip Appliance or a Synthesis Tower. The wire form is window int,
 * position long, mode byte, channel-count byte, then four bytes per channel, and fromBytes throws
 * on anything shorter or inconsistent. The Handler queues apply on the server thread, which
 * rechecks the window id, position and reach of the open container before writing.
 */
package com.evmevel.network;

import com.evmevel.container.ContainerChipAppliance;
import com.evmevel.container.ContainerSynthesisTower;
import com.evmevel.items.ConfigurationAccess;
import com.evmevel.redstone.ChannelList;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/** Sets the redstone mode and channels of an open Synthesis Tower or Chip Appliance. */
public final class MessageSynthesisRedstone implements IMessage {
	/**
	 * Id of the window the client had open; apply compares it with the current container's id.
	 */
	private int window;
	private int mode;
	private BlockPos pos;
	private ChannelList channels;

	public MessageSynthesisRedstone() {
	}

	public MessageSynthesisRedstone(int window, BlockPos pos, int mode, ChannelList channels) {
		this.window = window;
		this.pos = pos;
		this.mode = mode;
		this.channels = channels;
	}

	@Override
	public void toBytes(ByteBuf buf) {
		buf.writeInt(window);
		buf.writeLong(pos.func_177986_g());
		buf.writeByte(mode);
		// The count takes one byte; fromBytes accepts at most 64.
		buf.writeByte(channels.size());
		for (int channel : channels.toArray()) {
			buf.writeInt(channel);
		}
	}

	@Override
	public void fromBytes(ByteBuf buf) {
		// 14 is the fixed head: 4 bytes of window, 8 of position, 1 of mode and 1 of count.
		if (buf.readableBytes() < 14) {
			throw new IllegalArgumentException("Truncated Synthesis Redstone settings");
		}
		window = buf.readInt();
		pos = BlockPos.func_177969_a(buf.readLong());
		mode = buf.readUnsignedByte();
		int count = buf.readUnsignedByte();
		// Example: count 3 needs exactly 12 bytes left; one byte more or fewer throws.
		if (mode > 2 || count > 64
				|| buf.readableBytes() != count * 4) {
			throw new IllegalArgumentException("Malformed Synthesis Redstone settings");
		}
		int[] values = new int[count];
		for (int i = 0; i < count; i++) {
			values[i] = buf.readInt();
		}
		channels = ChannelList.of(values);
	}

	/**
	 * Applies the request only on the server thread while the addressed container is still open.
	 */
	public static boolean apply(EntityPlayerMP player, MessageSynthesisRedstone message) {
		// Returns false without writing unless it runs on the server thread with a position,
		// channels and a mode from 0 to 2.
		if (!player.func_71121_q().func_152345_ab() || message.pos == null || message.channels == null
				|| message.mode < 0 || message.mode > 2) {
			return false;
		}
		// A Chip Appliance is checked first and also needs dialog edit rights at the position; a
		// Synthesis Tower needs only a matching window, position and reach.
		if (player.field_71070_bA instanceof ContainerChipAppliance) {
			ContainerChipAppliance container = (ContainerChipAppliance) player.field_71070_bA;
			if (container.field_75152_c != message.window
					|| !container.tile.func_174877_v().equals(message.pos)
					|| !container.func_75145_c(player)
					|| !ConfigurationAccess.canEditDialog(player, player.field_70170_p, message.pos)) {
				return false;
			}
			container.tile.configureRedstone(message.mode, message.channels);
			return true;
		}
		if (!(player.field_71070_bA instanceof ContainerSynthesisTower)) {
			return false;
		}
		ContainerSynthesisTower container = (ContainerSynthesisTower) player.field_71070_bA;
		if (container.field_75152_c != message.window
				|| !container.tile.func_174877_v().equals(message.pos)
				|| !container.func_75145_c(player)) {
			return false;
		}
		container.tile.configureSynthesisRedstone(message.mode, message.channels);
		return true;
	}

	public static final class Handler implements IMessageHandler<MessageSynthesisRedstone, IMessage> {
		@Override
		public IMessage onMessage(MessageSynthesisRedstone message, MessageContext ctx) {
			EntityPlayerMP player = ctx.getServerHandler().field_147369_b;
			// The boolean from apply is ignored, and no reply packet is sent.
			player.func_71121_q().func_152344_a(() -> apply(player, message));
			return null;
		}
	}
}
