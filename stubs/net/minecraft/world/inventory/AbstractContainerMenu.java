// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Slots over containers, the carried stack and the click rules; broadcastChanges tells listeners what changed. */
public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;
    public final NonNullList<Slot> slots = NonNullList.create();
    public final int containerId;
    private final MenuType<?> menuType;
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private final List<ItemStack> lastSlots = new ArrayList<>();
    private final List<ContainerListener> listeners = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;
    private int stateId;
    private boolean suppressRemoteUpdates;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) { this.menuType = menuType; this.containerId = containerId; }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }
    public abstract ItemStack quickMoveStack(Player player, int index);
    public abstract boolean stillValid(Player player);

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        lastSlots.add(ItemStack.EMPTY);
        return slot;
    }
    protected DataSlot addDataSlot(DataSlot slot) { dataSlots.add(slot); return slot; }
    protected void addDataSlots(ContainerData data) { for (int i = 0; i < data.getCount(); i++) addDataSlot(DataSlot.forContainer(data, i)); }
    public Slot getSlot(int index) { return slots.get(index); }
    public boolean isValidSlotIndex(int index) { return index == -1 || index == SLOT_CLICKED_OUTSIDE || index < slots.size(); }
    public NonNullList<ItemStack> getItems() { NonNullList<ItemStack> out = NonNullList.create(); for (Slot s : slots) out.add(s.getItem()); return out; }
    public void addSlotListener(ContainerListener l) { if (!listeners.contains(l)) { listeners.add(l); broadcastChanges(); } }
    public void removeSlotListener(ContainerListener l) { listeners.remove(l); }

    public void broadcastChanges() {
        for (int i = 0; i < slots.size(); i++) {
            ItemStack now = slots.get(i).getItem();
            if (!ItemStack.matches(lastSlots.get(i), now)) {
                ItemStack copy = now.copy();
                lastSlots.set(i, copy);
                // Here suppression also silences listeners; in Minecraft it stops only the remote
                // sync, and listeners still hear every slot change.
                if (!suppressRemoteUpdates) for (ContainerListener l : listeners) l.slotChanged(this, i, copy);
            }
        }
        for (int i = 0; i < dataSlots.size(); i++) {
            DataSlot d = dataSlots.get(i);
            if (d.checkAndClearUpdateFlag() && !suppressRemoteUpdates) for (ContainerListener l : listeners) l.dataChanged(this, i, d.get());
        }
    }
    public void broadcastFullState() { for (int i = 0; i < lastSlots.size(); i++) lastSlots.set(i, ItemStack.EMPTY); broadcastChanges(); }
    /** Every slot and data value to the listeners, as a menu's opening sends them. */
    public void sendAllDataToRemote() {
        broadcastFullState();
        for (int i = 0; i < dataSlots.size(); i++) for (ContainerListener l : listeners) l.dataChanged(this, i, dataSlots.get(i).get());
    }
    public void suppressRemoteUpdates() { suppressRemoteUpdates = true; }
    public void resumeRemoteUpdates() { suppressRemoteUpdates = false; }
    /**
     * Copies nothing, unlike Minecraft, which takes over the other menu's remote slot, carried and
     * data state.
     */
    public void transferState(AbstractContainerMenu other) {}
    public void setRemoteSlot(int slot, ItemStack stack) { if (slot >= 0 && slot < lastSlots.size()) lastSlots.set(slot, stack.copy()); }
    /**
     * Stores nothing, unlike Minecraft, which records the remote carried stack.
     */
    public void setRemoteCarried(ItemStack stack) {}

    public boolean clickMenuButton(Player player, int id) { return false; }
    public void clicked(int slotId, int button, ClickType type, Player player) { doClick(slotId, button, type, player); }
    private void doClick(int slotId, int button, ClickType type, Player player) {
        Inventory inv = player.getInventory();
        // Drag clicks (QUICK_CRAFT) fall through every branch and do nothing here, unlike
        // Minecraft, which spreads the carried stack over the dragged slots.
        if (type == ClickType.PICKUP && (button == 0 || button == 1)) {
            if (slotId == SLOT_CLICKED_OUTSIDE) {
                if (!carried.isEmpty()) { player.drop(button == 0 ? carried : carried.split(1), true); if (button == 0) carried = ItemStack.EMPTY; }
                return;
            }
            if (slotId < 0) return;
            Slot slot = slots.get(slotId);
            ItemStack here = slot.getItem();
            if (here.isEmpty()) {
                if (!carried.isEmpty()) carried = slot.safeInsert(carried, button == 0 ? carried.getCount() : 1);
            } else if (slot.mayPickup(player)) {
                if (carried.isEmpty()) {
                    int n = button == 0 ? here.getCount() : (here.getCount() + 1) / 2;
                    ItemStack taken = slot.safeTake(n, Integer.MAX_VALUE, player);
                    carried = taken;
                } else if (slot.mayPlace(carried)) {
                    if (ItemStack.isSameItemSameComponents(here, carried)) carried = slot.safeInsert(carried, button == 0 ? carried.getCount() : 1);
                    else if (carried.getCount() <= slot.getMaxStackSize(carried)) { ItemStack old = here; slot.setByPlayer(carried); carried = old; slot.onTake(player, old); }
                } else if (ItemStack.isSameItemSameComponents(here, carried)) {
                    int n = Math.min(here.getCount(), carried.getMaxStackSize() - carried.getCount());
                    if (n > 0) { carried.grow(slot.safeTake(n, Integer.MAX_VALUE, player).getCount()); }
                }
            }
            slot.setChanged();
        } else if (type == ClickType.QUICK_MOVE && (button == 0 || button == 1)) {
            if (slotId < 0) return;
            Slot slot = slots.get(slotId);
            if (!slot.mayPickup(player)) return;
            ItemStack moved = quickMoveStack(player, slotId);
            while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) moved = quickMoveStack(player, slotId);
        } else if (type == ClickType.SWAP && slotId >= 0 && (button >= 0 && button < 9 || button == 40)) {
            Slot slot = slots.get(slotId);
            ItemStack hotbar = inv.getItem(button), here = slot.getItem();
            if (hotbar.isEmpty() && here.isEmpty()) return;
            if (hotbar.isEmpty()) { if (slot.mayPickup(player)) { inv.setItem(button, here); slot.setByPlayer(ItemStack.EMPTY); slot.onTake(player, here); } }
            else if (here.isEmpty()) { if (slot.mayPlace(hotbar)) { int n = slot.getMaxStackSize(hotbar); slot.setByPlayer(hotbar.split(n)); if (hotbar.isEmpty()) inv.setItem(button, ItemStack.EMPTY); } }
            else if (slot.mayPickup(player) && slot.mayPlace(hotbar) && hotbar.getCount() <= slot.getMaxStackSize(hotbar)) { slot.setByPlayer(hotbar); inv.setItem(button, here); slot.onTake(player, here); }
        } else if (type == ClickType.CLONE && player.getAbilities().instabuild && carried.isEmpty() && slotId >= 0) {
            Slot slot = slots.get(slotId);
            if (slot.hasItem()) carried = slot.getItem().copyWithCount(slot.getItem().getMaxStackSize());
        } else if (type == ClickType.THROW && carried.isEmpty() && slotId >= 0) {
            Slot slot = slots.get(slotId);
            ItemStack taken = slot.safeTake(button == 0 ? 1 : slot.getItem().getCount(), Integer.MAX_VALUE, player);
            player.drop(taken, true);
        } else if (type == ClickType.PICKUP_ALL && slotId >= 0 && !carried.isEmpty()) {
            // A single pass in slot order; Minecraft makes two passes, taking from partial stacks
            // before full ones.
            for (Slot slot : slots) {
                if (carried.getCount() >= carried.getMaxStackSize()) break;
                if (slot.hasItem() && ItemStack.isSameItemSameComponents(slot.getItem(), carried) && slot.mayPickup(player) && canTakeItemForPickAll(carried, slot)) {
                    ItemStack t = slot.safeTake(slot.getItem().getCount(), carried.getMaxStackSize() - carried.getCount(), player);
                    carried.grow(t.getCount());
                }
            }
        }
    }
    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) { return true; }
    public boolean canDragTo(Slot slot) { return true; }

    public void removed(Player player) {
        if (!carried.isEmpty()) {
            // Unlike Minecraft, this runs for any player and does not check for a disconnected
            // player before returning the stack.
            if (player.isAlive()) player.getInventory().placeItemBackInInventory(carried);
            else player.drop(carried, false);
            carried = ItemStack.EMPTY;
        }
    }
    protected void clearContainer(Player player, Container container) {
        // Always puts items back in the inventory; Minecraft drops them instead for a dead or
        // disconnected player.
        for (int i = 0; i < container.getContainerSize(); i++) player.getInventory().placeItemBackInInventory(container.removeItemNoUpdate(i));
    }
    public void slotsChanged(Container container) { broadcastChanges(); }

    public void setItem(int slot, int stateId, ItemStack stack) { getSlot(slot).set(stack); this.stateId = stateId; }
    public void initializeContents(int stateId, List<ItemStack> items, ItemStack carried) {
        for (int i = 0; i < items.size() && i < slots.size(); i++) getSlot(i).set(items.get(i));
        this.carried = carried;
        this.stateId = stateId;
    }
    public void setData(int id, int value) { dataSlots.get(id).set(value); }
    public ItemStack getCarried() { return carried; }
    public void setCarried(ItemStack stack) { carried = stack; }
    public int getStateId() { return stateId; }
    public int incrementStateId() { stateId = stateId + 1 & 32767; return stateId; }

    /** Moves stack into slots start..end (exclusive), merging first; true when anything moved. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.isStackable()) {
            for (int i = reverse ? end - 1 : start; !stack.isEmpty() && (reverse ? i >= start : i < end); i += reverse ? -1 : 1) {
                Slot slot = slots.get(i);
                ItemStack here = slot.getItem();
                if (!here.isEmpty() && ItemStack.isSameItemSameComponents(stack, here)) {
                    int max = slot.getMaxStackSize(here);
                    int total = here.getCount() + stack.getCount();
                    if (total <= max) { stack.setCount(0); here.setCount(total); slot.setChanged(); moved = true; }
                    else if (here.getCount() < max) { stack.shrink(max - here.getCount()); here.setCount(max); slot.setChanged(); moved = true; }
                }
            }
        }
        if (!stack.isEmpty()) {
            for (int i = reverse ? end - 1 : start; reverse ? i >= start : i < end; i += reverse ? -1 : 1) {
                Slot slot = slots.get(i);
                if (slot.getItem().isEmpty() && slot.mayPlace(stack)) {
                    int max = slot.getMaxStackSize(stack);
                    slot.setByPlayer(stack.split(Math.min(stack.getCount(), max)));
                    slot.setChanged();
                    moved = true;
                    break;
                }
            }
        }
        return moved;
    }

    public static int getRedstoneSignalFromBlockEntity(BlockEntity be) { return be instanceof Container c ? getRedstoneSignalFromContainer(c) : 0; }
    public static int getRedstoneSignalFromContainer(Container container) {
        if (container == null) return 0;
        float sum = 0;
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack s = container.getItem(i);
            if (!s.isEmpty()) sum += (float) s.getCount() / container.getMaxStackSize(s);
        }
        sum /= container.getContainerSize();
        return (int) Math.floor(sum * 14.0F) + (sum > 0 ? 1 : 0);
    }
}
