/*
 * Checks that FrameSettings written through ModernHousingTags into a CompoundTag read back equal
 * from a copy of that tag.
 */
package com.evmevel.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.evmevel.persistence.FrameSettings;

import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

class ModernHousingTagsTest {
    @Test
    void settingsRoundTripThroughTheCompound() {
        // The values mix negatives, zero and both booleans, so a field written or read with the
        // wrong sign or type would show up as inequality.
        FrameSettings written = new FrameSettings(7, 3, -1, 1, -2, 9, true, false, true, true);
        CompoundTag tag = new CompoundTag();
        written.write(new ModernHousingTags(tag));
        // The three predicates accept every value, so nothing read is rejected. Reading from a
        // copy shows that the result depends only on the tag's contents.
        assertEquals(written, FrameSettings.read(new ModernHousingTags(tag.copy()), c -> true, c -> true, c -> true));
    }
}
