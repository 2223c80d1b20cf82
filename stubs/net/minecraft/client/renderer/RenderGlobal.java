// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.client.renderer.chunk.ChunkRenderDispatcher;
import net.minecraft.client.renderer.chunk.RenderChunk;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.RayTraceResult;

// Keeps the global tile entities and the render chunks: the frame builds and uploads those marked for update (drawing
// nothing).
public class RenderGlobal {
    private final List<ContainerLocalRenderInformation> field_72755_R = new ArrayList<>();
    private final Set<TileEntity> field_181024_n = new HashSet<>();
    private ViewFrustum field_175008_n = new ViewFrustum();
    private ChunkRenderDispatcher field_174995_M = new ChunkRenderDispatcher();

    class ContainerLocalRenderInformation {
        final net.minecraft.client.renderer.chunk.RenderChunk field_178036_a;

        ContainerLocalRenderInformation(net.minecraft.client.renderer.chunk.RenderChunk chunk) {
            this.field_178036_a = chunk;
        }
    }

    public void func_147585_a(int x1, int y1, int z1, int x2, int y2, int z2) {
        field_175008_n.mark(x1, y1, z1, x2, y2, z2);
    }

    public void func_181023_a(Collection<TileEntity> toRemove, Collection<TileEntity> toAdd) {
        field_181024_n.removeAll(toRemove);
        field_181024_n.addAll(toAdd);
    }

    private int pendingUpdates() {
        int pending = field_174995_M.queued();
        for (RenderChunk chunk : field_175008_n.field_178164_f) if (chunk.func_178569_m()) pending++;
        return pending;
    }

    public boolean func_184384_n() {
        return pendingUpdates() == 0;
    }

    /** The frame's chunk updates: the chunks marked for update are queued, then every queued one is built and uploaded. */
    public void func_174967_a(long finishTimeNano) {
        for (RenderChunk chunk : field_175008_n.field_178164_f)
            if (chunk.func_178569_m() && field_174995_M.func_178507_a(chunk)) chunk.func_188282_m();
        field_174995_M.build();
    }

    public String func_72735_c() {
        return "C: 0/0 D: 0, L: 0, pending updates " + pendingUpdates();
    }

    public String func_72723_d() {
        return "E: 0/0, B: 0, global tile entities " + field_181024_n.size();
    }

    /** Loads the renderers again: new render chunks, each built anew. */
    public void func_72712_a() {
        field_175008_n = new ViewFrustum();
        field_174995_M = new ChunkRenderDispatcher();
    }

    public void func_72731_b(EntityPlayer player, RayTraceResult hit, int execute, float partialTicks) {
    }

    public static void func_189697_a(net.minecraft.util.math.AxisAlignedBB box, float red, float green, float blue,
            float alpha) {
    }
}
