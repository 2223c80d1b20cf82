// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.network.play.server;

import java.io.IOException;
import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayClient;

public class SPacketHeldItemChange implements Packet<INetHandlerPlayClient> {
    private int heldItemHotbarIndex;
    public SPacketHeldItemChange() { }
    public SPacketHeldItemChange(int slot) { this.heldItemHotbarIndex = slot; }
    public void func_148837_a(PacketBuffer buf) throws IOException { heldItemHotbarIndex = buf.readByte(); }
    public void func_148840_b(PacketBuffer buf) throws IOException { buf.writeByte(heldItemHotbarIndex); }
    public void func_148833_a(INetHandlerPlayClient handler) { handler.handleHeldItemChange(this); }
    public int func_149385_c() { return heldItemHotbarIndex; }
}
