// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/** Reloads from the resource manager: prepares off-thread, then applies on the game thread. */
public interface PreparableReloadListener {
    /**
     * Unlike Minecraft's, this takes no PreparationBarrier, so the prepare and apply stages are
     * not synchronised.
     */
    CompletableFuture<Void> reload(ResourceManager manager, Executor backgroundExecutor, Executor gameExecutor);
    default String getName() { return getClass().getSimpleName(); }
}
