/*
 * Snapshots a chip stack's display data once through prepare: catalog data, the catalog name only
 * when catalog data exists, the normalized journal tag and its laid-out text, the master flag, and
 * the custom name. Names are bounded to 40 and 256 characters. The tag accessors return copies, so
 * callers cannot change the snapshot's tags.
 */
package com.evmevel.neoforge.screen;

import com.evmevel.neoforge.builders.NativeBlockRecipeData;
import com.evmevel.neoforge.credentials.NativeChipTypes;
import com.evmevel.programmer.JournalText;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class NativeChipDisplay {
    public final JournalText journal;
    public final String catalogName;
    public final boolean master;
    public final String customName;
    private final CompoundTag catalog;
    private final CompoundTag text;
    private NativeChipDisplay(ItemStack token) {
        this.catalog = NativeBlockRecipeData.publicData(token);
        var metadata = NativeChipTypes.data(token).getString("CatalogName");
        // The name comes from NativeChipTypes data but is kept only when publicData found catalog
        // data.
        this.catalogName = catalog == null ? null : JournalText.bounded(metadata, 40);
        this.text = NativeChipJournal.textData(token);
        this.journal = NativeChipJournal.viewText(text);
        this.master = NativeChipJournal.master(token);
        var custom = token.get(DataComponents.CUSTOM_NAME);
        this.customName = custom == null ? null : JournalText.bounded(custom.getString(), 256);
    }
    public static NativeChipDisplay prepare(ItemStack token) { return new NativeChipDisplay(token); }
    public CompoundTag catalog() { return catalog == null ? null : catalog.copy(); }
    public CompoundTag text() { return text == null ? null : text.copy(); }
}
