/*
 * Forge hooks that add turntable collision boxes to world collision queries and run per-world
 * server work for turntable transfers. displays() lazily attaches a Displays listener to each
 * world, so collision queries visit only tracked EntityTurntable instances instead of every
 * entity. restoreAfterTick queues server-side turntables, and finishTransfers drains that queue at
 * the end of each tick, right after TurntableTransactions.tick. unload drops the per-world state.
 * foreignObstacles sets a per-thread exclusion so a turntable's own boxes are left out of its
 * rider's obstacle query.
 */
package com.evmevel.turntable;

import com.evmevel.EvmeVel;
import com.evmevel.vehicle.TransferCoordinator;
import com.evmevel.vehicle.VehicleWorld;
import com.evmevel.world.WorldListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.entity.Entity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.world.World;
import net.minecraft.world.WorldServer;
import net.minecraftforge.event.world.GetCollisionBoxesEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/**
 * Registered on the Forge event bus through the annotation, so the annotated static methods
 * receive the events.
 */
@Mod.EventBusSubscriber(modid = "evmevel")
public final class TurntableEvents {
	/**
	 * Per-thread, so an exclusion set during one query does not affect a query running on another
	 * thread.
	 */
	private static final ThreadLocal<EntityTurntable> EXCLUDED = new ThreadLocal<>();
	/**
	 * Keyed by world identity. A world's entry is removed when finishTransfers drains it or when
	 * the world unloads.
	 */
	private static final Map<World, Set<EntityTurntable>> RETURNS = new IdentityHashMap<>();
	private static final Map<World, Displays> DISPLAYS = new IdentityHashMap<>();

	/**
	 * The first callback adds turntables. The second removes whatever entity it is given, which is
	 * harmless for entities that were never tracked.
	 */
	private static final class Displays extends WorldListener {
		final Set<EntityTurntable> entities = Collections.newSetFromMap(new IdentityHashMap<>());

		@Override
		public void func_72703_a(Entity entity) {
			if (entity instanceof EntityTurntable) entities.add((EntityTurntable) entity);
		}

		@Override
		public void func_72709_b(Entity entity) {
			entities.remove(entity);
		}
	}

	/**
	 * Synchronized on the class, the same lock unload uses. On first use it seeds the set from the
	 * world's existing entity list and then registers the listener. It returns a copy, so callers
	 * can iterate while the live set changes.
	 */
	private static synchronized List<EntityTurntable> displays(World world) {
		Displays tracked = DISPLAYS.get(world);
		if (tracked == null) {
			tracked = new Displays();
			for (Entity entity : world.field_72996_f) tracked.func_72703_a(entity);
			world.func_72954_a(tracked);
			DISPLAYS.put(world, tracked);
		}
		return tracked.entities.isEmpty() ? Collections.<EntityTurntable>emptyList() : new ArrayList<>(tracked.entities);
	}

	/**
	 * Does nothing when the world's field_72995_K flag is set. The identity set means repeated
	 * calls within one tick queue the entity once.
	 */
	public static void restoreAfterTick(EntityTurntable entity) {
		if (!entity.field_70170_p.field_72995_K) {
			RETURNS.computeIfAbsent(entity.field_70170_p, w -> Collections.newSetFromMap(new IdentityHashMap<>())).add(entity);
		}
	}

	/**
	 * If TransferCoordinator.acquire refuses, the queue stays in RETURNS and is retried on a later
	 * tick. Removing it before the loop means any entity queued during a restore goes into a fresh
	 * set.
	 */
	public static void finishTransfers(WorldServer world) {
		Set<EntityTurntable> pending = RETURNS.get(world);
		if (pending == null || !TransferCoordinator.acquire(world, pending)) return;
		RETURNS.remove(world);
		try {
			for (EntityTurntable entity : pending) {
				if (entity.field_70128_L) continue;
				try {
					// Restores only when func_175667_e accepts the controller and the turntable
					// has no owner. Otherwise the entity is skipped and not requeued.
					if (world.func_175667_e(entity.controller) && entity.owner() == null) {
						TurntableTransfer.restore(world, entity, null);
					}
				} catch (Exception blocked) {
					try {
						TurntableTransfer.deferOrphan(world, entity);
					} catch (Exception checkpoint) {
						EvmeVel.logger.error("Cannot checkpoint orphaned turntable contents", checkpoint);
					}
				}
			}
		} finally {
			// Release is in finally, so the pending set is handed back even if the loop throws.
			TransferCoordinator.release(world, pending);
		}
	}

	@SubscribeEvent
	public static void unload(WorldEvent.Unload event) {
		RETURNS.remove(event.getWorld());
		synchronized (TurntableEvents.class) {
			Displays tracked = DISPLAYS.remove(event.getWorld());
			if (tracked != null) event.getWorld().func_72848_b(tracked);
		}
		if (event.getWorld() instanceof WorldServer) TurntableTransactions.unload((WorldServer) event.getWorld());
	}

	/**
	 * The finally block clears the exclusion even if the collision query throws, so later queries
	 * on the same thread are not affected.
	 */
	public static List<AxisAlignedBB> foreignObstacles(World world, EntityTurntable display,
			Entity rider, AxisAlignedBB box) {
		EXCLUDED.set(display);
		try {
			return world.func_184144_a(rider, box);
		} finally {
			EXCLUDED.remove();
		}
	}

	@SubscribeEvent
	public static void collisions(GetCollisionBoxesEvent event) {
		if (event.getWorld() instanceof VehicleWorld) return;
		List<EntityTurntable> candidates = displays(event.getWorld());
		if (candidates.isEmpty()) return;
		// Turntables whose box lies outside the query grown by 32 in every direction are skipped
		// before their strip boxes are built.
		AxisAlignedBB owners = event.getAabb().func_186662_g(32.0D);
		for (EntityTurntable entity : candidates) {
			if (entity.field_70128_L || entity == event.getEntity() || entity == EXCLUDED.get()
					|| !entity.func_174813_aQ().func_72326_a(owners)) continue;
			for (AxisAlignedBB box : entity.collisionBoxes(event.getAabb())) {
				// Only boxes that overlap the original query box are added to the event's list.
				if (box.func_72326_a(event.getAabb())) event.getCollisionBoxesList().add(box);
			}
		}
	}

	@SubscribeEvent
	public static void tick(TickEvent.WorldTickEvent event) {
		// Runs on server worlds only. In the END phase, transactions are ticked before queued
		// transfers finish. In the other phase, recover runs when func_82737_E is a multiple of
		// 20.
		if (!event.world.field_72995_K) {
			if (event.phase == TickEvent.Phase.END) {
				TurntableTransactions.tick((WorldServer) event.world);
				finishTransfers((WorldServer) event.world);
			} else if (event.world.func_82737_E() % 20L == 0L) {
				TurntableTransfer.recover((WorldServer) event.world);
			}
		}
	}
}
