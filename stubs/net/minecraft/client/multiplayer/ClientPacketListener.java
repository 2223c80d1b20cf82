// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.client.multiplayer;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.level.ServerPlayer;

/**
 * The client's connection. Server and client share one process here: a packet goes to the handler the launcher set, or,
 * for player movement, straight to the server's player for this client (named on the game mode).
 */
public class ClientPacketListener {
    private final Minecraft minecraft;
    private Consumer<Packet<?>> toServer;

    public ClientPacketListener(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void setServerHandler(Consumer<Packet<?>> handler) {
        this.toServer = handler;
    }

    public void send(Packet<?> packet) {
        if (toServer != null) {
            toServer.accept(packet);
            return;
        }
        // Without a handler, packets other than player movement are dropped here; Minecraft sends
        // every packet over its connection.
        ServerPlayer player = minecraft.gameMode == null ? null : minecraft.gameMode.getServerPlayer();
        if (player != null && packet instanceof ServerboundMovePlayerPacket move) {
            player.setYRot(move.getYRot(player.getYRot()));
            player.setXRot(move.getXRot(player.getXRot()));
            player.setPos(move.getX(player.getX()), move.getY(player.getY()), move.getZ(player.getZ()));
            player.setOnGround(move.isOnGround());
        }
    }
}
