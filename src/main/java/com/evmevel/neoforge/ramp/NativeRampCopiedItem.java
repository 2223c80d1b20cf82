/*
 * Writes copied ramp settings onto a ramp tablet item and returns an updated stack of one. It
 * returns an empty stack when the item, its stored data or the copied tag is unusable. It rebuilds
 * a throwaway NativeRampEntity from the item's stored block entity data, runs
 * NativeRampConfiguration.copied on its settings, and saves the result back into the item's custom
 * data.
 */
package com.evmevel.neoforge.ramp;

import com.evmevel.neoforge.copifier.NativeCopiedSettingsValidation;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public final class NativeRampCopiedItem {
    public static ItemStack apply(ItemStack tablet, CompoundTag copied, HolderLookup.Provider lookup) {
        if (!(tablet.getItem() instanceof BlockItem item)
            || !(item.getBlock() instanceof NativeRampBlock block)
            || !NativeCopiedSettingsValidation.valid(copied)) return ItemStack.EMPTY;
        CompoundTag root = tablet.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // Items that carry either recovery marker are refused.
        if (root.contains("RampRecoverySnapshot") || root.contains("NativeRampPlacementRecovery")) return ItemStack.EMPTY;
        BlockState state = block.defaultBlockState();
        BlockItemStateProperties properties = tablet.get(DataComponents.BLOCK_STATE);
        if (properties != null) state = properties.apply(state);
        // The draft is created at BlockPos.ZERO only to load and re-save data; its position keys
        // are removed before the data is stored.
        BlockEntity rawDraft = block.newBlockEntity(BlockPos.ZERO, state);
        if (!(rawDraft instanceof NativeRampEntity draft)) return ItemStack.EMPTY;
        try {
            CustomData existingComponent = tablet.get(DataComponents.BLOCK_ENTITY_DATA);
            // The BLOCK_ENTITY_DATA component takes precedence over a BlockEntityTag in custom
            // data; with neither, the draft keeps its defaults. Data for which
            // NativeRampRuntime.itemAuthority returns true is refused.
            if (existingComponent != null) {
                if (NativeRampRuntime.itemAuthority(existingComponent.copyTag())) return ItemStack.EMPTY;
                draft.loadWithComponents(existingComponent.copyTag(), lookup);
            } else if (root.contains("BlockEntityTag")) {
                if (!root.contains("BlockEntityTag", Tag.TAG_COMPOUND)) return ItemStack.EMPTY;
                if (NativeRampRuntime.itemAuthority(root.getCompound("BlockEntityTag"))) return ItemStack.EMPTY;
                draft.loadWithComponents(root.getCompound("BlockEntityTag").copy(), lookup);
            }
            if (draft.inert()) return ItemStack.EMPTY;
            // hasTablet is false, so copied never requests configuration here; only a
            // redstone_channel footer can change the settings.
            NativeRampConfiguration.Plan plan = NativeRampConfiguration.copied(
                draft.settings(), state.getValue(NativeRampBlock.FACING).get3DDataValue(),
                NativeRampBlock.scanFacing(state).get3DDataValue(), copied, false, false, false, false);
            if (!plan.valid()) return ItemStack.EMPTY;
            CompoundTag fields = draft.saveWithoutMetadata(lookup);
            plan.result().writeChoices(fields);
            fields.remove("id");
            fields.remove("x");
            fields.remove("y");
            fields.remove("z");
            root.put("BlockEntityTag", fields);
            root.put("CopiedRampSettings", copied.copy());
            ItemStack updated = tablet.copyWithCount(1);
            // The component is removed so that the rewritten BlockEntityTag in custom data is the
            // only stored entity data.
            updated.remove(DataComponents.BLOCK_ENTITY_DATA);
            updated.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
            return updated;
        } catch (IllegalArgumentException mismatch) {
            return ItemStack.EMPTY;
        }
    }

    private NativeRampCopiedItem() {
    }
}
