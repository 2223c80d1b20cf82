// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

@FunctionalInterface
public interface ResourceManagerReloadListener extends PreparableReloadListener {
    void onResourceManagerReload(ResourceManager manager);
    /**
     * Runs onResourceManagerReload straight on the game executor; Minecraft first waits on a
     * preparation barrier.
     */
    default CompletableFuture<Void> reload(ResourceManager manager, Executor backgroundExecutor, Executor gameExecutor) {
        return CompletableFuture.runAsync(() -> onResourceManagerReload(manager), gameExecutor);
    }
}
