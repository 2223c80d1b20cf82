// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.common.capabilities;

import java.util.function.Supplier;

public class Capability<T> {
    private final String name;
    private final Supplier<? extends T> factory;

    /**
     * Takes no storage, so unlike Forge's capability this one has no getStorage and cannot read or
     * write NBT for its instances.
     */
    public Capability(String name, Supplier<? extends T> factory) { this.name = name; this.factory = factory; }

    public String getName() { return name; }
    public T getDefaultInstance() { return factory == null ? null : factory.get(); }
    @SuppressWarnings("unchecked") public <R> R cast(T instance) { return (R) instance; }
    @Override public String toString() { return "Capability[" + name + "]"; }
}
