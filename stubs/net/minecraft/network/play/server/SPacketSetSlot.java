// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.network.play.server;

import java.io.IOException;
import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayClient;

public class SPacketSetSlot implements Packet<INetHandlerPlayClient> {
    private int windowId, slot;
    private net.minecraft.item.ItemStack item = net.minecraft.item.ItemStack.field_190927_a;
    public SPacketSetSlot() { }
    public SPacketSetSlot(int windowId, int slot, net.minecraft.item.ItemStack item) { this.windowId = windowId; this.slot = slot; this.item = item.func_77946_l(); }
    public void func_148837_a(PacketBuffer buf) throws IOException { windowId = buf.readByte(); slot = buf.readShort(); item = buf.func_150791_c(); }
    public void func_148840_b(PacketBuffer buf) throws IOException { buf.writeByte(windowId); buf.writeShort(slot); buf.func_150788_a(item); }
    public void func_148833_a(INetHandlerPlayClient handler) { handler.handleSetSlot(this); }
    public int func_149175_c() { return windowId; }
    public int func_149173_d() { return slot; }
    public net.minecraft.item.ItemStack func_149174_e() { return item; }
}
