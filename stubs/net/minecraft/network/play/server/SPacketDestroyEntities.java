// Stand-in for Minecraft 1.12.2 (no registry serves it): what the entity tracker sends.
package net.minecraft.network.play.server;

import java.io.IOException;
import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayClient;

// Entities that left a player's range or the world.
public class SPacketDestroyEntities implements Packet<INetHandlerPlayClient> {
    private int[] entityIDs;
    public SPacketDestroyEntities() { }
    public SPacketDestroyEntities(int... ids) { this.entityIDs = ids; }
    public void func_148837_a(PacketBuffer buf) throws IOException { entityIDs = new int[buf.func_150792_a()]; for (int i = 0; i < entityIDs.length; i++) entityIDs[i] = buf.func_150792_a(); }
    public void func_148840_b(PacketBuffer buf) throws IOException { buf.func_150787_b(entityIDs.length); for (int id : entityIDs) buf.func_150787_b(id); }
    public void func_148833_a(INetHandlerPlayClient handler) { handler.handleDestroyEntities(this); }
    public int[] func_149098_c() { return entityIDs; }
}
