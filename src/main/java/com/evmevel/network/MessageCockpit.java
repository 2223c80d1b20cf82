/*
 * Carries a cockpit operation from a client to the server: a window id, an operation code and an
 * NBT compound of values. On the server the open ContainerCockpit receives the update only when
 * the window id matches and values is present. An IllegalArgumentException from the update is
 * caught and its message sent back to the player through VehicleNetwork.error.
 */
package com.evmevel.network;

import com.evmevel.container.ContainerCockpit;
import com.evmevel.vehicle.VehicleNetwork;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.fml.common.network.ByteBufUtils;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

public final class MessageCockpit implements IMessage {
	private int window, operation;
	private NBTTagCompound values;

	public MessageCockpit() {}
	public MessageCockpit(int window, int operation, NBTTagCompound values) {
		this.window = window;
		this.operation = operation;
		this.values = values;
	}

	@Override public void fromBytes(ByteBuf b) {
		window = b.readInt();
		// The operation is one unsigned byte, so a decoded code is always between 0 and 255.
		operation = b.readUnsignedByte();
		values = ByteBufUtils.readTag(b);
	}

	@Override public void toBytes(ByteBuf b) {
		b.writeInt(window);
		b.writeByte(operation);
		ByteBufUtils.writeTag(b, values);
	}

	public static final class Handler implements IMessageHandler<MessageCockpit, IMessage> {
		@Override public IMessage onMessage(MessageCockpit msg, MessageContext context) {
			EntityPlayerMP player = context.getServerHandler().field_147369_b;
			player.func_71121_q().func_152344_a(() -> {
				// The window id is compared before the type check; both must hold, and a missing
				// values tag also drops the message without a reply.
				if (msg.values == null || player.field_71070_bA.field_75152_c != msg.window || !(player.field_71070_bA instanceof ContainerCockpit))
					return;
				try { ((ContainerCockpit) player.field_71070_bA).update(player, msg.operation, msg.values); }
				catch (IllegalArgumentException denied) { VehicleNetwork.error(player, denied.getMessage()); }
			});
			return null;
		}
	}
}
