package com.evmevel.tiles;

/** Material NBT IDs encode a source and a source-local index. */
public final class MaterialChoicePolicy {
    private MaterialChoicePolicy() {}
    public static final int CUSTOM_BASE = 0x20000000;
    public static final int FILESYSTEM_BASE = 0x40000000;
    /**
     * Custom ids lie from 0x20000000 up to but excluding 0x40000000.
     */
    public static boolean isCustom(int choice) { return choice >= CUSTOM_BASE && choice < FILESYSTEM_BASE; }
    /** A built-in value must be below the built-in count; anything from
     * CUSTOM_BASE up is accepted. */
    public static boolean valid(int choice, int builtinCount) {
        // Negatives are rejected and every value from CUSTOM_BASE to Integer.MAX_VALUE passes,
        // including the filesystem range; with 20 built-ins, 19 passes and 20 fails.
        return choice >= 0 && (choice < builtinCount || choice >= CUSTOM_BASE);
    }
}
