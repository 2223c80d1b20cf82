package com.evmevel.persistence;

import com.evmevel.tiles.GlassTextures;

import java.util.function.IntPredicate;

/**
 * Glass set into a door: material (-2 keeps the door's original glass, -1 the plain palette,
 * otherwise a finish the host accepts), palette shade, tint (0..3) and texture layout (0..2). Saved
 * as the DoorGlass compound; the original glass is saved as no compound at all.
 */
public abstract class DoorGlassData {
    public static final String KEY = "DoorGlass";
    public static final int ORIGINAL = -2, SHADES = GlassTextures.IDS.length, TINTS = GlassTextures.TINT_COUNT, LAYOUTS = 3;

    public final int material, shade, tint, layout;

    /** Host access to a compound type T. */
    public interface Tag<T> {
        boolean compound(T root, String key);

        T child(T root, String key);

        T create();

        boolean integer(T tag, String key);

        int getInt(T tag, String key);

        void putInt(T tag, String key, int value);

        void put(T root, String key, T child);

        void remove(T root, String key);
    }

    /** Builds the host's own subclass. */
    public interface Factory<D extends DoorGlassData> {
        D original();

        D create(int material, int shade, int tint, int layout);
    }

    protected DoorGlassData(int material, int shade, int tint, int layout, IntPredicate validMaterial) {
        if (material != ORIGINAL && !valid(material, shade, tint, layout, validMaterial)) {
            throw new IllegalArgumentException("Invalid door glass");
        }
        this.material = material;
        this.shade = shade;
        this.tint = tint;
        this.layout = layout;
    }

    public static boolean valid(int material, int shade, int tint, int layout, IntPredicate validMaterial) {
        return validMaterial.test(material) && shade >= 0 && shade < SHADES && tint >= 0 && tint < TINTS
                && layout >= 0 && layout < LAYOUTS;
    }

    /** Stored glass that is incomplete or refused reads as the original glass. */
    protected static <T, D extends DoorGlassData> D read(Tag<T> tag, T root, IntPredicate validMaterial, Factory<D> factory) {
        if (!tag.compound(root, KEY)) {
            return factory.original();
        }
        T glass = tag.child(root, KEY);
        for (String key : new String[] {"Material", "Shade", "Tint", "Layout"}) {
            if (!tag.integer(glass, key)) return factory.original();
        }
        int material = tag.getInt(glass, "Material"), shade = tag.getInt(glass, "Shade");
        int tint = tag.getInt(glass, "Tint"), layout = tag.getInt(glass, "Layout");
        return valid(material, shade, tint, layout, validMaterial)
                ? factory.create(material, shade, tint, layout) : factory.original();
    }

    protected static <T> void write(Tag<T> tag, T root, int material, int shade, int tint, int layout) {
        if (material == ORIGINAL) {
            tag.remove(root, KEY);
            return;
        }
        T glass = tag.create();
        tag.putInt(glass, "Material", material);
        tag.putInt(glass, "Shade", shade);
        tag.putInt(glass, "Tint", tint);
        tag.putInt(glass, "Layout", layout);
        tag.put(root, KEY, glass);
    }
}
