/*
 * Adapts a Minecraft CompoundTag to the plain-Java tag interfaces of the copier and persistence
 * code, so their readers and writers can work directly on native block and item data. Every call
 * forwards straight to the wrapped tag, so writes land in it at once and the caller keeps owning
 * it.
 */
package com.evmevel.neoforge;

import com.evmevel.copier.core.CopyChannelFields;
import com.evmevel.persistence.TriggerState;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

import java.util.Objects;

/**
 * The port's CompoundTag behind the plain-Java tag interfaces, as NbtPrimitiveData is on the legacy
 * side. The typed contains checks match the stored tag type exactly; booleans are bytes.
 */
public final class ModernHousingTags implements CopyChannelFields.Tag, TriggerState.Tag {
    /**
     * The wrapped tag, never null; the adapter holds the caller's own instance rather than a copy.
     */
    private final CompoundTag tag;

    public ModernHousingTags(CompoundTag tag) {
        this.tag = Objects.requireNonNull(tag, "tag");
    }

    /** Any entry under the key, whatever its type. */
    @Override public boolean contains(String key) { return tag.contains(key); }
    /**
     * Typed checks pass only when the entry has exactly that tag type, so an int stored under a
     * key that is expected to be a string reads as absent instead of being converted.
     */
    @Override public boolean containsString(String key) { return tag.contains(key, Tag.TAG_STRING); }
    @Override public boolean containsInt(String key) { return tag.contains(key, Tag.TAG_INT); }
    /**
     * Booleans have no tag type of their own, so any byte entry counts as a boolean, and
     * putBoolean below stores a byte.
     */
    @Override public boolean containsBoolean(String key) { return tag.contains(key, Tag.TAG_BYTE); }
    @Override public boolean containsIntArray(String key) { return tag.contains(key, Tag.TAG_INT_ARRAY); }

    @Override public String getString(String key) { return tag.getString(key); }
    @Override public int getInt(String key) { return tag.getInt(key); }
    /**
     * Longs and doubles have no typed contains here, so callers can test for them only with
     * contains, which accepts any type.
     */
    @Override public long getLong(String key) { return tag.getLong(key); }
    @Override public double getDouble(String key) { return tag.getDouble(key); }
    @Override public boolean getBoolean(String key) { return tag.getBoolean(key); }
    @Override public int[] getIntArray(String key) { return tag.getIntArray(key); }

    @Override public void putString(String key, String value) { tag.putString(key, value); }
    @Override public void putInt(String key, int value) { tag.putInt(key, value); }
    @Override public void putLong(String key, long value) { tag.putLong(key, value); }
    @Override public void putDouble(String key, double value) { tag.putDouble(key, value); }
    @Override public void putBoolean(String key, boolean value) { tag.putBoolean(key, value); }
    @Override public void putIntArray(String key, int[] value) { tag.putIntArray(key, value); }
    @Override public void remove(String key) { tag.remove(key); }
}
