// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.network.play.client;

import java.io.IOException;
import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayServer;

/**
 * The client's selected hotbar slot, carried as one short.
 */
public class CPacketHeldItemChange implements Packet<INetHandlerPlayServer> {
    private int slotId;
    public CPacketHeldItemChange() { }
    public CPacketHeldItemChange(int slot) { this.slotId = slot; }
    public void func_148837_a(PacketBuffer buf) throws IOException { slotId = buf.readShort(); }
    public void func_148840_b(PacketBuffer buf) throws IOException { buf.writeShort(slotId); }
    public void func_148833_a(INetHandlerPlayServer handler) { handler.processHeldItemChange(this); }
    public int func_149614_c() { return slotId; }
}
