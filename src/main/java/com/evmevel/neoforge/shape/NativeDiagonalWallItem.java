/*
 * Places a diagonal wall block. When the held stack carries no configuration, it writes the
 * placement mode chosen from the click context into the new block entity's diagonal settings. Fill
 * is reset to zero, the existing join setting is kept, and facing and inversion come from the
 * placed state. The mode and the configured flag are read before the block is set.
 */
package com.evmevel.neoforge.shape;

import net.minecraft.core.Direction;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Places diagonals; an unconfigured item applies the placement mode chosen from the context to the
 * new block's wall settings.
 */
public final class NativeDiagonalWallItem extends BlockItem {
    public NativeDiagonalWallItem(NativeDiagonalWallBlock item, Item.Properties properties) {
        super(item, properties);
    }

    @Override
    protected boolean placeBlock(BlockPlaceContext context, BlockState state) {
        int mode = ((NativeDiagonalWallBlock) getBlock()).placementMode(context);
        boolean explicit = NativeDiagonalWallBlock.configured(context.getItemInHand());
        if (!super.placeBlock(context, state)) return false;
        // The settings are applied only on the server, only after the block was placed, and only
        // when the block entity at the clicked cell is a NativeWallEntity.
        if (!explicit && !context.getLevel().isClientSide
                && context.getLevel().getBlockEntity(context.getClickedPos()) instanceof NativeWallEntity host) {
            host.configureDiagonal(mode, 0,
                    host.wallSettings().join,
                    state.getValue(NativePanelBlock.FACING),
                    state.getValue(NativeDiagonalWallBlock.INVERTED));
        }
        return true;
    }
}
