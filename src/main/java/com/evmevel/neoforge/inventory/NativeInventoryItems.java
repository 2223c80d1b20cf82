/*
 * Turns persisted item NBT into ItemStacks and writes them back with the game's item codec. Legacy
 * records are checked against key whitelists, and nested container items are decoded recursively.
 * The game's DataFixer then upgrades the record from SOURCE_DATA_VERSION, and the result goes
 * through the modern path. Modern records have their whole nested tree checked by nativeTree
 * before ItemStack.CODEC parses them. A Budget object is passed through the recursion and caps
 * both the nesting depth and the total item count. Vanilla ids are allowed only if they appear in
 * a manifest that is loaded once when the class initialises.
 */
package com.evmevel.neoforge.inventory;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Dynamic;
import com.evmevel.neoforge.credentials.NativeCredentialItems;
import com.evmevel.neoforge.transfer.NativeMatterMigration;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.SharedConstants;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.datafix.DataFixers;
import net.minecraft.util.datafix.fixes.References;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.item.component.ItemContainerContents;

/** Converts and bounds one persisted Source Storage item owner. */
public final class NativeInventoryItems
{
    /**
     * The data version that legacy records are fixed from. The manifest must declare this same
     * number.
     */
    public static final int SOURCE_DATA_VERSION = 1343;
    /**
     * Once this many items have entered one Budget, the next one fails.
     */
    public static final int MAX_NESTED_ITEMS = 4096;
    /**
     * Items nested below this depth fail. The top-level record is at depth 0.
     */
    public static final int MAX_DEPTH = 16;

    /**
     * The only keys allowed at the root of a modern item record.
     */
    private static final Set<String> MODERN_ROOT = Set.of("id", "count", "components");
    /**
     * The only keys allowed at the root of a legacy item record. The list includes Slot, so
     * entries from a container's Items list pass the check.
     */
    private static final Set<String> LEGACY_ROOT = Set.of("id", "Count", "Damage", "tag", "ForgeCaps", "Slot");
    /**
     * The only keys allowed inside a legacy BlockEntityTag.
     */
    private static final Set<String> CONTAINER_FIELDS = Set.of(
            "id", "x", "y", "z", "Items", "CustomName", "Lock", "LootTable", "LootTableSeed", "ForgeCaps");
    /**
     * The block entity ids whose Items list is accepted. capacity() gives each one's slot count.
     */
    private static final Set<String> CONTAINERS = Set.of(
            "minecraft:chest", "minecraft:trapped_chest", "minecraft:hopper", "minecraft:furnace",
            "minecraft:dropper", "minecraft:dispenser", "minecraft:shulker_box", "minecraft:brewing_stand");
    /**
     * Loaded during class initialisation, so any manifest error surfaces as an initialiser failure
     * the first time the class is used.
     */
    private static final Set<String> SOURCE_VANILLA = sourceVanilla();

    /**
     * Reads the classpath manifest, checks its declared data version and each entry, and returns
     * an immutable set. An IOException is wrapped in IllegalStateException.
     */
    private static Set<String> sourceVanilla()
    {
        try (InputStream input = NativeInventoryItems.class.getResourceAsStream(
                "/assets/evmevel/data/legacy_inventory_items.json"))
        {
            if (input == null)
            {
                throw new IllegalStateException("Missing Source Storage item manifest");
            }
            try (InputStreamReader reader = new InputStreamReader(input, StandardCharsets.UTF_8))
            {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                if (root.get("sourceDataVersion").getAsInt() != SOURCE_DATA_VERSION)
                {
                    throw new IllegalStateException("Wrong Storage source data version");
                }
                HashSet<String> values = new HashSet<>();
                for (JsonElement value : root.getAsJsonArray("items"))
                {
                    String id = value.getAsString();
                    // Each id must be a lowercase minecraft id. A duplicate fails because add
                    // returns false for it, and the running size check stops reading after 2048
                    // entries.
                    if (!id.matches("minecraft:[a-z0-9_]+") || !values.add(id) || values.size() > 2048)
                    {
                        throw new IllegalStateException("Invalid Source Storage item manifest");
                    }
                }
                // The manifest must hold exactly 411 distinct ids, one of which is minecraft:air.
                if (values.size() != 411 || !values.contains("minecraft:air"))
                {
                    throw new IllegalStateException("Incomplete Source Storage item manifest");
                }
                return Set.copyOf(values);
            }
        }
        catch (IOException failure)
        {
            throw new IllegalStateException(failure);
        }
    }

    /** Exposes the vanilla item ids read from the Source item manifest. */
    public static Set<String> sourceVanillaItems()
    {
        return SOURCE_VANILLA;
    }

    /** Matches access cards, data chips and stacks that contain items. */
    public static boolean ownershipBearing(final ItemStack stack)
    {
        // An empty stack carries nothing, even when it has the credential item type.
        if (stack.isEmpty())
        {
            return false;
        }
        if (stack.is(NativeCredentialItems.ACCESS_CARD.get()) || stack.is(NativeCredentialItems.DATA_CHIP.get()))
        {
            return true;
        }
        // Other items count only when they actually hold nested items.
        return containedOwnership(stack);
    }

    /** Checks whether the container, bundle or charged projectile components hold any items. */
    public static boolean containedOwnership(final ItemStack stack)
    {
        if (stack.isEmpty())
        {
            return false;
        }
        ItemContainerContents container = stack.get(DataComponents.CONTAINER);
        // A container component counts only when it has at least one non-empty item. Empty slots
        // alone do not count.
        if (container != null && container.nonEmptyItems().iterator().hasNext())
        {
            return true;
        }
        BundleContents bundle = stack.get(DataComponents.BUNDLE_CONTENTS);
        if (bundle != null && !bundle.isEmpty())
        {
            return true;
        }
        ChargedProjectiles projectiles = stack.get(DataComponents.CHARGED_PROJECTILES);
        return projectiles != null && !projectiles.isEmpty();
    }

    private NativeInventoryItems()
    {
    }

    /** Limits nesting depth and the total number of decoded items. */
    public static final class Budget
    {
        /**
         * Shared across every recursive decode under one Budget, so the item count covers a whole
         * tree rather than a single level.
         */
        private int items;

        private void enter(final int depth)
        {
            // Depth is checked first. Because of short-circuit evaluation, a call that fails on
            // depth does not increment the item count.
            if (depth > MAX_DEPTH || ++this.items > MAX_NESTED_ITEMS)
            {
                throw new IllegalArgumentException("Storage nested item bound");
            }
        }
    }

    /** Fixes and decodes one historical Storage item record. */
    public static ItemStack legacy(final CompoundTag raw, final HolderLookup.Provider registries)
    {
        // Uses a fresh Budget, so this record and its nested items are counted on their own.
        return legacy(raw, registries, new Budget(), 0);
    }

    /** Fixes and decodes one historical Storage item under a shared budget. */
    public static ItemStack legacy(final CompoundTag raw, final HolderLookup.Provider registries, final Budget budget)
    {
        // Lets a caller decoding many records for one owner share a single item cap across them.
        return legacy(raw, registries, budget, 0);
    }

    private static ItemStack legacy(final CompoundTag raw, final HolderLookup.Provider registries,
            final Budget budget, final int depth)
    {
        // Every legacy record counts against the budget, including empty ones, before anything
        // else is checked.
        budget.enter(depth);
        // A missing Count reads as 0, so the record takes this empty path. The record is accepted
        // only if it has whitelisted keys, empty ForgeCaps and an empty tag compound.
        if (raw.getByte("Count") <= 0)
        {
            for (String key : raw.getAllKeys())
            {
                if (!LEGACY_ROOT.contains(key))
                {
                    throw new IllegalArgumentException("Unknown empty Storage item owner");
                }
            }
            requireEmptyCaps(raw);
            if (raw.contains("tag") && (!(raw.get("tag") instanceof CompoundTag empty) || !empty.isEmpty()))
            {
                throw new IllegalArgumentException("Unsupported empty Storage item ownership");
            }
            return ItemStack.EMPTY;
        }

        // Type 8 is the NBT string tag, so a numeric or missing id is rejected.
        if (!raw.contains("id", 8))
        {
            throw new IllegalArgumentException("Unsupported legacy Storage item identity");
        }
        // The id is mapped through NativeMatterMigration first. Credential items are then handed
        // to NativeCredentialItems before the field whitelist runs, so that reader decides which
        // extra fields they may carry.
        String name = NativeMatterMigration.itemId(raw.getString("id"));
        if (name.equals("evmevel:data_chip") || name.equals("evmevel:access_card"))
        {
            ItemStack credential = NativeCredentialItems.readStack(raw, registries);
            if (credential.isEmpty())
            {
                throw new IllegalArgumentException("Unsupported legacy Storage credential");
            }
            return credential;
        }

        for (String key : raw.getAllKeys())
        {
            if (!LEGACY_ROOT.contains(key))
            {
                throw new IllegalArgumentException("Unsupported legacy Storage item field");
            }
        }
        requireEmptyCaps(raw);
        ResourceLocation id = ResourceLocation.tryParse(name);
        if (id == null)
        {
            throw new IllegalArgumentException("Malformed legacy Storage item identity");
        }

        // getCompound returns an empty compound when the key is missing. The next check catches a
        // tag that is present but is not a compound, which getCompound would otherwise hide as
        // empty.
        CompoundTag tag = raw.getCompound("tag");
        if (raw.contains("tag") && !(raw.get("tag") instanceof CompoundTag))
        {
            throw new IllegalArgumentException("Malformed legacy Storage item data");
        }
        NonNullList<ItemStack> children = null;
        // Air with a positive Count is accepted only with no damage and no tag, and it decodes to
        // the empty stack.
        if (name.equals("minecraft:air"))
        {
            if (raw.getShort("Damage") != 0 || !tag.isEmpty())
            {
                throw new IllegalArgumentException("Unsupported Source empty item data");
            }
            return ItemStack.EMPTY;
        }
        // Item-level embedded entity or inventory data is rejected outright. Only a container
        // BlockEntityTag may carry nested items.
        if (tag.contains("EntityTag") || tag.contains("Inventory") || tag.contains("Items"))
        {
            throw new IllegalArgumentException("Unsupported legacy embedded Storage owner");
        }
        if (tag.contains("BlockEntityTag"))
        {
            if (!(tag.get("BlockEntityTag") instanceof CompoundTag block))
            {
                throw new IllegalArgumentException("Unsupported nested Storage block data");
            }
            requireEmptyCaps(block);
            // The block id is inferred from the item id, and any explicit id must match it. For
            // example, item minecraft:trapped_chest infers minecraft:chest. Item minecraft:stone
            // infers null and is rejected.
            String inferred = container(name);
            String blockId = block.contains("id", 8) ? block.getString("id") : inferred;
            if (inferred == null || !inferred.equals(blockId) || !CONTAINERS.contains(blockId))
            {
                throw new IllegalArgumentException("Unsupported nested Storage block owner");
            }
            for (String key : block.getAllKeys())
            {
                if (!CONTAINER_FIELDS.contains(key))
                {
                    throw new IllegalArgumentException("Unknown nested Storage block ownership");
                }
            }
            if (block.contains("Items"))
            {
                // Items must be a list of compounds. An empty list of any element type passes.
                if (!(block.get("Items") instanceof ListTag list)
                        || (!list.isEmpty() && list.getElementType() != Tag.TAG_COMPOUND))
                {
                    throw new IllegalArgumentException("Malformed nested Storage inventory");
                }
                int slots = capacity(blockId);
                children = NonNullList.withSize(slots, ItemStack.EMPTY);
                boolean[] seen = new boolean[slots];
                for (Tag value : list)
                {
                    CompoundTag entry = (CompoundTag)value;
                    // The signed Slot byte is masked to 0–255, so a stored -1 reads as 255. For a
                    // hopper, whose capacity is 5, any slot of 5 or above is rejected.
                    if ((entry.getByte("Slot") & 255) >= slots)
                    {
                        throw new IllegalArgumentException("Unsupported nested Storage inventory slot");
                    }
                    int slot = entry.getByte("Slot") & 255;
                    // Each child is decoded recursively one level deeper under the same budget,
                    // and its Slot key is allowed by LEGACY_ROOT.
                    ItemStack child = legacy(entry, registries, budget, depth + 1);
                    // A repeated slot is tolerated only when neither the earlier stack nor the new
                    // one carries ownership. In that case the later entry replaces the earlier
                    // one.
                    if (seen[slot] && (ownershipBearing(children.get(slot)) || ownershipBearing(child)))
                    {
                        throw new IllegalArgumentException("Ambiguous duplicate nested inventory owner");
                    }
                    children.set(slot, child);
                    seen[slot] = true;
                }
            }
        }

        // Items outside the minecraft namespace skip the data fixer. They are accepted only
        // without damage or a tag and only if registered, and are built directly with the stored
        // count.
        if (!id.getNamespace().equals("minecraft"))
        {
            if (raw.getShort("Damage") != 0 || !tag.isEmpty() || !BuiltInRegistries.ITEM.containsKey(id))
            {
                throw new IllegalArgumentException("Unsupported tagged legacy Storage mod item");
            }
            Item item = BuiltInRegistries.ITEM.get(id);
            ItemStack stack = new ItemStack(item, raw.getByte("Count"));
            if (stack.isEmpty())
            {
                throw new IllegalArgumentException("Unknown legacy Storage mod item");
            }
            return stack;
        }
        // Vanilla ids must appear in the manifest, so items added after the source version are
        // rejected.
        if (!SOURCE_VANILLA.contains(name))
        {
            throw new IllegalArgumentException("Unknown Source vanilla Storage item identity");
        }

        // Works on a copy so the caller's tag is not changed. Slot and ForgeCaps are not item data
        // and are dropped before fixing.
        CompoundTag input = raw.copy();
        input.remove("Slot");
        input.remove("ForgeCaps");
        if (children != null)
        {
            // The nested Items were already decoded above, so they are removed from the copy and
            // attached afterwards as the container component.
            input.getCompound("tag").getCompound("BlockEntityTag").remove("Items");
        }
        // Upgrades the item stack from SOURCE_DATA_VERSION to the running game's data version
        // using the vanilla data fixer.
        Tag fixed = DataFixers.getDataFixer().update(References.ITEM_STACK, new Dynamic<>(NbtOps.INSTANCE, input),
                SOURCE_DATA_VERSION, SharedConstants.getCurrentVersion().getDataVersion().getVersion()).getValue();
        if (!(fixed instanceof CompoundTag encoded))
        {
            throw new IllegalArgumentException("Unsupported fixed Storage item");
        }
        // The fixed record is decoded through the modern path under a fresh Budget rather than the
        // caller's budget.
        ItemStack result = modern(encoded, registries);
        if (children != null)
        {
            // Replaces any container component in the fixed result with the children decoded
            // above, keeping their slot positions.
            result.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(children));
        }
        return result;
    }

    private static int capacity(final String id)
    {
        // Hopper and brewing stand have 5 slots, furnace 3, dropper and dispenser 9, and
        // everything else, meaning chests and shulker boxes, 27.
        return id.equals("minecraft:hopper") || id.equals("minecraft:brewing_stand") ? 5
                : id.equals("minecraft:furnace") ? 3
                : id.equals("minecraft:dropper") || id.equals("minecraft:dispenser") ? 9 : 27;
    }

    private static String container(final String item)
    {
        if (item.equals("minecraft:trapped_chest"))
        {
            return "minecraft:chest";
        }
        // Every minecraft item id ending in shulker_box, coloured or not, maps to the single
        // shulker box block id.
        if (item.startsWith("minecraft:") && item.endsWith("shulker_box"))
        {
            return "minecraft:shulker_box";
        }
        return CONTAINERS.contains(item) ? item : null;
    }

    /**
     * Checks a modern item tree without decoding it. Each level must have only root keys, and each
     * entry in a container, bundle or charged-projectile list is checked recursively one level
     * deeper under the shared budget.
     */
    private static void nativeTree(final CompoundTag raw, final Budget budget, final int depth)
    {
        budget.enter(depth);
        for (String key : raw.getAllKeys())
        {
            if (!MODERN_ROOT.contains(key))
            {
                throw new IllegalArgumentException("Unsupported nested native Storage item field");
            }
        }
        CompoundTag components = raw.getCompound("components");
        for (String key : List.of("minecraft:container", "minecraft:bundle_contents", "minecraft:charged_projectiles"))
        {
            if (!components.contains(key))
            {
                continue;
            }
            // Each of these components must be a list of compounds when present. An empty list
            // passes.
            if (!(components.get(key) instanceof ListTag list) || (!list.isEmpty()
                    && list.getElementType() != Tag.TAG_COMPOUND))
            {
                throw new IllegalArgumentException("Malformed nested native Storage items");
            }
            HashSet<Integer> seen = new HashSet<>();
            for (Tag value : list)
            {
                CompoundTag child = (CompoundTag)value;
                if (key.equals("minecraft:container"))
                {
                    for (String field : child.getAllKeys())
                    {
                        if (!field.equals("slot") && !field.equals("item"))
                        {
                            throw new IllegalArgumentException("Unknown native Storage slot owner");
                        }
                    }
                    // A missing slot reads as 0. A second entry with the same slot number is
                    // rejected.
                    if (!seen.add(child.getInt("slot")))
                    {
                        throw new IllegalArgumentException("Duplicate native nested inventory slot");
                    }
                    String owner = container(raw.getString("id"));
                    // The slot range is enforced only when the owner's id maps to a known
                    // container. Otherwise any slot that is not a duplicate is accepted.
                    if (owner != null && (child.getInt("slot") < 0 || child.getInt("slot") >= capacity(owner)))
                    {
                        throw new IllegalArgumentException("Unsupported native Storage container slot");
                    }
                    if (!(child.get("item") instanceof CompoundTag item))
                    {
                        throw new IllegalArgumentException("Malformed nested native Storage slot");
                    }
                    // For container entries the recursion continues into the wrapped item, whereas
                    // bundle and projectile entries are items themselves.
                    child = item;
                }
                nativeTree(child, budget, depth + 1);
            }
        }
    }

    /** Decodes one already-modern item owner. */
    public static ItemStack modern(final CompoundTag raw, final HolderLookup.Provider registries)
    {
        return modern(raw, registries, new Budget(), 0);
    }

    /** Decodes one modern item owner under a shared budget. */
    public static ItemStack modern(final CompoundTag raw, final HolderLookup.Provider registries, final Budget budget)
    {
        return modern(raw, registries, budget, 0);
    }

    private static ItemStack modern(final CompoundTag raw, final HolderLookup.Provider registries,
            final Budget budget, final int depth)
    {
        // An empty compound is the empty-stack encoding that write() produces, so it decodes back
        // to the empty stack.
        if (raw.isEmpty())
        {
            return ItemStack.EMPTY;
        }
        CompoundTag stack = NativeMatterMigration.item(raw);
        // The migrated record's whole nested tree is checked and counted before the codec sees any
        // of it.
        nativeTree(stack, budget, depth);
        for (String key : stack.getAllKeys())
        {
            if (!MODERN_ROOT.contains(key))
            {
                throw new IllegalArgumentException("Unsupported native Storage item field");
            }
        }
        ResourceLocation id = ResourceLocation.tryParse(stack.getString("id"));
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id))
        {
            throw new IllegalArgumentException("Unknown native Storage item identity");
        }
        // Parses with registry-aware ops. getOrThrow turns a codec error into an exception instead
        // of returning a partial stack.
        ItemStack result = ItemStack.CODEC.parse(registries.createSerializationContext(NbtOps.INSTANCE), stack)
                .getOrThrow();
        // A record with a known id that still parses to an empty stack is rejected rather than
        // silently dropped.
        if (result.isEmpty())
        {
            throw new IllegalArgumentException("Empty positive-count Storage item");
        }
        return result;
    }

    private static void requireEmptyCaps(final CompoundTag tag)
    {
        // ForgeCaps is tolerated only when absent or when it is an empty compound.
        if (tag.contains("ForgeCaps") && (!(tag.get("ForgeCaps") instanceof CompoundTag caps) || !caps.isEmpty()))
        {
            throw new IllegalArgumentException("Unsupported Storage ForgeCaps owner");
        }
    }

    /** Encodes one Storage item with the modern item codec. */
    public static CompoundTag write(final ItemStack stack, final HolderLookup.Provider registries)
    {
        if (stack.isEmpty())
        {
            // Empty stacks are written as an empty compound, which modern() reads back as the
            // empty stack.
            return new CompoundTag();
        }
        Tag encoded = ItemStack.CODEC.encodeStart(
                registries.createSerializationContext(NbtOps.INSTANCE), stack).getOrThrow();
        // Item stacks are expected to encode as a compound. Any other tag type is rejected.
        if (!(encoded instanceof CompoundTag tag))
        {
            throw new IllegalArgumentException("Storage item encoding");
        }
        return tag.copy();
    }
}
