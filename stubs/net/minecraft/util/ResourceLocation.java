// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.util;

import java.util.Locale;

public class ResourceLocation implements Comparable<ResourceLocation> {
    protected final String field_110626_a;
    protected final String field_110625_b;

    public ResourceLocation(String domain, String path) {
        this.field_110626_a = (domain == null || domain.isEmpty() ? "minecraft" : domain).toLowerCase(Locale.ROOT);
        this.field_110625_b = path.toLowerCase(Locale.ROOT);
    }
    public ResourceLocation(String id) { this(split(id)[0], split(id)[1]); }
    private static String[] split(String id) {
        // Keeps any namespace before the colon, so "a:b" gives a:b; Minecraft 1.12.2 keeps it only
        // when the colon sits past index 1, giving minecraft:b.
        int i = id.indexOf(58);
        return i >= 0 ? new String[] {i == 0 ? "minecraft" : id.substring(0, i), id.substring(i + 1)} : new String[] {"minecraft", id};
    }
    public String func_110623_a() { return field_110625_b; }
    public String func_110624_b() { return field_110626_a; }
    public String getPath() { return field_110625_b; }
    public String getNamespace() { return field_110626_a; }
    public String getResourcePath() { return field_110625_b; }
    public String getResourceDomain() { return field_110626_a; }
    @Override public String toString() { return field_110626_a + ":" + field_110625_b; }
    @Override public boolean equals(Object o) {
        return this == o || o instanceof ResourceLocation r && r.field_110626_a.equals(field_110626_a) && r.field_110625_b.equals(field_110625_b);
    }
    @Override public int hashCode() { return 31 * field_110626_a.hashCode() + field_110625_b.hashCode(); }
    @Override public int compareTo(ResourceLocation o) {
        int c = field_110626_a.compareTo(o.field_110626_a);
        return c != 0 ? c : field_110625_b.compareTo(o.field_110625_b);
    }
}
