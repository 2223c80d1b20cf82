/*
 * Places the surface block, but first refuses placement when the item's custom data holds a
 * ProgrammableSurface compound whose on or off artwork id is invalid or whose layout is outside 0
 * to 2. Items without that compound place normally.
 */
package com.evmevel.neoforge.surface;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class NativeSurfaceItem extends BlockItem {
    public NativeSurfaceItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    protected boolean placeBlock(BlockPlaceContext context, BlockState state) {
        CustomData data = context.getItemInHand().get(DataComponents.CUSTOM_DATA);
        // A missing SurfaceLayout reads as 0 and passes the range check. The values are only
        // checked here and are not applied in this method.
        if (data != null && data.copyTag().contains("ProgrammableSurface")) {
            CompoundTag tag = data.copyTag().getCompound("ProgrammableSurface");
            if (!NativeSurfaceArtwork.valid(tag.getString("SurfaceOn"))
                    || !NativeSurfaceArtwork.valid(tag.getString("SurfaceOff"))
                    || tag.getInt("SurfaceLayout") < 0 || tag.getInt("SurfaceLayout") > 2) {
                return false;
            }
        }
        return super.placeBlock(context, state);
    }
}
