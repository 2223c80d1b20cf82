package com.evmevel.neoforge.navigation;

import com.evmevel.navigation.NavigationLayout;
import com.evmevel.neoforge.gear.NativeGearHolds;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;
import com.evmevel.neoforge.transfer.NativeTransferHolds;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Rebuilds connected navigation tables once per level tick.
 */
@EventBusSubscriber(modid = "evmevel")
public final class NativeNavigationTableAssemblies {

	/**
	 * Start positions queued per level.
	 *
	 * <p>The bucket of a level is removed before its starts are rebuilt, so anything queued during the rebuild waits for the next
	 * tick.</p>
	 */
	private static final Map<ServerLevel, Set<BlockPos>> PENDING = new WeakHashMap<>();

	/** Queues a table's position for rebuild on the next level tick. */
	public static void queue(NativeNavigationTableEntity table) {
		if (table.getLevel() instanceof ServerLevel actualContext) {
			// The LinkedHashSet keeps starts in queue order, and a position queued twice before
			// the tick is stored once.
			PENDING.computeIfAbsent(actualContext, ignored -> new LinkedHashSet<>()).add(table.getBlockPos());
		}
	}

	/** Queues a position in a server level for rebuild on the next level tick. */
	public static void queue(net.minecraft.world.level.Level actualLevel, BlockPos position) {
		if (actualLevel instanceof ServerLevel actualContext) {
			// The position is made immutable because a mutable position could change after queuing
			// and no longer match its set entry.
			PENDING.computeIfAbsent(actualContext, ignored -> new LinkedHashSet<>()).add(position.immutable());
		}
	}

	/** Rebuilds the queued assemblies at the end of each server level tick. */
	@SubscribeEvent
	public static void tick(LevelTickEvent.Post event) {
		if (!(event.getLevel() instanceof ServerLevel level)) {
			return;
		}
		// The bucket is taken out before the loop, so queue() calls made during the rebuilds
		// create a new bucket for the next tick instead of changing the set being iterated.
		Set<BlockPos> starts = PENDING.remove(level);
		if (starts == null) {
			return;
		}
		Set<BlockPos> processed = new HashSet<>();
		for (BlockPos position : starts) {
			// Starts already swept into an earlier assembly this tick are skipped, so each
			// assembly is rebuilt at most once per tick.
			if (processed.contains(position) || !level.hasChunkAt(position)
					|| !(level.getBlockEntity(position) instanceof NativeNavigationTableEntity table)) {
				continue;
			}
			rebuild(table, processed);
		}
	}

	/**
	 * Rebuilds the contiguous assembly that contains the given table.
	 *
	 * <p>The connected tables of the same kind (and, for angled tables, the same facing) are collected. If the scan is incomplete
	 * the assembly is left as it is. Otherwise the layout is built, chip and module are assigned to one table each while extra ones
	 * are ejected, settings are shared, and the redstone channels of all members are registered again.</p>
	 */
	public static void rebuild(NativeNavigationTableEntity origin, Set<BlockPos> processed) {
		Level level = origin.getLevel();
		if (level == null || level.isClientSide || origin.inert()) {
			return;
		}
		// A table held by gear or transfer holds is retried next tick instead of being rebuilt
		// now.
		if (NativeGearHolds.reserved(level, origin.getBlockPos())
				|| NativeTransferHolds.reserved(level, origin.getBlockPos())) {
			queue(origin);
			return;
		}
		LinkedHashMap<BlockPos, NativeNavigationTableEntity> discovered = new LinkedHashMap<>();
		ArrayDeque<BlockPos> open = new ArrayDeque<>();
		open.add(origin.getBlockPos());
		boolean settled = true;
		Direction facing = origin.getBlockState().getValue(NativeNavigationTableBlock.FACING);
		while (!open.isEmpty()) {
			BlockPos position = open.remove();
			if (discovered.containsKey(position)) {
				continue;
			}
			// An unloaded neighbour could continue the assembly, so the scan counts as incomplete
			// and nothing is changed.
			if (!level.hasChunkAt(position)) {
				settled = false;
				continue;
			}
			if (NativeGearHolds.reserved(level, position)
					|| NativeTransferHolds.reserved(level, position)) {
				settled = false;
				queue(origin);
				continue;
			}
			BlockState state = level.getBlockState(position);
			// A matching table block without a usable block entity makes the scan incomplete.
			if (state.getBlock() instanceof NativeNavigationTableBlock candidate
					&& candidate.kind == origin.kind()
					&& (origin.kind() == NavigationLayout.Kind.FLAT
							|| state.getValue(NativeNavigationTableBlock.FACING) == facing)
					&& (!(level.getBlockEntity(position) instanceof NativeNavigationTableEntity ambiguous)
							|| ambiguous.inert())) {
				settled = false;
				continue;
			}
			if (!(level.getBlockEntity(position) instanceof NativeNavigationTableEntity table)
					|| table.inert()
					|| table.kind() != origin.kind()
					|| (origin.kind() == NavigationLayout.Kind.ANGLED
							&& table.getBlockState().getValue(NativeNavigationTableBlock.FACING) != facing)) {
				continue;
			}
			discovered.put(position, table);
			// Assemblies larger than 256 tables are never settled and keep their current state.
			if (discovered.size() > 256) {
				settled = false;
				break;
			}
			for (Direction direction : Direction.Plane.HORIZONTAL) {
				// Angled tables only link across their facing axis; a north-facing table links
				// east and west.
				if (origin.kind() != NavigationLayout.Kind.ANGLED || direction.getAxis() != facing.getAxis()) {
					open.add(position.relative(direction));
				}
			}
		}
		// Members are marked processed even when the scan is incomplete, so later starts in the
		// same assembly are not rescanned this tick.
		processed.addAll(discovered.keySet());
		if (!settled) {
			return;
		}
		NavigationLayout.Layout projection;
		try {
			LinkedHashMap<NavigationLayout.Cell, NavigationLayout.Facing> faces = new LinkedHashMap<>();
			discovered.forEach((position, table) -> faces.put(NativeNavigationTableEntity.cell(position),
					NativeNavigationTableEntity.facing(
							table.getBlockState().getValue(NativeNavigationTableBlock.FACING))));
			projection = origin.kind() == NavigationLayout.Kind.FLAT
					? NavigationLayout.mixedFlat(faces, true)
					: NavigationLayout.build(origin.kind(), NativeNavigationTableEntity.facing(facing),
							faces.keySet(), true);
		} catch (IllegalArgumentException exception) {
			// A layout the builder rejects marks every member invalid and assigns nothing.
			for (NativeNavigationTableEntity table : discovered.values()) {
				table.invalid(true);
			}
			return;
		}
		BlockPos owner = NativeNavigationTableEntity.pos(projection.chipOwner);
		ArrayList<NativeNavigationTableEntity> mountOrder = new ArrayList<>(discovered.values());
		// Positions are sorted nearest to the owner first, with ties broken by packed position, so
		// holder choice does not depend on scan order.
		mountOrder.sort(Comparator.comparing(BlockEntity::getBlockPos, mountingOrder(owner)));

		// The nearest table that already holds a chip keeps it; when no table has one, the owner's
		// table is chosen.
		NativeNavigationTableEntity chipOwner = mountOrder.stream()
				.filter(table -> !table.storedChip().isEmpty())
				.findFirst()
				.orElse(discovered.get(owner));
		for (NativeNavigationTableEntity table : mountOrder) {
			if (table != chipOwner && !table.storedChip().isEmpty()) {
				table.ejectChip();
			}
		}
		// This is the nearest table other than the owner; it is null only when the owner is the
		// sole member.
		NativeNavigationTableEntity storageRoot = mountOrder.stream()
				.filter(table -> !table.getBlockPos().equals(owner))
				.findFirst()
				.orElse(null);
		NativeNavigationTableEntity moduleOwner = mountOrder.stream()
				.filter(table -> !table.storedModule().isEmpty())
				.findFirst()
				.orElse(storageRoot == null ? discovered.get(owner) : storageRoot);
		for (NativeNavigationTableEntity table : mountOrder) {
			if (table != moduleOwner && !table.storedModule().isEmpty()) {
				table.ejectModule();
			}
		}
		if (storageRoot == null) {
			// Without a bay outside the owner, no table keeps a module.
			moduleOwner.ejectModule();
		}
		Direction storageSide = storageRoot == null ? facing : exposedBayFace(
				storageRoot.getBlockPos(),
				storageRoot.getBlockState().getValue(NativeNavigationTableBlock.FACING), discovered.keySet());
		NativeNavigationTableEntity upgradeOwner = mountOrder.stream()
				.max(Comparator.comparingInt(NativeNavigationTableEntity::settingsPriority))
				.orElse(origin);
		// The upgrade owner's reader supplies settings only when it belongs to this assembly.
		NativeNavigationTableEntity clearanceOwner = upgradeOwner.reader();
		if (clearanceOwner == null || !discovered.containsValue(clearanceOwner)) {
			clearanceOwner = upgradeOwner;
		}
		for (NativeNavigationTableEntity table : discovered.values()) {
			table.inheritSettings(clearanceOwner);
		}

		for (NativeNavigationTableEntity table : discovered.values()) {
			table.layout(
				projection,
				projection.tiles.get(NativeNavigationTableEntity.cell(table.getBlockPos())),
				chipOwner.getBlockPos(),
				moduleOwner.getBlockPos(),
				storageRoot == null ? null : storageRoot.getBlockPos(), storageSide);
		}
		NativeNavigationTableEntity reader = discovered.get(owner);
		// Settings taken from a table other than the owner's are reparented onto the owner's
		// table.
		if (clearanceOwner != reader) {
			NativeNavigationTableHooks.TABLE.reparent(clearanceOwner, reader);
		}
		// Membership may have changed, so every member's redstone channels are registered again.
		for (NativeNavigationTableEntity table : discovered.values()) {
			// Channels are unregistered first so that queueing does not leave stale registrations.
			NativeRedstoneChannels.unregister(table);
			NativeRedstoneChannels.queueRegistration(table);
		}
	}

	/** Orders positions by distance to the owner, then by packed position. */
	public static Comparator<BlockPos> mountingOrder(BlockPos owner) {
		// With the owner at (0,0,0), (1,0,0) at distance 1 sorts before (1,0,1) at distance 2.
		return Comparator.<BlockPos>comparingDouble(position -> position.distSqr(owner))
				.thenComparingLong(BlockPos::asLong);
	}

	/**
	 * Resolves the face a bay exposes.
	 *
	 * <p>The bay's facing is kept when the block in front lies outside the assembly; otherwise the first horizontal side outside
	 * the assembly is used, falling back to the facing when all sides are enclosed.</p>
	 */
	public static Direction exposedBayFace(BlockPos position, Direction facing, Set<BlockPos> assembly) {
		if (!assembly.contains(position.relative(facing))) {
			return facing;
		}
		// Sides are tried in Direction.Plane.HORIZONTAL order, so the first exposed side in that
		// order wins.
		for (Direction direction : Direction.Plane.HORIZONTAL) {
			if (!assembly.contains(position.relative(direction))) {
				return direction;
			}
		}
		return facing;
	}

	private NativeNavigationTableAssemblies() {}
}
