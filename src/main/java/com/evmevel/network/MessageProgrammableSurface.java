/*
 * Carries two surface texture names and a layout number from an open surface screen to the server.
 * The window number and a single layout byte come first. Each name follows as an unsigned short
 * byte count and then its UTF-8 bytes, limited to 256 bytes. The handler passes a lambda to the
 * player's world that only acts when the open container is a ContainerSurface with the same window
 * number; it then gives the names, layout and player to the tile's configure.
 */
package com.evmevel.network;

import com.evmevel.container.ContainerSurface;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.text.TextComponentString;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

public final class MessageProgrammableSurface implements IMessage {
	private int window, layout;
	private String on, off;

	public MessageProgrammableSurface() {
	}

	public MessageProgrammableSurface(int window, String on, String off, int layout) {
		this.window = window;
		this.on = on;
		this.off = off;
		this.layout = layout;
	}

	private static String read(ByteBuf input) {
		int length = input.readUnsignedShort();
		// The length is checked against both the 256-byte limit and the bytes left, so a short
		// buffer throws before readBytes; both cases use the same message.
		if (length > 256
				|| input.readableBytes() < length) {
			throw new IllegalArgumentException("Surface texture name too long");
		}
		byte[] bytes = new byte[length];
		input.readBytes(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	private static void write(ByteBuf output, String value) {
		// The limit counts encoded bytes, not characters, so 200 two-byte characters come to 400
		// bytes and throw.
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		if (bytes.length > 256) {
			throw new IllegalArgumentException("Surface texture name too long");
		}
		output.writeShort(bytes.length);
		output.writeBytes(bytes);
	}

	@Override
	public void fromBytes(ByteBuf input) {
		window = input.readInt();
		layout = input.readUnsignedByte();
		// Only layouts 0, 1 and 2 are accepted.
		if (layout > 2) {
			throw new IllegalArgumentException("Invalid surface layout");
		}
		on = read(input);
		off = read(input);
	}

	@Override
	public void toBytes(ByteBuf output) {
		output.writeInt(window);
		output.writeByte(layout);
		write(output, on);
		write(output, off);
	}

	public static final class Handler
			implements IMessageHandler<MessageProgrammableSurface, IMessage> {
		@Override
		public IMessage onMessage(MessageProgrammableSurface message, MessageContext context) {
			EntityPlayerMP actor = context.getServerHandler().field_147369_b;
			actor.func_71121_q().func_152344_a(() -> {
				// Comparing the window number stops a message sent from a screen that has since
				// closed or changed from applying to the current container.
				if (actor.field_71070_bA.field_75152_c != message.window
						|| !(actor.field_71070_bA instanceof ContainerSurface)) return;
				ContainerSurface container = (ContainerSurface) actor.field_71070_bA;
				if (!container.func_75145_c(actor)) return;
				try {
					container.tile.configure(message.on, message.off, message.layout,
							actor);
				} catch (IllegalArgumentException denied) {
					actor.func_146105_b(new TextComponentString(denied.getMessage()),
							true);
				}
			});
			return null;
		}
	}
}
