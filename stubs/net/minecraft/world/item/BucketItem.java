// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;

public class BucketItem extends Item {
    public final Fluid content;
    public BucketItem(Fluid content, Item.Properties properties) { super(properties); this.content = content; }
    /** Pours the content at pos where the block there gives way to it; false when nothing was poured. */
    public boolean emptyContents(Player player, Level level, BlockPos pos, BlockHitResult hit, ItemStack stack) {
        // Unlike vanilla, there is no evaporation in ultrawarm dimensions, no waterlogging and no
        // sound or game event.
        if (content == Fluids.EMPTY) return false;
        BlockState there = level.getBlockState(pos);
        if (!there.isAir() && !there.canBeReplaced(content)) return false;
        return level.setBlock(pos, content.defaultFluidState().createLegacyBlock(), Block.UPDATE_ALL);
    }
}
