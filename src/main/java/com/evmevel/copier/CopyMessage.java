/*
 * Client-to-server message carrying a controller settings change as fixed-size fields plus
 * length-prefixed UTF-8 channel text. fromBytes checks every range and the exact payload length
 * before parsing channels, and throws on anything out of bounds. The handler reads the sender on
 * the network thread and defers the work to the server thread. There it applies the update only if
 * the player's open container has the matching window id and is a CopyControllerContainer, and it
 * reports any failure through the tile's error text.
 */
package com.evmevel.copier;

import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.ChannelRange;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/** Strictly bounded client-to-server update for copy controller settings. */
public final class CopyMessage implements IMessage {
    private int window;
    private int operation;
    private int height;
    private int increment;
    private int mode;
    private ChannelList channels;

    public CopyMessage() {}

    public CopyMessage(int window, int operation, int height, int increment, int mode, ChannelList channels) {
        this.window = window;
        this.operation = operation;
        this.height = height;
        this.increment = increment;
        this.mode = mode;
        this.channels = channels;
    }

    @Override
    public void toBytes(ByteBuf out) {
        // The channel text is length-prefixed with an unsigned short after the fixed fields.
        byte[] text = channels.toString().getBytes(StandardCharsets.UTF_8);
        out.writeInt(window);
        out.writeByte(operation);
        out.writeByte(height);
        out.writeInt(increment);
        out.writeByte(mode);
        out.writeShort(text.length);
        out.writeBytes(text);
    }

    @Override
    public void fromBytes(ByteBuf in) {
        // 13 bytes is the fixed header: 4 window, 1 operation, 1 height, 4 increment, 1 mode and 2
        // length.
        if (in.readableBytes() < 13) throw new IllegalArgumentException("Truncated copy settings");
        window = in.readInt();
        operation = in.readUnsignedByte();
        height = in.readUnsignedByte();
        increment = in.readInt();
        mode = in.readUnsignedByte();
        int length = in.readUnsignedShort();
        // length must equal the remaining bytes exactly, so trailing data is rejected, and it is
        // capped at 768. The height range 1 to 16 matches the tile's read clamp.
        if (operation > 3 || height < 1 || height > 16 || !ChannelRange.validIncrement(increment)
                || mode > 2 || length > 768 || length != in.readableBytes())
            throw new IllegalArgumentException("Invalid or oversized copy settings");
        byte[] text = new byte[length];
        in.readBytes(text);
        channels = ChannelList.parse(new String(text, StandardCharsets.UTF_8));
        if (channels == null) throw new IllegalArgumentException("Invalid copy channel list");
    }

    public static final class Handler implements IMessageHandler<CopyMessage, IMessage> {
        @Override
        public IMessage onMessage(CopyMessage message, MessageContext context) {
            EntityPlayerMP player = context.getServerHandler().field_147369_b;
            // The update is deferred to the server thread before it touches the container or tile.
            player.func_71121_q().func_152344_a(() -> {
                // The window id must match the open container, so a message sent for an earlier
                // window is dropped.
                if (player.field_71070_bA.field_75152_c != message.window
                        || !(player.field_71070_bA instanceof CopyControllerContainer)) return;
                CopyControllerContainer container = (CopyControllerContainer) player.field_71070_bA;
                try { container.update(player, message.operation, message.height, message.increment, message.mode, message.channels); }
                catch (Exception e) { container.tile.failure(e.getMessage()); }
            });
            // No reply is sent.
            return null;
        }
    }
}
