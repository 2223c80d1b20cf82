/*
 * Moves storage configuration between item stacks and block entity data. configuration reads a
 * stack's data, and prepare merges it over a fresh entity's default save and proves it by loading,
 * giving a Prepared snapshot. install later loads that snapshot into the placed entity. pick and
 * drop go the other way: they store an entity's appearance under the BlockEntityTag key of the
 * item's custom data, or, for an inert entity, a full recovery snapshot that prepare refuses to
 * place.
 */
package com.evmevel.neoforge.storage;

import com.evmevel.neoforge.screen.NativeScreenControls;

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

public final class NativeStorageItemSettings
{
	public static final String CONFIGURATION = "BlockEntityTag";

	private NativeStorageItemSettings()
	{
	}

	/**
	 * Block entity data takes priority over custom data. Returns a copy, or null when neither
	 * component holds configuration; a BlockEntityTag of any non-compound type throws so that
	 * placement fails instead of ignoring it.
	 */
	public static CompoundTag configuration(ItemStack stack)
	{
		CustomData block = stack.get(DataComponents.BLOCK_ENTITY_DATA);
		if (block != null)
			return block.copyTag();
		CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
		if (custom == null)
			return null;
		CompoundTag root = custom.copyTag();
		if (root.contains(CONFIGURATION) && !root.contains(CONFIGURATION, Tag.TAG_COMPOUND))
			throw new IllegalArgumentException("Malformed Storage item configuration");
		return root.contains(CONFIGURATION, Tag.TAG_COMPOUND)
			? root.getCompound(CONFIGURATION).copy() : null;
	}

	/**
	 * Writes under the same custom data key that configuration() falls back to; null choices give
	 * a bare stack.
	 */
	private static ItemStack configured(Item item, CompoundTag choices)
	{
		ItemStack stack = new ItemStack(item);
		if (choices != null)
		{
			CompoundTag root = new CompoundTag();
			root.put(CONFIGURATION, choices);
			stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
		}
		return stack;
	}

	/**
	 * An inert owner contributes only its settings. Otherwise the full save is stripped of
	 * inventory, identity, position and live redstone keys, so a picked item carries configuration
	 * but no contents. Each redstone slot compound is reduced to the configuration
	 * NativeScreenControls.read reports.
	 */
	private static CompoundTag appearance(NativeStorageEntity owner, HolderLookup.Provider registries)
	{
		if (owner.inert())
		{
			CompoundTag tag = new CompoundTag();
			owner.settings().write(tag);
			return tag;
		}
		CompoundTag tag = owner.saveWithoutMetadata(registries);
		for (String key : new String[] {
			"Items", "NativeStorageInventorySchema", "NativeStorageItemDataVersion", "id", "x", "y", "z",
			"ChannelLevel", "ChannelSignal", "JoinedSignalLevel", "LightGroupPowered", "NativeStorageSchema"
		})
			tag.remove(key);
		for (int slot = 0; slot < 2; slot++)
		{
			String key = slot == 0 ? "RedstonePrimary" : "RedstoneSecondary";
			if (tag.contains(key, Tag.TAG_COMPOUND))
				tag.put(key, NativeScreenControls.read(
					tag.getCompound(key), 8).configuration());
		}
		return tag;
	}

	public static ItemStack pick(Item item, NativeStorageEntity owner, HolderLookup.Provider registries)
	{
		return configured(item, owner == null ? null : appearance(owner, registries));
	}

	/**
	 * An inert owner is dropped with its whole save under NativeStorageRecoverySnapshot, a key
	 * prepare() rejects, so that item cannot be placed again.
	 */
	public static ItemStack drop(Item item, NativeStorageEntity owner, HolderLookup.Provider registries)
	{
		if (owner != null && owner.inert())
		{
			CompoundTag recovery = new CompoundTag();
			recovery.put("NativeStorageRecoverySnapshot", owner.saveWithoutMetadata(registries));
			return configured(item, recovery);
		}
		return pick(item, owner, registries);
	}

	/**
	 * Holds an already validated save. Every reader gets a copy, so loading an entity never alters
	 * the stored tag.
	 */
	public static final class Prepared
	{
		private final CompoundTag snapshot;
		private final HolderLookup.Provider registries;
		private final BlockEntityType<?> type;

		private Prepared(NativeStorageEntity owner, HolderLookup.Provider registries)
		{
			this.snapshot = owner.saveWithoutMetadata(registries).copy();
			this.registries = registries;
			this.type = owner.getType();
		}

		public CompoundTag snapshot()
		{
			return snapshot.copy();
		}

		BlockEntityType<?> type()
		{
			return type;
		}

		HolderLookup.Provider registries()
		{
			return registries;
		}
	}

	/**
	 * Starts from a fresh entity's save so that keys the item omits keep their defaults, while
	 * supplied keys override them.
	 */
	public static Prepared prepare(BlockEntityType<?> type, BlockPos pos, BlockState state,
		CompoundTag raw, HolderLookup.Provider registries)
	{
		NativeStorageEntity draft = new NativeStorageEntity(type, pos, state);
		CompoundTag merged = draft.saveWithoutMetadata(registries);
		if (raw != null)
		{
			if (raw.contains("NativeStorageRecoverySnapshot")
				|| raw.contains("NativeStoragePlacementRecovery")
				|| raw.contains("NativeStoragePreviousInventory"))
				throw new IllegalArgumentException("Recovery Storage cannot be placed");
			// Native inventory data must be complete. For example, raw holding only an int
			// NativeStorageInventorySchema, or lacking an Items list, throws.
			boolean nativeInventory = raw.contains("NativeStorageInventorySchema")
				|| raw.contains("NativeStorageItemDataVersion");
			if (nativeInventory && (!raw.contains("NativeStorageInventorySchema", Tag.TAG_INT)
				|| !raw.contains("NativeStorageItemDataVersion", Tag.TAG_INT) || !raw.contains("Items", Tag.TAG_LIST)))
				throw new IllegalArgumentException("Incomplete supplied Storage item inventory");
			merged.merge(raw.copy());
			// An Items list without the schema marker is loaded without the markers the default
			// save contributed.
			if (raw.contains("Items") && !raw.contains("NativeStorageInventorySchema"))
			{
				merged.remove("NativeStorageInventorySchema");
				merged.remove("NativeStorageItemDataVersion");
			}
		}
		draft.loadWithComponents(merged, registries);
		if (draft.inert())
			throw new IllegalArgumentException("Unsupported Storage item ownership");
		return new Prepared(draft, registries);
	}

	/**
	 * The owner's type must be the same instance recorded in prepare, and an owner that comes out
	 * inert after loading throws.
	 */
	public static void install(NativeStorageEntity owner, Prepared prepared)
	{
		if (owner.getType() != prepared.type)
			throw new IllegalArgumentException("Storage item family mismatch");
		owner.loadWithComponents(prepared.snapshot.copy(), prepared.registries);
		if (owner.inert())
			throw new IllegalArgumentException("Prepared Storage platform data failed installation");
	}
}
