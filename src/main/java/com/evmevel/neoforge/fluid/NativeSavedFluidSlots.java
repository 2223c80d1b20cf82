/*
 * Persists a NativeFluidSlots instance under the ContainedFluids key while keeping the saved tag
 * as close as possible to what was loaded. read keeps a copy of the raw tag and turns sides that
 * are not compounds into Unresolved markers before the storage decodes them. It then records the
 * storage's snapshot and revision. write compares against that revision and snapshot: untouched
 * storage writes the raw tag back, and otherwise only changed sides take the storage's own
 * encoding while other keys stay as read. writePublic builds a fresh tag from the current slots
 * alone.
 */
package com.evmevel.neoforge.fluid;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.neoforged.neoforge.fluids.FluidStack;

public final class NativeSavedFluidSlots {
	private final NativeFluidSlots slots = new NativeFluidSlots();
	/**
	 * Raw copy of the ContainedFluids tag as read, or null when the key was absent; write returns
	 * it verbatim while nothing has changed.
	 */
	private Tag original;
	private NativeFluidSlots.Snapshot loaded = slots.snapshot();
	private long revision;

	public NativeFluidSlots storage() {
		return slots;
	}

	public void read(CompoundTag data, HolderLookup.Provider registries) {
		original = data.contains("ContainedFluids") ? data.get("ContainedFluids").copy() : null;
		var loadData = data;
		if (original != null) {
			var copy = original instanceof CompoundTag tag ? tag.copy() : new CompoundTag();
			// A non-compound tag counts as malformed, so the loop below marks both sides and the
			// patched copy replaces it.
			var invalid = !(original instanceof CompoundTag);
			var changed = invalid;
			// Sides that are not compounds are replaced by an unresolved marker before decoding
			for (var side = 0; side < 2; side++) {
				if (invalid || copy.contains("Side" + side) && !copy.contains("Side" + side, Tag.TAG_COMPOUND)) {
					var malformed = new CompoundTag();
					malformed.putBoolean("Unresolved", true);
					copy.put("Side" + side, malformed);
					changed = true;
				}
			}
			if (changed) {
				// The caller's tag is copied rather than patched, so data and original stay
				// exactly as read.
				loadData = data.copy();
				loadData.put("ContainedFluids", copy);
			}
		}
		slots.read(loadData, registries);
		loaded = slots.snapshot();
		revision = slots.revision();
	}

	public void write(CompoundTag data) {
		// Unchanged since load: write back exactly what was read
		if (slots.revision() == revision) {
			if (original == null) {
				data.remove("ContainedFluids");
			} else {
				data.put("ContainedFluids", original.copy());
			}
			return;
		}
		var canonical = new CompoundTag();
		slots.write(canonical);
		var current = canonical.getCompound("ContainedFluids");
		var saved = original instanceof CompoundTag tag ? tag.copy() : new CompoundTag();
		// Fluids were loaded although no ContainedFluids key existed, so every side is written
		// even if unchanged.
		var migratedAlias = original == null && loaded.any();
		var snapshot = slots.snapshot();
		for (var side = 0; side < 2; side++) {
			// Slot snapshots are compared by reference, so a side is rewritten only when the
			// storage holds a different slot object for it; a side absent from the canonical tag
			// is removed.
			if (!migratedAlias && snapshot.side(side) == loaded.side(side)) {
				continue;
			}
			var key = "Side" + side;
			saved.remove(key);
			if (current.contains(key)) {
				saved.put(key, current.get(key).copy());
			}
		}
		data.put("ContainedFluids", saved);
	}

	public void writePublic(CompoundTag data, HolderLookup.Provider registries) {
		var saved = new CompoundTag();
		var snapshot = slots.snapshot();
		for (var side = 0; side < 2; side++) {
			var slot = snapshot.side(side);
			var fluid = slot.fluid();
			if (!fluid.isEmpty()) {
				saved.put("Side" + side, FluidStack.CODEC.encodeStart(registries.createSerializationContext(NbtOps.INSTANCE), fluid).getOrThrow());
			} else if (slot.occupied()) {
				var malformed = new CompoundTag();
				malformed.putBoolean("Unresolved", true);
				saved.put("Side" + side, malformed);
			}
		}
		// With both sides empty nothing is written, and any existing key in data is left alone.
		if (!saved.isEmpty()) {
			data.put("ContainedFluids", saved);
		}
	}
}
