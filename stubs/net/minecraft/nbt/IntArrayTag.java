// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class IntArrayTag extends CollectionTag<IntTag> {
    private int[] data;
    public IntArrayTag(int[] data) { this.data = data; }
    public IntArrayTag(java.util.List<? extends Number> values) { data = new int[values.size()]; for (int i = 0; i < data.length; i++) data[i] = values.get(i).intValue(); }
    public byte getId() { return TAG_INT_ARRAY; }
    public byte getElementType() { return TAG_INT; }
    public IntArrayTag copy() { return new IntArrayTag(data.clone()); }
    public int sizeInBytes() { return 24 + 4 * data.length; }
    public void write(DataOutput output) throws IOException { output.writeInt(data.length); for (int v : data) output.writeInt(v); }
    public int[] getAsIntArray() { return data; }
    public int size() { return data.length; }
    public IntTag get(int i) { return IntTag.valueOf(data[i]); }
    public IntTag set(int i, IntTag tag) { int old = data[i]; data[i] = tag.getAsInt(); return IntTag.valueOf(old); }
    public void add(int i, IntTag tag) { addTag(i, tag); }
    public IntTag remove(int i) { int old = data[i]; int[] n = new int[data.length - 1]; System.arraycopy(data, 0, n, 0, i); System.arraycopy(data, i + 1, n, i, data.length - i - 1); data = n; return IntTag.valueOf(old); }
    public boolean setTag(int i, Tag tag) { if (!(tag instanceof NumericTag n)) return false; data[i] = n.getAsInt(); return true; }
    public boolean addTag(int i, Tag tag) {
        if (!(tag instanceof NumericTag n)) return false;
        int[] a = new int[data.length + 1]; System.arraycopy(data, 0, a, 0, i); a[i] = n.getAsInt(); System.arraycopy(data, i, a, i + 1, data.length - i); data = a; return true;
    }
    public void clear() { data = new int[0]; }
    public boolean equals(Object o) { return o instanceof IntArrayTag t && Arrays.equals(t.data, data); }
    public int hashCode() { return Arrays.hashCode(data); }
    public String toString() { return getAsString(); }
    public String getAsString() { StringBuilder b = new StringBuilder("[I;"); for (int i = 0; i < data.length; i++) b.append(i == 0 ? "" : ",").append(data[i]); return b.append(']').toString(); }
}
