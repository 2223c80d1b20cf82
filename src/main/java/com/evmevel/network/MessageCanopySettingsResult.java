/*
 * Reports to the client the outcome of a canopy settings request: the block position, the key of
 * the requested settings, the canopy's current large settings and whether the request was applied.
 * On the sending side the current settings are written to NBT and read back into a new
 * LargeCanopySettings. The wire order is long position, UTF-8 key, NBT tag, then the applied flag.
 * The handler passes the message to the open GuiLargeCanopy and ignores it when another screen is
 * showing.
 */
package com.evmevel.network;

import com.evmevel.canopy.LargeCanopySettings;
import com.evmevel.client.GuiLargeCanopy;
import com.evmevel.tiles.TileEntityCanopy;

import io.netty.buffer.ByteBuf;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.common.network.ByteBufUtils;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

public final class MessageCanopySettingsResult implements IMessage {
	public BlockPos pos;
	/**
	 * These four ints mirror the matching fields of settings; both the constructor and fromBytes
	 * copy them from there.
	 */
	public int depth, scale, shade, tint;
	/**
	 * Key of the settings that were asked for, which can differ from settings when applied is
	 * false.
	 */
	public String requested;
	public boolean applied;
	public LargeCanopySettings settings;

	public MessageCanopySettingsResult() {}
	public MessageCanopySettingsResult(TileEntityCanopy tile, LargeCanopySettings next, boolean applied) {
		pos = tile.func_174877_v();
		requested = next.key();
		// Writing tile.large to a tag and reading it into a new object gives the message its own
		// LargeCanopySettings instead of a reference to the tile's.
		NBTTagCompound tag = new NBTTagCompound(); tile.large.write(tag);
		settings = new LargeCanopySettings(); settings.read(tag);
		this.applied = applied; depth = settings.depth; scale = settings.scale; shade = settings.shade; tint = settings.tint;
	}
	/**
	 * Of the object built from the four ints only its key() is kept; the settings sent still come
	 * from the tile.
	 */
	public MessageCanopySettingsResult(TileEntityCanopy tile, int d, int s, int c, int t, boolean applied) {
		this(tile, legacy(d, s, c, t), applied);
	}
	private static LargeCanopySettings legacy(int d, int s, int c, int t) {
		LargeCanopySettings settings = new LargeCanopySettings();
		settings.depth = d; settings.scale = s; settings.shade = c; settings.tint = t; return settings;
	}

	@Override public void toBytes(ByteBuf b) { b.writeLong(pos.func_177986_g()); ByteBufUtils.writeUTF8String(b, requested); NBTTagCompound tag = new NBTTagCompound(); settings.write(tag); ByteBufUtils.writeTag(b, tag); b.writeBoolean(applied); }
	@Override public void fromBytes(ByteBuf b) { pos = BlockPos.func_177969_a(b.readLong()); requested = ByteBufUtils.readUTF8String(b); settings = new LargeCanopySettings(); settings.read(ByteBufUtils.readTag(b)); depth = settings.depth; scale = settings.scale; shade = settings.shade; tint = settings.tint; applied = b.readBoolean(); }

	public static final class Handler implements IMessageHandler<MessageCanopySettingsResult, IMessage> {
		@Override public IMessage onMessage(MessageCanopySettingsResult message, MessageContext context) {
			Minecraft mc = Minecraft.func_71410_x();
			// The lambda checks the current screen when it runs, so a result that arrives after
			// the canopy screen has closed is dropped.
			mc.func_152344_a(() -> { if (mc.field_71462_r instanceof GuiLargeCanopy) ((GuiLargeCanopy) mc.field_71462_r).acknowledge(message); });
			// Returning null means no reply is sent.
			return null;
		}

	}
}
