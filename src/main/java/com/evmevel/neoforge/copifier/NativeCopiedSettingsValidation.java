/*
 * Adapts CompoundTag to the accessor interface of the shared copied-settings validator, so
 * clipboard data stored as NBT is checked by the same rules as other formats. A single stateless
 * accessor is passed along with the tag into CopiedSettingsValidation.valid. Each accessor method
 * forwards to the matching CompoundTag lookup by key.
 */
package com.evmevel.neoforge.copifier;

import com.evmevel.items.CopiedSettingsValidation;

import net.minecraft.nbt.CompoundTag;

/** Validates clipboard custom data through the shared validation core. */
public final class NativeCopiedSettingsValidation {
    private static final CopiedSettingsValidation.Access<CompoundTag> TAGS =
            new CopiedSettingsValidation.Access<>() {
                @Override
                public boolean contains(final CompoundTag values, final String key) {
                    return values.contains(key);
                }

                @Override
                public boolean type(final CompoundTag values, final String key, final int type) {
                    // The type is a numeric NBT tag id, for example 3 for int, 10 for compound and
                    // 11 for int array.
                    return values.contains(key, type);
                }

                @Override
                public int integer(final CompoundTag values, final String key) {
                    // When a key is missing or has the wrong type, these getters return 0, an
                    // empty array or an empty compound rather than failing.
                    return values.getInt(key);
                }

                @Override
                public byte numberByte(final CompoundTag values, final String key) {
                    return values.getByte(key);
                }

                @Override
                public int[] integers(final CompoundTag values, final String key) {
                    return values.getIntArray(key);
                }

                @Override
                public CompoundTag compound(final CompoundTag values, final String key) {
                    return values.getCompound(key);
                }
            };

    public static boolean valid(final CompoundTag values) {
        return CopiedSettingsValidation.valid(values, TAGS);
    }

    private NativeCopiedSettingsValidation() {}
}
