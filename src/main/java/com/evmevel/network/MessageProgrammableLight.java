/*
 * Carries a programmable light's settings from client to server and applies them to the light
 * whose selector dialog is open. Before sending, the builder methods fill the optional parts:
 * withChannels the full list, withTextureLayout a layout, and withDialog the extra choices, which
 * are written only behind a flag. An unreadable channel field or trailing bytes do not throw; they
 * mark the message invalid, getRedstoneChannels then returns null, and the handler drops it. The
 * handler validates every value first, then the world, the permission and the open container, and
 * only then calls the light's setters.
 */
package com.evmevel.network;

import com.evmevel.blocks.BlockProgrammableLightFrame;
import com.evmevel.container.ContainerAnimatedScreenSelector;
import com.evmevel.items.ConfigurationAccess;
import com.evmevel.redstone.ChannelData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.render.TextureLayoutMode;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityProgrammableLight;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/**
 * Programmable light settings: face finish, light level 0..15, join, channels and texture layout;
 * from the dialog also the OFF finish, housing, trigger, frame size and signal brightness.
 */
public class MessageProgrammableLight implements IMessage {
    private BlockPos pos;
    private int faceTexture, level, channel;
    private boolean join;
    private ChannelList channels;
    /** Read by name in the runtime checks; -1 leaves the stored layout. */
    private int layout = -1;
    /**
     * Set by fromBytes when the channel field could not be read or bytes were left over; while
     * set, getRedstoneChannels returns null.
     */
    private boolean invalid;
    /** Whether the dialog's other choices are carried; without them they stay as they are. */
    private boolean dialog, small, signalBrightness;
    /**
     * An offFace of -1 passes the handler without a texture check; any other value must be a valid
     * choice.
     */
    private int offFace = -1, housing, trigger, offset;

    public MessageProgrammableLight() {
    }

    public MessageProgrammableLight(BlockPos pos, int faceTexture, int level, boolean join, int channel) {
        this.pos = pos;
        this.faceTexture = faceTexture;
        this.level = level;
        this.join = join;
        this.channel = channel;
    }

    public MessageProgrammableLight withChannels(ChannelList channels) {
        if (channels == null) throw new IllegalArgumentException("Invalid channel list");
        this.channels = channels;
        // The single channel follows the list's first entry, so the channel int written ahead of
        // the list matches it.
        this.channel = channels.first();
        return this;
    }

    public MessageProgrammableLight withTextureLayout(int layout) {
        this.layout = layout;
        return this;
    }

    public MessageProgrammableLight withDialog(int offFace, int housing, int trigger, boolean small,
            boolean signalBrightness, int offset) {
        this.dialog = true;
        this.offFace = offFace;
        this.housing = housing;
        this.trigger = trigger;
        this.small = small;
        this.signalBrightness = signalBrightness;
        this.offset = offset;
        return this;
    }

    /** The channel set, or null when the decoded message was malformed. */
    public ChannelList getRedstoneChannels() {
        if (invalid) return null;
        // A message built without withChannels falls back to a one-entry list of the single
        // channel, clamped at zero; for example, channel -3 gives ChannelList.of(0).
        return channels != null ? channels : ChannelList.of(Math.max(0, channel));
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        pos = BlockPos.func_177969_a(buf.readLong());
        faceTexture = buf.readInt();
        // The level is read unsigned, so anything from 0 to 255 can arrive here; the handler
        // narrows it to 0..15.
        level = buf.readUnsignedByte();
        join = buf.readBoolean();
        channel = buf.readInt();
        layout = buf.readByte();
        channels = ChannelData.readField(buf, channel);
        // When the channel field failed to read, the short circuit leaves the dialog flag unread,
        // and the message is marked invalid below.
        dialog = channels != null && buf.readBoolean();
        if (dialog) {
            offFace = buf.readInt();
            housing = buf.readInt();
            trigger = buf.readByte();
            small = buf.readBoolean();
            signalBrightness = buf.readBoolean();
            offset = buf.readByte();
        }
        invalid = channels == null || buf.isReadable();
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeLong(pos.func_177986_g());
        buf.writeInt(faceTexture);
        buf.writeByte(level);
        buf.writeBoolean(join);
        buf.writeInt(channel);
        buf.writeByte(layout);
        // Uses the same fallback as getRedstoneChannels, so a message without an explicit list
        // still writes a channel field.
        ChannelData.write(buf, channels != null ? channels : ChannelList.of(Math.max(0, channel)));
        buf.writeBoolean(dialog);
        if (!dialog) return;
        buf.writeInt(offFace);
        buf.writeInt(housing);
        buf.writeByte(trigger);
        buf.writeBoolean(small);
        buf.writeBoolean(signalBrightness);
        buf.writeByte(offset);
    }

    public static class Handler implements IMessageHandler<MessageProgrammableLight, IMessage> {
        @Override
        public IMessage onMessage(MessageProgrammableLight msg, MessageContext ctx) {
            EntityPlayerMP player = ctx.getServerHandler().field_147369_b;
            player.func_71121_q().func_152344_a(() -> {
                ChannelList channels = msg.getRedstoneChannels();
                // Validation runs before the world is touched. Textures must pass
                // ScreenHousingTextures.validChoice, the level must be 0..15, and the layout must
                // be -1 or a valid TextureLayoutMode. Dialog messages also check the housing and
                // any OFF finish other than -1.
                if (msg.pos == null || channels == null || msg.channel < 0
                        || !ScreenHousingTextures.validChoice(msg.faceTexture) || msg.level < 0 || msg.level > 15
                        || msg.layout != -1 && !TextureLayoutMode.valid(msg.layout)
                        || msg.dialog && (!ScreenHousingTextures.validChoice(msg.housing)
                                || msg.offFace != -1 && !ScreenHousingTextures.validChoice(msg.offFace))
                        || !player.field_70170_p.func_175667_e(msg.pos) || !ConfigurationAccess.canConfigure(player)
                        || !(player.field_71070_bA instanceof ContainerAnimatedScreenSelector)) return;
                ContainerAnimatedScreenSelector container = (ContainerAnimatedScreenSelector) player.field_71070_bA;
                TileEntity raw = player.field_70170_p.func_175625_s(msg.pos);
                // Only the light whose dialog is open may change.
                if (!(raw instanceof TileEntityProgrammableLight) || container.getTileEntity() != raw
                        || !container.func_75145_c(player)) return;
                TileEntityProgrammableLight light = (TileEntityProgrammableLight) raw;
                // Without the dialog's choices, housing and trigger stay as they are.
                light.configure(msg.faceTexture, msg.level, msg.join, channels,
                        msg.dialog ? msg.housing : light.getHousingTexture(), msg.dialog ? msg.trigger : light.getTrigger());
                if (msg.layout != -1) light.setMainTextureLayout(msg.layout);
                // Messages without dialog choices end here, leaving the OFF finish, the signal
                // brightness and the frame size as they were.
                if (!msg.dialog) return;
                light.setOffFaceTexture(msg.offFace);
                light.setSignalBrightness(msg.signalBrightness, msg.offset);
                // Only a light frame has a size.
                if (light.func_145838_q() instanceof BlockProgrammableLightFrame) light.setSmallInput(msg.small);
            });
            return null;
        }
    }
}
