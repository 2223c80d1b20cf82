// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.level.entity;

import java.util.List;
import java.util.function.LongFunction;

public class EntitySectionStorage<T> {
    private final LongFunction<List<T>> inChunk;
    /** inChunk: the entities the level keeps in a chunk; this host keeps entities per level, not per section. */
    public EntitySectionStorage(LongFunction<List<T>> inChunk) { this.inChunk = inChunk; }
    /** The chunk's entities, as one section (none when the chunk holds no entity). */
    public java.util.stream.Stream<EntitySection<T>> getExistingSectionsInChunk(long chunk) {
        List<T> entities = inChunk.apply(chunk);
        // At most one section per chunk, while Minecraft gives one per existing vertical section.
        if (entities.isEmpty()) return java.util.stream.Stream.empty();
        EntitySection<T> section = new EntitySection<>();
        entities.forEach(section::add);
        return java.util.stream.Stream.of(section);
    }
}
