/*
 * Carries a coupler configuration to the server as a window id, an ASCII channel string of at most
 * 256 bytes, an inverted flag and an optional articulation flag. toBytes and fromBytes share one
 * layout: an int window, an unsigned-short length, the characters, one boolean, and then a second
 * boolean only when articulation is set. The Handler applies a message only to the actor's open
 * ContainerCoupler with a matching window id, after ChannelList.parse accepts the string and the
 * container's func_75145_c check passes.
 */
package com.evmevel.coupler;

import com.evmevel.redstone.ChannelList;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

public final class MessageCoupler implements IMessage {

    private int window;
    private String channels;
    private boolean inverted;
    /**
     * A null articulation means the field is absent, so no trailing byte is written and null is
     * read back.
     */
    private Boolean articulation;

    public MessageCoupler() {
    }

    public MessageCoupler(int window, String channels, boolean inverted) {
        this.window = window;
        this.channels = channels;
        this.inverted = inverted;
    }

    public MessageCoupler(int window, String channels, boolean inverted, boolean articulation) {
        this(window, channels, inverted);
        this.articulation = articulation;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        window = buf.readInt();
        int length = buf.readUnsignedShort();
        // After the length only the inverted byte, or that byte plus articulation, may remain. For
        // "12,7" the length is 4, so exactly 5 or 6 readable bytes are accepted.
        if (length > 256 || (buf.readableBytes() != length + 1 && buf.readableBytes() != length + 2)) {
            throw new IllegalArgumentException("Invalid coupler configuration length");
        }
        channels = buf.readCharSequence(length, StandardCharsets.US_ASCII).toString();
        inverted = buf.readBoolean();
        articulation = buf.isReadable() ? Boolean.valueOf(buf.readBoolean()) : null;
    }

    @Override
    public void toBytes(ByteBuf buf) {
        byte[] ascii = channels.getBytes(StandardCharsets.US_ASCII);
        // The same 256-byte limit as in fromBytes keeps outgoing messages readable by the decoder.
        if (ascii.length > 256) {
            throw new IllegalArgumentException("Channel list too long");
        }
        buf.writeInt(window);
        buf.writeShort(ascii.length);
        buf.writeBytes(ascii);
        buf.writeBoolean(inverted);
        if (articulation != null) {
            buf.writeBoolean(articulation);
        }
    }

    public static final class Handler implements IMessageHandler<MessageCoupler, IMessage> {

        @Override
        public IMessage onMessage(MessageCoupler message, MessageContext context) {
            EntityPlayerMP actor = context.getServerHandler().field_147369_b;
            actor.func_71121_q().func_152344_a(() -> {
                // Drops messages meant for a closed or different container window, so a stale
                // configuration never reaches the currently open one.
                if (!(actor.field_71070_bA instanceof ContainerCoupler)
                        || actor.field_71070_bA.field_75152_c != message.window) {
                    return;
                }
                ContainerCoupler container = (ContainerCoupler) actor.field_71070_bA;
                ChannelList channels = ChannelList.parse(message.channels);
                // Reject invalid lists without changing the authoritative state.
                if (channels != null && container.func_75145_c(actor)) {
                    container.configure(actor, channels, message.inverted, message.articulation);
                }
            });
            // No reply message is sent, because the configuration takes effect only through the
            // container inside the lambda.
            return null;
        }
    }
}
