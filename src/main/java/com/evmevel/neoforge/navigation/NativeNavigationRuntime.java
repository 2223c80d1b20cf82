/*
 * Serves map images to navigation tables, screens and glass panes, fixed or carried on ground
 * vehicles, from the server. Player actions pan, zoom, pin and re-centre a per-host View, and
 * request packets turn that view into a RasterKey that is looked up in an access-ordered raster
 * cache. Misses, refinements and surface refreshes become queued Jobs that the server tick fills
 * pixel by pixel under a time and sample budget, then stores and sends back. Terrain colours come
 * from biome noise through a shared cache tied to a per-level TerrainState, and level unload,
 * logout and datapack reload drop the matching views, jobs, rasters and rate counters.
 */
package com.evmevel.neoforge.navigation;

import com.evmevel.navigation.NavigationCanvas;
import com.evmevel.navigation.NavigationCoverage;
import com.evmevel.navigation.NavigationLayout;
import com.evmevel.navigation.NavigationMap;
import com.evmevel.navigation.NavigationOverlay;
import com.evmevel.navigation.NavigationRange;
import com.evmevel.navigation.NavigationSurface;
import com.evmevel.navigation.NavigationTerrainCache;
import com.evmevel.navigation.SavedMapPixels;
import com.evmevel.neoforge.NativeConfigurationAccess;
import com.evmevel.neoforge.gear.NativeGearHolds;
import com.evmevel.neoforge.glass.NativeGlassDisplay;
import com.evmevel.neoforge.glass.NativeGlassNavigation;
import com.evmevel.neoforge.navigation.observer.NativeNavigationSources;
import com.evmevel.neoforge.ramp.NativeRampHeldOwners;
import com.evmevel.neoforge.screen.NativeScreenEntity;
import com.evmevel.neoforge.screen.NativeScreenNavigation;
import com.evmevel.neoforge.transfer.NativeTransferHolds;
import com.evmevel.neoforge.vehicle.NativeGroundVehicle;
import com.evmevel.redstone.ChannelList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.RandomState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

@EventBusSubscriber(modid = "evmevel")
public final class NativeNavigationRuntime {
	/**
	 * Views for fixed hosts, keyed by the block entity; reparent moves an entry to a new owner
	 * table so centre and zoom carry over.
	 */
	private static final Map<BlockEntity, View> VIEWS = new WeakHashMap<>();
	/**
	 * Views for glass carried on a vehicle, keyed first by the vehicle and then by the pane's
	 * local position on it.
	 */
	private static final Map<NativeGroundVehicle, Map<BlockPos, View>> CARRIED_VIEWS = new WeakHashMap<>();
	/**
	 * Identity map, so each ServerLevel instance has its own TerrainState; terrain() replaces the
	 * entry once it stops being current.
	 */
	private static final Map<ServerLevel, TerrainState> TERRAIN_WORLDS =
			new IdentityHashMap<>();
	/**
	 * Terrain sample cache shared by every level, built with 32 << 20 = 33,554,432.
	 */
	private static final NavigationTerrainCache TERRAIN =
			new NavigationTerrainCache(32 << 20);
	/**
	 * Pending jobs keyed by "player:craft:pos:slot", so each player has at most one job per host;
	 * insertion order is the round-robin order that tickJobs rotates.
	 */
	private static final LinkedHashMap<String, Job> JOBS = new LinkedHashMap<>();
	// Access-ordered so that the least recently used rasters are evicted first.
	private static final LinkedHashMap<RasterKey, Raster> RASTERS = new LinkedHashMap<>(32, 0.75f, true);
	/**
	 * Per player, {window start tick, requests counted in that window}, used by the limiter in
	 * request.
	 */
	private static final Map<UUID, long[]> RATES = new HashMap<>();
	/**
	 * Global counter; each new Raster takes ++revision so a client can report via packet.known()
	 * which pixels it already holds.
	 */
	private static int revision;
	/**
	 * Running total of Raster.bytes() over RASTERS; every insert and removal adjusts it, and
	 * finish evicts while it exceeds 16 << 20.
	 */
	private static int bytes;
	/**
	 * Diagnostic counters: pixels sampled by jobs, raster cache hits in request, and TerrainState
	 * objects built.
	 */
	public static long sampledPixels;
	public static long rasterHits;
	public static long terrainContextsCreated;

	/**
	 * Read-only access to the shared terrain cache's own sample and hit counters.
	 */
	public static long terrainSamples() {
		return TERRAIN.samples;
	}

	public static long terrainHits() {
		return TERRAIN.hits;
	}
	private NativeNavigationRuntime() {}

	/**
	 * Installs server handlers into the screen and table hook fields; both action paths accept
	 * only ServerPlayer actors and route through action().
	 */
	public static void install() {
		// Screen actions resolve their host through host(), so a screen with no navigation owner
		// yields null and action() refuses it in selected().
		NativeScreenNavigation.SERVER = (player, tile, slot, action) ->
				player instanceof ServerPlayer actor && action(actor, host(tile, slot), action);
		NativeNavigationTableHooks.TABLE =
				new NativeNavigationTableHooks.Table() {
					public boolean action(
							Player player, NativeNavigationTableEntity tile, int action) {
						return player instanceof ServerPlayer actor
								&& NativeNavigationRuntime.action(actor, tile, action);
					}

					public void changed(NativeNavigationTableEntity tile) {}

					// Moves an existing view to the new owner; nothing happens when the owner is
					// unchanged or no view exists yet.
					public void reparent(
							NativeNavigationTableEntity previous,
							NativeNavigationTableEntity owner) {
						if (previous != owner) {
							View view = VIEWS.remove(previous);
							if (view != null) VIEWS.put(owner, view);
						}
					}

					public void recordSources(NativeNavigationTableEntity tile) {
						NativeNavigationRuntime.recordSources(tile);
					}

					public boolean moduleItem(ItemStack stack) {
						return NativeNavigationModuleData.item(stack);
					}

					public ItemStack moduleSummary(ItemStack stack) {
						return NativeNavigationModuleData.summary(stack);
					}

					public boolean chipItem(ItemStack stack) {
						return NativeNavigationChip.item(stack);
					}
				};
	}

	/**
	 * A table resolves to its reader if it has one, else itself; a screen to its navigation owner,
	 * or null without one; any other block entity only at slot 0 and when its block state is a
	 * glass display. Example: slot 1 on a glass pane yields null.
	 */
	private static Host host(BlockEntity tile, int slot) {
		if (tile instanceof NativeNavigationTableEntity table) {
			NativeNavigationTableEntity reader = table.reader();
			return new Host(reader == null ? table : reader, slot);
		}
		if (tile instanceof NativeScreenEntity screen) {
			NativeScreenEntity owner = NativeScreenNavigation.owner(screen);
			return owner == null ? null : new Host(owner, slot);
		}
		return tile != null && slot == 0 && NativeGlassDisplay.block(tile.getBlockState())
				? new Host(tile, 0)
				: null;
	}

	/**
	 * Same reader-or-self rule that host() applies; authorized() uses it to match nearby member
	 * tables to their owner.
	 */
	public static NativeNavigationTableEntity owner(
			NativeNavigationTableEntity table) {
		NativeNavigationTableEntity reader = table.reader();
		return reader == null ? table : reader;
	}

	/**
	 * Null hosts are never selected; the final cast is reached only by screen hosts, since host()
	 * builds no other kind.
	 */
	private static boolean selected(Host host) {
		if (host == null) return false;
		if (host.glass()) return host.pane() != null;
		if (host.tile instanceof NativeNavigationTableEntity table)
			return selected(table);
		return NativeScreenNavigation.selected((NativeScreenEntity) host.tile, host.slot);
	}

	/**
	 * Carried glass defers to the vehicle's read check; fixed glass needs dialog edit rights and
	 * no hold on its position.
	 */
	private static boolean usable(ServerPlayer player, Host host) {
		if (host == null) return false;
		if (host.craft != null)
			return host.craft.canReadNavigationGlass(player, host.local);
		if (host.glass())
			return NativeConfigurationAccess.canEditDialog(player, host.tile)
					&& !held(host);
		if (host.tile instanceof NativeNavigationTableEntity table)
			return usable(player, table);
		return NativeScreenNavigation.usable(player, (NativeScreenEntity) host.tile);
	}

	/**
	 * A table shows navigation only while it is still placed, formed and has navigation selected.
	 */
	public static boolean selected(NativeNavigationTableEntity table) {
		return table != null && !table.isRemoved() && table.formed()
				&& table.selectedNavigation();
	}

		/**
		 * The player must be alive, not spectating, in the table's level with its chunk loaded,
		 * and the block entity at that position must still be this instance. The player's position
		 * is then clamped into the box spanned by the plane's corners and must lie within 8 blocks
		 * of that nearest point (squared, 64). Example: standing 5 blocks beside one edge passes
		 * even when 20 blocks from the plane's centre.
		 */
		public static boolean usable(
				ServerPlayer player, NativeNavigationTableEntity table) {
			if (table == null
					|| player.level() != table.getLevel()
					|| !player.isAlive()
					|| player.isSpectator()
					|| !player.serverLevel().hasChunkAt(table.getBlockPos())
					|| player.serverLevel().getBlockEntity(table.getBlockPos()) != table) {
				return false;
			}
			NavigationLayout.Screen plane = table.plane();
			double minX = Math.min(plane.topLeft.x, plane.bottomRight.x);
			double maxX = Math.max(plane.topLeft.x, plane.bottomRight.x);
			double minY = Math.min(plane.topLeft.y, plane.bottomRight.y);
			double maxY = Math.max(plane.topLeft.y, plane.bottomRight.y);
			double minZ = Math.min(plane.topLeft.z, plane.bottomRight.z);
			double maxZ = Math.max(plane.topLeft.z, plane.bottomRight.z);
			double x = Math.clamp(player.getX(), minX, maxX);
			double y = Math.clamp(player.getY(), minY, maxY);
			double z = Math.clamp(player.getZ(), minZ, maxZ);
			return player.distanceToSqr(x, y, z) <= 8 * 8;
		}
		/**
		 * Carried glass needs the vehicle's use permission, while fixed glass passes here because
		 * usable() already checked its dialog rights. Screens repeat their usable check. A table
		 * passes only if some loaded table in the 17 by 17 square around the player, at the
		 * table's height, has it as owner and lets the player edit its dialog.
		 */
		private static boolean authorized(ServerPlayer player, Host host) {
			if (host.glass())
				return host.craft == null
						|| host.craft.canUseNavigationGlass(player, host.local);
			if (host.tile instanceof NativeScreenEntity screen) {
				return NativeScreenNavigation.usable(player, screen);
			}
			if (host.tile instanceof NativeNavigationTableEntity table) {
			// The square spans player block x and z plus or minus 8 at the table's own y, so
			// members at another height are not found.
			for (BlockPos at : BlockPos.betweenClosed(
					new BlockPos(player.blockPosition().getX() - 8, table.getBlockPos().getY(),
							player.blockPosition().getZ() - 8),
					new BlockPos(player.blockPosition().getX() + 8, table.getBlockPos().getY(),
							player.blockPosition().getZ() + 8))) {
				if (host.getLevel().hasChunkAt(at)
						&& host.getLevel().getBlockEntity(at)
								instanceof NativeNavigationTableEntity member
						&& owner(member) == table
						&& NativeConfigurationAccess.canEditDialog(player, member)) {
					return true;
				}
			}
			}
			return false;
		}
	/**
	 * Writes the currently linked source areas into the module held by the table's module storage
	 * and, when that module belongs to this dimension, the live radar circles as surface data.
	 * Returns false without recording outside a server level, when table or storage position is
	 * held by gear or transfer, or when storage holds no module item; storage.changed() runs only
	 * when a record call reported a change.
	 */
	public static boolean recordSources(NativeNavigationTableEntity table) {
		if (!(table.getLevel() instanceof ServerLevel world)
				|| NativeGearHolds.reserved(table.getLevel(), table.getBlockPos())
				|| NativeTransferHolds.reserved(table.getLevel(), table.getBlockPos()))
			return false;
		NativeNavigationTableEntity storage = table.moduleStorage();
		if (storage == null
				|| !NativeNavigationModuleData.item(storage.storedModule())
				|| NativeGearHolds.reserved(storage.getLevel(), storage.getBlockPos())
				|| NativeTransferHolds.reserved(storage.getLevel(), storage.getBlockPos())) return false;
		// host(table, 0) is never null for a table, so the following calls need no null check.
		Host host = host(table, 0);
		List<NativeNavigationSources.Area> linked =
				NativeNavigationSources.matching(world,
						host.getBlockPos(), host.rxChannels());
		boolean changed = NativeNavigationModuleData.record(
				storage.storedModule(), world, toCoverage(linked));
		if (NativeNavigationModuleData.inDimension(
				storage.storedModule(), world)) {
			// Passing true also registers each live circle with the level's surface data.
			int[] live = liveSurface(world, linked, true);
			if (live.length > 0)
				changed |= NativeNavigationModuleData.recordSurface(
						storage.storedModule(), world, live,
						NativeNavigationSurfaceData.get(world).atlas);
		} if (changed) storage.changed();
		return changed;
	}

	public static SavedMapPixels overrideMapSnapshot(BlockEntity tile, int slot) {
		return overrideMapSnapshot(host(tile, slot));
	}
	/**
	 * Glass hosts never use a saved map; other hosts use the chip's map only when its dimension
	 * equals the chip dimension id of the host's level, else null.
	 */
	private static SavedMapPixels overrideMapSnapshot(Host host) {
		if (host == null || host.glass()) return null;
		SavedMapPixels map = NativeNavigationChip.savedMap(host.chipStack());
		return map != null && map.dimension().equals(
				NativeNavigationChip.dimension(host.getLevel()))
				? map : null;
	}

	private static boolean snapshotContains(Host host, int x, int z) {
		SavedMapPixels map = overrideMapSnapshot(host);
		return map != null && map.contains(x, z);
	}
	/**
	 * Keeps only x, z and radius of each linked source.
	 */
	private static List<NativeNavigationModuleData.Area> toCoverage(
			List<NativeNavigationSources.Area> linked) {
		return linked.stream().map(area ->
				new NativeNavigationModuleData.Area(area.x(), area.z(),
						area.radius())).toList();
	}

	/**
	 * Packs up to 64 stationary sources with a non-zero radar radius as triples {x, z, radius},
	 * with x and z passed through NavigationMap.bound. Levels with a ceiling yield an empty array.
	 * Example: three sources, one moving and one with radar radius 0, give a 9-slot array trimmed
	 * to the single remaining triple.
	 */
	private static int[] liveSurface(ServerLevel world,
			List<NativeNavigationSources.Area> sources, boolean register) {
		int[] circles = new int[Math.min(sources.size(), 64) * 3];
		int count = 0;
		if (world.dimensionType().hasCeiling()) return Arrays.copyOf(circles, 0);
		NativeNavigationSurfaceData data = null;
		for (NativeNavigationSources.Area area : sources) {
			if (area.stationary() == null || area.radarRadius() == 0) continue;
			// The array holds 64 triples at most, so the loop stops once it is full.
			if (count == circles.length) break;
			if (register) {
				// Surface data is fetched lazily, once, and only when registering.
				if (data == null) data = NativeNavigationSurfaceData.get(world);
				data.observe(world, area);
			}
			circles[count++] = NavigationMap.bound(area.x());
			circles[count++] = NavigationMap.bound(area.z());
			circles[count++] = area.radarRadius();
		}
		return Arrays.copyOf(circles, count);
	}
	/**
	 * Builds the surface part of a raster key. Only tables merge the module's recorded surface
	 * with live radar circles against the level's atlas; other hosts keep a null atlas and no
	 * areas. Returning EMPTY when there are neither areas nor a chip surface makes surface-free
	 * keys compare equal.
	 */
	private static NavigationSurface.View surface(Host host,
			List<NativeNavigationSources.Area> linked, View view, boolean register) {
		if (!(host.getLevel() instanceof ServerLevel world))
			return NavigationSurface.View.EMPTY;
		ItemStack stack = host.chipStack();
		CustomData tag = stack.get(DataComponents.CUSTOM_DATA);
		// Reference comparison, so the chip surface is decoded again only when the stack holds a
		// different CustomData value; the result is cached on the view.
		if (tag != view.surfaceTag) {
			view.surfaceTag = tag;
			view.surfaceChip = NativeNavigationChip.surface(stack, world);
		} int[] areas = new int[0];
		NavigationSurface.Atlas atlas = null;
		if (host.tile instanceof NativeNavigationTableEntity) {
			int[] live = liveSurface(world, linked, register);
			ItemStack module = host.moduleStack();
			if (live.length > 0 || NativeNavigationModuleData.hasSurface(module)) {
				atlas = NativeNavigationSurfaceData.get(world).atlas;
				areas = NavigationSurface.mergeAreas(
						NativeNavigationModuleData.surface(module, world, atlas),
						live);
			}
		}
		return areas.length == 0 && view.surfaceChip == null
				? NavigationSurface.View.EMPTY
				: new NavigationSurface.View(atlas, areas, view.surfaceChip);
	}
	/**
	 * Captures the surface at a point for writing onto a chip; register is false so capturing
	 * records no observations.
	 */
	private static NavigationSurface.Snapshot captureSurface(Host host,
			int x, int z) {
		if (!(host.getLevel() instanceof ServerLevel world)) return null;
		return surface(host, NativeNavigationSources.matching(world,
				host.getBlockPos(), host.rxChannels()), view(host), false)
				.capture(x, z);
	}
	public static List<NativeNavigationModuleData.Area> coverage(NativeNavigationTableEntity table) {
		return coverage(host(table, 0));
	}
	private static List<NativeNavigationModuleData.Area> coverage(Host host) {
		return coverage(host, NativeNavigationSources.matching(host.getLevel(),
				host.getBlockPos(), host.rxChannels()));
	}
	/**
	 * Unites linked source areas, a radius-1000 area around the chip's pin when it lies in this
	 * dimension, and the module's recorded areas. Duplicates are removed and the list sorted by x,
	 * z, then radius, so the same set always gives an equal list inside RasterKey.
	 */
	private static List<NativeNavigationModuleData.Area> coverage(Host host,
			List<NativeNavigationSources.Area> linked) {
		ArrayList<NativeNavigationModuleData.Area> result =
				new ArrayList<>(toCoverage(linked));
		ItemStack chip = host.chipStack();
		if (NativeNavigationChip.inDimension(chip, host.getLevel())) {
			CompoundTag point = NativeNavigationChip.location(chip);
			result.add(new NativeNavigationModuleData.Area(
					point.getInt("X"), point.getInt("Z"), 1000));
		}
		result.addAll(NativeNavigationModuleData.areas(host.moduleStack(),
				host.getLevel()));
		return result.stream().distinct().sorted(Comparator
				.comparingInt(NativeNavigationModuleData.Area::x)
				.thenComparingInt(NativeNavigationModuleData.Area::z)
				.thenComparingInt(NativeNavigationModuleData.Area::radius))
				.toList();
	}

	public static View view(NativeNavigationTableEntity table) {
		return view(host(table, 0));
	}
	/**
	 * Syncs the host's view and returns it. Tables without module storage skip the module check;
	 * for others a module with a different item or components clears initialisation. A pin newly
	 * set or moved in this dimension clears initialisation and resets zoom to 4.
	 */
	private static View view(Host host) {
		View view = host.view();
		if (!(host.tile instanceof NativeNavigationTableEntity table)
				|| table.moduleStorage() != null) {
			ItemStack module = host.moduleStack();
			// A different stack object with equal item and components only updates the stored
			// reference, keeping the current position.
			if (module != view.module) {
				if (!ItemStack.isSameItemSameComponents(module, view.module)) {
					view.initialized = false;
				} view.module = module;
			}
		}
		ItemStack currentChip = host.chipStack();
		boolean pin = NativeNavigationChip.inDimension(currentChip, host.getLevel());
		CompoundTag point = NativeNavigationChip.location(currentChip);
		int pinX = point.getInt("X");
		int pinZ = point.getInt("Z");
		if (pin && (!view.pin || view.pinX != pinX || view.pinZ != pinZ)) {
			view.initialized = false;
			view.zoom = 4;
		}
		view.pin = pin; view.pinX = pinX; view.pinZ = pinZ;
		// An uninitialised view centres on the pin, else on the first sorted coverage area with a
		// zoom fitted to its radius, else on the host position.
		if (!view.initialized) {
			ItemStack chip = currentChip;
			List<NativeNavigationModuleData.Area> areas = coverage(host);
			if (NativeNavigationChip.inDimension(chip, host.getLevel())) {
				CompoundTag p = NativeNavigationChip.location(chip);
				view.x = p.getInt("X"); view.z = p.getInt("Z");
			} else if (!areas.isEmpty()) {
				view.x = areas.getFirst().x(); view.z = areas.getFirst().z();
				view.zoom = NavigationMap.initialZoomForRadius(areas.getFirst().radius());
			} else {
				view.x = host.getBlockPos().getX(); view.z = host.getBlockPos().getZ();
			}
			// Stays uninitialised while there is no coverage, so such a view re-centres on every
			// call until areas appear; glass actions force it set.
			view.initialized = !areas.isEmpty();
		}
		return view;
	}
	/**
	 * Mutable per-host state. lastAction starts at -100 so the first action passes the 2-tick gap
	 * and requests are not held back by the 10-tick idle rule.
	 */
	public static final class View {
		public int x, z, zoom = 4;
		boolean initialized, pin, follow = true;
		ItemStack module = ItemStack.EMPTY;
		int pinX, pinZ;
		long lastAction = -100;
		CustomData surfaceTag;
		NavigationSurface.Snapshot surfaceChip;
	}
	public static boolean glassAction(ServerPlayer player, BlockEntity pane, int action) {
		return action(player, host(pane, 0), action);
	}

	public static boolean glassAction(
			ServerPlayer player, NativeGroundVehicle craft, BlockPos local,
			int action) {
		return action(player, new Host(craft, local), action);
	}

	public static boolean action(ServerPlayer player, NativeNavigationTableEntity table, int action) {
		return action(player, host(table, 0), action);
	}

	/**
	 * Action codes: 1 and 2 pan x, 3 and 4 pan z, 5 lowers and 6 raises the zoom index, 7 pins the
	 * chip at the centre, 8 re-centres. Refused outside 1 to 8, when unselected, unusable or
	 * unauthorized, when a fixed host's position is held, and when the view acted less than 2 game
	 * ticks ago.
	 */
	private static boolean action(
			ServerPlayer player, Host host, int action) {
		if (action < 1 || action > 8 || !selected(host)
				|| !usable(player, host) || !authorized(player, host)
				|| host.craft == null && held(host)) return false;
		Host t = host; View v = view(t);
		long now = t.getLevel().getGameTime();
		if (now - v.lastAction < 2) return false;
		v.lastAction = now;
		NavigationCanvas c = t.canvas();
		// Steps are a quarter of the map area's width and height times scale(zoom), at least 1.
		// Example: width 128 with scale 2 gives round(128 * 2 / 4) = 64.
		int dx = Math.max(1, (int) Math.round(c.width * c.scale(v.zoom) / 4));
		int dz = Math.max(1, (int) Math.round((c.mapBottom - c.mapTop) * c.scale(v.zoom) / 4));
		if (t.glass()) v.initialized = true;
		// For carried glass the centre first catches up with the route position so a pan starts
		// from there; codes 1 to 4 stop following, and 8 resumes following and re-centres at once,
		// skipping the switch.
		if (t.craft != null) {
			follow(t, v);
			if (action >= 1 && action <= 4) v.follow = false;
			if (action == 8) {
				v.follow = true;
				follow(t, v);
				return true;
			}
		}
		switch (action) {
			case 1 -> v.x = NavigationMap.bound((long) v.x - dx);
			case 2 -> v.x = NavigationMap.bound((long) v.x + dx);
			case 3 -> v.z = NavigationMap.bound((long) v.z - dz);
			case 4 -> v.z = NavigationMap.bound((long) v.z + dz);
			case 5 -> v.zoom = Math.max(0, v.zoom - 1);
			case 6 -> v.zoom = Math.min(NavigationMap.SPANS.length - 1, v.zoom + 1);
			case 7 -> {
				// Only tables with a chip can pin, and the centre must lie inside the chip's saved
				// map or some coverage circle.
				if (!(t.tile instanceof NativeNavigationTableEntity)
						|| t.chipStack().isEmpty()
						|| !snapshotContains(t, v.x, v.z)
								&& coverage(t).stream().noneMatch(area ->
										NavigationMap.covers(v.x, v.z, area.x(), area.z(), area.radius())))
					return false;
				// The chip is changed on a copy; if setChip refuses it, the view's pin stays as it
				// was.
				ItemStack chip = t.chipStack().copy();
				NativeNavigationChip.write(
						chip, t.getLevel(), v.x, v.z);
				NativeNavigationChip.writeSurface(chip, captureSurface(t, v.x, v.z));
				if (!t.setChip(chip)) return false;
				v.pin = true; v.pinX = v.x; v.pinZ = v.z;
			}
			case 8 -> {
				ItemStack chip = t.chipStack();
				if (NativeNavigationChip.inDimension(chip, t.getLevel())) {
					CompoundTag point = NativeNavigationChip.location(chip);
					v.x = point.getInt("X"); v.z = point.getInt("Z");
				} else {
					v.x = NavigationMap.bound(Math.round(player.getX()));
					v.z = NavigationMap.bound(Math.round(player.getZ()));
				}
			}
		}
		return true;
	}

	/**
	 * Only carried views with follow set track the vehicle's route position.
	 */
	private static void follow(Host host, View view) {
		NativeGroundVehicle craft = host.craft;
		if (craft == null || !view.follow) return;
		view.x = NavigationMap.bound(Math.round(craft.routeX()));
		view.z = NavigationMap.bound(Math.round(craft.routeZ()));
	}

	/**
	 * A host position is held when gear, transfer or ramp holds reserve or block it.
	 */
	private static boolean held(Host host) {
		Level level = host.getLevel();
		BlockPos pos = host.getBlockPos();
		return NativeGearHolds.reserved(level, pos)
				|| NativeTransferHolds.reserved(level, pos)
				|| NativeRampHeldOwners.blocked(level, pos);
	}

	/**
	 * Handles a map request on the server thread only. A non-zero craftId selects the vehicle
	 * entity by id with packet.pos() as its local position; otherwise the loaded block entity at
	 * pos() with the packet's slot. The host must be selected and usable, then the rate limit
	 * applies. Non-glass hosts may carry an action in the packet. The view is synced and a key
	 * built from every input that affects pixels; a cached raster is answered at once, otherwise a
	 * job is queued or merged.
	 */
	public static void request(ServerPlayer player, NativeNavigationPayload packet) {
		ServerLevel level = player.serverLevel();
		if (!level.getServer().isSameThread()) return;
		Host raw;
		if (packet.craftId() != 0) {
			if (!(level.getEntity(packet.craftId()) instanceof NativeGroundVehicle craft))
				return;
			raw = new Host(craft, packet.pos());
		} else {
			if (!level.hasChunkAt(packet.pos())) return;
			raw = host(level.getBlockEntity(packet.pos()), packet.slot());
		}
		if (!selected(raw) || !usable(player, raw)) return;
		Host t = raw;
		long now = level.getGameTime();
		// At most 8 requests per player every 20 ticks.
		long[] rate = RATES.computeIfAbsent(player.getUUID(), id -> new long[] {now, 0});
		// Example: with a window starting at tick 100, the ninth request before tick 120 is
		// refused (rate[1] has reached 8) and tick 120 opens a new window; the counter grows on
		// refused requests too.
		if (now - rate[0] >= 20) { rate[0] = now; rate[1] = 0; }
		if (rate[1]++ >= 8) return;
		if (packet.action() != 0 && !raw.glass()) action(player, raw, packet.action());
		if (t.tile instanceof NativeNavigationTableEntity table) recordSources(table);
		View v = view(t); follow(t, v); NavigationCanvas c = t.canvas();
		List<NativeNavigationSources.Area> linked =
				NativeNavigationSources.matching(
						level, t.getBlockPos(), t.rxChannels());
		// Equal keys share one raster across players and hosts, because RasterKey equality covers
		// position, zoom, canvas size, coverage, snapshot and surface.
		RasterKey key = new RasterKey(level, terrain(level), v.x, v.z, v.zoom,
				c.width, c.height, c.mapBottom, c.progressive,
				coverage(t, linked), overrideMapSnapshot(t),
				surface(t, linked, v, true));
		Raster raster = RASTERS.get(key);
		String id = player.getUUID() + ":" + packet.craftId()
				+ ":" + packet.pos().asLong() + ":" + packet.slot();
		Job pending = JOBS.get(id); boolean refined = false; boolean background = false;
		// A cached raster is used when it has no failed samples, or has some but is under 20 ticks
		// old; older rasters with failures fall through and are rebuilt.
		if (raster != null && (!raster.errors || now - raster.tick < 20)) {
			rasterHits++;
			respond(player, t, packet, key, c, raster);
			// Follow-up work starts only when the client already holds this revision, the raster
			// is error-free, its retry delay has passed, the packet carries no action and the view
			// has been idle for 10 ticks.
			boolean ready = packet.known() == raster.revision
					&& !raster.errors && now >= raster.retryDetailAfter
					&& packet.action() == 0
					&& now - v.lastAction >= 10;
			// An upgrade re-renders an unrefined raster at refined detail when the canvas allows
			// it and there is coverage or a snapshot; a refresh redraws surface pixels when the
			// raster is at least 20 ticks old and the surface revision changed.
			boolean upgrade = ready && !raster.refined && c.canRefine(v.zoom)
					&& (!key.areas.isEmpty() || key.snapshot != null);
			boolean refresh = ready && now - raster.tick >= 20
					&& raster.surfaceRevision != key.surface.revision();
			// Nothing more to do, so a stale pending job for this host is dropped.
			if (!(upgrade || refresh)) { JOBS.remove(id); return; }
			refined = raster.refined || upgrade;
			background = true;
		}
		// An identical pending job takes the newest packet so its eventual response echoes the
		// latest serial.
		if (pending != null && pending.refined == refined && pending.key.equals(key)) {
			pending.p = packet; return;
		}
		// Some background job already renders this key, so this host's own pending job is dropped
		// instead of adding another.
		if (background) for (Job job : JOBS.values()) if (job.background && job.key.equals(key)) { JOBS.remove(id); return; }
		// New ids are refused while 64 jobs are queued or this player already has 8; replacing an
		// existing id is always allowed.
		if (pending == null && (JOBS.size() >= 64
				|| JOBS.values().stream().filter(job -> job.player == player).count() >= 8)) return;
		// raster is non-null whenever background is set. Reusing its pixels makes the job a
		// surface refresh; an upgrade to refined detail starts from empty pixels.
		JOBS.put(id, new Job(player, t, packet, key, c, refined, background,
				background && raster.refined == refined ? raster.pixels : null));
	}

	/**
	 * Pixels are left out when the client's known revision equals the raster's; the overlay and
	 * the no-power check are recomputed on every send.
	 */
	private static void respond(ServerPlayer player, Host t, NativeNavigationPayload packet,
			RasterKey key, NavigationCanvas c, Raster r) {
		ItemStack chip = t.chipStack();
		boolean pin = NativeNavigationChip.inDimension(chip, t.getLevel());
		CompoundTag point = NativeNavigationChip.location(chip);
		PacketDistributor.sendToPlayer(player, new NativeNavigationImage(packet.pos(), packet.slot(),
				packet.serial(), key.x, key.z, key.zoom, c.width, c.height, c.mapTop, c.mapBottom,
				r.columns, r.rows, r.revision, key.areas.isEmpty()
						&& key.snapshot == null,
				t.rxChannels().isEmpty(), c.count == 8,
				pin, point.getInt("X"), point.getInt("Z"),
				packet.known() == r.revision ? null : r.pixels,
				overlay(player, t, key, c),
				NativeNavigationSources.noPower(
						t.getLevel(), t.getBlockPos(), t.rxChannels()),
				packet.craftId()));
	}

	/**
	 * Only tables get an overlay. It lists up to 64 visible coverage circles with encoded radii
	 * and up to 64 visible radar sweeps; when any sweep exists, it also lists up to 64 other
	 * players inside the map, each once, at the first source whose radar detects them.
	 */
	private static NavigationOverlay overlay(ServerPlayer viewer, Host t, RasterKey key,
			NavigationCanvas canvas) {
		if (!(t.tile instanceof NativeNavigationTableEntity)) {
			return NavigationOverlay.EMPTY;
		}
		List<NativeNavigationSources.Area> sources = NativeNavigationSources.matching(
				t.getLevel(), t.getBlockPos(), t.rxChannels());
		if (sources.isEmpty()) return NavigationOverlay.EMPTY;
		double scale = canvas.scale(key.zoom);
		int[] circles = new int[Math.min(sources.size(), 64) * 3];
		int used = 0;
		for (NativeNavigationSources.Area area : sources) {
			if (used == circles.length) break;
			if (!NavigationOverlay.visible(canvas, key.x, key.z, scale, area.x(),
					area.z(), area.radius())) continue;
			circles[used++] = NavigationMap.bound(area.x());
			circles[used++] = NavigationMap.bound(area.z());
			circles[used++] = NavigationOverlay.encodeRadius(
					area.radius(), area.sentinel());
		}
		int[] radars = new int[Math.min(sources.size(), 64) * 3];
		int sweeps = 0;
		for (NativeNavigationSources.Area area : sources) {
			if (sweeps == radars.length) break;
			if (area.radarRadius() == 0
					|| !NavigationOverlay.visible(canvas, key.x, key.z, scale,
							area.x(), area.z(), area.radarRadius())) continue;
			radars[sweeps++] = NavigationMap.bound(area.x());
			radars[sweeps++] = NavigationMap.bound(area.z());
			radars[sweeps++] = area.radarRadius();
		}
		// Without visible sweeps no player points are gathered.
		if (sweeps == 0) {
			return new NavigationOverlay(Arrays.copyOf(circles, used), new int[0]);
		}
		int[] points = new int[128];
		int count = 0;
		for (ServerPlayer player : key.level.players()) {
			if (count == points.length) break;
			// The viewer, dead players, spectators and invisible players are never listed.
			if (player == viewer || !player.isAlive() || player.isSpectator()
					|| player.isInvisible() || player.isInvisibleTo(viewer)
					|| !NavigationOverlay.visible(canvas, key.x, key.z,
							scale, player.getX(), player.getZ(), 0)) continue;
			for (NativeNavigationSources.Area source : sources) {
				// Crouching counts both the sneak key and the crouching pose.
				boolean crouched = player.isShiftKeyDown()
						|| player.getPose() == Pose.CROUCHING;
				if (!NavigationRange.detects(
						key.level.getSeaLevel(), player.getX(),
						player.getY(), player.getZ(), crouched,
						source.x(), source.z(), source.radarRadius()))
					continue;
				points[count++] = NavigationMap.bound(Math.round(player.getX()));
				points[count++] = NavigationMap.bound(Math.round(player.getZ()));
				break;
			}
		}
		return new NavigationOverlay(Arrays.copyOf(circles, used),
				Arrays.copyOf(points, count), Arrays.copyOf(radars, sweeps));
	}

	/**
	 * Returns the level's TerrainState, replacing it when stale: the old state is invalidated in
	 * the shared cache and every raster of that level is removed with bytes reduced. Jobs holding
	 * the stale state then fail valid() and are dropped.
	 */
	private static TerrainState terrain(ServerLevel level) {
		TerrainState state = TERRAIN_WORLDS.get(level);
		if (state == null || !state.current()) {
			if (state != null) {
				TERRAIN.invalidate(state);
				Iterator<Map.Entry<RasterKey, Raster>> entries =
						RASTERS.entrySet().iterator();
				while (entries.hasNext()) {
					Map.Entry<RasterKey, Raster> entry = entries.next();
					if (entry.getKey().level == level) {
						bytes -= entry.getValue().bytes();
						entries.remove();
					}
				}
			} state = new TerrainState(level);
			TERRAIN_WORLDS.put(level, state);
		} return state;
	}

	public static int color(ServerLevel level, int x, int z, int step) {
		return terrain(level).color(x, z, step);
	}

	/**
	 * Steps up to 32 go through the shared cache; coarser steps sample biome noise directly.
	 * Example: step 64 calls sample(x, z).
	 */
	public static int cruiseColor(ServerLevel level, int x, int z, int step) {
		TerrainState state = terrain(level);
		return step <= 32
				? state.color(x, z, step) : state.sample(x, z);
	}

	@SubscribeEvent public static void tick(ServerTickEvent.Post ignored) {
		// Spend at most 4 ms per server tick on rasterisation.
		long deadline = System.nanoTime() + 4_000_000;
		// Foreground jobs run first with 4,096 samples; background jobs get what is left if time
		// remains. Example: foreground using 1,000 leaves 3,096. Surface data ticks every server
		// tick with the same deadline.
		if (!JOBS.isEmpty()) {
			int samples = tickJobs(false, 4_096, deadline);
			if (samples < 4_096 && System.nanoTime() < deadline)
				tickJobs(true, 4_096 - samples, deadline);
		} NativeNavigationSurfaceData.tick(deadline);
	}

	/**
	 * The flag selects background (true) or foreground (false) jobs. Each job gets max(256, budget
	 * / count) samples per turn. Example: budget 4,096 and 3 jobs gives 1,365 each; 40 jobs give
	 * 256 each, so only the first 16 get a turn. Invalid jobs are removed, complete ones finish
	 * and are removed.
	 */
	private static int tickJobs(boolean refined, int budget, long deadline) {
		int count = 0;
		for (Job job : JOBS.values()) if (job.background == refined) count++;
		if (count == 0) return 0;
		int allowance = Math.max(256, budget / count), samples = 0;
		ArrayList<String> visited = new ArrayList<>();
		Iterator<Map.Entry<String, Job>> jobs = JOBS.entrySet().iterator();
		while (jobs.hasNext() && samples < budget && System.nanoTime() < deadline) {
			Map.Entry<String, Job> entry = jobs.next();
			Job job = entry.getValue();
			if (job.background != refined) continue;
			visited.add(entry.getKey());
			if (!job.valid()) { jobs.remove(); continue; }
			for (int slice = allowance; job.at < job.pixels.length && slice-- > 0 && samples < budget && System.nanoTime() < deadline; samples++)
				job.sample();
			if (job.at == job.pixels.length) {
				job.finish();
				jobs.remove();
			}
		}
		// Move the jobs that got a turn to the back of the queue.
		for (String id : visited) {
			// Finished and invalid jobs are already gone, so remove returns null and they are not
			// put back.
			Job job = JOBS.remove(id);
			if (job != null) JOBS.put(id, job);
		}
		return samples;
	}

	/**
	 * Drops surface data, terrain state, views, jobs and rasters of the unloading server level;
	 * rate counters are cleared for all players.
	 */
	@SubscribeEvent public static void unload(LevelEvent.Unload event) {
		if (!(event.getLevel() instanceof ServerLevel level)) return;
		NativeNavigationSurfaceData.unload(level);
		TerrainState state = TERRAIN_WORLDS.remove(level);
		if (state != null) TERRAIN.invalidate(state);
		VIEWS.keySet().removeIf(table -> table.getLevel() == level);
		CARRIED_VIEWS.keySet().removeIf(craft -> craft.level() == level);
		JOBS.values().removeIf(job -> job.key.level == level);
		Iterator<Map.Entry<RasterKey, Raster>> it = RASTERS.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<RasterKey, Raster> r = it.next();
			if (r.getKey().level == level) { bytes -= r.getValue().bytes(); it.remove(); }
		}
		RATES.clear();
	}

	/**
	 * Removes the player's rate counter and every job queued for them.
	 */
	@SubscribeEvent public static void logout(
			PlayerEvent.PlayerLoggedOutEvent event) {
		UUID id = event.getEntity().getUUID();
		RATES.remove(id);
		JOBS.values().removeIf(job -> job.player.getUUID().equals(id));
	}

	@SubscribeEvent public static void reload(OnDatapackSyncEvent event) {
		// Only the sync without a player clears terrain, states, rasters and jobs; views and rate
		// counters are kept.
		if (event.getPlayer() == null) { TERRAIN.clear(); TERRAIN_WORLDS.clear(); RASTERS.clear(); bytes = 0; JOBS.clear(); }
	}

	/**
	 * Either a block entity with a slot or a vehicle with a pane's local position; exactly one of
	 * tile and craft is set.
	 */
	private static final class Host {
		final BlockEntity tile;
		final int slot;
		final NativeGroundVehicle craft;
		final BlockPos local;

		Host(BlockEntity tile, int slot) {
			this.tile = tile;
			this.slot = slot;
			this.craft = null;
			this.local = null;
		}

		Host(NativeGroundVehicle craft, BlockPos local) {
			this.tile = null;
			this.slot = 0;
			this.craft = craft;
			this.local = local;
		}

		Level getLevel() {
			return craft == null ? tile.getLevel() : craft.level();
		}

		BlockPos getBlockPos() {
			return craft == null
					? tile.getBlockPos()
					: craft.navigationGlassPosition(local);
		}

		/**
		 * Every carried host counts as glass.
		 */
		boolean glass() {
			return craft != null
					|| NativeGlassDisplay.block(tile.getBlockState());
		}

		NativeGlassDisplay.Panel pane() {
			return craft == null
					? NativeGlassNavigation.selected(tile)
					: craft.navigationGlass(local);
		}

		NavigationCanvas canvas() {
			if (glass()) return NativeGlassNavigation.canvas(pane());
			if (tile instanceof NativeNavigationTableEntity table) {
				return table.canvas();
			}
			return NativeScreenNavigation.canvas(
					(NativeScreenEntity) tile, slot);
		}

		/**
		 * Glass panes and vehicles have no chip, so they get the empty stack.
		 */
		ItemStack chipStack() {
			if (tile instanceof NativeNavigationTableEntity table) {
				return table.chipStack();
			}
			return tile instanceof NativeScreenEntity screen
					? NativeScreenNavigation.chipStack(screen)
					: ItemStack.EMPTY;
		}

		ChannelList rxChannels() {
			if (craft != null) return craft.navigationGlassChannels(local);
			if (tile instanceof NativeNavigationTableEntity table)
				return table.rxChannels();
			if (tile instanceof NativeScreenEntity screen)
				return NativeScreenNavigation.channels(screen);
			return NativeGlassNavigation.channels(tile);
		}

		ItemStack moduleStack() {
			return tile instanceof NativeNavigationTableEntity table
					? table.moduleStack()
					: ItemStack.EMPTY;
		}

		/**
		 * Only tables accept a chip write.
		 */
		boolean setChip(ItemStack stack) {
			return tile instanceof NativeNavigationTableEntity table
					&& table.setChip(stack);
		}

		View view() {
			if (craft == null) {
				return VIEWS.computeIfAbsent(tile, ignored -> new View());
			}
			return CARRIED_VIEWS.computeIfAbsent(
					craft, ignored -> new HashMap<>()).computeIfAbsent(
					local, ignored -> new View());
		}
	}

	/**
	 * Fills one raster incrementally. Grid, coverage, channels and surface revision are fixed at
	 * creation; only the packet p is replaced by newer requests for the same key.
	 */
	private static final class Job {
		final ServerPlayer player;
		final Host t;
		NativeNavigationPayload p;
		final RasterKey key;
		final NavigationCanvas canvas;
		final NavigationCanvas.RasterGrid grid;
		final NavigationCoverage coverage;
		final ChannelList channels;
		final int[] pixels;
		final boolean refined;
		final boolean background;
		final boolean refresh;
		final boolean hasSurface;
		final long surfaceRevision;
		final int terrainStep;
		int at; boolean errors;
		/**
		 * With previous pixels the job is a refresh: it copies them and only overwrites surface
		 * colours, so no coverage is built. Otherwise coverage circles come from the key's areas.
		 * terrainStep is at least 4.
		 */
		Job(ServerPlayer player, Host t, NativeNavigationPayload p, RasterKey key,
				NavigationCanvas canvas, boolean refined, boolean background,
				int[] previous) {
			this.player = player; this.t = t; this.p = p; this.key = key;
			this.canvas = canvas; this.refined = refined; this.background = background;
			channels = t.rxChannels();
			surfaceRevision = key.surface.revision();
			grid = canvas.raster(key.x, key.z, key.zoom, refined);
			terrainStep = Math.max(4, grid.terrainStep);
			hasSurface = key.surface.hasSurface();
			refresh = previous != null;
			pixels = refresh
					? previous.clone()
					: new int[grid.xs.length * grid.zs.length];
			if (refresh) {
				coverage = null;
				return;
			} int[] circles = new int[key.areas.size() * 3];
			int i = 0;
			for (NativeNavigationModuleData.Area a : key.areas) {
				circles[i++] = a.x(); circles[i++] = a.z(); circles[i++] = a.radius();
			}
			coverage = new NavigationCoverage(circles);
		}
		/**
		 * The host must still be usable and selected and the terrain state current; background
		 * jobs also need the view still on the key's centre and zoom.
		 */
		boolean valid() {
			if (!usable(player, t) || !selected(t) || !key.terrain.current()) return false;
			if (!background) return true;
			View v = view(t);
			return sameCenter(v) && v.zoom == key.zoom;
		}
		/**
		 * A carried view that follows its vehicle counts as centred, since its centre tracks the
		 * route.
		 */
		boolean sameCenter(View v) {
			return t.craft != null && v.follow
					|| v.x == key.x && v.z == key.z;
		}
		/**
		 * Fixed hosts need exactly the key's coverage; carried hosts need the same channels and
		 * the same emptiness of coverage.
		 */
		boolean sameCoverage(List<NativeNavigationSources.Area> linked) {
			List<NativeNavigationModuleData.Area> current = coverage(t, linked);
			return t.craft == null
					? current.equals(key.areas)
					: channels.equals(t.rxChannels()) && current.isEmpty() == key.areas.isEmpty();
		}
		/**
		 * Pixels run row by row: x = xs[at % width], z = zs[at / width]. Example: width 100 and at
		 * 250 give column 50, row 2. Priority is the imported snapshot, then surface colour, then
		 * terrain inside coverage, else a fixed background colour.
		 */
		void sample() {
			int width = grid.xs.length, x = grid.xs[at % width],
					z = grid.zs[at / width];
			boolean imported = key.snapshot != null && key.snapshot.contains(x, z);
			int surface = imported || !hasSurface ? 0
					: NativeNavigationSurfaceData.argb(key.surface.color(x, z));
			if (refresh) {
				if (surface != 0) pixels[at] = surface; at++;
				sampledPixels++; return;
			} int color = imported ? key.snapshot.colorAt(x, z)
					: surface != 0 ? surface
					: coverage.contains(x, z) ? key.terrain.color(x, z, terrainStep)
					: 0xff121d29;
			pixels[at++] = color;
			// 0xffb746b8 marks a failed terrain sample.
			errors |= !imported && color == 0xffb746b8; sampledPixels++;
		}
		/**
		 * Discards the result if centre, zoom, canvas size, coverage, snapshot, surface or terrain
		 * changed since the key was built. Background jobs with failed samples only push further
		 * follow-ups back 100 ticks. Unchanged background pixels keep the old revision, so clients
		 * skip the download. Otherwise a new revision is stored, the byte total updated, old
		 * rasters evicted and the response sent.
		 */
		void finish() {
			View v = view(t); NavigationCanvas current = t.canvas();
			List<NativeNavigationSources.Area> linked =
					NativeNavigationSources.matching(key.level, t.getBlockPos(), t.rxChannels());
			if (!key.terrain.current() || !sameCenter(v)
					|| v.zoom != key.zoom || current.width != key.width
					|| current.height != key.height || current.mapBottom != key.mapBottom
					|| !sameCoverage(linked)
					|| !Objects.equals(key.snapshot,
							NativeNavigationRuntime.overrideMapSnapshot(t))
					|| !key.surface.equals(NativeNavigationRuntime.surface(
							t, linked, v, false))) return;
			if (background && errors) {
				RASTERS.computeIfPresent(key, (ignored, preview) ->
						preview.delayRefinement(key.level.getGameTime() + 100));
				return;
			} Raster previous = RASTERS.get(key);
			if (background && previous != null && previous.refined == refined
					&& Arrays.equals(previous.pixels, pixels)) {
				RASTERS.put(key, previous.refreshed(
						key.level.getGameTime(), surfaceRevision));
				return;
			}
			Raster r = new Raster(++revision, pixels, grid.xs.length, grid.zs.length,
					key.areas.size(), key.level.getGameTime(), errors, refined,
					(key.snapshot == null ? 0
							: key.snapshot.retainedBytes())
							+ key.surface.bytes(), 0, surfaceRevision);
			RASTERS.put(key, r);
			if (previous != null) bytes -= previous.bytes();
			bytes += r.bytes();
			// Evict least recently used rasters above 16 MiB.
			Iterator<Raster> it = RASTERS.values().iterator();
			while (bytes > 16 << 20 && it.hasNext()) { bytes -= it.next().bytes(); it.remove(); }
			respond(player, t, p, key, canvas, r);
		}
	}

	/**
	 * bytes() estimates 64 + 4 per pixel + 48 per area + snapshotBytes, which includes surface
	 * bytes. Example: 128 by 96 pixels, 2 areas, no snapshot: 64 + 49,152 + 96 = 49,312.
	 */
	private record Raster(int revision, int[] pixels, int columns, int rows,
			int areas, long tick, boolean errors, boolean refined,
			int snapshotBytes, long retryDetailAfter,
			long surfaceRevision) {
		int bytes() {
			return 64 + pixels.length * 4 + areas * 48
					+ snapshotBytes;
		}

		/**
		 * Keeps pixels and revision; only the time before new follow-up work is pushed out.
		 */
		Raster delayRefinement(long until) {
			return new Raster(revision, pixels, columns, rows, areas,
					tick, errors, refined, snapshotBytes, until,
					surfaceRevision);
		}

		/**
		 * Keeps pixels and revision while recording a new tick and surface revision and clearing
		 * the retry delay.
		 */
		Raster refreshed(long tick, long surfaceRevision) {
			return new Raster(revision, pixels, columns, rows, areas,
					tick, errors, refined, snapshotBytes, 0,
					surfaceRevision);
		}
	}

	/**
	 * Record equality compares every component; TerrainState does not override equals, so a
	 * replaced state makes older keys unequal.
	 */
	private record RasterKey(ServerLevel level, TerrainState terrain,
			int x, int z, int zoom, int width, int height, int mapBottom, boolean progressive,
			List<NativeNavigationModuleData.Area> areas, SavedMapPixels snapshot,
			NavigationSurface.View surface) {}

	/**
	 * Captures the level's biome source and random state; current() compares them by reference to
	 * see whether they were replaced.
	 */
	private static final class TerrainState implements NavigationTerrainCache.Sampler {
		final ServerLevel level;
		final BiomeSource provider;
		final RandomState random;
		final Climate.Sampler sampler;
		TerrainState(ServerLevel level) {
			this.level = level;
			provider = level.getChunkSource().getGenerator().getBiomeSource();
			random = level.getChunkSource().randomState();
			sampler = random.sampler();
			terrainContextsCreated++;
		}
		boolean current() {
			return provider == level.getChunkSource().getGenerator().getBiomeSource()
					&& random == level.getChunkSource().randomState();
		}
		int color(int x, int z, int step) {
			return TERRAIN.sample(this, x, z, step, this);
		}
		/**
		 * qx and qz are floor-divided by 4, so negatives round down (-1 to -1, -5 to -2), and
		 * biomes are read at a fixed 16 for the vertical coordinate. The biome's path is matched
		 * by substring in order and the first match wins: "frozen_ocean" hits "ocean" first. Any
		 * RuntimeException returns the failure colour that Job.sample flags.
		 */
		@Override public int sample(int qx, int qz) {
			try {
				Holder<Biome> biome = provider.getNoiseBiome(Math.floorDiv(qx, 4), 16,
						Math.floorDiv(qz, 4), sampler);
				String name = biome.unwrapKey().map(key -> key.location().getPath()).orElse("");
				if (name.contains("ocean") || name.contains("river")) return 0xff28659b;
				if (name.contains("beach") || name.contains("desert")) return 0xffc7b77c;
				if (name.contains("snow") || name.contains("ice") || name.contains("frozen")) return 0xffcbdfe2;
				if (name.contains("badlands")) return 0xffb77550;
				if (name.contains("nether") || name.contains("basalt") || name.contains("soul")) return 0xff8c4540;
				if (name.contains("end")) return 0xffb0aa7a;
				if (name.contains("mountain") || name.contains("peak") || name.contains("hill")) return 0xff7b8281;
				if (name.contains("forest") || name.contains("jungle")) return 0xff366640;
				return 0xff427440;
			} catch (RuntimeException error) { return 0xffb746b8; }
		}
	}

	/**
	 * Registers the navigation payload handlers on the mod event bus.
	 */
	@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD)
	public static final class Registration {
		@SubscribeEvent public static void packets(RegisterPayloadHandlersEvent event) {
			NativeNavigationPayload.register(event);
		}
	}
}
