// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.common.property;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import java.util.*;
import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;

/** A state container whose states also carry unlisted properties: values set per use (getExtendedState),
 *  not part of the block's stored states. */
public class ExtendedBlockState extends BlockStateContainer {
    /**
     * The superclass constructor calls createState before this class's fields are set, so the
     * unlisted properties reach it through this thread-local, which stash() sets inside the super
     * call and the constructor removes right after; Forge instead hands them to a
     * BlockStateContainer constructor that takes them.
     */
    private static final ThreadLocal<IUnlistedProperty<?>[]> PENDING = new ThreadLocal<>();
    private final ImmutableList<IUnlistedProperty<?>> unlistedProperties;

    public ExtendedBlockState(Block block, IProperty<?>[] properties, IUnlistedProperty<?>[] unlistedProperties) {
        super(block, stash(properties, unlistedProperties));
        PENDING.remove();
        this.unlistedProperties = ImmutableList.copyOf(unlistedProperties);
    }

    private static IProperty<?>[] stash(IProperty<?>[] properties, IUnlistedProperty<?>[] unlisted) {
        PENDING.set(unlisted);
        return properties;
    }

    public Collection<IUnlistedProperty<?>> getUnlistedProperties() { return unlistedProperties; }

    @Override
    protected StateImplementation createState(Block block, ImmutableMap<IProperty<?>, Comparable<?>> values) {
        IUnlistedProperty<?>[] unlisted = PENDING.get();
        Map<IUnlistedProperty<?>, Optional<?>> empty = new LinkedHashMap<>();
        if (unlisted != null) for (IUnlistedProperty<?> p : unlisted) empty.put(p, Optional.empty());
        return new ExtendedStateImplementation(block, values, ImmutableMap.copyOf(empty), null);
    }

    protected static class ExtendedStateImplementation extends StateImplementation implements IExtendedBlockState {
        private final ImmutableMap<IUnlistedProperty<?>, Optional<?>> unlistedProperties;
        private final IBlockState cleanState;

        protected ExtendedStateImplementation(Block block, ImmutableMap<IProperty<?>, Comparable<?>> properties,
                ImmutableMap<IUnlistedProperty<?>, Optional<?>> unlistedProperties, IBlockState clean) {
            super(block, properties);
            this.unlistedProperties = unlistedProperties;
            this.cleanState = clean == null ? this : clean;
        }

        @Override
        public <T extends Comparable<T>, V extends T> IBlockState func_177226_a(IProperty<T> property, V value) {
            if (cleanState == this) return super.func_177226_a(property, value);
            IBlockState clean = cleanState.func_177226_a(property, value);
            if (clean == cleanState) return this;
            return withValues((ExtendedStateImplementation) clean, unlistedProperties);
        }

        private static IExtendedBlockState withValues(ExtendedStateImplementation clean, ImmutableMap<IUnlistedProperty<?>, Optional<?>> values) {
            for (Optional<?> v : values.values()) if (v.isPresent())
                return new ExtendedStateImplementation(clean.func_177230_c(), clean.func_177228_b(), values, clean);
            return clean;
        }

        @Override
        public <V> IExtendedBlockState withProperty(IUnlistedProperty<V> property, V value) {
            if (!unlistedProperties.containsKey(property))
                throw new IllegalArgumentException("Cannot set unlisted property " + property.getName() + " as it does not exist in " + func_177230_c());
            if (!property.isValid(value))
                throw new IllegalArgumentException("Cannot set unlisted property " + property.getName() + " to " + value + " on block " + func_177230_c() + ", it is not an allowed value");
            Map<IUnlistedProperty<?>, Optional<?>> next = new LinkedHashMap<>(unlistedProperties);
            next.put(property, Optional.ofNullable(value));
            return withValues((ExtendedStateImplementation) cleanState, ImmutableMap.copyOf(next));
        }

        @Override public Collection<IUnlistedProperty<?>> getUnlistedNames() { return unlistedProperties.keySet(); }

        @SuppressWarnings("unchecked")
        @Override public <V> V getValue(IUnlistedProperty<V> property) {
            Optional<?> v = unlistedProperties.get(property);
            if (v == null) throw new IllegalArgumentException("Cannot get unlisted property " + property.getName() + " as it does not exist in " + func_177230_c());
            return (V) v.orElse(null);
        }

        @Override public ImmutableMap<IUnlistedProperty<?>, Optional<?>> getUnlistedProperties() { return unlistedProperties; }
        @Override public IBlockState getClean() { return cleanState; }
    }
}
