// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.renderer.chunk;

// Compiles nothing: an update request is accepted and the chunk left marked for update.
public class ChunkRenderDispatcher {
    public boolean func_178507_a(RenderChunk chunk) {
        chunk.func_178575_a(false);
        return true;
    }
}
