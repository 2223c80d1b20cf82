// Stand-in for NeoForge 21.1 (no registry serves it): only what the mod calls.
package net.neoforged.neoforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** The block state (and block entity NBT) at a position when the snapshot was taken. */
public class BlockSnapshot {
    private final ResourceKey<Level> dim;
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState state;
    private final CompoundTag nbt;
    private final int flags;

    private BlockSnapshot(ResourceKey<Level> dim, LevelAccessor level, BlockPos pos, BlockState state, CompoundTag nbt, int flags) {
        this.dim = dim;
        this.level = level;
        this.pos = pos.immutable();
        this.state = state;
        this.nbt = nbt;
        this.flags = flags;
    }

    public static BlockSnapshot create(ResourceKey<Level> dim, LevelAccessor level, BlockPos pos) {
        return create(dim, level, pos, 3);
    }

    public static BlockSnapshot create(ResourceKey<Level> dim, LevelAccessor level, BlockPos pos, int flag) {
        BlockEntity be = level.getBlockEntity(pos);
        CompoundTag nbt = be != null && level instanceof Level l ? be.saveWithFullMetadata(l.registryAccess()) : null;
        return new BlockSnapshot(dim, level, pos, level.getBlockState(pos), nbt, flag);
    }

    public ResourceKey<Level> getDimension() { return dim; }

    public LevelAccessor getLevel() { return level; }

    public BlockPos getPos() { return pos; }

    public BlockState getState() { return state; }

    public int getFlags() { return flags; }

    public CompoundTag getTag() { return nbt; }

    /** Puts the saved state back, and the saved block entity data with it. */
    public boolean restore() {
        // The result of setBlock is ignored, so this stub returns true even when the block was not
        // set; NeoForge's restore returns false in that case.
        level.setBlock(pos, state, flags);
        BlockEntity be = level.getBlockEntity(pos);
        if (be != null && nbt != null && level instanceof Level l) be.loadWithComponents(nbt, l.registryAccess());
        return true;
    }
}
