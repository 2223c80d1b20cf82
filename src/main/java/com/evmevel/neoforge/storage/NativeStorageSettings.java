/*
 * Immutable housing appearance for storage, read from and written to NBT. The default finish is
 * found once, at class load, by searching the catalog for storage_cabinet. read layers input over
 * defaults or a previous value. Saved keeps the tag it was built from, so writing an edit
 * preserves every key the settings do not write.
 */
package com.evmevel.neoforge.storage;

import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.neoforge.ModernHousingTags;
import com.evmevel.persistence.HousingSettings;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

public record NativeStorageSettings(HousingSettings housing)
{
	public static final int SLOTS = 27;
	public static final int STACK_LIMIT = 64;

	public NativeStorageSettings
	{
		Objects.requireNonNull(housing);
	}

	// Storage ships in Storage Cabinet housing.
	private static final int DEFAULT = defaultChoice();

	/**
	 * If the catalog has no such entry, class initialisation fails and every use of this class
	 * throws.
	 */
	private static int defaultChoice()
	{
		for (int i = 0; i < ModernFinishCatalog.ENTRIES.size(); i++)
			if (ModernFinishCatalog.ENTRIES.get(i).id().equals("storage_cabinet"))
				return i;
		throw new IllegalStateException("Missing Storage Cabinet material");
	}

	public static NativeStorageSettings fresh()
	{
		return new NativeStorageSettings(HousingSettings.read(
			new ModernHousingTags(new CompoundTag()), DEFAULT, false,
			ModernFinishCatalog::storedChoice, ModernFinishCatalog::validChoice));
	}

	public static NativeStorageSettings read(CompoundTag input)
	{
		return read(input, fresh());
	}

	/**
	 * A housingTexture that is missing or not an int is filled with DEFAULT before reading, so the
	 * catalog default wins over previous's main texture. previous's main texture and tileSides are
	 * passed to HousingSettings.read as fallbacks.
	 */
	public static NativeStorageSettings read(CompoundTag input, NativeStorageSettings previous)
	{
		CompoundTag copy = input.copy();
		if (!copy.contains("housingTexture", Tag.TAG_INT))
			copy.putInt("housingTexture", DEFAULT);
		return new NativeStorageSettings(HousingSettings.read(new ModernHousingTags(copy),
			previous.housing.mainTexture, previous.housing.tileSides,
			ModernFinishCatalog::storedChoice, ModernFinishCatalog::validChoice));
	}

	/**
	 * Fresh defaults are written out first and supplied keys merged over them, so a null or
	 * partial tag still reads complete settings.
	 */
	public static NativeStorageSettings item(CompoundTag supplied)
	{
		CompoundTag merged = new CompoundTag();
		fresh().write(merged);
		if (supplied != null)
			merged.merge(supplied.copy());
		return read(merged);
	}

	public void write(CompoundTag target)
	{
		housing.write(new ModernHousingTags(target));
	}

	public static final class Saved
	{
		private final CompoundTag original;
		public final NativeStorageSettings settings;

		public Saved(CompoundTag tag)
		{
			this.original = tag.copy();
			this.settings = read(original);
		}

		public CompoundTag unchanged()
		{
			return original.copy();
		}

		/**
		 * Starts from the original tag, so keys that write() does not cover survive the edit.
		 */
		public CompoundTag edited(NativeStorageSettings next)
		{
			CompoundTag changed = original.copy();
			next.write(changed);
			return changed;
		}
	}
}
