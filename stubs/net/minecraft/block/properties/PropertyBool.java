// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.block.properties;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;
import java.util.Collection;

public class PropertyBool extends PropertyHelper<Boolean> {
    private final ImmutableSet<Boolean> allowedValues = ImmutableSet.of(true, false);
    protected PropertyBool(String name) { super(name, Boolean.class); }
    public static PropertyBool func_177716_a(String name) { return new PropertyBool(name); }
    public static PropertyBool create(String name) { return func_177716_a(name); }
    @Override public Collection<Boolean> func_177700_c() { return allowedValues; }
    @Override public Optional<Boolean> func_185929_b(String v) {
        return "true".equals(v) || "false".equals(v) ? Optional.of(Boolean.valueOf(v)) : Optional.absent();
    }
    @Override public String func_177702_a(Boolean v) { return v.toString(); }
    @Override public boolean equals(Object o) { return o instanceof PropertyBool && super.equals(o); }
    @Override public int hashCode() { return 31 * super.hashCode() + allowedValues.hashCode(); }
}
