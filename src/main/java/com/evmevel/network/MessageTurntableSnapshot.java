/*
 * Uses one message type both as a request and as a data slice. A request carries only an entity id
 * and a starting offset, with total zero and no data. The Server handler checks the request, gets
 * the full byte array from the turntable's wire, and answers with up to four slices of at most
 * 60000 bytes each. Each slice is tagged with the full length and its own offset. The Client
 * handler passes every arriving slice to EvmeVel.proxy.turntablePacket.
 */
package com.evmevel.network;

import com.evmevel.EvmeVel;
import com.evmevel.turntable.EntityTurntable;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.Arrays;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/** Transfers a captured turntable snapshot in slices. */
public final class MessageTurntableSnapshot implements IMessage {
    public int entity;
    public int total;
    public int offset;
    /**
     * Starts empty, so a message built by request writes a zero size and no payload.
     */
    public byte[] data = new byte[0];

    /**
     * Leaves total at 0 and data empty, which is exactly what the Server handler requires of an
     * incoming request.
     */
    public static MessageTurntableSnapshot request(int id, int offset) {
        MessageTurntableSnapshot result = new MessageTurntableSnapshot();
        result.entity = id;
        result.offset = offset;
        return result;
    }

    @Override
    public void fromBytes(ByteBuf b) {
        entity = b.readInt();
        total = b.readInt();
        offset = b.readInt();
        int size = b.readInt();
        // The length prefix must equal the bytes left in the buffer. A truncated or padded frame
        // fails here instead of reading short or leaving bytes behind, and no slice may exceed
        // 60000 bytes.
        if (size < 0 || size > 60000 || size != b.readableBytes()) {
            throw new IllegalArgumentException("Invalid snapshot slice");
        }
        data = new byte[size];
        b.readBytes(data);
    }

    @Override
    public void toBytes(ByteBuf b) {
        b.writeInt(entity);
        b.writeInt(total);
        b.writeInt(offset);
        b.writeInt(data.length);
        b.writeBytes(data);
    }

    public static final class Server implements IMessageHandler<MessageTurntableSnapshot, IMessage> {
        @Override
        public IMessage onMessage(MessageTurntableSnapshot packet, MessageContext context) {
            EntityPlayerMP player = context.getServerHandler().field_147369_b;
            player.func_71121_q().func_152344_a(() -> {
                // Only bare requests are served; any packet carrying a total, data or a negative
                // offset is ignored.
                if (packet.total != 0 || packet.data.length != 0 || packet.offset < 0) {
                    return;
                }
                Entity raw = player.field_70170_p.func_73045_a(packet.entity);
                if (!(raw instanceof EntityTurntable) || raw.func_70068_e(player) > 128d * 128d) {
                    return;
                }

                EntityTurntable entity = (EntityTurntable) raw;
                if (!entity.allowSnapshotRequest(player)) {
                    return;
                }

                try {
                    byte[] bytes = entity.wire();
                    // A null array or an offset at or past its end sends nothing.
                    if (bytes == null || packet.offset >= bytes.length) {
                        return;
                    }
                    // Answer each request with at most four slices.
                    for (int offset = packet.offset, end = Math.min(bytes.length, packet.offset + 240000);
                            offset < end; offset += 60000) {
                        MessageTurntableSnapshot response = request(packet.entity, offset);
                        response.total = bytes.length;
                        // copyOfRange is clipped to the array end, so a request from 240000 into
                        // 250000 bytes yields a single 10000-byte slice.
                        response.data = Arrays.copyOfRange(bytes, offset, Math.min(bytes.length,
                                offset + 60000));
                        PacketHandler.INSTANCE.sendTo(response, player);
                    }
                } catch (IOException failure) {
                    // If wire throws, the failure is logged and no slices are sent for this
                    // request.
                    EvmeVel.logger.warn("Cannot synchronize captured turntable", failure);
                }
            });
            return null;
        }
    }

    public static final class Client implements IMessageHandler<MessageTurntableSnapshot, IMessage> {
        @Override
        public IMessage onMessage(MessageTurntableSnapshot packet, MessageContext context) {
            EvmeVel.proxy.turntablePacket(packet);
            return null;
        }
    }
}
