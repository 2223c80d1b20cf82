// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class LongArrayTag extends CollectionTag<LongTag> {
    private long[] data;
    public LongArrayTag(long[] data) { this.data = data; }
    public LongArrayTag(java.util.List<? extends Number> values) { data = new long[values.size()]; for (int i = 0; i < data.length; i++) data[i] = values.get(i).longValue(); }
    public byte getId() { return TAG_LONG_ARRAY; }
    public byte getElementType() { return TAG_LONG; }
    public LongArrayTag copy() { return new LongArrayTag(data.clone()); }
    public int sizeInBytes() { return 24 + 8 * data.length; }
    public void write(DataOutput output) throws IOException { output.writeInt(data.length); for (long v : data) output.writeLong(v); }
    public long[] getAsLongArray() { return data; }
    public int size() { return data.length; }
    public LongTag get(int i) { return LongTag.valueOf(data[i]); }
    public LongTag set(int i, LongTag tag) { long old = data[i]; data[i] = tag.getAsLong(); return LongTag.valueOf(old); }
    public void add(int i, LongTag tag) { addTag(i, tag); }
    public LongTag remove(int i) { long old = data[i]; long[] n = new long[data.length - 1]; System.arraycopy(data, 0, n, 0, i); System.arraycopy(data, i + 1, n, i, data.length - i - 1); data = n; return LongTag.valueOf(old); }
    public boolean setTag(int i, Tag tag) { if (!(tag instanceof NumericTag n)) return false; data[i] = n.getAsLong(); return true; }
    public boolean addTag(int i, Tag tag) {
        if (!(tag instanceof NumericTag n)) return false;
        long[] a = new long[data.length + 1]; System.arraycopy(data, 0, a, 0, i); a[i] = n.getAsLong(); System.arraycopy(data, i, a, i + 1, data.length - i); data = a; return true;
    }
    public void clear() { data = new long[0]; }
    public boolean equals(Object o) { return o instanceof LongArrayTag t && Arrays.equals(t.data, data); }
    public int hashCode() { return Arrays.hashCode(data); }
    public String toString() { return getAsString(); }
    /**
     * Elements print with no suffix, so {1,2} gives [L;1,2]; Minecraft's string form appends L to
     * each, giving [L;1L,2L].
     */
    public String getAsString() { StringBuilder b = new StringBuilder("[L;"); for (int i = 0; i < data.length; i++) b.append(i == 0 ? "" : ",").append(data[i]); return b.append(']').toString(); }
}
