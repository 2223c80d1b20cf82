/*
 * Carries a diagonal wall's geometry and fill from its dialog to the server. Decoding throws on
 * any out-of-range value or leftover byte. The handler checks everything again, then requires a
 * diagonal-shaped BlockProgrammableWall at the position. The position must also hold the tile of
 * the open ContainerAnimatedScreenSelector, and only that tile receives setDiagonalGeometry.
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

/**
 * Shape of a programmable diagonal wall: geometry 0 plain, 1 full width, 2 half height, and the
 * fill 0..3. Exactly 10 bytes on the wire.
 */
public final class MessageDiagonalGeometry implements IMessage {
    private BlockPos pos;
    private int geometry, fill;

    public MessageDiagonalGeometry() {
    }

    public MessageDiagonalGeometry(BlockPos pos, int geometry, int fill) {
        this.pos = pos;
        this.geometry = geometry;
        this.fill = fill;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        pos = BlockPos.func_177969_a(buf.readLong());
        geometry = buf.readUnsignedByte();
        fill = buf.readUnsignedByte();
        // The wire holds 8 + 1 + 1 bytes. Unsigned bytes cannot be negative, so only the upper
        // bounds are tested, and any byte past the tenth fails the message.
        if (geometry > 2 || fill > 3 || buf.isReadable()) throw new IllegalArgumentException("Invalid diagonal geometry");
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeLong(pos.func_177986_g());
        // writeByte keeps only the low 8 bits. Values within 0..2 and 0..3 come back unchanged
        // after decoding.
        buf.writeByte(geometry);
        buf.writeByte(fill);
    }

    public static final class Handler implements IMessageHandler<MessageDiagonalGeometry, IMessage> {
        @Override
        public IMessage onMessage(MessageDiagonalGeometry msg, MessageContext ctx) {
            EntityPlayerMP player = ctx.getServerHandler().field_147369_b;
            player.func_71121_q().func_152344_a(() -> {
                // The ranges are checked again here as well as in fromBytes, so a message that
                // never passed through decoding is still bounded.
                if (msg.pos == null || msg.geometry < 0 || msg.geometry > 2 || msg.fill < 0 || msg.fill > 3
                        || !player.field_70170_p.func_175667_e(msg.pos) || !ConfigurationAccess.canConfigure(player)
                        || !(player.field_71070_bA instanceof ContainerAnimatedScreenSelector)) return;
                Block block = player.field_70170_p.func_180495_p(msg.pos).func_177230_c();
                // The block must be a programmable wall in its diagonal shape. A wall of any other
                // shape is left untouched.
                if (!(block instanceof BlockProgrammableWall) || !((BlockProgrammableWall) block).isDiagonalShape()) return;
                ContainerAnimatedScreenSelector container = (ContainerAnimatedScreenSelector) player.field_71070_bA;
                // Only the wall whose dialog is open may change.
                if (container.getTileEntity() == player.field_70170_p.func_175625_s(msg.pos) && container.func_75145_c(player))
                    container.getTileEntity().setDiagonalGeometry(msg.geometry, msg.fill);
            });
            return null;
        }
    }
}
