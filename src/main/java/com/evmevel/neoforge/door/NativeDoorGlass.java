/*
 * Binds the shared door glass data to Minecraft NBT. An adapter maps the base class's tag
 * operations onto CompoundTag, and a factory builds instances or returns DEFAULT. read and write
 * pass both to the inherited codec, and material choices are checked by a predicate that accepts
 * -1 or any catalog-valid finish.
 */
package com.evmevel.neoforge.door;

import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.persistence.DoorGlassData;

import java.util.function.IntPredicate;

import net.minecraft.nbt.CompoundTag;

public final class NativeDoorGlass extends DoorGlassData {
	private static final IntPredicate MATERIAL = value -> value == -1
		|| ModernFinishCatalog.validChoice(value);
	public static final NativeDoorGlass DEFAULT = new NativeDoorGlass(-2, 0, 1, 1);
	/**
	 * Integer checks ask for NBT type id 3, the int tag, so a key stored as another numeric type
	 * counts as absent.
	 */
	private static final Tag<CompoundTag> TAG = new Tag<>() {
		@Override
		public boolean compound(CompoundTag root, String key) {
			return root.contains(key, CompoundTag.TAG_COMPOUND);
		}

		@Override
		public CompoundTag child(CompoundTag root, String key) {
			return root.getCompound(key);
		}

		@Override
		public CompoundTag create() {
			return new CompoundTag();
		}

		@Override
		public boolean integer(CompoundTag tag, String key) {
			return tag.contains(key, 3);
		}

		@Override
		public int getInt(CompoundTag tag, String key) {
			return tag.getInt(key);
		}

		@Override
		public void putInt(CompoundTag tag, String key, int value) {
			tag.putInt(key, value);
		}

		@Override
		public void put(CompoundTag root, String key, CompoundTag child) {
			root.put(key, child);
		}

		@Override
		public void remove(CompoundTag root, String key) {
			root.remove(key);
		}
	};
	/**
	 * original() hands back the shared DEFAULT rather than a new instance.
	 */
	private static final Factory<NativeDoorGlass> FACTORY = new Factory<>() {
		@Override
		public NativeDoorGlass original() {
			return DEFAULT;
		}

		@Override
		public NativeDoorGlass create(int material, int shade, int tint, int layout) {
			return new NativeDoorGlass(material, shade, tint, layout);
		}
	};

	public NativeDoorGlass(int material, int shade, int tint, int layout) {
		super(material, shade, tint, layout, MATERIAL);
	}

	public static NativeDoorGlass read(CompoundTag tag) {
		return read(TAG, tag, MATERIAL, FACTORY);
	}

	public void write(CompoundTag tag) {
		write(TAG, tag, material, shade, tint, layout);
	}

	/**
	 * Compares the four stored values, and a null other is never the same.
	 */
	public boolean same(NativeDoorGlass other) {
		return other != null && material == other.material && shade == other.shade && tint == other.tint
			&& layout == other.layout;
	}
}
