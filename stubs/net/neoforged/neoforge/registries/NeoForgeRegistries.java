// Stand-in for NeoForge 21.1 (no registry serves it): only what the mod calls.
package net.neoforged.neoforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.attachment.AttachmentType;

public final class NeoForgeRegistries {
    /** Attachment types by name; AttachmentType registration puts them here. */
    public static final SimpleLookup<AttachmentType<?>> ATTACHMENT_TYPES = new SimpleLookup<>();

    private NeoForgeRegistries() {
    }

    /** A plain name-to-value table. */
    public static final class SimpleLookup<T> {
        private final Map<ResourceLocation, T> values = new LinkedHashMap<>();

        public T get(ResourceLocation id) { return values.get(id); }

        public boolean containsKey(ResourceLocation id) { return values.containsKey(id); }

        /**
         * A second value under the same name silently replaces the first, whereas a real game
         * registry refuses a duplicate name.
         */
        public void register(ResourceLocation id, T value) { values.put(id, value); }

        public Map<ResourceLocation, T> entries() { return values; }
    }
}
