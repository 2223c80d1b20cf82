/*
 * Carries landing gear settings to the server: mode, channel list, length in pixels and size. The
 * channel list travels after the fixed fields. Decoding marks the message invalid when the list
 * cannot be read or bytes remain. The handler applies the settings through configure only to a
 * root gear whose ContainerRedstoneChannel dialog is open. Mode -1 keeps the current mode and
 * channels, and size -1 keeps the current size.
 */
package com.evmevel.network;

import com.evmevel.container.ContainerRedstoneChannel;
import com.evmevel.items.ConfigurationAccess;
import com.evmevel.redstone.ChannelData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.TileEntityLandingGear;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/**
 * Landing gear dialog settings. Mode -1 keeps the gear's mode and channels; size -1 (the
 * length-only form sent while the slider moves) keeps its size as well.
 */
public class MessageLandingGear implements IMessage {
    private BlockPos pos;
    /**
     * These defaults make the pixels-only constructor send mode -1 and size -1, so a length change
     * keeps everything else.
     */
    private int mode = -1, channel, pixels, size = -1;
    private ChannelList channels;
    private boolean invalid;

    public MessageLandingGear() {
    }

    public MessageLandingGear(BlockPos pos, int pixels) {
        this.pos = pos;
        this.pixels = pixels;
    }

    public MessageLandingGear(BlockPos pos, int mode, int channel, int pixels, int size) {
        this.pos = pos;
        this.mode = mode;
        this.channel = channel;
        this.pixels = pixels;
        this.size = size;
    }

    public MessageLandingGear withChannels(ChannelList channels) {
        if (channels == null) throw new IllegalArgumentException("Invalid channel list");
        this.channels = channels;
        // channel follows the list's first entry, so the int field written on the wire matches the
        // list.
        this.channel = channels.first();
        return this;
    }

    /** The channel set, or null when the decoded message was malformed. */
    public ChannelList getRedstoneChannels() {
        if (invalid) return null;
        // Without a list, the single channel is used, raised to at least 0. For example, a channel
        // of -5 gives a list of channel 0.
        return channels != null ? channels : ChannelList.of(Math.max(0, channel));
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        pos = BlockPos.func_177969_a(buf.readLong());
        // Mode and size are read as signed bytes so that -1 survives the trip. Pixels are
        // unsigned, 0..255.
        mode = buf.readByte();
        channel = buf.readInt();
        pixels = buf.readUnsignedByte();
        size = buf.readByte();
        channels = ChannelData.readField(buf, channel);
        // The message is invalid when the list cannot be read or any byte is left after it.
        invalid = channels == null || buf.isReadable();
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeLong(pos.func_177986_g());
        buf.writeByte(mode);
        buf.writeInt(channel);
        buf.writeByte(pixels);
        buf.writeByte(size);
        // The encoder writes the same fallback list that getRedstoneChannels would build, so both
        // sides agree when no list was set.
        ChannelData.write(buf, channels != null ? channels : ChannelList.of(Math.max(0, channel)));
    }

    public static class Handler implements IMessageHandler<MessageLandingGear, IMessage> {
        @Override
        public IMessage onMessage(MessageLandingGear message, MessageContext ctx) {
            EntityPlayerMP player = ctx.getServerHandler().field_147369_b;
            player.func_71121_q().func_152344_a(() -> apply(player, message));
            return null;
        }

        static boolean apply(EntityPlayerMP player, MessageLandingGear message) {
            // A mode or size below -1, a negative channel or a null position is refused before the
            // world is touched.
            if (message.pos == null || message.mode < -1 || message.size < -1 || message.channel < 0) return false;
            ChannelList channels = message.getRedstoneChannels();
            if (channels == null || !ConfigurationAccess.canEditDialog(player, player.field_70170_p, message.pos)) return false;
            TileEntity raw = player.field_70170_p.func_175625_s(message.pos);
            // Only the root gear accepts settings. Other parts of the same gear are refused.
            if (!(raw instanceof TileEntityLandingGear) || !((TileEntityLandingGear) raw).isRoot()) return false;
            // The open dialog must be this gear's, so a position alone reaches no other gear.
            if (!(player.field_71070_bA instanceof ContainerRedstoneChannel)
                    || ((ContainerRedstoneChannel) player.field_71070_bA).member != raw
                    || !player.field_71070_bA.func_75145_c(player)) return false;
            TileEntityLandingGear gear = (TileEntityLandingGear) raw;
            // A pixels-only message with mode -1, size -1 and pixels 12 sets the length to 12 and
            // keeps the mode, channels and size. Pixels are always applied, and configure's result
            // is returned.
            boolean keep = message.mode == -1;
            return gear.configure(keep ? gear.getMode() : message.mode, keep ? gear.getRedstoneChannels() : channels,
                    message.pixels, message.size == -1 ? gear.getSize() : message.size);
        }
    }
}
