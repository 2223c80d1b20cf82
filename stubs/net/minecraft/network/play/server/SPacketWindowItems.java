// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.network.play.server;

import java.io.IOException;
import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayClient;

public class SPacketWindowItems implements Packet<INetHandlerPlayClient> {
    private int windowId;
    private java.util.List<net.minecraft.item.ItemStack> itemStacks;
    public SPacketWindowItems() { }
    public SPacketWindowItems(int windowId, net.minecraft.util.NonNullList<net.minecraft.item.ItemStack> stacks) {
        this.windowId = windowId; this.itemStacks = new java.util.ArrayList<>();
        for (net.minecraft.item.ItemStack s : stacks) itemStacks.add(s.func_77946_l());
    }
    public void func_148837_a(PacketBuffer buf) throws IOException { windowId = buf.readUnsignedByte(); int n = buf.readShort(); itemStacks = new java.util.ArrayList<>(); for (int i = 0; i < n; i++) itemStacks.add(buf.func_150791_c()); }
    public void func_148840_b(PacketBuffer buf) throws IOException { buf.writeByte(windowId); buf.writeShort(itemStacks.size()); for (net.minecraft.item.ItemStack s : itemStacks) buf.func_150788_a(s); }
    public void func_148833_a(INetHandlerPlayClient handler) { handler.handleWindowItems(this); }
    public int func_148911_c() { return windowId; }
    public java.util.List<net.minecraft.item.ItemStack> func_148910_d() { return itemStacks; }
}
