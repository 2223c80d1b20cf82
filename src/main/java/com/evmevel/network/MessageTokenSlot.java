/*
 * Carries a token-slot screen's settings from client to server: mode, an any flag, a mask, channel
 * text and an optional mount pose. withMount stores the pose only when enabled, and height -1
 * marks it absent, so toBytes adds the three pose bytes only when height is 0 or more. The handler
 * checks the window id, container type, value ranges and parsed channel list before applying
 * anything. A navigation table takes the settings through configureDisplay. Other tiles are
 * configured directly, get the mount pose if one was sent, then refresh their redstone channels.
 */
package com.evmevel.network;

import com.evmevel.blocks.BlockTokenSlot;
import com.evmevel.blocks.SignalControlMount;
import com.evmevel.container.ContainerTokenSlot;
import com.evmevel.redstone.ChannelList;
import com.evmevel.redstone.TransmitterSlots;
import com.evmevel.tiles.TileEntityNavigationTable;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraftforge.fml.common.network.ByteBufUtils;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

public final class MessageTokenSlot implements IMessage {
    private int window, mode, mask;
    private boolean any;
    private String channels;
    /**
     * height -1 means no mount pose; tilt and direction matter only when height is 0 or more.
     */
    private int height = -1, tilt, direction;

    public MessageTokenSlot() {
    }

    public MessageTokenSlot(int window, int mode, boolean any, int mask, String channels) {
        this.window = window;
        this.mode = mode;
        this.any = any;
        this.mask = mask;
        this.channels = channels;
    }

    /**
     * With enabled false the default pose is kept, so the message sends no pose bytes.
     */
    public MessageTokenSlot withMount(boolean enabled, int height, int tilt, int direction) {
        if (enabled) {
            this.height = height;
            this.tilt = tilt;
            this.direction = direction;
        }
        return this;
    }

    /**
     * Returns -1 when no pose was set or decoded.
     */
    public int mountHeight() {
        return height;
    }

    public int mountTilt() {
        return tilt;
    }

    public int mountDirection() {
        return direction;
    }

    @Override
    public void fromBytes(ByteBuf b) {
        window = b.readInt();
        mode    = b.readUnsignedByte();
        any     = b.readBoolean();
        mask = b.readUnsignedByte();
        // The length prefix is a varint of at most two bytes and counts UTF-8 bytes, not
        // characters.
        int bytes = ByteBufUtils.readVarInt(b, 2);
        // Caps the byte count at 1024 and at what the buffer still holds, so the read below stays
        // inside the buffer.
        if (bytes < 0 || bytes > 1024 || bytes > b.readableBytes())
            throw new IllegalArgumentException("Mount channel text too long");
        // Decodes without moving the reader index, hence the explicit skip after it.
        channels = b.toString(b.readerIndex(), bytes, StandardCharsets.UTF_8);
        b.skipBytes(bytes);
        // A second cap on decoded characters, since 1024 bytes can decode to more than 256
        // characters; 1000 ASCII bytes, for example, give 1000 characters and throw.
        if (channels.length() > 256)
            throw new IllegalArgumentException("Mount channel text too long");
        // Reset so a message without the extension keeps the no-pose marker.
        height = -1;
        // Optional three-byte mount pose follows the channel text
        if (b.readableBytes() != 0) {
            // Trailing data must be exactly 3 bytes; 2 leftover bytes, for example, throw.
            if (b.readableBytes() != 3)
                throw new IllegalArgumentException("Invalid mount pose extension");
            height = b.readUnsignedByte();
            tilt = b.readUnsignedByte();
            direction = b.readUnsignedByte();
            if (!SignalControlMount.valid(height, tilt, direction))
                throw new IllegalArgumentException("Invalid mount pose");
        }
    }

    @Override
    public void toBytes(ByteBuf b) {
        b.writeInt(window);
        b.writeByte(mode);
        b.writeBoolean(any);
        b.writeByte(mask);
        // Writes a varint byte length followed by the UTF-8 bytes, the layout fromBytes reads
        // back.
        ByteBufUtils.writeUTF8String(b, channels);
        if (height >= 0) {
            b.writeByte(height);
            b.writeByte(tilt);
            b.writeByte(direction);
        }
    }

    public static final class Handler implements IMessageHandler<MessageTokenSlot, IMessage> {
        @Override
        public IMessage onMessage(MessageTokenSlot m, MessageContext c) {
            EntityPlayerMP p = c.getServerHandler().field_147369_b;
            p.func_71121_q().func_152344_a(() -> {
                // mask must be 0, 127 or a single bit from 2 to 64: 8 passes, while 6 has two bits
                // and 1 is below range; mode must be at most 3.
                if (p.field_71070_bA.field_75152_c != m.window
                        || !(p.field_71070_bA instanceof ContainerTokenSlot)
                        || m.mode > 3
                        || m.mask != 0 && m.mask != 127 && (m.mask < 2 || m.mask > 64 || Integer.bitCount(m.mask) != 1)
                        || m.channels.length() > 256)
                    return;
                ContainerTokenSlot container = (ContainerTokenSlot) p.field_71070_bA;
                ChannelList parsed = ChannelList.parse(m.channels);
                // The channel text is parsed before this test, so a null result, a carried machine
                // or a container the player can no longer use ends the request.
                if (container.carriedMachine() || !container.func_75145_c(p) || parsed == null)
                    return;
                // A pose is accepted only when the tile's block is a BlockTokenSlot and the values
                // pass SignalControlMount.valid again.
                if (m.height >= 0 && (!(container.tile.func_145838_q() instanceof BlockTokenSlot)
                        || !SignalControlMount.valid(m.height, m.tilt, m.direction)))
                    return;
                if (container.tile instanceof TileEntityNavigationTable) {
                    TileEntityNavigationTable tile = (TileEntityNavigationTable) container.tile;
                    // Keeps the table's current screen settings and ignores any mount pose.
                    tile.configureDisplay(tile.screenSettings(), m.any, m.mask, m.mode, parsed);
                } else {
                    container.tile . configure(m.any, m.mask, m.mode);
                    if (m.height >= 0)
                        container.tile.configureMount(m.height, m.tilt, m.direction);
                    // Runs last, after configure and the optional mount change.
                    container.tile.setRedstoneChannels(TransmitterSlots.channels(container.tile));
                }
            });
            return null;
        }
    }
}
