// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.registries;

import java.lang.reflect.Method;
import java.util.*;
import net.minecraft.util.ResourceLocation;

/** Keeps what is registered by its registry name, in registration order. */
public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final Class<V> type;
    private final Map<ResourceLocation, V> byName = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> byValue = new IdentityHashMap<>();
    private final List<java.util.function.BiConsumer<ResourceLocation, V>> listeners = new ArrayList<>();

    public ForgeRegistry(Class<V> type) { this.type = type; }

    public Class<V> getRegistrySuperType() { return type; }

    static ResourceLocation nameOf(Object value) {
        if (value instanceof IForgeRegistryEntry<?> e) return e.getRegistryName();
        try {
            Method m = value.getClass().getMethod("getRegistryName");
            Object name = m.invoke(value);
            return name instanceof ResourceLocation r ? r : null;
        } catch (ReflectiveOperationException e) { return null; }
    }

    @Override public synchronized void register(V value) {
        ResourceLocation name = nameOf(value);
        if (name == null) throw new IllegalArgumentException("Can't register " + value + " without a registry name");
        // This stub throws even when the same object is registered again under its own name,
        // unlike Forge, which only logs a warning and keeps the first registration.
        if (byName.containsKey(name)) throw new IllegalArgumentException("Duplicate registry name " + name);
        byName.put(name, value);
        byValue.put(value, name);
        for (java.util.function.BiConsumer<ResourceLocation, V> l : listeners) l.accept(name, value);
    }

    /** Called with each entry registered from now on (the host mirrors entries into Minecraft's own registries). */
    public synchronized void addListener(java.util.function.BiConsumer<ResourceLocation, V> listener) { listeners.add(listener); }
    @SafeVarargs @Override public final void registerAll(V... values) { for (V v : values) register(v); }
    @Override public synchronized boolean containsKey(ResourceLocation key) { return byName.containsKey(key); }
    @Override public synchronized boolean containsValue(V value) { return byValue.containsKey(value); }
    /**
     * This stub gives null for an unknown name, unlike Forge, where a registry with a default key,
     * such as blocks with air, returns that default instead.
     */
    @Override public synchronized V getValue(ResourceLocation key) { return byName.get(key); }
    @Override public synchronized ResourceLocation getKey(V value) { return byValue.get(value); }
    @Override public synchronized Set<ResourceLocation> getKeys() { return new LinkedHashSet<>(byName.keySet()); }
    @Override public synchronized Collection<V> getValuesCollection() { return new ArrayList<>(byName.values()); }
    @Override public synchronized Iterator<V> iterator() { return new ArrayList<>(byName.values()).iterator(); }
}
