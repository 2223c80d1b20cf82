/*
 * Carries a texture layout choice for one block position from the client to the server. It encodes
 * the position as a long, then a tile-sides flag, then a layout byte. The handler queues work on
 * the player's world. That work applies the layout only when the player may configure and the open
 * selector container still belongs to the tile entity at that position.
 */
package com.evmevel.network;

import com.evmevel.blocks.BlockProgrammableBlock;
import com.evmevel.blocks.BlockProgrammableWall;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.container.ContainerAnimatedScreenSelector;
import com.evmevel.items.ConfigurationAccess;
import com.evmevel.render.TextureLayoutMode;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/** Texture layout byte with legacy tile-sides boolean compatibility. */
public final class MessageProgrammableSlabSides implements IMessage {
	/**
	 * The two settings are kept together: the flag is true exactly when the layout is 1.
	 */
	private BlockPos pos; private boolean tileSides; private int layout;
	public MessageProgrammableSlabSides() {}
	/**
	 * The boolean form maps true to layout 1 and false to layout 0.
	 */
	public MessageProgrammableSlabSides(BlockPos p, boolean t){pos=p;tileSides=t;layout=t?1:0;}
	/**
	 * Only mode 1 sets the flag, so a mode of 2 sends false with layout 2.
	 */
	public MessageProgrammableSlabSides(BlockPos p, int mode){pos=p;layout=mode;tileSides=mode==1;}
	/**
	 * A sender that writes only the long and the boolean leaves no readable byte, so the layout is
	 * rebuilt from the flag. The layout byte is read unsigned, so a mode of -1 arrives as 255.
	 */
	@Override public void fromBytes(ByteBuf b){pos=BlockPos.func_177969_a(b.readLong());tileSides=b.readBoolean();layout=b.isReadable()?b.readUnsignedByte():(tileSides?1:0);} @Override public void toBytes(ByteBuf b){b.writeLong(pos.func_177986_g());b.writeBoolean(tileSides);b.writeByte(layout);}
	/**
	 * Any failed check returns silently. Full blocks, walls, the programmable slab and the
	 * programmable stairs take the main texture layout. Every other selector tile takes the
	 * surface layout. The handler returns null, so no reply is sent.
	 */
	public static final class Handler implements IMessageHandler<MessageProgrammableSlabSides,IMessage>{ @Override public IMessage onMessage(MessageProgrammableSlabSides m, MessageContext ctx){EntityPlayerMP p=ctx.getServerHandler().field_147369_b;p.func_71121_q().func_152344_a(()->{if(m.pos==null||!p.field_70170_p.func_175667_e(m.pos)||!ConfigurationAccess.canConfigure(p)||!(p.field_71070_bA instanceof ContainerAnimatedScreenSelector))return;ContainerAnimatedScreenSelector c=(ContainerAnimatedScreenSelector)p.field_71070_bA;TileEntity t=p.field_70170_p.func_175625_s(m.pos);if(t!=c.getTileEntity()||!c.func_75145_c(p)||!(t instanceof TileEntityAnimatedScreenSelector)||!TextureLayoutMode.valid(m.layout))return;if(t.func_145838_q()instanceof BlockProgrammableBlock||t.func_145838_q()instanceof BlockProgrammableWall||t.func_145838_q()==ModBlocks.PROGRAMMABLE_SLAB||t.func_145838_q()==ModBlocks.PROGRAMMABLE_STAIRS)((TileEntityAnimatedScreenSelector)t).setMainTextureLayout(m.layout);else ((TileEntityAnimatedScreenSelector)t).setSurfaceTextureLayout(m.layout);});return null;} }
}
