package com.evmevel.neoforge;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evmevel.persistence.FrameSettings;

import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

class ModernHousingTagsTest {
    @Test
    void readsWhatItWrote() {
        ModernHousingTags tags = new ModernHousingTags(new CompoundTag());
        tags.putInt("Channel", 12);
        tags.putString("Name", "deck");
        tags.putBoolean("Lit", true);
        tags.putLong("Stamp", 1L << 40);
        tags.putIntArray("Channels", new int[] {3, 5});
        assertEquals(12, tags.getInt("Channel"));
        assertEquals("deck", tags.getString("Name"));
        assertTrue(tags.getBoolean("Lit"));
        assertEquals(1L << 40, tags.getLong("Stamp"));
        assertArrayEquals(new int[] {3, 5}, tags.getIntArray("Channels"));
    }

    @Test
    void typedChecksMatchTheStoredType() {
        ModernHousingTags tags = new ModernHousingTags(new CompoundTag());
        tags.putString("FrameFront", "7");
        tags.putBoolean("FrameTile", true);
        assertFalse(tags.containsInt("FrameFront"));
        assertTrue(tags.containsString("FrameFront"));
        assertTrue(tags.containsBoolean("FrameTile"));
        assertFalse(tags.containsIntArray("FrameTile"));
    }

    @Test
    void settingsRoundTripThroughTheCompound() {
        FrameSettings written = new FrameSettings(7, 3, -1, 1, -2, 9, true, false, true, true);
        CompoundTag tag = new CompoundTag();
        written.write(new ModernHousingTags(tag));
        assertEquals(written, FrameSettings.read(new ModernHousingTags(tag.copy()), c -> true, c -> true, c -> true));
    }
}
