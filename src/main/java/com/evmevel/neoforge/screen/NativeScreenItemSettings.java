/*
 * Converts Screen block-entity state to and from item stack data. choices and pick write a saved
 * entity tag into the stack's custom data under CONFIGURATION, with position and signal keys
 * removed, or wrap an inert entity's whole tag under RECOVERY. On placement, configuration reads
 * that data back. prepare merges it over a fresh draft entity's defaults and checks it by loading.
 * mounting adds placement fields, and install loads the result into the real entity. A weak set
 * marks inert entities whose next recovery drop should carry their data.
 */
package com.evmevel.neoforge.screen;

import com.evmevel.screen.ScreenFamily;
import com.evmevel.screen.ScreenPlacement;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public final class NativeScreenItemSettings {
    public static final String CONFIGURATION = "BlockEntityTag";
    public static final String RECOVERY = "ScreenRecoverySnapshot";
    public static final String PLACEMENT_RECOVERY = "ScreenPlacementRecovery";

    private NativeScreenItemSettings() {}

    /**
     * The block-entity data component takes priority over custom data. The result is always a
     * copy, so the caller can edit it without changing the stack. Returns null when neither
     * component exists or there is no CONFIGURATION entry.
     */
    public static CompoundTag configuration(ItemStack stack) {
        CustomData data = stack.get(DataComponents.BLOCK_ENTITY_DATA);
        if (data != null) {
            return data.copyTag();
        }
        CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
        if (custom == null) {
            return null;
        }
        CompoundTag root = custom.copyTag();
        // A CONFIGURATION key that holds something other than a compound throws instead of being
        // treated as absent.
        if (root.contains(CONFIGURATION) && !root.contains(CONFIGURATION, Tag.TAG_COMPOUND)) {
            throw new IllegalArgumentException("Malformed Screen item configuration");
        }
        return root.contains(CONFIGURATION, Tag.TAG_COMPOUND)
                ? root.getCompound(CONFIGURATION).copy()
                : null;
    }

    /**
     * An inert owner's full saved tag is returned unchanged, wrapped under RECOVERY. prepare
     * rejects that key, so a recovery item can be dropped but not placed.
     */
    public static CompoundTag choices(NativeScreenEntity owner, HolderLookup.Provider registries) {
        CompoundTag tag = owner.saveWithoutMetadata(registries);
        if (owner.inert()) {
            CompoundTag recovery = new CompoundTag();
            recovery.put(RECOVERY, tag);
            return recovery;
        }
        // Removes the id, the coordinates and the listed signal, power, geometry and inert keys.
        // prepare strips the same list again from whatever an item brings.
        for (String key : new String[] {"id", "x", "y", "z", "ChannelLevel",
                "ChannelSignal", "JoinedSignalLevel", "LightGroupPowered",
                "NativeScreenPower", "NativeScreenGeometryRevision", "NativeScreenInert"}) {
            tag.remove(key);
        }
        // Each of the four split-row slots that is saved as a compound is replaced with the
        // owner's current controls configuration.
        for (int slot = 0; slot < 4; slot++) {
            String key = NativeScreenSplitRows.key(slot);
            if (tag.contains(key, Tag.TAG_COMPOUND)) {
                tag.put(key, owner.controls(slot).configuration());
            }
        }
        return tag;
    }

    /**
     * A null owner yields a plain item with no data. Otherwise the root is {CONFIGURATION:
     * choices}, which is the shape configuration reads back.
     */
    public static ItemStack pick(Item item, NativeScreenEntity owner, HolderLookup.Provider registries) {
        ItemStack stack = new ItemStack(item);
        if (owner != null) {
            CompoundTag root = new CompoundTag();
            root.put(CONFIGURATION, choices(owner, registries));
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
        }
        return stack;
    }

    /**
     * Holds a validated snapshot together with the registries, family and type it was made with.
     * snapshot() hands out copies, so the stored tag cannot be changed from outside.
     */
    public static final class Prepared {
        private final CompoundTag snapshot;
        private final HolderLookup.Provider registries;
        private final ScreenFamily family;
        private final BlockEntityType<?> type;

        private Prepared(NativeScreenEntity owner, HolderLookup.Provider registries) {
            this.snapshot = owner.saveWithoutMetadata(registries).copy();
            this.registries = registries;
            this.family = owner.family();
            this.type = owner.getType();
        }

        /**
         * Used by mounting to replace only the tag while keeping the registries, family and type.
         */
        private Prepared(Prepared previous, CompoundTag next) {
            this.snapshot = next.copy();
            this.registries = previous.registries;
            this.family = previous.family;
            this.type = previous.type;
        }

        public CompoundTag snapshot() {
            return snapshot.copy();
        }

        BlockEntityType<?> type() {
            return type;
        }

        HolderLookup.Provider registries() {
            return registries;
        }

        ScreenFamily family() {
            return family;
        }
    }

    /**
     * A draft entity supplies the default tag, and raw is merged over it. The listed keys are
     * stripped, each saved row is re-read against the draft's row capacity, and the result is
     * loaded into the draft. If the draft is inert after loading, the data was not accepted and
     * this throws. The snapshot is taken from the draft's own re-save, not from merged.
     */
    public static Prepared prepare(BlockEntityType<?> type, BlockPos pos, BlockState state,
            ScreenFamily family, CompoundTag raw, HolderLookup.Provider registries) {
        NativeScreenEntity draft = new NativeScreenEntity(type, pos, state, family,
                NativeScreenCatalog.INSTANCE);
        CompoundTag merged = draft.saveWithoutMetadata(registries);
        if (raw != null) {
            // Recovery tags are refused here, so a recovery item cannot be placed.
            if (raw.contains(RECOVERY) || raw.contains(PLACEMENT_RECOVERY)) {
                throw new IllegalArgumentException("Recovery Screen cannot be placed");
            }
            merged.merge(raw.copy());
        }
        for (String key : new String[] {"id", "x", "y", "z", "ChannelLevel",
                "ChannelSignal", "JoinedSignalLevel", "LightGroupPowered",
                "NativeScreenPower", "NativeScreenGeometryRevision", "NativeScreenInert"}) {
            merged.remove(key);
        }
        for (int slot = 0; slot < 4; slot++) {
            String key = NativeScreenSplitRows.key(slot);
            if (merged.contains(key, Tag.TAG_COMPOUND)) {
                merged.put(key, NativeScreenControls.read(merged.getCompound(key),
                        draft.rowCapacity(slot)).configuration());
            }
        }
        draft.loadWithComponents(merged.copy(), registries);
        if (draft.inert()) {
            throw new IllegalArgumentException("Unsupported Screen item ownership");
        }
        return new Prepared(draft, registries);
    }

    /**
     * Keyboard families always get CeilingMounted. They get CeilingPosition only when mounted on
     * the ceiling, and wallPosition only when it is zero or more. For example, a wall placement
     * with wallPosition 2 adds CeilingMounted false and wallPosition 2. HALF_CONSOLE gets ceiling
     * fields only when ceiling-mounted. Other families keep the tag unchanged. The input Prepared
     * is never modified.
     */
    public static Prepared mounting(Prepared prepared, ScreenPlacement.Result placement) {
        CompoundTag tag = prepared.snapshot.copy();
        ScreenFamily family = prepared.family;
        if (family.keyboard) {
            tag.putBoolean("CeilingMounted", placement.ceilingMounted);
            if (placement.ceilingMounted) {
                tag.putInt("CeilingPosition", placement.ceilingPosition);
            }
            if (placement.wallPosition >= 0) {
                tag.putInt("wallPosition", placement.wallPosition);
            }
        } else if (family == ScreenFamily.HALF_CONSOLE && placement.ceilingMounted) {
            tag.putBoolean("CeilingMounted", true);
            tag.putInt("CeilingPosition", placement.ceilingPosition);
        }
        return new Prepared(prepared, tag);
    }

    /**
     * A weak set, so a marked entity that is no longer referenced elsewhere does not stay in
     * memory.
     */
    private static final Set<NativeScreenEntity> FORCED_DROPS =
            Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * The mark is added only when a drop is needed and the owner is inert. Any other call clears
     * it.
     */
    static void prepareRecoveryDrop(NativeScreenEntity owner, boolean needed) {
        if (needed && owner.inert()) {
            FORCED_DROPS.add(owner);
        } else {
            FORCED_DROPS.remove(owner);
        }
    }

    /**
     * Removing the mark consumes it, so one marking yields at most one stack. The stack carries
     * data only if the owner was marked and is still inert; because it is inert, pick wraps its
     * tag under RECOVERY. Otherwise this returns EMPTY.
     */
    static ItemStack takeRecoveryDrop(Item item, NativeScreenEntity owner,
            HolderLookup.Provider registries) {
        return FORCED_DROPS.remove(owner) && owner.inert()
                ? pick(item, owner, registries)
                : ItemStack.EMPTY;
    }

    /**
     * The family must match the one the snapshot was prepared for. A copy of the snapshot is
     * loaded, and an inert owner afterwards counts as a failed install.
     */
    public static void install(NativeScreenEntity owner, Prepared prepared) {
        if (owner.family() != prepared.family) {
            throw new IllegalArgumentException("Screen item family mismatch");
        }
        owner.loadWithComponents(prepared.snapshot.copy(), prepared.registries);
        if (owner.inert()) {
            throw new IllegalArgumentException("Prepared Screen platform data failed installation");
        }
    }
}
