/*
 * Carries the whole configuration of a programmable trigger from client to server and hands it, in
 * one configureArtwork call, to the trigger whose selector dialog is open. The constructor sets
 * the textures and the channel, and withChannels, withLevels, withArtwork and withFaces fill in
 * the rest. On the wire, the seven ints, one flag byte, four mode bytes and four speed bytes come
 * before the channel list. Decoding marks a bad channel field, trailing bytes or stray flag bits
 * as invalid, and valid() rejects those along with out-of-range values.
 */
package com.evmevel.network;

import com.evmevel.container.ContainerAnimatedScreenSelector;
import com.evmevel.items.ConfigurationAccess;
import com.evmevel.persistence.TriggerState;
import com.evmevel.redstone.ChannelData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityProgrammableTrigger;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/**
 * Whole programmable trigger configuration: the off and on textures, the level bands (low and
 * medium textures) or an exact level, artwork playback per slot, faces and channels.
 */
public class MessageProgrammableTrigger implements IMessage {
    private BlockPos pos;
    private int off, on, channel;
    private ChannelList channels;
    private boolean bands, frontOnly;
    /** -1: no exact level. */
    private int exact = -1;
    private int low, medium, sides;
    /**
     * Four entries each, one per artwork slot. toBytes writes exactly four of each, so shorter
     * arrays passed to withArtwork fail when the message is sent.
     */
    private int[] modes = new int[4], speeds = new int[4];
    private boolean invalid;

    public MessageProgrammableTrigger() {
    }

    public MessageProgrammableTrigger(BlockPos pos, int off, int on, int channel) {
        this.pos = pos;
        this.off = off;
        this.on = on;
        this.channel = channel;
        // Defaulting the band and side textures to off and on keeps a message without withLevels
        // or withFaces within what valid() accepts, as long as off and on are valid.
        this.low = off;
        this.medium = on;
        this.sides = off;
    }

    public MessageProgrammableTrigger withChannels(ChannelList channels) {
        if (channels == null) throw new IllegalArgumentException("Invalid channel list");
        this.channels = channels;
        this.channel = channels.first();
        return this;
    }

    public MessageProgrammableTrigger withLevels(boolean bands, int exact, int low, int medium) {
        this.bands = bands;
        this.exact = exact;
        this.low = low;
        this.medium = medium;
        return this;
    }

    public MessageProgrammableTrigger withArtwork(int[] modes, int[] speeds) {
        // Cloned, so later changes to the caller's arrays do not alter the message.
        this.modes = modes.clone();
        this.speeds = speeds.clone();
        return this;
    }

    public MessageProgrammableTrigger withFaces(boolean frontOnly, int sides) {
        this.frontOnly = frontOnly;
        this.sides = sides;
        return this;
    }

    /** The channel set, or null when the decoded message was malformed. */
    public ChannelList getRedstoneChannels() {
        // When the message is not invalid, one built without withChannels yields a one-entry list
        // of max(0, channel). For example, channel -1 gives ChannelList.of(0), yet valid() still
        // refuses that message because channel < 0.
        if (invalid) return null;
        return channels != null ? channels : ChannelList.of(Math.max(0, channel));
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        pos = BlockPos.func_177969_a(buf.readLong());
        off = buf.readInt();
        on = buf.readInt();
        channel = buf.readInt();
        exact = buf.readInt();
        low = buf.readInt();
        medium = buf.readInt();
        sides = buf.readInt();
        // Bit 0 is bands and bit 1 is frontOnly; any higher bit marks the message invalid, for
        // example a flag byte of 5.
        int flags = buf.readUnsignedByte();
        bands = (flags & 1) != 0;
        frontOnly = (flags & 2) != 0;
        modes = new int[4];
        speeds = new int[4];
        // Modes and speeds are read unsigned, as 0 to 255 each, and TriggerState.validArtwork
        // judges them as a whole.
        for (int i = 0; i < 4; i++) modes[i] = buf.readUnsignedByte();
        for (int i = 0; i < 4; i++) speeds[i] = buf.readUnsignedByte();
        channels = ChannelData.readField(buf, channel);
        invalid = channels == null || buf.isReadable() || (flags & ~3) != 0;
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeLong(pos.func_177986_g());
        buf.writeInt(off);
        buf.writeInt(on);
        buf.writeInt(channel);
        buf.writeInt(exact);
        buf.writeInt(low);
        buf.writeInt(medium);
        buf.writeInt(sides);
        buf.writeByte((bands ? 1 : 0) | (frontOnly ? 2 : 0));
        for (int i = 0; i < 4; i++) buf.writeByte(modes[i]);
        for (int i = 0; i < 4; i++) buf.writeByte(speeds[i]);
        ChannelData.write(buf, channels != null ? channels : ChannelList.of(Math.max(0, channel)));
    }

    /**
     * Checks every field the handler relies on: a readable channel set, a non-negative channel,
     * exact as -1 or 0..15, the artwork arrays, and each of the five textures through validChoice.
     * For example, an exact of 16 fails.
     */
    private boolean valid() {
        if (pos == null || getRedstoneChannels() == null || channel < 0 || exact < -1 || exact > 15
                || !TriggerState.validArtwork(modes, speeds)) return false;
        for (int choice : new int[]{off, on, low, medium, sides})
            if (!ScreenHousingTextures.validChoice(choice)) return false;
        return true;
    }

    public static class Handler implements IMessageHandler<MessageProgrammableTrigger, IMessage> {
        @Override
        public IMessage onMessage(MessageProgrammableTrigger msg, MessageContext ctx) {
            EntityPlayerMP player = ctx.getServerHandler().field_147369_b;
            player.func_71121_q().func_152344_a(() -> {
                // valid() runs first, so a malformed message causes no world lookup.
                if (!msg.valid() || !player.field_70170_p.func_175667_e(msg.pos)
                        || !(player.field_71070_bA instanceof ContainerAnimatedScreenSelector)
                        || !ConfigurationAccess.canConfigure(player)) return;
                ContainerAnimatedScreenSelector container = (ContainerAnimatedScreenSelector) player.field_71070_bA;
                TileEntity raw = player.field_70170_p.func_175625_s(msg.pos);
                // Only the trigger whose dialog is open may change.
                if (!(raw instanceof TileEntityProgrammableTrigger) || container.getTileEntity() != raw
                        || !container.func_75145_c(player)) return;
                // The texture order matches the dialog's: off, on, then low and medium.
                ((TileEntityProgrammableTrigger) raw).configureArtwork(msg.off, msg.on, msg.bands, msg.exact,
                        msg.low, msg.medium, msg.getRedstoneChannels(), msg.modes, msg.speeds, msg.frontOnly, msg.sides);
            });
            return null;
        }
    }
}
