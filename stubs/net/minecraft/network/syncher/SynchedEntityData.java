// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import net.minecraft.world.entity.Entity;

/** An entity's synchronised values by accessor; setting a changed value marks it dirty and tells the entity. */
public class SynchedEntityData {
    private static final Map<Class<?>, Integer> LAST_ID = new HashMap<>();
    private final Entity entity;
    private final DataItem<?>[] items;
    private boolean dirty;

    private SynchedEntityData(Entity entity, DataItem<?>[] items) { this.entity = entity; this.items = items; }

    /** Ids count up along the class chain: a subclass's ids follow its superclass's. */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) {
        int id;
        if (LAST_ID.containsKey(owner)) id = LAST_ID.get(owner) + 1;
        else {
            int base = -1;
            for (Class<?> c = owner.getSuperclass(); c != null; c = c.getSuperclass()) if (LAST_ID.containsKey(c)) { base = LAST_ID.get(c); break; }
            id = base + 1;
        }
        if (id > 254) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is 254)");
        LAST_ID.put(owner, id);
        return serializer.createAccessor(id);
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> item(EntityDataAccessor<T> key) {
        DataItem<?> item = key.id() < items.length ? items[key.id()] : null;
        if (item == null) throw new IllegalArgumentException("Unknown data id " + key.id() + " for " + entity);
        return (DataItem<T>) item;
    }
    public <T> T get(EntityDataAccessor<T> key) { return item(key).value; }
    public <T> void set(EntityDataAccessor<T> key, T value) { set(key, value, false); }
    public <T> void set(EntityDataAccessor<T> key, T value, boolean force) {
        DataItem<T> item = item(key);
        if (force || !Objects.equals(value, item.value)) {
            item.value = value;
            item.dirty = true;
            dirty = true;
            entity.onSyncedDataUpdated(key);
        }
    }
    public boolean isDirty() { return dirty; }
    public void clearDirty() { dirty = false; for (DataItem<?> i : items) if (i != null) i.dirty = false; }

    /** A value as the server sends it to clients. */
    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {}

    /** The values changed since the last call, now no longer dirty; null when none changed. */
    public java.util.List<DataValue<?>> packDirty() {
        if (!dirty) return null;
        java.util.List<DataValue<?>> out = new java.util.ArrayList<>();
        for (DataItem<?> i : items) if (i != null && i.dirty) { i.dirty = false; out.add(i.value()); }
        dirty = false;
        return out;
    }
    /** The values that differ from the ones defined at first, as a new client is sent them. */
    public java.util.List<DataValue<?>> getNonDefaultValues() {
        java.util.List<DataValue<?>> out = new java.util.ArrayList<>();
        for (DataItem<?> i : items) if (i != null && !Objects.equals(i.value, i.initial)) out.add(i.value());
        return out.isEmpty() ? null : out;
    }
    /** The client takes the server's values; the entity hears of each. */
    @SuppressWarnings("unchecked")
    public void assignValues(java.util.List<DataValue<?>> values) {
        for (DataValue<?> v : values) {
            DataItem<Object> item = (DataItem<Object>) items[v.id()];
            // No serializer check and no closing whole-list callback to the entity here, unlike
            // Minecraft, which throws on a mismatched serializer and then passes the entity the
            // list.
            item.value = v.value();
            entity.onSyncedDataUpdated(item.accessor);
        }
    }

    static final class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        final T initial;
        T value;
        boolean dirty;
        DataItem(EntityDataAccessor<T> accessor, T value) { this.accessor = accessor; this.initial = value; this.value = value; }
        /**
         * The value is handed over as is; Minecraft passes it through the serializer's copy first,
         * so a mutable tag or vector is not shared.
         */
        DataValue<T> value() { return new DataValue<>(accessor.id(), accessor.serializer(), value); }
    }

    public static class Builder {
        private final Entity entity;
        private final Map<Integer, DataItem<?>> items = new HashMap<>();
        public Builder(Entity entity) { this.entity = entity; }
        public <T> Builder define(EntityDataAccessor<T> key, T value) {
            if (items.containsKey(key.id())) throw new IllegalArgumentException("Duplicate id value for " + key.id() + "!");
            items.put(key.id(), new DataItem<>(key, value));
            return this;
        }
        /**
         * Undefined ids are left as null holes here; Minecraft throws at build when any id up to
         * the class's count is undefined.
         */
        public SynchedEntityData build() {
            int size = items.keySet().stream().mapToInt(Integer::intValue).max().orElse(-1) + 1;
            DataItem<?>[] array = new DataItem<?>[size];
            items.forEach((id, item) -> array[id] = item);
            return new SynchedEntityData(entity, array);
        }
    }
}
