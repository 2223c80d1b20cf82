/*
 * Decides which seat blocks can be carried in a moving assembly, which block positions each seat
 * occupies, and how a carried seat sits, collides and looks. supports, root, pilot and cockpit
 * classify block states. cells and sameAssembly describe multi-block footprints anchored at
 * NativeSeatBlock.lower. cushion and collision combine the block state with the owner tile's saved
 * tag, and appearance and settleCopiedPose reduce that tag to the static fields a copy needs. The
 * same tag keys (ChairStyle, ChairHeight, PilotHeight, CockpitScreenLift, CockpitSeatSlide) are
 * read across these methods, so the tag passed in should be the owner's saved data.
 */
package com.evmevel.neoforge.seating;

import com.evmevel.persistence.ChairSettings;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Assembly, collision, and appearance rules for carried seats. */
public final class NativeCarriedSeat {
	/**
	 * A null state, any block that is not a NativeSeatBlock, and any kind other than these four
	 * give false; root and pilot build on this check.
	 */
	public static boolean supports(BlockState state) {
		return state != null && state.getBlock() instanceof NativeSeatBlock block
				&& (block.kind == NativeSeatKind.CHAIR || block.kind == NativeSeatKind.PILOT
						|| block.kind == NativeSeatKind.ADVANCED || block.kind == NativeSeatKind.COCKPIT);
	}

	public static boolean root(BlockState state) {
		return supports(state) && !NativeSeatBlock.proxy(state);
	}

	/** A non-proxy seat of any kind other than an ordinary chair. */
	public static boolean pilot(BlockState state) {
		return root(state) && ((NativeSeatBlock) state.getBlock()).kind != NativeSeatKind.CHAIR;
	}

	/**
	 * Passing no owner data means a cockpit is never treated as withdrawn, so it reports its full
	 * cells() count.
	 */
	public static List<BlockPos> cells(BlockPos position, BlockState state) {
		return cells(position, state, null);
	}

	/** A cockpit with its seat withdrawn owns only its reduced set of cells. */
	public static List<BlockPos> cells(BlockPos position, BlockState state, CompoundTag owner) {
		if (!supports(state)) return List.of();
		// Every cell is an offset from the lower root, so passing any cell of the same seat gives
		// the same list.
		BlockPos root = NativeSeatBlock.lower(state, position);
		if (state.getBlock() instanceof NativeAdvancedChairBlock assembly) {
			Direction facing = state.getValue(NativeSeatBlock.FACING);
			// A cockpit whose seat slide is retracted uses ownedCells() instead of cells() as the
			// count of part indices to place.
			int count = assembly.kind == NativeSeatKind.COCKPIT && withdrawn(owner) ? assembly.ownedCells() : assembly.cells();
			var result = new ArrayList<BlockPos>(count);
			for (int part = 0; part < count; part++) result.add(root.offset(assembly.offset(part, facing)));
			return List.copyOf(result);
		}
		// Plain two-block seats occupy the root and the block directly above it, e.g. a root at
		// (0,64,0) gives (0,64,0) and (0,65,0).
		return List.of(root, root.above());
	}

	/**
	 * Two states belong to one seat only if they share block, facing and lower root; the branches
	 * then require distinct parts.
	 */
	public static boolean sameAssembly(BlockPos position, BlockState state, BlockPos other, BlockState otherState) {
		if (!otherState.is(state.getBlock())
				|| state.getValue(NativeSeatBlock.FACING) != otherState.getValue(NativeSeatBlock.FACING)
				|| !NativeSeatBlock.lower(state, position).equals(NativeSeatBlock.lower(otherState, other))) return false;
		if (state.getBlock() instanceof NativeAdvancedChairBlock assembly) {
			int first = assembly.partIndex(state);
			int second = assembly.partIndex(otherState);
			// The part indices must differ, and each state must be exactly the state the assembly
			// builds for its index, so a state with other property values is rejected.
			return first != second && assembly.stateFor(state, first) == state && assembly.stateFor(state, second) == otherState;
		}
		// A two-block seat pairs exactly one upper and one lower half.
		return state.getValue(NativeSeatBlock.UPPER) != otherState.getValue(NativeSeatBlock.UPPER);
	}

	public static boolean carries(NativeChairEntity tile) {
		if (!supports(tile.getBlockState()) || tile.inert()) return false;

		// A proxy is carried only for pilot seats or when its tile allows sharing.
		if (NativeSeatBlock.proxy(tile.getBlockState())) return tile.kind() == NativeSeatKind.PILOT || tile.proxyShareable();
		// A non-proxy cockpit is carried only while neither its screen lift nor its seat slide is
		// moving at the current game time; without a level the check is skipped and it is carried.
		return tile.kind() != NativeSeatKind.COCKPIT || tile.getLevel() == null
				|| (!tile.lift().moving(tile.getLevel().getGameTime()) && !tile.slideTimeline().moving(tile.getLevel().getGameTime()));
	}

	public static boolean cockpit(BlockState state) {
		return state.getBlock() instanceof NativeCockpitBlock && !NativeSeatBlock.proxy(state);
	}

	/** A copied block is static. Preserve its final pose without reproducing intermediate motion. */
	public static void settleCopiedPose(CompoundTag saved) {
		for (String key : List.of("CockpitScreenLift", "CockpitSeatSlide")) {
			if (!saved.contains(key)) continue;
			NativeCockpitLift motion = NativeCockpitLift.read(saved, key);
			// Each timeline present is rebuilt with its retracted target and revision kept, the
			// second value set to 1 when retracted and 0 otherwise, and the third to 0.
			new NativeCockpitLift(motion.retracted(), motion.retracted() ? 1 : 0, 0, motion.revision()).write(saved, key);
		}
	}

	/** The front monitor position: 1.0 when retracted, otherwise 0.0. */
	public static double monitorPosition(CompoundTag owner) {
		// A null owner reads as not retracted.
		return owner != null && NativeCockpitLift.read(owner).retracted() ? 1.0 : 0.0;
	}

	public static boolean rearReservation(BlockState state) {
		// Cockpit part indices at or past cells() lie outside the range cells() enumerates.
		return state.getBlock() instanceof NativeCockpitBlock cockpit && cockpit.partIndex(state) >= cockpit.cells();
	}

	public static boolean withdrawn(CompoundTag owner) {
		// A null owner or a slide that is not retracted gives false.
		return owner != null && NativeCockpitLift.read(owner, "CockpitSeatSlide").retracted();
	}

	/**
	 * The cast requires a NativeSeatBlock; PILOT falls to the default branch, and COCKPIT uses the
	 * slide position as 1.0 or 0.0.
	 */
	public static Vec3 cushion(BlockState state, CompoundTag data) {
		int height = pilotHeight(data);
		NativeSeatBlock block = (NativeSeatBlock) state.getBlock();
		Direction facing = state.getValue(NativeSeatBlock.FACING);
		return switch (block.kind) {
			case CHAIR -> new Vec3(0.5, ChairSettings.cushion(style(data), height(data)), 0.5);
			case ADVANCED -> NativeAdvancedChairGeometry.cushion(facing, height);
			case COCKPIT -> NativeCockpitGeometry.cushion(facing, withdrawn(data) ? 1.0 : 0.0);
			default -> new Vec3(0.5, ChairSettings.pilotCushion(height), 0.5);
		};
	}

	/**
	 * A null result means no custom shape applies to this state, including a lower chair half.
	 */
	public static List<AABB> collision(BlockState state, CompoundTag owner) {
		if (state.getBlock() instanceof NativeAdvancedChairBlock assembly && assembly.kind == NativeSeatKind.ADVANCED) {
			return NativeAdvancedChairGeometry.shape(state.getValue(NativeSeatBlock.FACING), pilotHeight(owner), assembly.partIndex(state)).toAabbs();
		}
		if (state.getBlock() instanceof NativeCockpitBlock cockpit) {
			return NativeCockpitGeometry.shape(cockpit.partIndex(state), state.getValue(NativeSeatBlock.FACING),
					NativeCockpitLift.read(owner).retracted() ? 1.0 : 0.0, withdrawn(owner) ? 1.0 : 0.0).toAabbs();
		}
		if (state.getBlock() instanceof NativeSeatBlock block && block.kind == NativeSeatKind.CHAIR && state.getValue(NativeSeatBlock.UPPER)) {
			// The upper half sits one block above the root, so the box stops at the back height
			// minus 1; a back height of 1.5 gives a box 0.5 tall.
			return List.of(new AABB(0, 0, 0, 1, ChairSettings.back(style(owner), height(owner)) - 1.0, 1));
		}
		return null;
	}

	private static int style(CompoundTag data) {
		return data == null ? 0 : ChairSettings.style(data.getInt("ChairStyle"));
	}

	private static int height(CompoundTag data) {
		// Tag type 3 is an int, so ChairSettings can tell a missing ChairHeight from a stored 0.
		return ChairSettings.height(data != null && data.contains("ChairHeight", 3), data == null ? 0 : data.getInt("ChairHeight"));
	}

	private static int pilotHeight(CompoundTag data) {
		return data == null ? 0 : ChairSettings.pilotHeight(data.getInt("PilotHeight"));
	}

	/**
	 * A fresh tag is built holding only normalized appearance fields, so unknown or out-of-range
	 * raw values never reach the copy.
	 */
	public static CompoundTag appearance(BlockState state, CompoundTag raw) {
		CompoundTag out = new CompoundTag();
		// A proxy carries no appearance state.
		if (NativeSeatBlock.proxy(state)) return out;
		NativeSeatKind kind = ((NativeSeatBlock) state.getBlock()).kind;
		if (kind == NativeSeatKind.CHAIR) {
			out.putInt("ChairStyle", style(raw));
			out.putInt("ChairHeight", height(raw));
			int angle = ChairSettings.angle(raw.getInt("ChairAngle"));
			// A zero angle is left out of the tag.
			if (angle != 0) out.putInt("ChairAngle", angle);
			return out;
		} else {
			if (raw.contains("PilotHeight", 3)) out.putInt("PilotHeight", pilotHeight(raw));
			// Pilot seats carry only their height.
			if (kind == NativeSeatKind.PILOT) return out;
			int casing = raw.getInt("SideTexture");
			if (raw.contains("SideTexture", 3) && NativeCockpitOptions.validCasing(casing)) out.putInt("SideTexture", casing);
			if (kind == NativeSeatKind.COCKPIT) {
				// A stored 1 stays 1; any other value, including a missing 0, becomes 2.
				out.putInt("CockpitThrottles", raw.getInt("CockpitThrottles") == 1 ? 1 : 2);
				for (String key : List.of("CockpitScreenLift", "CockpitSeatSlide")) {
					boolean target = NativeCockpitLift.read(raw, key).retracted();
					// Unlike settleCopiedPose, the revision is reset to 0 here.
					new NativeCockpitLift(target, target ? 1 : 0, 0, 0).write(out, key);
				}
			}
			NativeCockpitTouch.project(kind, raw, out);
			// Only the visible fields of this seat's known controls are copied.
			var controls = new ListTag();
			// List element type 10 is a compound, so only compound entries are read.
			for (Tag entry : raw.getList("CockpitControls", 10)) {
				CompoundTag source = (CompoundTag) entry;
				String id = source.getString("Id");
				if (kind == NativeSeatKind.COCKPIT
						? id.equals("throttle_left") || id.equals("throttle_right")
						: id.equals("slider_left") || id.equals("slider_right")) {
					CompoundTag control = new CompoundTag();
					control.putString("Id", id);
					if (source.contains("Kind", 3)) control.putInt("Kind", source.getInt("Kind"));
					if (source.contains("Until", 4)) control.putLong("Until", source.getLong("Until"));
					control.putInt("Level", Math.clamp(source.getInt("Level"), 0, 15));
					// Min is held to 0..13 so Max always has room for a gap of 2; e.g. Min 5 with
					// Max 6 stores Max 7, and Min 14 becomes 13.
					int minimum = Math.clamp(source.contains("Min", 3) ? source.getInt("Min") : 5, 0, 13);
					control.putInt("Min", minimum);
					control.putInt("Max", Math.clamp(source.contains("Max", 3) ? source.getInt("Max") : 15, minimum + 2, 15));
					controls.add(control);
				}
			}
			// An empty control list is left out rather than written empty.
			if (!controls.isEmpty()) out.put("CockpitControls", controls);
			return out;
		}
	}

	private NativeCarriedSeat() {}
}
