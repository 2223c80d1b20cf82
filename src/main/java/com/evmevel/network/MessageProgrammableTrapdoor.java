/*
 * Carries a programmable trapdoor's dialog settings from the client to the server and applies them
 * there. The sender builds a message with the constructor and optional with* calls. toBytes writes
 * a fixed-order record ending in the channel list, and fromBytes reads it back in the same order,
 * marking the message invalid when it is malformed. The Handler moves onto the server thread and
 * checks ranges, the player's configuration rights and that the open trapdoor container holds the
 * addressed tile. Only then does it write the settings to that tile.
 */
package com.evmevel.network;

import com.evmevel.container.ContainerProgrammableTrapdoor;
import com.evmevel.items.ConfigurationAccess;
import com.evmevel.redstone.ChannelData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.render.TextureLayoutMode;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityProgrammableTrapdoor;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/**
 * Programmable trapdoor settings: finish, position (0..2), sliding or hinged, trigger (0..2),
 * channels, cover, texture layout and a joined group's opening.
 */
public class MessageProgrammableTrapdoor implements IMessage {
    private BlockPos pos;
    /**
     * position and trigger travel as unsigned bytes, so values outside 0..255 do not survive
     * encoding; the handler accepts only 0..2 for each.
     */
    private int texture, position, trigger, channel;
    private boolean sliding, cover;
    private ChannelList channels;
    /** Read by name in the runtime checks; -1 leaves the stored layout. */
    private int layout = -1;
    /** -1 leaves the group's opening. */
    private int opening = -1;
    /**
     * Set by fromBytes when the channel field fails to decode, bytes remain unread, or unknown
     * flag bits are set; it makes getRedstoneChannels return null, which the handler refuses.
     */
    private boolean invalid;

    /**
     * Needed so a message can be created empty and then filled by fromBytes on the receiving side.
     */
    public MessageProgrammableTrapdoor() {
    }

    public MessageProgrammableTrapdoor(BlockPos pos, int texture, int position, boolean sliding, int trigger, int channel,
                                       boolean cover) {
        this.pos = pos;
        this.texture = texture;
        this.position = position;
        this.sliding = sliding;
        this.trigger = trigger;
        this.channel = channel;
        this.cover = cover;
    }

    public MessageProgrammableTrapdoor withChannels(ChannelList channels) {
        if (channels == null) throw new IllegalArgumentException("Invalid channel list");
        this.channels = channels;
        // Keeps the single channel, which is written separately and passed to configure, equal to
        // the list's first entry.
        this.channel = channels.first();
        return this;
    }

    public MessageProgrammableTrapdoor withTextureLayout(int layout) {
        this.layout = layout;
        return this;
    }

    public MessageProgrammableTrapdoor withGroupOpening(int opening) {
        this.opening = opening;
        return this;
    }

    /** The channel set, or null when the decoded message was malformed. */
    public ChannelList getRedstoneChannels() {
        if (invalid) return null;
        // With no explicit list, a single-channel list is built from channel with negatives
        // clamped: channel -3 yields a list of channel 0.
        return channels != null ? channels : ChannelList.of(Math.max(0, channel));
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        pos = BlockPos.func_177969_a(buf.readLong());
        texture = buf.readInt();
        position = buf.readUnsignedByte();
        trigger = buf.readUnsignedByte();
        // Only bits 0 (sliding) and 1 (cover) are defined; a byte such as 5 sets bit 2 and marks
        // the message invalid below.
        int flags = buf.readUnsignedByte();
        sliding = (flags & 1) != 0;
        cover = (flags & 2) != 0;
        channel = buf.readInt();
        // Signed bytes, so the -1 "leave alone" marker survives the round trip; values above 127
        // come back negative.
        layout = buf.readByte();
        opening = buf.readByte();
        channels = ChannelData.readField(buf, channel);
        invalid = channels == null || buf.isReadable() || (flags & ~3) != 0;
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeLong(pos.func_177986_g());
        buf.writeInt(texture);
        buf.writeByte(position);
        buf.writeByte(trigger);
        buf.writeByte((sliding ? 1 : 0) | (cover ? 2 : 0));
        buf.writeInt(channel);
        buf.writeByte(layout);
        buf.writeByte(opening);
        // Same fallback as getRedstoneChannels, so the decoder always finds a list after the fixed
        // fields.
        ChannelData.write(buf, channels != null ? channels : ChannelList.of(Math.max(0, channel)));
    }

    public static class Handler implements IMessageHandler<MessageProgrammableTrapdoor, IMessage> {
        @Override
        public IMessage onMessage(MessageProgrammableTrapdoor msg, MessageContext ctx) {
            EntityPlayerMP player = ctx.getServerHandler().field_147369_b;
            // Handlers run off the main thread, so all world access is scheduled onto the server
            // thread.
            player.func_71121_q().func_152344_a(() -> {
                ChannelList channels = msg.getRedstoneChannels();
                // The ranges are checked again here because a message built with the constructor
                // never passes through fromBytes. opening is passed on without a range check.
                if (msg.pos == null || channels == null || msg.channel < 0
                        || !ScreenHousingTextures.validChoice(msg.texture) || msg.position < 0 || msg.position > 2
                        || msg.trigger < 0 || msg.trigger > 2 || msg.layout != -1 && !TextureLayoutMode.valid(msg.layout)
                        || !player.field_70170_p.func_175667_e(msg.pos) || !ConfigurationAccess.canConfigure(player)
                        || !(player.field_71070_bA instanceof ContainerProgrammableTrapdoor)) return;
                ContainerProgrammableTrapdoor container = (ContainerProgrammableTrapdoor) player.field_71070_bA;
                TileEntity raw = player.field_70170_p.func_175625_s(msg.pos);
                // Only the trapdoor whose dialog is open may change.
                if (!(raw instanceof TileEntityProgrammableTrapdoor) || container.member != raw
                        || !container.func_75145_c(player) || !((TileEntityProgrammableTrapdoor) raw).usable(player)) return;
                TileEntityProgrammableTrapdoor trapdoor = (TileEntityProgrammableTrapdoor) raw;
                // Base settings first, then channels and cover; layout and opening change only
                // when they differ from -1.
                trapdoor.configure(msg.texture, msg.position, msg.sliding, msg.trigger, msg.channel);
                trapdoor.setRedstoneChannels(channels);
                trapdoor.setCover(msg.cover);
                if (msg.layout != -1) trapdoor.setTextureLayout(msg.layout);
                if (msg.opening != -1) trapdoor.setGroupOpening(msg.opening);
            });
            // No reply is sent.
            return null;
        }
    }
}
