// Stand-in for Minecraft 1.12.2 (no registry serves it): what the entity tracker sends.
package net.minecraft.network.play.server;

import java.io.IOException;
import java.util.List;
import net.minecraft.entity.Entity;
import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayClient;

// The entities that ride an entity, by id.
public class SPacketSetPassengers implements Packet<INetHandlerPlayClient> {
    private int entityId;
    private int[] passengerIds;
    public SPacketSetPassengers() { }
    public SPacketSetPassengers(Entity mount) {
        entityId = mount.func_145782_y();
        List<Entity> riders = mount.func_184188_bt();
        passengerIds = new int[riders.size()];
        for (int i = 0; i < passengerIds.length; i++) passengerIds[i] = riders.get(i).func_145782_y();
    }
    /**
     * Accepts any count here; Minecraft's readVarIntArray throws a DecoderException when the count
     * exceeds the bytes left to read.
     */
    public void func_148837_a(PacketBuffer buf) throws IOException { entityId = buf.func_150792_a(); passengerIds = new int[buf.func_150792_a()]; for (int i = 0; i < passengerIds.length; i++) passengerIds[i] = buf.func_150792_a(); }
    public void func_148840_b(PacketBuffer buf) throws IOException { buf.func_150787_b(entityId); buf.func_150787_b(passengerIds.length); for (int id : passengerIds) buf.func_150787_b(id); }
    public void func_148833_a(INetHandlerPlayClient handler) { handler.handleSetPassengers(this); }
    public int func_186971_a() { return entityId; }
    public int[] func_186972_b() { return passengerIds; }
}
