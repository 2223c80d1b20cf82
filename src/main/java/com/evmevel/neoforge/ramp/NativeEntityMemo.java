/*
 * Caches one value per entity, matched by identity while holding the entity only weakly, so a row
 * goes away once its entity is collected. Every operation takes the instance lock and first drains
 * the reference queue. Reads reuse one strong Lookup wrapper against the stored weak Keys, and put
 * trims the map to limit by evicting least recently accessed rows.
 */
package com.evmevel.neoforge.ramp;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

final class NativeEntityMemo<V> {
    private final int limit;
    private final ReferenceQueue<Entity> queue = new ReferenceQueue<>();
    private final Lookup lookup = new Lookup();
    /**
     * Access order: get and put move a row to the tail, so the first key put's iterator returns is
     * the least recently used.
     */
    private Map<Object, V> rows = new LinkedHashMap<>(16, 0.75F, true);

    NativeEntityMemo(int limit) {
        this.limit = limit;
    }

    private void drain() {
        for (Reference<? extends Entity> reference = queue.poll(); reference != null; reference = queue.poll()) {
            // A cleared Key equals nothing but itself, so only this identity removal can reach it;
            // its stored hash keeps the bucket findable after the referent is gone.
            rows.remove(reference);
        }
    }

    synchronized V get(Entity entity) {
        drain();
        lookup.entity = entity;
        try {
            return rows.get(lookup);
        } finally {
            // Clearing the field keeps the memo from holding a strong reference to the entity
            // between calls.
            lookup.entity = null;
        }
    }

    synchronized void remove(Entity entity) {
        drain();
        lookup.entity = entity;
        try {
            rows.remove(lookup);
        } finally {
            lookup.entity = null;
        }
    }

    synchronized void put(Entity entity, V result) {
        drain();
        // If the entity already has a row, the existing Key stays and only the value is replaced.
        rows.put(new Key(entity, queue), result);
        while (rows.size() > limit) {
            Iterator<Object> oldest = rows.keySet().iterator();
            oldest.next();
            oldest.remove();
        }
    }

    synchronized void clearWorld(Level level) {
        drain();
        rows.keySet().removeIf(key -> {
            Entity entity = ((Key) key).get();
            return entity == null || entity.level() == level;
        });
    }

    synchronized int size() {
        drain();
        return rows.size();
    }

    /** Strong lookup wrapper used only while the caller owns the memo lock. */
    private static final class Lookup {
        Entity entity;

        @Override
        public int hashCode() {
            return System.identityHashCode(entity);
        }

        @Override
        public boolean equals(Object object) {
            return object instanceof Key key && entity == key.get();
        }
    }

    /** Held only by the map key; the entity itself remains collectable. */
    private static final class Key extends WeakReference<Entity> {
        final int hash;

        Key(Entity entity, ReferenceQueue<Entity> queue) {
            super(entity, queue);
            hash = System.identityHashCode(entity);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) return true;
            if (!(object instanceof Key key)) return false;
            Entity current = get();
            return current != null && current == key.get();
        }
    }
}
