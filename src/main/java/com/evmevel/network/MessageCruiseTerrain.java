/*
 * Carries one square terrain tile for the cruise view: an entity id, a tile origin, a power-of-two
 * step, 64×64 RGB pixels and an optional 17×17 height grid. The handler passes the decoded tile
 * straight to the proxy.
 */
package com.evmevel.network;

import com.evmevel.EvmeVel;

import io.netty.buffer.ByteBuf;

import net.minecraftforge.fml.common.network.simpleimpl.IMessage;
import net.minecraftforge.fml.common.network.simpleimpl.IMessageHandler;
import net.minecraftforge.fml.common.network.simpleimpl.MessageContext;

public final class MessageCruiseTerrain implements IMessage {

    public static final int SIZE = 64;
    public static final int HEIGHT_GRID = 17;

    public int entity;
    public int x;
    public int z;
    public int step;
    public int[] pixels;
    public byte[] heights;

    public MessageCruiseTerrain() { }

    public MessageCruiseTerrain(int entity, int x, int z, int step, int[] pixels, byte[] heights) {
        this.entity = entity; this.x = x; this.z = z; this.step = step; this.pixels = pixels; this.heights = heights;
    }

    @Override public void toBytes(ByteBuf out) {
        out.writeInt(entity); out.writeInt(x); out.writeInt(z); out.writeInt(step);
        // Each pixel is written as 3 bytes without its alpha byte, and pixels must hold SIZE*SIZE
        // entries for fromBytes to accept the length.
        for (int color : pixels) out.writeMedium(color);
        if (heights != null) out.writeBytes(heights);
    }

    @Override public void fromBytes(ByteBuf in) {
        // four int header fields followed by 3-byte pixels
        int extra = in.readableBytes() - 16 - SIZE * SIZE * 3;
        if (extra != 0 && extra != HEIGHT_GRID * HEIGHT_GRID) throw new IllegalArgumentException("Invalid cruise tile size");
        entity = in.readInt(); x = in.readInt(); z = in.readInt(); step = in.readInt();
        // Step must be a power of two from 4 to 4096; for example, 16 passes, 12 fails the bit
        // count and 2 fails the lower bound.
        if (step < 4 || step > 4096 || Integer.bitCount(step) != 1) throw new IllegalArgumentException("Invalid cruise tile scale");
        pixels = new int[SIZE * SIZE];
        // Alpha is set opaque on read because the wire format drops it.
        for (int i = 0; i < pixels.length; i++) pixels[i] = 0xFF000000 | in.readUnsignedMedium();
        if (extra != 0) { heights = new byte[extra]; in.readBytes(heights); }
    }

    public static final class Handler implements IMessageHandler<MessageCruiseTerrain, IMessage> {
        @Override public IMessage onMessage(MessageCruiseTerrain image, MessageContext context) {
            EvmeVel.proxy.cruiseTerrain(image);
            return null;
        }
    }
}
