/*
 * Sends a Module Rack's housing texture choice, redstone emit flag and an optional power-out value
 * from the client, packed into a fixed 17-byte payload. The handler queues apply on the player's
 * world through func_152344_a. apply checks the thread and the housing value, and checks that the
 * player's open ContainerModuleRack has the same window id and tile position and may be edited,
 * before writing to the tile. withPowerOut is chained after the constructor; without it, power-out
 * is marked absent in the flag byte and left unchanged on the tile.
 */
package com.evmevel.network;

import com.evmevel.container.ContainerModuleRack;
import com.evmevel.items.ConfigurationAccess;
import com.evmevel.tiles.ScreenHousingTextures;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/** Client-to-server update for Module Rack housing and redstone output settings. */
public final class MessageModuleRack implements IMessage {
    private int window;
    private int housing;
    private BlockPos pos;
    private boolean emit;
    /**
     * Boxed so that null can mean no power-out change; it is set only through withPowerOut or
     * fromBytes.
     */
    private Boolean powerOut;

    public MessageModuleRack withPowerOut(boolean value) {
        powerOut = Boolean.valueOf(value);
        return this;
    }

    public MessageModuleRack() {}

    public MessageModuleRack(int window, BlockPos pos, int housing, boolean emit) {
        this.window = window;
        this.pos = pos;
        this.housing = housing;
        this.emit = emit;
    }

    @Override
    public void toBytes(ByteBuf buffer) {
        buffer.writeInt(window);
        buffer.writeLong(pos.func_177986_g());
        buffer.writeInt(housing);
        // bit 0: emit, bit 1: power-out present, bit 2: power-out value
        buffer.writeByte((emit ? 1 : 0) | (powerOut == null ? 0 : 2 | (powerOut.booleanValue() ? 4 : 0)));
    }

    @Override
    public void fromBytes(ByteBuf buffer) {
        int length = buffer.readableBytes();
        // A 4-byte window, 8-byte position, 4-byte housing and 1 flag byte make 17, so any other
        // length is refused before reading.
        if (length != 17) {
            throw new IllegalArgumentException("Malformed Rack configuration length");
        }
        window = buffer.readInt();
        pos = BlockPos.func_177969_a(buffer.readLong());
        housing = buffer.readInt();
        int flags = buffer.readUnsignedByte();
        // Only bits 0..2 are allowed, and the value bit needs the presence bit: 4 or 5 fail, 6 and
        // 7 mean power-out true, and 2 and 3 mean false.
        if (flags > 7 || (flags & 4) != 0 && (flags & 2) == 0) {
            throw new IllegalArgumentException("Malformed Rack output flag");
        }
        emit = (flags & 1) != 0;
        powerOut = (flags & 2) == 0 ? null : Boolean.valueOf((flags & 4) != 0);
    }

    /** Applies the update if the player's open rack container matches and editing is allowed. */
    public static boolean apply(EntityPlayerMP player, MessageModuleRack message) {
        // Housing -1 is accepted without a texture check. Values from 0 up must pass
        // ScreenHousingTextures.validChoice, and anything below -1 fails.
        if (!player.func_71121_q().func_152345_ab() || message.pos == null || message.housing < -1
                || message.housing >= 0 && !ScreenHousingTextures.validChoice(message.housing)
                || !(player.field_71070_bA instanceof ContainerModuleRack)) {
            return false;
        }
        ContainerModuleRack access = (ContainerModuleRack) player.field_71070_bA;
        if (access.field_75152_c != message.window || !access.tile.func_174877_v().equals(message.pos)
                || !access.func_75145_c(player)
                || !ConfigurationAccess.canEditDialog(player, player.field_70170_p, message.pos)) {
            return false;
        }
        // Housing and emit are written on every accepted message; power-out is written only when
        // the client included it.
        access.tile.setHousingTexture(message.housing);
        access.tile.setEmitsRedstone(message.emit);
        if (message.powerOut != null) {
            access.tile.setPowerOut(message.powerOut.booleanValue());
        }
        return true;
    }

    /** Server handler marshalled to the world tick thread. */
    public static final class Handler implements IMessageHandler<MessageModuleRack, IMessage> {
        @Override
        public IMessage onMessage(final MessageModuleRack message, final MessageContext context) {
            EntityPlayerMP player = context.getServerHandler().field_147369_b;
            player.func_71121_q().func_152344_a(() -> apply(player, message));
            return null;
        }
    }
}
