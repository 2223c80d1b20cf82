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

    public ServerChunkCache(ServerLevel level) { super(level); this.serverLevel = level; this.chunkMap = new ChunkMap(level); }

    @Override public ServerLevel getLevel() { return serverLevel; }
    public net.minecraft.world.level.levelgen.RandomState randomState() { return randomState; }
    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T value) { tickets.add(new Ticket(type, pos, radius, value)); }
    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int radius, T value) { tickets.remove(new Ticket(type, pos, radius, value)); }
    public List<Ticket> tickets() { return List.copyOf(tickets); }
    /** Sends the packet to every player of this level (the entity's own player included). */
    public void broadcastAndSend(Entity entity, Packet<?> packet) {
        for (ServerPlayer p : serverLevel.players()) if (p.connection != null) p.connection.send(packet);
    }
    public void broadcast(Entity entity, Packet<?> packet) {
        for (ServerPlayer p : serverLevel.players()) if (p != entity && p.connection != null) p.connection.send(packet);
    }
}
