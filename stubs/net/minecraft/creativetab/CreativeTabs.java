// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.creativetab;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.util.NonNullList;

public abstract class CreativeTabs {
    private static final List<CreativeTabs> TABS = new ArrayList<>();
    /**
     * Made first, search gets index 0 and an empty icon here; Minecraft gives it index 5 and a
     * compass.
     */
    public static final CreativeTabs field_78027_g = new CreativeTabs("search") {
        @Override public ItemStack func_78016_d() { return ItemStack.field_190927_a; }
    };
    private final String label;
    private final int index;
    private ItemStack icon = ItemStack.field_190927_a;

    public CreativeTabs(String label) { this.label = label; this.index = TABS.size(); TABS.add(this); }
    public int func_78021_a() { return index; }
    public String func_78013_b() { return label; }
    public String func_78024_c() { return "itemGroup." + label; }
    public abstract ItemStack func_78016_d();
    public ItemStack func_151244_d() { if (icon.func_190926_b()) icon = func_78016_d(); return icon; }
    public void func_78018_a(NonNullList<ItemStack> items) {
        for (Item item : net.minecraftforge.fml.common.registry.ForgeRegistries.ITEMS) item.func_150895_a(this, items);
    }
}
