/*
 * Asks the server for a navigation image for one screen slot at a block position, carrying a
 * serial, the screen aspect and a known value that the four-argument constructor sets to 0. The
 * payload is a fixed 18 bytes, and fromBytes throws on any other length or out-of-range field. The
 * handler queues NavigationService.request on the player's world through func_152344_a with the
 * decoded fields and sends no reply.
 */
package com.evmevel.network;

import com.evmevel.navigation.NavigationService;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

public final class MessageNavigationRequest implements IMessage {
    private BlockPos pos;
    private int slot, serial, aspect, known;

    public MessageNavigationRequest() {}

    public MessageNavigationRequest(BlockPos pos, int slot, int serial, int aspect) {
        this(pos, slot, serial, aspect, 0);
    }

    public MessageNavigationRequest(BlockPos pos, int slot, int serial, int aspect, int known) {
        this.pos = pos;
        this.slot = slot;
        this.serial = serial;
        this.aspect = aspect;
        this.known = known;
    }

    @Override
    public void toBytes(ByteBuf out) {
        out.writeLong(pos.func_177986_g());
        out.writeByte(slot);
        out.writeInt(serial);
        out.writeByte(aspect);
        out.writeInt(known);
    }

    @Override
    public void fromBytes(ByteBuf in) {
        // An 8-byte position, 1 slot byte, 4-byte serial, 1 aspect byte and 4-byte known value
        // make exactly 18 bytes.
        if (in.readableBytes() != 18) {
            throw new IllegalArgumentException("Invalid navigation request");
        }
        pos = BlockPos.func_177969_a(in.readLong());
        slot = in.readUnsignedByte();
        serial = in.readInt();
        aspect = in.readUnsignedByte();
        known = in.readInt();
        // Slot and aspect use the same limits MessageNavigationImage enforces (slot 0 or 1, aspect
        // 8..64), known must be non-negative, and serial is passed on unchecked.
        if (slot > 1 || aspect < 8 || aspect > 64
                || known < 0) {
            throw new IllegalArgumentException("Invalid navigation surface");
        }
    }

    public static final class Handler
            implements IMessageHandler<MessageNavigationRequest, IMessage> {
        @Override
        public IMessage onMessage(MessageNavigationRequest message, MessageContext context) {
            EntityPlayerMP player = context.getServerHandler().field_147369_b;
            player.func_71121_q().func_152344_a(() -> NavigationService.request(player, message.pos,
                    message.slot, message.serial, message.aspect, message.known));
            return null;
        }
    }
}
