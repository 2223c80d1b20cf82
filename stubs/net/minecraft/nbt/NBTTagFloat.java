// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class NBTTagFloat extends NBTPrimitive {
    private float data;

    NBTTagFloat() {}
    public NBTTagFloat(float data) { this.data = data; }

    @Override void func_74734_a(DataOutput out) throws IOException { out.writeFloat(data); }
    @Override void func_152446_a(DataInput in, int depth, NBTSizeTracker tracker) throws IOException {
        tracker.func_152450_a(96L);
        data = in.readFloat();
    }
    @Override public byte func_74732_a() { return 5; }
    @Override public NBTTagFloat func_74737_b() { return new NBTTagFloat(data); }
    @Override public String toString() { return "" + data + "f"; }
    @Override public boolean equals(Object o) { return o instanceof NBTTagFloat t && t.data == data; }
    /**
     * Omits the base class hash that 1.12.2 XORs in.
     */
    @Override public int hashCode() { return Float.hashCode(data); }
    /**
     * Floors, so -1.5f gives -2; 1.12.2 casts the float straight to long, giving -1.
     */
    @Override public long func_150291_c() { return (long) Math.floor(data); }
    @Override public int func_150287_d() { return (int) Math.floor(data); }
    @Override public short func_150289_e() { return (short) ((int) Math.floor(data) & 65535); }
    @Override public byte func_150290_f() { return (byte) ((int) Math.floor(data) & 255); }
    @Override public double func_150286_g() { return data; }
    @Override public float func_150288_h() { return (float) data; }
}
