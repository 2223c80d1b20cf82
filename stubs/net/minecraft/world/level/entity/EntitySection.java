// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.level.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class EntitySection<T> {
    private final List<T> storage = new ArrayList<>();
    public void add(T t) { storage.add(t); }
    public boolean remove(T t) { return storage.remove(t); }
    public Stream<T> getEntities() { return storage.stream(); }
    public boolean isEmpty() { return storage.isEmpty(); }
    public int size() { return storage.size(); }
}
