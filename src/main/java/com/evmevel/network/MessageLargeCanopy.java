/*
 * Client-to-server message carrying large canopy settings for a block position, sent as an NBT
 * compound. fromBytes rebuilds the settings and records in valid whether every value is in range,
 * catching any decoding failure instead of throwing. On the world thread, the handler applies them
 * through LargeCanopyOwnership only for a player who may configure and whose open canopy container
 * is at the same position. It then answers with a MessageCanopySettingsResult.
 */
package com.evmevel.network;

import com.evmevel.canopy.LargeCanopyOwnership;
import com.evmevel.canopy.LargeCanopySettings;
import com.evmevel.container.ContainerLargeCanopy;
import com.evmevel.items.ConfigurationAccess;
import com.evmevel.render.TextureLayoutMode;
import com.evmevel.tiles.GlassTextures;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.common.network.ByteBufUtils;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

public final class MessageLargeCanopy implements IMessage {
	private BlockPos pos;
	private LargeCanopySettings settings;
	private boolean valid;
	public MessageLargeCanopy() {}
	public MessageLargeCanopy(BlockPos p, int d, int s, int c, int t) {
		pos=p; settings=new LargeCanopySettings(); settings.depth=d;
		settings.scale=s; settings.shade=c; settings.tint=t; valid=true;
	}
	public MessageLargeCanopy(BlockPos p, LargeCanopySettings control)
	{pos=p; NBTTagCompound wire=new NBTTagCompound();
		control.write(wire); settings=new LargeCanopySettings(); settings.read(wire);
		valid=true;}
	@Override public void toBytes(ByteBuf b) { b.writeLong(pos.func_177986_g());
		NBTTagCompound wire=new NBTTagCompound(); settings.write(wire);
		ByteBufUtils.writeTag(b,wire);}
	@Override public void fromBytes(ByteBuf b) { try { pos=BlockPos.func_177969_a(b.readLong());
		NBTTagCompound wire=ByteBufUtils.readTag(b); settings=new LargeCanopySettings();
		settings.read(wire);
		// Range checks read the raw tag values. Texture layout and side material are checked only
		// when stored as int tags (type 3), and side shade, tint and layout only alongside a side
		// material.
		valid=wire!=null&&(!wire.func_150297_b("CanopyTextureLayout",3)||
			TextureLayoutMode.valid(wire.func_74762_e("CanopyTextureLayout")))&&
			LargeCanopySettings.valid(wire.func_74762_e("CanopyDepth"),wire.func_74762_e("CanopyScale"),
				wire.func_74762_e("CanopyShade"),wire.func_74762_e("CanopyTint"))&&
			LargeCanopySettings.validMaterial(settings.material)&&
			(!wire.func_150297_b("CanopySideMaterial",3)||LargeCanopySettings.validMaterial(wire.func_74762_e("CanopySideMaterial"))&&
				validSide(wire));
	} catch(Exception ignored) { valid=false; } }
	/**
	 * Side shade, side tint and side texture layout must all be valid together.
	 */
	private static boolean validSide(NBTTagCompound n){return GlassTextures.valid(n.func_74762_e("CanopySideShade"))
		&&GlassTextures.validTint(n.func_74762_e("CanopySideTint"))
		&&TextureLayoutMode.valid(n.func_74762_e("CanopySideTextureLayout"));}
	public static final class Handler implements IMessageHandler<MessageLargeCanopy,IMessage> {
		@Override public IMessage onMessage(MessageLargeCanopy m, MessageContext c) {
			EntityPlayerMP p=c.getServerHandler().field_147369_b;
			p.func_71121_q().func_152344_a(() -> {
				if(!m.valid||!(p.field_71070_bA instanceof ContainerLargeCanopy)||
				   !ConfigurationAccess.canConfigure(p)) return;
				ContainerLargeCanopy g=(ContainerLargeCanopy)p.field_71070_bA;
				if(!g.func_75145_c(p)||!g.tile.func_174877_v().equals(m.pos)) return;
			// The outcome is reported to the player whether or not apply succeeded.
			boolean ok=LargeCanopyOwnership.apply(g.tile,p,m.settings);
			PacketHandler.INSTANCE.sendTo(new MessageCanopySettingsResult(g.tile,
				m.settings,ok),p);
			// On failure the tile is resynced after the negative result is sent.
			if(!ok) g.tile.sync();
			});
			return null;
		}
	}
}
