// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls; compiles nothing.
package net.minecraft.client.renderer.chunk;

public class RenderRegionCache {
}
