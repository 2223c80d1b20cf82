// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.util.math.ChunkPos;
import net.minecraft.world.World;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.IChunkProvider;

// The chunks the client holds; a chunk asked for is created empty.
public class ChunkProviderClient implements IChunkProvider {
    private final World field_73235_d;
    private final Map<Long, Chunk> field_73236_b = new HashMap<>();

    public ChunkProviderClient(World world) {
        this.field_73235_d = world;
    }

    @Override
    public Chunk func_186026_b(int x, int z) {
        return field_73236_b.get(ChunkPos.func_77272_a(x, z));
    }

    @Override
    public Chunk func_186025_d(int x, int z) {
        // Stores the chunk it makes; Minecraft's client provider hands back a shared blank chunk
        // for one it lacks and keeps nothing.
        return field_73236_b.computeIfAbsent(ChunkPos.func_77272_a(x, z), k -> new Chunk(field_73235_d, x, z));
    }

    public Chunk func_73158_c(int x, int z) {
        return func_186025_d(x, z);
    }

    public void func_73234_b(int x, int z) {
        field_73236_b.remove(ChunkPos.func_77272_a(x, z));
    }

    @Override
    public boolean func_73156_b() {
        return false;
    }

    @Override
    public String func_73148_d() {
        return "MultiplayerChunkCache: " + field_73236_b.size();
    }

    @Override
    public boolean func_191062_e(int x, int z) {
        return field_73236_b.containsKey(ChunkPos.func_77272_a(x, z));
    }
}
