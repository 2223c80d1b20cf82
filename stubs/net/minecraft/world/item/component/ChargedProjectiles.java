// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.item.component;

import java.util.List;
import net.minecraft.world.item.ItemStack;

public final class ChargedProjectiles {
    public static final ChargedProjectiles EMPTY = new ChargedProjectiles(List.of());
    private final List<ItemStack> items;
    private ChargedProjectiles(List<ItemStack> items) { this.items = List.copyOf(items); }
    public static ChargedProjectiles of(List<ItemStack> items) { return new ChargedProjectiles(items); }
    public boolean isEmpty() { return items.isEmpty(); }
    /**
     * The stored stacks themselves are returned here, while the real getItems hands out copies.
     */
    public List<ItemStack> getItems() { return items; }
}
