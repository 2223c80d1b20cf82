// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.network.play.server;

import java.io.IOException;
import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayClient;

public class SPacketEntityMetadata implements Packet<INetHandlerPlayClient> {
    private int entityId;
    private java.util.List<net.minecraft.network.datasync.EntityDataManager.DataEntry<?>> dataManagerEntries;
    public SPacketEntityMetadata() { }
    public SPacketEntityMetadata(int entityId, net.minecraft.network.datasync.EntityDataManager manager, boolean all) {
        this.entityId = entityId;
        // When all is set, the manager stays dirty here; Minecraft marks it clean after taking
        // every entry.
        this.dataManagerEntries = all ? manager.func_187231_c() : manager.func_187221_b();
    }
    public void func_148837_a(PacketBuffer buf) throws IOException { entityId = buf.func_150792_a(); dataManagerEntries = net.minecraft.network.datasync.EntityDataManager.func_187215_b(buf); }
    public void func_148840_b(PacketBuffer buf) throws IOException { buf.func_150787_b(entityId); net.minecraft.network.datasync.EntityDataManager.func_187229_a(dataManagerEntries, buf); }
    public void func_148833_a(INetHandlerPlayClient handler) { handler.handleEntityMetadata(this); }
    public int func_149375_d() { return entityId; }
    public java.util.List<net.minecraft.network.datasync.EntityDataManager.DataEntry<?>> func_149376_c() { return dataManagerEntries; }
}
