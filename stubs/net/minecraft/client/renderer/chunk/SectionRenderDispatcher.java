// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls; compiles nothing.
package net.minecraft.client.renderer.chunk;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.renderer.SectionBufferBuilderPack;

import net.minecraft.core.BlockPos;

/** Rebuilds render sections (16x16x16 blocks). Nothing is drawn here: a rebuild marks the section compiled at once. */
public class SectionRenderDispatcher {
    public static class CompiledSection {
        public static final CompiledSection UNCOMPILED = new CompiledSection();
        public static final CompiledSection EMPTY = new CompiledSection();
    }

    public class RenderSection {
        private final BlockPos origin;
        private volatile CompiledSection compiled = CompiledSection.UNCOMPILED;
        private boolean dirty = true;
        private boolean playerChanged;

        public RenderSection(int index, int x, int y, int z) {
            this.origin = new BlockPos(x, y, z);
        }

        public BlockPos getOrigin() {
            return origin;
        }

        public CompiledSection getCompiled() {
            return compiled;
        }

        public void setDirty(boolean playerChanged) {
            this.playerChanged = dirty && this.playerChanged || playerChanged;
            dirty = true;
        }

        public void setNotDirty() {
            dirty = false;
            playerChanged = false;
        }

        public boolean isDirty() {
            return dirty;
        }

        public boolean isDirtyFromPlayer() {
            return dirty && playerChanged;
        }

        public Object createCompileTask(RenderRegionCache cache) {
            return new RebuildTask();
        }

        /** Compiles this section (nothing to compile here: it is marked compiled when the task runs). */
        class RebuildTask {
            public CompletableFuture<?> doTask(SectionBufferBuilderPack buffers) {
                compiled = new CompiledSection();
                return CompletableFuture.completedFuture(compiled);
            }
        }

        public boolean cancelTasks() {
            // This always returns false, while Minecraft cancels pending rebuild and resort tasks
            // and reports whether it cancelled any.
            return false;
        }

        /**
         * This rebuilds at once on the calling thread, while Minecraft schedules the task on the
         * dispatcher.
         */
        public void rebuildSectionAsync(SectionRenderDispatcher dispatcher, RenderRegionCache cache) {
            ((RebuildTask) createCompileTask(cache)).doTask(new SectionBufferBuilderPack());
        }

        public CompletableFuture<Void> uploadSectionLayer() {
            return CompletableFuture.completedFuture(null);
        }
    }
}
