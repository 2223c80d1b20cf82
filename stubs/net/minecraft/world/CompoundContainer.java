// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class CompoundContainer implements Container {
    private final Container container1, container2;
    public CompoundContainer(Container a, Container b) { container1 = a; container2 = b; }
    @Override public int getContainerSize() { return container1.getContainerSize() + container2.getContainerSize(); }
    @Override public boolean isEmpty() { return container1.isEmpty() && container2.isEmpty(); }
    public boolean contains(Container c) { return container1 == c || container2 == c; }
    private Container of(int slot) { return slot >= container1.getContainerSize() ? container2 : container1; }
    private int local(int slot) { return slot >= container1.getContainerSize() ? slot - container1.getContainerSize() : slot; }
    @Override public ItemStack getItem(int slot) { return of(slot).getItem(local(slot)); }
    @Override public ItemStack removeItem(int slot, int count) { return of(slot).removeItem(local(slot), count); }
    @Override public ItemStack removeItemNoUpdate(int slot) { return of(slot).removeItemNoUpdate(local(slot)); }
    @Override public void setItem(int slot, ItemStack stack) { of(slot).setItem(local(slot), stack); }
    @Override public int getMaxStackSize() { return container1.getMaxStackSize(); }
    @Override public void setChanged() { container1.setChanged(); container2.setChanged(); }
    @Override public boolean stillValid(Player p) { return container1.stillValid(p) && container2.stillValid(p); }
    @Override public void startOpen(Player p) { container1.startOpen(p); container2.startOpen(p); }
    @Override public void stopOpen(Player p) { container1.stopOpen(p); container2.stopOpen(p); }
    @Override public boolean canPlaceItem(int slot, ItemStack stack) { return of(slot).canPlaceItem(local(slot), stack); }
    @Override public void clearContent() { container1.clearContent(); container2.clearContent(); }
}
