// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Immutable long tag written as eight bytes; valueOf always allocates, where Minecraft returns
 * shared cached tags for small values.
 */
public class LongTag extends NumericTag {
    private final long data;
    LongTag(long data) { this.data = data; }
    public static LongTag valueOf(long data) { return new LongTag(data); }
    public byte getId() { return TAG_LONG; }
    public LongTag copy() { return this; }
    public int sizeInBytes() { return 16; }
    public void write(DataOutput output) throws IOException { output.writeLong(data); }
    public long getAsLong() { return (long) data; }
    public int getAsInt() { return (int) data; }
    public short getAsShort() { return (short) data; }
    public byte getAsByte() { return (byte) data; }
    public double getAsDouble() { return data; }
    public float getAsFloat() { return (float) data; }
    public Number getAsNumber() { return data; }
    public String getAsString() { return data + "L"; }
    public boolean equals(Object o) { return o instanceof LongTag t && Long.compare(t.data, data) == 0; }
    public int hashCode() { return Long.hashCode(data); }
}
