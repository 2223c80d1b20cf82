/*
 * Decides from a screen's saved tag whether it may be installed. Surface textures -4 and -5 need
 * chips and -3 needs a vehicle, so each is rejected unless allowed. A recovery key blocks
 * installation outright. installable also requires any chip reader to be a compound whose keys all
 * appear in the default reader tag with equal values.
 */
package com.evmevel.neoforge.screen;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public final class NativeScreenOwnership {
    private NativeScreenOwnership() { }

    /**
     * Default reader tag, built once at class load and compared key by key in installable. It is
     * private and never returned.
     */
    private static final CompoundTag EMPTY = emptyReader();

    private static CompoundTag emptyReader() {
        var tag = new CompoundTag();
        tag.putBoolean("AnyToken", true);
        tag.putInt("AllowedTokens", 0b1111111);
        tag.putBoolean("ChipSlot", true);
        tag.putInt("TokenLogo", 0);
        tag.putInt("TokenBehavior", 0);
        for (String key : new String[] {"TokenPulseUntil", "TokenInsertStarted",
                "TokenRejectedUntil", "TokenInsertionSequence"})
            tag.putLong(key, 0L);
        tag.putBoolean("TokenToggleApplied", false);
        tag.putBoolean("TokenToggled", false);
        return tag;
    }

    private static boolean surfaces(CompoundTag root,
                                    boolean chip, boolean vehicle) {
        if (root.contains("ScreenPlacementRecovery") || root.contains("ScreenRecoverySnapshot"))
            return false;
        for (String key : new String[] {"PrimarySurfaceTexture", "SecondarySurfaceTexture"}) {
            // Missing texture keys, or ones that are not ints, are skipped rather than rejected.
            if (!root.contains(key, Tag.TAG_INT))
                continue;
            int texture = root.getInt(key);
            if (texture == -3 && !vehicle
                    || (texture == -4 || texture == -5) && !chip)
                return false;
        }
        return true;
    }

    /** True when the tag needs neither chips nor a vehicle and holds at most an unconfigured chip reader. */
    public static boolean installable(CompoundTag root) {
        if (!surfaces(root, false, false)
                || root.contains("ScreenChipReader")
                && !root.contains("ScreenChipReader", Tag.TAG_COMPOUND))
            return false;
        if (!root.contains("ScreenChipReader"))
            return true;
        var reader = root.getCompound("ScreenChipReader");
        // Only keys present in the stored reader are compared, so a reader with fewer keys than
        // the default passes, and so does an empty compound.
        for (String key : reader.getAllKeys())
            if (!EMPTY.contains(key) || !EMPTY.get(key).equals(reader.get(key)))
                return false;
        return true;
    }

    /**
     * Chip surfaces are allowed; vehicle surfaces only when {@code vehicle} is set.
     * A chip reader, if present, must be a compound.
     */
    public static boolean screenStorageInstallable(
            CompoundTag root, boolean vehicle) {
        return surfaces(root, true, vehicle)
                && (!root.contains("ScreenChipReader")
                || root.contains("ScreenChipReader", Tag.TAG_COMPOUND));
    }
}
