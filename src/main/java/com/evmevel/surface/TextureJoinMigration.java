/*
 * Detects saves whose only departure from the current form is an even/odd parity.
 * normalizeOwnedCopy resets that parity on a copy, and same treats two saves differing only there
 * as equal.
 */
package com.evmevel.surface;

import com.evmevel.persistence.NbtPrimitiveData;

import java.util.Objects;

import net.minecraft.nbt.NBTTagCompound;

/** Normalizes and compares legacy texture join parity on programmable viewscreen and glass saves. */
public final class TextureJoinMigration {
    /**
     * Requires an int parity of 1 or 2, plus the id and direction rules of
     * needsLegacyNormalization.
     */
    private static boolean legacy(NBTTagCompound tag) {
        if (tag == null || !tag.func_150297_b(TextureJoinSettings.PARITY_TAG, 3)) return false;
        int value = tag.func_74762_e(TextureJoinSettings.PARITY_TAG); if (value != 1 && value != 2) return false;
        return TextureJoinSettings.needsLegacyNormalization(new NbtPrimitiveData(tag));
    }

    public static void normalizeOwnedCopy(NBTTagCompound copy) { if (legacy(copy)) copy.func_74768_a(TextureJoinSettings.PARITY_TAG, 0); }

    public static boolean same(NBTTagCompound before, NBTTagCompound after) {
        if (Objects.equals(before, after)) return true;
        // Differing compounds match only if one side is legacy, both parities lie in 0 to 2, the
        // key sets agree, and every key except parity is equal. For example, parity 1 against
        // parity 0 with all else equal matches.
        if (before == null || after == null || (!legacy(before) && !legacy(after))) return false;
        if (!before.func_150297_b(TextureJoinSettings.PARITY_TAG, 3) || !after.func_150297_b(TextureJoinSettings.PARITY_TAG, 3)) return false;
        int a = before.func_74762_e(TextureJoinSettings.PARITY_TAG), b = after.func_74762_e(TextureJoinSettings.PARITY_TAG);
        return a >= 0 && a <= 2 && b >= 0 && b <= 2 && before.func_150296_c().equals(after.func_150296_c()) && before.func_150296_c().stream().filter(key -> !key.equals(TextureJoinSettings.PARITY_TAG)).allMatch(key -> Objects.equals(before.func_74781_a(key), after.func_74781_a(key)));
    }

    private TextureJoinMigration() { }
}
