/*
 * Keeps a weakly held set of ramp controllers, asks each to refresh once every 20 server ticks and
 * drops those whose refreshActivity returns false. When a server level unloads, the controllers
 * that report belonging to it are dropped at once.
 */
package com.evmevel.neoforge.ramp;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Refreshes watched ramp controllers every 20 server ticks and drops those of an unloading level. */
@EventBusSubscriber(modid = "evmevel")
public final class NativeRampActivity {
    /**
     * Weak keys let a controller be collected without unwatch; the Boolean value carries no
     * meaning.
     */
    private static final Map<NativeRampController, Boolean> ACTIVE = new WeakHashMap<>();

    private NativeRampActivity() {}

    static void watch(NativeRampController controller) {
        ACTIVE.put(controller, Boolean.TRUE);
    }

    static void unwatch(NativeRampController controller) {
        ACTIVE.remove(controller);
    }

    @SubscribeEvent
    public static void tick(ServerTickEvent.Post event) {
        // Runs only on ticks divisible by 20, such as 20, 40 and 60.
        if (event.getServer().getTickCount() % 20 != 0) return;
        ACTIVE.keySet().removeIf(controller -> !controller.refreshActivity(event.getServer()));
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            ACTIVE.keySet().removeIf(controller -> controller.belongs(level));
        }
    }
}
