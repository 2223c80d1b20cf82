// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.util.registry;

import java.util.ArrayList;
import java.util.List;

public class RegistryNamespaced<K, V> extends RegistrySimple<K, V> {
    private final List<V> byId = new ArrayList<>();

    public void func_177775_a(int id, K key, V value) {
        while (byId.size() <= id) byId.add(null);
        byId.set(id, value);
        func_82595_a(key, value);
    }
    /**
     * Matches by equals and returns the lowest id; the 1.12.2 registry matches by identity.
     */
    public int func_148757_b(V value) { return byId.indexOf(value); }
    public V func_148754_a(int id) { return id >= 0 && id < byId.size() ? byId.get(id) : null; }
    public K func_177774_c(V value) {
        for (java.util.Map.Entry<K, V> e : field_82596_a.entrySet()) if (e.getValue() == value) return e.getKey();
        return null;
    }
}
