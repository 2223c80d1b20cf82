// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.block.properties;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class PropertyInteger extends PropertyHelper<Integer> {
    private final ImmutableSet<Integer> allowedValues;
    protected PropertyInteger(String name, int min, int max) {
        super(name, Integer.class);
        if (min < 0) throw new IllegalArgumentException("Min value of " + name + " must be 0 or greater");
        if (max <= min) throw new IllegalArgumentException("Max value of " + name + " must be greater than min (" + min + ")");
        Set<Integer> s = new LinkedHashSet<>();
        for (int i = min; i <= max; i++) s.add(i);
        allowedValues = ImmutableSet.copyOf(s);
    }
    public static PropertyInteger func_177719_a(String name, int min, int max) { return new PropertyInteger(name, min, max); }
    public static PropertyInteger create(String name, int min, int max) { return func_177719_a(name, min, max); }
    @Override public Collection<Integer> func_177700_c() { return allowedValues; }
    @Override public Optional<Integer> func_185929_b(String v) {
        try {
            Integer i = Integer.valueOf(v);
            return allowedValues.contains(i) ? Optional.of(i) : Optional.absent();
        } catch (NumberFormatException e) { return Optional.absent(); }
    }
    @Override public String func_177702_a(Integer v) { return v.toString(); }
    @Override public boolean equals(Object o) { return o instanceof PropertyInteger p && super.equals(o) && allowedValues.equals(p.allowedValues); }
    @Override public int hashCode() { return 31 * super.hashCode() + allowedValues.hashCode(); }
}
