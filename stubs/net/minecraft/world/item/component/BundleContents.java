// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.item.component;

import java.util.List;
import net.minecraft.world.item.ItemStack;

public final class BundleContents {
    public static final BundleContents EMPTY = new BundleContents(List.of());
    private final List<ItemStack> items;
    public BundleContents(List<ItemStack> items) { this.items = List.copyOf(items); }
    public boolean isEmpty() { return items.isEmpty(); }
    public int size() { return items.size(); }
    public Iterable<ItemStack> items() { return items; }
}
