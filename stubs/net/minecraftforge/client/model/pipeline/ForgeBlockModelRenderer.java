// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.client.model.pipeline;

import net.minecraft.client.renderer.BlockModelRenderer;
import net.minecraft.client.renderer.color.BlockColors;

public class ForgeBlockModelRenderer extends BlockModelRenderer {
    /**
     * Keeps vanilla rendering, unlike Forge's lighting pipeline.
     */
    public ForgeBlockModelRenderer(BlockColors colors) { super(colors); }
}
