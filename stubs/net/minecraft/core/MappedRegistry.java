// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.core;

import java.util.*;
import java.util.stream.Stream;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<T, Integer> toId = new IdentityHashMap<>();
    private final Map<ResourceLocation, ResourceLocation> aliases = new HashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    public ResourceKey<? extends Registry<T>> key() { return key; }
    /**
     * Unlike Minecraft's MappedRegistry, this stub is never frozen, so register succeeds at any
     * time. Only a null value or a repeated name or value is refused.
     */
    public synchronized Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        Objects.requireNonNull(value);
        if (byLocation.containsKey(entryKey.location())) throw new IllegalStateException("Adding duplicate key '" + entryKey + "' to registry");
        if (byValue.containsKey(value)) throw new IllegalStateException("Adding duplicate value '" + value + "' to registry");
        Holder.Reference<T> ref = new Holder.Reference<>(entryKey, value);
        toId.put(value, byId.size());
        byId.add(ref);
        byLocation.put(entryKey.location(), ref);
        byValue.put(value, ref);
        return ref;
    }
    public synchronized void addAlias(ResourceLocation from, ResourceLocation to) { if (!from.equals(to)) aliases.put(from, to); }
    public ResourceLocation resolve(ResourceLocation id) {
        ResourceLocation at = id;
        for (int i = 0; i < 16 && aliases.containsKey(at) && !byLocation.containsKey(at); i++) at = aliases.get(at);
        return at;
    }
    @Nullable public ResourceLocation getKey(T value) { Holder.Reference<T> r = byValue.get(value); return r == null ? null : r.key().location(); }
    public Optional<ResourceKey<T>> getResourceKey(T value) { return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key); }
    public int getId(@Nullable T value) { Integer i = toId.get(value); return i == null ? -1 : i; }
    @Nullable public T byId(int id) { return id >= 0 && id < byId.size() ? byId.get(id).value() : null; }
    @Nullable public T get(@Nullable ResourceLocation id) { Holder.Reference<T> r = id == null ? null : byLocation.get(resolve(id)); return r == null ? null : r.value(); }
    @Nullable public T get(@Nullable ResourceKey<T> k) { return k == null ? null : get(k.location()); }
    public boolean containsKey(ResourceLocation id) { return byLocation.containsKey(resolve(id)); }
    public Set<ResourceLocation> keySet() { return Collections.unmodifiableSet(byLocation.keySet()); }
    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Map<ResourceKey<T>, T> m = new LinkedHashMap<>();
        for (Holder.Reference<T> r : byId) m.put(r.key(), r.value());
        return Collections.unmodifiableSet(m.entrySet());
    }
    public int size() { return byId.size(); }
    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> k) { return Optional.ofNullable(byLocation.get(resolve(k.location()))); }
    public Holder<T> wrapAsHolder(T value) { Holder.Reference<T> r = byValue.get(value); return r != null ? r : Holder.direct(value); }
    public Iterator<T> iterator() { return byId.stream().map(Holder.Reference::value).toList().iterator(); }
    public HolderLookup.RegistryLookup<T> asLookup() {
        return new HolderLookup.RegistryLookup<>() {
            public ResourceKey<? extends Registry<? extends T>> key() { return key; }
            public Optional<Holder.Reference<T>> get(ResourceKey<T> k) { return getHolder(k); }
            public Stream<Holder.Reference<T>> listElements() { return List.copyOf(byId).stream(); }
        };
    }
    public String toString() { return "Registry[" + key.location() + " (" + byId.size() + ")]"; }
}
