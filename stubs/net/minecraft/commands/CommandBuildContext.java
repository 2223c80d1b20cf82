// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.commands;

import net.minecraft.core.HolderLookup;

/** The registries command arguments may look things up in. */
public interface CommandBuildContext extends HolderLookup.Provider {
    /**
     * No feature flags here; Minecraft's simple also takes a FeatureFlagSet and hides disabled
     * entries.
     */
    static CommandBuildContext simple(HolderLookup.Provider registries) {
        return new CommandBuildContext() {
            public <T> java.util.Optional<HolderLookup.RegistryLookup<T>> lookup(net.minecraft.resources.ResourceKey<? extends net.minecraft.core.Registry<? extends T>> key) { return registries.lookup(key); }
        };
    }
}
