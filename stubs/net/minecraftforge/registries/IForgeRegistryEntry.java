// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.registries;

import net.minecraft.util.ResourceLocation;

public interface IForgeRegistryEntry<V> {
    V setRegistryName(ResourceLocation name);
    ResourceLocation getRegistryName();
    Class<V> getRegistryType();

    @SuppressWarnings("unchecked")
    abstract class Impl<T> implements IForgeRegistryEntry<T> {
        private ResourceLocation registryName;

        public final T setRegistryName(String name) {
            if (registryName != null) throw new IllegalStateException("Registry name already set: " + registryName + " -> " + name);
            registryName = new ResourceLocation(name.contains(":") ? name : net.minecraftforge.fml.common.Loader.activeModId + ":" + name);
            return (T) this;
        }
        public final T setRegistryName(String modid, String name) { return setRegistryName(modid + ":" + name); }
        @Override public final T setRegistryName(ResourceLocation name) { return setRegistryName(name.toString()); }
        @Override public final ResourceLocation getRegistryName() { return registryName; }
        /**
         * This stub returns the entry's own runtime class, unlike Forge, which returns the class
         * bound to T, so every block subclass reports Block.
         */
        @Override public Class<T> getRegistryType() { return (Class<T>) getClass(); }
    }
}
