/*
 * Carries an armour texture choice from client to server as two ints, window id first and choice
 * second, and applies it to the stack held by the open ContainerProgrammableArmor. Any failed
 * check in the handler drops the message silently.
 */
package com.evmevel.network;

import com.evmevel.container.ContainerProgrammableArmor;
import com.evmevel.items.ItemProgrammableArmor;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.item.ItemStack;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/** Texture choice for the armour piece of the open armour dialog, addressed by its window id. */
public final class MessageProgrammableArmor implements IMessage {
    private int window, choice;

    public MessageProgrammableArmor() {
    }

    public MessageProgrammableArmor(int window, int choice) {
        this.window = window;
        this.choice = choice;
    }

    @Override
    public void fromBytes(ByteBuf buf) {
        window = buf.readInt();
        choice = buf.readInt();
        // Trailing bytes mean some other layout, so decoding stops here with an exception instead
        // of passing the message on.
        if (buf.isReadable()) throw new IllegalArgumentException("Invalid armor texture");
    }

    @Override
    public void toBytes(ByteBuf buf) {
        buf.writeInt(window);
        buf.writeInt(choice);
    }

    public static final class Handler implements IMessageHandler<MessageProgrammableArmor, IMessage> {
        @Override
        public IMessage onMessage(MessageProgrammableArmor msg, MessageContext ctx) {
            EntityPlayerMP player = ctx.getServerHandler().field_147369_b;
            player.func_71121_q().func_152344_a(() -> {
                // The open dialog must be the one the client addressed, still bound to its piece.
                if (!(player.field_71070_bA instanceof ContainerProgrammableArmor)
                        || player.field_71070_bA.field_75152_c != msg.window
                        || !player.field_71070_bA.func_75145_c(player)) return;
                // The stack comes from the container, not from the message, so the client names
                // only the window and the choice. validTexture judges the choice against that
                // stack before setTexture writes it.
                ItemStack armor = ((ContainerProgrammableArmor) player.field_71070_bA).stack(player);
                if (!ItemProgrammableArmor.validTexture(armor, msg.choice)) return;
                ItemProgrammableArmor.setTexture(armor, msg.choice);
            });
            // The work runs inside the lambda passed to func_152344_a. Returning null means no
            // reply message is sent.
            return null;
        }
    }
}
