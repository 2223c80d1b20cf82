// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Contract shared by every tag, plus type id constants.
 */
public interface Tag {
    int OBJECT_HEADER = 8;
    byte TAG_END = 0, TAG_BYTE = 1, TAG_SHORT = 2, TAG_INT = 3, TAG_LONG = 4, TAG_FLOAT = 5, TAG_DOUBLE = 6,
            TAG_BYTE_ARRAY = 7, TAG_STRING = 8, TAG_LIST = 9, TAG_COMPOUND = 10, TAG_INT_ARRAY = 11, TAG_LONG_ARRAY = 12,
            TAG_ANY_NUMERIC = 99;

    byte getId();
    Tag copy();
    int sizeInBytes();
    void write(DataOutput output) throws IOException;
    default String getAsString() { return toString(); }
}
