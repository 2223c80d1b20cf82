// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.level.entity;

public class PersistentEntitySectionManager<T> implements AutoCloseable {
    private final EntityPersistentStorage<T> permanentStorage;
    private final EntitySectionStorage<T> sectionStorage = new EntitySectionStorage<>();
    public PersistentEntitySectionManager(EntityPersistentStorage<T> storage) { permanentStorage = storage; }
    public void saveAll() { permanentStorage.flush(true); }
    /** Entities of every chunk live in their level in this host, so they count as loaded. */
    public boolean areEntitiesLoaded(long chunk) { return true; }
    @Override public void close() throws Exception { saveAll(); permanentStorage.close(); }
}
