// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.block.properties;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.util.IStringSerializable;

public class PropertyEnum<T extends Enum<T> & IStringSerializable> extends PropertyHelper<T> {
    private final ImmutableSet<T> allowedValues;
    private final Map<String, T> nameToValue = new HashMap<>();

    protected PropertyEnum(String name, Class<T> valueClass, Collection<T> allowed) {
        super(name, valueClass);
        allowedValues = ImmutableSet.copyOf(allowed);
        for (T t : allowed) {
            String n = t.func_176610_l();
            if (nameToValue.containsKey(n)) throw new IllegalArgumentException("Multiple values have the same name '" + n + "'");
            nameToValue.put(n, t);
        }
    }
    public static <T extends Enum<T> & IStringSerializable> PropertyEnum<T> func_177709_a(String name, Class<T> c) {
        return func_177708_a(name, c, Predicates.alwaysTrue());
    }
    public static <T extends Enum<T> & IStringSerializable> PropertyEnum<T> func_177708_a(String name, Class<T> c, Predicate<T> filter) {
        java.util.List<T> l = new java.util.ArrayList<>();
        for (T t : c.getEnumConstants()) if (filter.apply(t)) l.add(t);
        return new PropertyEnum<>(name, c, l);
    }
    @SafeVarargs
    public static <T extends Enum<T> & IStringSerializable> PropertyEnum<T> func_177706_a(String name, Class<T> c, T... values) {
        return new PropertyEnum<>(name, c, Arrays.asList(values));
    }
    public static <T extends Enum<T> & IStringSerializable> PropertyEnum<T> func_177707_a(String name, Class<T> c, Collection<T> values) {
        return new PropertyEnum<>(name, c, values);
    }
    public static <T extends Enum<T> & IStringSerializable> PropertyEnum<T> create(String name, Class<T> c) { return func_177709_a(name, c); }
    @Override public Collection<T> func_177700_c() { return allowedValues; }
    @Override public Optional<T> func_185929_b(String v) { return Optional.fromNullable(nameToValue.get(v)); }
    @Override public String func_177702_a(T v) { return v.func_176610_l(); }
    @Override public boolean equals(Object o) { return o instanceof PropertyEnum<?> p && super.equals(o) && allowedValues.equals(p.allowedValues); }
    @Override public int hashCode() { return 31 * super.hashCode() + allowedValues.hashCode(); }
}
