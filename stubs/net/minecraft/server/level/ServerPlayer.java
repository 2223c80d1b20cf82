// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.network.TextFilter;

/** A player on the server: the Player of its level plus its server, connection and game mode. */
public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    private final MinecraftServer server;
    private ServerLevel serverLevel;
    private ClientInformation clientInformation;
    public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode;
    private boolean disconnected;
    private int permissionLevel;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation information) {
        super(level, BlockPos.ZERO, 0.0F, profile);
        this.server = server;
        this.serverLevel = level;
        this.clientInformation = information;
        this.gameMode = new ServerPlayerGameMode(this);
    }

    @Override public MinecraftServer getServer() { return server; }
    public ServerLevel serverLevel() { return serverLevel; }
    public void setServerLevel(ServerLevel level) { this.serverLevel = level; setLevel(level); }
    public ClientInformation clientInformation() { return clientInformation; }
    public void updateOptions(ClientInformation information) { this.clientInformation = information; }
    public boolean isTextFilteringEnabled() { return clientInformation.textFilteringEnabled(); }
    /**
     * Always the dummy filter, where Minecraft gives the filter the server made for this player's
     * profile.
     */
    public TextFilter getTextFilter() { return TextFilter.DUMMY; }
    /** The command permission level (0 to 4) the server gives this player. */
    public int getPermissionLevel() { return permissionLevel; }
    public void setPermissionLevel(int level) { permissionLevel = level; }
    /** A chat message to this player's client (command output, notices). */
    public void sendSystemMessage(net.minecraft.network.chat.Component message) { displayClientMessage(message, false); }
    public net.minecraft.commands.CommandSourceStack createCommandSourceStack() {
        return new net.minecraft.commands.CommandSourceStack(this::sendSystemMessage, position(), serverLevel, permissionLevel, getGameProfile().getName(), this);
    }
    /** The server's tick of this player: its physics, as its connection runs it each server tick. */
    public void doTick() { super.tick(); }
    @Override public void tick() { doTick(); }
    @Override public void dismountTo(double x, double y, double z) {
        if (connection != null) connection.teleport(x, y, z, getYRot(), getXRot());
        else super.dismountTo(x, y, z);
    }
    public boolean hasDisconnected() { return disconnected; }
    /**
     * Only sets the flag, where Minecraft also ejects passengers and wakes the player if it is
     * sleeping.
     */
    public void disconnect() { disconnected = true; }
}
