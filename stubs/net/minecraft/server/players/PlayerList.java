// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;

/** The players on a server; saving keeps each player's data by id, with the vehicle a player alone rides. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new HashMap<>();
    /**
     * Player data lives only in this map, so it is lost when the server stops; Minecraft writes it
     * to files in the world's playerdata folder.
     */
    private final Map<UUID, CompoundTag> savedData = new HashMap<>();
    private int viewDistance = 10;

    public PlayerList(MinecraftServer server) { this.server = server; }

    public MinecraftServer getServer() { return server; }
    /**
     * Joins the player: its saved data is loaded, its connection is set up and it is added to its level, the data packs
     * and the chunks in its view sent to it; a vehicle that left with it (RootVehicle) comes back, the player riding what
     * it rode.
     */
    public void placeNewPlayer(Connection connection, ServerPlayer player) {
        Optional<CompoundTag> data = load(player);
        new ServerGamePacketListenerImpl(connection, player);
        players.add(player);
        playersByUUID.put(player.getUUID(), player);
        player.serverLevel().addFreshEntity(player);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.OnDatapackSyncEvent(this, player));
        for (var chunk : List.copyOf(player.serverLevel().loadedChunks())) if (player.serverLevel().getChunkSource().chunkMap.getPlayers(chunk.getPos(), false).contains(player))
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.ChunkWatchEvent.Sent(player, chunk, player.serverLevel()));
        CompoundTag ride = data.map(d -> d.getCompound("RootVehicle")).orElseGet(CompoundTag::new), saved = ride.getCompound("Entity");
        ResourceLocation id = ResourceLocation.tryParse(saved.getString("id"));
        // Only the root vehicle is created, without its other passengers, and the player mounts
        // only if Attach names that root; Minecraft loads the whole stack, seats the player on
        // whichever entity in it matches Attach, and removes the vehicle if none does.
        Entity vehicle = id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id) ? null : BuiltInRegistries.ENTITY_TYPE.get(id).create(player.serverLevel());
        if (vehicle == null) return;
        vehicle.load(saved);
        player.serverLevel().addFreshEntity(vehicle);
        if (ride.hasUUID("Attach") && ride.getUUID("Attach").equals(vehicle.getUUID())) player.startRiding(vehicle, true);
    }
    /** The player leaves: it is disconnected and saved; a vehicle that it alone rides leaves the level with it. */
    public void remove(ServerPlayer player) {
        player.disconnect();
        save(player);
        Entity root = player.getRootVehicle();
        // Only the root leaves the level here; Minecraft removes the root together with all of its
        // passengers.
        if (root != player && root.hasExactlyOnePlayerPassenger()) {
            root.setRemoved(Entity.RemovalReason.UNLOADED_WITH_PLAYER);
            player.serverLevel().removeEntityFromLevel(root);
        }
        player.setRemoved(Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        player.serverLevel().removeEntityFromLevel(player);
        players.remove(player);
        playersByUUID.remove(player.getUUID());
    }
    /** Loads the player's saved data, if any, into it; what was read. */
    public Optional<CompoundTag> load(ServerPlayer player) {
        CompoundTag saved = savedData.get(player.getUUID());
        if (saved != null) player.load(saved);
        return Optional.ofNullable(saved);
    }
    /** The player's data, with the vehicle it alone rides (RootVehicle: the vehicle and what the player is attached to). */
    protected void save(ServerPlayer player) {
        CompoundTag tag = player.saveWithoutId(new CompoundTag()), vehicle = new CompoundTag();
        Entity root = player.getRootVehicle();
        if (root != player && root.hasExactlyOnePlayerPassenger() && root.save(vehicle)) {
            CompoundTag ride = new CompoundTag();
            ride.putUUID("Attach", player.getVehicle().getUUID());
            ride.put("Entity", vehicle);
            tag.put("RootVehicle", ride);
        }
        savedData.put(player.getUUID(), tag);
    }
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
