/*
 * Checks at runtime that the mod's block items appear exactly once in each checked creative tab,
 * in the tab list used for browser discovery and, when JEI is loaded, in JEI's ingredient list for
 * the names in VISIBLE, and never for the names in HIDDEN. run first checks display names through
 * checkNames, then reads JEI's ingredients by reflection, then walks both name lists. Every
 * condition goes through require, so the first mismatch throws and the PASS lines print only when
 * every check holds.
 */
package com.evmevel.client;

import com.evmevel.EvmeVel;
import com.evmevel.gear.GearBlock;
import com.evmevel.gear.ItemArm;
import com.evmevel.items.ItemCatalogBlock;

import java.util.Collection;

import net.minecraft.block.Block;
import net.minecraft.creativetab.CreativeTabs;
import net.minecraft.item.Item;
import net.minecraft.item.ItemBlock;
import net.minecraft.item.ItemStack;
import net.minecraft.util.NonNullList;
import net.minecraftforge.fml.common.Loader;

final class CreativeCatalogRuntimeChecks {
    /**
     * Registry names whose items must give exactly one stack per checked tab and report exactly
     * one creative tab.
     */
    private static final String[] VISIBLE = {
        "small_power_lever", "industrial_power_lever", "gear_mount", "gear_extender", "landing_ski",
        "landing_wheel", "landing_plate", "compact_track", "square_coupler", "vehicle_coupler_slab",
        "copy_controller", "programmable_pressure_plate"
    };
    /**
     * Registry names whose blocks stay registered but whose items must list nothing and report no
     * tab.
     */
    private static final String[] HIDDEN = {
        "large_power_lever", "compact_power_lever", "landing_gear", "ski_landing_gear",
        "landing_strut", "angled_landing_strut", "armoured_track", "bogie_track"
    };

    static void run() {
        checkNames();
        // Stays null when JEI is not loaded, which skips the per-item JEI counts and the JEI PASS
        // line.
        Collection<?> ingredients = null;
        if (Loader.isModLoaded("jei")) {
            try {
                Class<?> internal = Class.forName("mezz.jei.Internal");
                Object registry = internal.getMethod("getIngredientRegistry").invoke(null);
                // Any reflection failure becomes an IllegalStateException, so a loaded JEI whose
                // internals don't match fails the run instead of silently skipping the check.
                ingredients = (Collection<?>) registry.getClass().getMethod("getAllIngredients", Class.class)
                    .invoke(registry, ItemStack.class);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("JEI catalog check", e);
            }
        }
        // Visible names are checked before hidden ones, so an error in VISIBLE is reported first.
        for (boolean hidden : new boolean[] {false, true}) {
            for (String name : hidden ? HIDDEN : VISIBLE) {
                Block block = Block.func_149684_b("evmevel:" + name);
                Item item = Item.func_150898_a(block);
                // The item must be either a catalog-aware block item or, for a GearBlock, an
                // ItemArm; a plain ItemBlock fails here.
                require(item instanceof ItemCatalogBlock || (block instanceof GearBlock
                        && item instanceof ItemArm),
                    "catalog-aware default or arm-placement registration " + name);
                for (CreativeTabs tab : new CreativeTabs[] {EvmeVel.VANDOR_LABS_TAB, CreativeTabs.field_78027_g}) {
                    NonNullList<ItemStack> stacks = NonNullList.func_191196_a();
                    item.func_150895_a(tab, stacks);
                    // Expects one stack for a visible name and zero for a hidden one, in both the
                    // mod's tab and the second listed tab.
                    require(stacks.size() == (hidden ? 0 : 1), "creative/search entry count " + name);
                }
                require(item.getCreativeTabs().length == (hidden ? 0 : 1), "browser tab discovery " + name);
                if (hidden) {
                    // Negative control: a plain ItemBlock for the same block must report one null
                    // tab, so the empty tab array checked above comes from the registered item's
                    // own class.
                    ItemBlock fallback = new ItemBlock(block);
                    require(fallback.getCreativeTabs().length == 1
                        && fallback.getCreativeTabs()[0] == null, "JEI fallback negative control " + name);
                    // A stack of the hidden item must still be non-empty, so copies already held
                    // in inventories are kept.
                    require(!new ItemStack(item).func_190926_b(), "legacy inventory stack preserved " + name);
                }
                if (ingredients != null) {
                    // Counts JEI entries whose item is this item; for example, a visible item
                    // listed twice gives count 2 and fails with that number in the message.
                    long count = ingredients.stream().filter(value -> value instanceof ItemStack
                        && ((ItemStack) value).func_77973_b() == item).count();
                    require(count == (hidden ? 0 : 1), "actual JEI ingredient count " + name + " = " + count);
                }
            }
        }
        if (ingredients != null) {
            System.out.println("[evmevel][reprolab] creative-catalog-JEI-live PASS canonical levers and "
                + "modular gear visible; legacy levers and integrated gear hidden");
        }
        System.out.println("[evmevel][reprolab] creative-catalog PASS creative search browser-discovery"
            + " legacy-items negative-controls");
    }

    /**
     * Each row pairs a registry name with the exact display name expected in the second listed
     * tab; turntable_surface is checked only here, not in VISIBLE.
     */
    static void checkNames() {
        String[][] names = {
            {"copy_controller", "Copy Controller"},
            {"programmable_pressure_plate", "Programmable Pressure Plate"},
            {"square_coupler", "Vehicle Coupler"},
            {"vehicle_coupler_slab", "Vehicle Coupler Slab"},
            {"turntable_surface", "Programmable Surface"},
            {"compact_track", "Track"}
        };
        for (String[] expected : names) {
            Item item = Item.func_150898_a(Block.func_149684_b("evmevel:" + expected[0]));
            NonNullList<ItemStack> stacks = NonNullList.func_191196_a();
            item.func_150895_a(CreativeTabs.field_78027_g, stacks);
            require(stacks.size() == 1, "named visible search item " + expected[0]);
            // Case-sensitive comparison against the only stack; the message includes the actual
            // name to show what was rendered instead.
            require(expected[1].equals(stacks.get(0).func_82833_r()),
                "localized creative display " + expected[0] + " = " + stacks.get(0).func_82833_r());
        }
    }

    /**
     * Prefixes every failure with "Creative catalog: " so the failing check can be found from the
     * exception message alone.
     */
    private static void require(boolean condition, String subject) {
        if (!condition) throw new IllegalStateException("Creative catalog: " + subject);
    }
}
