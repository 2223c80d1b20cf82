// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public class BarrelBlockEntity extends RandomizableContainerBlockEntity {
    /** Vanilla block entity types this host registers nothing under; created on demand. */
    public static final BlockEntityType<BarrelBlockEntity> TYPE = net.minecraft.core.Registry.register(net.minecraft.core.registries.BuiltInRegistries.BLOCK_ENTITY_TYPE, "barrel", new BlockEntityType<>(BarrelBlockEntity::new,
            java.util.Set.of(net.minecraft.world.level.block.Blocks.BARREL), null));
    private NonNullList<ItemStack> items = NonNullList.withSize(27, ItemStack.EMPTY);
    public BarrelBlockEntity(BlockPos pos, BlockState state) { this(TYPE, pos, state); }
    protected BarrelBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }
    @Override public int getContainerSize() { return 27; }
    @Override protected NonNullList<ItemStack> getItems() { return items; }
    @Override protected void setItems(NonNullList<ItemStack> items) { this.items = items; }
    @Override protected Component getDefaultName() { return Component.translatable("container.barrel"); }
    /**
     * Opening and closing play no sound and never set the barrel's OPEN state here; vanilla counts
     * viewers to do both.
     */
    @Override protected AbstractContainerMenu createMenu(int id, Inventory inventory) { return ChestMenu.threeRows(id, inventory, this); }
}
