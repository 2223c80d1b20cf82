/*
 * Holds and serializes an immutable snapshot of a ramp's runtime control state. The snapshot
 * covers the owner, the block entity type id, the root block state with ACTIVE cleared, the active
 * frame, optional queued settings, the requested and signal levels, and the status flags. write()
 * produces a schema-1 compound, and read() accepts only a compound that write() itself would
 * produce: it re-serializes the decoded value and rejects any difference. requireRoot() then ties
 * a decoded snapshot to a live entity by owner, type id and normalized state.
 */
package com.evmevel.neoforge.ramp;

import com.evmevel.neoforge.transfer.NativeRawCell;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

final class NativeRampRuntime {
	static final String KEY = "NativeRampRuntime";
	static final String OWNER = "NativeRampOwner";
	/**
	 * Exact key set that write() emits when nothing is queued. read() rejects a compound with any
	 * extra or missing key, and accepts Queued through withQueued() only when that key is present.
	 */
	private static final Set<String> KEYS = Set.of("Schema", "Owner", "RootType", "RootState", "Frame", "Requested", "Signal", "SignalKnown", "Held", "Error", "Status");
	final UUID owner;
	final ResourceLocation type;
	final BlockState rootState;
	final NativeRampActiveState frame;
	final NativeRampSettings queued;
	final double requested;
	final double signal;
	final boolean signalKnown;
	final boolean held;
	final boolean error;
	final String status;

	/**
	 * Rejects requested or signal values that are non-finite (NaN included) or outside [0, 1], a
	 * status longer than 256 chars, a root block that is not a NativeRampBlock, and a type id
	 * absent from the block entity type registry. A null queued means nothing is queued.
	 */
	NativeRampRuntime(UUID owner, ResourceLocation type, BlockState rootState, NativeRampActiveState frame, NativeRampSettings queued, double requested, double signal, boolean signalKnown, boolean held, boolean error, String status) {
		this.owner = Objects.requireNonNull(owner);
		this.type = Objects.requireNonNull(type);
		// Stores the state with ACTIVE forced off, so two snapshots of the same root compare equal
		// whether or not the root was running.
		this.rootState = normalized(Objects.requireNonNull(rootState));
		this.frame = Objects.requireNonNull(frame);
		this.queued = queued;
		this.requested = requested;
		this.signal = signal;
		this.signalKnown = signalKnown;
		this.held = held;
		this.error = error;
		this.status = Objects.requireNonNull(status);
		if(!Double.isFinite(requested) || requested < 0.0D || requested > 1.0D || !Double.isFinite(signal) || signal < 0.0D || signal > 1.0D || status.length() > 256) {
			throw new IllegalArgumentException("Ramp runtime control bounds");
		}
		if(!(rootState.getBlock() instanceof NativeRampBlock) || !BuiltInRegistries.BLOCK_ENTITY_TYPE.containsKey(type)) {
			throw new IllegalArgumentException("Ramp runtime root family");
		}
	}

	private static Set<String> withQueued() {
		HashSet<String> keys = new HashSet<>(KEYS);
		keys.add("Queued");
		return keys;
	}

	/**
	 * Returns true when an item tag carries the owner key, a runtime projection or a journal entry
	 * under NeoForgeData; any one of the three is enough.
	 */
	static boolean itemAuthority(CompoundTag tag) {
		return tag.contains(OWNER) || tag.contains(KEY) || tag.getCompound("NeoForgeData").contains("VandorRampJournal");
	}

	/**
	 * Blocks without an ACTIVE property are returned unchanged. BlockState values are shared per
	 * property combination, which is what lets requireRoot compare the result with !=.
	 */
	static BlockState normalized(BlockState state) {
		return state.hasProperty(NativeRampBlock.ACTIVE) ? state.setValue(NativeRampBlock.ACTIVE, Boolean.FALSE) : state;
	}

	CompoundTag write() {
		CompoundTag tag = new CompoundTag();
		tag.putInt("Schema", 1);
		tag.putUUID("Owner", owner);
		tag.putString("RootType", type.toString());
		tag.put("RootState", NbtUtils.writeBlockState(rootState));
		tag.put("Frame", frame.write());
		tag.putDouble("Requested", requested);
		tag.putDouble("Signal", signal);
		tag.putBoolean("SignalKnown", signalKnown);
		tag.putBoolean("Held", held);
		tag.putBoolean("Error", error);
		tag.putString("Status", status);
		// Queued is written only when non-null, which matches the two key sets that read()
		// accepts.
		if(queued != null) {
			CompoundTag settings = new CompoundTag();
			queued.writeChoices(settings);
			tag.put("Queued", settings);
		}
		return tag;
	}

	static NativeRampRuntime read(CompoundTag tag, BlockPos root, HolderLookup.Provider registries) {
		// Cheap structural checks run first: a 512 KiB size cap, the exact key set, schema 1, and
		// the tag types of the keys that need parsing. scalar, flag and text type-check the
		// remaining fields.
		if(tag.sizeInBytes() > 512 * 1024 || !tag.getAllKeys().equals(tag.contains("Queued") ? withQueued() : KEYS) || !tag.contains("Schema", Tag.TAG_INT) || tag.getInt("Schema") != 1 || !tag.hasUUID("Owner") || !tag.contains("RootType", Tag.TAG_STRING) || !tag.contains("RootState", Tag.TAG_COMPOUND) || !tag.contains("Frame", Tag.TAG_COMPOUND)) {
			throw new IllegalArgumentException("Unknown Ramp runtime projection schema");
		}
		ResourceLocation type = ResourceLocation.tryParse(tag.getString("RootType"));
		// Requires the id to print back exactly as stored. A shorthand such as "stone" parses to
		// minecraft:stone and is therefore rejected.
		if(type == null || !type.toString().equals(tag.getString("RootType"))) {
			throw new IllegalArgumentException("Ramp runtime root type");
		}
		BlockState state = NativeRawCell.decodePalette(registries, tag.getCompound("RootState"), Map.of());
		NativeRampSettings queued = null;
		if(tag.contains("Queued")) {
			if(!tag.contains("Queued", Tag.TAG_COMPOUND)) throw new IllegalArgumentException("Ramp queued settings type");
			queued = NativeRampSettings.read(tag.getCompound("Queued"));
			// Re-serializes the parsed settings and requires the stored compound to match. Legacy
			// or extra keys that NativeRampSettings.read would tolerate or clamp are refused here.
			CompoundTag canonical = new CompoundTag();
			queued.writeChoices(canonical);
			if(!canonical.equals(tag.getCompound("Queued"))) throw new IllegalArgumentException("Unknown queued Ramp settings");
		}
		NativeRampRuntime value = new NativeRampRuntime(tag.getUUID("Owner"), type, state, NativeRampActiveState.read(tag.getCompound("Frame"), root), queued, scalar(tag, "Requested"), scalar(tag, "Signal"), flag(tag, "SignalKnown"), flag(tag, "Held"), flag(tag, "Error"), text(tag, "Status"));
		// Final round trip: if the constructor would alter any value, write() differs from the
		// input and the tag is rejected. For example, a RootState with ACTIVE true is flipped to
		// false by normalized().
		if(!value.write().equals(tag)) throw new IllegalArgumentException("Noncanonical Ramp runtime projection");
		return value;
	}

	private static double scalar(CompoundTag tag, String key) {
		if(!tag.contains(key, Tag.TAG_DOUBLE)) throw new IllegalArgumentException("Ramp runtime control scalar type");
		return tag.getDouble(key);
	}

	private static boolean flag(CompoundTag tag, String key) {
		// Only a byte of exactly 0 or 1 is accepted. A byte of 2, which getBoolean would read as
		// true, is refused so that the round trip in read() stays exact.
		if(!tag.contains(key, Tag.TAG_BYTE) || tag.getByte(key) != 0 && tag.getByte(key) != 1) throw new IllegalArgumentException("Ramp runtime control flag type");
		return tag.getBoolean(key);
	}

	private static String text(CompoundTag tag, String key) {
		if(!tag.contains(key, Tag.TAG_STRING)) throw new IllegalArgumentException("Ramp runtime control text type");
		return tag.getString(key);
	}

	void requireRoot(NativeRampEntity entity, UUID expectedOwner) {
		// All three checks must pass. The entity's current state is normalized the same way as the
		// stored one before the identity comparison.
		if(!owner.equals(expectedOwner) || !type.equals(BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(entity.getType())) || normalized(entity.getBlockState()) != rootState) {
			throw new IllegalArgumentException("Saved Ramp root identity/state differs from ACTIVE receipt");
		}
	}
}
