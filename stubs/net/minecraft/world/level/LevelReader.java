// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.chunk.ChunkAccess;

public interface LevelReader extends BlockAndTintGetter, CollisionGetter, SignalGetter {
    ChunkAccess getChunk(int x, int z);
    boolean isClientSide();
    RegistryAccess registryAccess();
    default FeatureFlagSet enabledFeatures() { return net.minecraft.world.flag.FeatureFlags.DEFAULT_FLAGS; }
    default boolean hasChunkAt(BlockPos pos) { return hasChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    /**
     * Every chunk counts as present here, not only loaded ones as in Minecraft.
     */
    default boolean hasChunk(int x, int z) { return true; }
    default boolean hasChunksAt(BlockPos a, BlockPos b) { return true; }
    default boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }
    default boolean isLoaded(BlockPos pos) { return hasChunkAt(pos); }
    default ChunkAccess getChunk(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }
    default net.minecraft.world.level.dimension.DimensionType dimensionType() { return net.minecraft.world.level.dimension.DimensionType.OVERWORLD; }
    /**
     * Fixed at 63 here, whereas Minecraft's server takes it from the chunk generator.
     */
    default int getSeaLevel() { return 63; }
    default boolean isWaterAt(BlockPos pos) { return getFluidState(pos).getType().isSame(net.minecraft.world.level.material.Fluids.WATER); }
}
