// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends CollectionTag<Tag> {
    private final List<Tag> list;
    private byte type;

    public ListTag() { this(new ArrayList<>(), TAG_END); }
    ListTag(List<Tag> list, byte type) { this.list = list; this.type = type; }

    public byte getId() { return TAG_LIST; }
    public byte getElementType() { return type; }
    public ListTag copy() { List<Tag> c = new ArrayList<>(list.size()); for (Tag t : list) c.add(t.copy()); return new ListTag(c, type); }
    public int sizeInBytes() { int n = 37 + 4 * list.size(); for (Tag t : list) n += t.sizeInBytes(); return n; }
    public void write(DataOutput output) throws IOException {
        type = list.isEmpty() ? TAG_END : list.get(0).getId();
        output.writeByte(type); output.writeInt(list.size());
        for (Tag t : list) t.write(output);
    }
    public int size() { return list.size(); }
    public Tag get(int i) { return list.get(i); }
    public Tag set(int i, Tag tag) { Tag old = list.get(i); if (!setTag(i, tag)) throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type); return old; }
    public void add(int i, Tag tag) { if (!addTag(i, tag)) throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + type); }
    public Tag remove(int i) { Tag old = list.remove(i); if (list.isEmpty()) type = TAG_END; return old; }
    public void clear() { list.clear(); type = TAG_END; }
    private boolean accepts(Tag tag) {
        if (tag.getId() == TAG_END) return false;
        if (type == TAG_END) { type = tag.getId(); return true; }
        return type == tag.getId();
    }
    public boolean setTag(int i, Tag tag) { if (!accepts(tag)) return false; list.set(i, tag); return true; }
    public boolean addTag(int i, Tag tag) { if (!accepts(tag)) return false; list.add(i, tag); return true; }

    public CompoundTag getCompound(int i) { return i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag c ? c : new CompoundTag(); }
    public ListTag getList(int i) { return i >= 0 && i < list.size() && list.get(i) instanceof ListTag l ? l : new ListTag(); }
    public short getShort(int i) { return i >= 0 && i < list.size() && list.get(i) instanceof ShortTag t ? t.getAsShort() : 0; }
    public int getInt(int i) { return i >= 0 && i < list.size() && list.get(i) instanceof IntTag t ? t.getAsInt() : 0; }
    public int[] getIntArray(int i) { return i >= 0 && i < list.size() && list.get(i) instanceof IntArrayTag t ? t.getAsIntArray() : new int[0]; }
    public long[] getLongArray(int i) { return i >= 0 && i < list.size() && list.get(i) instanceof LongArrayTag t ? t.getAsLongArray() : new long[0]; }
    public double getDouble(int i) { return i >= 0 && i < list.size() && list.get(i) instanceof DoubleTag t ? t.getAsDouble() : 0.0; }
    public float getFloat(int i) { return i >= 0 && i < list.size() && list.get(i) instanceof FloatTag t ? t.getAsFloat() : 0.0F; }
    public String getString(int i) { if (i < 0 || i >= list.size()) return ""; Tag t = list.get(i); return t.getId() == TAG_STRING ? t.getAsString() : t.toString(); }

    public boolean equals(Object o) { return o == this || o instanceof ListTag l && l.list.equals(list); }
    public int hashCode() { return list.hashCode(); }
    public String toString() { return getAsString(); }
    public String getAsString() { StringBuilder b = new StringBuilder("["); for (int i = 0; i < list.size(); i++) b.append(i == 0 ? "" : ",").append(list.get(i)); return b.append(']').toString(); }
}
