/*
 * Sends the design a player picks in an open Synthesis Tower window to the server. The wire form
 * is exactly 13 bytes: window int, position long and one design byte, and fromBytes throws on any
 * other length. The Handler queues apply on the server thread, which checks the open container and
 * the design before calling selectDesign.
 */
package com.evmevel.network;

import com.evmevel.container.ContainerSynthesisTower;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

public final class MessageSynthesisTower implements IMessage {
	private int window;
	private int design;
	private BlockPos pos;

	public MessageSynthesisTower() {
	}

	public MessageSynthesisTower(int window, BlockPos pos, int design) {
		this.window = window;
		this.pos = pos;
		this.design = design;
	}

	@Override
	public void toBytes(ByteBuf buf) {
		buf.writeInt(window);
		buf.writeLong(pos.func_177986_g());
		// Only the low byte of design is sent; fromBytes reads it back as 0 to 255.
		buf.writeByte(design);
	}

	@Override
	public void fromBytes(ByteBuf buf) {
		if (buf.readableBytes() != 13) {
			throw new IllegalArgumentException("Malformed Synthesis selection");
		}
		window = buf.readInt();
		pos = BlockPos.func_177969_a(buf.readLong());
		design = buf.readUnsignedByte();
	}

	/** Applies the selection only on the server thread while the addressed container is still open. */
	public static boolean apply(EntityPlayerMP player, MessageSynthesisTower message) {
		// Design values outside 0 to 127 are refused before the container is touched.
		if (!player.func_71121_q().func_152345_ab() || message.pos == null || message.design < 0 || message.design > 127
				|| !(player.field_71070_bA instanceof ContainerSynthesisTower)) {
			return false;
		}
		ContainerSynthesisTower container = (ContainerSynthesisTower) player.field_71070_bA;
		if (container.field_75152_c != message.window
				|| !container.tile.func_174877_v().equals(message.pos)
				|| !container.func_75145_c(player)) {
			return false;
		}
		// The design is selected only when its recipe is among the builder's recipes and that
		// recipe's index maps back to the same number; for example design 5 must resolve to a
		// recipe whose index is 5.
		if (container.tile.builderRecipes().contains(container.tile.builderRecipe(message.design))
				&& message.design == container.tile.builderRecipeIndex(container.tile.builderRecipe(message.design))) {
			container.tile.selectDesign(message.design);
			return true;
		}
		return false;
	}

	public static final class Handler implements IMessageHandler<MessageSynthesisTower, IMessage> {
		@Override
		public IMessage onMessage(MessageSynthesisTower message, MessageContext ctx) {
			EntityPlayerMP player = ctx.getServerHandler().field_147369_b;
			// The boolean from apply is ignored, and no reply packet is sent.
			player.func_71121_q().func_152344_a(() -> apply(player, message));
			return null;
		}
	}
}
