/*
 * Stores one captured settings compound and a source name in an item's root custom-data tag. clear
 * and copied work on a copy of the given root and return it, leaving the input unchanged. clear
 * returns null when nothing else remains in the tag.
 */
package com.evmevel.neoforge.copifier;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;

/** Reads and writes the stored copy in item custom data. */
public final class NativeCopifierClipboard {
    public static final String SETTINGS = "DuplifierSettings";
    public static final String SOURCE = "DuplifierSource";

    public static boolean hasCopy(final CompoundTag root) {
        // An empty settings compound counts as no copy.
        return root != null && root.contains(SETTINGS, 10) && !root.getCompound(SETTINGS).isEmpty();
    }

    public static CompoundTag settings(final CompoundTag root) {
        // Returns a copy, so the caller can edit it without touching the item's tag. It returns
        // null when the settings are missing or are not a compound.
        return root != null && root.contains(SETTINGS, 10) ? root.getCompound(SETTINGS).copy() : null;
    }

    public static String suffix(final CompoundTag root) {
        return root != null && root.contains(SOURCE, 8) && !root.getString(SOURCE).isEmpty()
                ? " - " + root.getString(SOURCE) : "";
    }

    public static CompoundTag clear(final CompoundTag original) {
        if (original == null) {
            return null;
        }
        final CompoundTag root = original.copy();
        root.remove(SETTINGS);
        root.remove(SOURCE);
        return root.isEmpty() ? null : root;
    }

    public static CompoundTag copied(final CompoundTag original, final CompoundTag captured,
            final String source) {
        // Capturing nothing leaves any stored copy in place rather than clearing it.
        if (captured == null || captured.isEmpty()) {
            return original == null ? null : original.copy();
        }
        final CompoundTag root = original == null ? new CompoundTag() : original.copy();
        root.put(SETTINGS, captured.copy());
        // A null source throws NullPointerException whenever settings are being stored.
        root.putString(SOURCE, Objects.requireNonNull(source));
        return root;
    }

    private NativeCopifierClipboard() {}
}
