/*
 * Defers comparator updates for storage entities to the end of each server level tick. queue
 * records owners per level, retired removes them, and tick takes a level's whole set and notifies
 * comparators around each installed owner. unload drops a level's set. Both map layers hold weak
 * keys, so unused levels and entities can be collected without explicit removal.
 */
package com.evmevel.neoforge.storage;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

@EventBusSubscriber(modid = "evmevel")
public final class NativeStorageLifecycle
{
	/**
	 * Not synchronised; queue enforces the server thread. The Boolean values only turn the inner
	 * map into a weak set, so queuing an owner twice keeps one entry.
	 */
	private static final Map<ServerLevel, WeakHashMap<NativeStorageEntity, Boolean>> PENDING = new WeakHashMap<>();

	private static final Direction[] SIDES = {
		Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST
	};

	private NativeStorageLifecycle()
	{
	}

	public static void queue(NativeStorageEntity owner)
	{
		if (owner.getLevel() instanceof ServerLevel level)
		{
			if (!level.getServer().isSameThread())
				throw new IllegalStateException("Storage lifecycle off server thread");
			PENDING.computeIfAbsent(level, key -> new WeakHashMap<>()).put(owner, Boolean.TRUE);
		}
	}

	public static void retired(NativeStorageEntity owner)
	{
		if (owner.getLevel() instanceof ServerLevel level)
		{
			WeakHashMap<NativeStorageEntity, Boolean> pending = PENDING.get(level);
			if (pending != null)
				pending.remove(owner);
		}
	}

	/**
	 * getChunkNow only returns chunks that are already loaded and never loads one. Shifting by 4
	 * gives the chunk coordinate, for example x = -1 gives chunk -1.
	 */
	private static boolean loaded(ServerLevel level, BlockPos pos)
	{
		return !level.isOutsideBuildHeight(pos)
			&& level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null;
	}

	public static void comparators(NativeStorageEntity owner)
	{
		if (!owner.installed())
			return;
		ServerLevel level = (ServerLevel)owner.getLevel();
		comparators(level, owner.getBlockPos(), owner.getBlockState().getBlock());
	}

	/**
	 * For example, from origin (0,64,0) the north pass checks (0,64,-1), and if that is a redstone
	 * conductor it checks (0,64,-2). Only the four horizontal sides are scanned.
	 */
	public static void comparators(ServerLevel level, BlockPos origin, Block source)
	{
		// Keep comparator scans fixed-size: one cardinal neighbor plus the
		// cardinal beyond an adjacent full conductor.
		for (Direction side : SIDES)
		{
			BlockPos pos = origin.relative(side);
			if (!loaded(level, pos))
				continue;
			BlockState state = level.getBlockState(pos);
			if (state.is(Blocks.COMPARATOR))
				level.neighborChanged(pos, source, origin);
			else if (state.isRedstoneConductor(level, pos))
			{
				pos = pos.relative(side);
				if (loaded(level, pos) && level.getBlockState(pos).is(Blocks.COMPARATOR))
					level.neighborChanged(pos, source, origin);
			}
		}
	}

	@SubscribeEvent
	public static void tick(LevelTickEvent.Post event)
	{
		if (!(event.getLevel() instanceof ServerLevel level))
			return;
		// Removing the set before iterating sends owners queued during these updates into a new
		// set for the next tick, so the set being iterated is never modified.
		WeakHashMap<NativeStorageEntity, Boolean> pending = PENDING.remove(level);
		if (pending == null)
			return;
		for (NativeStorageEntity owner : pending.keySet())
			if (owner != null && owner.installed())
				comparators(owner);
	}

	@SubscribeEvent
	public static void unload(LevelEvent.Unload event)
	{
		PENDING.remove(event.getLevel());
	}
}
