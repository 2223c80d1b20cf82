/*
 * Builds one copied-settings item from a evmevel block item and a compound of copied values. It
 * rejects unsuitable stacks, then creates a draft block entity at the origin to get a default tag,
 * which any block-entity data the stack already carries replaces. One branch per block kind
 * (canopy, storage, segmented door, trigger, trapdoor, screen, glass, door, light, or the generic
 * housing family) turns that tag and the values into an edit plan and writes the plan's result
 * back. A plan that is not applicable, or any IllegalArgumentException, rejects the input.
 * Canopies are the one case whose settings go straight into custom data rather than under a nested
 * tag.
 */
package com.evmevel.neoforge.copifier;

import com.evmevel.neoforge.ModernHousingTags;
import com.evmevel.neoforge.NativeCopiedHousingMetadata;
import com.evmevel.neoforge.NativePlatformComponents;
import com.evmevel.neoforge.NativeTriggerBlock;
import com.evmevel.neoforge.canopy.NativeCanopyBlock;
import com.evmevel.neoforge.canopy.NativeCanopyEntity;
import com.evmevel.neoforge.canopy.NativeCanopySettings;
import com.evmevel.neoforge.door.NativeDoorSettings;
import com.evmevel.neoforge.door.NativeLargeDoorBlock;
import com.evmevel.neoforge.door.NativeProgrammableDoorBlock;
import com.evmevel.neoforge.glass.NativeGlassBlock;
import com.evmevel.neoforge.glass.NativeGlassItem;
import com.evmevel.neoforge.glass.NativeGlassPlacementPolicy;
import com.evmevel.neoforge.glass.NativeGlassSettings;
import com.evmevel.neoforge.inventory.NativeInventoryItems;
import com.evmevel.neoforge.light.NativeLightBlock;
import com.evmevel.neoforge.ramp.NativeRampBlock;
import com.evmevel.neoforge.ramp.NativeRampCopiedItem;
import com.evmevel.neoforge.screen.NativeScreenCatalog;
import com.evmevel.neoforge.screen.NativeScreenItemSettings;
import com.evmevel.neoforge.screen.NativeScreenSettings;
import com.evmevel.neoforge.segmented.NativeSegmentedDoorBlock;
import com.evmevel.neoforge.storage.NativeStorageBlock;
import com.evmevel.neoforge.storage.NativeStorageItemSettings;
import com.evmevel.neoforge.storage.NativeStorageSettings;
import com.evmevel.neoforge.trapdoor.NativeTrapdoorBlock;
import com.evmevel.neoforge.trapdoor.NativeTrapdoorLinks;
import com.evmevel.neoforge.trapdoor.NativeTrapdoorSettings;
import com.evmevel.persistence.FrameSettings;
import com.evmevel.persistence.ProgrammableGlassSettings;
import com.evmevel.redstone.ChannelList;
import com.evmevel.screen.ScreenFamily;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.EntityBlock;

/**
 * Turns a evmevel block item and the copied values into one item whose settings sit in custom
 * data under "BlockEntityTag". Every rejection returns ItemStack.EMPTY, so the recipe simply does
 * not match.
 */
public final class NativeCopifierCraftingItems {
    /**
     * The output always has a count of 1 and is built from copies, so the input stack and its
     * components are left as they were.
     */
    public static ItemStack apply(ItemStack input, CompoundTag values, HolderLookup.Provider registries) {
        // The instanceof test runs first, so item is bound before the other checks; stacks for
        // which NativeInventoryItems.containedOwnership returns true are rejected like empty ones.
        if (!(input.getItem() instanceof BlockItem item) || input.isEmpty() || NativeInventoryItems.containedOwnership(input)) {
            return ItemStack.EMPTY;
        }
        var id = BuiltInRegistries.BLOCK.getKey(item.getBlock());
        if (!id.getNamespace().equals("evmevel")) return ItemStack.EMPTY;
        // Ramps hand the whole job to NativeRampCopiedItem and skip every check below.
        if (item.getBlock() instanceof NativeRampBlock) return NativeRampCopiedItem.apply(input, values, registries);
        NativeCopifierHousingCapture.Family family;
        // Family.of throws for paths it does not know. Storage then falls back to CUBE, and the
        // listed kinds get a null family. Each of those kinds has its own branch below, so a null
        // family never reaches NativeCopifierHousingEdit.
        try { family = NativeCopifierHousingCapture.Family.of(id.getPath()); }
        catch (IllegalArgumentException unsupported) {
            if (item.getBlock() instanceof NativeStorageBlock) family = NativeCopifierHousingCapture.Family.CUBE;
            else if (item.getBlock() instanceof NativeLightBlock || item.getBlock() instanceof NativeProgrammableDoorBlock || item.getBlock() instanceof NativeLargeDoorBlock || item.getBlock() instanceof NativeGlassBlock || ScreenFamily.fromId(id.getPath()) != null || item.getBlock() instanceof NativeTrapdoorBlock || item.getBlock() instanceof NativeTriggerBlock || item.getBlock() instanceof NativeSegmentedDoorBlock || item.getBlock() instanceof NativeCanopyBlock) family = null;
            else return ItemStack.EMPTY;
        }
        if (!(item.getBlock() instanceof EntityBlock factory)) return ItemStack.EMPTY;
        var state = item.getBlock().defaultBlockState();
        // A BLOCK_STATE component on the stack is applied over the default state, so the draft
        // entity and the glass SIZE lookup see the item's stored properties.
        var inheritedState = input.get(DataComponents.BLOCK_STATE);
        if (inheritedState != null) state = inheritedState.apply(state);
        // The draft is never placed in a level; it is only used to produce a default tag and, for
        // some kinds, a block-entity type.
        var draft = factory.newBlockEntity(BlockPos.ZERO, state);
        if (draft == null) return ItemStack.EMPTY;
        // Canopy entities are first loaded from an empty compound, so their default tag is
        // whatever that load leaves rather than the constructor's state.
        if (draft instanceof NativeCanopyEntity) draft.loadWithComponents(new CompoundTag(), registries);
        var tag = draft.saveWithoutMetadata(registries);
        // copyTag gives a private compound, so the writes below never touch the input's own custom
        // data.
        var custom = input.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        var source = input.get(DataComponents.BLOCK_ENTITY_DATA);
        // Priority: the BLOCK_ENTITY_DATA component wins, then a BlockEntityTag in custom data,
        // then the draft's defaults. A BlockEntityTag that is not a compound rejects the input.
        if (source != null) tag = source.copyTag();
        else if (custom.contains("BlockEntityTag")) {
            if (!custom.contains("BlockEntityTag", Tag.TAG_COMPOUND)) return ItemStack.EMPTY;
            tag = custom.getCompound("BlockEntityTag").copy();
        }
        if (item.getBlock() instanceof NativeCanopyBlock canopyBlock) {
            try {
                // Each platform key may be absent or an empty compound; any other value, such as a
                // non-compound or a compound with entries, rejects the canopy.
                for (var key : new String[] { "ForgeCaps", "components", "NeoForgeData", "neoforge:attachments" }) {
                    if (tag.contains(key) && (!tag.contains(key, Tag.TAG_COMPOUND) || !tag.getCompound(key).isEmpty())) return ItemStack.EMPTY;
                }
                // Loading the tag into the draft is what lets inert() below reflect the copied
                // data instead of the defaults.
                draft.loadWithComponents(tag, registries);
                if (((NativeCanopyEntity) draft).inert() || custom.contains("CanopyRecoverySnapshot") || custom.contains("CanopyPlacementItem") || custom.contains("CanopyUninitialized")) return ItemStack.EMPTY;
                // Settings are read from custom data only when the stack really has that
                // component; otherwise the canopy starts from fresh defaults.
                var before = input.has(DataComponents.CUSTOM_DATA) ? NativeCanopySettings.read(custom) : NativeCanopySettings.fresh();
                var plan = NativeCopifierCanopyEdit.prepare(canopyBlock.kind(), before, values);
                if (!plan.applicable()) return ItemStack.EMPTY;
                plan.settings().write(custom);
                // Canopy settings live at the top level of custom data, so any nested
                // BlockEntityTag is dropped.
                custom.remove("BlockEntityTag");
                var output = input.copyWithCount(1);
                // The component is removed because, on a later apply, BLOCK_ENTITY_DATA would take
                // priority over the custom data just written.
                output.remove(DataComponents.BLOCK_ENTITY_DATA);
                output.set(DataComponents.CUSTOM_DATA, CustomData.of(custom));
                return output;
            } catch (IllegalArgumentException unsupported) { return ItemStack.EMPTY; }
        }
        if (item.getBlock() instanceof NativeStorageBlock) {
            // Only an absent Items key or an empty list passes. A list with one entry, or an Items
            // value that is not a list, rejects the storage block.
            if (tag.contains("Items") && (!(tag.get("Items") instanceof ListTag items) || !items.isEmpty())) return ItemStack.EMPTY;
            try {
                NativeStorageItemSettings.prepare(draft.getType(), BlockPos.ZERO, state, tag, registries);
                // Reading and writing the settings back rewrites them in the form
                // NativeStorageSettings produces, after prepare has filled the tag.
                NativeStorageSettings.read(tag).write(tag);
            } catch (IllegalArgumentException unsupported) { return ItemStack.EMPTY; }
        }
        try {
            if (item.getBlock() instanceof NativeSegmentedDoorBlock) {
                NativePlatformComponents.requireSupported(tag, registries);
                // && binds tighter than ||, so this rejects on SegmentedPlacementRecovery alone,
                // or on ContainedFluids that is not a compound or is a non-empty one.
                if (tag.contains("SegmentedPlacementRecovery") || tag.contains("ContainedFluids") && (!tag.contains("ContainedFluids", Tag.TAG_COMPOUND) || !tag.getCompound("ContainedFluids").isEmpty())) return ItemStack.EMPTY;
                var plan = NativeCopifierSegmentedEdit.prepare(NativeCopifierSegmentedEdit.read(tag), values);
                if (!plan.applicable()) return ItemStack.EMPTY;
                var next = plan.state();
                // Writes go to a copy, so the compound the plan was read from stays unchanged.
                tag = tag.copy();
                next.settings().write(tag);
                // The per-cell texture key exists only while the artwork is overridden; otherwise
                // it is removed.
                if (next.artwork().overridden) tag.putInt("SegmentedCellTexture", next.artwork().choice);
                else tag.remove("SegmentedCellTexture");
                tag.putInt("SegmentedTexture", next.texture());
                tag.putInt("SegmentedSpeed", next.ticks());
                tag.putBoolean("SegmentedLocalRedstone", next.local());
                tag.putBoolean("SegmentedSignalOpens", next.opens());
                tag.putBoolean("SegmentedConfigured", true);
                tag.putIntArray("RedstoneChannels", next.channels().toArray());
                // Only the RedstoneChannels array remains, so the single-channel key cannot
                // disagree with it.
                tag.remove("RedstoneChannel");
            } else if (item.getBlock() instanceof NativeTriggerBlock) {
                var plan = NativeCopifierTriggerEdit.prepare(tag, values);
                if (!plan.applicable()) return ItemStack.EMPTY;
                tag = tag.copy();
                // The plan's metadata fields are merged first; the frame, off texture and trigger
                // writes then take precedence over them.
                tag.merge(plan.metadata().fields());
                plan.metadata().frames().write(new ModernHousingTags(tag));
                tag.putInt("housingTexture", plan.off());
                plan.trigger().write(new ModernHousingTags(tag));
            } else if (item.getBlock() instanceof NativeTrapdoorBlock trapdoor) {
                if (tag.contains("TrapdoorPlacementRecovery") || tag.contains("TrapdoorRecoverySnapshot")) return ItemStack.EMPTY;
                var links = NativeTrapdoorLinks.read(tag, trapdoor.diagonal());
                // Linked trapdoors are rejected on the next line, so from there on large equals
                // !trapdoor.diagonal().
                boolean large = !trapdoor.diagonal() && links.partner() == null && links.square() == null && links.assembly().isEmpty();
                if (links.partner() != null || links.square() != null || !links.assembly().isEmpty()) return ItemStack.EMPTY;
                var before = new NativeCopifierTrapdoorEdit.State(NativeTrapdoorSettings.read(tag, trapdoor.diagonal()), large);
                var plan = NativeCopifierTrapdoorEdit.prepare(before, values, true);
                if (!plan.applicable()) return ItemStack.EMPTY;
                tag = tag.copy();
                // The settings are projected into item form for the computed size and merged over
                // the existing tag.
                tag.merge(plan.state().settings().item(large));
            } else if (ScreenFamily.fromId(id.getPath()) instanceof ScreenFamily screenFamily) {
                // prepare runs on the raw tag before readItem, and any IllegalArgumentException it
                // throws rejects the screen.
                NativeScreenItemSettings.prepare(draft.getType(), BlockPos.ZERO, state, screenFamily, tag, registries);
                var plan = NativeCopifierScreenEdit.prepareItem(NativeCopifierScreenEdit.readItem(screenFamily, tag), values);
                if (!plan.applicable()) return ItemStack.EMPTY;
                var next = plan.result();
                var transmission = next.transmission();
                // edit returns the tag used from here on, so the settings and controls below are
                // written into that result.
                tag = NativeCopiedHousingMetadata.edit(tag, next.frames(), next.settings().channels(), transmission.range(), transmission.local(), transmission.channels());
                next.settings().write(tag);
                // Slot 0 is written to RedstonePrimary and slot 1 to RedstoneSecondary; the loop
                // expects controls() to hold at least two entries.
                for (int slot = 0; slot < 2; slot++) tag.put(slot == 0 ? "RedstonePrimary" : "RedstoneSecondary", next.controls().get(slot).configuration());
            } else if (item.getBlock() instanceof NativeGlassBlock) {
                // Rejects recovery markers, or a NativeGlassSchema key whose value is not 1. An
                // absent schema key passes.
                if (tag.contains("GlassRecoverySnapshot") || tag.contains("GlassPlacementRecovery") || tag.contains("NativeGlassSchema") && tag.getInt("NativeGlassSchema") != 1) return ItemStack.EMPTY;
                var base = NativeGlassSettings.read(tag);
                if (custom.contains("ProgrammableGlassSettings")) {
                    if (!custom.contains("ProgrammableGlassSettings", Tag.TAG_COMPOUND)) return ItemStack.EMPTY;
                    var requested = custom.getCompound("ProgrammableGlassSettings");
                    if (requested.contains("GlassRecoverySnapshot") || requested.contains("GlassPlacementRecovery")) return ItemStack.EMPTY;
                    // A requested glass compound in custom data is placed over the tag's settings
                    // using the state's SIZE. panelFacing, playback, vehicle display and
                    // navigation channels still come from the tag, and frames come from the
                    // placement.
                    var placed = NativeGlassPlacementPolicy.place(base, requested, state.getValue(NativeGlassBlock.SIZE), 0, 0).settings();
                    var glass = placed.glass();
                    base = new NativeGlassSettings(new ProgrammableGlassSettings(glass.shade, glass.material, glass.layout, glass.stretch, glass.tint, glass.framed, glass.size, glass.join, base.glass().panelFacing, false), placed.frames(), base.playback(), base.vehicleDisplay(), base.navigationChannels());
                }
                var plan = NativeCopifierGlassEdit.prepare(base, values);
                if (!plan.applicable()) return ItemStack.EMPTY;
                tag = tag.copy();
                plan.settings().write(tag);
                // The custom-data copy is rebuilt from the edited settings, so it matches the
                // BlockEntityTag written above.
                custom.put("ProgrammableGlassSettings", NativeGlassItem.itemSettings(plan.settings(), plan.settings().glass().size));
            } else if (item.getBlock() instanceof NativeProgrammableDoorBlock || item.getBlock() instanceof NativeLargeDoorBlock) {
                // Rejects credential or placement recovery markers, and ContainedFluids that is
                // not a compound or is a non-empty one.
                if (custom.contains("DoorCredentialRecovery") || tag.contains("DoorPlacementRecovery") || tag.contains("DoorCredentialRecovery") || tag.contains("ContainedFluids") && (!tag.contains("ContainedFluids", Tag.TAG_COMPOUND) || !tag.getCompound("ContainedFluids").isEmpty())) return ItemStack.EMPTY;
                NativePlatformComponents.requireSupported(tag, registries);
                var before = new NativeCopifierDoorEdit.State(NativeDoorSettings.read(tag), NativeCopifierDoorEdit.read(id.getPath(), tag).channels());
                if (custom.contains("SpaceDoorSettings")) {
                    if (!custom.contains("SpaceDoorSettings", Tag.TAG_COMPOUND)) return ItemStack.EMPTY;
                    var requested = custom.getCompound("SpaceDoorSettings");
                    // SpaceDoorChannel is clamped at 0: -3 becomes 0, and a missing key also gives
                    // 0. A valid RedstoneChannels array then replaces it, while an invalid one is
                    // ignored and the single channel is kept.
                    var channels = ChannelList.of(Math.max(0, requested.getInt("SpaceDoorChannel")));
                    if (requested.contains("RedstoneChannels", Tag.TAG_INT_ARRAY)) try { channels = ChannelList.of(requested.getIntArray("RedstoneChannels")); } catch (IllegalArgumentException ignored) {}
                    before = new NativeCopifierDoorEdit.State(NativeDoorSettings.read(requested), channels);
                }
                var plan = NativeCopifierDoorEdit.prepare(before, item.getBlock() instanceof NativeLargeDoorBlock, values);
                if (!plan.applicable()) return ItemStack.EMPTY;
                var next = plan.state();
                tag = tag.copy();
                next.settings().write(tag);
                // The first channel is stored on its own key next to the full array.
                tag.putInt("RedstoneChannel", next.channels().first());
                tag.putIntArray("RedstoneChannels", next.channels().toArray());
                for (var key : new String[] { "DoorKeyReader", "DoorRearKeyReader" }) {
                    if (tag.contains(key)) {
                        if (!tag.contains(key, Tag.TAG_COMPOUND)) return ItemStack.EMPTY;
                        var reader = tag.getCompound(key);
                        if (reader.contains("InsertedToken")) return ItemStack.EMPTY;
                        // AnyToken is true only when all seven low bits are set: 0b1111111 (127)
                        // gives true, and 0b0111111 (63) gives false.
                        reader.putBoolean("AnyToken", next.settings().securityAllowed() == 0b1111111);
                        reader.putInt("AllowedTokens", next.settings().securityAllowed());
                        reader.putInt("TokenBehavior", NativeDoorSettings.securityBehavior(next.settings().securityMode()));
                    }
                }
                // The same settings and channels are mirrored into SpaceDoorSettings, which a
                // later apply reads back in preference to the tag.
                var space = new CompoundTag();
                next.settings().write(space);
                space.putIntArray("RedstoneChannels", next.channels().toArray());
                space.putInt("SpaceDoorChannel", next.channels().first());
                custom.put("SpaceDoorSettings", space);
            } else if (item.getBlock() instanceof NativeLightBlock light) {
                var plan = NativeCopifierLightEdit.prepare(light.kind(), tag, values);
                if (!plan.applicable()) return ItemStack.EMPTY;
                tag = tag.copy();
                var projection = plan.fields();
                tag.merge(projection);
                // Screen and frame settings are read from the plan's projection, checked against
                // the screen catalog, and written over the merged tag.
                NativeScreenSettings.read(projection, NativeScreenCatalog.INSTANCE).write(tag);
                FrameSettings.read(new ModernHousingTags(projection), NativeScreenCatalog.INSTANCE::validFrame, NativeScreenCatalog.INSTANCE::validFrameSurface, NativeScreenCatalog.INSTANCE::validMaterial).write(new ModernHousingTags(tag));
            } else {
                // family is non-null here, including CUBE for storage blocks whose path Family.of
                // did not accept.
                var plan = NativeCopifierHousingEdit.prepare(family, tag, values);
                if (!plan.applicable()) return ItemStack.EMPTY;
                tag = tag.copy();
                tag.merge(plan.fields());
                plan.frames().write(new ModernHousingTags(tag));
                plan.glass().write(new ModernHousingTags(tag));
                plan.playback().write(tag);
            }
        } catch (IllegalArgumentException unsupported) { return ItemStack.EMPTY; }
        // The block-entity id and coordinates are stripped, since copied data may still carry
        // them.
        for (var key : new String[] { "id", "x", "y", "z" }) tag.remove(key);
        if (item.getBlock() instanceof NativeStorageBlock) {
            // Items was already checked to be absent or empty, so these removals drop only the
            // inventory keys themselves.
            tag.remove("Items");
            tag.remove("NativeStorageInventorySchema");
            tag.remove("NativeStorageItemDataVersion");
        }
        custom.put("BlockEntityTag", tag);
        var output = input.copyWithCount(1);
        output.remove(DataComponents.BLOCK_ENTITY_DATA);
        output.set(DataComponents.CUSTOM_DATA, CustomData.of(custom));
        return output;
    }

    private NativeCopifierCraftingItems() {}
}
