package com.evmevel.neoforge.ramp;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

/** Reads native Ramp part ownership from a loaded block entity or its pending serialized data. */
public final class NativeRampPartOwnership {
	/*
	 * COLD means the chunk is not loaded; OTHER means another block or owner holds the cell;
	 * UNKNOWN means the exact owner could not be established.
	 */
	public enum State {OWNED, OTHER, COLD, UNKNOWN}

	/**
	 * Each counter records how many reads reached that stage of read.
	 */
	static final class Trace {
		long chunks;
		long states;
		long live;
		long pending;

		void clear() {
			this.pending = this.live = this.states = this.chunks = 0L;
		}
	}

	/**
	 * Counting is done only while this is non-null.
	 */
	static Trace trace;

	public static State read(
			final ServerLevel level, final BlockPos pos, final Block expected, final UUID operation, final BlockPos owner) {
		// Off-thread calls, a null operation and positions outside the build height are all
		// UNKNOWN.
		if (!level.getServer().isSameThread() || operation == null || level.isOutsideBuildHeight(pos)) {
			return State.UNKNOWN;
		}
		final Trace probe = trace;
		if (probe != null) {
			probe.chunks++;
		}
		// getChunkNow never loads a chunk, so an unloaded chunk reports COLD.
		final LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
		if (chunk == null) {
			return State.COLD;
		}
		if (probe != null) {
			probe.states++;
		}
		if (!chunk.getBlockState(pos).is(expected)) {
			return State.OTHER;
		}
		if (probe != null) {
			probe.live++;
		}
		final BlockEntity tile = chunk.getBlockEntities().get(pos);
		if (tile instanceof final NativeRampJournalPart part) {
			return !part.ownershipKnown() ? State.UNKNOWN : part.belongs(operation, owner) ? State.OWNED : State.OTHER;
		}
		// A block entity of another type cannot prove ownership.
		if (tile != null) {
			return State.UNKNOWN;
		}
		if (probe != null) {
			probe.pending++;
		}
		// No block entity yet: compare against the serialized data still pending in the chunk.
		final CompoundTag tag = chunk.getBlockEntityNbt(pos);
		if (tag == null || !tag.contains("NativeRampPartSchema", Tag.TAG_INT)
				|| tag.getInt("NativeRampPartSchema") != 1 || !tag.contains("Operation", Tag.TAG_INT_ARRAY)) {
			return State.UNKNOWN;
		}
		if (!tag.contains("RootX", Tag.TAG_INT) || !tag.contains("RootY", Tag.TAG_INT)
				|| !tag.contains("RootZ", Tag.TAG_INT)) {
			return State.UNKNOWN;
		}
		// The UUID is stored as four ints, most significant first.
		// 00000001-0000-0002-0000-000300000004 is stored as {1, 2, 3, 4}.
		final int[] words = tag.getIntArray("Operation");
		if (words.length != 4) {
			return State.UNKNOWN;
		}
		final long high = operation.getMostSignificantBits();
		final long low = operation.getLeastSignificantBits();
		return words[0] == (int) (high >>> 32) && words[1] == (int) high
				&& words[2] == (int) (low >>> 32) && words[3] == (int) low
				&& tag.getInt("RootX") == owner.getX()
				&& tag.getInt("RootY") == owner.getY()
				&& tag.getInt("RootZ") == owner.getZ() ? State.OWNED : State.OTHER;
	}

	private NativeRampPartOwnership() {}
}
