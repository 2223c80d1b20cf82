/*
 * Client-to-server request that sets a programmable glass block's vehicle display choice or, with
 * choice -5, its navigation channel list. The handler runs on the player's world thread. It
 * applies the change only when the choice is already in range, the player may configure and edit
 * at that position, and the player's open container wraps that very tile. Two tile kinds are
 * accepted: programmable glass that isn't corner glass, and animated screen selectors on diagonal
 * glass.
 */
package com.evmevel.network;

import com.evmevel.blocks.BlockProgrammableCornerGlass;
import com.evmevel.blocks.BlockProgrammableDiagonalGlass;
import com.evmevel.container.ContainerAnimatedScreenSelector;
import com.evmevel.container.ContainerProgrammableGlass;
import com.evmevel.items.ConfigurationAccess;
import com.evmevel.redstone.ChannelData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.screen.GlassVehicleDisplay;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityProgrammableGlass;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

public final class MessageGlassVehicleDisplay implements IMessage {
	private BlockPos pos; private int choice; private ChannelList channels;
	public MessageGlassVehicleDisplay() {}
	public MessageGlassVehicleDisplay(BlockPos pos,int choice) { this.pos=pos; this.choice=choice; }
	/**
	 * Fixes the choice at -5, the only choice fromBytes accepts alongside a channel list.
	 */
	public MessageGlassVehicleDisplay(BlockPos pos,ChannelList channels) {
		this(pos,-5); this.channels=channels;
	}
	@Override public void fromBytes(ByteBuf b) {
		// Needs the 8-byte position and 4-byte choice; any further bytes must form a channel list.
		if(b.readableBytes()<12) throw new IllegalArgumentException("Incomplete glass display settings");
		pos=BlockPos.func_177969_a(b.readLong()); choice=b.readInt(); if(b.isReadable()) {
			channels=ChannelData.read(b,-1);
			// Rejects a null list from ChannelData.read as well as channels sent with any choice
			// other than -5.
			if(choice!=-5||channels==null)
				throw new IllegalArgumentException("Invalid glass Navigation channels");
		}
	}
	@Override public void toBytes(ByteBuf b) {
		b.writeLong(pos.func_177986_g()); b.writeInt(choice); if(channels!=null) ChannelData.write(b,channels);
	}
	public static final class Handler implements IMessageHandler<MessageGlassVehicleDisplay,IMessage> {
		@Override public IMessage onMessage(MessageGlassVehicleDisplay m,MessageContext c) {
			EntityPlayerMP p=c.getServerHandler().field_147369_b;
			// The checks and tile changes are queued onto the world's thread rather than run in
			// the network handler.
			p.func_71121_q().func_152344_a(()->{
				// clamp(choice)!=choice rejects an out-of-range choice instead of clamping it.
				if(m.pos==null||GlassVehicleDisplay.clamp(m.choice)!=m.choice||
				   !ConfigurationAccess.canConfigure(p)||
				   !ConfigurationAccess.canEditDialog(p,p.field_70170_p,m.pos)) return;
				TileEntity te=p.field_70170_p.func_175625_s(m.pos);
				if(te instanceof TileEntityProgrammableGlass&&p.field_71070_bA instanceof ContainerProgrammableGlass) {
					ContainerProgrammableGlass g=(ContainerProgrammableGlass)p.field_71070_bA;
					if(g.tile!=te||!g.func_75145_c(p)||p.field_70170_p.func_180495_p(m.pos).func_177230_c() instanceof
					   BlockProgrammableCornerGlass) return;
					TileEntityProgrammableGlass glass=(TileEntityProgrammableGlass)te;
					// A plain choice replaces the display. A channel list is stored only while the
					// tile's display is already -5, so channels take effect only after a -5
					// choice.
					if(m.channels==null) glass.setVehicleDisplay(m.choice);
					else if(glass.getVehicleDisplay()==-5)
						glass.setNavigationChannels(m.channels);
				}
				else if(te instanceof TileEntityAnimatedScreenSelector&&
				        p.field_71070_bA instanceof ContainerAnimatedScreenSelector&&
				        te.func_145838_q() instanceof BlockProgrammableDiagonalGlass) {
					ContainerAnimatedScreenSelector g=(ContainerAnimatedScreenSelector)p.field_71070_bA;
					// The container must wrap this exact tile and still accept the player.
					if(g.getTileEntity()!=te||!g.func_75145_c(p)) return;
					TileEntityAnimatedScreenSelector glass=(TileEntityAnimatedScreenSelector)te;
					if(m.channels==null) glass.setGlassVehicleDisplay(m.choice);
					else if(glass.getGlassVehicleDisplay()==-5)
						glass.setRedstoneChannels(m.channels);
				}
			});
			return null;
		}
	}
}
