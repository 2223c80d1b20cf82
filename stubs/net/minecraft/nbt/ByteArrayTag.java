// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class ByteArrayTag extends CollectionTag<ByteTag> {
    private byte[] data;
    public ByteArrayTag(byte[] data) { this.data = data; }
    public ByteArrayTag(java.util.List<? extends Number> values) { data = new byte[values.size()]; for (int i = 0; i < data.length; i++) data[i] = values.get(i).byteValue(); }
    public byte getId() { return TAG_BYTE_ARRAY; }
    public byte getElementType() { return TAG_BYTE; }
    public ByteArrayTag copy() { return new ByteArrayTag(data.clone()); }
    public int sizeInBytes() { return 24 + 1 * data.length; }
    public void write(DataOutput output) throws IOException { output.writeInt(data.length); output.write(data); }
    public byte[] getAsByteArray() { return data; }
    public int size() { return data.length; }
    public ByteTag get(int i) { return ByteTag.valueOf(data[i]); }
    public ByteTag set(int i, ByteTag tag) { byte old = data[i]; data[i] = tag.getAsByte(); return ByteTag.valueOf(old); }
    public void add(int i, ByteTag tag) { addTag(i, tag); }
    public ByteTag remove(int i) { byte old = data[i]; byte[] n = new byte[data.length - 1]; System.arraycopy(data, 0, n, 0, i); System.arraycopy(data, i + 1, n, i, data.length - i - 1); data = n; return ByteTag.valueOf(old); }
    public boolean setTag(int i, Tag tag) { if (!(tag instanceof NumericTag n)) return false; data[i] = n.getAsByte(); return true; }
    public boolean addTag(int i, Tag tag) {
        if (!(tag instanceof NumericTag n)) return false;
        byte[] a = new byte[data.length + 1]; System.arraycopy(data, 0, a, 0, i); a[i] = n.getAsByte(); System.arraycopy(data, i, a, i + 1, data.length - i); data = a; return true;
    }
    public void clear() { data = new byte[0]; }
    public boolean equals(Object o) { return o instanceof ByteArrayTag t && Arrays.equals(t.data, data); }
    public int hashCode() { return Arrays.hashCode(data); }
    public String toString() { return getAsString(); }
    /**
     * Elements are written bare here, as [B;1,2]; Minecraft's string form gives each a B suffix,
     * as [B;1B,2B].
     */
    public String getAsString() { StringBuilder b = new StringBuilder("[B;"); for (int i = 0; i < data.length; i++) b.append(i == 0 ? "" : ",").append(data[i]); return b.append(']').toString(); }
}
