// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.client.model.animation;

import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.tileentity.TileEntitySpecialRenderer;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.tileentity.TileEntity;

/** A tile entity renderer that writes into the tessellator's buffer, started (quads, block format) before and drawn after. */
public abstract class FastTESR<T extends TileEntity> extends TileEntitySpecialRenderer<T> {
    @Override
    public final void func_192841_a(T te, double x, double y, double z, float partialTicks, int destroyStage, float partial) {
        Tessellator tessellator = Tessellator.func_178181_a();
        BufferBuilder buffer = tessellator.func_178180_c();
        // Unlike Forge, binds no block texture and sets no blend, cull, shade or lighting state
        // before drawing.
        buffer.func_181668_a(7, DefaultVertexFormats.field_176600_a);
        try {
            renderTileEntityFast(te, x, y, z, partialTicks, destroyStage, partial, buffer);
        } finally {
            buffer.func_178969_c(0, 0, 0);
            tessellator.func_78381_a();
        }
    }

    public abstract void renderTileEntityFast(T te, double x, double y, double z, float partialTicks, int destroyStage, float partial, BufferBuilder buffer);
}
