// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.network.play.server;

import java.io.IOException;
import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayClient;

public class SPacketEntityTeleport implements Packet<INetHandlerPlayClient> {
    private int entityId;
    private double x, y, z;
    private byte yaw, pitch;
    private boolean onGround;
    public SPacketEntityTeleport() { }
    public SPacketEntityTeleport(net.minecraft.entity.Entity e) {
        entityId = e.func_145782_y(); x = e.field_70165_t; y = e.field_70163_u; z = e.field_70161_v;
        yaw = (byte) (int) (e.field_70177_z * 256.0F / 360.0F); pitch = (byte) (int) (e.field_70125_A * 256.0F / 360.0F); onGround = e.field_70122_E;
    }
    public void func_148837_a(PacketBuffer buf) throws IOException { entityId = buf.func_150792_a(); x = buf.readDouble(); y = buf.readDouble(); z = buf.readDouble(); yaw = buf.readByte(); pitch = buf.readByte(); onGround = buf.readBoolean(); }
    public void func_148840_b(PacketBuffer buf) throws IOException { buf.func_150787_b(entityId); buf.writeDouble(x); buf.writeDouble(y); buf.writeDouble(z); buf.writeByte(yaw); buf.writeByte(pitch); buf.writeBoolean(onGround); }
    public void func_148833_a(INetHandlerPlayClient handler) { handler.handleEntityTeleport(this); }
    public int func_149451_c() { return entityId; }
    public double func_186982_b() { return x; }
    public double func_186983_c() { return y; }
    public double func_186981_d() { return z; }
    public byte func_149450_g() { return yaw; }
    public byte func_149447_h() { return pitch; }
    public boolean func_179697_g() { return onGround; }
}
