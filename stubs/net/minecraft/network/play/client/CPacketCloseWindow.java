// Stand-in for Minecraft 1.12.2 (no registry serves it): what the client player sends.
package net.minecraft.network.play.client;

import java.io.IOException;
import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayServer;

// The client closed the screen over this window: the server closes its container.
public class CPacketCloseWindow implements Packet<INetHandlerPlayServer> {
    private int windowId;
    public CPacketCloseWindow() { }
    public CPacketCloseWindow(int windowId) { this.windowId = windowId; }
    public void func_148837_a(PacketBuffer buf) throws IOException { windowId = buf.readByte(); }
    public void func_148840_b(PacketBuffer buf) throws IOException { buf.writeByte(windowId); }
    public void func_148833_a(INetHandlerPlayServer handler) { handler.processCloseWindow(this); }
}
