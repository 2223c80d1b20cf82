// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.storage.EntityStorage;
import net.minecraft.world.level.chunk.storage.SimpleRegionStorage;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

/** A server-side level: Level keeps the blocks and entities; this adds its server and its chunk cache. */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ServerChunkCache chunkCache;
    private final PersistentEntitySectionManager<Entity> entityManager;
    public boolean noSave;
    private final net.minecraft.world.level.storage.DimensionDataStorage dataStorage = new net.minecraft.world.level.storage.DimensionDataStorage();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, RegistryAccess registryAccess) {
        super(false, dimension, registryAccess);
        this.server = server;
        this.chunkCache = new ServerChunkCache(this);
        this.entityManager = new PersistentEntitySectionManager<>(new EntityStorage(new SimpleRegionStorage(), server), this::savedEntitiesIn);
    }

    /** The entities a chunk's record keeps: those standing in it, players aside. */
    private List<Entity> savedEntitiesIn(long chunk) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : allEntities()) if (!(e instanceof net.minecraft.world.entity.player.Player) && new net.minecraft.world.level.ChunkPos(e.blockPosition()).toLong() == chunk) out.add(e);
        return out;
    }

    @Override public MinecraftServer getServer() { return server; }
    @Override public ServerChunkCache getChunkSource() { return chunkCache; }
    @Override public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (var p : super.players()) if (p instanceof ServerPlayer s) out.add(s);
        return out;
    }
    public ServerLevel getLevel() { return this; }
    public net.minecraft.world.level.storage.DimensionDataStorage getDataStorage() { return dataStorage; }
    /** The named registry of this level's registries, as a lookup. */
    public <T> net.minecraft.core.HolderLookup.RegistryLookup<T> holderLookup(ResourceKey<? extends net.minecraft.core.Registry<? extends T>> key) {
        return registryAccess().lookupOrThrow(key);
    }
    /** Entities of every chunk of the in-memory level are loaded with it. */
    public boolean areEntitiesLoaded(long chunkPos) { return true; }
    /**
     * Shows the dimension here, where Minecraft shows the world's level name.
     */
    public String toString() { return "ServerLevel[" + dimension.location() + "]"; }
}
