// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class FloatTag extends NumericTag {
    private final float data;
    FloatTag(float data) { this.data = data; }
    public static FloatTag valueOf(float data) { return new FloatTag(data); }
    public byte getId() { return TAG_FLOAT; }
    public FloatTag copy() { return this; }
    public int sizeInBytes() { return 12; }
    public void write(DataOutput output) throws IOException { output.writeFloat(data); }
    public long getAsLong() { return (long) data; }
    /**
     * The int, short and byte getters cast, which rounds toward zero, so -1.5f gives -1. Minecraft
     * floors for these, giving -2; only the long getter casts in both.
     */
    public int getAsInt() { return (int) data; }
    public short getAsShort() { return (short) data; }
    public byte getAsByte() { return (byte) data; }
    public double getAsDouble() { return data; }
    public float getAsFloat() { return (float) data; }
    public Number getAsNumber() { return data; }
    public String getAsString() { return data + "f"; }
    public boolean equals(Object o) { return o instanceof FloatTag t && Float.compare(t.data, data) == 0; }
    public int hashCode() { return Float.hashCode(data); }
}
