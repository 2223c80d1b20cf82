// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.server.management;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.entity.player.EntityPlayerMP;
import net.minecraft.util.math.ChunkPos;
import net.minecraft.world.WorldServer;
import net.minecraft.world.chunk.Chunk;

/** Which players watch which chunk columns of a world: each player watches the columns within the view distance around it. */
public class PlayerChunkMap {
    private final WorldServer world;
    private final List<EntityPlayerMP> players = new ArrayList<>();
    private final Map<Long, PlayerChunkMapEntry> entries = new HashMap<>();
    private final Map<EntityPlayerMP, ChunkPos> managed = new HashMap<>();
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
    public void func_72683_a(EntityPlayerMP player) {
        if (players.contains(player)) return;
        players.add(player);
        ChunkPos c = column(player);
        managed.put(player, c);
        for (int x = c.field_77276_a - playerViewRadius; x <= c.field_77276_a + playerViewRadius; x++)
            for (int z = c.field_77275_b - playerViewRadius; z <= c.field_77275_b + playerViewRadius; z++) {
                PlayerChunkMapEntry e = func_187302_c(x, z);
                e.func_187276_a(player);
                e.func_187272_b();
            }
    }
    public void func_72695_c(EntityPlayerMP player) {
        players.remove(player);
        managed.remove(player);
        for (PlayerChunkMapEntry e : new ArrayList<>(entries.values())) e.func_187277_b(player);
    }
    /** Moves the player's watched area to the column it now stands in. */
    public void func_72685_d(EntityPlayerMP player) {
        ChunkPos old = managed.get(player);
        ChunkPos now = column(player);
        if (old == null) { func_72683_a(player); return; }
        if (old.equals(now)) return;
        for (int x = old.field_77276_a - playerViewRadius; x <= old.field_77276_a + playerViewRadius; x++)
            for (int z = old.field_77275_b - playerViewRadius; z <= old.field_77275_b + playerViewRadius; z++)
                if (Math.abs(x - now.field_77276_a) > playerViewRadius || Math.abs(z - now.field_77275_b) > playerViewRadius) {
                    PlayerChunkMapEntry e = func_187301_b(x, z);
                    if (e != null) e.func_187277_b(player);
                }
        for (int x = now.field_77276_a - playerViewRadius; x <= now.field_77276_a + playerViewRadius; x++)
            for (int z = now.field_77275_b - playerViewRadius; z <= now.field_77275_b + playerViewRadius; z++)
                if (Math.abs(x - old.field_77276_a) > playerViewRadius || Math.abs(z - old.field_77275_b) > playerViewRadius) {
                    PlayerChunkMapEntry e = func_187302_c(x, z);
                    e.func_187276_a(player);
                    e.func_187272_b();
                }
        managed.put(player, now);
    }
    public boolean func_72694_a(EntityPlayerMP player, int x, int z) { return func_152621_a(player, x, z); }
    public void func_152622_a(int radius) {
        List<EntityPlayerMP> all = new ArrayList<>(players);
        for (EntityPlayerMP p : all) func_72695_c(p);
        playerViewRadius = Math.max(3, Math.min(32, radius));
        for (EntityPlayerMP p : all) func_72683_a(p);
    }
    public void func_187305_b(PlayerChunkMapEntry entry) {
        entries.remove(ChunkPos.func_77272_a(entry.func_187264_a().field_77276_a, entry.func_187264_a().field_77275_b));
    }
    void sendChunk(EntityPlayerMP player, @Nullable Chunk chunk) {}
    private static ChunkPos column(EntityPlayerMP p) { return new ChunkPos((int) Math.floor(p.field_70165_t) >> 4, (int) Math.floor(p.field_70161_v) >> 4); }
}
