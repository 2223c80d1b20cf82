/*
 * Carries a client's settings for an open wireless-redstone container to the server: a window
 * number, a channel string, an analog flag, on and off levels and a face index. The handler checks
 * every field against the player's open ContainerWirelessRedstone before it sets channels, levels
 * and port direction on that container's tile.
 */
package com.evmevel.network;

import com.evmevel.container.ContainerWirelessRedstone;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.TransmitterSlots;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.EnumFacing;
import net.minecraftforge.fml.common.network.ByteBufUtils;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/** Client redstone transmitter/receiver configuration request. */
public final class MessageWirelessRedstone implements IMessage
{
	/**
	 * The handler compares this with the open container's field_75152_c, so a message built for a
	 * different container window is ignored.
	 */
	private int window;
	/**
	 * on and off are sent as single bytes, and writeByte keeps only the low 8 bits. So 16 arrives
	 * as 16 and is refused by the handler, while 256 arrives as 0.
	 */
	private int on;
	private int off;
	/**
	 * This is the index passed to EnumFacing.func_82600_a, and the handler accepts only 0 to 5.
	 */
	private int face;
	private boolean analog;
	private String channels;

	public MessageWirelessRedstone()
	{
		// Required IMessage constructor.
	}

	public MessageWirelessRedstone(
			int window,
			String channels,
			boolean analog,
			int on,
			int off,
			int face)
	{
		this.window = window;
		this.channels = channels;
		this.analog = analog;
		this.on = on;
		this.off = off;
		this.face = face;
	}

	@Override
	public void fromBytes(ByteBuf buf)
	{
		// The read order mirrors toBytes exactly: int, UTF-8 string, boolean, then three unsigned
		// bytes.
		window = buf.readInt();
		channels = ByteBufUtils.readUTF8String(buf);
		analog = buf.readBoolean();
		on = buf.readUnsignedByte();
		off = buf.readUnsignedByte();
		face = buf.readUnsignedByte();
	}

	@Override
	public void toBytes(ByteBuf buf)
	{
		buf.writeInt(window);
		ByteBufUtils.writeUTF8String(buf, channels);
		buf.writeBoolean(analog);
		buf.writeByte(on).writeByte(off).writeByte(face);
	}

	public static final class Handler
		implements IMessageHandler<MessageWirelessRedstone, IMessage>
	{
		@Override
		public IMessage onMessage(MessageWirelessRedstone m, MessageContext ctx)
		{
			final EntityPlayerMP player = ctx.getServerHandler().field_147369_b;
			player.func_71121_q().func_152344_a(() -> {
				// All range checks run before anything is parsed or changed. The 256-character
				// limit applies to the decoded string.
				if (!(player.field_71070_bA instanceof ContainerWirelessRedstone)
						|| player.field_71070_bA.field_75152_c != m.window || m.on > 15 || m.off > 15 || m.face > 5
						|| m.channels.length() > 256)
					return;
				ContainerWirelessRedstone container = (ContainerWirelessRedstone)player.field_71070_bA;
				ChannelList channels = ChannelList.parse(m.channels);
				// A null from ChannelList.parse stops the handler, as does a failed func_75145_c
				// check on the cast container, so nothing is changed in either case.
				if (!container.func_75145_c(player) || channels == null)
					return;
				// For a transmitter, the client's list is discarded and the channels come from
				// TransmitterSlots.channels instead. The parsed list still had to be non-null to
				// reach this point.
				container.tile.setRedstoneChannels(
						container.tile.transmitter() ? TransmitterSlots.channels(container.tile) : channels);
				// The levels and the port direction are applied only after the channels have been
				// set.
				container.tile.configure(m.analog, m.on, m.off);
				container.tile.rotatePort(EnumFacing.func_82600_a(m.face));
			});
			return null;
		}
	}
}
