// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.network.datasync;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import net.minecraft.entity.Entity;
import net.minecraft.network.PacketBuffer;

public class EntityDataManager {
    private static final Map<Class<? extends Entity>, Integer> NEXT_ID_MAP = new HashMap<>();
    private final Entity entity;
    private final Map<Integer, DataEntry<?>> entries = new TreeMap<>();
    private boolean dirty;

    public EntityDataManager(Entity entity) { this.entity = entity; }

    public static <T> DataParameter<T> func_187226_a(Class<? extends Entity> type, DataSerializer<T> serializer) {
        synchronized (NEXT_ID_MAP) {
            int id = 0;
            for (Class<?> c = type; c != null && Entity.class.isAssignableFrom(c); c = c.getSuperclass()) {
                Integer known = NEXT_ID_MAP.get(c);
                if (known != null) { id = known + 1; break; }
            }
            if (id > 254) throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is 254)");
            NEXT_ID_MAP.put(type, id);
            return serializer.func_187161_a(id);
        }
    }
    public <T> void func_187214_a(DataParameter<T> key, T value) {
        // The game also refuses a key whose serializer is not registered in DataSerializers; this
        // stub refuses only duplicate ids.
        if (entries.containsKey(key.func_187155_a())) throw new IllegalArgumentException("Duplicate id value for " + key.func_187155_a() + "!");
        entries.put(key.func_187155_a(), new DataEntry<>(key, value));
    }
    @SuppressWarnings("unchecked")
    private <T> DataEntry<T> entry(DataParameter<T> key) {
        DataEntry<T> e = (DataEntry<T>) entries.get(key.func_187155_a());
        if (e == null) throw new NullPointerException("Data parameter " + key.func_187155_a() + " is not registered for " + entity);
        return e;
    }
    public <T> T func_187225_a(DataParameter<T> key) { return entry(key).value; }
    public <T> void func_187227_b(DataParameter<T> key, T value) {
        DataEntry<T> e = entry(key);
        if (value == null ? e.value != null : !value.equals(e.value)) {
            e.value = value;
            entity.func_184206_a(key);
            e.dirty = true; dirty = true;
        }
    }
    public <T> void func_187217_b(DataParameter<T> key) { entry(key).dirty = true; dirty = true; }
    public boolean func_187223_a() { return dirty; }
    public List<DataEntry<?>> func_187221_b() {
        List<DataEntry<?>> out = null;
        if (dirty) for (DataEntry<?> e : entries.values()) if (e.dirty) { e.dirty = false; if (out == null) out = new ArrayList<>(); out.add(e.copy()); }
        dirty = false;
        return out;
    }
    public List<DataEntry<?>> func_187231_c() {
        // With no entries this returns an empty list, where the game returns null.
        List<DataEntry<?>> out = new ArrayList<>();
        for (DataEntry<?> e : entries.values()) out.add(e.copy());
        return out;
    }
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void func_187229_a(List<DataEntry<?>> list, PacketBuffer buf) {
        if (list != null) for (DataEntry e : list) {
            buf.writeByte(e.key.func_187155_a());
            // A serializer missing from DataSerializers is written as id -1 here; the game throws
            // an EncoderException instead.
            buf.func_150787_b(DataSerializers.func_187188_b(e.key.func_187156_b()));
            e.key.func_187156_b().func_187160_a(buf, e.value);
        }
        buf.writeByte(255);
    }
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static List<DataEntry<?>> func_187215_b(PacketBuffer buf) throws IOException {
        List<DataEntry<?>> out = null;
        int id;
        while ((id = buf.readUnsignedByte()) != 255) {
            if (out == null) out = new ArrayList<>();
            DataSerializer s = DataSerializers.func_187190_a(buf.func_150792_a());
            // The game throws a DecoderException for an unknown serializer id, not an IOException.
            if (s == null) throw new IOException("Invalid serializer");
            out.add(new DataEntry(s.func_187161_a(id), s.func_187159_a(buf)));
        }
        return out;
    }
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void func_187218_a(List<DataEntry<?>> received) {
        for (DataEntry in : received) {
            DataEntry mine = entries.get(in.key.func_187155_a());
            if (mine != null) { mine.value = in.value; entity.func_184206_a(in.key); }
        }
    }

    public static class DataEntry<T> {
        private final DataParameter<T> key;
        private T value;
        private boolean dirty = true;
        public DataEntry(DataParameter<T> key, T value) { this.key = key; this.value = value; }
        public DataParameter<T> func_187205_a() { return key; }
        public T func_187206_b() { return value; }
        public void func_187210_a(T v) { value = v; }
        public DataEntry<T> copy() { return new DataEntry<>(key, key.func_187156_b().func_192717_a(value)); }
    }
}
