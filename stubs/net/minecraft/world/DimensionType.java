// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.world;

import java.util.function.Supplier;

public enum DimensionType {
    OVERWORLD(0, "overworld", "", WorldProviderSurface::new),
    NETHER(-1, "the_nether", "_nether", () -> new WorldProviderSurface() {
        @Override protected void func_76572_b() { super.func_76572_b(); field_191067_f = false; field_76575_d = true; }
        @Override public DimensionType func_186058_p() { return NETHER; }
    }),
    THE_END(1, "the_end", "_end", () -> new WorldProviderSurface() {
        @Override protected void func_76572_b() { super.func_76572_b(); field_191067_f = false; }
        @Override public DimensionType func_186058_p() { return THE_END; }
    });
    private final int id;
    private final String name, suffix;
    private final Supplier<WorldProvider> factory;
    DimensionType(int id, String name, String suffix, Supplier<WorldProvider> factory) { this.id = id; this.name = name; this.suffix = suffix; this.factory = factory; }
    public int func_186068_a() { return id; }
    public String func_186065_b() { return name; }
    public String func_186067_c() { return suffix; }
    public WorldProvider func_186070_d() { return factory.get(); }
    public static DimensionType func_186069_a(int id) {
        for (DimensionType t : values()) if (t.id == id) return t;
        // An unknown id gives OVERWORLD here; Minecraft throws IllegalArgumentException.
        return OVERWORLD;
    }
}
