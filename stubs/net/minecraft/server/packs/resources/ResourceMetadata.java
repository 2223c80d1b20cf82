// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.server.packs.resources;

import java.util.Optional;

/** A resource's .mcmeta sections by name. */
public interface ResourceMetadata {
    ResourceMetadata EMPTY = name -> Optional.empty();
    IoSupplier<ResourceMetadata> EMPTY_SUPPLIER = () -> EMPTY;
    /**
     * Gives raw JSON by section name; Minecraft parses sections through a serializer.
     */
    Optional<com.google.gson.JsonObject> getSection(String name);
}
