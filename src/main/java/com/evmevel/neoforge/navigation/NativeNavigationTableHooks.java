/*
 * Holds replaceable static callbacks for navigation table behaviour, each with a no-op default:
 * CLIENT_ACTION ignores its arguments, and TABLE's methods return false, do nothing, or return a
 * copy of the module. Both fields are public and mutable, so other code can assign new
 * implementations.
 */
package com.evmevel.neoforge.navigation;

import java.util.function.BiConsumer;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class NativeNavigationTableHooks {
    public interface Table { default boolean action(Player player, NativeNavigationTableEntity table, int action) { return false; } default void changed(NativeNavigationTableEntity table) {} default void reparent(NativeNavigationTableEntity fallback, NativeNavigationTableEntity target) {} default void recordSources(NativeNavigationTableEntity table) {} default boolean moduleItem(ItemStack item) { return false; } default boolean chipItem(ItemStack item) { return false; } default ItemStack moduleSummary(ItemStack module) { return module.copy(); } }
    public static BiConsumer<NativeNavigationTableEntity, Integer> CLIENT_ACTION = (table, action) -> {};
    public static Table TABLE = new Table() {};
    private NativeNavigationTableHooks() {}
}
