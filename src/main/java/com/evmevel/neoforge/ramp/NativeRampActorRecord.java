/*
 * Decides whether a saved entity NBT record still matches a participant from
 * NativeRampActorIntent, reporting it as at its original place, at its transferred destination, or
 * refused with a reason. classify checks identity, a supported type (item, pig or cow), platform
 * data envelopes, passengers, saddle, scale, dimensions, motion and the fall and ground flags, and
 * only then compares the saved position with the participant's from and to. classifyReturn also
 * accepts a record that matches the participant with from and to swapped. returned builds on these
 * to produce a copy of a transferred record placed back at from, within the same chunk, with the
 * support stamp removed.
 */
package com.evmevel.neoforge.ramp;

import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

final class NativeRampActorRecord {
	enum State {
		ORIGINAL,
		TRANSFERRED,
		REFUSED
	}

	/**
	 * Reason is empty for ORIGINAL and TRANSFERRED and set only when refused.
	 */
	record Result(State state, String reason) {}

	private static final Result ORIGINAL = new Result(State.ORIGINAL, "");
	private static final Result TRANSFERRED = new Result(State.TRANSFERRED, "");

	/**
	 * Any RuntimeException raised while reading the tag, including those from vector and the stamp
	 * reader, becomes a refusal instead of escaping.
	 */
	static Result classify(CompoundTag tag, NativeRampActorIntent.Participant actor) {
		try {
			if (!tag.hasUUID("UUID") || !tag.getUUID("UUID").equals(actor.id()) ||
				!tag.contains("id", Tag.TAG_STRING) ||
				!tag.getString("id").equals(actor.type())) {
				return refused("Actor UUID/type differs from intent");
			}
			EntityType<? extends Entity> type = switch (actor.type()) {
				case "minecraft:item" -> EntityType.ITEM;
				case "minecraft:pig" -> EntityType.PIG;
				case "minecraft:cow" -> EntityType.COW;
				default -> null;
			};
			if (type == null || actor.noPhysics()) {
				return refused("Actor physical role is not proven for initial recovery");
			}
			// Animals must carry a non-negative Age, meaning adult, because only adult dimensions
			// are checked.
			if (type != EntityType.ITEM &&
				(!tag.contains("Age", Tag.TAG_INT) || tag.getInt("Age") < 0)) {
				return refused("Only adult animal physical dimensions are proven");
			}
			if (tag.contains("NeoForgeData")) {
				if (!tag.contains("NeoForgeData", Tag.TAG_COMPOUND)) {
					return refused("Unproven actor platform envelope");
				}
				var envelope = tag.getCompound("NeoForgeData");
				// An empty NeoForgeData compound is allowed. Otherwise its only key must be
				// NativeRampSupport, and that stamp must match the actor, type and saved Pos, and
				// the box the type's dimensions give at that Pos.
				if (!envelope.isEmpty()) {
					if (!envelope.getAllKeys().equals(Set.of("NativeRampSupport")) ||
						!envelope.contains("NativeRampSupport", Tag.TAG_COMPOUND)) {
						return refused("Unproven actor platform envelope");
					}
					var support = NativeRampSupportStamp.read(
						envelope.getCompound("NativeRampSupport"));
					if (!support.actor.equals(actor.id()) ||
						!support.type.equals(actor.type()) ||
						!support.position.equals(vector(tag, "Pos")) ||
						!support.body.equals(type.getDimensions()
							.makeBoundingBox(support.position.x, support.position.y,
								support.position.z))) {
						return refused("Actor saved support identity differs from native record");
					}
				}
			}
			// These envelopes are allowed only when absent or present as empty compounds.
			for (var additional : new String[] {"neoforge:attachments", "ForgeCaps", "ForgeData"}) {
				if (tag.contains(additional) &&
					(!tag.contains(additional, Tag.TAG_COMPOUND) ||
						!tag.getCompound(additional).isEmpty())) {
					return refused("Unproven actor platform envelope");
				}
			}
			if (tag.contains("Passengers")) {
				if (!tag.contains("Passengers", Tag.TAG_LIST) ||
					!((ListTag) tag.get("Passengers")).isEmpty()) {
					return refused("Actor passengers require their own recovery protocol");
				}
			}
			if (type == EntityType.PIG && tag.contains("Saddle")) {
				if (!tag.contains("Saddle", Tag.TAG_BYTE) ||
					tag.getByte("Saddle") != 0) {
					return refused("Saddled actor mount requires player recovery support");
				}
			}
			if (type != EntityType.ITEM && !unscaled(tag)) {
				return refused("Actor persisted scale is changed or unproven");
			}
			// The intent's body must equal exactly the box this type's dimensions produce at from.
			var role = type.getDimensions()
				.makeBoundingBox(actor.from().x, actor.from().y, actor.from().z);
			if (!role.equals(actor.body())) {
				return refused("Actor dimensions differ from proven native role");
			}
			var position = vector(tag, "Pos");
			var motion = vector(tag, "Motion");
			// Motion must equal the intent velocity, or that velocity with y set to zero. Any
			// component above 10 in magnitude is refused as well.
			if (!motion.equals(actor.velocity()) &&
				!motion.equals(new Vec3(actor.velocity().x, 0.0, actor.velocity().z)) ||
				Math.abs(motion.x) > 10.0 || Math.abs(motion.y) > 10.0 ||
				Math.abs(motion.z) > 10.0) {
				return refused("Actor persisted velocity changed or is not codec-stable");
			}
			if (!tag.contains("FallDistance", Tag.TAG_FLOAT) ||
				!Float.isFinite(tag.getFloat("FallDistance")) ||
				!tag.contains("OnGround", Tag.TAG_BYTE) ||
				tag.getByte("OnGround") != 0 && tag.getByte("OnGround") != 1) {
				return refused("Actor persisted physical flags are unavailable");
			}
			float fall = tag.getFloat("FallDistance");
			boolean ground = tag.getBoolean("OnGround");
			// A settled state: no fall distance and standing on the ground.
			boolean returned = fall == 0.0F && ground;
			// At from, the record counts as ORIGINAL if it is settled or if its flags equal the
			// intent's. At to, only a settled record counts as TRANSFERRED; for example, Pos equal
			// to to with a fall of 0.5 is refused.
			if (position.equals(actor.from()) &&
				(returned || fall == actor.fall() && ground == actor.ground())) {
				return ORIGINAL;
			}
			if (position.equals(actor.to()) && returned) {
				return TRANSFERRED;
			}
			return refused("Actor persisted position or physical flags changed");
		} catch (RuntimeException failure) {
			return refused("Actor physical record is malformed");
		}
	}

	static Result classifyReturn(CompoundTag tag, NativeRampActorIntent.Participant actor) {
		var direct = classify(tag, actor);
		if (direct.state() != State.REFUSED) {
			return direct;
		}
		// The reversed participant swaps from and to and shifts body by (to - from), so the box
		// still sits at the new start point.
		var reversed = new NativeRampActorIntent.Participant(actor.id(), actor.type(),
			actor.to(), actor.from(),
			actor.body().move(actor.to().subtract(actor.from())), actor.velocity(),
			actor.fall(), actor.ground(), actor.noPhysics(), actor.impulse(),
			actor.hurtMarked());
		// A reversed ORIGINAL means the record is at to with settled flags or flags equal to the
		// intent's; that is reported as TRANSFERRED. Otherwise the first refusal reason is kept.
		return classify(tag, reversed).state() == State.ORIGINAL
			? TRANSFERRED
			: direct;
	}

	static CompoundTag returned(CompoundTag tag, NativeRampActorIntent.Participant actor) {
		return returned(tag, actor, false);
	}

	static CompoundTag returned(CompoundTag tag, NativeRampActorIntent.Participant actor,
		boolean allowReturn) {
		var result = allowReturn ? classifyReturn(tag, actor) : classify(tag, actor);
		if (result.state() != State.TRANSFERRED) {
			throw new IllegalArgumentException("Actor record has no proven transferred position");
		}
		// Both points must fall in the same chunk, found by floor(coordinate) >> 4. For example, x
		// 15.9 is in chunk 0 and x 16.1 is in chunk 1, so that move is rejected.
		if (Mth.floor(actor.from().x) >> 4 != Mth.floor(actor.to().x) >> 4 ||
			Mth.floor(actor.from().z) >> 4 != Mth.floor(actor.to().z) >> 4) {
			throw new IllegalArgumentException("Cross-chunk actor record ownership requires a separate durable handoff");
		}
		// Changes are made on a copy; the tag passed in is left as it was.
		var copy = tag.copy();
		var position = new ListTag();
		position.add(DoubleTag.valueOf(actor.from().x));
		position.add(DoubleTag.valueOf(actor.from().y));
		position.add(DoubleTag.valueOf(actor.from().z));
		copy.put("Pos", position);
		// getCompound returns an empty compound when the key is absent, so this branch is skipped
		// for records without a stamp.
		if (copy.getCompound("NeoForgeData").contains("NativeRampSupport")) {
			var data = copy.getCompound("NeoForgeData").copy();
			data.remove("NativeRampSupport");
			// Drops the envelope entirely when the stamp was its only entry.
			if (data.isEmpty()) {
				copy.remove("NeoForgeData");
			} else {
				copy.put("NeoForgeData", data);
			}
		}
		return copy;
	}

	/**
	 * Unscaled means one of two cases: no attributes at all, or at most one scale entry whose base
	 * is exactly 1.0 and which has no modifiers or an empty modifier list. Every attribute entry
	 * must have a string id.
	 */
	static boolean unscaled(CompoundTag tag) {
		if (!tag.contains("attributes")) {
			return true;
		}
		if (!tag.contains("attributes", Tag.TAG_LIST)) {
			return false;
		}
		var attributes = tag.getList("attributes", Tag.TAG_COMPOUND);
		// The size comparison rejects lists containing non-compound entries; lists of more than
		// 1024 entries are also refused.
		if (attributes.size() != ((ListTag) tag.get("attributes")).size() ||
			attributes.size() > 1024) {
			return false;
		}
		var scale = Attributes.SCALE.unwrapKey().orElseThrow().location().toString();
		boolean present = false;
		for (var base : attributes) {
			var data = (CompoundTag) base;
			if (!data.contains("id", Tag.TAG_STRING)) {
				return false;
			}
			if (!data.getString("id").equals(scale)) {
				continue;
			}
			if (present || !data.contains("base", Tag.TAG_DOUBLE) ||
				data.getDouble("base") != 1.0D) {
				return false;
			}
			present = true;
			if (data.contains("modifiers") &&
				(!data.contains("modifiers", Tag.TAG_LIST) ||
					!((ListTag) data.get("modifiers")).isEmpty())) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Requires exactly three finite doubles. Unlike the intent's coordinate check, no magnitude
	 * limit applies here.
	 */
	private static Vec3 vector(CompoundTag tag, String key) {
		if (!tag.contains(key, Tag.TAG_LIST)) {
			throw new IllegalArgumentException("Missing actor vector");
		}
		var values = tag.getList(key, Tag.TAG_DOUBLE);
		if (values.size() != 3 || ((ListTag) tag.get(key)).size() != 3) {
			throw new IllegalArgumentException("Actor vector shape");
		}
		for (int index = 0; index < 3; index++) {
			if (!Double.isFinite(values.getDouble(index))) {
				throw new IllegalArgumentException("Actor vector finite bounds");
			}
		}
		return new Vec3(values.getDouble(0), values.getDouble(1), values.getDouble(2));
	}

	private static Result refused(String reason) {
		return new Result(State.REFUSED, reason);
	}

	private NativeRampActorRecord() {}
}
