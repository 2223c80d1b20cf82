// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.network.play.client;

import java.io.IOException;
import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayServer;

public class CPacketCustomPayload implements Packet<INetHandlerPlayServer> {
    private String channel;
    private PacketBuffer data;
    public CPacketCustomPayload() { }
    public CPacketCustomPayload(String channel, PacketBuffer data) {
        this.channel = channel; this.data = data;
        if (data.writerIndex() > 32767) throw new IllegalArgumentException("Payload may not be larger than 32767 bytes");
    }
    public void func_148837_a(PacketBuffer buf) throws IOException {
        channel = buf.func_150789_c(20);
        int n = buf.readableBytes();
        if (n < 0 || n > 32767) throw new IOException("Payload may not be larger than 32767 bytes");
        data = new PacketBuffer(buf.readBytes(n));
    }
    /**
     * The payload is written without moving its reader index, so it can be written again; Netty's
     * writeBytes(ByteBuf), which the game calls, consumes it.
     */
    public void func_148840_b(PacketBuffer buf) throws IOException { buf.func_180714_a(channel); buf.writeBytes(data, data.readerIndex(), data.readableBytes()); }
    public void func_148833_a(INetHandlerPlayServer handler) { handler.processCustomPayload(this); }
    public String func_149559_c() { return channel; }
    public PacketBuffer func_180760_b() { return data; }
}
