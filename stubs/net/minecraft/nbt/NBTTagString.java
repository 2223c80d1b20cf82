// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Objects;

public class NBTTagString extends NBTBase {
    private String data;
    public NBTTagString() { this(""); }
    public NBTTagString(String data) { this.data = Objects.requireNonNull(data, "Null string not allowed"); }
    @Override void func_74734_a(DataOutput out) throws IOException { out.writeUTF(data); }
    @Override void func_152446_a(DataInput in, int depth, NBTSizeTracker tracker) throws IOException {
        tracker.func_152450_a(288L);
        data = in.readUTF();
        tracker.func_152450_a(16L * data.length());
    }
    @Override public byte func_74732_a() { return 8; }
    @Override public NBTTagString func_74737_b() { return new NBTTagString(data); }
    @Override public boolean func_82582_d() { return data.isEmpty(); }
    @Override public String func_150285_a_() { return data; }
    @Override public String toString() { return func_193588_a(data); }
    public static String func_193588_a(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) { if (c == 92 || c == 34) b.append((char) 92); b.append(c); }
        return b.append("\"").toString();
    }
    @Override public boolean equals(Object o) { return o instanceof NBTTagString t && t.data.equals(data); }
    /**
     * Omits the base class hash that 1.12.2 XORs in.
     */
    @Override public int hashCode() { return data.hashCode(); }
}
