// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class TrappedChestBlockEntity extends ChestBlockEntity {
    /**
     * This uses the plain chest type; the game gives trapped chests a separate type of their own.
     */
    public TrappedChestBlockEntity(BlockPos pos, BlockState state) { super(ChestBlockEntity.TYPE, pos, state); }
}
