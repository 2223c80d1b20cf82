/*
 * Immutable trapdoor link data with a tag round trip. `read` treats a schema marker of 1 as modern
 * `BlockPos.asLong` packing and a missing marker as legacy packing via `LegacyBlockPosition`.
 * `write` always stores marker 1 with modern packing, so a legacy tag that is read and rewritten
 * is upgraded. Copies with changed links or power come from `relations` and `power`.
 */
package com.evmevel.neoforge.trapdoor;

import com.evmevel.persistence.LegacyBlockPosition;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.Tag;

/** Trapdoor link data stored under twelve tag keys; data without the schema marker uses legacy packed positions. */
public record NativeTrapdoorLinks(BlockPos partner, BlockPos square, List<BlockPos> assembly,
	double hinge, double travel, Direction groupFacing, boolean reverse, boolean inverted,
	boolean channelSignal, boolean powerKnown, boolean lastPower) {
	private static final String NATIVE = "NativeTrapdoorLinks";

	/**
	 * Positions are made immutable and the assembly is copied; more than 64 members, or a missing
	 * or vertical group facing, is rejected.
	 */
	public NativeTrapdoorLinks {
		partner = partner == null ? null : partner.immutable();
		square = square == null ? null : square.immutable();
		assembly = List.copyOf(assembly);
		if (assembly.size() > 64 || groupFacing == null || groupFacing.getAxis().isVertical()) {
			throw new IllegalArgumentException("Trapdoor relations");
		}
	}

	/** Decodes a position packed in the legacy format. */
	public static BlockPos releasedPosition(long value) {
		return new BlockPos(LegacyBlockPosition.x(value), LegacyBlockPosition.y(value), LegacyBlockPosition.z(value));
	}

	/**
	 * Inverse of the decoder above, producing the legacy packed form.
	 */
	public static long releasedPosition(BlockPos pos) {
		return LegacyBlockPosition.pack(pos.getX(), pos.getY(), pos.getZ());
	}

	/**
	 * A missing or non-long entry gives null.
	 */
	private static BlockPos position(CompoundTag tag, String key, boolean modern) {
		return !tag.contains(key, Tag.TAG_LONG) ? null
			: modern ? BlockPos.of(tag.getLong(key)) : releasedPosition(tag.getLong(key));
	}

	/**
	 * Regular trapdoors always get SOUTH facing with reverse and inverted cleared, while their
	 * other fields are kept.
	 */
	public static NativeTrapdoorLinks read(CompoundTag tag, boolean diagonal) {
		NativeTrapdoorLinks links = read(tag);
		return diagonal ? links
			: new NativeTrapdoorLinks(links.partner, links.square, links.assembly, links.hinge, links.travel,
				Direction.SOUTH, false, false, links.channelSignal, links.powerKnown, links.lastPower);
	}

	public static NativeTrapdoorLinks read(CompoundTag tag) {
		// A marker that is present but is not the int 1 throws; an absent marker means legacy
		// data.
		if (tag.contains(NATIVE) && (!tag.contains(NATIVE, Tag.TAG_INT) || tag.getInt(NATIVE) != 1)) {
			throw new IllegalArgumentException("Future trapdoor coordinate schema");
		}
		boolean modern = tag.getInt(NATIVE) == 1;
		ListTag members = tag.getList("TrapdoorAssembly", Tag.TAG_LONG);
		List<BlockPos> cells = new ArrayList<>();
		// A stored list longer than 64 entries is dropped as a whole, which gives an empty
		// assembly instead of tripping the constructor's size check.
		if (members.size() <= 64) for (Tag member : members) {
			long packed = ((LongTag)member).getAsLong();
			cells.add(modern ? BlockPos.of(packed) : releasedPosition(packed));
		}
		// Hinge is clamped to [-8, 8] and travel to [0.9375, 8], so a missing travel reads as 0
		// and becomes 0.9375. The facing index is folded into 0–3, so -5 gives |-1| = 1.
		return new NativeTrapdoorLinks(position(tag, "TrapdoorPartner", modern), position(tag, "TrapdoorSquare", modern), cells,
			Math.max(-8d, Math.min(8d, tag.getDouble("TrapdoorHinge"))),
			Math.max(0.9375d, Math.min(8d, tag.getDouble("TrapdoorTravel"))),
			Direction.from2DDataValue(Math.abs(tag.getInt("DiagonalGroupFacing") % 4)),
			tag.getBoolean("DiagonalReverse"), tag.getBoolean("DiagonalInverted"),
			tag.getBoolean("ChannelSignal"), tag.getBoolean("TrapdoorPowerKnown"), tag.getBoolean("TrapdoorLastPower"));
	}

	/**
	 * Replaces only the three link positions and keeps all other fields.
	 */
	public NativeTrapdoorLinks relations(BlockPos nextPartner, BlockPos nextSquare, List<BlockPos> nextAssembly) {
		return new NativeTrapdoorLinks(nextPartner, nextSquare, nextAssembly, hinge, travel,
			groupFacing, reverse, inverted, channelSignal, powerKnown, lastPower);
	}

	public NativeTrapdoorLinks power(boolean signal, boolean known, boolean powered) {
		return new NativeTrapdoorLinks(partner, square, assembly, hinge, travel,
			groupFacing, reverse, inverted, signal, known, powered);
	}

	public void write(CompoundTag tag) {
		tag.putInt(NATIVE, 1);
		// Absent positions remove their keys, so stale values cannot survive on a reused tag.
		if (partner == null) tag.remove("TrapdoorPartner");
		else tag.putLong("TrapdoorPartner", partner.asLong());
		if (square == null) tag.remove("TrapdoorSquare");
		else tag.putLong("TrapdoorSquare", square.asLong());
		ListTag members = new ListTag();
		for (BlockPos cell : assembly) members.add(LongTag.valueOf(cell.asLong()));
		tag.put("TrapdoorAssembly", members);
		tag.putDouble("TrapdoorHinge", hinge);
		tag.putDouble("TrapdoorTravel", travel);
		tag.putInt("DiagonalGroupFacing", groupFacing.get2DDataValue());
		tag.putBoolean("DiagonalReverse", reverse);
		tag.putBoolean("DiagonalInverted", inverted);
		tag.putBoolean("ChannelSignal", channelSignal);
		tag.putBoolean("TrapdoorPowerKnown", powerKnown);
		tag.putBoolean("TrapdoorLastPower", lastPower);
	}
}
