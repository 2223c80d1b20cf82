// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls; draws nothing.
package net.minecraft.client.renderer.block;

public class LiquidBlockRenderer {
}
