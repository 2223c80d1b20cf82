/*
 * Reads and writes Copifier options in a tool's custom-data tag. Each with method returns a new
 * copy of the original tag and treats null as an empty tag. The option mask is stored as a legacy
 * low long, an encoded int array and the option count it was written for, and selected uses the
 * mask to prune a captured settings tag.
 */
package com.evmevel.neoforge.copifier;

import com.evmevel.items.DuplifierOptionCatalog;
import com.evmevel.items.DuplifierOptionMask;
import com.evmevel.items.DuplifierSettingSelection;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public final class NativeCopifierOptions {
    public static final String MASK = "DuplifierApplyMask";
    public static final String WORDS = "DuplifierApplyMaskWords";
    public static final String COUNT = "DuplifierApplyOptionCount";
    public static final String CONNECTED = "DuplifierConnected";
    public static final String IGNORE_DIRECTION = "DuplifierIgnoreDirectionality";
    public static final String RESPECT_JOINS = "DuplifierRespectJoins";
    private static final DuplifierOptionMask POLICY = new DuplifierOptionMask(
            DuplifierOptionCatalog.size());

    /**
     * A null root gives the legacy words built from the low mask. Otherwise each stored part is
     * passed with its presence, with null standing for a missing array and 56 for a missing count.
     */
    public static long[] maskWords(CompoundTag root) {
        if (root == null) {
            return POLICY.legacyWords(POLICY.lowMask());
        }
        return POLICY.read(
                root.contains(MASK, Tag.TAG_LONG), root.getLong(MASK),
                root.contains(COUNT, Tag.TAG_INT)
                        ? root.getInt(COUNT) : 56,
                root.contains(WORDS, Tag.TAG_INT_ARRAY)
                        ? root.getIntArray(WORDS) : null);
    }

    /**
     * words must have at least one entry. Its first word is also kept as the legacy long, next to
     * the encoded array and the current catalog size.
     */
    public static CompoundTag withMask(CompoundTag original, long[] words) {
        int[] stored = POLICY.encode(words);
        CompoundTag root = copy(original);
        root.putLong(MASK, words[0]);
        root.putIntArray(WORDS, stored);
        root.putInt(COUNT, DuplifierOptionCatalog.size());
        return root;
    }

    /**
     * Replaces only the first word, masked with lowMask, and keeps the higher words already stored
     * in the tag.
     */
    public static CompoundTag withMask(CompoundTag original, long low) {
        long[] words = maskWords(original);
        words[0] = low & POLICY.lowMask();
        return withMask(original, words);
    }

    /**
     * A null root or a missing key reads as false, like the other flag getters.
     */
    public static boolean connected(CompoundTag root) {
        return root != null && root.getBoolean(CONNECTED);
    }

    public static boolean respectJoins(CompoundTag root) {
        return root != null && root.getBoolean(RESPECT_JOINS);
    }

    public static CompoundTag withRespectJoins(CompoundTag original, boolean value) {
        CompoundTag root = copy(original);
        root.putBoolean(RESPECT_JOINS, value);
        return root;
    }

    public static boolean ignoreDirectionality(CompoundTag root) {
        return root != null && root.getBoolean(IGNORE_DIRECTION);
    }

    public static CompoundTag withConnected(CompoundTag original, boolean value) {
        CompoundTag root = copy(original);
        root.putBoolean(CONNECTED, value);
        return root;
    }

    public static CompoundTag withIgnoreDirectionality(CompoundTag original, boolean value) {
        CompoundTag root = copy(original);
        root.putBoolean(IGNORE_DIRECTION, value);
        return root;
    }

    /**
     * Returns a pruned copy, or null for a null capture. DuplifierSettingSelection chooses which
     * keys to drop through the copy's contains and remove.
     */
    public static CompoundTag selected(CompoundTag captured, long[] words) {
        if (captured == null) {
            return null;
        }
        CompoundTag selected = captured.copy();
        DuplifierSettingSelection.prune(words, selected::contains, selected::remove);
        return selected;
    }

    private static CompoundTag copy(CompoundTag original) {
        return original == null ? new CompoundTag() : original.copy();
    }

    private NativeCopifierOptions() {
    }
}
