// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.util.registry;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class RegistrySimple<K, V> implements IRegistry<K, V> {
    protected final Map<K, V> field_82596_a = new LinkedHashMap<>();

    @Override public V func_82594_a(K key) { return field_82596_a.get(key); }
    @Override public void func_82595_a(K key, V value) { field_82596_a.put(key, value); }
    @Override public Set<K> func_148742_b() { return field_82596_a.keySet(); }
    /**
     * True only for a non-null value here; 1.12.2 asks the map's containsKey.
     */
    public boolean func_148741_d(K key) { return func_82594_a(key) != null; }
    @Override public Iterator<V> iterator() { return field_82596_a.values().iterator(); }
}
