/*
 * Carries a window id and an NBT compound of gear values from client to server, then applies them
 * to the player's open ContainerModularGear in a task handed to func_152344_a on the player's
 * world. The values travel as an int followed by an NBT tag. The handler drops the message unless
 * the tag is present, the window id matches field_75152_c of the player's field_71070_bA, and that
 * container is a ContainerModularGear. After the update it may send the tile's packet back to the
 * same player.
 */
package com.evmevel.network;

import com.evmevel.container.ContainerModularGear;
import com.evmevel.gear.GearTileEntity;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.text.TextComponentString;
import net.minecraftforge.fml.common.network.ByteBufUtils;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/** Modular-gear settings sent by the client UI for the open container. */
public final class MessageModularGear implements IMessage {
    private int window;
    private NBTTagCompound values;

    /** Constructor required for network-thread instantiation. */
    public MessageModularGear() {}

    public MessageModularGear(int window, NBTTagCompound values) {
        this.window = window;
        this.values = values;
    }

    @Override
    public void fromBytes(ByteBuf buffer) {
        window = buffer.readInt();
        values = ByteBufUtils.readTag(buffer);
    }

    @Override
    public void toBytes(ByteBuf buffer) {
        buffer.writeInt(window);
        ByteBufUtils.writeTag(buffer, values);
    }

    /** Server-side Forge message handler. */
    public static final class Handler
            implements IMessageHandler<MessageModularGear, IMessage> {
        @Override
        public IMessage onMessage(MessageModularGear message, MessageContext context) {
            EntityPlayerMP player = context.getServerHandler().field_147369_b;
            player.func_71121_q().func_152344_a(() -> {
                if (message.values == null || player.field_71070_bA.field_75152_c != message.window
                        || !(player.field_71070_bA instanceof ContainerModularGear)) {
                    return;
                }
                ContainerModularGear container = (ContainerModularGear) player.field_71070_bA;
                GearTileEntity before = container.currentTile();
                // The revision is read before update so the later comparison can tell whether the
                // update changed the tile's motionRevision; a missing tile counts as revision 0.
                int revision = before == null ? 0 : before.motionRevision();
                try {
                    container.update(player, message.values);
                } catch (IllegalArgumentException reject) {
                    player.func_146105_b(new TextComponentString(reject.getMessage()), true);
                }
                GearTileEntity current = container.currentTile();
                // The packet from func_189518_D_ goes only to this player, and only when
                // currentTile is still the same object, its motionRevision is unchanged (for
                // example after a rejected update), and func_75145_c still passes for the player.
                if (current != null && current == before && current.motionRevision() == revision
                        && container.func_75145_c(player)) {
                    player.field_71135_a.func_147359_a(current.func_189518_D_());
                }
            });
            return null;
        }
    }
}
