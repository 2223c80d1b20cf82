// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * Byte array tag, id 7, sent as an int length then the bytes; the getter exposes the live array,
 * and copies clone it.
 */
public class NBTTagByteArray extends NBTBase {
    private byte[] data;
    public NBTTagByteArray(byte[] data) { this.data = data; }
    @Override void func_74734_a(DataOutput out) throws IOException { out.writeInt(data.length); out.write(data); }
    @Override void func_152446_a(DataInput in, int depth, NBTSizeTracker tracker) throws IOException {
        tracker.func_152450_a(192L);
        int n = in.readInt();
        tracker.func_152450_a(8L * n);
        data = new byte[n];
        in.readFully(data);
    }
    @Override public byte func_74732_a() { return 7; }
    @Override public NBTTagByteArray func_74737_b() { return new NBTTagByteArray(data.clone()); }
    public byte[] func_150292_c() { return data; }
    @Override public String toString() {
        StringBuilder b = new StringBuilder("[B;");
        for (int i = 0; i < data.length; i++) b.append(i == 0 ? "" : ",").append(data[i]).append("B");
        return b.append("]").toString();
    }
    @Override public boolean equals(Object o) { return o instanceof NBTTagByteArray t && Arrays.equals(t.data, data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
}
