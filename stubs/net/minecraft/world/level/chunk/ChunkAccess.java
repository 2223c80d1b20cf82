// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;

/** One 16-wide column: the non-air block states and the block entities in it. */
public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;
    protected final Map<BlockPos, BlockState> states = new HashMap<>();
    protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private boolean unsaved;

    protected ChunkAccess(ChunkPos pos) { chunkPos = pos; }
    public ChunkPos getPos() { return chunkPos; }
    @Override public BlockState getBlockState(BlockPos pos) { BlockState s = states.get(pos); return s == null ? Blocks.AIR.defaultBlockState() : s; }
    @Override public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }
    public Set<BlockPos> getBlockEntitiesPos() { return blockEntities.keySet(); }
    public void setUnsaved(boolean v) { unsaved = v; }
    public boolean isUnsaved() { return unsaved; }
    public void putState(BlockPos pos, BlockState state) {
        if (state.isAir()) states.remove(pos); else states.put(pos, state);
        unsaved = true;
    }
    /**
     * Gives the y just above the highest matching block, or the minimum build height if there is
     * none; Minecraft's version returns that block's own y, one lower.
     */
    public int getHeight(Heightmap.Types type, int x, int z) {
        int best = getMinBuildHeight() - 1;
        for (Map.Entry<BlockPos, BlockState> e : states.entrySet()) {
            BlockPos p = e.getKey();
            if ((p.getX() & 15) == (x & 15) && (p.getZ() & 15) == (z & 15) && type.isOpaque().test(e.getValue())) best = Math.max(best, p.getY());
        }
        return best + 1;
    }
    /**
     * Builds new sections on each call, where Minecraft returns one stored array, as getSection
     * does for single sections too.
     */
    public LevelChunkSection[] getSections() {
        LevelChunkSection[] out = new LevelChunkSection[getSectionsCount()];
        for (int i = 0; i < out.length; i++) out[i] = new LevelChunkSection(this, (getMinSection() + i) << 4);
        return out;
    }
    public LevelChunkSection getSection(int index) { return new LevelChunkSection(this, (getMinSection() + index) << 4); }
    public Map<BlockPos, BlockState> states() { return states; }
}
