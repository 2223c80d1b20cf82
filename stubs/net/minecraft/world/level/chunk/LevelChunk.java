// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.level.chunk;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.ChunkSkyLightSources;

public class LevelChunk extends ChunkAccess {
    private final Level level;
    public LevelChunk(Level level, ChunkPos pos) { super(pos); this.level = level; }
    public Level getLevel() { return level; }
    /** Puts the state at pos; the state it replaced, or null when it was already there. */
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean moving) {
        BlockState old = getBlockState(pos);
        if (old == state) return null;
        putState(pos, state);
        return old;
    }
    @Override public int getHeight() { return level.getHeight(); }
    @Override public int getMinBuildHeight() { return level.getMinBuildHeight(); }
    @Override public BlockEntity getBlockEntity(BlockPos pos) { BlockEntity be = blockEntities.get(pos); return be == null || be.isRemoved() ? null : be; }
    public Map<BlockPos, BlockEntity> getBlockEntities() { return blockEntities; }
    /** Live map the level stores block entities in. */
    public Map<BlockPos, BlockEntity> blockEntities() { return blockEntities; }
    public CompoundTag getBlockEntityNbt(BlockPos pos) {
        BlockEntity be = getBlockEntity(pos);
        return be == null ? null : be.saveWithFullMetadata(level.registryAccess());
    }
    public CompoundTag getBlockEntityNbtForSaving(BlockPos pos, net.minecraft.core.HolderLookup.Provider registries) {
        BlockEntity be = getBlockEntity(pos);
        return be == null ? null : be.saveWithFullMetadata(registries);
    }
    /**
     * Built anew on each call, while Minecraft keeps one per chunk.
     */
    public ChunkSkyLightSources getSkyLightSources() { return new ChunkSkyLightSources(this); }
    /**
     * True when no state is stored, while Minecraft's LevelChunk always answers false and only its
     * empty subclass answers true.
     */
    public boolean isEmpty() { return states.isEmpty(); }
}
