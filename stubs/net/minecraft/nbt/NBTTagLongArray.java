// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public class NBTTagLongArray extends NBTBase {
    private long[] data;
    public NBTTagLongArray(long[] data) { this.data = data; }
    @Override void func_74734_a(DataOutput out) throws IOException { out.writeInt(data.length); for (long v : data) out.writeLong(v); }
    @Override void func_152446_a(DataInput in, int depth, NBTSizeTracker tracker) throws IOException {
        tracker.func_152450_a(192L);
        int n = in.readInt();
        tracker.func_152450_a(64L * n);
        data = new long[n];
        for (int i = 0; i < n; i++) data[i] = in.readLong();
    }
    @Override public byte func_74732_a() { return 12; }
    @Override public NBTTagLongArray func_74737_b() { return new NBTTagLongArray(data.clone()); }
    @Override public String toString() {
        StringBuilder b = new StringBuilder("[L;");
        for (int i = 0; i < data.length; i++) b.append(i == 0 ? "" : ",").append(data[i]).append("L");
        return b.append("]").toString();
    }
    @Override public boolean equals(Object o) { return o instanceof NBTTagLongArray t && Arrays.equals(t.data, data); }
    /**
     * Omits the base class hash that 1.12.2 XORs in.
     */
    @Override public int hashCode() { return Arrays.hashCode(data); }
}
