// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.entity.player;

import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36, SELECTION_SIZE = 9, SLOT_OFFHAND = 40;
    public final NonNullList<ItemStack> items = NonNullList.withSize(36, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    private final List<NonNullList<ItemStack>> compartments = List.of(items, armor, offhand);
    public int selected;
    public final Player player;
    private int timesChanged;

    public Inventory(Player player) { this.player = player; }

    public static int getSelectionSize() { return SELECTION_SIZE; }
    public static boolean isHotbarSlot(int slot) { return slot >= 0 && slot < SELECTION_SIZE; }
    public ItemStack getSelected() { return isHotbarSlot(selected) ? items.get(selected) : ItemStack.EMPTY; }
    @Override public int getContainerSize() { return items.size() + armor.size() + offhand.size(); }
    private NonNullList<ItemStack> listFor(int[] slot) {
        for (NonNullList<ItemStack> l : compartments) { if (slot[0] < l.size()) return l; slot[0] -= l.size(); }
        return null;
    }
    @Override public ItemStack getItem(int slot) { int[] s = {slot}; NonNullList<ItemStack> l = listFor(s); return l == null ? ItemStack.EMPTY : l.get(s[0]); }
    @Override public void setItem(int slot, ItemStack stack) { int[] s = {slot}; NonNullList<ItemStack> l = listFor(s); if (l != null) l.set(s[0], stack); }
    @Override public ItemStack removeItem(int slot, int count) {
        int[] s = {slot}; NonNullList<ItemStack> l = listFor(s);
        if (l == null || l.get(s[0]).isEmpty()) return ItemStack.EMPTY;
        ItemStack out = l.get(s[0]).split(count);
        if (l.get(s[0]).isEmpty()) l.set(s[0], ItemStack.EMPTY);
        return out;
    }
    @Override public ItemStack removeItemNoUpdate(int slot) {
        int[] s = {slot}; NonNullList<ItemStack> l = listFor(s);
        if (l == null) return ItemStack.EMPTY;
        ItemStack out = l.get(s[0]); l.set(s[0], ItemStack.EMPTY); return out;
    }
    public void removeItem(ItemStack stack) {
        for (NonNullList<ItemStack> l : compartments) for (int i = 0; i < l.size(); i++) if (l.get(i) == stack) { l.set(i, ItemStack.EMPTY); return; }
    }
    @Override public boolean isEmpty() { for (NonNullList<ItemStack> l : compartments) for (ItemStack s : l) if (!s.isEmpty()) return false; return true; }
    @Override public void setChanged() { timesChanged++; }
    public int getTimesChanged() { return timesChanged; }
    @Override public boolean stillValid(Player p) { return player.isAlive(); }
    @Override public void clearContent() { for (NonNullList<ItemStack> l : compartments) l.replaceAll(s -> ItemStack.EMPTY); }

    public int getFreeSlot() { for (int i = 0; i < items.size(); i++) if (items.get(i).isEmpty()) return i; return -1; }
    public int findSlotMatchingItem(ItemStack stack) {
        for (int i = 0; i < items.size(); i++) if (!items.get(i).isEmpty() && ItemStack.isSameItemSameComponents(stack, items.get(i))) return i;
        return -1;
    }
    /**
     * When no hotbar slot is empty this returns the selected one at once, while Minecraft first
     * looks for a slot whose item is not enchanted.
     */
    public int getSuitableHotbarSlot() {
        for (int i = 0; i < SELECTION_SIZE; i++) { int s = (selected + i) % SELECTION_SIZE; if (items.get(s).isEmpty()) return s; }
        return selected;
    }
    public void pickSlot(int slot) {
        selected = getSuitableHotbarSlot();
        ItemStack held = items.get(selected);
        items.set(selected, items.get(slot));
        items.set(slot, held);
    }
    public void setPickedItem(ItemStack stack) {
        int found = findSlotMatchingItem(stack);
        if (isHotbarSlot(found)) { selected = found; return; }
        if (found == -1) {
            selected = getSuitableHotbarSlot();
            if (!items.get(selected).isEmpty()) { int free = getFreeSlot(); if (free != -1) items.set(free, items.get(selected)); }
            items.set(selected, stack);
        } else pickSlot(found);
    }
    public boolean add(ItemStack stack) { return add(-1, stack); }
    /**
     * With no slot given, stacks merge in slot order here, while Minecraft tries the selected slot
     * and then the offhand first. Any leftover gives false here, while Minecraft returns true if
     * anything was stored and clears a creative player's stack that fits nowhere.
     */
    public boolean add(int slot, ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (slot >= 0) { if (!items.get(slot).isEmpty()) return false; items.set(slot, stack.copyAndClear()); return true; }
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            ItemStack s = items.get(i);
            if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack) && s.getCount() < s.getMaxStackSize()) {
                int move = Math.min(stack.getCount(), s.getMaxStackSize() - s.getCount());
                s.grow(move); stack.shrink(move);
            }
        }
        while (!stack.isEmpty()) {
            int free = getFreeSlot();
            if (free == -1) return false;
            items.set(free, stack.split(Math.min(stack.getCount(), stack.getMaxStackSize())));
        }
        return true;
    }
    public void placeItemBackInInventory(ItemStack stack) { if (!add(stack) && !stack.isEmpty()) player.drop(stack, false); }
    public boolean contains(ItemStack stack) { for (NonNullList<ItemStack> l : compartments) for (ItemStack s : l) if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack)) return true; return false; }
    public void dropAll() {
        for (NonNullList<ItemStack> l : compartments) for (int i = 0; i < l.size(); i++) if (!l.get(i).isEmpty()) { player.drop(l.get(i), true); l.set(i, ItemStack.EMPTY); }
    }
    public ListTag save(ListTag out) {
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack s = getItem(i);
            if (s.isEmpty()) continue;
            int slot = i < 36 ? i : i < 40 ? 100 + i - 36 : 150;
            CompoundTag t = new CompoundTag();
            t.putByte("Slot", (byte) slot);
            out.add(s.save(player.registryAccess(), t));
        }
        return out;
    }
    public void load(ListTag in) {
        clearContent();
        for (int i = 0; i < in.size(); i++) {
            CompoundTag t = in.getCompound(i);
            int slot = t.getByte("Slot") & 255;
            ItemStack s = ItemStack.parseOptional(player.registryAccess(), t);
            if (slot < 36) items.set(slot, s); else if (slot >= 100 && slot < 104) armor.set(slot - 100, s); else if (slot == 150) offhand.set(0, s);
        }
    }
}
