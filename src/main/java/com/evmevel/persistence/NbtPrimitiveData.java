/*
 * Adapts a Minecraft NBTTagCompound to the CopyChannelFields.Tag interface, so copier and
 * persistence code can read and write primitive values without handling the compound directly.
 * Each method forwards to one compound call with the same key, and writes change the wrapped
 * compound in place.
 */
package com.evmevel.persistence;

import com.evmevel.copier.core.CopyChannelFields;

import net.minecraft.nbt.NBTTagCompound;

public final class NbtPrimitiveData implements CopyChannelFields.Tag {

    private final NBTTagCompound tag;

    /**
     * A null compound fails here at construction rather than on the first read or write.
     */
    public NbtPrimitiveData(NBTTagCompound tag) {
        if (tag == null) throw new NullPointerException("tag");
        this.tag = tag;
    }

    @Override public boolean contains(String key) { return tag.func_74764_b(key); }
    /**
     * The typed checks pass the compound's numeric type id for the value kind, so a key saved as
     * another type reports false here even though contains reports true.
     */
    @Override public boolean containsString(String key) { return tag.func_150297_b(key, 8); }
    @Override public boolean containsInt(String key) { return tag.func_150297_b(key, 3); }
    @Override public boolean containsBoolean(String key) { return tag.func_150297_b(key, 1); }
    @Override public String getString(String key) { return tag.func_74779_i(key); }
    @Override public int getInt(String key) { return tag.func_74762_e(key); }
    @Override public long getLong(String key) { return tag.func_74763_f(key); }
    @Override public double getDouble(String key) { return tag.func_74769_h(key); }
    @Override public boolean getBoolean(String key) { return tag.func_74767_n(key); }
    @Override public boolean containsIntArray(String key) { return tag.func_150297_b(key, 11); }
    @Override public int[] getIntArray(String key) { return tag.func_74759_k(key); }
    @Override public void putString(String key, String value) { tag.func_74778_a(key, value); }
    @Override public void putInt(String key, int value) { tag.func_74768_a(key, value); }
    @Override public void putLong(String key, long value) { tag.func_74772_a(key, value); }
    @Override public void putDouble(String key, double value) { tag.func_74780_a(key, value); }
    @Override public void putBoolean(String key, boolean value) { tag.func_74757_a(key, value); }
    @Override public void putIntArray(String key, int[] value) { tag.func_74783_a(key, value); }
}
