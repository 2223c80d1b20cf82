/*
 * Works out the Survival material bill for a prepared construction job and checks supplied stacks
 * against it. prepare walks the source cells together with their staged block entities, refuses
 * any cell it cannot cost, and merges each block's item and everything the block stores into a
 * list of Need entries through add. write and read move that list to and from NBT, and read checks
 * the schema again. same compares two lists entry by entry in order. satisfies and
 * programmableFeedstock decide whether a supplied stack can pay, using withoutOwnership and the
 * recursive retained scan of stored data.
 */
package com.evmevel.neoforge.copier;

import com.evmevel.neoforge.builders.NativeBuilderEntity;
import com.evmevel.neoforge.builders.NativeBuilderPartBlock;
import com.evmevel.neoforge.credentials.NativeCredentialReaderEntity;
import com.evmevel.neoforge.inventory.NativeInventoryItems;
import com.evmevel.neoforge.navigation.NativeNavigationTableEntity;
import com.evmevel.neoforge.navigation.observer.NativeObserverPartBlock;
import com.evmevel.neoforge.ports.NativeResourcePortEntity;
import com.evmevel.neoforge.rack.NativeRackEntity;
import com.evmevel.neoforge.reservoir.NativeBufferEntity;
import com.evmevel.neoforge.screen.NativeScreenEntity;
import com.evmevel.neoforge.seating.NativeCarriedSeat;
import com.evmevel.neoforge.seating.NativeSeatBlock;
import com.evmevel.neoforge.transfer.NativeConstructorFrame;
import com.evmevel.neoforge.transfer.NativeRawCell;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SnowLayerBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.block.state.properties.SlabType;

/** Bounded Survival material aggregation for a prepared construction job. */
public final class NativeCopyMaterials {
    /**
     * Keys that retained treats as stored contents when their value is anything other than an
     * empty list or an empty compound.
     */
    private static final Set<String> OWNED_LISTS = Set.of("Items", "PortItems", "Inventory", "inventory",
            "Passengers", "ArmPayload", "NativeGearPayload", "InsertedToken", "NavigationChip",
            "NavigationModule");
    /**
     * Keys that retained treats as stored resources when they hold a positive numeric value;
     * non-numeric values under these keys are still scanned recursively.
     */
    private static final Set<String> OWNED_AMOUNTS = Set.of("Energy", "PortEnergy", "energy",
            "energyStored", "electricityStored", "Amount", "amount", "BurnTime", "Fuel");

    /** One item prototype and the count required of it. */
    public static final class Need {
        /**
         * Prototype kept at count one; the real quantity lives in count, so it may exceed a stack
         * size, and item() hands out copies so callers cannot alter the prototype.
         */
        private final ItemStack item;
        /**
         * When true, satisfies demands identical components; otherwise it applies the looser
         * namespace rules.
         */
        public final boolean exact;
        public final long count;
        private Need(ItemStack item, long count, boolean exact) {
            this.item = item.copyWithCount(1);
            this.count = count;
            this.exact = exact;
        }
        public ItemStack item() {return item.copy();}
        public String description() {return item.getHoverName().getString() + " x " + count;}
    }

    /** Validates the prepared cells and collects their material needs; throws a refusal otherwise. */
    public static List<Need> prepare(ServerLevel level, List<NativeRawCell> source,
            List<BlockEntity> staged, boolean creative) {
        // The two lists are paired by index, and the 32768-cell bound is checked before the
        // Creative shortcut, so oversized jobs are refused in every mode.
        if (source.size() != staged.size() || source.size() > 32768)
            throw new IllegalArgumentException("Construction cost cell count");
        if (creative) return List.of();
        ArrayList<Need> needs = new ArrayList<>();
        // The validators return the positions whose observer and builder part blocks are charged
        // as a frame; part cells outside these sets cost nothing.
        Set<BlockPos> protectedMatter = NativeCopyObservers.validate(source);
        Set<BlockPos> mechanicalMatter = NativeCopyBuilders.validate(source, false);
        for (int index = 0; index < source.size(); index++) {
            NativeRawCell cell = source.get(index);
            BlockState state = cell.state;
            BlockEntity tile = staged.get(index);
            CompoundTag tags = cell.tile();
            // Contents that are still only a loot table reference cannot be costed.
            if (tags != null && tags.contains("LootTable")) throw new IllegalArgumentException(
                    "Open loot containers before Survival copying");
            if (state.getBlock() instanceof NativeObserverPartBlock) {
                if (protectedMatter.contains(cell.pos)) addFrame(needs, tags);
                continue;
            }
            if (state.getBlock() instanceof NativeBuilderPartBlock) {
                if (mechanicalMatter.contains(cell.pos)) addFrame(needs, tags);
                continue;
            }
            // Cells that pass both seat checks cost nothing.
            if (NativeCarriedSeat.supports(state) && NativeSeatBlock.proxy(state)) continue;
            Item material = state.getBlock().asItem();
            if (material == Items.AIR) throw new IllegalArgumentException(
                    "Block has no obtainable material item");
            // Multi-cell blocks are charged once: a door or double plant upper half and a bed head
            // cost 0, a double slab costs 2, and snow costs one item per layer, so a three-layer
            // snow cell needs 3 snow items.
            int quantity = 1;
            if ((state.getBlock() instanceof DoorBlock || state.getBlock() instanceof DoublePlantBlock)
                    && state.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER)
                quantity = 0;
            if (state.getBlock() instanceof BedBlock && state.getValue(BlockStateProperties.BED_PART)
                    == BedPart.HEAD) quantity = 0;
            if (state.getBlock() instanceof SlabBlock
                    && state.getValue(BlockStateProperties.SLAB_TYPE) == SlabType.DOUBLE) quantity = 2;
            if (state.getBlock() instanceof SnowLayerBlock)
                quantity = state.getValue(SnowLayerBlock.LAYERS);
            // A block counts as a resource carrier when it is a buffer holding a positive amount,
            // or a resource port whose saved data retained flags as owning something.
            boolean resourceCarrier = tile instanceof NativeBufferEntity buffer && buffer.amount() > 0
                    || tile instanceof NativeResourcePortEntity && retained(tags, 0, new int[]{0});
            ItemStack stack = new ItemStack(material, quantity);
            if (resourceCarrier) {
                // The block entity data, minus its position keys, goes onto the item so the exact
                // need matches only a stack carrying the same contents; one carrier block can only
                // map to one such item.
                CompoundTag retained = tags.copy();
                for (String coordinate : List.of("x", "y", "z")) retained.remove(coordinate);
                stack.set(DataComponents.BLOCK_ENTITY_DATA, CustomData.of(retained));
                if (quantity != 1) throw new IllegalArgumentException("Resource carrier material quantity");
                add(needs, stack, 1, true);
                continue;
            }
            // Non-empty capability or attachment data has no way to be costed here, so the copy is
            // refused.
            if (tags != null) for (String exactData : List.of("ForgeCaps", "neoforge:attachments"))
                if (tags.contains(exactData) && (!(tags.get(exactData) instanceof CompoundTag data)
                        || !data.isEmpty())) throw new IllegalArgumentException(
                        "Unknown stored ownership needs an exact material adapter");
            // Screen and builder blocks need an exact match; every other block item is an inexact
            // need.
            add(needs, stack, quantity, tile instanceof NativeScreenEntity
                    || tile instanceof NativeBuilderEntity);
            // Every stored item below becomes an exact need; add silently drops empty stacks.
            if (tile instanceof NativeScreenEntity screen) {
                ItemStack chip = screen.storedChip(); add(needs, chip, chip.getCount(), true);
            }
            if (tile instanceof NativeNavigationTableEntity table) {
                ItemStack chip = table.storedChip(); add(needs, chip, chip.getCount(), true);
                ItemStack module = table.storedModule(); add(needs, module, module.getCount(), true);
            }
            if (tile instanceof NativeRackEntity rack) for (ItemStack module : rack.ownedModuleDrops())
                add(needs, module, module.getCount(), true);
            if (tile instanceof Container container) {
                // Caps how many slots the scan visits for one container.
                if (container.getContainerSize() > 8192) throw new IllegalArgumentException(
                        "Construction inventory slot bound");
                for (int slot = 0; slot < container.getContainerSize(); slot++) {
                    ItemStack stored = container.getItem(slot); add(needs, stored, stored.getCount(), true);
                }
            }
            if (tile instanceof NativeCredentialReaderEntity reader) {
                // A reader that is also a Container already had its slot counted by the loop
                // above, so its key is added only when it is not one.
                ItemStack key = reader.getItem(0); if (!(tile instanceof Container))
                    add(needs, key, key.getCount(), true);
            }
        }
        // The key !exact is false for exact needs, so they sort first; List.sort is stable, so
        // each group keeps the order in which cells were scanned.
        needs.sort(Comparator.comparing(need -> !need.exact));
        return List.copyOf(needs);
    }

    /**
     * Writes each need as an Item, Count and Exact entry, with the item saved at its prototype
     * count of one.
     */
    public static ListTag write(List<Need> needs, HolderLookup.Provider registries) {
        ListTag list = new ListTag(); for (Need need : needs) {
            CompoundTag tag = new CompoundTag();
            tag.put("Item", need.item.save(registries)); tag.putLong("Count", need.count);
            tag.putBoolean("Exact", need.exact); list.add(tag);
        }
        return list;
    }

    public static List<Need> read(ListTag list, HolderLookup.Provider registries) {
        // An empty list has no element type, so the type test applies only to non-empty lists.
        if (list.size() > 32768 || !list.isEmpty()
                && list.getElementType() != Tag.TAG_COMPOUND)
            throw new IllegalArgumentException("Construction cost list bound");
        ArrayList<Need> result = new ArrayList<>();
        NativeInventoryItems.Budget proofs = new NativeInventoryItems.Budget();
        for (Tag raw : list) {
            CompoundTag tag = (CompoundTag) raw;
            // Requires exactly the three keys that write produces, a count from 1 to
            // Integer.MAX_VALUE, and an Exact byte of 0 or 1.
            if (!tag.getAllKeys().equals(Set.of("Item", "Count", "Exact"))
                    || !tag.contains("Item", Tag.TAG_COMPOUND) || !tag.contains("Count", Tag.TAG_LONG)
                    || tag.getLong("Count") < 1 || tag.getLong("Count") > Integer.MAX_VALUE
                    || !tag.contains("Exact", Tag.TAG_BYTE) || tag.getByte("Exact") < 0
                    || tag.getByte("Exact") > 1)
                throw new IllegalArgumentException("Construction cost schema");
            // One Budget instance is shared across every entry of the list.
            ItemStack prototype = NativeInventoryItems.modern(tag.getCompound("Item"),
                    registries, proofs);
            // Matches the count-one prototype that write saves.
            if (prototype.getCount() != 1) throw new IllegalArgumentException(
                    "Construction cost prototype count");
            result.add(new Need(prototype, tag.getLong("Count"), tag.getBoolean("Exact")));
        }
        return List.copyOf(result);
    }

    /**
     * Order-sensitive: two lists holding the same needs in a different order compare as different.
     */
    public static boolean same(List<Need> first, List<Need> second) {
        if (first.size() != second.size()) return false;
        for (int index = 0; index < first.size(); index++) {
            Need a = first.get(index), b = second.get(index);
            if (a.exact != b.exact || a.count != b.count
                    || !ItemStack.isSameItemSameComponents(a.item, b.item)) return false;
        }
        return true;
    }

    /**
     * Merges into an existing need only when both exactness and item components match, so an exact
     * and an inexact need for the same item stay separate; adding 3 to an existing count of 5
     * yields one need of 8.
     */
    private static void add(List<Need> needs, ItemStack item, long count, boolean exact) {
        if (count < 0 || count > Integer.MAX_VALUE)
            throw new IllegalArgumentException("Construction material quantity");
        // Empty stacks and zero counts, such as a door's upper half, are skipped after the range
        // check.
        if (item.isEmpty() || count == 0) return;
        for (int index = 0; index < needs.size(); index++) {
            Need need = needs.get(index);
            if (need.exact == exact && ItemStack.isSameItemSameComponents(need.item, item)) {
                long total = Math.addExact(need.count, count); if (total > Integer.MAX_VALUE)
                    throw new IllegalArgumentException("Construction material quantity");
                // Need is immutable, so the merged total replaces the entry in place.
                needs.set(index, new Need(item, total, exact)); return;
            }
        }
        // Bounds the number of distinct entries, which also bounds the linear merge scan above.
        if (needs.size() >= 32768)
            throw new IllegalArgumentException("Distinct construction material bound");
        needs.add(new Need(item, count, exact));
    }

    /** Exact needs require identical components. Other needs accept any owner-free stack of the item
     *  in the minecraft and evmevel namespaces, and identical owner-free components elsewhere. */
    public static boolean satisfies(Need need, ItemStack supplied) {
        // The item type must match before any component rules apply.
        if (supplied.isEmpty() || !supplied.is(need.item.getItem())) return false;
        if (need.exact) return ItemStack.isSameItemSameComponents(need.item, supplied);
        String namespace = BuiltInRegistries.ITEM.getKey(supplied.getItem()).getNamespace();
        // For these namespaces, any stack whose components store nothing is accepted, regardless
        // of other component differences.
        if (namespace.equals("minecraft") || namespace.equals("evmevel")) return withoutOwnership(supplied);
        return !NativeInventoryItems.containedOwnership(supplied)
                && ItemStack.isSameItemSameComponents(need.item, supplied);
    }

    /**
     * A constructor frame item qualifies as feedstock only when it stores no contents.
     */
    public static boolean programmableFeedstock(ItemStack supplied) {
        return supplied.is(NativeConstructorFrame.block().asItem()) && withoutOwnership(supplied);
    }

    private static boolean withoutOwnership(ItemStack stack) {
        // A stack with no component changes from its item's defaults carries nothing to store.
        if (stack.getComponentsPatch().isEmpty()) return true;
        if (NativeInventoryItems.containedOwnership(stack)) return false;
        // Both data tags are only read here, never modified.
        CompoundTag block = stack.getOrDefault(DataComponents
                .BLOCK_ENTITY_DATA, CustomData.EMPTY).getUnsafe();
        CompoundTag custom = stack.getOrDefault(DataComponents
                .CUSTOM_DATA, CustomData.EMPTY).getUnsafe();
        return !retained(block, 0, new int[]{0}) && !retained(custom, 0, new int[]{0});
    }

    /**
     * A charged part cell costs one inexact constructor frame, but only when the frame's saved
     * Tile stores nothing and has empty NeoForgeData.
     */
    private static void addFrame(List<Need> needs, CompoundTag state) {
        CompoundTag tile = state.getCompound("ConstructorFrame").getCompound("Tile");
        if (!retained(tile, 0, new int[]{0}) && tile.getCompound("NeoForgeData").isEmpty())
            add(needs, new ItemStack(NativeConstructorFrame.block()), 1, false);
        else throw new IllegalArgumentException("Empty programmable frame inventories and capabilities before Survival copying.");
    }

    /**
     * Depth-first scan that returns true as soon as any nested tag stores something; for example,
     * {Energy:5} is true, {Energy:0} and {Items:[]} are false. Passing depth 32 or visiting more
     * than 32768 tags also returns true, so oversized data is refused; seen is a one-element array
     * so the visit count is shared across the whole recursion.
     */
    private static boolean retained(Tag tag, int depth, int[] seen) {
        if (tag == null) return false;
        if (depth > 32 || ++seen[0] > 32768) return true;
        if (tag instanceof CompoundTag compound) for (String key : compound.getAllKeys()) {
            Tag value = compound.get(key);
            // Capability or attachment data counts as stored unless it is an empty compound.
            if ((key.equals("ForgeCaps") || key.equals("neoforge:attachments"))
                    && !(value instanceof CompoundTag data && data.isEmpty())) return true;
            if (OWNED_LISTS.contains(key) && value != null && (!(value instanceof ListTag list) || !list.isEmpty())
                    && (!(value instanceof CompoundTag owned) || !owned.isEmpty())) return true;
            if (OWNED_AMOUNTS.contains(key) && value instanceof NumericTag amount
                    && amount.getAsDouble() > 0) return true;
            // Every value is scanned recursively, so owned keys nested at any depth are found.
            if (retained(value, depth + 1, seen)) return true;
        } else if (tag instanceof ListTag list) for (Tag child : list)
            if (retained(child, depth + 1, seen)) return true;
        return false;
    }

    /**
     * Only static members; no instances.
     */
    private NativeCopyMaterials() {}
}
