/*
 * Sets the side finish of the block whose screen selector dialog the player has open. The message
 * is a packed position and a texture number, written and read in that order, and fromBytes throws
 * on trailing bytes. The handler queues its checks on the player's world thread and changes
 * nothing unless every check passes.
 */
package com.evmevel.network;

import com.evmevel.container.ContainerAnimatedScreenSelector;
import com.evmevel.items.ConfigurationAccess;
import com.evmevel.tiles.ScreenHousingTextures;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/** Side finish of a programmable block; -1 means the sides follow the main texture. */
public final class MessageSideTexture implements IMessage {
    private BlockPos pos;
    private int texture;

    public MessageSideTexture() {
    }

    /**
     * The handler accepts only -1 or a choice that ScreenHousingTextures.validChoice allows, and
     * drops anything else.
     */
    public MessageSideTexture(BlockPos pos, int texture) {
        this.pos = pos;
        this.texture = texture;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        pos = BlockPos.func_177969_a(buf.readLong());
        texture = buf.readInt();
        if (buf.isReadable()) throw new IllegalArgumentException("Invalid side texture");
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeLong(pos.func_177986_g());
        buf.writeInt(texture);
    }

    public static final class Handler implements IMessageHandler<MessageSideTexture, IMessage> {
        @Override
        public IMessage onMessage(MessageSideTexture msg, MessageContext ctx) {
            EntityPlayerMP player = ctx.getServerHandler().field_147369_b;
            player.func_71121_q().func_152344_a(() -> {
                // && binds tighter than ||, so -1 skips validChoice and any other value must pass
                // it. The position must also be loaded and the player allowed to configure.
                if (msg.pos == null || msg.texture != -1 && !ScreenHousingTextures.validChoice(msg.texture)
                        || !player.field_70170_p.func_175667_e(msg.pos) || !ConfigurationAccess.canConfigure(player)
                        || !(player.field_71070_bA instanceof ContainerAnimatedScreenSelector)) return;
                ContainerAnimatedScreenSelector container = (ContainerAnimatedScreenSelector) player.field_71070_bA;
                // Only the block whose dialog is open may change.
                if (container.getTileEntity() == player.field_70170_p.func_175625_s(msg.pos) && container.func_75145_c(player))
                    container.getTileEntity().setSideTexture(msg.texture);
            });
            return null;
        }
    }
}
