/*
 * Checks that SpaceDoorData written into a tag set reads back equal. The tag set is MapTags, an
 * in-memory HousingTags. MapTags stores each value boxed under its key, so the contains checks and
 * typed getters only find a value that was put with the matching type. Any other key or type
 * returns the getter's fallback. The round trip therefore fails if write and read disagree on a
 * key or on a value's type.
 */
package com.evmevel.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SettingsRoundTripTest {
    @Test
    void spaceDoorDataReadsWhatItWrites() {
        SpaceDoorData written = new SpaceDoorData(23, 2, false, 4, true, true, false, 2, false);
        MapTags tags = new MapTags();
        written.write(tags);
        // assertEquals uses SpaceDoorData's equals, so this passes only if read rebuilds an object
        // equal to the one written.
        assertEquals(written, SpaceDoorData.read(tags));
    }

    /** A compound kept in a map, typed the way NBT types its entries. */
    static final class MapTags implements HousingTags {
        /**
         * Each entry is an Integer, Long, Double, Boolean, String or int[]. Putting a value under
         * an existing key replaces both the value and its type.
         */
        private final Map<String, Object> values = new HashMap<>();

        /**
         * Returns the stored value only if it is an instance of type. A missing key (null) or a
         * different type gives the fallback: for example, getInt on a key saved with putLong
         * returns 0.
         */
        private <T> T get(String key, Class<T> type, T fallback) {
            Object value = values.get(key);
            return type.isInstance(value) ? type.cast(value) : fallback;
        }

        @Override public boolean contains(String key) { return values.containsKey(key); }
        @Override public boolean containsString(String key) { return values.get(key) instanceof String; }
        @Override public boolean containsInt(String key) { return values.get(key) instanceof Integer; }
        @Override public boolean containsBoolean(String key) { return values.get(key) instanceof Boolean; }
        @Override public boolean containsIntArray(String key) { return values.get(key) instanceof int[]; }
        @Override public String getString(String key) { return get(key, String.class, ""); }
        @Override public int getInt(String key) { return get(key, Integer.class, 0); }
        @Override public long getLong(String key) { return get(key, Long.class, 0L); }
        @Override public double getDouble(String key) { return get(key, Double.class, 0.0); }
        @Override public boolean getBoolean(String key) { return get(key, Boolean.class, false); }
        /**
         * The array is cloned both here and in putIntArray, so neither the writer nor a reader can
         * change a stored array later.
         */
        @Override public int[] getIntArray(String key) { return get(key, int[].class, new int[0]).clone(); }
        @Override public void putString(String key, String value) { values.put(key, value); }
        @Override public void putInt(String key, int value) { values.put(key, value); }
        @Override public void putLong(String key, long value) { values.put(key, value); }
        @Override public void putDouble(String key, double value) { values.put(key, value); }
        @Override public void putBoolean(String key, boolean value) { values.put(key, value); }
        @Override public void putIntArray(String key, int[] value) { values.put(key, value.clone()); }
    }
}
