// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.core;

import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface RegistryAccess extends HolderLookup.Provider {
    Frozen EMPTY = Map::<ResourceLocation, Registry<?>>of;

    Map<ResourceLocation, Registry<?>> registries();

    @SuppressWarnings("unchecked")
    default <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
        return Optional.ofNullable((Registry<E>) registries().get(key.location()));
    }
    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }
    default <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>registry(key).map(Registry::asLookup);
    }

    static Frozen fromRegistryOfRegistries(Registry<? extends Registry<?>> registries) {
        return () -> {
            java.util.LinkedHashMap<ResourceLocation, Registry<?>> m = new java.util.LinkedHashMap<>();
            for (Registry<?> r : registries) m.put(r.key().location(), r);
            return m;
        };
    }

    interface Frozen extends RegistryAccess {}
}
