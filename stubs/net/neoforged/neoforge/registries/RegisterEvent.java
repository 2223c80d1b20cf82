// Stand-in for NeoForge 21.1 (no registry serves it): only what the mod calls.
package net.neoforged.neoforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/**
 * Fired once per registry on the mod bus. Each value registered goes into that game registry (or to the sink
 * the host gave) and is kept in {@link #getEntries()} in order.
 */
public class RegisterEvent extends Event implements IModBusEvent {
    private final ResourceKey<? extends Registry<?>> registryKey;
    private final BiConsumer<ResourceLocation, Object> sink;
    private final Map<ResourceLocation, Object> entries = new LinkedHashMap<>();

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey, BiConsumer<ResourceLocation, Object> sink) {
        this.registryKey = registryKey;
        this.sink = sink;
    }

    /** Registers into the game registry of that key (BuiltInRegistries.REGISTRY). */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey) {
        this(registryKey, (id, value) -> Registry.register((Registry) registry((ResourceKey) registryKey), id, value));
    }

    /** The game registry of a registry key. */
    @SuppressWarnings("unchecked")
    public static <T> Registry<T> registry(ResourceKey<? extends Registry<T>> key) {
        Registry<T> registry = (Registry<T>) BuiltInRegistries.REGISTRY.get(key.location());
        if (registry == null) throw new IllegalArgumentException("No registry " + key.location());
        return registry;
    }

    @SuppressWarnings("unchecked")
    public <T> Registry<T> getRegistry(ResourceKey<? extends Registry<T>> key) { return registry(key); }

    public ResourceKey<? extends Registry<?>> getRegistryKey() { return registryKey; }

    public boolean isFor(ResourceKey<? extends Registry<?>> key) {
        return key == registryKey || key != null && Objects.equals(key.location(), registryKey.location());
    }

    public <T> void register(ResourceKey<? extends Registry<T>> key, ResourceLocation name, Supplier<T> value) {
        if (!isFor(key)) return;
        T made = value.get();
        if (entries.putIfAbsent(name, made) != null) throw new IllegalStateException("Duplicate registration " + name + " in " + registryKey);
        sink.accept(name, made);
    }

    public <T> void register(ResourceKey<? extends Registry<T>> key, Consumer<RegisterHelper<T>> consumer) {
        if (isFor(key)) consumer.accept((name, value) -> register(key, name, () -> value));
    }

    /** What this event has registered so far, by name, in order. */
    public Map<ResourceLocation, Object> getEntries() { return entries; }

    @FunctionalInterface
    public interface RegisterHelper<T> {
        void register(ResourceLocation name, T value);

        default void register(ResourceKey<T> key, T value) { register(key.location(), value); }
    }
}
