// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class NBTTagInt extends NBTPrimitive {
    private int data;

    NBTTagInt() {}
    public NBTTagInt(int data) { this.data = data; }

    @Override void func_74734_a(DataOutput out) throws IOException { out.writeInt(data); }
    @Override void func_152446_a(DataInput in, int depth, NBTSizeTracker tracker) throws IOException {
        tracker.func_152450_a(96L);
        data = in.readInt();
    }
    @Override public byte func_74732_a() { return 3; }
    @Override public NBTTagInt func_74737_b() { return new NBTTagInt(data); }
    @Override public String toString() { return "" + data; }
    @Override public boolean equals(Object o) { return o instanceof NBTTagInt t && t.data == data; }
    /**
     * Omits the base class hash that 1.12.2 XORs in, so hash values differ from the game's.
     */
    @Override public int hashCode() { return Integer.hashCode(data); }
    @Override public long func_150291_c() { return (long) data; }
    @Override public int func_150287_d() { return (int) data; }
    @Override public short func_150289_e() { return (short) data; }
    @Override public byte func_150290_f() { return (byte) data; }
    @Override public double func_150286_g() { return data; }
    @Override public float func_150288_h() { return (float) data; }
}
