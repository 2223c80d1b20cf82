/*
 * Sends a block position from client to server and asks GearInteractions to use the gear there for
 * the sending player. The position travels as one packed long. On the server, the use runs as a
 * task queued on the player's world, and any IllegalArgumentException it throws becomes a status
 * message for that player.
 */
package com.evmevel.network;

import com.evmevel.gear.GearInteractions;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.TextComponentString;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/** Player request to use the modular gear at a source position. */
public final class MessageModularGearUse implements IMessage {
	private BlockPos source;

	/**
	 * The network layer needs this empty constructor to build an instance before fromBytes fills
	 * in the position.
	 */
	public MessageModularGearUse() {
	}

	public MessageModularGearUse(BlockPos source) {
		this.source = source;
	}

	@Override
	public void fromBytes(ByteBuf buffer) {
		source = BlockPos.func_177969_a(buffer.readLong());
	}

	@Override
	public void toBytes(ByteBuf buffer) {
		buffer.writeLong(source.func_177986_g());
	}

	public static final class Handler implements IMessageHandler<MessageModularGearUse, IMessage> {
		@Override
		public IMessage onMessage(MessageModularGearUse message, MessageContext context) {
			EntityPlayerMP player = context.getServerHandler().field_147369_b;
			// Handlers are called off the main game thread, so the world change is queued here
			// rather than run directly.
			player.func_71121_q().func_152344_a(() -> {
				try {
					GearInteractions.use(player, message.source);
				} catch (IllegalArgumentException denied) {
					// The true flag shows the refusal text above the hotbar instead of in chat.
					player.func_146105_b(new TextComponentString(denied.getMessage()), true);
				}
			});
			return null;
		}
	}
}
