/*
 * Carries a connected seat's join flag and height from its dialog to the server, as a 13-byte
 * message of position long, boolean and int. Decoding does no checking. The handler does all of it
 * inside the lambda handed to func_152344_a: height range, position, container type, configure
 * access, and that the tile at the position is the container's own seat. Only then does it set
 * join and height on that seat.
 */
package com.evmevel.network;

import com.evmevel.container.ContainerProgrammableChair;
import com.evmevel.items.ConfigurationAccess;
import com.evmevel.tiles.TileEntityConnectedSeat;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/** Join toggle and height (0..2) of a connected seat, sent together from its dialog. */
public class MessageConnectedSeat implements IMessage {
    private BlockPos pos;
    private boolean join;
    private int height;

    public MessageConnectedSeat() {
    }

    public MessageConnectedSeat(BlockPos pos, boolean join, int height) {
        this.pos = pos;
        this.join = join;
        this.height = height;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        // The read order (long, boolean, int) must match toBytes exactly, or every later field
        // shifts.
        pos = BlockPos.func_177969_a(buf.readLong());
        join = buf.readBoolean();
        height = buf.readInt();
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeLong(pos.func_177986_g());
        buf.writeBoolean(join);
        buf.writeInt(height);
    }

    public static class Handler implements IMessageHandler<MessageConnectedSeat, IMessage> {
        @Override
        public IMessage onMessage(MessageConnectedSeat msg, MessageContext ctx) {
            EntityPlayerMP player = ctx.getServerHandler().field_147369_b;
            player.func_71121_q().func_152344_a(() -> {
                // A height outside 0..2, such as 3 or -1, a null position, a position failing
                // func_175667_e, a field_71070_bA that is not a ContainerProgrammableChair, or a
                // player without configure access ends the request silently.
                if (msg.pos == null || msg.height < 0 || msg.height > 2
                        || !player.field_70170_p.func_175667_e(msg.pos)
                        || !(player.field_71070_bA instanceof ContainerProgrammableChair)
                        || !ConfigurationAccess.canConfigure(player)) return;
                ContainerProgrammableChair container = (ContainerProgrammableChair) player.field_71070_bA;
                TileEntity raw = player.field_70170_p.func_175625_s(msg.pos);
                // Only the seat whose dialog is open may change.
                if (raw != container.tile || !(raw instanceof TileEntityConnectedSeat)
                        || !container.func_75145_c(player)) return;
                TileEntityConnectedSeat seat = (TileEntityConnectedSeat) raw;
                seat.setJoin(msg.join);
                seat.setHeight(msg.height);
            });
            // No reply is sent, and the change happens later inside the lambda.
            return null;
        }
    }
}
