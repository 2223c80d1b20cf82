// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.network.play.server;

import java.io.IOException;
import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayClient;

public class SPacketCustomPayload implements Packet<INetHandlerPlayClient> {
    private String channel;
    private PacketBuffer data;
    public SPacketCustomPayload() { }
    public SPacketCustomPayload(String channel, PacketBuffer data) {
        this.channel = channel; this.data = data;
        if (data.writerIndex() > 1048576) throw new IllegalArgumentException("Payload may not be larger than 1048576 bytes");
    }
    public void func_148837_a(PacketBuffer buf) throws IOException { channel = buf.func_150789_c(20); int n = buf.readableBytes(); if (n < 0 || n > 1048576) throw new IOException("Payload may not be larger than 1048576 bytes"); data = new PacketBuffer(buf.readBytes(n)); }
    public void func_148840_b(PacketBuffer buf) throws IOException { buf.func_180714_a(channel); buf.writeBytes(data, data.readerIndex(), data.readableBytes()); }
    public void func_148833_a(INetHandlerPlayClient handler) { handler.handleCustomPayload(this); }
    public String func_149169_c() { return channel; }
    public PacketBuffer func_180735_b() { return data; }
}
