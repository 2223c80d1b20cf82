/*
 * Sends an arm-payload mining action to the server: a root position, a cell position and an abort
 * flag. The positions travel as packed longs. On the server, the handler runs
 * ArmPayloadHarvest.dig as a scheduled task. An IllegalArgumentException thrown there is turned
 * into a status message for the player, with the exception's text.
 */
package com.evmevel.network;

import com.evmevel.gear.ArmPayloadHarvest;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.text.TextComponentString;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

public final class MessageArmPayloadDig implements IMessage {
    private BlockPos root, cell;
    private boolean abort;

    public MessageArmPayloadDig() {}

    public MessageArmPayloadDig(BlockPos root, BlockPos cell, boolean abort) {
        this.root = root;
        this.cell = cell;
        this.abort = abort;
    }

    @Override
    public void fromBytes(ByteBuf buffer) {
        // The frame must be exactly 17 bytes, two longs plus one boolean. Frames that are shorter
        // or longer are refused before any field is read.
        if (buffer.readableBytes() != 17)
            throw new IllegalArgumentException("Invalid arm mining packet length");
        root = BlockPos.func_177969_a(buffer.readLong());
        cell = BlockPos.func_177969_a(buffer.readLong());
        abort = buffer.readBoolean();
    }

    @Override
    public void toBytes(ByteBuf buffer) {
        buffer.writeLong(root.func_177986_g());
        buffer.writeLong(cell.func_177986_g());
        buffer.writeBoolean(abort);
    }

    public static final class Handler implements IMessageHandler<
            MessageArmPayloadDig, IMessage> {
        @Override
        public IMessage onMessage(MessageArmPayloadDig message,
                                  MessageContext context) {
            EntityPlayerMP player = context.getServerHandler().field_147369_b;
            // dig runs inside the scheduled task rather than directly in the network handler.
            player.func_71121_q().func_152344_a(() -> {
                try {
                    ArmPayloadHarvest.dig(player, message.root, message.cell, message.abort);
                } catch (IllegalArgumentException denied) {
                    // The refusal reason is shown to the player instead of being dropped silently.
                    player.func_146105_b(new TextComponentString(denied.getMessage()), true);
                }
            });
            return null;
        }
    }
}
