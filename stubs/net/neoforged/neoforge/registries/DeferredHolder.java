// Stand-in for NeoForge 21.1 (no registry serves it): only what the mod calls.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** One entry of a DeferredRegister: empty until the registry event creates the value, then holds it. */
public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final ResourceKey<? extends Registry<R>> registryKey;
    private final ResourceLocation id;
    private T value;

    protected DeferredHolder(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation id) {
        this.registryKey = registryKey;
        this.id = id;
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation id) {
        return new DeferredHolder<>(registryKey, id);
    }

    @Override
    public T get() {
        if (value == null) throw new NullPointerException("Registry entry not present: " + id);
        return value;
    }

    public T value() { return get(); }

    public boolean isBound() { return value != null; }

    public ResourceLocation getId() { return id; }

    public ResourceKey<? extends Registry<R>> getRegistryKey() { return registryKey; }

    /**
     * This is the only way a value gets in, when DeferredRegister's RegisterEvent runs; NeoForge's
     * holder also finds its key in the game registry, so a holder from create alone stays empty
     * here.
     */
    void bind(T value) { this.value = value; }

    @Override
    public String toString() { return "DeferredHolder{" + id + "}"; }
}
