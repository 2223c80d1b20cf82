// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.renderer.chunk;

import java.util.LinkedHashSet;
import java.util.Set;

// An update request gives the chunk a new compile task and queues it; the frame compiles each queued chunk (nothing to
// draw: an empty compiled chunk) and uploads what it compiled to the chunk.
public class ChunkRenderDispatcher {
    private final Set<RenderChunk> queued = new LinkedHashSet<>();

    public boolean func_178507_a(RenderChunk chunk) {
        chunk.compileTask();
        queued.add(chunk);
        return true;
    }

    /** The frame's part: each queued chunk's task compiles, uploads and is done. */
    public void build() {
        for (RenderChunk chunk : queued) {
            ChunkCompileTaskGenerator task = chunk.task();
            task.func_178535_a(ChunkCompileTaskGenerator.Status.COMPILING);
            task.func_178543_a(new CompiledChunk());
            task.func_178535_a(ChunkCompileTaskGenerator.Status.UPLOADING);
            chunk.func_178580_a(task.func_178544_c());
            task.func_178535_a(ChunkCompileTaskGenerator.Status.DONE);
        }
        queued.clear();
    }

    public int queued() {
        return queued.size();
    }
}
