/*
 * Carries the ramp controller dialog's settings from client to server, where Handler.apply checks
 * the target and passes everything to configureHalfOffsets. Messages are built with halfOffsets
 * plus the with methods. Escalator, Moat and the vertical axis can be left unset, as -1, as null
 * or as absent bytes, and apply then keeps the controller's own values. A channel list that
 * ChannelList.of rejects does not fail decoding but falls back to the single channel. apply
 * returns the result of configureHalfOffsets, or false when the position, tile or permission check
 * fails.
 */
package com.evmevel.network;

import com.evmevel.items.ConfigurationAccess;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.TileEntityRampController;

import io.netty.buffer.ByteBuf;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.WorldServer;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/** Ramp dialog settings sent from the client to the server. */
public class MessageRampController implements IMessage {
    private BlockPos pos = BlockPos.field_177992_a;
    /**
     * treadPixels starts at 8 and speed at 1, so a message from the no-argument constructor
     * carries those values unless they are set.
     */
    private int startHalf, endHalf, treadPixels = 8, channel, travel, speed = 1, interpolation;
    /** -1 (and a null Moat) keep the controller's own mode. */
    private int escalator = -1;
    /**
     * A null Moat is written as -1, true as 1 and false as 0.
     */
    private Boolean moat;
    private boolean powerOn, slow, elevator, extend, matchTextures, analogDeployment;
    private EnumFacing direction = EnumFacing.NORTH;
    private ChannelList channels = ChannelList.EMPTY;
    /** Null when the sender says nothing of the axis (an older dialog). */
    private Boolean verticalLayout;

    public MessageRampController() {
    }

    public static MessageRampController halfOffsets(BlockPos pos, int startHalf, int endHalf, int treadPixels, boolean powerOn,
                                                    boolean slow, boolean elevator, EnumFacing direction, int channel,
                                                    int travel, boolean extend, int speed, boolean matchTextures) {
        MessageRampController message = new MessageRampController();
        message.pos = pos;
        message.startHalf = startHalf;
        message.endHalf = endHalf;
        message.treadPixels = treadPixels;
        message.powerOn = powerOn;
        message.slow = slow;
        message.elevator = elevator;
        // A null direction becomes NORTH, because toBytes needs a facing to write its index.
        message.direction = direction == null ? EnumFacing.NORTH : direction;
        message.channel = channel;
        message.travel = travel;
        message.extend = extend;
        message.speed = speed;
        message.matchTextures = matchTextures;
        // Only a positive channel forms a list; 0 or below gives the empty list.
        message.channels = channel > 0 ? ChannelList.of(channel) : ChannelList.EMPTY;
        return message;
    }

    public MessageRampController withChannels(ChannelList channels) {
        this.channels = channels == null ? ChannelList.EMPTY : channels;
        // An empty list sets the single channel to 0, matching halfOffsets, where channel 0 means
        // no list.
        this.channel = this.channels.isEmpty() ? 0 : this.channels.first();
        return this;
    }

    public MessageRampController withAnalogDeployment(boolean analog) {
        this.analogDeployment = analog;
        return this;
    }

    public MessageRampController withInterpolation(int interpolation) {
        this.interpolation = interpolation;
        return this;
    }

    /** The dialog's mode beyond lift and fill: escalator 0 to 2, and Moat. */
    public MessageRampController withMode(int escalator, boolean moat) {
        this.escalator = escalator;
        this.moat = moat;
        return this;
    }

    public MessageRampController withVerticalLayout(boolean vertical) {
        this.verticalLayout = vertical;
        return this;
    }

    public ChannelList getRedstoneChannels() {
        return channels;
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeLong(pos.func_177986_g());
        buf.writeInt(startHalf);
        buf.writeInt(endHalf);
        buf.writeInt(treadPixels);
        buf.writeBoolean(powerOn);
        buf.writeBoolean(slow);
        buf.writeBoolean(elevator);
        buf.writeByte(direction.func_176745_a());
        buf.writeInt(channel);
        buf.writeInt(travel);
        buf.writeBoolean(extend);
        buf.writeInt(speed);
        buf.writeBoolean(matchTextures);
        int[] list = channels.toArray();
        // The count goes out as one byte ahead of the ints; decoding reads at most
        // ChannelList.MAX_SIZE of them.
        buf.writeByte(list.length);
        for (int value : list) buf.writeInt(value);
        buf.writeBoolean(analogDeployment);
        buf.writeByte(interpolation);
        buf.writeByte(escalator);
        buf.writeByte(moat == null ? -1 : moat ? 1 : 0);
        // Optional axis extension: a marker byte and the layout, five bytes.
        if (verticalLayout != null) {
            buf.writeByte(1);
            buf.writeInt(verticalLayout ? 1 : 0);
        }
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        pos = BlockPos.func_177969_a(buf.readLong());
        startHalf = buf.readInt();
        endHalf = buf.readInt();
        treadPixels = buf.readInt();
        powerOn = buf.readBoolean();
        slow = buf.readBoolean();
        elevator = buf.readBoolean();
        // Modulo 6 maps any byte onto the six facing indices, so the index stays within 0..5; for
        // example, 8 gives 2.
        direction = EnumFacing.func_82600_a(buf.readUnsignedByte() % 6);
        channel = buf.readInt();
        travel = buf.readInt();
        extend = buf.readBoolean();
        speed = buf.readInt();
        matchTextures = buf.readBoolean();
        int count = Math.min(ChannelList.MAX_SIZE, buf.readUnsignedByte());
        int[] list = new int[count];
        for (int i = 0; i < count; i++) list[i] = buf.readInt();
        ChannelList read;
        // A list that ChannelList.of rejects falls back to the single channel; for example,
        // channel 3 gives ChannelList.of(3) and channel 0 gives the empty list.
        try {
            read = ChannelList.of(list);
        } catch (IllegalArgumentException ignored) {
            read = channel > 0 ? ChannelList.of(channel) : ChannelList.EMPTY;
        }
        channels = read;
        analogDeployment = buf.readBoolean();
        interpolation = buf.readByte();
        escalator = buf.readByte();
        int readMoat = buf.readByte();
        // Any negative byte means unset, and any other non-zero byte means true.
        moat = readMoat < 0 ? null : readMoat != 0;
        verticalLayout = null;
        // The axis extension is read only when at least five bytes remain: the marker byte is
        // skipped, and a non-zero int means vertical. With fewer bytes, verticalLayout stays null
        // and apply keeps the controller's axis.
        if (buf.readableBytes() >= 5) {
            buf.readByte();
            verticalLayout = buf.readInt() != 0;
        }
    }

    public static class Handler implements IMessageHandler<MessageRampController, IMessage> {
        @Override
        public IMessage onMessage(MessageRampController message, MessageContext ctx) {
            EntityPlayerMP player = ctx.getServerHandler().field_147369_b;
            // Without a player there is no one to check permission for, so the message is dropped
            // before the work is queued.
            if (player == null) return null;
            ((WorldServer) player.field_70170_p).func_152344_a(() -> apply(player, message));
            return null;
        }

        /** Applies the dialog choices to the controller when the player may edit it. */
        public static boolean apply(EntityPlayerMP player, MessageRampController message) {
            // Every check returns false and changes nothing. The channel list and the analog flag
            // are written only after the tile type, usable and canEditDialog checks all pass.
            if (player == null || message == null || !player.field_70170_p.func_175667_e(message.pos)) return false;
            TileEntity tile = player.field_70170_p.func_175625_s(message.pos);
            if (!(tile instanceof TileEntityRampController)) return false;
            TileEntityRampController ramp = (TileEntityRampController) tile;
            if (!ramp.usable(player) || !ConfigurationAccess.canEditDialog(player, player.field_70170_p, message.pos)) return false;
            // Channels and analog deployment are set directly, before configureHalfOffsets, so
            // they stay changed even when that call returns false.
            ramp.setRedstoneChannels(message.channels);
            ramp.analogDeployment = message.analogDeployment;
            boolean vertical = message.verticalLayout != null ? message.verticalLayout : ramp.verticalLayout;
            // A negative escalator and a null Moat are replaced by the ramp's current escalator
            // and moat fields; for example, escalator -1 keeps whatever mode the controller
            // already has.
            return ramp.configureHalfOffsets(player, message.startHalf, message.endHalf, message.treadPixels, message.powerOn,
                    message.slow, message.elevator, message.direction, message.travel, message.extend, message.speed,
                    message.matchTextures, false, message.interpolation, message.escalator < 0 ? ramp.escalator : message.escalator,
                    message.moat == null ? ramp.moat : message.moat, vertical);
        }
    }
}
