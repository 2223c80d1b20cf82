// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;

/** An enchantment kind, known by its numeric id and name (Enchantments creates the vanilla ones). */
public class Enchantment {
    private static final Map<Integer, Enchantment> BY_ID = new LinkedHashMap<>();
    private final int id;
    private final String name;
    private final int maxLevel;

    public Enchantment(int id, String name, int maxLevel) {
        this.id = id; this.name = name; this.maxLevel = maxLevel;
        synchronized (BY_ID) { BY_ID.put(id, this); }
    }
    public static int func_185258_b(Enchantment e) { return e == null ? -1 : e.id; }
    public static Enchantment func_185262_c(int id) { synchronized (BY_ID) { return BY_ID.get(id); } }
    public int func_77325_b() { return maxLevel; }
    public int func_77319_d() { return 1; }
    public String func_77320_a() { return "enchantment." + name; }
}
