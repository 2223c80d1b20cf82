/*
 * Base for messages carrying a window id, a screen's display settings, a mask, a behavior and a
 * channel list. readHeader and writeHeader handle the same fields in the same order, so a subclass
 * has to call them at matching points in fromBytes and toBytes. settings() rebuilds a
 * NavigationScreenSettings from the decoded fields. withContainer passes the player's open
 * ContainerTokenSlot to an action only after the window id and the decoded values pass range
 * checks.
 */
package com.evmevel.network;

import com.evmevel.container.ContainerTokenSlot;
import com.evmevel.navigation.NavigationScreenSettings;
import com.evmevel.redstone.ChannelList;

import io.netty.buffer.ByteBuf;

import java.util.function.Consumer;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

abstract class DisplaySettingsMessage implements IMessage {
	/**
	 * speed, mask and behavior each travel as one byte and are read back unsigned (0 to 255);
	 * window and texture travel as full ints.
	 */
	protected int window, texture, speed, mask, behavior;
	protected boolean animated, redstone, security;
	protected ChannelList channels;

	protected DisplaySettingsMessage() {}

	protected DisplaySettingsMessage(int window, NavigationScreenSettings settings, int mask, int behavior, ChannelList channels) {
		this.window = window;
		texture = settings.texture;
		speed = settings.speed;
		animated = settings.animated;
		redstone = settings.redstone;
		security = settings.security;
		this.mask = mask;
		this.behavior = behavior;
		this.channels = channels;
	}

	/**
	 * suffix is the number of bytes the caller still expects after the channel ints, so a short
	 * buffer is rejected before any channel is read.
	 */
	protected final void readHeader(ByteBuf b, int suffix) {
		window = b.readInt();
		texture = b.readInt();
		speed = b.readUnsignedByte();
		animated = b.readBoolean();
		redstone = b.readBoolean();
		security = b.readBoolean();
		mask = b.readUnsignedByte();
		behavior = b.readUnsignedByte();
		int count = b.readUnsignedByte();
		// Example: count 3 with suffix 4 needs at least 3 * 4 + 4 = 16 readable bytes; a count of
		// 65 fails at once.
		if (count > 64 || b.readableBytes() < count * 4 + suffix) throw new IllegalArgumentException("Invalid display channels");
		int[] values = new int[count];
		for (int i = 0; i < count; i++) values[i] = b.readInt();
		channels = ChannelList.of(values);
	}

	protected final void writeHeader(ByteBuf b) {
		b.writeInt(window);
		b.writeInt(texture);
		b.writeByte(speed);
		b.writeBoolean(animated);
		b.writeBoolean(redstone);
		b.writeBoolean(security);
		b.writeByte(mask);
		b.writeByte(behavior);
		// The count goes out as one byte, and readHeader rejects any count above 64.
		b.writeByte(channels.size());
		for (int value : channels.toArray()) b.writeInt(value);
	}

	protected final NavigationScreenSettings settings() {
		return new NavigationScreenSettings(texture, animated, speed, redstone, security);
	}

	protected final void withContainer(MessageContext context, Consumer<ContainerTokenSlot> action) {
		EntityPlayerMP player = context.getServerHandler().field_147369_b;
		// The lambda reads this message's fields, so the checks and the action see the values
		// decoded by readHeader; with mask, 4 passes, 6 fails on two bits, and 1 fails for being
		// below 2.
		player.func_71121_q().func_152344_a(() -> {
			// mask must be 0, 127, or a single bit from 2 to 64
			if (!(player.field_71070_bA instanceof ContainerTokenSlot) || player.field_71070_bA.field_75152_c != window
					|| channels == null || speed > 2 || behavior > 3 || !NavigationScreenSettings.validTexture(texture)
					|| (mask != 0 && mask != 127 && (mask < 2 || mask > 64 || Integer.bitCount(mask) != 1))) return;
			ContainerTokenSlot container = (ContainerTokenSlot) player.field_71070_bA;
			// Even after every field passes, the action runs only when
			// container.func_75145_c(player) returns true.
			if (container.func_75145_c(player)) action.accept(container);
		});
	}
}
