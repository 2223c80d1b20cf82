// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class Containers {
    public static void dropContents(Level level, BlockPos pos, Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), container.getItem(i));
    }
    public static void dropContents(Level level, BlockPos pos, NonNullList<ItemStack> items) {
        for (ItemStack s : items) dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), s);
    }
    public static void dropItemStack(Level level, double x, double y, double z, ItemStack stack) {
        // Drops full-size pieces at the block's centre with no motion; Minecraft scatters random
        // pieces of 10 to 30 items with random motion.
        while (!stack.isEmpty()) {
            ItemEntity item = new ItemEntity(level, x + 0.5, y + 0.5, z + 0.5, stack.split(Math.max(1, Math.min(stack.getCount(), stack.getMaxStackSize()))));
            level.addFreshEntity(item);
        }
    }
    public static void dropContentsOnDestroy(BlockState state, BlockState next, Level level, BlockPos pos) {
        if (!state.is(next.getBlock()) && level.getBlockEntity(pos) instanceof Container c) { dropContents(level, pos, c); level.updateNeighbourForOutputSignal(pos, state.getBlock()); }
    }
}
