// Stand-in for Forge 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraftforge.client.model.animation;

import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.tileentity.TileEntitySpecialRenderer;
import net.minecraft.tileentity.TileEntity;

/** A tile entity renderer that writes into a shared buffer; the buffer draws nothing here. */
public abstract class FastTESR<T extends TileEntity> extends TileEntitySpecialRenderer<T> {
    @Override
    public final void func_192841_a(T te, double x, double y, double z, float partialTicks, int destroyStage, float partial) {
        renderTileEntityFast(te, x, y, z, partialTicks, destroyStage, partial, Tessellator.func_178181_a().func_178180_c());
    }

    public abstract void renderTileEntityFast(T te, double x, double y, double z, float partialTicks, int destroyStage, float partial, BufferBuilder buffer);
}
