/*
 * Keeps one owner object per world, both compared by identity, and never blocks.
 */
package com.evmevel.vehicle;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.world.WorldServer;

/** Grants at most one owner per world at a time; acquiring never blocks. */
public final class TransferCoordinator {
    private static final Map<WorldServer, Object> OWNERS = new IdentityHashMap<>();

    private TransferCoordinator() {}

    public static boolean acquire(WorldServer world, Object owner) {
        Object existing = OWNERS.get(world);
        // A repeated acquire by the current owner succeeds; any other object is refused until that
        // owner releases.
        if (existing != null && existing != owner) return false;
        OWNERS.put(world, owner);
        return true;
    }

    public static void release(WorldServer world, Object owner) {
        if (OWNERS.get(world) == owner) OWNERS.remove(world);
    }
}
