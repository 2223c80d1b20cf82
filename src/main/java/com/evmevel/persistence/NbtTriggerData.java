/*
 * Wraps an NBTTagCompound as a TriggerState.Tag, forwarding each int, boolean and int-array read,
 * write and key removal to the compound under the same key; changes land directly in the wrapped
 * compound.
 */
package com.evmevel.persistence;

import net.minecraft.nbt.NBTTagCompound;

/**
 * Thin adapter from an NBT compound to primitive trigger-state read and
 * mutation operations.
 */
public final class NbtTriggerData implements TriggerState.Tag {

    private final NBTTagCompound tag;

    public NbtTriggerData(NBTTagCompound tag) { this.tag = tag; }

    /**
     * True only when the key holds an int, not merely when the key exists.
     */
    @Override public boolean containsInt(String key) { return tag.func_150297_b(key, 3); }
    @Override public int getInt(String key) { return tag.func_74762_e(key); }
    @Override public boolean getBoolean(String key) { return tag.func_74767_n(key); }
    @Override public int[] getIntArray(String key) { return tag.func_74759_k(key); }
    @Override public void putInt(String key, int value) { tag.func_74768_a(key, value); }
    @Override public void putBoolean(String key, boolean value) { tag.func_74757_a(key, value); }
    @Override public void putIntArray(String key, int[] value) { tag.func_74783_a(key, value); }
    @Override public void remove(String key) { tag.func_82580_o(key); }
}
