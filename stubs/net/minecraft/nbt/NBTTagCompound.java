// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

public class NBTTagCompound extends NBTBase {
    private static final Pattern SIMPLE_KEY = Pattern.compile("[A-Za-z0-9._+-]+");
    /**
     * Keeps keys in insertion order, so writing and toString list entries in the order they were
     * put. Minecraft backs this with a plain HashMap, whose order is not insertion order.
     */
    private final Map<String, NBTBase> tagMap = new LinkedHashMap<>();

    @Override void func_74734_a(DataOutput out) throws IOException {
        for (Map.Entry<String, NBTBase> e : tagMap.entrySet()) {
            NBTBase t = e.getValue();
            out.writeByte(t.func_74732_a());
            if (t.func_74732_a() != 0) { out.writeUTF(e.getKey()); t.func_74734_a(out); }
        }
        out.writeByte(0);
    }
    @Override void func_152446_a(DataInput in, int depth, NBTSizeTracker tracker) throws IOException {
        tracker.func_152450_a(384L);
        if (depth > 512) throw new RuntimeException("Tried to read NBT tag with too high complexity, depth > 512");
        tagMap.clear();
        byte id;
        while ((id = in.readByte()) != 0) {
            String key = in.readUTF();
            tracker.func_152450_a(224L + 16L * key.length());
            NBTBase t = func_150284_a(id);
            if (t == null) throw new IOException("Unknown tag type " + id);
            t.func_152446_a(in, depth + 1, tracker);
            if (tagMap.put(key, t) != null) tracker.func_152450_a(288L);
        }
    }
    @Override public byte func_74732_a() { return 10; }

    public Set<String> func_150296_c() { return tagMap.keySet(); }
    public Set<String> getKeySet() { return func_150296_c(); }
    public int func_186856_d() { return tagMap.size(); }

    public void func_74782_a(String key, NBTBase value) { tagMap.put(key, value); }
    public void func_74774_a(String key, byte v) { tagMap.put(key, new NBTTagByte(v)); }
    public void func_74777_a(String key, short v) { tagMap.put(key, new NBTTagShort(v)); }
    public void func_74768_a(String key, int v) { tagMap.put(key, new NBTTagInt(v)); }
    public void func_74772_a(String key, long v) { tagMap.put(key, new NBTTagLong(v)); }
    public void func_186854_a(String key, UUID v) {
        func_74772_a(key + "Most", v.getMostSignificantBits());
        func_74772_a(key + "Least", v.getLeastSignificantBits());
    }
    public UUID func_186857_a(String key) { return new UUID(func_74763_f(key + "Most"), func_74763_f(key + "Least")); }
    public boolean func_186855_b(String key) { return func_150297_b(key + "Most", 99) && func_150297_b(key + "Least", 99); }
    public void func_74776_a(String key, float v) { tagMap.put(key, new NBTTagFloat(v)); }
    public void func_74780_a(String key, double v) { tagMap.put(key, new NBTTagDouble(v)); }
    public void func_74778_a(String key, String v) { tagMap.put(key, new NBTTagString(v)); }
    public void func_74773_a(String key, byte[] v) { tagMap.put(key, new NBTTagByteArray(v)); }
    public void func_74783_a(String key, int[] v) { tagMap.put(key, new NBTTagIntArray(v)); }
    public void func_74757_a(String key, boolean v) { func_74774_a(key, (byte) (v ? 1 : 0)); }

    public NBTBase func_74781_a(String key) { return tagMap.get(key); }
    public byte func_150299_b(String key) { NBTBase t = tagMap.get(key); return t == null ? 0 : t.func_74732_a(); }
    public boolean func_74764_b(String key) { return tagMap.containsKey(key); }
    public boolean func_150297_b(String key, int type) {
        int id = func_150299_b(key);
        return id == type || type == 99 && id >= 1 && id <= 6;
    }
    public byte func_74771_c(String key) { return func_150297_b(key, 99) ? ((NBTPrimitive) tagMap.get(key)).func_150290_f() : 0; }
    public short func_74765_d(String key) { return func_150297_b(key, 99) ? ((NBTPrimitive) tagMap.get(key)).func_150289_e() : 0; }
    public int func_74762_e(String key) { return func_150297_b(key, 99) ? ((NBTPrimitive) tagMap.get(key)).func_150287_d() : 0; }
    public long func_74763_f(String key) { return func_150297_b(key, 99) ? ((NBTPrimitive) tagMap.get(key)).func_150291_c() : 0L; }
    public float func_74760_g(String key) { return func_150297_b(key, 99) ? ((NBTPrimitive) tagMap.get(key)).func_150288_h() : 0.0F; }
    public double func_74769_h(String key) { return func_150297_b(key, 99) ? ((NBTPrimitive) tagMap.get(key)).func_150286_g() : 0.0D; }
    public String func_74779_i(String key) { return func_150297_b(key, 8) ? tagMap.get(key).func_150285_a_() : ""; }
    public byte[] func_74770_j(String key) { return func_150297_b(key, 7) ? ((NBTTagByteArray) tagMap.get(key)).func_150292_c() : new byte[0]; }
    public int[] func_74759_k(String key) { return func_150297_b(key, 11) ? ((NBTTagIntArray) tagMap.get(key)).func_150302_c() : new int[0]; }
    public NBTTagCompound func_74775_l(String key) { return func_150297_b(key, 10) ? (NBTTagCompound) tagMap.get(key) : new NBTTagCompound(); }
    public NBTTagList func_150295_c(String key, int type) {
        if (func_150299_b(key) == 9) {
            NBTTagList l = (NBTTagList) tagMap.get(key);
            if (l.func_82582_d() || l.func_150303_d() == type) return l;
        }
        return new NBTTagList();
    }
    public boolean func_74767_n(String key) { return func_74771_c(key) != 0; }
    public void func_82580_o(String key) { tagMap.remove(key); }
    @Override public boolean func_82582_d() { return tagMap.isEmpty(); }

    public void func_179237_a(NBTTagCompound other) {
        for (Map.Entry<String, NBTBase> e : other.tagMap.entrySet()) {
            NBTBase t = e.getValue();
            if (t.func_74732_a() == 10 && func_150297_b(e.getKey(), 10)) func_74775_l(e.getKey()).func_179237_a((NBTTagCompound) t);
            else tagMap.put(e.getKey(), t.func_74737_b());
        }
    }
    @Override public NBTTagCompound func_74737_b() {
        NBTTagCompound c = new NBTTagCompound();
        for (Map.Entry<String, NBTBase> e : tagMap.entrySet()) c.tagMap.put(e.getKey(), e.getValue().func_74737_b());
        return c;
    }

    // Names the mod also calls in their deobfuscated form.
    @Override public NBTTagCompound copy() { return func_74737_b(); }
    public NBTBase getTag(String key) { return func_74781_a(key); }
    public boolean hasKey(String key) { return func_74764_b(key); }
    public boolean hasKey(String key, int type) { return func_150297_b(key, type); }
    public boolean hasUniqueId(String key) { return func_186855_b(key); }
    public void removeTag(String key) { func_82580_o(key); }
    public boolean getBoolean(String key) { return func_74767_n(key); }
    public int getInteger(String key) { return func_74762_e(key); }
    public long getLong(String key) { return func_74763_f(key); }
    public double getDouble(String key) { return func_74769_h(key); }
    public String getString(String key) { return func_74779_i(key); }
    public UUID getUniqueId(String key) { return func_186857_a(key); }
    public NBTTagCompound getCompoundTag(String key) { return func_74775_l(key); }
    public NBTTagList getTagList(String key, int type) { return func_150295_c(key, type); }
    public void setTag(String key, NBTBase v) { func_74782_a(key, v); }
    public void setBoolean(String key, boolean v) { func_74757_a(key, v); }
    public void setInteger(String key, int v) { func_74768_a(key, v); }
    public void setLong(String key, long v) { func_74772_a(key, v); }
    public void setDouble(String key, double v) { func_74780_a(key, v); }
    public void setString(String key, String v) { func_74778_a(key, v); }

    @Override public String toString() {
        StringBuilder b = new StringBuilder("{");
        for (Map.Entry<String, NBTBase> e : tagMap.entrySet()) {
            if (b.length() > 1) b.append(",");
            String k = e.getKey();
            b.append(SIMPLE_KEY.matcher(k).matches() ? k : NBTTagString.func_193588_a(k)).append(":").append(e.getValue());
        }
        return b.append("}").toString();
    }
    @Override public boolean equals(Object o) { return o instanceof NBTTagCompound c && c.tagMap.equals(tagMap); }
    @Override public int hashCode() { return tagMap.hashCode(); }
}
