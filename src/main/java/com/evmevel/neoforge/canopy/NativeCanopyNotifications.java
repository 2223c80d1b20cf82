package com.evmevel.neoforge.canopy;

import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** Forwards committed canopy changes to an optional listener, reporting the owner's position. */
public final class NativeCanopyNotifications {
    /**
     * Volatile so changed() sees the latest binding without locking. Binding is synchronized so
     * the returned previous listener is exact.
     */
    private static volatile BiConsumer<ServerLevel, BlockPos> listener;

    private NativeCanopyNotifications() {}

    /** Replaces the listener and returns the previous one. */
    public static synchronized BiConsumer<ServerLevel, BlockPos> bindChanged(BiConsumer<ServerLevel, BlockPos> next) {
        var previous = listener;
        listener = next;
        return previous;
    }

    static void changed(NativeCanopyEntity host) {
        var callback = listener;
        // Fires only on the server thread of a server level; other calls are dropped. The owner's
        // position is reported, not the host's.
        if (callback != null && host.getLevel() instanceof ServerLevel world && world.getServer().isSameThread())
            callback.accept(world, NativeCanopyLifecycle.owner(host).getBlockPos());
    }
}
