/*
 * Sends a programmable stair's tread and roll from the client to the server. The handler queues
 * the change on the player's world. It applies the change only when the block is a programmable
 * stair and the open selector container owns the tile entity at that position.
 */
package com.evmevel.network;

import com.evmevel.blocks.BlockProgrammableStairs;
import com.evmevel.container.ContainerAnimatedScreenSelector;
import com.evmevel.items.ConfigurationAccess;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/** Sets the tread and roll of a programmable stair. */
public final class MessageStairGeometry implements IMessage {
	/**
	 * Both values travel as one byte each.
	 */
	private BlockPos pos; private int tread, roll;
	public MessageStairGeometry() {}
	public MessageStairGeometry(BlockPos p,int t,int r){pos=p;tread=t;roll=r;}
	/**
	 * Only the low eight bits of each value are written.
	 */
	@Override public void toBytes(ByteBuf b){b.writeLong(pos.func_177986_g());b.writeByte(tread);b.writeByte(roll);}
	/**
	 * Read unsigned, so the values range from 0 to 255, and a sent -1 arrives as 255.
	 */
	@Override public void fromBytes(ByteBuf b){pos=BlockPos.func_177969_a(b.readLong());tread=b.readUnsignedByte();roll=b.readUnsignedByte();}
	/**
	 * The block type is checked before the container's tile entity is compared with the one at
	 * that position. Any mismatch, lost configure access or failed container check drops the
	 * message without a reply.
	 */
	public static final class Handler implements IMessageHandler<MessageStairGeometry,IMessage>{@Override public IMessage onMessage(MessageStairGeometry m,MessageContext x){EntityPlayerMP p=x.getServerHandler().field_147369_b;p.func_71121_q().func_152344_a(()->{if(m.pos==null||!p.field_70170_p.func_175667_e(m.pos)||!ConfigurationAccess.canConfigure(p)||!(p.field_71070_bA instanceof ContainerAnimatedScreenSelector)||!(p.field_70170_p.func_180495_p(m.pos).func_177230_c() instanceof BlockProgrammableStairs))return;ContainerAnimatedScreenSelector c=(ContainerAnimatedScreenSelector)p.field_71070_bA;if(c.getTileEntity()==p.field_70170_p.func_175625_s(m.pos)&&c.func_75145_c(p))c.getTileEntity().setStairGeometry(m.tread,m.roll);});return null;}}
}
