// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

/** The players on a server; saving keeps each player's data by id. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new HashMap<>();
    private final Map<UUID, CompoundTag> savedData = new HashMap<>();
    private int viewDistance = 10;

    public PlayerList(MinecraftServer server) { this.server = server; }

    public MinecraftServer getServer() { return server; }
    /** Joins the player: its saved data is loaded, its connection is set up and it is added to its level. */
    public void placeNewPlayer(Connection connection, ServerPlayer player) {
        load(player);
        new ServerGamePacketListenerImpl(connection, player);
        players.add(player);
        playersByUUID.put(player.getUUID(), player);
        player.serverLevel().addFreshEntity(player);
    }
    public void remove(ServerPlayer player) {
        save(player);
        players.remove(player);
        playersByUUID.remove(player.getUUID());
        player.disconnect();
    }
    /** Loads the player's saved data, if any, into it; what was read. */
    public Optional<CompoundTag> load(ServerPlayer player) {
        CompoundTag saved = savedData.get(player.getUUID());
        if (saved != null) player.load(saved);
        return Optional.ofNullable(saved);
    }
    protected void save(ServerPlayer player) { savedData.put(player.getUUID(), player.saveWithoutId(new CompoundTag())); }
    public void saveAll() { for (ServerPlayer p : players) save(p); }
    @Nullable public CompoundTag savedData(UUID id) { return savedData.get(id); }
    public List<ServerPlayer> getPlayers() { return players; }
    @Nullable public ServerPlayer getPlayer(UUID id) { return playersByUUID.get(id); }
    @Nullable public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getGameProfile().getName().equalsIgnoreCase(name)) return p;
        return null;
    }
    public int getPlayerCount() { return players.size(); }
    public int getViewDistance() { return viewDistance; }
    public void setViewDistance(int distance) { viewDistance = distance; }
}
