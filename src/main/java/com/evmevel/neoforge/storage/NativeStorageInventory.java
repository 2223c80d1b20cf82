/*
 * Reads and writes the 27-slot storage item list in NBT in two formats. The modern format, marked
 * by SCHEMA 1 and the running game's data version, is read strictly, while a legacy tag without
 * SCHEMA is read leniently. read builds a new list and throws IllegalArgumentException on anything
 * it will not interpret, which NativeStorageEntity turns into an inert state, whereas write always
 * emits the modern format. Empty slots are never written.
 */
package com.evmevel.neoforge.storage;

import com.evmevel.neoforge.inventory.NativeInventoryItems;

import java.util.List;

import net.minecraft.SharedConstants;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public final class NativeStorageInventory {
    public static final String SCHEMA = "NativeStorageInventorySchema";
    public static final String DATA_VERSION = "NativeStorageItemDataVersion";

    private NativeStorageInventory() {}

    public static NonNullList<ItemStack> empty() {
        return NonNullList.withSize(27, ItemStack.EMPTY);
    }

    /**
     * True exactly when read would fall back to the previous items instead of parsing a list.
     */
    public static boolean sourcePreservesItems(CompoundTag tag) {
        return !tag.contains(SCHEMA) && !tag.contains("Items", Tag.TAG_LIST);
    }

    public static NonNullList<ItemStack> read(
            CompoundTag tag, HolderLookup.Provider registries, List<ItemStack> previous) {
        if (previous.size() != 27) {
            throw new IllegalArgumentException("Storage previous slot count");
        }
        boolean modern = tag.contains(SCHEMA);
        // A modern tag must carry integer schema 1 and the exact data version of the running game;
        // tags from any other version are rejected, not converted.
        if (modern && (!tag.contains(SCHEMA, Tag.TAG_INT) || tag.getInt(SCHEMA) != 1
                || !tag.contains(DATA_VERSION, Tag.TAG_INT)
                || tag.getInt(DATA_VERSION) != SharedConstants.getCurrentVersion()
                .getDataVersion().getVersion())) {
            throw new IllegalArgumentException("Unsupported Storage inventory schema");
        }
        NonNullList<ItemStack> staged = empty();
        if (!tag.contains("Items", Tag.TAG_LIST)) {
            if (modern) throw new IllegalArgumentException("Incomplete native Storage inventory");
            // A legacy tag with no Items list keeps previous slot for slot, sharing the same stack
            // references.
            for (int i = 0; i < staged.size(); i++) staged.set(i, previous.get(i));
            return staged;
        }
        ListTag raw = (ListTag) tag.get("Items");
        // A non-compound list is an error for modern tags and gives all-empty slots for legacy
        // ones; an empty list skips this type check.
        if (!raw.isEmpty() && raw.getElementType() != Tag.TAG_COMPOUND) {
            if (modern) throw new IllegalArgumentException("Unsupported native Storage list");
            return staged;
        }
        // At most 4096 entries are parsed, and one budget is shared by all of them.
        if (raw.size() > 4096) throw new IllegalArgumentException("Storage item entry bound");
        NativeInventoryItems.Budget budget = new NativeInventoryItems.Budget();
        boolean[] seen = new boolean[27];
        for (Tag value : raw) {
            CompoundTag entry = (CompoundTag) value;
            // Legacy slots are stored as unsigned bytes
            int slot = modern ? entry.getInt("Slot") : entry.getByte("Slot") & 0xff;
            // A modern slot must be a byte or int tag in 0..26 and must not repeat; a legacy byte
            // of -1 reads as 255 and is handled by the range check below.
            if (modern && ((!entry.contains("Slot", Tag.TAG_BYTE)
                    && !entry.contains("Slot", Tag.TAG_INT))
                    || slot < 0 || slot >= staged.size() || seen[slot])) {
                throw new IllegalArgumentException("Unsupported native Storage slot");
            }
            ItemStack stack;
            if (modern) {
                CompoundTag item = entry.copy();
                item.remove("Slot");
                stack = NativeInventoryItems.modern(item, registries, budget);
            } else {
                stack = NativeInventoryItems.legacy(entry, registries, budget);
            }
            // Out-of-range legacy slots are dropped only when empty, so a real item is never lost
            // silently.
            if (slot >= staged.size()) {
                if (!stack.isEmpty()) {
                    throw new IllegalArgumentException("Unsupported owned legacy Storage slot");
                }
                continue;
            }
            // A repeated legacy slot is overwritten by the later entry, unless either stack bears
            // ownership.
            if (!modern && seen[slot] && (NativeInventoryItems.ownershipBearing(staged.get(slot))
                    || NativeInventoryItems.ownershipBearing(stack))) {
                throw new IllegalArgumentException("Ambiguous duplicate Storage inventory owner");
            }
            staged.set(slot, stack);
            seen[slot] = true;
        }
        return staged;
    }

    public static void write(CompoundTag tag, List<ItemStack> items, HolderLookup.Provider registries) {
        if (items.size() != 27) throw new IllegalArgumentException("Storage slot count");
        ListTag list = new ListTag();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isEmpty()) continue;
            CompoundTag entry = NativeInventoryItems.write(items.get(i), registries);
            // Indices stay below 27, so the byte cast is exact, and modern reads accept byte
            // slots.
            entry.putByte("Slot", (byte) i);
            list.add(entry);
        }
        tag.putInt(SCHEMA, 1);
        tag.putInt(DATA_VERSION, SharedConstants.getCurrentVersion().getDataVersion().getVersion());
        tag.put("Items", list);
    }
}
