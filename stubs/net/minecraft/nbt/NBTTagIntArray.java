// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class NBTTagIntArray extends NBTBase {
    private int[] data;
    public NBTTagIntArray(int[] data) { this.data = data; }
    /**
     * A null element throws here; 1.12.2 stores it as 0.
     */
    public NBTTagIntArray(List<Integer> data) { this(data.stream().mapToInt(Integer::intValue).toArray()); }
    @Override void func_74734_a(DataOutput out) throws IOException { out.writeInt(data.length); for (int v : data) out.writeInt(v); }
    @Override void func_152446_a(DataInput in, int depth, NBTSizeTracker tracker) throws IOException {
        tracker.func_152450_a(192L);
        int n = in.readInt();
        tracker.func_152450_a(32L * n);
        data = new int[n];
        for (int i = 0; i < n; i++) data[i] = in.readInt();
    }
    @Override public byte func_74732_a() { return 11; }
    @Override public NBTTagIntArray func_74737_b() { return new NBTTagIntArray(data.clone()); }
    public int[] func_150302_c() { return data; }
    @Override public String toString() {
        StringBuilder b = new StringBuilder("[I;");
        for (int i = 0; i < data.length; i++) b.append(i == 0 ? "" : ",").append(data[i]);
        return b.append("]").toString();
    }
    @Override public boolean equals(Object o) { return o instanceof NBTTagIntArray t && Arrays.equals(t.data, data); }
    /**
     * Omits the base class hash that 1.12.2 XORs in.
     */
    @Override public int hashCode() { return Arrays.hashCode(data); }
}
