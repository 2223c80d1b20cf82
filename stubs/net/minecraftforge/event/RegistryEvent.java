// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.event;

import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.common.eventhandler.GenericEvent;
import net.minecraftforge.registries.IForgeRegistry;

public class RegistryEvent<T> extends GenericEvent<T> {
    RegistryEvent(Class<T> type) { super(type); }

    /** Fired once per registry; subscribers of Register<X> receive the one for registry type X. */
    public static class Register<T> extends RegistryEvent<T> {
        private final ResourceLocation name;
        private final IForgeRegistry<T> registry;

        public Register(ResourceLocation name, Class<T> type, IForgeRegistry<T> registry) {
            super(type);
            this.name = name;
            this.registry = registry;
        }
        public IForgeRegistry<T> getRegistry() { return registry; }
        public ResourceLocation getName() { return name; }
    }

    /** Fired when a save is opened, once per registry: the names the save gave ids to that the registry no longer holds. */
    public static class MissingMappings<T> extends RegistryEvent<T> {
        private final java.util.List<Mapping<T>> mappings;

        public MissingMappings(Class<T> type, java.util.List<Mapping<T>> mappings) {
            super(type);
            this.mappings = mappings;
        }
        public java.util.List<Mapping<T>> getAllMappings() { return java.util.Collections.unmodifiableList(mappings); }

        public static class Mapping<T> {
            public final ResourceLocation key;
            public final int id;
            private boolean ignored;
            private T target;

            public Mapping(ResourceLocation key, int id) { this.key = key; this.id = id; }
            /** The mod lets the entry go: its id stays reserved, what the save kept under it is left to the mod's fixers. */
            public void ignore() { ignored = true; }
            /**
             * Here ignore and remap set separate fields, so calling both leaves ignored true with
             * a target set, and remap accepts null; in Forge they set one action, the later call
             * replaces the earlier, and remap rejects a null target.
             */
            public boolean ignored() { return ignored; }
            /** The mod names what now stands for the entry: it takes the saved id. */
            public void remap(T target) { this.target = target; }
            public T target() { return target; }
        }
    }
}
