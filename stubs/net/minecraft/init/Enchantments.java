// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.init;

import net.minecraft.enchantment.Enchantment;

public class Enchantments {
    public static final Enchantment field_185306_r = new Enchantment(33, "untouching", 1);
    public static final Enchantment field_185308_t = new Enchantment(35, "lootBonusDigger", 3);
}
