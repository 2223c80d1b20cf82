/*
 * Caches gear configuration compounds keyed by each cell's gearConfigurationIdentity(), in a
 * LinkedHashMap kept in access order. Each entry's size is estimated as 128 plus twice the
 * CopiedSettingsMemory estimate, which walks the tag through the MEMORY adapter. Least recently
 * used entries are evicted before an insert until at most 256 entries and 8,388,608 estimated
 * bytes remain.
 */
package com.evmevel.vehicle;

import com.evmevel.items.CopiedSettingsMemory;

import java.util.Iterator;
import java.util.LinkedHashMap;

import net.minecraft.nbt.NBTBase;
import net.minecraft.nbt.NBTTagByteArray;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagIntArray;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;

/** Access-ordered cache of gear configuration data, bounded by entry count and estimated bytes. */
final class VehicleGearConfigurationCache {
    static final long MAX_BYTES = 8_388_608L;
    private static final int MAX_ENTRIES = 256;
    /**
     * Lengths are reported only for the NBT ids cast to byte array, string, list and int array;
     * every other tag reports 0.
     */
    private static final CopiedSettingsMemory.Tags<NBTBase> MEMORY =
            new CopiedSettingsMemory.Tags<NBTBase>() {
                @Override public int type(NBTBase tag) { return tag.func_74732_a(); }
                @Override public Iterable<String> keys(NBTBase tag) {
                    return ((NBTTagCompound) tag).func_150296_c();
                }
                @Override public NBTBase member(NBTBase tag, String key) {
                    return ((NBTTagCompound) tag).func_74781_a(key);
                }
                @Override public NBTBase element(NBTBase tag, int index) {
                    return ((NBTTagList) tag).func_179238_g(index);
                }
                @Override public int length(NBTBase tag) {
                    switch (tag.func_74732_a()) {
                        case 7:
                            return ((NBTTagByteArray) tag).func_150292_c().length;
                        case 8:
                            return ((NBTTagString) tag).func_150285_a_().length();
                        case 9: return ((NBTTagList) tag).func_74745_c();
                        case 11:
                            return ((NBTTagIntArray) tag).func_150302_c().length;
                        default: return 0;
                    }
                }
            };

    private static final class Entry {
        final NBTTagCompound data;
        final long bytes;
        Entry(NBTTagCompound data, long bytes) { this.data = data; this.bytes = bytes; }
    }

    private final LinkedHashMap<Object, Entry> entries =
            new LinkedHashMap<Object, Entry>(16, 0.75F, true);
    private long bytes;

    NBTTagCompound configuration(VehicleStructure.Cell cell) {
        Object identity = cell.gearConfigurationIdentity();
        if (identity == null) throw new IllegalArgumentException("Gear configuration identity missing");
        Entry cached = entries.get(identity);
        // A hit returns the very compound that was cached, and the same instance is handed out on
        // every hit.
        if (cached != null) return cached.data;
        NBTTagCompound data = cell.gearConfigurationData();
        // For example, an estimate of 1000 is retained as 2128.
        long retained = 128L + 2L * CopiedSettingsMemory.estimate(data, MEMORY);
        // Data larger than the whole budget is returned without being cached.
        if (retained > MAX_BYTES) return data;
        // Eviction continues while the map is full or the new entry would overflow the budget. For
        // example, 256 entries drop to 255 before the put brings the count back to 256.
        while (!entries.isEmpty() && (entries.size() >= MAX_ENTRIES || bytes + retained > MAX_BYTES)) {
            Iterator<Entry> oldest = entries.values().iterator();
            bytes -= oldest.next().bytes;
            oldest.remove();
        }
        entries.put(identity, new Entry(data, retained));
        bytes += retained;
        return data;
    }

    /**
     * Resets the byte total along with the map so the two stay consistent.
     */
    void clear() { entries.clear(); bytes = 0L; }
    int size() { return entries.size(); }
    long retainedBytes() { return bytes; }
}
