// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.ChunkStorage;

/** The server level's chunk storage and which players see which chunks. */
public class ChunkMap extends ChunkStorage {
    private final ServerLevel level;
    private int viewDistance = 10;
    public ChunkMap(ServerLevel level) { this.level = level; }
    public void setServerViewDistance(int distance) { viewDistance = distance; }
    /** Players whose view distance reaches the chunk (onlyOnEdge: exactly at its rim). */
    public List<ServerPlayer> getPlayers(ChunkPos pos, boolean onlyOnEdge) {
        int view = viewDistance;
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : level.players()) {
            ChunkPos at = new ChunkPos(p.blockPosition());
            // Measures a square of this map's distance around the player here; Minecraft checks
            // each player's own tracked view.
            int d = Math.max(Math.abs(at.x - pos.x), Math.abs(at.z - pos.z));
            if (onlyOnEdge ? d == view : d <= view) out.add(p);
        }
        return out;
    }
}
