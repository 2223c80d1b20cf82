/*
 * Sends a block position, an enabled flag and six face texture choices from a client to the
 * server, which stores them on the targeted tile. On the wire the position is a long, then the
 * flag, then six ints. The handler applies the change only when the player passes
 * ConfigurationAccess.canConfigure, has a ContainerAnimatedScreenSelector open, the block at the
 * position is one of four programmable blocks, every choice is valid, and the tile at the position
 * is the container's own.
 */
package com.evmevel.network;

import com.evmevel.blocks.ModBlocks;
import com.evmevel.container.ContainerAnimatedScreenSelector;
import com.evmevel.items.ConfigurationAccess;
import com.evmevel.tiles.FaceTextures;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;

import io.netty.buffer.ByteBuf;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

public final class MessageFaceTextures implements IMessage {
	private BlockPos pos;
	private boolean enabled;
	/**
	 * fromBytes fills exactly six entries, while toBytes writes every entry, so an array from
	 * value.choices() must hold six ints for the reader to stay aligned.
	 */
	private int[] choices = new int[6];

	public MessageFaceTextures() {}
	public MessageFaceTextures(BlockPos pos, FaceTextures value) { this.pos = pos; enabled = value.enabled; choices = value.choices(); }

	@Override
	public void fromBytes(ByteBuf buf) {
		pos = BlockPos.func_177969_a(buf.readLong()); enabled = buf.readBoolean();
		for (int i = 0; i < 6; i++) choices[i] = buf.readInt();
	}

	@Override
	public void toBytes(ByteBuf buf) {
		buf.writeLong(pos.func_177986_g());
		buf.writeBoolean(enabled);
		for (int choice : choices) buf.writeInt(choice);
	}

	public static final class Handler implements IMessageHandler<MessageFaceTextures, IMessage> {
		@Override
		public IMessage onMessage(MessageFaceTextures msg, MessageContext context) {
			EntityPlayerMP player = context.getServerHandler().field_147369_b;
			player.func_71121_q().func_152344_a(() -> {
				if (msg.pos == null || !player.field_70170_p.func_175667_e(msg.pos) || !ConfigurationAccess.canConfigure(player)
						|| !(player.field_71070_bA instanceof ContainerAnimatedScreenSelector)) return;
				Block block = player.field_70170_p.func_180495_p(msg.pos).func_177230_c();
				if (block != ModBlocks.PROGRAMMABLE_STORAGE && block != ModBlocks.PROGRAMMABLE_BLOCK
						&& block != ModBlocks.PROGRAMMABLE_SLAB && block != ModBlocks.PROGRAMMABLE_STAIRS) return;
				// A choice of -1 passes without validChoice; -2 or lower fails, and 5 passes only
				// if ScreenHousingTextures.validChoice(5) is true; one bad entry rejects the whole
				// message.
				for (int choice : msg.choices) if (choice < -1 || choice != -1 && !ScreenHousingTextures.validChoice(choice)) return;
				ContainerAnimatedScreenSelector container = (ContainerAnimatedScreenSelector) player.field_71070_bA;
				TileEntity tile = player.field_70170_p.func_175625_s(msg.pos);
				// Comparing with container.getTileEntity() by identity ties the change to the tile
				// whose screen the player has open, not just any tile at that position.
				if (tile == container.getTileEntity() && container.func_75145_c(player))
					((TileEntityAnimatedScreenSelector) tile).setFaceTextures(new FaceTextures(msg.enabled, msg.choices));
			});
			return null;
		}
	}
}
