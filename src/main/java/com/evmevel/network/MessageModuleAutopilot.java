/*
 * Carries an autopilot module configuration for one slot of a module rack: window id, rack
 * position, slot, a sequence number, and AutopilotModuleSettings with channels, activation, a
 * marker block name and its metadata. fromBytes checks the layout strictly and throws on any
 * mismatch, and the handler queues apply on the player's world through func_152344_a. apply
 * accepts the change only where func_152345_ab is true, the player's open ContainerModuleRack has
 * the same window id and tile position, and ConfigurationAccess.canEditDialog allows editing. The
 * rack tile then decides through configureModule, and WorldActionAuthorization.authorize runs only
 * after that succeeds.
 */
package com.evmevel.network;

import com.evmevel.container.ContainerModuleRack;
import com.evmevel.items.ConfigurationAccess;
import com.evmevel.rack.AutopilotModuleSettings;
import com.evmevel.redstone.ChannelList;
import com.evmevel.tiles.WorldActionAuthorization;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

import net.minecraft.block.Block;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.init.Blocks;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

/** Client-to-server autopilot module configuration. */
public final class MessageModuleAutopilot implements IMessage {
    private int window;
    private int slot;
    private long sequence;
    private BlockPos pos;
    private AutopilotModuleSettings settings;

    public MessageModuleAutopilot() {}

    public MessageModuleAutopilot(int window, BlockPos pos, int slot, long sequence,
            AutopilotModuleSettings settings) {
        this.window = window;
        this.pos = pos;
        this.slot = slot;
        this.sequence = sequence;
        this.settings = settings;
    }

    @Override
    public void toBytes(ByteBuf out) {
        out.writeInt(window);
        out.writeLong(pos.func_177986_g());
        out.writeByte(slot);
        out.writeLong(sequence);
        // Slot, channel count, activation, marker length and metadata each travel as one byte, so
        // fromBytes reads them back unsigned in 0..255. The marker name is written as US-ASCII
        // bytes behind its length.
        out.writeByte(settings.channels.size());
        for (int index = 0; index < settings.channels.size(); index++) {
            out.writeInt(settings.channels.get(index));
        }
        out.writeByte(settings.activation);
        byte[] marker = settings.marker.getBytes(StandardCharsets.US_ASCII);
        out.writeByte(marker.length);
        out.writeBytes(marker);
        out.writeByte(settings.markerMetadata);
    }

    @Override
    public void fromBytes(ByteBuf in) {
        // Whole-payload bounds: the largest legal message is 22 fixed bytes plus 64 channels of 4
        // bytes, then activation, marker length, a 128-byte marker and metadata, so 22 + 256 + 1 +
        // 1 + 128 + 1 = 409.
        if (in.readableBytes() < 25 || in.readableBytes() > 409) {
            throw new IllegalArgumentException("Malformed module configuration length");
        }
        window = in.readInt();
        pos = BlockPos.func_177969_a(in.readLong());
        slot = in.readUnsignedByte();
        sequence = in.readLong();
        int count = in.readUnsignedByte();
        // After the count byte, the rest must hold count ints plus the activation, marker-length
        // and metadata bytes; for 3 channels at least 15 bytes must remain. The slot must also be
        // below 4 and the sequence non-negative.
        if (slot >= 4 || sequence < 0L || count > 64
                || in.readableBytes() < count * 4 + 3) {
            throw new IllegalArgumentException("Malformed module slot/channels");
        }
        int[] channels = new int[count];
        for (int index = 0; index < count; index++) {
            channels[index] = in.readInt();
        }
        int activation = in.readUnsignedByte();
        int length = in.readUnsignedByte();
        // The marker length must be 1..128, and exactly the marker plus one metadata byte must
        // remain, so trailing bytes are refused; a 15-byte name needs exactly 16 readable bytes
        // here.
        if (length < 1 || length > 128 || in.readableBytes() != length + 1) {
            throw new IllegalArgumentException("Malformed module marker length");
        }
        byte[] marker = new byte[length];
        in.readBytes(marker);
        settings = new AutopilotModuleSettings(ChannelList.of(channels), activation,
                new String(marker, StandardCharsets.US_ASCII), in.readUnsignedByte());
    }

    /** Checks the open rack container, edit permission and marker block, then configures the module. */
    public static boolean apply(EntityPlayerMP player, MessageModuleAutopilot message) {
        if (!player.func_71121_q().func_152345_ab() || message.pos == null || message.settings == null
                || !(player.field_71070_bA instanceof ContainerModuleRack)) {
            return false;
        }
        ContainerModuleRack access = (ContainerModuleRack) player.field_71070_bA;
        if (access.field_75152_c != message.window || !access.tile.func_174877_v().equals(message.pos)
                || !access.func_75145_c(player)
                || !ConfigurationAccess.canEditDialog(player, player.field_70170_p, message.pos)) {
            return false;
        }
        // The marker name is resolved by Block.func_149684_b; a null result or
        // Blocks.field_150350_a rejects the whole message before the tile is touched.
        Block marker = Block.func_149684_b(message.settings.marker);
        if (marker == null || marker == Blocks.field_150350_a) {
            return false;
        }
        if (!access.tile.configureModule(message.slot, message.sequence, message.settings)) {
            return false;
        }
        // Authorization is reached only when configureModule returned true, so a refused slot or
        // sequence never calls authorize.
        WorldActionAuthorization.authorize(access.tile, player);
        return true;
    }

    /** Server-side handler that applies the message on the world thread. */
    public static final class Handler implements IMessageHandler<MessageModuleAutopilot, IMessage> {
        @Override
        public IMessage onMessage(final MessageModuleAutopilot message, final MessageContext context) {
            EntityPlayerMP player = context.getServerHandler().field_147369_b;
            // The boolean result of apply is discarded, and the client gets no reply.
            player.func_71121_q().func_152344_a(() -> apply(player, message));
            return null;
        }
    }
}
