// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.network.play.client;

import java.io.IOException;
import net.minecraft.entity.Entity;
import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayServer;

/**
 * Client request naming an entity id, one action and an extra number, all written as varints, with
 * the action as its enum index.
 */
public class CPacketEntityAction implements Packet<INetHandlerPlayServer> {
    private int entityID;
    private Action action;
    private int auxData;
    public CPacketEntityAction() { }
    public CPacketEntityAction(Entity entity, Action action) { this(entity, action, 0); }
    public CPacketEntityAction(Entity entity, Action action, int aux) { this.entityID = entity.func_145782_y(); this.action = action; this.auxData = aux; }
    public void func_148837_a(PacketBuffer buf) throws IOException { entityID = buf.func_150792_a(); action = buf.func_179257_a(Action.class); auxData = buf.func_150792_a(); }
    public void func_148840_b(PacketBuffer buf) throws IOException { buf.func_150787_b(entityID); buf.func_179249_a(action); buf.func_150787_b(auxData); }
    public void func_148833_a(INetHandlerPlayServer handler) { handler.processEntityAction(this); }
    public Action func_180764_b() { return action; }
    public int func_149512_e() { return auxData; }
    public enum Action { START_SNEAKING, STOP_SNEAKING, STOP_SLEEPING, START_SPRINTING, STOP_SPRINTING, START_RIDING_JUMP, STOP_RIDING_JUMP, OPEN_INVENTORY, START_FALL_FLYING }
}
