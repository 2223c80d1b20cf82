// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkSource;

/** The server's chunks (every chunk of the in-memory level counts as loaded) and the tickets held on them. */
public class ServerChunkCache extends ChunkSource {
    public record Ticket(TicketType<?> type, ChunkPos pos, int radius, Object value) {}
    private final ServerLevel serverLevel;
    private final List<Ticket> tickets = new ArrayList<>();
    public final ChunkMap chunkMap;
    private final net.minecraft.world.level.levelgen.RandomState randomState = new net.minecraft.world.level.levelgen.RandomState();

    private final net.minecraft.world.level.chunk.ChunkGenerator generator;

    public ServerChunkCache(ServerLevel level) {
        super(level); this.serverLevel = level; this.chunkMap = new ChunkMap(level);
        // Biome lookups use quarter coordinates; the level answers for the block they cover.
        this.generator = new net.minecraft.world.level.chunk.ChunkGenerator(new net.minecraft.world.level.biome.BiomeSource() {
            @Override public net.minecraft.core.Holder<net.minecraft.world.level.biome.Biome> getNoiseBiome(int x, int y, int z, net.minecraft.world.level.biome.Climate.Sampler sampler) {
                return serverLevel.getBiome(new net.minecraft.core.BlockPos(x << 2, y << 2, z << 2));
            }
        });
    }

    @Override public ServerLevel getLevel() { return serverLevel; }
    public net.minecraft.world.level.levelgen.RandomState randomState() { return randomState; }
    public net.minecraft.world.level.chunk.ChunkGenerator getGenerator() { return generator; }
    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T value) { tickets.add(new Ticket(type, pos, radius, value)); }
    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T value) { tickets.remove(new Ticket(type, pos, radius, value)); }
    public List<Ticket> tickets() { return List.copyOf(tickets); }
    /** Sends the packet to every player of this level (the entity's own player included). */
    public void broadcastAndSend(Entity entity, Packet<?> packet) {
        // Goes to every player of the level, where Minecraft sends only to players tracking the
        // entity, plus the entity if it is a player.
        for (ServerPlayer p : serverLevel.players()) if (p.connection != null) p.connection.send(packet);
    }
    public void broadcast(Entity entity, Packet<?> packet) {
        // Same here, minus the entity itself; Minecraft sends to the entity's trackers only.
        for (ServerPlayer p : serverLevel.players()) if (p != entity && p.connection != null) p.connection.send(packet);
    }
}
