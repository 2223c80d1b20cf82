// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class ClientboundTeleportEntityPacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final double x, y, z;
    private final float yRot, xRot;
    private final boolean onGround;
    public ClientboundTeleportEntityPacket(Entity entity) {
        id = entity.getId(); x = entity.getX(); y = entity.getY(); z = entity.getZ();
        // Angles stay floats here; Minecraft packs each into a byte, 256 steps per turn.
        yRot = entity.getYRot(); xRot = entity.getXRot(); onGround = entity.onGround();
    }
    public int getId() { return id; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public float getyRot() { return yRot; }
    public float getxRot() { return xRot; }
    public boolean isOnGround() { return onGround; }
}
