// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class DoubleTag extends NumericTag {
    private final double data;
    DoubleTag(double data) { this.data = data; }
    public static DoubleTag valueOf(double data) { return new DoubleTag(data); }
    public byte getId() { return TAG_DOUBLE; }
    public DoubleTag copy() { return this; }
    public int sizeInBytes() { return 16; }
    public void write(DataOutput output) throws IOException { output.writeDouble(data); }
    /**
     * The whole-number getters here cast, which rounds toward zero, so -1.5 gives -1. Minecraft
     * floors instead, giving -2.
     */
    public long getAsLong() { return (long) data; }
    public int getAsInt() { return (int) data; }
    public short getAsShort() { return (short) data; }
    public byte getAsByte() { return (byte) data; }
    public double getAsDouble() { return data; }
    public float getAsFloat() { return (float) data; }
    public Number getAsNumber() { return data; }
    public String getAsString() { return data + "d"; }
    public boolean equals(Object o) { return o instanceof DoubleTag t && Double.compare(t.data, data) == 0; }
    public int hashCode() { return Double.hashCode(data); }
}
