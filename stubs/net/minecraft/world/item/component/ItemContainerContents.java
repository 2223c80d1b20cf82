// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public final class ItemContainerContents {
    public static final ItemContainerContents EMPTY = new ItemContainerContents(List.of());
    private final List<ItemStack> items;
    private ItemContainerContents(List<ItemStack> items) { this.items = items; }
    public static ItemContainerContents fromItems(List<ItemStack> items) {
        List<ItemStack> copy = new ArrayList<>();
        int last = -1;
        for (int i = 0; i < items.size(); i++) if (!items.get(i).isEmpty()) last = i;
        for (int i = 0; i <= last; i++) copy.add(items.get(i).copy());
        return copy.isEmpty() ? EMPTY : new ItemContainerContents(copy);
    }
    public void copyInto(NonNullList<ItemStack> out) {
        for (int i = 0; i < out.size(); i++) out.set(i, i < items.size() ? items.get(i).copy() : ItemStack.EMPTY);
    }
    public ItemStack copyOne() { return items.isEmpty() ? ItemStack.EMPTY : items.get(0).copy(); }
    public Stream<ItemStack> stream() { return items.stream().map(ItemStack::copy); }
    public Stream<ItemStack> nonEmptyStream() { return items.stream().filter(s -> !s.isEmpty()).map(ItemStack::copy); }
    public Iterable<ItemStack> nonEmptyItems() { return items.stream().filter(s -> !s.isEmpty()).toList(); }
    public Iterable<ItemStack> nonEmptyItemsCopy() { return nonEmptyStream().toList(); }
    @Override public boolean equals(Object o) { return o instanceof ItemContainerContents c && ItemStack.listMatches(c.items, items); }
    @Override public int hashCode() { int h = 0; for (ItemStack s : items) h = 31 * h + ItemStack.hashItemAndComponents(s) + s.getCount(); return h; }
}
