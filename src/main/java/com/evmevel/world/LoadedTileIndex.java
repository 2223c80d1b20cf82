/*
 * Indexes loaded tiles of one type per world in buckets of 8×8×8 blocks, so area queries only
 * visit buckets near the box. Callers add and remove tiles, and each tile stays filed in exactly
 * one bucket. Queries re-check every candidate against the live world. A world-unload handler
 * clears that world from every index ever constructed, and vehicle worlds are never indexed:
 * queries on them scan that world's own tile map.
 */
package com.evmevel.world;

import com.evmevel.vehicle.VehicleWorld;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.world.World;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;

/** Exact loaded-world tile lookup by world and 8-block chunk-like spatial buckets. */
public final class LoadedTileIndex<T extends TileEntity> {
	/**
	 * Every index ever constructed, kept for the unload handler and guarded by its own monitor;
	 * entries are never removed.
	 */
	private static final List<LoadedTileIndex<?>> ALL = new ArrayList<>();
	private final Class<T> type;
	private final Map<World, Entries<T>> worlds = new IdentityHashMap<>();

	private static final class Entries<T> {
		final Long2ObjectOpenHashMap<Set<T>> buckets = new Long2ObjectOpenHashMap<>();
		/**
		 * Maps each tile to its bucket key, so removal finds the bucket even if the tile has
		 * moved; empty buckets are dropped.
		 */
		final Map<T, Long> keys = new IdentityHashMap<>();
	}

	public LoadedTileIndex(Class<T> type) {
		this.type = type;
		synchronized (ALL) { ALL.add(this); }
	}

	private static long key(int x, int y, int z) {
		return SpatialBuckets.key(x, y, z);
	}

	public synchronized void add(T tile) {
		World world = tile.func_145831_w();
		if (world == null || world instanceof VehicleWorld) return;
		Entries<T> e = worlds.computeIfAbsent(world, ignored -> new Entries<>());
		// Dropping any earlier entry first means re-adding a moved tile refiles it instead of
		// leaving a second copy.
		remove(e, tile);
		BlockPos p = tile.func_174877_v();
		// The arithmetic shift floors negatives, so (17, 64, -3) lands in bucket (2, 8, -1),
		// shared by blocks -8 to -1 on z.
		long key = key(p.func_177958_n() >> 3, p.func_177956_o() >> 3, p.func_177952_p() >> 3);
		e.keys.put(tile, key);
		Set<T> bucket = e.buckets.get(key);
		if (bucket == null) { bucket = Collections.newSetFromMap(new IdentityHashMap<>()); e.buckets.put(key, bucket); }
		bucket.add(tile);
	}

	private void remove(Entries<T> e, T tile) {
		final Long old = e.keys.remove(tile);
		if (old == null) return;
		Set<T> bucket = e.buckets.get(old);
		bucket.remove(tile);
		if (bucket.isEmpty()) e.buckets.remove(old);
	}

	public synchronized void remove(T tile) {
		final Entries<T> e = worlds.get(tile.func_145831_w());
		if (e != null) { remove(e, tile); if (e.keys.isEmpty()) worlds.remove(tile.func_145831_w()); }
	}

	public List<T> query(World world, AxisAlignedBB bounds) { return query(world, bounds, null); }

	public synchronized List<T> query(World world, AxisAlignedBB bounds, Predicate<T> filter) {
		if (world instanceof VehicleWorld) {
			final List<T> out = new ArrayList<>();
			for (TileEntity tile : ((VehicleWorld) world).tiles.values()) {
				// Vehicle worlds are not indexed, so all their tiles are scanned and the
				// live-world checks in valid are skipped.
				if (type.isInstance(tile) && inside(tile, bounds) && (filter == null || filter.test(type.cast(tile)))) out.add(type.cast(tile));
			}
			return out;
		}
		final Entries<T> e = worlds.get(world);
		if (e == null) return Collections.emptyList();
		// Floored, shifted bounds give an inclusive bucket range; x from 3.5 to 20.0 spans buckets
		// 0 to 2.
		final int x0 = MathHelper.func_76128_c(bounds.field_72340_a) >> 3, x1 = MathHelper.func_76128_c(bounds.field_72336_d) >> 3;
		final int y0 = MathHelper.func_76128_c(bounds.field_72338_b) >> 3, y1 = MathHelper.func_76128_c(bounds.field_72337_e) >> 3;
		final int z0 = MathHelper.func_76128_c(bounds.field_72339_c) >> 3, z1 = MathHelper.func_76128_c(bounds.field_72334_f) >> 3;
		// Allocated on the first hit only; with no hits the shared immutable empty list is
		// returned, so callers must not modify results.
		List<T> out = null;
		if (SpatialBuckets.excessive(x0, y0, z0, x1, y1, z1)) {
			// Too many buckets to enumerate: scan every indexed tile instead.
			for (T tile : e.keys.keySet()) if (valid(world, tile, bounds, filter)) {
				if (out == null) out = new ArrayList<>();
				out.add(tile);
			}
			return out == null ? Collections.emptyList() : out;
		}
		for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) {
			final Set<T> bucket = e.buckets.get(key(x, y, z));
			if (bucket == null) continue;
			for (T tile : bucket) if (valid(world, tile, bounds, filter)) {
				if (out == null) out = new ArrayList<>();
				out.add(tile);
			}
		}
		return out == null ? Collections.emptyList() : out;
	}

	/**
	 * Unlike query, filter is called without a null check, so it must be non-null.
	 */
	public synchronized List<T> loaded(World world, Predicate<T> filter) {
		final Entries<T> e = worlds.get(world);
		if (e == null) return Collections.emptyList();
		List<T> out = null;
		for (T tile : e.keys.keySet()) {
			if (!tile.func_145837_r() && filter.test(tile) && world.func_175667_e(tile.func_174877_v())
					&& world.func_175625_s(tile.func_174877_v()) == tile) {
				if (out == null) out = new ArrayList<>();
				out.add(tile);
			}
		}
		return out == null ? Collections.emptyList() : out;
	}

	private static boolean inside(TileEntity tile, AxisAlignedBB b) {
		final BlockPos p = tile.func_174877_v();
		return SpatialBuckets.intersectsTile(p.func_177958_n(), p.func_177956_o(), p.func_177952_p(), b.field_72340_a, b.field_72338_b, b.field_72339_c, b.field_72336_d, b.field_72337_e, b.field_72334_f);
	}

	private static <T extends TileEntity> boolean valid(World world, T tile, AxisAlignedBB b, Predicate<T> filter) {
		// Cheap checks run first; the last two need the world's func_175667_e check at the tile's
		// position and its func_175625_s lookup to return this same instance.
		return !tile.func_145837_r() && inside(tile, b) && (filter == null || filter.test(tile))
				&& world.func_175667_e(tile.func_174877_v()) && world.func_175625_s(tile.func_174877_v()) == tile;
	}

	private synchronized void unload(World world) { worlds.remove(world); }

	@Mod.EventBusSubscriber(modid = "evmevel")
	public static final class Lifecycle {
		@SubscribeEvent
		public static void unload(WorldEvent.Unload event) {
			// Forge registers this static handler through the annotation.
			synchronized (ALL) { for (LoadedTileIndex<?> index : ALL) index.unload(event.getWorld()); }
		}
	}
}
