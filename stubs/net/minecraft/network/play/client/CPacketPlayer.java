// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.network.play.client;

import java.io.IOException;
import net.minecraft.network.Packet;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.play.INetHandlerPlayServer;

/**
 * Client movement update. The base form carries only the on-ground flag, and the three subclasses
 * write position, rotation or both ahead of it. They set moving or rotating so that the getters
 * return the sent values instead of the caller's fallback.
 */
public class CPacketPlayer implements Packet<INetHandlerPlayServer> {
    protected double x, y, z;
    protected float yaw, pitch;
    protected boolean onGround, moving, rotating;

    public CPacketPlayer() { }
    public CPacketPlayer(boolean onGround) { this.onGround = onGround; }
    public void func_148833_a(INetHandlerPlayServer handler) { handler.processPlayer(this); }
    public void func_148837_a(PacketBuffer buf) throws IOException { onGround = buf.readUnsignedByte() != 0; }
    public void func_148840_b(PacketBuffer buf) throws IOException { buf.writeByte(onGround ? 1 : 0); }
    public double func_186997_a(double fallback) { return moving ? x : fallback; }
    public double func_186996_b(double fallback) { return moving ? y : fallback; }
    public double func_187000_c(double fallback) { return moving ? z : fallback; }
    public float func_186999_a(float fallback) { return rotating ? yaw : fallback; }
    public float func_186998_b(float fallback) { return rotating ? pitch : fallback; }
    public boolean func_149465_i() { return onGround; }

    public static class Position extends CPacketPlayer {
        public Position() { moving = true; }
        public Position(double x, double y, double z, boolean onGround) { this.x = x; this.y = y; this.z = z; this.onGround = onGround; moving = true; }
        @Override public void func_148837_a(PacketBuffer buf) throws IOException { x = buf.readDouble(); y = buf.readDouble(); z = buf.readDouble(); super.func_148837_a(buf); }
        @Override public void func_148840_b(PacketBuffer buf) throws IOException { buf.writeDouble(x); buf.writeDouble(y); buf.writeDouble(z); super.func_148840_b(buf); }
    }
    public static class PositionRotation extends CPacketPlayer {
        public PositionRotation() { moving = true; rotating = true; }
        public PositionRotation(double x, double y, double z, float yaw, float pitch, boolean onGround) {
            this.x = x; this.y = y; this.z = z; this.yaw = yaw; this.pitch = pitch; this.onGround = onGround; moving = true; rotating = true;
        }
        @Override public void func_148837_a(PacketBuffer buf) throws IOException {
            x = buf.readDouble(); y = buf.readDouble(); z = buf.readDouble(); yaw = buf.readFloat(); pitch = buf.readFloat(); super.func_148837_a(buf);
        }
        @Override public void func_148840_b(PacketBuffer buf) throws IOException {
            buf.writeDouble(x); buf.writeDouble(y); buf.writeDouble(z); buf.writeFloat(yaw); buf.writeFloat(pitch); super.func_148840_b(buf);
        }
    }
    public static class Rotation extends CPacketPlayer {
        public Rotation() { rotating = true; }
        public Rotation(float yaw, float pitch, boolean onGround) { this.yaw = yaw; this.pitch = pitch; this.onGround = onGround; rotating = true; }
        @Override public void func_148837_a(PacketBuffer buf) throws IOException { yaw = buf.readFloat(); pitch = buf.readFloat(); super.func_148837_a(buf); }
        @Override public void func_148840_b(PacketBuffer buf) throws IOException { buf.writeFloat(yaw); buf.writeFloat(pitch); super.func_148840_b(buf); }
    }
}
