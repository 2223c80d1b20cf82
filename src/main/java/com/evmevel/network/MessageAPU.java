/*
 * Carries an APU configuration from the client to the server. The payload is the open container's
 * window id, a mode, and three channel lists. On the wire it is an int, an unsigned byte, and then
 * three lists, each written as a count byte followed by that many ints. The handler runs on the
 * server as a scheduled task. It checks that the player's open container is a ContainerAPU with
 * the same window id, that the mode is between 0 and 3, that the container is usable and that the
 * player may configure. It then hands the lists to the tile.
 */
package com.evmevel.network;

import com.evmevel.container.ContainerAPU;
import com.evmevel.items.ConfigurationAccess;
import com.evmevel.redstone.ChannelList;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

public final class MessageAPU implements IMessage {
    /**
     * This is compared with the open container's window id, so a message meant for another window
     * is ignored.
     */
    private int window;
    private int mode;
    /**
     * The lists are written and read in the order receive, rf, fuel, and both directions must keep
     * that order.
     */
    private int[] receive, rf, fuel;

    public MessageAPU() {}

    public MessageAPU(int window, int mode, ChannelList receive, ChannelList rf,
                      ChannelList fuel) {
        this.window = window;
        this.mode = mode;
        this.receive = receive.toArray();
        this.rf = rf.toArray();
        this.fuel = fuel.toArray();
    }

    @Override
    public void fromBytes(ByteBuf buffer) {
        window = buffer.readInt();
        // The mode is read as an unsigned byte, so any value from 0 to 255 can arrive. The handler
        // then narrows it to 0–3.
        mode = buffer.readUnsignedByte();
        receive = list(buffer);
        rf = list(buffer);
        fuel = list(buffer);
    }

    @Override
    public void toBytes(ByteBuf buffer) {
        buffer.writeInt(window);
        buffer.writeByte(mode);
        write(buffer, receive);
        write(buffer, rf);
        write(buffer, fuel);
    }

    /**
     * The count is checked against the bytes left before the array is allocated. For example, a
     * count of 3 needs 12 readable bytes. Counts above 64 are refused even if the bytes are there.
     */
    private static int[] list(ByteBuf buffer) {
        int count = buffer.readUnsignedByte();
        if (count > 64
                || buffer.readableBytes() < count * 4)
            throw new IllegalArgumentException("Invalid APU channels");
        int[] out = new int[count];
        for (int i = 0; i < count; i++) out[i] = buffer.readInt();
        return out;
    }

    private static void write(ByteBuf buffer, int[] values) {
        // The length goes out as one byte, which matches the unsigned byte that list reads back as
        // the count.
        buffer.writeByte(values.length);
        for (int value : values) buffer.writeInt(value);
    }

    public static final class Handler implements IMessageHandler<MessageAPU,
            IMessage> {
        @Override
        public IMessage onMessage(MessageAPU message, MessageContext context) {
            EntityPlayerMP player = context.getServerHandler().field_147369_b;
            player.func_71121_q().func_152344_a(() -> {
                if (!(player.field_71070_bA instanceof ContainerAPU)
                        || player.field_71070_bA.field_75152_c != message.window
                        || message.mode < 0 || message.mode > 3) return;
                ContainerAPU container = (ContainerAPU) player.field_71070_bA;
                if (!container.func_75145_c(player) || !ConfigurationAccess.canConfigure(player)) return;
                // An IllegalArgumentException from building the lists or from configure is caught.
                // The message then has no effect and nothing is sent back.
                try {
                    container.tile.configure(message.mode,
                        ChannelList.of(message.receive), ChannelList.of(message.rf),
                        ChannelList.of(message.fuel));
                } catch (IllegalArgumentException ignored) {}
            });
            return null;
        }
    }
}
