/*
 * Records which Ramp part an entity is standing on and keeps that record with the entity's saved
 * data. capture scans the block columns under the entity's box for Ramp part entities whose
 * published boxes meet its feet, then builds a stamp from the journal operation behind those
 * parts. requireInitial insists on such a stamp and stores it in the entity's persistent data,
 * while saving refreshes or removes the stored stamp whenever the entity is written. Both work
 * only for the roles accepted by supportedRole and only on the server thread.
 */
package com.evmevel.neoforge.ramp;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.item.ItemEntity;

public final class NativeRampSupportStamps {
	/**
	 * Returns null when no part supports the actor or when anything is ambiguous: an unloaded
	 * chunk, a missing or unexpected operation, or supporting parts that disagree. Actors rising
	 * faster than 0.1 per tick are skipped.
	 */
	static NativeRampSupportStamp capture(Entity actor, NativeRampJournal.Operation expected) {
		if (!supportedRole(actor) || !(actor.level() instanceof ServerLevel level)
				|| !level.getServer().isSameThread() || !NativeRampRiders.available(actor)
				|| actor.getDeltaMovement().y > 0.1) return null;
		var body = actor.getBoundingBox();
		if (!NativeRampJournal.mightSupport(level, body)) return null;
		// Subtracting 1.0E-7 keeps a box that ends exactly on a block edge out of the next column,
		// so a box from 3.0 to 4.0 covers only column 3.
		int minX = Mth.floor(body.minX), maxX = Mth.floor(body.maxX - 1.0E-7);
		int minZ = Mth.floor(body.minZ), maxZ = Mth.floor(body.maxZ - 1.0E-7), belowY = Mth.floor(body.minY);
		// Each column is checked at two heights. A 0.6-wide player spans at most 2 by 2 columns,
		// giving 8 positions, and the cap of 32 allows at most 16 columns.
		long count = 2L * (maxX - minX + 1) * (maxZ - minZ + 1);
		if (count < 1 || count > 32L) return null;
		NativeRampSupportStamp selected = null;
		// The two heights are the block holding the feet and the block beneath it.
		for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) for (int y = belowY - 1; y <= belowY; y++) {
			var chunk = level.getChunkSource().getChunkNow(x >> 4, z >> 4);
			// An unloaded chunk aborts the whole capture instead of skipping the column.
			if (chunk == null) return null;
			var position = new BlockPos(x, y, z);
			if (!(chunk.getBlockEntities().get(position) instanceof NativeRampPartEntity part) || !part.ownershipKnown()
					|| part.publication() == null) continue;
			var publication = part.publication();
			boolean supports = false;
			for (var box : publication.worldBoxes()) {
				// A box counts only if it overlaps the body horizontally by more than 1.0E-7 and
				// its top lies within 1.0E-6 of the feet, so boxes that merely touch at an edge
				// are ignored.
				if (box.maxX <= body.minX + 1.0E-7 || box.minX >= body.maxX - 1.0E-7
						|| box.maxZ <= body.minZ + 1.0E-7 || box.minZ >= body.maxZ - 1.0E-7
						|| Math.abs(body.minY - box.maxY) >= 1.0E-6) continue;
				supports = true;
				break;
			}
			if (!supports) continue;
			var operation = NativeRampJournal.atRoot(level, part.controller());
			// One supporting part whose operation fails any of these checks voids the whole
			// capture, not just that part.
			if (operation == null || expected != null && expected != operation
					|| !part.belongs(operation.id(), operation.root())
					|| !NativeRampJournal.supportsStamp(level, operation, actor.getUUID())) return null;
			if (NativeRampJournal.returningActors(operation) && !operation.requiresActorAlignment()) return null;
			var identity = NativeRampJournal.rootIdentity(level, operation);
			double distance = publication.beltGeometry() == null
					? publication.data().belt().observed()
					: publication.beltGeometry().distance();
			var stamp = new NativeRampSupportStamp(actor.getUUID(), BuiltInRegistries.ENTITY_TYPE.getKey(
					actor.getType()).toString(), level.dimension().location().toString(), operation.id(),
					identity.owner, operation.root(), NativeRampJournal.recipeIdentity(operation),
					publication.revision(), publication.pose(), distance, actor.position(), body);
			// A mismatch between the live publication and the operation's assembly geometry is
			// treated as broken state and thrown, not skipped.
			if (!NativeRampSupportGeometry.supported(operation.assembly(), stamp.pose,
					stamp.distance, stamp.body)) {
				throw new IllegalStateException(
						"Installed Ramp support differs from its durable recipe");
			}
			// All supporting parts must agree on one operation state.
			if (selected != null && (!selected.operation.equals(stamp.operation)
					|| selected.revision != stamp.revision
					|| Double.compare(selected.pose, stamp.pose) != 0
					|| Double.compare(selected.distance, stamp.distance) != 0)) return null;
			// Agreeing stamps share operation, revision, pose and distance, and the last one found
			// is kept.
			selected = stamp;
		}
		return selected;
	}

	static void requireInitial(Entity actor, NativeRampJournal.Operation operation) {
		var stamp = capture(actor, operation);
		if (stamp == null) throw new IllegalStateException("Initial Ramp actor has no exact saved support witness");
		// Stored under the same key that saving later reads and rewrites.
		actor.getPersistentData().put("NativeRampSupport", stamp.write());
	}

	/**
	 * Keeps the stamp inside the tag's NeoForgeData in step with a fresh capture. If there was no
	 * stamp before and none is captured now, the tag is left unchanged.
	 */
	public static void saving(Entity actor, CompoundTag tag) {
		if (!supportedRole(actor) || !(actor.level() instanceof ServerLevel level)) return;
		var data = tag.getCompound("NeoForgeData");
		boolean old = data.contains("NativeRampSupport");
		// Off the server thread an existing stamp cannot be recomputed, so this throws rather than
		// write a stale one. An absent stamp simply stays absent.
		if (!level.getServer().isSameThread()) {
			if (old) throw new IllegalStateException("Saved Ramp support cannot be refreshed by a worker");
			return;
		}
		if (!old && !NativeRampJournal.mightSupport(level, actor.getBoundingBox())) return;
		NativeRampSupportStamp previous = null;
		if (old) {
			// An entry of the wrong tag type, or one that read rejects, is left exactly as it was.
			if (!data.contains("NativeRampSupport", CompoundTag.TAG_COMPOUND)) return;
			try { previous = NativeRampSupportStamp.read(data.getCompound("NativeRampSupport")); }
			catch (IllegalArgumentException unknown) { return; }
		}
		var stamp = capture(actor, null);
		if (stamp != null) {
			var encoded = stamp.write();
			// Stores a copy so that the persistent data and the written tag never share one
			// compound.
			actor.getPersistentData().put("NativeRampSupport", encoded.copy());
			var copy = data.copy();
			copy.put("NativeRampSupport", encoded);
			tag.put("NeoForgeData", copy);
		} else if (previous != null) {
			actor.getPersistentData().remove("NativeRampSupport");
			var copy = data.copy();
			copy.remove("NativeRampSupport");
			if (copy.isEmpty()) tag.remove("NeoForgeData");
			else tag.put("NeoForgeData", copy);
		}
	}

	/**
	 * Accepts players, item entities that neither ride nor carry anything, and adult unsaddled
	 * pigs of scale 1 that neither ride nor carry anything.
	 */
	static boolean supportedRole(Entity actor) {
		return actor instanceof ServerPlayer || actor instanceof ItemEntity item && !item.isPassenger() && !item.isVehicle()
				|| actor instanceof Pig pig && !pig.isBaby() && !pig.isSaddled() && !pig.isPassenger()
				&& !pig.isVehicle() && pig.getScale() == 1.0F;
	}

	private NativeRampSupportStamps() {}
}
