/*
 * Serializes and strictly validates a builder's seven-slot item inventory, and normalizes whole
 * block-entity snapshots for comparison. save writes only filled slots as Slot/Stack entries under
 * Items. read rebuilds the array and throws IllegalArgumentException on any schema, slot, count,
 * component or item-kind mismatch rather than skipping bad data. The machine name decides which
 * items each slot accepts. For machines with a drive design, an entry is allowed only in slot 3
 * and only when that design's savesChip() is true. normalizedSnapshot and sameSnapshots let
 * snapshots that differ only in default-valued fields or unmigrated stacks compare equal.
 */
package com.evmevel.neoforge.builders;

import com.evmevel.machines.BuilderRecipeCatalog;
import com.evmevel.neoforge.credentials.NativeCredentialItems;
import com.evmevel.neoforge.rack.NativeBatteryModule;
import com.evmevel.neoforge.transfer.NativeMatterMigration;

import java.util.Arrays;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

public final class NativeBuilderData {
    public static CompoundTag save(ItemStack[] items, HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag(); ListTag list = new ListTag();
        // Empty slots are skipped, and read refills them with EMPTY. No element of items may be
        // null.
        for (int slot = 0; slot < items.length; slot++) if (!items[slot].isEmpty()) {
            CompoundTag entry = new CompoundTag(); entry.putInt("Slot", slot); entry.put("Stack", items[slot].save(registries)); list.add(entry);
        }
        tag.put("Items", list); return tag;
    }
    /**
     * Defaults machine to synthesis_tower and digitizing to false.
     */
    public static ItemStack[] read(CompoundTag tag, HolderLookup.Provider registries) { return read(tag, registries, "synthesis_tower"); }
    public static ItemStack[] read(CompoundTag tag, HolderLookup.Provider registries, String machine) {
        return read(tag, registries, machine, false);
    }
    public static ItemStack[] read(CompoundTag tag, HolderLookup.Provider registries, String machine, boolean digitizing) {
        // Unknown top-level fields are integrity failures, not forward-compatible data.
        if (!tag.getAllKeys().stream().allMatch("Items"::equals)) throw new IllegalArgumentException("Builder inventory fields");
        // Slots 0 and 1 are checked against the machine's input and output, slots 2 and 4 to 6
        // against NativeBatteryModule, and slot 3 against NativeCredentialItems.
        ItemStack[] items = new ItemStack[7]; Arrays.fill(items, ItemStack.EMPTY);
        // A tag without Items, such as an empty compound, reads as seven empty slots.
        if (!tag.contains("Items")) return items;
        // Rejects a non-list Items, a list of anything but compounds, or more than seven entries.
        // An empty list passes because it has no element type yet.
        if (!(tag.get("Items") instanceof ListTag list) || !(list.isEmpty() || list.getElementType() == Tag.TAG_COMPOUND) || list.size() > 7)
            throw new IllegalArgumentException("Builder inventory schema");
        // Marks filled slots, so a repeated Slot value throws instead of overwriting.
        boolean[] seen = new boolean[7];
        for (Tag value : list) {
            CompoundTag entry = (CompoundTag) value;
            // Needs exactly these two keys with exact tag types; an extra key, or a Slot stored as
            // a byte, fails.
            if (!entry.getAllKeys().equals(Set.of("Slot", "Stack")) || !entry.contains("Slot", Tag.TAG_INT) || !entry.contains("Stack", Tag.TAG_COMPOUND))
                throw new IllegalArgumentException("Builder inventory entry");
            int slot = entry.getInt("Slot");
            if (slot < 0 || slot > 6 || seen[slot]) throw new IllegalArgumentException("Builder inventory slot");
            seen[slot] = true;
            NativeDriveDesign drive = NativeDriveDesign.of(machine);
            if (drive != null && (!drive.savesChip() || slot != 3))
                throw new IllegalArgumentException("Drive storage slot");
            // The round-trip check below compares against this migrated tag, not the raw entry.
            CompoundTag encoded = NativeMatterMigration.item(entry.getCompound("Stack"));
            ItemStack stack = ItemStack.parse(registries, encoded).orElseThrow(() -> new IllegalArgumentException("Builder inventory item"));
            // Slots 0 and 1 may hold up to a full stack, while slots 2 to 6 must hold exactly one
            // item. Re-saving the parsed stack must reproduce the migrated tag, so data the parser
            // would drop or alter is refused.
            if (stack.isEmpty() || stack.getCount() < 1 || stack.getCount() > stack.getMaxStackSize() || slot >= 2 && stack.getCount() != 1 || !encoded.equals(stack.save(registries)))
                throw new IllegalArgumentException("Builder inventory count/components");
            String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
            // Slot 0 accepts, when digitizing, only a single eligible block on the synthesis
            // tower, and otherwise only the id evmevel: plus the catalog input for machine. Slot 1
            // accepts a catalog output for machine, or else a single eligible block on the
            // synthesis tower.
            if (slot == 0 && (digitizing ? (!machine.equals("synthesis_tower") || stack.getCount() != 1
                    || !NativeBlockRecipeData.eligible(stack)) : !id.equals("evmevel:" + BuilderRecipeCatalog.input(machine)))
                    || slot == 1 && !NativeBuilderProducts.output(machine, id)
                    && (!machine.equals("synthesis_tower") || stack.getCount() != 1
                    || !NativeBlockRecipeData.eligible(stack))
                    || (slot == 2 || slot >= 4) && !NativeBatteryModule.valid(stack)
                    || slot == 3 && !NativeCredentialItems.accepts(stack, true))
                throw new IllegalArgumentException("Builder inventory slot item");
            items[slot] = stack;
        }
        return items;
    }
    /**
     * Works on a deep copy, so the nested Inventory rows and Synthesis compound edited below never
     * change original. Example: {keepPacked:0b, x:1} normalizes to {x:1}.
     */
    public static CompoundTag normalizedSnapshot(CompoundTag original) {
        // Removes only fields that hold their default values, so otherwise equal snapshots compare equal.
        CompoundTag tag = original.copy();
        // A keepPacked of 0 and an empty NeoForgeData compound count as defaults and are removed.
        if (tag.contains("keepPacked", Tag.TAG_BYTE) && tag.getByte("keepPacked") == 0) tag.remove("keepPacked");
        if (tag.contains("NeoForgeData", Tag.TAG_COMPOUND) && tag.getCompound("NeoForgeData").isEmpty()) tag.remove("NeoForgeData");
        if (tag.contains("BatterySequences", Tag.TAG_LONG_ARRAY)) {
            long[] sequences = tag.getLongArray("BatterySequences");
            // Only exactly four zeros count as the default; any other length or value is kept.
            if (sequences.length == 4 && sequences[0] == 0 && sequences[1] == 0
                    && sequences[2] == 0 && sequences[3] == 0) tag.remove("BatterySequences");
        }
        if (tag.contains("Inventory", Tag.TAG_COMPOUND)) {
            // Migrate stored item stacks before comparing.
            for (Tag value : tag.getCompound("Inventory").getList("Items", Tag.TAG_COMPOUND)) {
                CompoundTag row = (CompoundTag) value;
                // Rows without a Stack compound are left unchanged.
                if (row.contains("Stack", Tag.TAG_COMPOUND))
                    row.put("Stack", NativeMatterMigration.item(row.getCompound("Stack")));
            }
        }
        if (tag.contains("Synthesis", Tag.TAG_COMPOUND)) {
            // A zero mode is the default.
            CompoundTag work = tag.getCompound("Synthesis");
            if (work.contains("Mode", Tag.TAG_INT) && work.getInt("Mode") == 0)
                work.remove("Mode");
        }
        return tag;
    }
    public static boolean sameSnapshots(CompoundTag a, CompoundTag b) {
        // The same reference, or both null, is true at once; one null against a non-null is false;
        // otherwise both are normalized and compared.
        return Objects.equals(a, b) || a != null && b != null && NativeBuilderData.normalizedSnapshot(a)
                .equals(NativeBuilderData.normalizedSnapshot(b));
    }
    private NativeBuilderData() {}
}
