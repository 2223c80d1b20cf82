// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.chunk.RenderChunk;

public class ViewFrustum {
    public RenderChunk[] field_178164_f = new RenderChunk[0];
}
