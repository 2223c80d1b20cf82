// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.server.management;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.math.ChunkPos;
import net.minecraft.world.chunk.Chunk;

/** The players watching one chunk column. */
public class PlayerChunkMapEntry {
    private final PlayerChunkMap playerChunkMap;
    private final List<EntityPlayerMP> players = new ArrayList<>();
    private final ChunkPos pos;
    private Chunk chunk;
    private boolean sentToPlayers;

    public PlayerChunkMapEntry(PlayerChunkMap map, int x, int z) {
        this.playerChunkMap = map;
        this.pos = new ChunkPos(x, z);
        this.chunk = map.func_72688_a().func_72964_e(x, z);
    }
    public ChunkPos func_187264_a() { return pos; }
    public Chunk func_187266_f() { return chunk; }
    public void func_187276_a(EntityPlayerMP player) {
        if (players.contains(player)) return;
        players.add(player);
        if (sentToPlayers) playerChunkMap.sendChunk(player, chunk);
    }
    public void func_187277_b(EntityPlayerMP player) {
        // Unlike Minecraft, which sends the leaving player an unload packet for a chunk already
        // sent, this stub only drops the player and removes the entry once it is empty.
        if (!players.remove(player)) return;
        if (players.isEmpty()) playerChunkMap.func_187305_b(this);
    }
    public boolean func_187275_d(EntityPlayerMP player) { return players.contains(player); }
    public boolean func_187272_b() {
        if (sentToPlayers) return true;
        if (chunk == null) chunk = playerChunkMap.func_72688_a().func_72964_e(pos.field_77276_a, pos.field_77275_b);
        sentToPlayers = chunk != null;
        if (sentToPlayers) for (EntityPlayerMP p : players) playerChunkMap.sendChunk(p, chunk);
        return sentToPlayers;
    }
    public boolean func_187274_e() { return sentToPlayers; }
    public boolean func_187268_a(double range) { return !players.isEmpty(); }
}
