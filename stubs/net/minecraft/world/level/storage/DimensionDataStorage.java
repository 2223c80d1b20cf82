// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.level.saveddata.SavedData;

/** One level's saved data, kept by file name for the life of the level (the in-memory world writes no files). */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();

    /**
     * This stub never calls the factory's deserializer, unlike Minecraft, which first tries to
     * load the named file and only then calls the constructor.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        SavedData existing = cache.get(name);
        if (existing != null) return (T) existing;
        T created = factory.constructor().get();
        if (created != null) cache.put(name, created);
        return created;
    }
}
