// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.client;

import net.minecraft.util.BlockRenderLayer;

public class MinecraftForgeClient {
    public static int getRenderPass() { return ForgeHooksClient.renderPass; }
    public static BlockRenderLayer getRenderLayer() { return ForgeHooksClient.renderLayer.get(); }
}
