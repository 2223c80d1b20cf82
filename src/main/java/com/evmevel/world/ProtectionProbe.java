package com.evmevel.world;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.world.BlockEvent;

/**
 * Posts probe break events while tracking a per-thread nesting depth, so
 * listeners can tell that a break event is only a protection probe.
 */
public final class ProtectionProbe {
	private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);

	private ProtectionProbe() {}

	public static boolean active() { return DEPTH.get() > 0; }

	public static boolean refused(BlockEvent.BreakEvent event) {
		// A counter keeps active() true through nested probes until the outermost returns; finally
		// restores it if a listener throws.
		DEPTH.set(DEPTH.get() + 1);
		// post returns true when a listener canceled the event, which counts as refused.
		try { return MinecraftForge.EVENT_BUS.post(event); }
		finally { DEPTH.set(DEPTH.get() - 1); }
	}
}
