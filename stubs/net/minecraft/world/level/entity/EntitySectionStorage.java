// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.level.entity;


public class EntitySectionStorage<T> {
    /** Section keys of one chunk that hold entities; this host keeps entities per level, not per section. */
    public java.util.stream.Stream<EntitySection<T>> getExistingSectionsInChunk(long chunk) { return java.util.stream.Stream.empty(); }
}
