/*
 * Turns a block item into a versioned NBT recipe that is stored on a data chip, and turns such a
 * recipe back into an item stack. eligible gates both directions: write calls it before encode
 * stores Version, Stack and State under CatalogBlock, and decode calls it again after rebuilding a
 * stack. read checks the chip's catalog envelope and then hands CatalogBlock to decode, which
 * takes either a modern stack that must re-serialize identically or a legacy stack that legacy
 * rebuilds from an old damage value and block-state palette. Each size check uses the shared
 * MAX_BYTES limit.
 */
package com.evmevel.neoforge.builders;

import com.mojang.serialization.Dynamic;
import com.evmevel.credentials.CatalogChipPolicy;
import com.evmevel.neoforge.ProgrammableBlock;
import com.evmevel.neoforge.compat.NativeOptionalBuildingMaterials;
import com.evmevel.neoforge.credentials.NativeChipTypes;
import com.evmevel.neoforge.credentials.NativeCredentialItems;
import com.evmevel.neoforge.inventory.NativeInventoryItems;
import com.evmevel.neoforge.light.NativeLightBlock;
import com.evmevel.neoforge.navigation.observer.NativeObserverAliases;
import com.evmevel.neoforge.navigation.observer.NativeObserverCoreBlock;
import com.evmevel.neoforge.propulsion.NativePropulsionBlock;
import com.evmevel.neoforge.ramp.NativeRampBlock;
import com.evmevel.neoforge.screen.NativeScreenBlock;
import com.evmevel.neoforge.shape.NativeProgrammableSlab;
import com.evmevel.neoforge.transfer.NativeMatterMigration;
import com.evmevel.neoforge.transfer.NativeRawCell;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.datafix.DataFixers;
import net.minecraft.util.datafix.fixes.BlockStateData;
import net.minecraft.util.datafix.fixes.References;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.CactusBlock;
import net.minecraft.world.level.block.CarvedPumpkinBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.HugeMushroomBlock;
import net.minecraft.world.level.block.PumpkinBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SugarCaneBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.VineBlock;
import net.minecraft.world.level.block.piston.MovingPistonBlock;
import net.minecraft.world.level.block.piston.PistonHeadBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;

public final class NativeBlockRecipeData {
    /**
     * Only design id accepted in the catalog's synthesis_tower list; read rejects any chip whose
     * list is not exactly this one entry.
     */
    public static final String ID = "digitized_block";
    /**
     * Schema version written by encode and write, and required exactly by read and decode.
     */
    public static final int VERSION = 1;
    /**
     * Size limit of 16384 bytes, applied to the serialized single stack, to block-entity
     * appearance tags and to the whole encoded recipe.
     */
    public static final int MAX_BYTES = 16 * 1024;
    /**
     * Block-entity keys allowed on a digitized evmevel block; appearance rejects any other key.
     */
    private static final Set<String> APPEARANCE = Set.of(
            "housingTexture", "HousingTexture", "HousingTextureVersion", "SideTexture", "MainTextureLayout", "SlabTileSides",
            "FaceTexturesEnabled", "FaceTextures", "SurfaceTextureLayout", "SurfaceTileSides", "SelectedScreen",
            "PrimarySurfaceTexture", "SecondarySurfaceTexture", "MainTexture", "TextureVersion", "PropulsionShape",
            "PropulsionSideTexture", "ParticleLevel", "ParticleStream", "SignalBrightness", "ParticleThreshold",
            "RedstoneInverted", "PropulsionJoin", "RedstoneChannel", "RedstoneChannels", "ManualOn");
    /**
     * Keys from APPEARANCE that must be int arrays rather than single int or byte values.
     */
    private static final Set<String> ARRAYS = Set.of("FaceTextures", "RedstoneChannels");

    /**
     * Builds a lookup from the built-in registries alone, for callers that pass no registries of
     * their own.
     */
    private static HolderLookup.Provider registries() { return RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY); }

    /**
     * Throws for a non-block item; without a BLOCK_STATE component the result is the block's
     * default state, otherwise the stored properties are applied over that default.
     */
    public static BlockState state(ItemStack stack) {
        if (!(stack.getItem() instanceof BlockItem blockItem)) throw new IllegalArgumentException("A block item is required");
        BlockItemStateProperties properties = stack.get(DataComponents.BLOCK_STATE);
        return properties == null ? blockItem.getBlock().defaultBlockState() : properties.apply(blockItem.getBlock().defaultBlockState());
    }

    /**
     * A stack qualifies only with a count from 1 to its max stack size, a registered non-air
     * block, rules that depend on the block's namespace, a whitelist of component changes, and a
     * single-item serialized size within MAX_BYTES.
     */
    public static boolean eligible(ItemStack stack) {
        if (stack.isEmpty() || !(stack.getItem() instanceof BlockItem blockItem) || stack.getCount() < 1
                || stack.getCount() > stack.getMaxStackSize()) return false;
        try {
            Block block = blockItem.getBlock();
            ResourceLocation blockId = BuiltInRegistries.BLOCK.getKey(block);
            if (block == Blocks.AIR || blockId == null || !BuiltInRegistries.BLOCK.containsKey(blockId)) return false;
            BlockState state = state(stack);
            // Blocks in the evmevel namespace must be one of the listed native block classes.
            if (blockId.getNamespace().equals("evmevel")) {
                String path = blockId.getPath();
                // Because && binds tighter than ||, the path ending in screen or console is
                // required only of NativeScreenBlock; the other classes pass on class alone.
                boolean native_ = block instanceof ProgrammableBlock || block instanceof NativeProgrammableSlab
                        || block instanceof NativeBuilderCoreBlock || block instanceof NativeObserverCoreBlock
                        || block instanceof NativePropulsionBlock || block instanceof NativeLightBlock || block instanceof NativeRampBlock
                        || block instanceof NativeScreenBlock && (path.endsWith("screen") || path.endsWith("console"));
                if (!native_) return false;
            } else if (blockId.getNamespace().equals(ResourceLocation.DEFAULT_NAMESPACE)) {
                // Vanilla blocks with several parts, plants, pumpkins, melons, piston parts, logs,
                // leaves and anything not rendered as a plain model are refused outright.
                if (block instanceof DoorBlock || block instanceof BedBlock || block instanceof BushBlock
                        || block instanceof CactusBlock || block instanceof SugarCaneBlock
                        || block instanceof VineBlock || block instanceof HugeMushroomBlock || block instanceof PumpkinBlock
                        || block instanceof CarvedPumpkinBlock || block == Blocks.MELON || block instanceof PistonHeadBlock
                        || block instanceof MovingPistonBlock || state.is(BlockTags.LOGS) || state.is(BlockTags.LEAVES)
                        || state.getRenderShape() != RenderShape.MODEL) return false;
                // Slabs and trapdoors are partial by design; every other vanilla block must be a full cube.
                if (!(block instanceof SlabBlock) && !(block instanceof TrapDoorBlock)) {
                    // Shape is taken with no neighbours at the origin; an empty shape means there
                    // is nothing solid to reproduce.
                    var shape = state.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
                    if (shape.isEmpty()) return false;
                    var bounds = shape.bounds();
                    // Bounds must be exactly the unit cube, so a block whose shape tops out at
                    // 1/16, like a carpet, fails on maxY.
                    if (bounds.minX != 0 || bounds.minY != 0 || bounds.minZ != 0
                            || bounds.maxX != 1 || bounds.maxY != 1 || bounds.maxZ != 1) return false;
                }
            } else if (!NativeOptionalBuildingMaterials.canDigitize(state, blockItem, stack)) return false;

            // Only changes against the item's default components are inspected, and each kind not
            // named below makes the stack ineligible.
            for (var entry : stack.getComponentsPatch().entrySet()) {
                DataComponentType<?> key = entry.getKey();
                // An empty value marks a component removed from the default, which is refused.
                if (entry.getValue().isEmpty()) return false;
                if (key == DataComponents.BLOCK_STATE) {
                    BlockItemStateProperties p = stack.get(DataComponents.BLOCK_STATE);
                    for (var property : p.properties().entrySet()) {
                        var definition = block.getStateDefinition().getProperty(property.getKey());
                        // Every stored property must exist on this block and parse to a valid
                        // value, and a formed property may only be false.
                        if (definition == null || definition.getValue(property.getValue()).isEmpty()
                                || property.getKey().equals("formed") && !property.getValue().equals("false")) return false;
                    }
                } else if (key == DataComponents.CUSTOM_NAME) {
                    Component text = stack.get(DataComponents.CUSTOM_NAME);
                    // The custom name must be at most 256 characters and equal a plain literal of
                    // its own text, so any styling or translated part is refused.
                    if (text.getString().length() > 256 || !text.equals(Component.literal(text.getString()))) return false;
                } else if (key == DataComponents.BLOCK_ENTITY_DATA) {
                    // Block-entity data is allowed only on evmevel blocks, and there its id key
                    // may appear.
                    if (!blockId.getNamespace().equals("evmevel")
                            || !appearance(stack.get(DataComponents.BLOCK_ENTITY_DATA).getUnsafe(), true)) return false;
                } else if (key == DataComponents.CUSTOM_DATA) {
                    CompoundTag tag = stack.get(DataComponents.CUSTOM_DATA).getUnsafe();
                    // Custom data must hold exactly one compound, BlockEntityTag, whose appearance
                    // keys are checked without an id allowance.
                    if (!blockId.getNamespace().equals("evmevel")
                            || !tag.getAllKeys().equals(Set.of("BlockEntityTag"))
                            || !tag.contains("BlockEntityTag", Tag.TAG_COMPOUND)
                            || !appearance(tag.getCompound("BlockEntityTag"), false)) return false;
                } else return false;
            }
            // Size is measured on a one-item copy so the count does not affect the limit.
            CompoundTag raw = NativeInventoryItems.write(stack.copyWithCount(1), registries());
            return raw.sizeInBytes() <= MAX_BYTES;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Only whitelisted appearance keys with int or byte values, or bounded int arrays, are
     * accepted. With stripId the block entity "id" may also appear, but only as a string in the
     * evmevel namespace.
     */
    private static boolean appearance(CompoundTag tag, boolean stripId) {
        // The whole tag is size-checked first, so an oversized tag is refused before its keys are
        // read.
        if (tag.sizeInBytes() > MAX_BYTES) return false;
        for (String key : tag.getAllKeys()) {
            if (stripId && key.equals("id")) {
                // The id must be a string starting with "evmevel:"; the continue skips the
                // whitelist checks that follow.
                if (!tag.contains(key, Tag.TAG_STRING) || !tag.getString(key).startsWith("evmevel:")) return false;
                continue;
            }
            if (!APPEARANCE.contains(key)) return false;
            if (ARRAYS.contains(key)) {
                // FaceTextures may hold at most 6 ints and RedstoneChannels at most 64.
                if (!tag.contains(key, Tag.TAG_INT_ARRAY) || tag.getIntArray(key).length > (key.equals("FaceTextures") ? 6 : 64)) return false;
            } else if (!tag.contains(key, Tag.TAG_INT) && !tag.contains(key, Tag.TAG_BYTE)) return false;
        }
        return true;
    }

    /**
     * Uses the built-in registries from registries().
     */
    public static ItemStack read(ItemStack chip) { return read(chip, registries()); }

    /**
     * Returns EMPTY rather than throwing for every rejected chip, so callers test isEmpty.
     */
    public static ItemStack read(ItemStack chip, HolderLookup.Provider registries) {
        if (!NativeCredentialItems.accepts(chip, true)) return ItemStack.EMPTY;
        CompoundTag data = NativeChipTypes.data(chip);
        // The chip must be of catalog type with a CatalogBlock compound and a CatalogName of at
        // most 40 characters, the same length write truncates names to.
        if (!data.getString("ChipType").equals("catalog")
                || !data.contains("CatalogBlock", Tag.TAG_COMPOUND) || !data.contains("CatalogName", Tag.TAG_STRING)
                || data.getString("CatalogName").length() > 40) return ItemStack.EMPTY;
        CompoundTag catalog = data.getCompound("Catalog");
        CompoundTag designs = catalog.getCompound("Designs");
        ListTag ids = designs.getList("synthesis_tower", Tag.TAG_STRING);
        // The catalog must carry Version 1 and list exactly one design, ID; any other design
        // content yields EMPTY.
        if (!catalog.contains("Version", Tag.TAG_INT) || catalog.getInt("Version") != VERSION
                || ids.size() != 1 || !ids.getString(0).equals(ID)) return ItemStack.EMPTY;
        try {
            // decode throws on every schema or eligibility failure, and this catch turns those
            // into EMPTY.
            return decode(data.getCompound("CatalogBlock"), registries);
        } catch (RuntimeException ignored) {
            return ItemStack.EMPTY;
        }
    }

    /**
     * Re-encodes the decoded stack rather than returning the stored tag, so the result is the
     * canonical form; it is null when the chip yields no stack.
     */
    public static CompoundTag publicData(ItemStack chip) {
        ItemStack stack = read(chip);
        return stack.isEmpty() ? null : encode(stack, registries());
    }

    /**
     * Unlike read, failures here surface as IllegalArgumentException to the caller.
     */
    public static ItemStack readPublic(CompoundTag tag) { return decode(tag, registries()); }

    private static ItemStack decode(CompoundTag tag, HolderLookup.Provider registries) {
        // The recipe must have exactly the keys Version, Stack and State with the right types,
        // Version 1, and a size within MAX_BYTES.
        if (!tag.getAllKeys().equals(Set.of("Version", "Stack", "State"))
                || !tag.contains("Version", Tag.TAG_INT) || tag.getInt("Version") != VERSION
                || !tag.contains("Stack", Tag.TAG_COMPOUND) || !tag.contains("State", Tag.TAG_COMPOUND)
                || tag.sizeInBytes() > MAX_BYTES) throw new IllegalArgumentException("Block recipe schema");
        CompoundTag state = tag.getCompound("State");
        CompoundTag rawStack = NativeMatterMigration.item(tag.getCompound("Stack"));
        // A byte Count field marks a stack stored in the old format, which goes to legacy with the
        // old state.
        boolean legacyStack = rawStack.contains("Count", Tag.TAG_BYTE);
        ItemStack stack = legacyStack ? legacy(rawStack, state, registries) : NativeInventoryItems.modern(rawStack, registries);
        // A modern stack must serialize back to exactly the migrated input, so any extra or
        // non-default field fails the round trip.
        if (!legacyStack && !rawStack.equals(NativeInventoryItems.write(stack, registries)))
            throw new IllegalArgumentException("Noncanonical block recipe stack");
        // The rebuilt stack must be a single item and pass the same eligibility test used when
        // writing.
        if (stack.getCount() != 1 || !eligible(stack)) throw new IllegalArgumentException("Unsafe block recipe");
        // For modern recipes the stack's own block state must match the migrated State palette;
        // legacy stacks have their state already derived from that palette.
        if (!legacyStack && !NbtUtils.writeBlockState(state(stack)).equals(NativeMatterMigration.palette(state)))
            throw new IllegalArgumentException("Block recipe state mismatch");
        // Returns a copy, so the caller owns a stack independent of the one just checked.
        return stack.copy();
    }

    /**
     * Stack is written with count 1 and State from the stack's block state, so decode can
     * cross-check the two.
     */
    private static CompoundTag encode(ItemStack stack, HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("Version", VERSION);
        tag.put("Stack", NativeInventoryItems.write(stack.copyWithCount(1), registries));
        tag.put("State", NbtUtils.writeBlockState(state(stack)));
        if (tag.sizeInBytes() > MAX_BYTES) throw new IllegalArgumentException("Block recipe too large");
        return tag;
    }

    /**
     * Reads ChipType, CatalogName and CatalogBlock from the top level when ChipType is present,
     * otherwise from the VandorLegacyCredential tag, and refuses chips CatalogChipPolicy.isMaster
     * reports as master.
     */
    public static boolean canDigitizeChip(ItemStack chip) {
        if (!NativeCredentialItems.accepts(chip, true)) return false;
        CompoundTag data = chip.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).getUnsafe();
        CompoundTag tag = data.contains("ChipType") ? data
                : data.getCompound("VandorLegacyCredential").getCompound("tag");
        return !CatalogChipPolicy.isMaster(tag.getString("ChipType"),
                tag.getString("CatalogName"), tag.contains("CatalogBlock", Tag.TAG_COMPOUND));
    }

    /**
     * Throws before touching the chip if it is not writable, the input is not eligible or the
     * encoded recipe is too large; the chip is changed only by the two set calls at the end.
     */
    public static void write(ItemStack chip, ItemStack input, HolderLookup.Provider registries) {
        if (!canDigitizeChip(chip))
            throw new IllegalArgumentException("Digitize requires a writable Data Chip. The Master Catalog is protected.");
        if (!eligible(input)) throw new IllegalArgumentException("This block cannot be digitized");
        CompoundTag stored = encode(input, registries);
        // Works on a copy of the chip's data, so a failure before set leaves the chip as it was.
        CompoundTag data = chip.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // Removes payload keys of the other chip kinds, so the chip carries only the new catalog
        // afterwards.
        for (String key : List.of("JournalTitle", "JournalPages", "JournalFont",
                "NavigationLocation", "NavigationMapPixels", "VehicleDesign",
                "VehicleDesignCodec", "VehicleShape", "VehicleName",
                "Catalog", "CatalogBlock", "CatalogName")) data.remove(key);
        // Builds the envelope read expects: Version 1 and a synthesis_tower list holding only ID.
        CompoundTag catalog = new CompoundTag();
        catalog.putInt("Version", VERSION);
        CompoundTag designs = new CompoundTag();
        ListTag designIds = new ListTag();
        designIds.add(StringTag.valueOf(ID));
        designs.put("synthesis_tower", designIds);
        catalog.put("Designs", designs);
        data.putString("ChipType", "catalog");
        String label = input.getHoverName().getString();
        // Names over 40 characters are cut to their first 40, e.g. a 50-character name keeps
        // characters 0 to 39, which keeps it within read's limit.
        data.putString("CatalogName", label.substring(0, Math.min(40, label.length())));
        data.put("Catalog", catalog);
        data.put("CatalogBlock", stored);
        chip.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        chip.set(DataComponents.CUSTOM_NAME, Component.literal(
                "Catalog Chip (" + data.getString("CatalogName") + ")"));
    }

    /**
     * Rebuilds a modern stack from an old-format stack plus its old block-state palette, throwing
     * for every shape it does not accept.
     */
    private static ItemStack legacy(CompoundTag raw, CompoundTag oldState, HolderLookup.Provider registries) {
        // The old stack must have a byte Count of exactly 1, a short Damage, and no ForgeCaps.
        if (!raw.contains("Count", Tag.TAG_BYTE) || raw.getByte("Count") != 1
                || !raw.contains("Damage", Tag.TAG_SHORT) || raw.contains("ForgeCaps"))
            throw new IllegalArgumentException("Legacy recipe ownership");
        ResourceLocation id = ResourceLocation.tryParse(raw.getString("id"));
        // Damage must lie in 0..15, the four bits legacyState decodes.
        if (id == null || raw.getShort("Damage") < 0 || raw.getShort("Damage") > 15)
            throw new IllegalArgumentException("Legacy recipe identity");
        // The old state may hold only Name, a string, and an optional Properties compound.
        if (!oldState.getAllKeys().stream().allMatch(key -> key.equals("Name") || key.equals("Properties"))
                || !oldState.contains("Name", Tag.TAG_STRING)
                || oldState.contains("Properties") && !oldState.contains("Properties", Tag.TAG_COMPOUND))
            throw new IllegalArgumentException("Legacy recipe palette");
        ItemStack result;
        BlockState desired;
        if (id.getNamespace().equals(ResourceLocation.DEFAULT_NAMESPACE)) {
            // Old vanilla stacks may carry only display data inside tag.
            if (raw.contains("tag") && !raw.getCompound("tag").getAllKeys().stream().allMatch(key -> key.equals("display")))
                throw new IllegalArgumentException("Legacy vanilla template data");
            result = NativeInventoryItems.legacy(raw, registries);
            // Upgrade the flattened 1.12 state from data version 1451 to the running version.
            Object value = DataFixers.getDataFixer().update(References.BLOCK_STATE,
                    BlockStateData.upgradeBlockStateTag(new Dynamic<>(NbtOps.INSTANCE, oldState)), 1451,
                    SharedConstants.getCurrentVersion().getDataVersion().getVersion()).getValue();
            if (!(value instanceof CompoundTag modern)) throw new IllegalArgumentException("Legacy recipe state");
            // The upgraded tag is decoded by NativeRawCell with an empty map.
            desired = NativeRawCell.decodePalette(registries, modern, Map.of());
        } else if (id.getNamespace().equals("evmevel")) {
            // Old evmevel stacks may have only these top-level fields.
            for (String key : raw.getAllKeys()) if (!Set.of("id", "Count", "Damage", "tag", "ForgeCaps").contains(key))
                throw new IllegalArgumentException("Legacy template field");
            // Observer aliases are applied first, then the matter migration, and the resulting
            // Name must be a registered block.
            CompoundTag alias = NativeMatterMigration.palette(NativeObserverAliases.palette(oldState));
            ResourceLocation blockId = ResourceLocation.tryParse(alias.getString("Name"));
            if (blockId == null || !BuiltInRegistries.BLOCK.containsKey(blockId))
                throw new IllegalArgumentException("Unavailable legacy block recipe");
            // The item id is put through the same observer alias as a Name, so the item and the
            // state must name the same block.
            CompoundTag expectedState = new CompoundTag();
            expectedState.putString("Name", id.toString());
            expectedState = NativeObserverAliases.palette(expectedState);
            if (!expectedState.getString("Name").equals(blockId.toString()))
                throw new IllegalArgumentException("Legacy item/state identity mismatch");
            Block block = BuiltInRegistries.BLOCK.get(blockId);
            // Starts from the default state and applies each migrated property, and every one must
            // exist on the block as a string value.
            desired = block.defaultBlockState();
            CompoundTag properties = alias.getCompound("Properties");
            for (String key : properties.getAllKeys()) {
                Property<?> property = block.getStateDefinition().getProperty(key);
                if (property == null || !properties.contains(key, Tag.TAG_STRING))
                    throw new IllegalArgumentException("Unavailable legacy recipe state property");
                desired = with(desired, property, properties.getString(key));
            }
            // When NativeMatterMigration.legacyPalette accepts the old state and Damage is 0, the
            // default state is expected; otherwise the state decoded from Damage is.
            BlockState metadata = NativeMatterMigration.legacyPalette(oldState) && raw.getShort("Damage") == 0
                    ? block.defaultBlockState() : legacyState(block, raw.getShort("Damage"));
            // Block states are shared instances, so != compares the two states exactly; the
            // palette and the damage value must agree.
            if (desired != metadata) throw new IllegalArgumentException("Legacy metadata/state mismatch");
            result = new ItemStack(block);
            CompoundTag display = raw.getCompound("tag");
            // Inside tag only BlockEntityTag and display are allowed.
            for (String key : display.getAllKeys()) if (!key.equals("BlockEntityTag") && !key.equals("display"))
                throw new IllegalArgumentException("Legacy template item data");
            if (display.contains("BlockEntityTag")) {
                if (!display.contains("BlockEntityTag", Tag.TAG_COMPOUND))
                    throw new IllegalArgumentException("Legacy appearance type");
                CompoundTag configuration = display.getCompound("BlockEntityTag").copy();
                // Block-entity id and position keys are removed before the appearance check, so
                // only configuration remains.
                for (String key : List.of("id", "x", "y", "z")) configuration.remove(key);
                if (!appearance(configuration, false))
                    throw new IllegalArgumentException("Legacy template appearance");
                CompoundTag appearance = new CompoundTag();
                appearance.put("BlockEntityTag", configuration);
                // Appearance is stored as custom data with a BlockEntityTag compound, the form
                // eligible accepts for evmevel blocks.
                result.set(DataComponents.CUSTOM_DATA, CustomData.of(appearance));
            }
            if (display.contains("display")) {
                if (!display.contains("display", Tag.TAG_COMPOUND))
                    throw new IllegalArgumentException("Legacy name envelope");
                CompoundTag legacyDisplay = display.getCompound("display");
                // display may contain only Name and LocName, both strings of at most 256
                // characters; only Name becomes the custom name.
                if (!legacyDisplay.getAllKeys().stream().allMatch(key -> (key.equals("Name") || key.equals("LocName"))
                        && legacyDisplay.contains(key, Tag.TAG_STRING) && legacyDisplay.getString(key).length() <= 256))
                    throw new IllegalArgumentException("Legacy template name");
                if (legacyDisplay.contains("Name", Tag.TAG_STRING))
                    result.set(DataComponents.CUSTOM_NAME, Component.literal(legacyDisplay.getString("Name")));
            }
        } else throw new IllegalArgumentException("Foreign legacy block recipe");
        // Both branches must have produced a block item for the same block as the desired state.
        if (!(result.getItem() instanceof BlockItem blockItem) || blockItem.getBlock() != desired.getBlock())
            throw new IllegalArgumentException("Legacy recipe stack/state disagreement");
        // Stores every property of the desired state as a BLOCK_STATE component, so state(result)
        // reproduces it.
        var values = new HashMap<String, String>();
        for (var entry : desired.getValues().entrySet()) values.put(entry.getKey().getName(), propertyValue(entry.getKey(), entry.getValue()));
        if (!values.isEmpty()) result.set(DataComponents.BLOCK_STATE, new BlockItemStateProperties(values));
        return result;
    }

    /**
     * Decodes a four-bit damage value into a state; screen and ramp blocks use their own decoders,
     * other blocks read facing, half, formed and powered from fixed bits.
     */
    private static BlockState legacyState(Block block, int data) {
        if (block instanceof NativeScreenBlock screen) return screen.state(screen.family().decode(data));
        if (block instanceof NativeRampBlock ramp) return ramp.legacyState(data);
        BlockState state = block.defaultBlockState();
        boolean core = block instanceof NativeBuilderCoreBlock || block instanceof NativeObserverCoreBlock;
        Property<?> facing = block.getStateDefinition().getProperty("facing");
        if (facing != null) {
            // Core blocks read a horizontal direction from bits 0-1; others read a 3D index from
            // bits 0-2 and keep the default facing for 6 and 7. With data 11, a core faces east
            // from 3, any other block faces south from 3.
            Direction direction = core ? Direction.from2DDataValue(data & 3)
                    : (data & 7) < 6 ? Direction.from3DDataValue(data & 7)
                    : state.getValue((DirectionProperty) facing);
            state = with(state, facing, direction.getSerializedName());
        }
        Property<?> half = block.getStateDefinition().getProperty("half");
        // Bit 8 selects the top half, so 11 gives top; the same bit sets powered below, and bit 4
        // sets formed, false for 11.
        if (half != null) state = with(state, half, (data & 8) == 0 ? "bottom" : "top");
        Property<?> formed = block.getStateDefinition().getProperty("formed");
        if (formed != null) state = with(state, formed, (data & 4) == 0 ? "false" : "true");
        Property<?> powered = block.getStateDefinition().getProperty("powered");
        if (powered != null) state = with(state, powered, (data & 8) == 0 ? "false" : "true");
        return state;
    }

    /**
     * Sets a property from its serialized name and throws when the name is not one of its values.
     */
    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String name) {
        return state.setValue(property, property.getValue(name).orElseThrow(
                () -> new IllegalArgumentException("Legacy recipe property")));
    }

    /**
     * The cast bridges the wildcard types from BlockState.getValues so the property can name its
     * own value.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String propertyValue(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }

    private NativeBlockRecipeData() {}
}
