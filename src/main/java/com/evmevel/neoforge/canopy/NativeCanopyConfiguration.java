/*
 * Applies requested canopy settings on the server, either by restaging settings on entities
 * already in place ("paint") or by rebuilding the block footprint. Paint is used for kinds without
 * settings data, and for released canopies whose shape fields are unchanged. A rebuild first
 * checks every old and new cell, then snapshots block states and entity NBT. It then writes new
 * cells, clears dropped cells and stages the settings. Any RuntimeException during the rebuild
 * triggers a rollback that rewrites the stored states and reloads the saved entity data; if a cell
 * cannot be restored, the controller keeps its saved data for recovery.
 */
package com.evmevel.neoforge.canopy;

import com.mojang.logging.LogUtils;
import com.evmevel.persistence.CanopySettingsData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Server-authoritative shape configuration orchestration with block/entity rollback. */
public final class NativeCanopyConfiguration {
	private NativeCanopyConfiguration() {
	}

	public interface Access extends NativeCanopyReservations.Access {
		/**
		 * A null player skips the permission checks, leaving only the load check.
		 */
		default boolean editable(NativeCanopyEntity origin, Player player, BlockPos position) {
			return loaded(origin, position) && (player == null || (
					origin.getLevel().mayInteract(player, position)
							&& player.mayUseItemAt(position, Direction.UP, player.getMainHandItem())
			));
		}

		default boolean replaceable(NativeCanopyEntity origin, BlockPos position) {
			// A cell must be loaded, inside build height and the world border, and either
			// replaceable or shared.
			return loaded(origin, position)
					&& !origin.getLevel().isOutsideBuildHeight(position)
					&& origin.getLevel().getWorldBorder().isWithinBounds(position)
					&& (state(origin, position).canBeReplaced() || shared(origin, position));
		}
	}

	public static final Access WORLD = new Access() {
	};

	private static List<BlockPos> cells(NativeCanopyEntity owner) {
		return NativeCanopyFootprint.cells(
				owner.kind(), owner.getBlockPos(), owner.facing(), owner.settings(), owner.links());
	}

	private static boolean own(Access access, NativeCanopyEntity owner, BlockPos position) {
		NativeCanopyEntity found = access.entity(owner, position);

		// A cell counts as owned when its entity sits in a block of the owner's block type and its
		// links anchor is the owner's position.
		return found != null
				&& access.state(owner, position).is(owner.getBlockState().getBlock())
				&& owner.getBlockPos().equals(found.links().anchor());
	}

	private static boolean sameShape(CanopySettingsData left, CanopySettingsData right) {
		// Only these eight fields make up the shape; a request differing only in other fields
		// counts as the same shape.
		return left.depth == right.depth
				&& left.scale == right.scale
				&& left.mount == right.mount
				&& left.hinge == right.hinge
				&& left.openable == right.openable
				&& left.motion == right.motion
				&& left.slideForward == right.slideForward
				&& left.angle == right.angle;
	}

	private static boolean legal(NativeCanopyEntity owner, NativeCanopySettings requested) {
		CanopySettingsData current = owner.settings().data();
		CanopySettingsData settings = requested.data();
		// While the canopy is not fully closed (progress above 0), the motion-related fields must
		// stay as they are; mount may never change.
		boolean motionStable = owner.links().progress() == 0.0F
				|| (settings.motion == current.motion
				&& settings.slideForward == current.slideForward
				&& settings.angle == current.angle
				&& settings.hinge == current.hinge
				&& settings.openable == current.openable);

		return settings.valid()
				&& requested.supportsGlazing(owner.kind())
				&& settings.mount == current.mount
				&& (!owner.kind().equals("canopy") || settings.angle <= 2)
				&& (!owner.kind().equals("long_canopy") || settings.angle <= 3)
				&& motionStable;
	}

	private static boolean paint(NativeCanopyEntity owner, Player player,
			NativeCanopySettings settings, Access access, boolean performing) {
		ArrayList<NativeCanopyEntity> changed = new ArrayList<>();
		// performing repaints every member of the assembly; otherwise only the owner's own
		// reserved cells are touched.
		List<NativeCanopyEntity> members = performing
				? NativeCanopyLifecycle.members(owner)
				: List.of(owner);

		// Example: owner width 6 with a model width of 2 requires exactly 3 members; any other
		// count refuses the repaint.
		if (performing && members.size()
				!= owner.width() / NativeCanopyModels.builtin().dimensions(owner.kind()).width()) {
			return false;
		}

		for (NativeCanopyEntity member : members) {
			for (BlockPos position : NativeCanopyFootprint.reserved(
					cells(member), member.links().released())) {
				NativeCanopyEntity found = access.entity(owner, position);

				// Every cell is checked before anything is staged, so a refusal leaves all
				// settings unchanged.
				if (found == null || found.inert() || !access.editable(owner, player, position)
						|| (performing
						? NativeCanopyLifecycle.owner(found) != owner
						: NativeCanopyLifecycle.constituent(found) != owner)) {
					return false;
				}

				changed.add(found);
			}
		}

		// Settings are staged on all entities before any is notified, so no notification sees a
		// half-updated assembly.
		for (NativeCanopyEntity entity : changed) {
			entity.stageSettings(settings);
		}

		for (NativeCanopyEntity entity : changed) {
			entity.notifyChanged();
		}

		NativeCanopyControl.settingsChanged(owner);
		return true;
	}

	public static boolean apply(NativeCanopyEntity owner, Player player,
			NativeCanopySettings requested) {
		return apply(owner, player, requested, WORLD);
	}

	public static boolean apply(NativeCanopyEntity owner, Player player,
			NativeCanopySettings requested, Access access) {
		// Spectators can never change settings.
		if (player != null && player.isSpectator()) {
			return false;
		}

		if (!(owner.getLevel() instanceof ServerLevel level)
				|| !level.getServer().isSameThread()
				|| !owner.available()
				|| !NativeCanopyLifecycle.installed(owner)
				|| !owner.publication().draws()
				|| !legal(owner, requested)) {
			return false;
		}

		if (!CanopySettingsData.supports(owner.kind())) {
			return paint(owner, player, requested, access, true);
		}

		List<BlockPos> oldCells = cells(owner);
		LinkedHashSet<BlockPos> oldSet = new LinkedHashSet<>(oldCells);
		// The new footprint is computed from the requested settings, keeping the current centered
		// flag.
		List<BlockPos> newCells = NativeCanopyFootprint.shell(
				owner.kind(), owner.getBlockPos(), owner.facing(), requested, owner.links().centered());

		if (!owner.links().released().isEmpty()) {
			// Same shape with released cells only needs new settings on the owner's own cells, so
			// no footprint change happens.
			if (sameShape(owner.settings().data(), requested.data())) {
				return paint(owner, player, requested, access, false);
			}

			for (BlockPos position : oldSet) {
				if (!access.editable(owner, player, position)
						|| (!owner.links().released().contains(oldCells.indexOf(position))
						&& !own(access, owner, position))) {
					return false;
				}
			}

			for (BlockPos position : newCells) {
				if (!access.editable(owner, player, position)
						|| (!oldSet.contains(position) && !access.replaceable(owner, position))) {
					return false;
				}
			}

			// Released cells must be restored before the footprint can change.
			if (!NativeCanopyReservations.restoreFootprint(owner, access)) {
				return false;
			}
		}

		// After any restore, every old cell must now be editable and owned, with no released
		// exemption.
		for (BlockPos position : oldSet) {
			if (!access.editable(owner, player, position)
					|| !own(access, owner, position)) {
				return false;
			}
		}

		for (BlockPos position : newCells) {
			if (!access.editable(owner, player, position)
					|| (!oldSet.contains(position) && !access.replaceable(owner, position))) {
				return false;
			}
		}

		// Union of old and new cells; each one's state and entity data is snapshotted before any
		// write so rollback can restore it.
		LinkedHashSet<BlockPos> affected = new LinkedHashSet<>(oldSet);
		affected.addAll(newCells);
		LinkedHashMap<BlockPos, BlockState> originalStates = new LinkedHashMap<>();
		HashMap<BlockPos, CompoundTag> originalData = new HashMap<>();
		HashMap<BlockPos, NativeCanopyEntity> original = new HashMap<>();
		HashMap<BlockPos, NativeCanopyEntity> replacement = new HashMap<>();

		for (BlockPos position : affected) {
			originalStates.put(position, access.state(owner, position));
			NativeCanopyEntity existing = access.entity(owner, position);
			if (existing != null) {
				original.put(position, existing);
				originalData.put(position, existing.saveWithoutMetadata(level.registryAccess()));
			}
		}

		// The owner stays marked as removing for the whole rebuild; the finally block clears it on
		// success and failure alike.
		owner.removing(true);

		try {
			for (BlockPos position : newCells) {
				// Only cells new to the footprint are written; kept cells must still hold the same
				// entity object.
				if (!oldSet.contains(position)
						&& !access.write(owner, position, owner.getBlockState())) {
					throw new IllegalStateException("Canopy expansion refused");
				}

				NativeCanopyEntity entity = access.entity(owner, position);
				if (entity == null) {
					throw new IllegalStateException("Canopy expansion factory missing");
				}

				if (oldSet.contains(position)) {
					if (entity != original.get(position)) {
						throw new IllegalStateException("Canopy owner identity changed");
					}
				} else if (entity.initialized()) {
					throw new IllegalStateException("Foreign canopy expansion owner");
				} else {
					replacement.put(position, entity);
				}
				entity.configurationRole(owner);
			}

			for (BlockPos position : oldSet) {
				if (newCells.contains(position)) {
					continue;
				}

				NativeCanopyEntity entity = access.entity(owner, position);
				if (entity != original.get(position)) {
					throw new IllegalStateException("Canopy contraction owner changed");
				}
				// Dropped cells are marked removing before being set to air.
				entity.removing(true);
				if (!access.write(owner, position, Blocks.AIR.defaultBlockState())) {
					throw new IllegalStateException("Canopy contraction refused");
				}
			}

			// The footprint is set before the settings are staged, so every entity in it receives
			// the requested settings below.
			owner.configurationFootprint(newCells);
			owner.stageSettings(requested);

			for (BlockPos position : newCells) {
				NativeCanopyEntity entity = access.entity(owner, position);
				entity.configurationSettings(requested);
			}

			// removing is cleared before notifications go out.
			owner.removing(false);
			for (BlockPos position : newCells) {
				access.entity(owner, position).notifyChanged();
			}
			NativeCanopyControl.settingsChanged(owner);
			level.updateNeighborsAt(owner.getBlockPos(), owner.getBlockState().getBlock());
			return true;
		} catch (RuntimeException error) {
			// Entities created or kept by this rebuild are marked removing before their cells are
			// rewritten.
			for (BlockPos position : affected) {
				NativeCanopyEntity current = access.entity(owner, position);
				if (current != null && (current == original.get(position)
						|| current == replacement.get(position))) {
					current.removing(true);
				}
			}
			boolean restored = true;
			for (var stored : originalStates.entrySet()) {
				BlockPos position = stored.getKey();
				try {
					BlockState state = access.state(owner, position);
					NativeCanopyEntity occupant = access.entity(owner, position);
					// Since && binds tighter than ||, a cell is skipped when a foreign entity
					// occupies it, or when its block is neither air, the canopy block nor the
					// original state.
					if (occupant != null
							&& occupant != original.get(position)
							&& occupant != replacement.get(position)
							|| (!state.isAir() && !state.is(owner.getBlockState().getBlock())
							&& state != stored.getValue())) {
						restored = false;
						continue;
					}
					access.write(owner, position, stored.getValue());

					NativeCanopyEntity entity = access.entity(owner, position);
					// Cells that had an entity reload its saved NBT; cells that had none are
					// checked by comparing the state object instead.
					if (originalData.containsKey(position)) {
						if (entity == null) {
							restored = false;
							continue;
						}
						entity.loadWithComponents(
								originalData.get(position), level.registryAccess());
						entity.removing(false);
						entity.notifyChanged();
					} else if (access.state(owner, position) != stored.getValue()) {
						restored = false;
					}
				} catch (RuntimeException rollbackError) {
					restored = false;
					error.addSuppressed(rollbackError);
				}
			}
			if (!restored) {
				// If any cell failed, the controller keeps the owner's saved data, but only if the
				// owner is still the entity at its position.
				NativeCanopyEntity controller = access.entity(owner, owner.getBlockPos());
				if (controller == owner) {
					controller.retainConfigurationRecovery(
							originalData.get(owner.getBlockPos()));
				}
			}
			// Logs the original error, with any rollback errors attached as suppressed exceptions.
			LogUtils.getLogger().warn(
					"Canopy configuration rolled back{}",
					restored ? "" : " with retained recovery owner", error);
			return false;
		} finally {
			owner.removing(false);
		}
	}
}
