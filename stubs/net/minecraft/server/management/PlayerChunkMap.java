// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.server.management;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.network.play.server.SPacketChunkData;
import net.minecraft.util.math.ChunkPos;
import net.minecraft.world.WorldServer;
import net.minecraft.world.chunk.Chunk;

/** Which players watch which chunk columns of a world: each player watches the columns within the view distance around it. */
public class PlayerChunkMap {
    private final WorldServer world;
    private final List<EntityPlayerMP> players = new ArrayList<>();
    private final Map<Long, PlayerChunkMapEntry> entries = new HashMap<>();
    private int playerViewRadius = 10;

    public PlayerChunkMap(WorldServer world) { this.world = world; }
    public WorldServer func_72688_a() { return world; }
    @Nullable public PlayerChunkMapEntry func_187301_b(int x, int z) { return entries.get(ChunkPos.func_77272_a(x, z)); }
    public PlayerChunkMapEntry func_187302_c(int x, int z) {
        long k = ChunkPos.func_77272_a(x, z);
        PlayerChunkMapEntry e = entries.get(k);
        if (e == null) { e = new PlayerChunkMapEntry(this, x, z); entries.put(k, e); }
        return e;
    }
    public boolean func_152621_a(EntityPlayerMP player, int x, int z) {
        PlayerChunkMapEntry e = func_187301_b(x, z);
        return e != null && e.func_187275_d(player) && e.func_187274_e();
    }
    /** Watches the columns around the player, and notes where it stood (the centre its later moves are measured from). */
    public void func_72683_a(EntityPlayerMP player) {
        if (players.contains(player)) return;
        int cx = (int) player.field_70165_t >> 4, cz = (int) player.field_70161_v >> 4;
        player.field_71131_d = player.field_70165_t;
        player.field_71132_e = player.field_70161_v;
        players.add(player);
        for (int x = cx - playerViewRadius; x <= cx + playerViewRadius; x++)
            for (int z = cz - playerViewRadius; z <= cz + playerViewRadius; z++) {
                PlayerChunkMapEntry e = func_187302_c(x, z);
                e.func_187276_a(player);
                e.func_187272_b();
            }
    }
    public void func_72695_c(EntityPlayerMP player) {
        players.remove(player);
        for (PlayerChunkMapEntry e : new ArrayList<>(entries.values())) e.func_187277_b(player);
    }
    /** Once the player is 8 blocks from the centre last noted, moves its watched area to the column it now stands in. */
    public void func_72685_d(EntityPlayerMP player) {
        int cx = (int) player.field_70165_t >> 4, cz = (int) player.field_70161_v >> 4;
        double dx = player.field_71131_d - player.field_70165_t, dz = player.field_71132_e - player.field_70161_v;
        // Adds a player not yet in the map, where Minecraft moves its area without this check.
        if (!players.contains(player)) { func_72683_a(player); return; }
        if (dx * dx + dz * dz < 64.0) return;
        int ox = (int) player.field_71131_d >> 4, oz = (int) player.field_71132_e >> 4;
        if (ox != cx || oz != cz) {
            for (int x = ox - playerViewRadius; x <= ox + playerViewRadius; x++)
                for (int z = oz - playerViewRadius; z <= oz + playerViewRadius; z++)
                    if (Math.abs(x - cx) > playerViewRadius || Math.abs(z - cz) > playerViewRadius) {
                        PlayerChunkMapEntry e = func_187301_b(x, z);
                        if (e != null) e.func_187277_b(player);
                    }
            for (int x = cx - playerViewRadius; x <= cx + playerViewRadius; x++)
                for (int z = cz - playerViewRadius; z <= cz + playerViewRadius; z++)
                    if (Math.abs(x - ox) > playerViewRadius || Math.abs(z - oz) > playerViewRadius) {
                        PlayerChunkMapEntry e = func_187302_c(x, z);
                        e.func_187276_a(player);
                        e.func_187272_b();
                    }
        }
        player.field_71131_d = player.field_70165_t;
        player.field_71132_e = player.field_70161_v;
    }
    public boolean func_72694_a(EntityPlayerMP player, int x, int z) { return func_152621_a(player, x, z); }
    /** Grows or shrinks every player's watched square around the column it stands in. */
    public void func_152622_a(int radius) {
        radius = Math.max(3, Math.min(32, radius));
        if (radius == playerViewRadius) return;
        int change = radius - playerViewRadius;
        for (EntityPlayerMP player : new ArrayList<>(players)) {
            int cx = (int) player.field_70165_t >> 4, cz = (int) player.field_70161_v >> 4;
            int wide = Math.max(radius, playerViewRadius);
            for (int x = cx - wide; x <= cx + wide; x++)
                for (int z = cz - wide; z <= cz + wide; z++) {
                    boolean inside = Math.abs(x - cx) <= radius && Math.abs(z - cz) <= radius;
                    if (change > 0 && inside) {
                        PlayerChunkMapEntry e = func_187302_c(x, z);
                        if (!e.func_187275_d(player)) { e.func_187276_a(player); e.func_187272_b(); }
                    } else if (change < 0 && !inside) {
                        PlayerChunkMapEntry e = func_187301_b(x, z);
                        if (e != null) e.func_187277_b(player);
                    }
                }
        }
        playerViewRadius = radius;
    }
    public void func_187305_b(PlayerChunkMapEntry entry) {
        // Only drops the entry; Minecraft also queues its chunk for unloading and updates the
        // chunk's inhabited time.
        entries.remove(ChunkPos.func_77272_a(entry.func_187264_a().field_77276_a, entry.func_187264_a().field_77275_b));
    }
    /** The chunk's blocks and tile entities, sent to a player that comes to see it. */
    void sendChunk(EntityPlayerMP player, @Nullable Chunk chunk) {
        if (chunk != null && player.field_71135_a != null) player.field_71135_a.func_147359_a(new SPacketChunkData(chunk, 65535));
    }
}
