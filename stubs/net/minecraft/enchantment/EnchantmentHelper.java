// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;

public class EnchantmentHelper {
    public static int func_77506_a(Enchantment enchantment, ItemStack stack) {
        if (stack.func_190926_b() || !stack.func_77942_o()) return 0;
        NBTTagList list = stack.func_77978_p().func_150295_c("ench", 10);
        int id = Enchantment.func_185258_b(enchantment);
        for (int i = 0; i < list.func_74745_c(); i++) {
            NBTTagCompound e = list.func_150305_b(i);
            if (e.func_74765_d("id") == id) return e.func_74765_d("lvl");
        }
        return 0;
    }
    public static Map<Enchantment, Integer> func_82781_a(ItemStack stack) {
        Map<Enchantment, Integer> out = new LinkedHashMap<>();
        if (stack.func_190926_b() || !stack.func_77942_o()) return out;
        // Only "ench" is read, even for enchanted books; Minecraft reads a book's
        // StoredEnchantments instead.
        NBTTagList list = stack.func_77978_p().func_150295_c("ench", 10);
        for (int i = 0; i < list.func_74745_c(); i++) {
            Enchantment e = Enchantment.func_185262_c(list.func_150305_b(i).func_74765_d("id"));
            if (e != null) out.put(e, (int) list.func_150305_b(i).func_74765_d("lvl"));
        }
        return out;
    }
    public static void func_82782_a(Map<Enchantment, Integer> enchantments, ItemStack stack) {
        // Enchanted books get an "ench" list here too, not StoredEnchantments as in Minecraft.
        NBTTagList list = new NBTTagList();
        for (Map.Entry<Enchantment, Integer> en : enchantments.entrySet()) {
            if (en.getKey() == null || en.getValue() <= 0) continue;
            NBTTagCompound e = new NBTTagCompound();
            e.func_74777_a("id", (short) Enchantment.func_185258_b(en.getKey()));
            e.func_74777_a("lvl", (short) (int) en.getValue());
            list.func_74742_a(e);
        }
        if (list.func_74745_c() == 0) { if (stack.func_77942_o()) stack.func_77978_p().func_82580_o("ench"); }
        else stack.func_77983_a("ench", list);
    }
}
