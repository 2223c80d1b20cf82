// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public class ByteTag extends NumericTag {
    private final byte data;
    ByteTag(byte data) { this.data = data; }
    public static final ByteTag ZERO = new ByteTag((byte) 0), ONE = new ByteTag((byte) 1);
    /**
     * A new tag is made on every call here; Minecraft hands out a cached instance per byte value,
     * so identity comparisons differ.
     */
    public static ByteTag valueOf(byte data) { return new ByteTag(data); }
    public static ByteTag valueOf(boolean data) { return data ? ONE : ZERO; }
    public byte getId() { return TAG_BYTE; }
    public ByteTag copy() { return this; }
    public int sizeInBytes() { return 9; }
    public void write(DataOutput output) throws IOException { output.writeByte(data); }
    public long getAsLong() { return (long) data; }
    public int getAsInt() { return (int) data; }
    public short getAsShort() { return (short) data; }
    public byte getAsByte() { return (byte) data; }
    public double getAsDouble() { return data; }
    public float getAsFloat() { return (float) data; }
    public Number getAsNumber() { return data; }
    public String getAsString() { return data + "b"; }
    public boolean equals(Object o) { return o instanceof ByteTag t && Byte.compare(t.data, data) == 0; }
    public int hashCode() { return Byte.hashCode(data); }
}
