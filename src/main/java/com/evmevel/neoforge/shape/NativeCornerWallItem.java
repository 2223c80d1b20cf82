/*
 * Places a corner wall and, for sloped corners on the server, writes the chosen size into the new
 * wall entity.
 */
package com.evmevel.neoforge.shape;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;

public final class NativeCornerWallItem extends BlockItem {
    public NativeCornerWallItem(NativeCornerWallBlock block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public InteractionResult place(BlockPlaceContext context) {
        NativeCornerWallBlock block = (NativeCornerWallBlock) getBlock();
        Level level = context.getLevel();
        // Size is computed before super.place because placing can shrink the held stack, which may
        // empty it and drop its block-entity data. A value of -1 marks a flat corner.
        int size = block.sloped() ? block.placementSize(level,
                context.getClickedPos().relative(context.getClickedFace().getOpposite()),
                context.getItemInHand()) : -1;
        BlockPos pos = context.getClickedPos();
        InteractionResult result = super.place(context);
        // Configures the entity only when placement consumed the action, on the server, and the
        // position still holds this block with a wall entity.
        if (size >= 0 && result.consumesAction() && !level.isClientSide
                && level.getBlockEntity(pos) instanceof NativeWallEntity wall
                && level.getBlockState(pos).getBlock() == block)
            wall.configureCornerWall(size, level.getBlockState(pos));
        return result;
    }
}
