/*
 * Reads an optional UUID stored either as a single UUID tag or as a pair of long fields named with
 * "Most" and "Least" suffixes; an absent value gives null, or throws when required.
 */
package com.evmevel.neoforge.copier;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

final class NativeCopyLayouts {
    private NativeCopyLayouts() {
    }

    static UUID uuid(CompoundTag tag, String key, boolean required) {
        if (tag.hasUUID(key)) {
            return tag.getUUID(key);
        }
        if (!tag.contains(key) && !tag.contains(key + "Most") && !tag.contains(key + "Least")) {
            if (required) {
                throw new IllegalArgumentException("Missing controller UUID");
            }
            return null;
        }
        // A partial or mistyped pair, such as only CopyKeyMost or a non-long CopyKeyLeast, is
        // refused instead of being read as zero.
        if (!tag.contains(key + "Most", Tag.TAG_LONG) || !tag.contains(key + "Least", Tag.TAG_LONG)) {
            throw new IllegalArgumentException("Saved controller UUID");
        }
        return new UUID(tag.getLong(key + "Most"), tag.getLong(key + "Least"));
    }
}
