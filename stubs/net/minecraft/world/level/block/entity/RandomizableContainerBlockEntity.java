// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public abstract class RandomizableContainerBlockEntity extends BlockEntity implements Container, MenuProvider {
    protected ResourceKey<?> lootTable;
    protected long lootTableSeed;
    private Component name;

    protected RandomizableContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) { super(type, pos, state); }
    protected abstract NonNullList<ItemStack> getItems();
    protected abstract void setItems(NonNullList<ItemStack> items);
    protected abstract Component getDefaultName();
    protected abstract AbstractContainerMenu createMenu(int id, Inventory inventory);

    /**
     * The loot table is only stored here. Unlike the game, nothing rolls it into the items when
     * the container is opened or read, and it is neither saved nor loaded with the items.
     */
    public ResourceKey<?> getLootTable() { return lootTable; }
    public void setLootTable(ResourceKey<?> table) { lootTable = table; }
    public long getLootTableSeed() { return lootTableSeed; }
    public Component getCustomName() { return name; }
    public void setCustomName(Component c) { name = c; }
    public Component getName() { return name != null ? name : getDefaultName(); }
    @Override public Component getDisplayName() { return getName(); }
    /**
     * There is no lock check here, unlike the game, where a lock code can also refuse the player.
     */
    public boolean canOpen(Player player) { return !player.isSpectator() || lootTable == null; }
    @Override public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) { return canOpen(player) ? createMenu(id, inventory) : null; }

    @Override public int getContainerSize() { return getItems().size(); }
    @Override public boolean isEmpty() { for (ItemStack s : getItems()) if (!s.isEmpty()) return false; return true; }
    @Override public ItemStack getItem(int slot) { return getItems().get(slot); }
    @Override public ItemStack removeItem(int slot, int count) { ItemStack s = ContainerHelper.removeItem(getItems(), slot, count); if (!s.isEmpty()) setChanged(); return s; }
    @Override public ItemStack removeItemNoUpdate(int slot) { return ContainerHelper.takeItem(getItems(), slot); }
    @Override public void setItem(int slot, ItemStack stack) { getItems().set(slot, stack); stack.limitSize(getMaxStackSize(stack)); setChanged(); }
    @Override public boolean stillValid(Player player) { return Container.stillValidBlockEntity(this, player); }
    @Override public void clearContent() { getItems().replaceAll(s -> ItemStack.EMPTY); }
    @Override protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        NonNullList<ItemStack> items = NonNullList.withSize(getContainerSize(), ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, items, registries);
        setItems(items);
    }
    @Override protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ContainerHelper.saveAllItems(tag, getItems(), registries);
    }
}
