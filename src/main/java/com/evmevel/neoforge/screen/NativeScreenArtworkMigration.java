/*
 * Runs ScreenArtworkMigration on a copy of the given tag, wrapped as ModernHousingTags, and
 * returns that migrated copy, leaving the original unchanged.
 */
package com.evmevel.neoforge.screen;

import com.evmevel.neoforge.ModernHousingTags;
import com.evmevel.screen.ScreenArtworkMigration;

import net.minecraft.nbt.CompoundTag;

public final class NativeScreenArtworkMigration {
    private NativeScreenArtworkMigration() {
    }

    public static CompoundTag normalize(CompoundTag original, ScreenArtworkMigration.Catalog catalog) {
        CompoundTag draft = original.copy();
        ScreenArtworkMigration.migrate(new ModernHousingTags(draft), catalog);
        return draft;
    }
}
