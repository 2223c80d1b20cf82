// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.client.renderer.chunk.ChunkRenderDispatcher;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.math.RayTraceResult;

// Keeps the global tile entities and counts requested block updates; renders nothing.
public class RenderGlobal {
    private final List<ContainerLocalRenderInformation> field_72755_R = new ArrayList<>();
    private final Set<TileEntity> field_181024_n = new HashSet<>();
    private ViewFrustum field_175008_n = new ViewFrustum();
    private ChunkRenderDispatcher field_174995_M = new ChunkRenderDispatcher();
    private int pendingRangeUpdates;

    class ContainerLocalRenderInformation {
        final net.minecraft.client.renderer.chunk.RenderChunk field_178036_a;

        ContainerLocalRenderInformation(net.minecraft.client.renderer.chunk.RenderChunk chunk) {
            this.field_178036_a = chunk;
        }
    }

    public void func_147585_a(int x1, int y1, int z1, int x2, int y2, int z2) {
        pendingRangeUpdates++;
    }

    public void func_181023_a(Collection<TileEntity> toRemove, Collection<TileEntity> toAdd) {
        field_181024_n.removeAll(toRemove);
        field_181024_n.addAll(toAdd);
    }

    public boolean func_184384_n() {
        return pendingRangeUpdates == 0;
    }

    public void func_174967_a(long finishTimeNano) {
        pendingRangeUpdates = 0;
    }

    public String func_72735_c() {
        return "C: 0/0 D: 0, L: 0, pending updates " + pendingRangeUpdates;
    }

    public String func_72723_d() {
        return "E: 0/0, B: 0, global tile entities " + field_181024_n.size();
    }

    public void func_72712_a() {
        pendingRangeUpdates = 0;
    }

    public void func_72731_b(EntityPlayer player, RayTraceResult hit, int execute, float partialTicks) {
    }

    public static void func_189697_a(net.minecraft.util.math.AxisAlignedBB box, float red, float green, float blue,
            float alpha) {
    }
}
