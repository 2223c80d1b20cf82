// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.profiler.Profiler;
import net.minecraft.world.DimensionType;
import net.minecraft.world.chunk.IChunkProvider;
import net.minecraft.world.storage.WorldInfo;

// The client's copy of the world: block states and tile entities kept in client chunks.
public class WorldClient extends net.minecraft.world.World {
    private ChunkProviderClient field_73033_b;

    public WorldClient(WorldInfo info, int dimension, Profiler profiler) {
        super(null, info, DimensionType.func_186069_a(dimension).func_186070_d(), profiler, true);
    }

    @Override
    protected IChunkProvider func_72970_h() {
        field_73033_b = new ChunkProviderClient(this);
        return field_73033_b;
    }

    @Override
    public ChunkProviderClient func_72863_F() {
        return (ChunkProviderClient) super.func_72863_F();
    }

    @Override
    protected boolean func_175680_a(int x, int z, boolean allowEmpty) {
        return allowEmpty || func_72863_F().func_191062_e(x, z);
    }

    private final java.util.Map<Integer, net.minecraft.entity.Entity> field_73032_d = new java.util.HashMap<>();

    public void func_73027_a(int entityId, net.minecraft.entity.Entity entity) {
        net.minecraft.entity.Entity old = func_73045_a(entityId);
        if (old != null) func_72900_e(old);
        entity.func_145769_d(entityId);
        field_73032_d.put(entityId, entity);
        func_72838_d(entity);
    }

    public net.minecraft.entity.Entity func_73028_b(int entityId) {
        net.minecraft.entity.Entity entity = field_73032_d.remove(entityId);
        if (entity != null) func_72900_e(entity);
        return entity;
    }
}
