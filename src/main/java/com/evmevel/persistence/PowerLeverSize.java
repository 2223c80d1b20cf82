/*
 * Encodes a power lever's saved size, where 0 and 1 are real sizes and -1 means none was saved and
 * the registry default applies.
 */
package com.evmevel.persistence;

public final class PowerLeverSize {

    public static final String KEY = "PowerLeverSize";
    public static final int UNSPECIFIED = -1;

    private PowerLeverSize() {}

    public static boolean hasSavedValue(int storedSize) {
        return storedSize >= 0;
    }

    public static boolean valid(int size) { return size >= 0 && size <= 1; }

    // Typed values are clamped to a valid size; anything else stays unspecified.
    public static int readSaved(boolean typedInt, int rawSize) {
        // E.g. a typed 5 becomes 1 and a typed -3 becomes 0, so a typed value always counts as
        // saved.
        return typedInt ? Math.max(0, Math.min(1, rawSize)) : UNSPECIFIED;
    }

    public static int effective(int storedSize, int registryDefaultSize) {
        return hasSavedValue(storedSize) ? storedSize : registryDefaultSize;
    }

    public static int itemChoice(boolean typedInt, int rawSize, int registryDefaultSize) {
        // Unlike readSaved, a typed value is returned without clamping.
        return typedInt ? rawSize : registryDefaultSize;
    }
}
