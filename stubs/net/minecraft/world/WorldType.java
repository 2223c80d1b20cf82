// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.world;

public class WorldType {
    public static final WorldType[] field_77139_a = new WorldType[16];
    public static final WorldType field_77137_b = new WorldType(0, "default");
    public static final WorldType field_77138_c = new WorldType(1, "flat");
    public static final WorldType field_77135_d = new WorldType(2, "largeBiomes");
    public static final WorldType field_151360_e = new WorldType(3, "amplified");
    public static final WorldType field_180271_f = new WorldType(4, "customized");
    public static final WorldType field_180272_g = new WorldType(5, "debug_all_block_states");
    private final int id;
    private final String name;
    public WorldType(int id, String name) { this.id = id; this.name = name; field_77139_a[id] = this; }
    public String func_77127_a() { return name; }
    public int func_82747_f() { return id; }
    /**
     * Only these six types are registered, so "default_1_1" gives null here, unlike 1.12.2, which
     * registers it.
     */
    public static WorldType func_77130_a(String name) { for (WorldType t : field_77139_a) if (t != null && t.name.equalsIgnoreCase(name)) return t; return null; }
}
