/*
 * Carries a chair configuration of style, height and an optional angle from a player's open chair
 * screen to the server. On the wire it is a block position long, two ints and an optional single
 * angle byte; an angle of -1 means that byte is absent. The handler passes a lambda to the
 * player's world that checks the values, the open ContainerProgrammableChair and the block at the
 * position before writing to the tile entity.
 */
package com.evmevel.network;

import com.evmevel.blocks.ModBlocks;
import com.evmevel.container.ContainerProgrammableChair;
import com.evmevel.items.ConfigurationAccess;
import com.evmevel.tiles.TileEntityProgrammableChair;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

public final class MessageProgrammableChair implements IMessage {
	private BlockPos pos;
	/**
	 * angle defaults to -1, so messages built without an angle write no extension byte.
	 */
	private int style, height, angle = -1;

	public MessageProgrammableChair() {
		super();
	}

	public MessageProgrammableChair(BlockPos pos, int style, int height) {
		this.pos = pos;
		this.style = style;
		this.height = height;
	}

	public MessageProgrammableChair(BlockPos pos, int style, int height, int angle) {
		this(pos, style, height);
		this.angle = angle;
	}

	@Override
	public void fromBytes(ByteBuf buf) {
		pos = BlockPos.func_177969_a(buf.readLong());
		style = buf.readInt();
		height = buf.readInt();
		// After the 16 fixed bytes, only zero or one byte may remain; anything else throws.
		if (buf.readableBytes() != 0
				&& buf.readableBytes() != 1) throw new IllegalArgumentException("Invalid chair angle extension");
		angle = buf.isReadable() ? buf.readUnsignedByte() : -1;
	}

	@Override
	public void toBytes(ByteBuf buf) {
		buf.writeLong(pos.func_177986_g());
		buf.writeInt(style);
		buf.writeInt(height);
		if (angle >= 0) buf.writeByte(angle);
	}

	public static final class Handler implements IMessageHandler<MessageProgrammableChair, IMessage> {
		@Override
		public IMessage onMessage(MessageProgrammableChair msg, MessageContext context) {
			EntityPlayerMP player = context.getServerHandler().field_147369_b;
			player.func_71121_q().func_152344_a(() -> {
				// Accepted ranges are style 0 to 4, height 0 to 2 and angle -1 to 7, and
				// ConfigurationAccess must also allow the player.
				if (msg.pos == null || msg.style < 0 || msg.style >= 5
						|| msg.height < 0
						|| msg.height > 2
						|| msg.angle < -1
						|| msg.angle > 7
						|| !player.field_70170_p.func_175667_e(msg.pos)
						|| !(player.field_71070_bA instanceof ContainerProgrammableChair)
						|| !ConfigurationAccess
								.canConfigure(player)) return;
				ContainerProgrammableChair container = (ContainerProgrammableChair) player.field_71070_bA;
				TileEntity raw = player.field_70170_p.func_175625_s(msg.pos);
				// The tile at the position must be the same object the open container holds, so a
				// message cannot reach a chair other than the one the screen was opened for.
				if (raw != container.tile
						|| !(raw instanceof TileEntityProgrammableChair)
						|| !container.func_75145_c(player)
						|| player.field_70170_p.func_180495_p(msg.pos)
								.func_177230_c() != ModBlocks.PROGRAMMABLE_CHAIR) return;
				((TileEntityProgrammableChair) raw).setStyle(msg.style);
				((TileEntityProgrammableChair) raw).setHeight(msg.height);
				// Style and height are always written, while angle is only written when the
				// message carried one.
				if (msg.angle >= 0) ((TileEntityProgrammableChair) raw).setAngle(msg.angle);
			});
			return null;
		}
	}
}
