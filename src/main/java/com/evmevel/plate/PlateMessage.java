/*
 * Carries a window id, texture, mode, sensitivity and channel text from the dialog to the server,
 * where the handler applies them only after checking every field against the open container.
 * fromBytes marks malformed input as invalid instead of throwing.
 */
package com.evmevel.plate;

import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.TransmitterSlots;
import com.evmevel.tiles.ScreenHousingTextures;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/** Carries plate settings edited in the dialog to the server. */
public final class PlateMessage implements IMessage {
    private int window;
    private int texture;
    private int mode;
    private int sensitivity;
    private String channels = "";
    /**
     * Set by the full constructor and by fromBytes after a complete read; the handler drops
     * messages where it is false.
     */
    private boolean valid;

    public PlateMessage() {}

    public PlateMessage(int window, int texture, int mode, String channels) {
        // Sensitivity defaults to 0.
        this(window, texture, mode, 0, channels);
    }

    public PlateMessage(int window, int texture, int mode, int sensitivity, String channels) {
        this.sensitivity = sensitivity;
        this.window = window;
        this.texture = texture;
        this.mode = mode;
        this.channels = channels;
        this.valid = true;
    }

    @Override public void fromBytes(ByteBuf buf) {
        valid = false;
        try {
            window = buf.readInt();
            texture = buf.readInt();
            mode = buf.readUnsignedByte();
            sensitivity = buf.readUnsignedByte();
            int length = buf.readUnsignedShort();
            // The length must be at most 256 and match the remaining bytes exactly, so truncated
            // or trailing data leaves the message invalid.
            if (length > 256 || length != buf.readableBytes()) return;
            channels = buf.readCharSequence(length, StandardCharsets.US_ASCII).toString();
            valid = true;
        } catch (RuntimeException malformed) {
            valid = false;
        }
    }

    @Override public void toBytes(ByteBuf buf) {
        byte[] text = channels.getBytes(StandardCharsets.US_ASCII);
        if (text.length > 256) {
            throw new IllegalArgumentException("Channel list too long");
        }
        // Layout: two ints, two unsigned bytes, an unsigned short length, then the ASCII channel
        // bytes, matching fromBytes.
        buf.writeInt(window).writeInt(texture).writeByte(mode).writeByte(sensitivity)
                .writeShort(text.length).writeBytes(text);
    }

    public static final class Handler implements IMessageHandler<PlateMessage, IMessage> {
        @Override public IMessage onMessage(PlateMessage msg, MessageContext context) {
            EntityPlayerMP player = context.getServerHandler().field_147369_b;
            // The checks and the configure call run inside the task passed to func_152344_a rather
            // than directly in onMessage.
            player.func_71121_q().func_152344_a(() -> {
                if (msg.valid && player.field_71070_bA instanceof PlateContainer
                        && player.field_71070_bA.field_75152_c == msg.window) {
                    PlateContainer container = (PlateContainer) player.field_71070_bA;
                    ChannelList channels = ChannelList.parse(msg.channels);
                    // Mode and sensitivity are read unsigned, so only 0 to 2 pass; the parsed
                    // channel list is only tested for null, and configure takes its channels from
                    // TransmitterSlots.
                    if (container.func_75145_c(player) && channels != null && msg.mode <= 2
                            && msg.sensitivity <= 2
                            && ScreenHousingTextures.validChoice(msg.texture)) {
                        container.tile.configure(msg.texture, msg.mode, msg.sensitivity,
                                TransmitterSlots.channels(container.tile));
                    }
                }
            });
            // No reply message is sent.
            return null;
        }
    }
}
