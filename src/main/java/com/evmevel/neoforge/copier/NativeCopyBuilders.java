package com.evmevel.neoforge.copier;

import com.evmevel.neoforge.builders.NativeBuilderCoreBlock;
import com.evmevel.neoforge.builders.NativeBuilderEntity;
import com.evmevel.neoforge.builders.NativeBuilderPartBlock;
import com.evmevel.neoforge.builders.NativeBuilderTransfer;
import com.evmevel.neoforge.builders.NativeDriveDesign;
import com.evmevel.neoforge.transfer.NativeRawCell;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;

final class NativeCopyBuilders {
	/**
	 * Accepts ordinary builder layouts; from a Vehicle Chip, a builder
	 * core is only accepted as a complete empty Maxwell Drive.
	 */
	static Set<BlockPos> validate(List<NativeRawCell> cells, boolean constructionChip) {
		// From a Vehicle Chip, any builder core whose drive design is not LONGBURN is rejected
		// before the shared layout checks run.
		if (constructionChip && cells.stream().anyMatch(cell -> cell.state.getBlock()
				instanceof NativeBuilderCoreBlock core && core.design.drive() != NativeDriveDesign.LONGBURN)) {
			throw new IllegalArgumentException(
					"Only a complete empty Maxwell Drive can be copied from a Vehicle Chip");
		}
		return NativeBuilderTransfer.validate(cells, true);
	}

	/**
	 * Requires an idle builder; an attached drive or computer must also
	 * be switched off.
	 */
	static void requireIdle(ServerLevel world, BlockPos position) {
		NativeBuilderTransfer.requireIdle(world, position);
		NativeBuilderEntity builder =
				(NativeBuilderEntity) world.getBlockEntity(position);
		// When a drive is attached, it must report synthesisReady and a drive level of 0.
		if (builder.drive() != null && (!builder.synthesisReady() || builder.driveLevel() != 0)) {
			throw new IllegalArgumentException("Turn off the standalone drive or computer with"
					+ " its Redstone gate before copying");
		}
	}

	/**
	 * Replaces copied construction-owner identity with one derived from
	 * the copy owner, the destination root and the source identity, so
	 * the result is deterministic across paste attempts.
	 */
	static void translateIdentity(NativeRawCell cell, BlockPos destination, UUID copyOwner,
								  CompoundTag raw) {
		// Cells that are not builders keep their tile unchanged.
		if (!NativeBuilderTransfer.builder(cell.state)) return;
		boolean part = cell.state.getBlock() instanceof NativeBuilderPartBlock;
		// Parts rewrite BuilderOwner and cores rewrite BuilderKey.
		String field = part ? "BuilderOwner" : "BuilderKey";
		// A part's root is the destination offset by its packed ConstructorOwner position, while a
		// core's root is the destination itself.
		BlockPos root = part ? destination.offset(BlockPos.of(raw.getLong("ConstructorOwner"))) : destination;
		String label = "evmevel:copy-builder/" + copyOwner + "/" + root.asLong()
				+ "/" + raw.getUUID(field);
		// A name-based UUID from this label is the same for the same owner, root and source id,
		// and differs when the root changes.
		raw.putUUID(field, UUID.nameUUIDFromBytes(label.getBytes(StandardCharsets.UTF_8)));
	}

	private NativeCopyBuilders() {}
}
