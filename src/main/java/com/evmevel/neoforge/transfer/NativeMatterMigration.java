/*
 * Rewrites saved data that names the old programmable matter block id: registry ids, item stacks,
 * block palette entries and cell tile data, including the Items lists of chests, trapped chests
 * and barrels. Input that does not match is returned as the same object, and matching input is
 * copied before it is changed. A legacy cell that carries a tile, or a legacy palette entry with
 * non-empty properties, is rejected instead of being migrated.
 */
package com.evmevel.neoforge.transfer;

import com.evmevel.neoforge.ProgrammableBlock;
import com.evmevel.neoforge.EvmeVelBootstrap;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceLocation;

/** Converts exactly the retired Matter Block representation. */
public final class NativeMatterMigration {
    public static final String OLD = "evmevel:programmable_matter_block";
    public static final String CURRENT = "evmevel:programmable_block";
    public static final ResourceLocation OLD_ID = ResourceLocation.parse(OLD);
    public static final ResourceLocation CURRENT_ID = ResourceLocation.parse(CURRENT);

    private NativeMatterMigration() {
    }

    /** Rewrites an old registry ID without accepting other names as migrations. */
    public static String itemId(String id) {
        // Only the exact old string is replaced; every other id passes through unchanged.
        return OLD.equals(id) ? CURRENT : id;
    }

    /** Rewrites an exact Matter Block item stack identity. */
    public static CompoundTag item(CompoundTag saved) {
        if (!OLD.equals(saved.getString("id"))) {
            return saved;
        }
        // The stack is copied, so the caller's tag keeps its old id.
        CompoundTag migrated = saved.copy();
        migrated.putString("id", CURRENT);
        return migrated;
    }

    /** Identifies an old cell by its block palette name. */
    public static boolean legacyPalette(CompoundTag saved) {
        return OLD.equals(saved.getString("Name"));
    }

    /** Replaces an old palette entry without properties by the default programmable state. */
    public static CompoundTag palette(CompoundTag saved) {
        if (!legacyPalette(saved)) {
            return saved;
        }
        // Properties may be absent or an empty compound; a non-compound value or any property
        // throws.
        if (saved.contains("Properties")
                && (!saved.contains("Properties", net.minecraft.nbt.Tag.TAG_COMPOUND)
                || !saved.getCompound("Properties").isEmpty())) {
            throw new IllegalArgumentException("Unknown retired Matter Block properties");
        }
        // A fresh default-state tag is returned, so no part of the old entry survives.
        return NbtUtils.writeBlockState(
                ((ProgrammableBlock) EvmeVelBootstrap.PROGRAMMABLE_BLOCK.get()).defaultBlockState());
    }

    /** Normalizes legacy cells and legacy items in chest and barrel contents. */
    public static CompoundTag tile(CompoundTag state, CompoundTag raw, BlockPos position,
            HolderLookup.Provider registries) {
        // A non-legacy cell only has legacy items in container contents migrated.
        if (!legacyPalette(state)) {
            return chestItems(raw);
        }
        // A legacy cell must have had no tile; it receives the default frame tile for this
        // position.
        if (raw != null) {
            throw new IllegalArgumentException("Unexpected retired Matter Block tile");
        }
        return NativeConstructorFrame.defaults(position, registries).tile();
    }

    private static CompoundTag chestItems(CompoundTag raw) {
        // A null tile, or a tile that is not a chest, trapped chest or barrel, is returned
        // unchanged.
        if (raw == null || !Set.of("minecraft:chest", "minecraft:trapped_chest", "minecraft:barrel")
                .contains(raw.getString("id"))) {
            return raw;
        }
        ListTag items = raw.getList("Items", net.minecraft.nbt.Tag.TAG_COMPOUND);
        // The list is copied once, at the first old item, and entries from that index on are
        // rewritten; for Items [stone, old, old], indexes 1 and 2 change.
        for (int index = 0; index < items.size(); index++) {
            if (OLD.equals(items.getCompound(index).getString("id"))) {
                CompoundTag migrated = raw.copy();
                ListTag contents = migrated.getList("Items", net.minecraft.nbt.Tag.TAG_COMPOUND);
                for (int replace = index; replace < contents.size(); replace++) {
                    contents.set(replace, item(contents.getCompound(replace)));
                }
                return migrated;
            }
        }
        // No old item was found, so the original tag is returned uncopied.
        return raw;
    }
}
