// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.level.block.state.properties;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

public class EnumProperty<T extends Enum<T>> extends Property<T> {
    private final List<T> values;
    protected EnumProperty(String name, Class<T> clazz, Collection<T> values) { super(name, clazz); this.values = List.copyOf(values); }
    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> clazz) { return create(name, clazz, v -> true); }
    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> clazz, Predicate<T> filter) { return new EnumProperty<>(name, clazz, Arrays.stream(clazz.getEnumConstants()).filter(filter).toList()); }
    @SafeVarargs
    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> clazz, T... values) { return new EnumProperty<>(name, clazz, Arrays.asList(values)); }
    /**
     * An enum without StringRepresentable falls back to its lowercased constant name, and
     * duplicate names pass; Minecraft requires StringRepresentable and rejects two values with one
     * name.
     */
    static String nameOf(Enum<?> v) { return v instanceof net.minecraft.util.StringRepresentable s ? s.getSerializedName() : v.name().toLowerCase(java.util.Locale.ROOT); }
    @Override public Collection<T> getPossibleValues() { return values; }
    @Override public String getName(T v) { return nameOf(v); }
    @Override public Optional<T> getValue(String s) { return values.stream().filter(v -> nameOf(v).equals(s)).findFirst(); }
}
