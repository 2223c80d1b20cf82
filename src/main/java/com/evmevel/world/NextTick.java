/*
 * Queues tasks per world and runs them at the end phase of that world's next tick, skipping worlds
 * with field_72995_K set. The list is taken out under the lock and run outside it, so a task may
 * queue more work, which waits for the following tick.
 */
package com.evmevel.world;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.World;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;

/** Runs server-side tasks at the end of the given world's next tick. */
public final class NextTick {
	/**
	 * Weak keys let a queued world be collected, and its pending tasks go with it.
	 */
	private static final Map<World, List<Runnable>> PENDING = new WeakHashMap<>();

	private NextTick() {}

	public static synchronized void run(World world, Runnable task) {
		PENDING.computeIfAbsent(world, ignored -> new ArrayList<>()).add(task);
	}

	@SubscribeEvent
	public static void tick(TickEvent.WorldTickEvent event) {
		if (event.phase != TickEvent.Phase.END || event.world.field_72995_K) return;
		final List<Runnable> tasks;
		synchronized (NextTick.class) { tasks = PENDING.remove(event.world); }
		if (tasks != null) for (Runnable task : tasks) task.run();
	}
}
