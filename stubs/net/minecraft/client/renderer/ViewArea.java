// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls; draws nothing.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;

/** The render sections around the camera, made on demand by section position. */
public class ViewArea {
    protected final SectionRenderDispatcher dispatcher;
    private final Map<Long, SectionRenderDispatcher.RenderSection> sections = new HashMap<>();

    public ViewArea(SectionRenderDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    protected SectionRenderDispatcher.RenderSection getRenderSectionAt(BlockPos pos) {
        int x = pos.getX() >> 4, y = pos.getY() >> 4, z = pos.getZ() >> 4;
        // A section is made and kept for any position and is never null; Minecraft's fixed grid
        // gives null outside the level's height.
        return sections.computeIfAbsent(SectionPos.asLong(x, y, z),
                key -> dispatcher.new RenderSection(sections.size(), x << 4, y << 4, z << 4));
    }

    public void setDirty(int x, int y, int z, boolean playerChanged) {
        getRenderSectionAt(new BlockPos(x << 4, y << 4, z << 4)).setDirty(playerChanged);
    }
}
