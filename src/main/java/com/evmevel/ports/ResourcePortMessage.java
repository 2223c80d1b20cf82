/*
 * Carries a dialog edit from client to server as the window id, packed settings, Redstone mode,
 * channels and an optional housing choice. fromBytes checks every field and sets valid only when
 * all checks pass. The handler then applies the message on the server thread, and only if the
 * player's open container is a ResourcePortContainer with the same window id.
 */
package com.evmevel.ports;

import com.evmevel.redstone.ChannelData;
import com.evmevel.redstone.ChannelList;

import io.netty.buffer.ByteBuf;

import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.text.TextComponentString;
import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

public final class ResourcePortMessage implements IMessage {
    private int window;
    private int mode;
    private ResourcePortSettings settings;
    private ChannelList channels;
    private boolean valid;

    public ResourcePortMessage() {
    }

    public ResourcePortMessage(int window, ResourcePortSettings settings, int mode,
            ChannelList channels) {
        this.window = window;
        this.settings = settings;
        this.mode = mode;
        this.channels = channels;
        valid = true;
    }

    @Override
    public void toBytes(ByteBuf buffer) {
        buffer.writeInt(window);
        // Packs six faces at two bits each into the low 12 bits; if every face has ordinal 1, the
        // result is 0x555.
        int faces = 0;
        for (int i = 0; i < 6; i++) {
            faces |= settings.face(i).ordinal() << i * 2;
        }
        buffer.writeShort(faces);
        buffer.writeLong(settings.throughput);
        buffer.writeBoolean(settings.pullInputs);
        buffer.writeByte(settings.onTexture.ordinal());
        buffer.writeByte(mode);
        ChannelData.write(buffer, channels);
        buffer.writeInt(settings.housingChoice);
    }

    @Override
    public void fromBytes(ByteBuf buffer) {
        // Cleared first, so every early return below leaves the message rejected.
        valid = false;
        // Buffers whose length falls outside the accepted range are rejected before any field is
        // read.
        if (buffer.readableBytes() < 18 || buffer.readableBytes() > 278) {
            return;
        }
        try {
            window = buffer.readInt();
            int packed = buffer.readUnsignedShort();
            // Only 12 bits carry faces; any bit set above them rejects the packet.
            if ((packed & 0xf000) != 0) {
                return;
            }
            ResourcePortSettings.Face[] faces = new ResourcePortSettings.Face[6];
            for (int i = 0; i < faces.length; i++) {
                int face = packed >> i * 2 & 3;
                // A two-bit value can reach 3, which may exceed the number of Face constants.
                if (face >= ResourcePortSettings.Face.values().length) {
                    return;
                }
                faces[i] = ResourcePortSettings.Face.values()[face];
            }
            long rate = buffer.readLong();
            int pull = buffer.readUnsignedByte();
            int art = buffer.readUnsignedByte();
            mode = buffer.readUnsignedByte();
            // The pull flag is read as a byte and must be 0 or 1.
            if (rate < 0L || pull > 1 || art >= ResourcePortSettings.OnTexture.values().length
                    || mode > 2) {
                return;
            }
            channels = ChannelData.readField(buffer, 0);
            // Malformed channel data makes readField return null, which rejects the packet.
            if (channels == null) {
                return;
            }
            // After the channels, exactly zero or four bytes may remain; none means no housing was
            // sent, which becomes -1.
            if (buffer.readableBytes() != 0 && buffer.readableBytes() != 4) {
                return;
            }
            int housing = buffer.isReadable() ? buffer.readInt() : -1;
            settings = new ResourcePortSettings(faces, rate, pull != 0,
                    ResourcePortSettings.OnTexture.values()[art], housing);
            valid = true;
        } catch (RuntimeException e) {
            valid = false;
        }
    }

    public static final class Handler implements IMessageHandler<ResourcePortMessage, IMessage> {
        @Override
        public IMessage onMessage(ResourcePortMessage message, MessageContext context) {
            if (!message.valid) {
                return null;
            }
            EntityPlayerMP player = context.getServerHandler().field_147369_b;
            // Network handling runs off the main thread, so the work is scheduled onto the
            // server's main thread.
            player.func_71121_q().func_152344_a(() -> {
                // The window id must match the container the player currently has open, so stale
                // packets for a closed dialog are dropped.
                if (player.field_71070_bA.field_75152_c != message.window
                        || !(player.field_71070_bA instanceof ResourcePortContainer)) {
                    return;
                }
                try {
                    ((ResourcePortContainer) player.field_71070_bA).update(player, message.settings,
                            message.mode, message.channels);
                } catch (IllegalArgumentException e) {
                    player.func_146105_b(new TextComponentString(e.getMessage()), true);
                }
            });
            return null;
        }
    }
}
