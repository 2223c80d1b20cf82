/*
 * Limits transfer to barrels, chests and trapped chests that have no pending loot table. A double
 * chest is accepted only when both halves are in the captured set, each has a tile, and the two
 * match: same block, opposite sides, same facing, and each pointing at the other.
 */
package com.evmevel.neoforge.transfer;

import java.util.HashMap;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.entity.TrappedChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;

/** Conservative vanilla storage policy for transfer. */
public final class NativeVanillaStorage {
    private NativeVanillaStorage() {}

    /**
     * Chest blocks whose CHEST_TYPE is anything other than SINGLE count as half of a double chest.
     */
    static boolean pairedChest(BlockState state) {
        return state.getBlock() instanceof ChestBlock && state.getValue(BlockStateProperties.CHEST_TYPE) != ChestType.SINGLE;
    }

    public static boolean chestPartners(BlockPos first, BlockState firstState,
            BlockPos second, BlockState secondState) {
        // Both halves must have opposite LEFT/RIGHT types and the same facing, and each must point
        // at the other's position.
        return pairedChest(firstState) && secondState.getBlock() == firstState.getBlock()
                && pairedChest(secondState)
                && secondState.getValue(BlockStateProperties.CHEST_TYPE) != firstState.getValue(BlockStateProperties.CHEST_TYPE)
                && secondState.getValue(ChestBlock.FACING) == firstState.getValue(ChestBlock.FACING)
                && first.relative(ChestBlock.getConnectedDirection(firstState)).equals(second)
                && second.relative(ChestBlock.getConnectedDirection(secondState)).equals(first);
    }

    public static void requireCompleteChests(List<NativeRawCell> source) {
        // This returns early when no cell is a paired chest half.
        if (source.stream().noneMatch(cell -> pairedChest(cell.state))) return;
        var chests = new HashMap<BlockPos, NativeRawCell>();
        for (var cell : source)
            if (pairedChest(cell.state)) chests.put(cell.pos, cell);
        for (var cell : chests.values()) {
            // Every paired half must carry a tile, and the cell it points to must be a matching
            // partner; otherwise the capture is rejected.
            var partner = chests.get(cell.pos.relative(ChestBlock.getConnectedDirection(cell.state)));
            if (!cell.hasTile() || partner == null || !chestPartners(cell.pos, cell.state, partner.pos, partner.state))
                throw new IllegalArgumentException("Capture both matching halves of the input chest at " + cell.pos.toShortString());
        }
    }

    public static boolean supported(BlockEntity entity) {
        // Containers that still have a loot table are refused. The exact class comparison also
        // excludes subclasses of the three accepted types.
        if (!(entity instanceof RandomizableContainerBlockEntity storage) || storage.getLootTable() != null) return false;
        var type = entity.getClass();
        return type == BarrelBlockEntity.class || type == ChestBlockEntity.class || type == TrappedChestBlockEntity.class;
    }
}
