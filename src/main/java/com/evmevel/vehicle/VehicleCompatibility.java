/*
 * Logs a failure of a block carried by a vehicle the first time each pair of block and context
 * occurs, and drops later repeats of the same pair.
 */
package com.evmevel.vehicle;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.block.Block;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Reports, once per block and context, a failure of another mod's block carried by a vehicle. */
public final class VehicleCompatibility {
    private static final Logger LOGGER = LogManager.getLogger("evmevel");
    private static final Set<String> WARNED = ConcurrentHashMap.newKeySet();

    private VehicleCompatibility() {}

    public static void warn(Block block, String context, Throwable failure) {
        String name = block == null ? "unknown" : String.valueOf(block.getRegistryName());
        // add returns false for a key already present, so only the first failure per
        // "name|context" key is logged; the set is never cleared, and every null block shares the
        // name "unknown".
        if (WARNED.add(name + "|" + context))
            LOGGER.warn("Vehicle {} failed for block {}; it is skipped", context, name, failure);
    }
}
