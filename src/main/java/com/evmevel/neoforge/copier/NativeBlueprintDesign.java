/*
 * Validates, stores and decodes vehicle construction designs kept in a Vehicle Chip's custom data.
 * `write` first runs the design through `read(CompoundTag)` so that only designs that decode
 * cleanly are stored, and uses the decoded cells to build a preview shape. It then serializes the
 * original tag to NBT, gzips it and stores it with a name, a codec number and the shape.
 * `read(ItemStack)` reverses this: it picks the data compound, decompresses it by its stored
 * codec, parses the NBT under a byte budget and rejects trailing bytes. It then hands the tag to
 * `read(CompoundTag)`, which checks the schema, palette and block lists and builds an immutable
 * cell list.
 */
package com.evmevel.neoforge.copier;

import com.evmevel.copier.core.BlueprintCompression;
import com.evmevel.neoforge.screen.NativeChipJournal;
import com.evmevel.neoforge.transfer.NativeMatterMigration;
import com.evmevel.neoforge.transfer.NativeRawCell;
import com.evmevel.persistence.LegacyBlockPosition;
import com.evmevel.programmer.JournalText;
import com.evmevel.vehicle.VehiclePreviewShape;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPOutputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Bounded in-memory representation of a Vehicle Chip construction
 * payload. Display-only payloads are rejected instead of being imported
 * as editable blocks.
 */
public final class NativeBlueprintDesign {
	/**
	 * Caps the palette entries and the block entries separately, and each list must also hold at
	 * least one entry.
	 */
	public static final int MAX_CELLS = 32_768;
	/**
	 * Each coordinate must lie in [0, 64), so every design fits a 64×64×64 box.
	 */
	public static final int MAX_AXIS = 64;

	/**
	 * Writes a gzip-compressed construction design to one inserted
	 * Vehicle Chip, together with its bounded name and preview shape.
	 */
	public static void write(ItemStack target, String name, CompoundTag design,
			HolderLookup.Provider registries) {
		// A stack of two or more chips is rejected as well as any non-vehicle item.
		if (!NativeChipJournal.vehicle(target) || target.getCount() != 1)
			throw new IllegalArgumentException("Insert one Vehicle Chip in the Controller's Data Chip Mount");
		// A cheap size check before decoding, matching the 16 MiB budget `read` gives its NBT
		// accounter.
		if (design.sizeInBytes() > 16_777_216L)
			throw new IllegalArgumentException("Vehicle design is too large for one chip");
		// The decoded cells only feed the preview. The bytes stored below come from the original
		// `design` tag, not from these cells.
		NativeBlueprintDesign decoded = read(design, registries);
		// Extents are the largest offset plus one. Offsets are never negative after `read`, so
		// cells at x=0 and x=5 give dx=6, and a non-empty design gives extents of at least 1.
		int dx = 0, dy = 0, dz = 0;
		for (Cell cell : decoded.cells) {
			dx = Math.max(dx, cell.offset.getX() + 1);
			dy = Math.max(dy, cell.offset.getY() + 1);
			dz = Math.max(dz, cell.offset.getZ() + 1);
		}
		// The meaning of the 54 slots is set by `VehiclePreviewShape.addCell`, which receives
		// every cell together with the full extents.
		int[] shape = new int[54];
		for (Cell cell : decoded.cells)
			VehiclePreviewShape.addCell(shape, cell.offset.getX(),
					cell.offset.getY(), cell.offset.getZ(), dx, dy, dz);
		byte[] payload;
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			NbtIo.write(design, new DataOutputStream(raw));
			// The uncompressed NBT is capped at 4 MiB (4 × 1,048,576 bytes) before compression
			// starts.
			if (raw.size() > 4_194_304)
				throw new IllegalArgumentException("Vehicle design exceeds the chip's decoded capacity");
			ByteArrayOutputStream packed = new ByteArrayOutputStream();
			try (GZIPOutputStream gzip = new GZIPOutputStream(packed)) {
				raw.writeTo(gzip);
			}
			// 786,432 bytes is 768 × 1024, the compressed cap named in the message.
			if (packed.size() > 786_432)
				throw new IllegalArgumentException("Vehicle design exceeds the chip capacity (768 KiB compressed)");
			payload = packed.toByteArray();
		} catch (IOException e) {
			// Encoding failures surface as the same exception type as the size checks, so callers
			// handle a single type.
			throw new IllegalArgumentException("Cannot encode Vehicle Chip construction data", e);
		}
		NativeChipJournal.writeBlankVehicle(target);
		// The custom data is read only after `writeBlankVehicle`, so the new fields are layered
		// over whatever that call leaves on the item.
		CompoundTag updated = target.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		updated.putString("VehicleName", JournalText.bounded(name, 40));
		// The codec number is stored so that `read` can pass it to `BlueprintCompression.decode`.
		updated.putInt("VehicleDesignCodec", 1);
		updated.putByteArray("VehicleDesign", payload);
		updated.putIntArray("VehicleShape", shape);
		// `copyTag` returned a copy, so the edits only take effect once a new `CustomData` is set
		// on the stack.
		target.set(DataComponents.CUSTOM_DATA, CustomData.of(updated));
	}

	/**
	 * Decodes Vehicle Chip data while leaving the inserted item
	 * unchanged. The NBT accounter rejects hostile root/list sizes before
	 * allocation grows unbounded.
	 */
	public static NativeBlueprintDesign read(ItemStack stack, HolderLookup.Provider registries) {
		try {
			if (!NativeChipJournal.vehicle(stack))
				throw new IllegalArgumentException("Insert a written Vehicle Chip");
			// Working on a copy leaves the inserted item unchanged even if decoding fails partway.
			CompoundTag custom = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
			// Without `ChipType` at the root, the data is taken from the nested legacy compound. A
			// missing legacy compound yields an empty tag, which then fails the check below.
			CompoundTag data = custom.contains("ChipType") ? custom
					: custom.getCompound("VandorLegacyCredential").getCompound("tag");
			// The codec key is optional and reads as 0 when absent, but a codec stored under any
			// non-int type is rejected.
			if (!data.contains("VehicleDesign", Tag.TAG_BYTE_ARRAY)
					|| data.contains("VehicleDesignCodec") && !data.contains("VehicleDesignCodec", Tag.TAG_INT))
				throw new IllegalArgumentException("Vehicle Chip construction data");
			byte[] raw = BlueprintCompression.decode(
					data.getInt("VehicleDesignCodec"), data.getByteArray("VehicleDesign"));
			ByteArrayInputStream bytes = new ByteArrayInputStream(raw);
			DataInputStream input = new DataInputStream(bytes);
			CompoundTag design = NbtIo.read(input, NbtAccounter.create(16_777_216L));
			// Every decompressed byte must belong to the one root tag, so any extra data after it
			// is refused.
			if (bytes.available() != 0)
				throw new IllegalArgumentException("Trailing Vehicle Chip construction data");
			return read(design, registries);
		} catch (IOException e) {
			throw new IllegalArgumentException("Malformed Vehicle Chip construction data", e);
		}
	}

	/**
	 * The tile is copied when the cell is built and again on each `tile()` call, so edits to a
	 * returned tag never reach the cell.
	 */
	public static final class Cell {
		public final BlockPos offset;
		public final BlockState state;
		/**
		 * Null exactly when the block state has no block entity, a rule `read` enforces before
		 * building a cell.
		 */
		private final CompoundTag tile;

		private Cell(BlockPos offset, BlockState state, CompoundTag tile) {
			this.offset = offset.immutable();
			this.state = state;
			this.tile = tile == null ? null : tile.copy();
		}

		public CompoundTag tile() {
			return tile == null ? null : tile.copy();
		}
	}

	/**
	 * Unmodifiable, and kept in the order of the design's `Blocks` list.
	 */
	public final List<Cell> cells;

	private NativeBlueprintDesign(List<Cell> cells) {
		this.cells = List.copyOf(cells);
	}

	/**
	 * Decodes one previously rebased native construction design.
	 */
	public static NativeBlueprintDesign read(CompoundTag design, HolderLookup.Provider registries) {
		// `Schema` must be the int 1. `DisplayOnly` reads false when absent, so only an explicit
		// true rejects the design.
		if (!design.contains("Schema", Tag.TAG_INT) || design.getInt("Schema") != 1
				|| design.getBoolean("DisplayOnly"))
			throw new IllegalArgumentException("Unsupported construction design schema");
		// Both lists must be non-empty lists of compounds no longer than `MAX_CELLS`. A list of
		// another element type is rejected, not skipped.
		if (!(design.get("Palette") instanceof ListTag palette) || palette.isEmpty()
				|| palette.getElementType() != Tag.TAG_COMPOUND || palette.size() > MAX_CELLS
				|| !(design.get("Blocks") instanceof ListTag blocks) || blocks.isEmpty()
				|| blocks.getElementType() != Tag.TAG_COMPOUND || blocks.size() > MAX_CELLS)
			throw new IllegalArgumentException("Construction palette/cell bounds");
		ArrayList<BlockState> states = new ArrayList<>();
		for (Tag tag : palette) {
			CompoundTag rawState = (CompoundTag) tag;
			// Turntable surface entries are decoded with `formed=false` as a default, while other
			// entries get no defaults.
			Map<String, String> defaults = rawState.getString("Name").equals("evmevel:turntable_surface")
					? Map.of("formed", "false") : Map.of();
			// The index in `states` matches the palette index, which each block's `State` refers
			// to.
			states.add(NativeRawCell.decodePalette(registries, rawState, defaults));
		}
		ArrayList<Cell> cells = new ArrayList<>();
		HashSet<BlockPos> positions = new HashSet<>();
		for (Tag tag : blocks) {
			CompoundTag raw = (CompoundTag) tag;
			// A block entry may carry only `Pos`, `State` and an optional `Tile`, and any other
			// key rejects the whole design.
			if (!raw.getAllKeys().stream().allMatch(Set.of("Pos", "State", "Tile")::contains)
					|| !raw.contains("Pos", Tag.TAG_LONG) || !raw.contains("State", Tag.TAG_INT)
					|| raw.contains("Tile") && !raw.contains("Tile", Tag.TAG_COMPOUND))
				throw new IllegalArgumentException("Construction cell fields");
			long packed = raw.getLong("Pos");
			BlockPos position = new BlockPos(LegacyBlockPosition.x(packed),
					LegacyBlockPosition.y(packed), LegacyBlockPosition.z(packed));
			int state = raw.getInt("State");
			// Rejects out-of-range palette indexes, out-of-box coordinates and duplicates.
			// `HashSet.add` returns false on a repeat, so a second block at the same `Pos` fails
			// here.
			if (state < 0 || state >= states.size() || position.getX() < 0 || position.getY() < 0
					|| position.getZ() < 0 || position.getX() >= MAX_AXIS
					|| position.getY() >= MAX_AXIS || position.getZ() >= MAX_AXIS
					|| !positions.add(position))
				throw new IllegalArgumentException("Construction cell footprint");
			BlockState cellState = states.get(state);
			// The tile is derived from the palette entry, the cell's raw tile (or null) and its
			// position, and may come back null.
			CompoundTag cellTile = NativeMatterMigration.tile(palette.getCompound(state),
					raw.contains("Tile") ? raw.getCompound("Tile") : null, position, registries);
			// Air cells are refused. A tile must be present exactly when the state has a block
			// entity: a block-entity state without a tile fails, and so does a plain block with
			// one.
			if (cellState.isAir() || cellState.hasBlockEntity() != (cellTile != null))
				throw new IllegalArgumentException("Construction tile/state mismatch");
			cells.add(new Cell(position, cellState, cellTile));
		}
		return new NativeBlueprintDesign(cells);
	}
}
