// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NBTTagList extends NBTBase implements Iterable<NBTBase> {
    private List<NBTBase> tagList = new ArrayList<>();
    private byte tagType = 0;

    @Override void func_74734_a(DataOutput out) throws IOException {
        tagType = tagList.isEmpty() ? 0 : tagList.get(0).func_74732_a();
        out.writeByte(tagType);
        out.writeInt(tagList.size());
        for (NBTBase t : tagList) t.func_74734_a(out);
    }
    @Override void func_152446_a(DataInput in, int depth, NBTSizeTracker tracker) throws IOException {
        tracker.func_152450_a(296L);
        if (depth > 512) throw new RuntimeException("Tried to read NBT tag with too high complexity, depth > 512");
        tagType = in.readByte();
        int n = in.readInt();
        if (tagType == 0 && n > 0) throw new RuntimeException("Missing type on ListTag");
        tracker.func_152450_a(32L * n);
        tagList = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            NBTBase t = func_150284_a(tagType);
            t.func_152446_a(in, depth + 1, tracker);
            tagList.add(t);
        }
    }
    @Override public byte func_74732_a() { return 9; }

    /**
     * Tags of type 0, or of a type other than the list's, are dropped silently here; 1.12.2 drops
     * them too but logs a warning.
     */
    public void func_74742_a(NBTBase tag) {
        if (tag.func_74732_a() == 0) return;
        if (tagType == 0) tagType = tag.func_74732_a();
        else if (tagType != tag.func_74732_a()) return;
        tagList.add(tag);
    }
    public void appendTag(NBTBase tag) { func_74742_a(tag); }
    /**
     * Bad tags and out-of-range indexes are ignored silently, where 1.12.2 logs a warning for
     * each.
     */
    public void func_150304_a(int i, NBTBase tag) {
        if (tag.func_74732_a() == 0 || i < 0 || i >= tagList.size()) return;
        if (tagType == 0) tagType = tag.func_74732_a();
        else if (tagType != tag.func_74732_a()) return;
        tagList.set(i, tag);
    }
    public NBTBase func_74744_a(int i) { return tagList.remove(i); }
    @Override public boolean func_82582_d() { return tagList.isEmpty(); }

    public NBTTagCompound func_150305_b(int i) {
        NBTBase t = i >= 0 && i < tagList.size() ? tagList.get(i) : null;
        return t instanceof NBTTagCompound c ? c : new NBTTagCompound();
    }
    public NBTTagCompound getCompoundTagAt(int i) { return func_150305_b(i); }
    public int func_186858_c(int i) {
        NBTBase t = i >= 0 && i < tagList.size() ? tagList.get(i) : null;
        return t instanceof NBTTagInt n ? n.func_150287_d() : 0;
    }
    public int[] func_150306_c(int i) {
        NBTBase t = i >= 0 && i < tagList.size() ? tagList.get(i) : null;
        return t instanceof NBTTagIntArray n ? n.func_150302_c() : new int[0];
    }
    public double func_150309_d(int i) {
        NBTBase t = i >= 0 && i < tagList.size() ? tagList.get(i) : null;
        return t instanceof NBTTagDouble n ? n.func_150286_g() : 0.0D;
    }
    public float func_150308_e(int i) {
        NBTBase t = i >= 0 && i < tagList.size() ? tagList.get(i) : null;
        return t instanceof NBTTagFloat n ? n.func_150288_h() : 0.0F;
    }
    public String func_150307_f(int i) {
        if (i < 0 || i >= tagList.size()) return "";
        NBTBase t = tagList.get(i);
        return t.func_74732_a() == 8 ? t.func_150285_a_() : t.toString();
    }
    public NBTBase func_179238_g(int i) { return i >= 0 && i < tagList.size() ? tagList.get(i) : new NBTTagEnd(); }
    public NBTBase get(int i) { return func_179238_g(i); }
    public int func_74745_c() { return tagList.size(); }
    public int tagCount() { return func_74745_c(); }
    public int func_150303_d() { return tagType; }
    public int getTagType() { return tagType; }

    @Override public NBTTagList func_74737_b() {
        NBTTagList l = new NBTTagList();
        l.tagType = tagType;
        for (NBTBase t : tagList) l.tagList.add(t.func_74737_b());
        return l;
    }
    @Override public NBTTagList copy() { return func_74737_b(); }
    @Override public Iterator<NBTBase> iterator() { return tagList.iterator(); }
    @Override public String toString() {
        StringBuilder b = new StringBuilder("[");
        for (int i = 0; i < tagList.size(); i++) b.append(i == 0 ? "" : ",").append(tagList.get(i));
        return b.append("]").toString();
    }
    @Override public boolean equals(Object o) { return o instanceof NBTTagList l && l.tagType == tagType && l.tagList.equals(tagList); }
    /**
     * Omits the base class hash that 1.12.2 XORs in, so hash values differ from the game's.
     */
    @Override public int hashCode() { return tagList.hashCode(); }
}
