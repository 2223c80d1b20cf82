// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

/** A server player's side of its connection: packets sent go to the connection (the client in this process). */
public class ServerGamePacketListenerImpl {
    public final Connection connection;
    public ServerPlayer player;

    public ServerGamePacketListenerImpl(Connection connection, ServerPlayer player) {
        this.connection = connection;
        this.player = player;
        player.connection = this;
    }
    public void send(Packet<?> packet) { connection.send(packet); }
    /** Moves the player to the absolute position and sends the correction. */
    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.moveTo(x, y, z, yRot, xRot);
        // Minecraft sends a player-position packet and waits for the client to confirm it, whereas
        // this stub sends an entity-teleport packet and waits for nothing.
        connection.send(new net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket(player));
    }
    public ServerPlayer getPlayer() { return player; }
}
