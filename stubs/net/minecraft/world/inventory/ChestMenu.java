// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ChestMenu extends AbstractContainerMenu {
    private final Container container;
    private final int containerRows;

    /**
     * Unlike vanilla, which calls checkContainerSize to reject a container with fewer than rows *
     * 9 slots, this stub accepts any container.
     */
    public ChestMenu(MenuType<?> type, int id, Inventory inventory, Container container, int rows) {
        super(type, id);
        this.container = container;
        this.containerRows = rows;
        container.startOpen(inventory.player);
        for (int r = 0; r < rows; r++) for (int c = 0; c < 9; c++) addSlot(new Slot(container, c + r * 9, 8 + c * 18, 18 + r * 18));
        int top = (rows - 4) * 18;
        for (int r = 0; r < 3; r++) for (int c = 0; c < 9; c++) addSlot(new Slot(inventory, c + r * 9 + 9, 8 + c * 18, 103 + r * 18 + top));
        for (int c = 0; c < 9; c++) addSlot(new Slot(inventory, c, 8 + c * 18, 161 + top));
    }
    public static ChestMenu oneRow(int id, Inventory inventory) { return new ChestMenu(MenuType.GENERIC_9x1, id, inventory, new SimpleContainer(9), 1); }
    public static ChestMenu threeRows(int id, Inventory inventory) { return new ChestMenu(MenuType.GENERIC_9x3, id, inventory, new SimpleContainer(27), 3); }
    public static ChestMenu sixRows(int id, Inventory inventory) { return new ChestMenu(MenuType.GENERIC_9x6, id, inventory, new SimpleContainer(54), 6); }
    public static ChestMenu threeRows(int id, Inventory inventory, Container container) { return new ChestMenu(MenuType.GENERIC_9x3, id, inventory, container, 3); }
    public static ChestMenu sixRows(int id, Inventory inventory, Container container) { return new ChestMenu(MenuType.GENERIC_9x6, id, inventory, container, 6); }
    @Override public boolean stillValid(Player player) { return container.stillValid(player); }
    @Override public ItemStack quickMoveStack(Player player, int index) {
        ItemStack result = ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (slot.hasItem()) {
            ItemStack stack = slot.getItem();
            result = stack.copy();
            int own = containerRows * 9;
            if (index < own) { if (!moveItemStackTo(stack, own, slots.size(), true)) return ItemStack.EMPTY; }
            else if (!moveItemStackTo(stack, 0, own, false)) return ItemStack.EMPTY;
            if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        }
        return result;
    }
    @Override public void removed(Player player) { super.removed(player); container.stopOpen(player); }
    public Container getContainer() { return container; }
    public int getRowCount() { return containerRows; }
}
