// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.chunk.RenderChunk;

public class ViewFrustum {
    public RenderChunk[] field_178164_f = new RenderChunk[0];

    /** The render chunk holding the position; none are built here, since nothing is drawn. */
    private RenderChunk func_178161_a(net.minecraft.util.math.BlockPos pos) {
        return null;
    }
}
