/*
 * Pulls one root position's block state and block entity out of a serialized chunk compound
 * without loading the chunk. read() checks the chunk coordinates and finds the single section at
 * the root's height. It then decodes the packed palette index for the root cell and finds the
 * single block entity at the exact position. Any malformed, missing or duplicated piece throws
 * IllegalArgumentException; otherwise copies of both compounds are returned in a Root.
 */
package com.evmevel.neoforge.ramp;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

final class NativeRampSavedRoot {
	/**
	 * Copies on construction and on every accessor, so neither the source chunk nor a caller can
	 * change what a Root holds.
	 */
	record Root(CompoundTag state, CompoundTag tile) {
		Root {
			state = state.copy();
			tile = tile.copy();
		}

		@Override
		public CompoundTag state() {
			return state.copy();
		}

		@Override
		public CompoundTag tile() {
			return tile.copy();
		}
	}

	static Root read(CompoundTag chunk, BlockPos root) {
		if(chunk.sizeInBytes() > 8 * 1024 * 1024 || !chunk.contains("xPos", Tag.TAG_INT) || !chunk.contains("zPos", Tag.TAG_INT) || chunk.getInt("xPos") != root.getX() >> 4 || chunk.getInt("zPos") != root.getZ() >> 4 || !chunk.contains("sections", Tag.TAG_LIST) || !chunk.contains("block_entities", Tag.TAG_LIST)) {
			throw new IllegalArgumentException("Ramp saved root chunk identity/schema");
		}
		ListTag sections = chunk.getList("sections", Tag.TAG_COMPOUND);
		// getList returns an empty list when the element type differs. Comparing its size with the
		// raw list's size therefore rejects a list holding anything but compounds.
		if(sections.size() != ((ListTag)chunk.get("sections")).size() || sections.size() > 256) throw new IllegalArgumentException("Ramp saved section count");
		CompoundTag selected = null;
		for(Tag entry : sections) {
			CompoundTag section = (CompoundTag)entry;
			if(!section.contains("Y", Tag.TAG_BYTE)) throw new IllegalArgumentException("Ramp saved section coordinate");
			if(section.getByte("Y") != root.getY() >> 4) continue;
			if(selected != null) throw new IllegalArgumentException("Duplicate saved root section");
			selected = section;
		}
		if(selected == null || !selected.contains("block_states", Tag.TAG_COMPOUND)) throw new IllegalArgumentException("Ramp saved root state is absent");
		CompoundTag states = selected.getCompound("block_states");
		if(!states.contains("palette", Tag.TAG_LIST)) throw new IllegalArgumentException("Ramp saved palette is absent");
		ListTag palette = states.getList("palette", Tag.TAG_COMPOUND);
		if(palette.isEmpty() || palette.size() > 4_096 || palette.size() != ((ListTag)states.get("palette")).size()) throw new IllegalArgumentException("Ramp saved palette count/type");
		int index = 0;
		// A one-entry palette fills the whole section and has no data array, so index stays 0.
		if(palette.size() > 1) {
			// Each entry uses enough bits to hold palette.size() - 1, with a minimum of 4, and
			// only whole entries are packed into each long. For example, a 20-entry palette gives
			// 5 bits, 12 entries per word and 342 words.
			int bits = Math.max(4, 32 - Integer.numberOfLeadingZeros(palette.size() - 1));
			int values = 64 / bits;
			// Cells inside the 16x16x16 section are ordered by y, then z, then x. The masks also
			// give the correct local cell for negative coordinates.
			index = (root.getY() & 15) << 8 | (root.getZ() & 15) << 4 | root.getX() & 15;
			if(!states.contains("data", Tag.TAG_LONG_ARRAY)) throw new IllegalArgumentException("Ramp saved palette data is absent");
			long[] words = states.getLongArray("data");
			if(words.length != (4_096 + values - 1) / values) throw new IllegalArgumentException("Ramp saved palette word count");
			// Reads the entry at bit offset (index % values) * bits within word index / values.
			// For example, cell 25 with 5-bit entries is in word 2, at bits 5 to 9.
			index = (int)(words[index / values] >>> index % values * bits & (1L << bits) - 1L);
			if(index >= palette.size()) throw new IllegalArgumentException("Ramp saved root palette index");
		}
		ListTag tiles = chunk.getList("block_entities", Tag.TAG_COMPOUND);
		if(tiles.size() != ((ListTag)chunk.get("block_entities")).size() || tiles.size() > 65_536) throw new IllegalArgumentException("Ramp saved tile count/type");
		CompoundTag tile = null;
		for(Tag entry : tiles) {
			CompoundTag candidate = (CompoundTag)entry;
			for(String key : new String[] {"x", "y", "z"}) {
				if(!candidate.contains(key, Tag.TAG_INT)) throw new IllegalArgumentException("Ramp saved tile coordinate schema");
			}
			if(candidate.getInt("x") != root.getX() || candidate.getInt("y") != root.getY() || candidate.getInt("z") != root.getZ()) continue;
			if(tile != null) throw new IllegalArgumentException("Duplicate saved Ramp root tile");
			tile = candidate;
		}
		if(tile == null) throw new IllegalArgumentException("Ramp saved root tile is absent");
		return new Root(palette.getCompound(index), tile);
	}

	private NativeRampSavedRoot() {
	}
}
