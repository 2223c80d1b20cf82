// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public abstract class NBTBase {
    public static final String[] field_82578_b = {"END", "BYTE", "SHORT", "INT", "LONG", "FLOAT", "DOUBLE", "BYTE[]", "STRING", "LIST", "COMPOUND", "INT[]", "LONG[]"};

    abstract void func_74734_a(DataOutput out) throws IOException;
    abstract void func_152446_a(DataInput in, int depth, NBTSizeTracker tracker) throws IOException;
    public abstract byte func_74732_a();
    public abstract NBTBase func_74737_b();
    @Override public abstract String toString();

    public boolean func_82582_d() { return false; }
    public String func_150285_a_() { return toString(); }
    public byte getId() { return func_74732_a(); }
    public NBTBase copy() { return func_74737_b(); }

    protected static NBTBase func_150284_a(byte id) {
        switch (id) {
            case 0: return new NBTTagEnd();
            case 1: return new NBTTagByte((byte) 0);
            case 2: return new NBTTagShort((short) 0);
            case 3: return new NBTTagInt(0);
            case 4: return new NBTTagLong(0);
            case 5: return new NBTTagFloat(0);
            case 6: return new NBTTagDouble(0);
            case 7: return new NBTTagByteArray(new byte[0]);
            case 8: return new NBTTagString();
            case 9: return new NBTTagList();
            case 10: return new NBTTagCompound();
            case 11: return new NBTTagIntArray(new int[0]);
            case 12: return new NBTTagLongArray(new long[0]);
            default: return null;
        }
    }
    /**
     * Returns the short names such as "BYTE". Minecraft's version returns names such as
     * "TAG_Byte", and "Any Numeric Tag" for 99.
     */
    public static String func_193581_j(int id) { return id >= 0 && id < field_82578_b.length ? field_82578_b[id] : "UNKNOWN"; }
}
