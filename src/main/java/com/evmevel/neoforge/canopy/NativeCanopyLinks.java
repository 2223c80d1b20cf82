/*
 * Holds a canopy block's link and motion state as an immutable record and converts it to and from
 * NBT. `read` turns stored offsets into absolute positions relative to the entity and clamps
 * width, helper indices and progress. `write` stores both absolute and relative positions, along
 * with mask and width values supplied by the caller. The `with…` methods return changed copies,
 * and the lifecycle code stages these onto entities.
 */
package com.evmevel.neoforge.canopy;

import com.evmevel.persistence.CanopyFootprintData;
import com.evmevel.persistence.LegacyBlockPosition;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;

public record NativeCanopyLinks(BlockPos anchor, BlockPos pair, int joinedWidth, boolean centered,
		boolean hollow, List<BlockPos> footprint, Set<Integer> released, boolean waiting, boolean open,
		float progress, boolean powerKnown, boolean lastPower, boolean lastPolarity) {
	/**
	 * Positions are made immutable, and the footprint and released set are copied. `Set.copyOf`
	 * throws if `released` is null or holds a null.
	 */
	public NativeCanopyLinks {
		if(anchor != null) anchor = anchor.immutable(); if(pair != null) pair = pair.immutable();
		if(footprint != null) footprint = footprint.stream().map(BlockPos::immutable).toList();
		released = Set.copyOf(released);
	}

	private static BlockPos decode(long value) { return new BlockPos(LegacyBlockPosition.x(value),
			LegacyBlockPosition.y(value), LegacyBlockPosition.z(value)); }
	private static long encode(BlockPos pos) { return LegacyBlockPosition.pack(pos.getX(), pos.getY(), pos.getZ()); }

	public static NativeCanopyLinks read(CompoundTag tag, BlockPos pos) {
		// Relative offsets take precedence over absolute positions
		BlockPos anchor = tag.contains("AnchorOffset") ? pos.offset(decode(tag.getLong("AnchorOffset")))
				: tag.contains("Anchor") ? decode(tag.getLong("Anchor")) : null;
		BlockPos pair = tag.contains("PairOffset") ? pos.offset(decode(tag.getLong("PairOffset")))
				: tag.contains("Pair") ? decode(tag.getLong("Pair")) : null;
		// A stored width is clamped to the range 1 to 9. Without one, the default is 1 if unpaired
		// and 2 if paired.
		int width = tag.contains("CanopyWidth", net.minecraft.nbt.Tag.TAG_INT)
				? Math.max(1, Math.min(9, tag.getInt("CanopyWidth"))) : pair == null ? 1 : 2;
		List<BlockPos> footprint = null;
		// With no stored footprint, the footprint stays null, which `savedFootprint` treats as
		// absent.
		var stored = CanopyFootprintData.decode(tag.getIntArray("CanopyFootprint"));
		if(stored != null) { footprint = new ArrayList<>(); for(int i = 0; i < stored.size(); i++)
			footprint.add(pos.offset(stored.x(i), stored.y(i), stored.z(i))); }
		Set<Integer> released = new HashSet<>();
		// Helper indices outside 0 to 999 are dropped.
		for(int index : tag.getIntArray("CanopyReleasedHelpers")) if(index >= 0 && index < 1000) released.add(index);
		float progress = tag.getFloat("Progress");
		// NaN or infinite progress becomes 0, and finite values are clamped into the range 0 to 1.
		progress = Float.isFinite(progress) ? Math.max(0, Math.min(1, progress)) : 0;
		// Missing boolean keys read as false.
		return new NativeCanopyLinks(anchor, pair, width, tag.getBoolean("CenteredPlacement"),
				tag.getBoolean("HollowPlacement"), footprint, released, tag.getBoolean("CanopyWaitingForReservations"),
				tag.getBoolean("Open"), progress, tag.getBoolean("CanopyPowerKnown"),
				tag.getBoolean("CanopyLastPower"), tag.getBoolean("CanopyLastPolarity"));
	}

	/**
	 * The width written is the caller's `actualWidth`, not `joinedWidth`. `read` later clamps it
	 * back into the range 1 to 9.
	 */
	public void write(CompoundTag tag, BlockPos pos, int mask, int roof, int actualWidth) {
		if(anchor != null) { tag.putLong("Anchor", encode(anchor)); tag.putLong("AnchorOffset", encode(anchor.subtract(pos))); }
		if(pair != null) { tag.putLong("Pair", encode(pair)); tag.putLong("PairOffset", encode(pair.subtract(pos))); }
		tag.putInt("CanopyMask", mask); tag.putInt("CanopyRoofMask", roof); tag.putInt("CanopyWidth", actualWidth);
		// Each cell is written as an x, y, z triple relative to the entity. For example, a cell at
		// pos + (1, 0, -2) writes 1, 0, -2.
		if(footprint != null) { int[] offsets = new int[footprint.size() * 3]; int i = 0;
			for(BlockPos p : footprint) { offsets[i++] = p.getX() - pos.getX(); offsets[i++] = p.getY() - pos.getY(); offsets[i++] = p.getZ() - pos.getZ(); }
			tag.putIntArray("CanopyFootprint", offsets); }
		tag.putIntArray("CanopyReleasedHelpers", new HashSet<>(released).stream().mapToInt(Integer::intValue).toArray());
		tag.putBoolean("CenteredPlacement", centered); tag.putBoolean("HollowPlacement", hollow);
		tag.putBoolean("CanopyWaitingForReservations", waiting); tag.putBoolean("Open", open);
		tag.putFloat("Progress", progress); tag.putBoolean("CanopyPowerKnown", powerKnown);
		tag.putBoolean("CanopyLastPower", lastPower); tag.putBoolean("CanopyLastPolarity", lastPolarity);
	}

	public NativeCanopyLinks withPair(BlockPos next, int width) { return new NativeCanopyLinks(anchor, next, width, centered, hollow, footprint, released, waiting, open, progress, powerKnown, lastPower, lastPolarity); }
	/**
	 * Unpairing also closes the canopy and resets progress to 0 and width to 1.
	 */
	public NativeCanopyLinks unpairedClosed() { return new NativeCanopyLinks(anchor, null, 1, centered, hollow, footprint, released, waiting, false, 0, powerKnown, lastPower, lastPolarity); }
	public NativeCanopyLinks withReleased(Set<Integer> next) { return new NativeCanopyLinks(anchor, pair, joinedWidth, centered, hollow, footprint, next, waiting, open, progress, powerKnown, lastPower, lastPolarity); }
	public NativeCanopyLinks withMotion(float next, boolean target, boolean wait) {
		// Rejects progress outside 0 to 1 and non-finite values. Its `target` argument becomes the
		// `open` flag.
		if(!Float.isFinite(next) || next < 0 || next > 1) throw new IllegalArgumentException("Canopy motion");
		return new NativeCanopyLinks(anchor, pair, joinedWidth, centered, hollow, footprint, released, wait, target, next, powerKnown, lastPower, lastPolarity); }
	public boolean savedFootprint() { return footprint != null && !footprint.isEmpty(); }
}
