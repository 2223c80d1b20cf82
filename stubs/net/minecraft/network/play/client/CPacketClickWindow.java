// Stand-in for Minecraft 1.12.2 (no registry serves it): what the client's controller sends.
package net.minecraft.network.play.client;

import java.io.IOException;
import net.minecraft.inventory.ClickType;
import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayServer;

// A slot click made on the client's copy of a container, repeated by the server on its own.
public class CPacketClickWindow implements Packet<INetHandlerPlayServer> {
    private int windowId, slotId, packedClickData;
    private ClickType mode;
    public CPacketClickWindow() { }
    public CPacketClickWindow(int windowId, int slotId, int button, ClickType mode) { this.windowId = windowId; this.slotId = slotId; this.packedClickData = button; this.mode = mode; }
    /**
     * Reads and writes only window, slot, button and click type; the game's packet also carries an
     * action number and the clicked item stack.
     */
    public void func_148837_a(PacketBuffer buf) throws IOException { windowId = buf.readByte(); slotId = buf.readShort(); packedClickData = buf.readByte(); mode = buf.func_179257_a(ClickType.class); }
    public void func_148840_b(PacketBuffer buf) throws IOException { buf.writeByte(windowId); buf.writeShort(slotId); buf.writeByte(packedClickData); buf.func_179249_a(mode); }
    public void func_148833_a(INetHandlerPlayServer handler) { handler.processClickWindow(this); }
    public int func_149548_c() { return windowId; }
    public int func_149544_d() { return slotId; }
    public int func_149543_e() { return packedClickData; }
    public ClickType func_186993_f() { return mode; }
}
