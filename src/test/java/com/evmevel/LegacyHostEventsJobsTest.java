/*
 * Runs short scripts that set off the host's player tick, world tick and explosion events. Each
 * test then reads the inventory, the entity list or block shows to see what the mod's handlers
 * changed. The gear tests check that a legacy landing gear, whether carried or dropped, is
 * replaced by its extender and wheel parts. The explosion test places a copier with a chest and
 * surfaces, starts it, and then blows up the cells above it.
 */
package com.evmevel;

import static com.evmevel.LauncherRun.after;
import static com.evmevel.LauncherRun.legacy;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The mod's handlers of the host's player tick, entity join and explosion events, as the launcher now posts them. */
class LegacyHostEventsJobsTest {
    /** Job 62: a wheeled telescopic gear stack carried in the inventory turns into its extender and wheel parts at a player tick. */
    @Test
    void carriedLegacyGearBecomesModularParts() throws Exception {
        String out = legacy("hold landing_gear 0 3", "tick 20", "inventory");
        // Three carried gears become three extenders and three wheels, one of each per gear.
        assertTrue(after(out, "inventory").contains("3 evmevel:gear_extender {ModularGearSettings:{Trigger:1,")
                && after(out, "inventory").contains("3 evmevel:landing_wheel"), out);
    }

    /** Job 62: a wheeled telescopic gear dropped in the world becomes an extender and a wheel at the end of the world tick. */
    @Test
    void droppedLegacyGearBecomesModularParts() throws Exception {
        String out = legacy("place landing_gear 0 66 4", "break 0 66 4", "tick 1", "entities");
        // The entity listing prints the server side before "client:", so only the server's item
        // entities are checked; the dropped gear must be gone there, not just hidden client-side.
        String server = after(out, "entities").split("client:")[0];
        assertTrue(server.contains("of 1 evmevel:gear_extender") && server.contains("of 1 evmevel:landing_wheel")
                && !server.contains("evmevel:landing_gear"), out);
    }

    /** Job 50: an explosion beside a copier at work spares the input it has locked and destroys the block beside it. */
    @Test
    void explosionSparesACopiersLockedArea() throws Exception {
        String out = legacy("place copy_controller 0 64 0 south", "place minecraft:chest 0 64 1",
                "place turntable_surface -1 64 0 down", "place turntable_surface 1 64 0 down", "place minecraft:stone 1 65 0",
                "place minecraft:stone 2 65 0", "use 0 64 0", "click 1", "close", "explode 1 65 1", "show 1 65 0", "show 2 65 0");
        // The stone at 1 65 0 lies in the copier's locked input and survives, while the stone at 2
        // 65 0 lies just outside it and is destroyed.
        assertTrue(after(out, "show 1 65 0").contains("minecraft:stone") && after(out, "show 2 65 0").contains("minecraft:air"), out);
    }
}
