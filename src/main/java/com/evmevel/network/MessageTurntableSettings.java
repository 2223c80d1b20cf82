/*
 * Sends a window id, an operation code and an NBT compound to the server, which passes them to the
 * ContainerTurntable the sending player has open. The operation travels as one byte and is read
 * back unsigned, so only 0 to 255 survive the round trip; 300 would arrive as 44. The handler
 * defers its work into a lambda given to func_152344_a and returns null, so no reply goes back.
 */
package com.evmevel.network;

import com.evmevel.container.ContainerTurntable;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraftforge.fml.common.network.ByteBufUtils;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/** Applies settings to the turntable container the player has open. */
public final class MessageTurntableSettings implements IMessage {
    private int window;
    private int operation;
    private NBTTagCompound settings;

    public MessageTurntableSettings() {
    }

    public MessageTurntableSettings(int window, int operation, NBTTagCompound settings) {
        this.window = window;
        this.operation = operation;
        this.settings = settings;
    }

    @Override
    public void fromBytes(ByteBuf b) {
        window = b.readInt();
        operation = b.readUnsignedByte();
        // A null tag is not rejected here; the handler drops the message when settings is null.
        settings = ByteBufUtils.readTag(b);
    }

    @Override
    public void toBytes(ByteBuf b) {
        b.writeInt(window);
        b.writeByte(operation);
        ByteBufUtils.writeTag(b, settings);
    }

    public static final class Handler implements IMessageHandler<MessageTurntableSettings, IMessage> {
        @Override
        public IMessage onMessage(MessageTurntableSettings message, MessageContext context) {
            EntityPlayerMP player = context.getServerHandler().field_147369_b;
            player.func_71121_q().func_152344_a(() -> {
                // The settings apply only while the open container still has the same window id
                // and is a ContainerTurntable. A message sent for a window that has since closed
                // or been replaced is therefore dropped.
                if (message.settings == null || player.field_71070_bA.field_75152_c != message.window
                        || !(player.field_71070_bA instanceof ContainerTurntable)) {
                    return;
                }
                ContainerTurntable container = (ContainerTurntable) player.field_71070_bA;
                // Any exception from update is caught inside the lambda, and its message string is
                // handed to the tile through failure; getMessage can be null.
                try {
                    container.update(player, message.operation, message.settings);
                } catch (Exception failure) {
                    container.tile.failure(failure.getMessage());
                }
            });
            return null;
        }
    }
}
