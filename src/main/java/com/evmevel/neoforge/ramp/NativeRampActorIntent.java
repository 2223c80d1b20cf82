/*
 * Holds a checked, storable record of the entities (actors) moved by one operation: each
 * participant's identity, type, start and end points, body box, velocity and physical flags. The
 * constructor sorts participants by UUID and rejects empty, oversized, duplicate or out-of-range
 * input, so every instance obeys the same limits. write encodes the record to NBT. read accepts
 * only a tag whose keys, tag types, schema, operation, dimension and root match what the caller
 * expects, then rebuilds through the constructor so every check runs again.
 */
package com.evmevel.neoforge.ramp;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public record NativeRampActorIntent(UUID operation, String dimension, BlockPos root,
	List<Participant> participants) {
	public static final int MAX_ACTORS = 8192;
	public static final int MAX_BYTES = 4 * 1024 * 1024;
	/**
	 * Exact key sets for keys(): a tag with a missing key or any extra key is rejected.
	 */
	private static final Set<String> HEADER =
		Set.of("Schema", "Operation", "Dimension", "Root", "Actors");
	private static final Set<String> ACTOR = Set.of("Id", "Type", "From", "To", "Body",
		"Velocity", "Fall", "Ground", "NoPhysics", "Impulse", "HurtMarked");

	public record Participant(UUID id, String type, Vec3 from, Vec3 to, AABB body, Vec3 velocity,
		float fall, boolean ground, boolean noPhysics, boolean impulse, boolean hurtMarked) {
		/**
		 * Type must be a canonical resource id, and vectors must be finite and within the world
		 * coordinate limit. Each body axis must have a size in (0, 64], and fall must be finite
		 * and in [0, 1e9].
		 */
		public Participant {
			Objects.requireNonNull(id);
			resource(type);
			vector(from);
			vector(to);
			vector(velocity);
			Objects.requireNonNull(body);
			for (var value : new double[] {body.minX, body.minY, body.minZ, body.maxX,
				body.maxY, body.maxZ}) {
				finite(value);
			}
			// AABB orders its min and max corners, so a reversed box cannot reach this check; a
			// zero-thickness box, such as minY equal to maxY, fails here.
			if (body.getXsize() <= 0 || body.getYsize() <= 0 || body.getZsize() <= 0
				|| body.getXsize() > 64 || body.getYsize() > 64 || body.getZsize() > 64
				|| !Float.isFinite(fall) || fall < 0 || fall > 1_000_000_000) {
				throw new IllegalArgumentException("Ramp actor physical bounds");
			}
		}
	}

	public NativeRampActorIntent(UUID operation, String dimension, BlockPos root,
		List<Participant> participants) {
		Objects.requireNonNull(operation);
		resource(dimension);
		// Copies a possibly mutable BlockPos so that later changes to the caller's position cannot
		// move this record.
		root = Objects.requireNonNull(root).immutable();
		var ordered = new ArrayList<>(participants);
		// Sorting by UUID makes the stored order, and therefore write's output, independent of the
		// order the caller supplied.
		ordered.sort(Comparator.comparing(Participant::id));
		participants = List.copyOf(ordered);
		if (participants.isEmpty() || participants.size() > MAX_ACTORS) {
			throw new IllegalArgumentException("Ramp actor count");
		}
		var identities = new HashSet<UUID>();
		// Estimated retained size: 1024 plus 384 per actor plus two bytes per type character. For
		// 8192 actors of type "minecraft:item" (14 characters) that is 1024 + 8192 × 412 =
		// 3,376,128, under the 4 MiB limit.
		long bytes = 1024;
		for (var actor : participants) {
			if (!identities.add(actor.id())) {
				throw new IllegalArgumentException("Duplicate Ramp actor");
			}
			for (var point : List.of(actor.from(), actor.to(),
				new Vec3(actor.body().minX, actor.body().minY, actor.body().minZ),
				new Vec3(actor.body().maxX, actor.body().maxY, actor.body().maxZ))) {
				// From, to and both body corners must each lie within 128 blocks of root on every
				// axis.
				if (Math.abs(point.x - root.getX()) > 128
					|| Math.abs(point.y - root.getY()) > 128
					|| Math.abs(point.z - root.getZ()) > 128) {
					throw new IllegalArgumentException("Ramp actor outside operation bounds");
				}
			}
			// Must stay in step with retainedBytes, which repeats this estimate for a built
			// record.
			bytes += 384 + (long) actor.type().length() * 2;
		}
		if (bytes > MAX_BYTES) {
			throw new IllegalArgumentException("Ramp actor retained budget");
		}
		this.operation = operation;
		this.dimension = dimension;
		this.root = root;
		this.participants = participants;
	}

	public long retainedBytes() {
		long bytes = 1024;
		for (var actor : participants) {
			bytes += 384 + (long) actor.type().length() * 2;
		}
		return bytes;
	}

	public CompoundTag write() {
		var tag = new CompoundTag();
		tag.putInt("Schema", 1);
		tag.putUUID("Operation", operation);
		tag.putString("Dimension", dimension);
		tag.putIntArray("Root", new int[] {root.getX(), root.getY(), root.getZ()});
		var list = new ListTag();
		for (var actor : participants) {
			var data = new CompoundTag();
			data.putUUID("Id", actor.id());
			data.putString("Type", actor.type());
			data.put("From", numbers(actor.from().x, actor.from().y, actor.from().z));
			data.put("To", numbers(actor.to().x, actor.to().y, actor.to().z));
			data.put("Body", numbers(actor.body().minX, actor.body().minY, actor.body().minZ,
				actor.body().maxX, actor.body().maxY, actor.body().maxZ));
			data.put("Velocity",
				numbers(actor.velocity().x, actor.velocity().y, actor.velocity().z));
			data.putFloat("Fall", actor.fall());
			data.putBoolean("Ground", actor.ground());
			data.putBoolean("NoPhysics", actor.noPhysics());
			data.putBoolean("Impulse", actor.impulse());
			data.putBoolean("HurtMarked", actor.hurtMarked());
			list.add(data);
		}
		tag.put("Actors", list);
		// Checks the real encoded size as well as the estimate made in the constructor.
		if (tag.sizeInBytes() > MAX_BYTES) {
			throw new IllegalArgumentException("Ramp actor encoded budget");
		}
		return tag;
	}

	/**
	 * The expected operation, dimension and root come from the caller. A stored tag that belongs
	 * to a different operation or place is refused rather than loaded.
	 */
	public static NativeRampActorIntent read(CompoundTag tag, UUID operation, String dimension,
		BlockPos root) {
		keys(tag, HEADER);
		typed(tag, "Schema", Tag.TAG_INT);
		typed(tag, "Dimension", Tag.TAG_STRING);
		typed(tag, "Root", Tag.TAG_INT_ARRAY);
		typed(tag, "Actors", Tag.TAG_LIST);
		var roundTripRoot = tag.getIntArray("Root");
		// Operation is checked with hasUUID because a UUID is stored as an int array, not as a
		// separate tag type.
		if (tag.getInt("Schema") != 1 || !tag.hasUUID("Operation")
			|| !operation.equals(tag.getUUID("Operation"))
			|| !dimension.equals(tag.getString("Dimension")) || roundTripRoot.length != 3
			|| roundTripRoot[0] != root.getX() || roundTripRoot[1] != root.getY()
			|| roundTripRoot[2] != root.getZ() || tag.sizeInBytes() > MAX_BYTES) {
			throw new IllegalArgumentException("Ramp actor intent identity/schema");
		}
		var actors = tag.getList("Actors", Tag.TAG_COMPOUND);
		// getList returns an empty list when the elements are not compounds. Comparing against the
		// raw list's size rejects a list of any other element type.
		if (actors.size() != ((ListTag) tag.get("Actors")).size() || actors.isEmpty()
			|| actors.size() > MAX_ACTORS) {
			throw new IllegalArgumentException("Ramp actor list");
		}
		var result = new ArrayList<Participant>(actors.size());
		for (var base : actors) {
			var data = (CompoundTag) base;
			keys(data, ACTOR);
			if (!data.hasUUID("Id")) {
				throw new IllegalArgumentException("Ramp actor UUID");
			}
			typed(data, "Type", Tag.TAG_STRING);
			typed(data, "Fall", Tag.TAG_FLOAT);
			var from = values(data, "From", 3);
			var to = values(data, "To", 3);
			var body = values(data, "Body", 6);
			// Checked before building the AABB, because its constructor would silently swap min
			// and max.
			if (body[3] <= body[0] || body[4] <= body[1] || body[5] <= body[2]) {
				throw new IllegalArgumentException("Ramp actor reversed body");
			}
			var velocity = values(data, "Velocity", 3);
			result.add(new Participant(data.getUUID("Id"), data.getString("Type"),
				new Vec3(from[0], from[1], from[2]), new Vec3(to[0], to[1], to[2]),
				new AABB(body[0], body[1], body[2], body[3], body[4], body[5]),
				new Vec3(velocity[0], velocity[1], velocity[2]), data.getFloat("Fall"),
				flag(data, "Ground"), flag(data, "NoPhysics"), flag(data, "Impulse"),
				flag(data, "HurtMarked")));
		}
		// Rebuilding through the constructor reapplies the sorting, duplicate, range and budget
		// checks.
		return new NativeRampActorIntent(operation, dimension, root, result);
	}

	private static void resource(String value) {
		// Only a canonical id passes: the parsed form must print back to the same string. For
		// example, "pig" parses as "minecraft:pig" and is rejected.
		var parsed = value == null || value.length() > 256
			? null
			: ResourceLocation.tryParse(value);
		if (parsed == null || !parsed.toString().equals(value)) {
			throw new IllegalArgumentException("Ramp actor resource identity");
		}
	}

	private static void vector(Vec3 value) {
		Objects.requireNonNull(value);
		finite(value.x);
		finite(value.y);
		finite(value.z);
	}

	private static void finite(double value) {
		// Limit is the world border distance plus the 128-block operation margin, that is
		// 30,000,128.
		if (!Double.isFinite(value) || Math.abs(value) > 30_000_000 + 128) {
			throw new IllegalArgumentException("Ramp actor finite coordinate");
		}
	}

	private static ListTag numbers(double... values) {
		var tag = new ListTag();
		for (var value : values) {
			tag.add(DoubleTag.valueOf(value));
		}
		return tag;
	}

	private static double[] values(CompoundTag tag, String key, int count) {
		typed(tag, key, Tag.TAG_LIST);
		var list = tag.getList(key, Tag.TAG_DOUBLE);
		// The second size check rejects lists whose elements are not doubles, since getList would
		// then return an empty list.
		if (list.size() != count || ((ListTag) tag.get(key)).size() != count) {
			throw new IllegalArgumentException("Ramp actor vector shape");
		}
		var result = new double[count];
		for (int index = 0; index < count; index++) {
			result[index] = list.getDouble(index);
		}
		return result;
	}

	private static boolean flag(CompoundTag tag, String key) {
		typed(tag, key, Tag.TAG_BYTE);
		var value = tag.getByte(key);
		// Bytes other than 0 and 1 are rejected instead of being read as true.
		if (value != 0 && value != 1) {
			throw new IllegalArgumentException("Ramp actor flag");
		}
		return value == 1;
	}

	private static void keys(CompoundTag tag, Set<String> keys) {
		if (!tag.getAllKeys().equals(keys)) {
			throw new IllegalArgumentException("Unknown Ramp actor fields");
		}
	}

	private static void typed(CompoundTag tag, String key, int type) {
		if (!tag.contains(key, type)) {
			throw new IllegalArgumentException("Ramp actor field type " + key);
		}
	}
}
