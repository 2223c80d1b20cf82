/*
 * Binds the format-neutral glass data base class to NBTTagCompound. An anonymous Tag adapter
 * routes the base class's compound, integer and child operations to NBTTagCompound calls, and a
 * Factory lets the base class build results or fall back to DEFAULT. Material validity is
 * delegated to GlassMaterials.valid, which accepts -1 or an available screen housing texture. The
 * same predicate is handed to construction, validation and reading so that all three apply one
 * rule. Equality and hashing cover exactly the four appearance fields.
 */
package com.evmevel.tiles;

import com.evmevel.persistence.DoorGlassData;

import java.util.function.IntPredicate;

import net.minecraft.nbt.NBTTagCompound;

/**
 * Glass appearance (material, shade, tint and layout) stored in NBT.
 */
public final class DoorGlassAppearance extends DoorGlassData {
    /**
     * Shared by the constructor, valid and read so that the base class checks materials the same
     * way on every path.
     */
    private static final IntPredicate MATERIAL_VALID = GlassMaterials::valid;

    /** Appearance used when no valid data is stored. */
    public static final DoorGlassAppearance DEFAULT = new DoorGlassAppearance(
            -2, 0, 1, 1);

    /**
     * Adapter through which DoorGlassData reads and writes its fields without depending on
     * NBTTagCompound itself.
     */
    private static final Tag<NBTTagCompound> TAG = new Tag<NBTTagCompound>() {
        @Override public boolean compound(NBTTagCompound root, String key) {
            return root.func_150297_b(key, 10);
        }
        @Override public NBTTagCompound child(NBTTagCompound root, String key) {
            return root.func_74775_l(key);
        }
        @Override public NBTTagCompound create() { return new NBTTagCompound(); }
        @Override public boolean integer(NBTTagCompound tag, String key) {
            return tag.func_150297_b(key, 3);
        }
        @Override public int getInt(NBTTagCompound tag, String key) {
            return tag.func_74762_e(key);
        }
        @Override public void putInt(NBTTagCompound tag, String key, int value) {
            tag.func_74768_a(key, value);
        }
        @Override public void put(NBTTagCompound root, String key, NBTTagCompound child) {
            root.func_74782_a(key, child);
        }
        @Override public void remove(NBTTagCompound root, String key) {
            root.func_82580_o(key);
        }
    };
    /**
     * original returns DEFAULT for the base class to use, and create builds an instance from four
     * decoded fields.
     */
    private static final Factory<DoorGlassAppearance> FACTORY = new Factory<DoorGlassAppearance>() {
        @Override public DoorGlassAppearance original() { return DEFAULT; }
        @Override public DoorGlassAppearance create(int material, int shade, int tint,
                                                    int layout) {
            return new DoorGlassAppearance(material, shade, tint, layout);
        }
    };

    public DoorGlassAppearance(int material, int shade, int tint, int layout) {
        super(material, shade, tint, layout, MATERIAL_VALID);
    }
    public static boolean valid(int material, int shade, int tint, int layout) {
        return DoorGlassData.valid(material, shade, tint, layout, MATERIAL_VALID);
    }

    public void write(NBTTagCompound root) {
        write(TAG, root, material, shade, tint, layout);
    }

    public static DoorGlassAppearance read(NBTTagCompound root) {
        return read(TAG, root, MATERIAL_VALID, FACTORY);
    }

    @Override public boolean equals(Object o) {
        if (!(o instanceof DoorGlassAppearance)) return false;
        DoorGlassAppearance other = (DoorGlassAppearance) o;
        return material == other.material && shade == other.shade
                && tint == other.tint && layout == other.layout;
    }
    @Override public int hashCode() {
        // Base-31 polynomial over the same four fields equals compares, so equal appearances hash
        // alike; e.g. (1,0,1,1) gives ((1*31+0)*31+1)*31+1 = 29823.
        return ((material * 31 + shade) * 31 + tint) * 31 + layout;
    }
}
