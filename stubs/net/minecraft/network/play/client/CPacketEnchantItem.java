// Stand-in for Minecraft 1.12.2 (no registry serves it): what the client's controller sends.
package net.minecraft.network.play.client;

import java.io.IOException;
import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayServer;

// A container's button, pressed on the client and run by the server's open container.
public class CPacketEnchantItem implements Packet<INetHandlerPlayServer> {
    private int windowId, button;
    public CPacketEnchantItem() { }
    public CPacketEnchantItem(int windowId, int button) { this.windowId = windowId; this.button = button; }
    public void func_148837_a(PacketBuffer buf) throws IOException { windowId = buf.readByte(); button = buf.readByte(); }
    public void func_148840_b(PacketBuffer buf) throws IOException { buf.writeByte(windowId); buf.writeByte(button); }
    public void func_148833_a(INetHandlerPlayServer handler) { handler.processEnchantItem(this); }
    public int func_149539_c() { return windowId; }
    public int func_149537_d() { return button; }
}
