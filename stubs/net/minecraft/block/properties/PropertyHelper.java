// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.block.properties;

public abstract class PropertyHelper<T extends Comparable<T>> implements IProperty<T> {
    private final Class<T> valueClass;
    private final String name;

    protected PropertyHelper(String name, Class<T> valueClass) { this.valueClass = valueClass; this.name = name; }
    @Override public String func_177701_a() { return name; }
    @Override public Class<T> func_177699_b() { return valueClass; }
    @Override public String toString() { return getClass().getSimpleName() + "{name=" + name + ", clazz=" + valueClass + ", values=" + func_177700_c() + "}"; }
    @Override public boolean equals(Object o) {
        return this == o || o instanceof PropertyHelper<?> p && valueClass.equals(p.valueClass) && name.equals(p.name);
    }
    @Override public int hashCode() { return 31 * valueClass.hashCode() + name.hashCode(); }
}
