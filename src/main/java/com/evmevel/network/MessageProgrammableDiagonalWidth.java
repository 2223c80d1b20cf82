/*
 * Sends a diagonal wall's full-width flag from the dialog to the server as the packed block
 * position followed by one boolean byte. The handler applies it only when all of these hold: the
 * block there is a BlockProgrammableWall of diagonal shape, the player may configure, and the open
 * ContainerAnimatedScreenSelector is bound to the tile entity at that same position.
 */
package com.evmevel.network;

import com.evmevel.blocks.BlockProgrammableWall;
import com.evmevel.container.ContainerAnimatedScreenSelector;
import com.evmevel.items.ConfigurationAccess;

import io.netty.buffer.ByteBuf;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/** Full-width toggle of a programmable diagonal wall. Exactly 9 bytes on the wire. */
public final class MessageProgrammableDiagonalWidth implements IMessage {
    private BlockPos pos;
    private boolean fullWidth;

    public MessageProgrammableDiagonalWidth() {
    }

    public MessageProgrammableDiagonalWidth(BlockPos pos, boolean fullWidth) {
        this.pos = pos;
        this.fullWidth = fullWidth;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        pos = BlockPos.func_177969_a(buf.readLong());
        int value = buf.readUnsignedByte();
        // Only 0 and 1 are accepted, and nothing may follow. A byte of 2, or any tenth byte, makes
        // decoding throw rather than being read as true.
        if (value > 1 || buf.isReadable()) throw new IllegalArgumentException("Invalid diagonal width");
        fullWidth = value == 1;
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeLong(pos.func_177986_g());
        buf.writeBoolean(fullWidth);
    }

    public static final class Handler implements IMessageHandler<MessageProgrammableDiagonalWidth, IMessage> {
        @Override
        public IMessage onMessage(MessageProgrammableDiagonalWidth msg, MessageContext ctx) {
            EntityPlayerMP player = ctx.getServerHandler().field_147369_b;
            player.func_71121_q().func_152344_a(() -> {
                // The cheap checks come first, and any failure returns silently, so a rejected
                // toggle leaves the wall unchanged and sends nothing back.
                if (msg.pos == null || !player.field_70170_p.func_175667_e(msg.pos) || !ConfigurationAccess.canConfigure(player)
                        || !(player.field_71070_bA instanceof ContainerAnimatedScreenSelector)) return;
                Block block = player.field_70170_p.func_180495_p(msg.pos).func_177230_c();
                if (!(block instanceof BlockProgrammableWall) || !((BlockProgrammableWall) block).isDiagonalShape()) return;
                ContainerAnimatedScreenSelector container = (ContainerAnimatedScreenSelector) player.field_71070_bA;
                // Comparing the container's tile entity by identity with the one at msg.pos stops
                // a stale or forged position from changing any wall other than the one whose
                // dialog is open.
                if (container.getTileEntity() == player.field_70170_p.func_175625_s(msg.pos) && container.func_75145_c(player))
                    container.getTileEntity().setDiagonalFullWidth(msg.fullWidth);
            });
            return null;
        }
    }
}
