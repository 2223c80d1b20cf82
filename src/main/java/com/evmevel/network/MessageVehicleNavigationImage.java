/*
 * Wraps a MessageNavigationImage with the vehicle it belongs to, addressed by entity id and UUID,
 * plus follow and missing flags packed into one byte. fromBytes checks the total size, the id and
 * flags, and that the image cell lies in a 64 by 64 by 64 grid before accepting the message. The
 * handler passes the whole message to EvmeVel.proxy.vehicleNavigationImage.
 */
package com.evmevel.network;

import com.evmevel.EvmeVel;
import com.evmevel.vehicle.EntityGroundVehicle;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

public final class MessageVehicleNavigationImage implements IMessage {
    public int entity;
    public UUID token;
    public boolean follow, missing;
    public MessageNavigationImage image;

    public MessageVehicleNavigationImage() {
    }

    public MessageVehicleNavigationImage(EntityGroundVehicle craft, MessageNavigationImage image, boolean follow, boolean missing) {
        entity = craft.func_145782_y();
        token = craft.func_110124_au();
        this.image = image;
        this.follow = follow;
        this.missing = missing;
    }

    @Override
    public void toBytes(ByteBuf b) {
        b.writeInt(entity);
        b.writeLong(token.getMostSignificantBits());
        b.writeLong(token.getLeastSignificantBits());
        // Bit value 1 is follow and 2 is missing; both set gives 3.
        b.writeByte((follow ? 1 : 0) | (missing ? 2 : 0));
        image.toBytes(b);
    }

    @Override
    public void fromBytes(ByteBuf b) {
        // The header takes 21 bytes (4 id, 16 UUID, 1 flags), so these bounds leave 53 to 1048629
        // bytes for the embedded image.
        if (b.readableBytes() < 74 || b.readableBytes() > 1048650)
            throw new IllegalArgumentException("Invalid carried navigation image size");
        entity = b.readInt();
        token = new UUID(b.readLong(), b.readLong());
        int flags = b.readUnsignedByte();
        // A flags value above 3 would set bits beyond the two defined ones.
        if (entity < 0 || flags > 3)
            throw new IllegalArgumentException("Invalid carried navigation image address");
        follow = (flags & 1) != 0;
        missing = (flags & 2) != 0;
        image = new MessageNavigationImage();
        // The embedded image decodes from the bytes left after the header.
        image.fromBytes(b);
        // Each coordinate must be 0 to 63; x of 64, for example, throws.
        if (image.pos.func_177958_n() < 0 || image.pos.func_177956_o() < 0 || image.pos.func_177952_p() < 0
                || image.pos.func_177958_n() >= 64 || image.pos.func_177956_o() >= 64
                || image.pos.func_177952_p() >= 64)
            throw new IllegalArgumentException("Invalid carried navigation image cell");
    }

    public static final class Handler implements IMessageHandler<MessageVehicleNavigationImage, IMessage> {
        @Override
        public IMessage onMessage(MessageVehicleNavigationImage message, MessageContext context) {
            // Passed on directly, with no queuing or further checks in this handler.
            EvmeVel.proxy.vehicleNavigationImage(message);
            return null;
        }
    }
}
