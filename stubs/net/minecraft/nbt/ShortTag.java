// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * A 16-bit number tag.
 */
public class ShortTag extends NumericTag {
    private final short data;
    ShortTag(short data) { this.data = data; }
    /**
     * Always allocates; Minecraft's valueOf returns cached instances for small values.
     */
    public static ShortTag valueOf(short data) { return new ShortTag(data); }
    public byte getId() { return TAG_SHORT; }
    public ShortTag copy() { return this; }
    public int sizeInBytes() { return 10; }
    public void write(DataOutput output) throws IOException { output.writeShort(data); }
    public long getAsLong() { return (long) data; }
    public int getAsInt() { return (int) data; }
    public short getAsShort() { return (short) data; }
    public byte getAsByte() { return (byte) data; }
    public double getAsDouble() { return data; }
    public float getAsFloat() { return (float) data; }
    public Number getAsNumber() { return data; }
    public String getAsString() { return data + "s"; }
    public boolean equals(Object o) { return o instanceof ShortTag t && Short.compare(t.data, data) == 0; }
    public int hashCode() { return Short.hashCode(data); }
}
