/*
 * Renders the chair seat entity as nothing at all; a texture location is still supplied because
 * the renderer type requires one.
 */
package com.evmevel.client;

import com.evmevel.entity.EntityChairSeat;

import net.minecraft.client.renderer.entity.Render;
import net.minecraft.client.renderer.entity.RenderManager;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.util.ResourceLocation;

public class RenderChairSeat extends Render<EntityChairSeat> {

    public RenderChairSeat(RenderManager manager) {
        super(manager);
    }

    @Override
    public void func_76986_a(EntityChairSeat entity, double x, double y, double z, float entityYaw, float partialTicks) {
        // The seat is invisible; nothing is drawn.
    }

    /**
     * Returns the block atlas, though the empty render method above does not use it.
     */
    @Override
    protected ResourceLocation func_110775_a(EntityChairSeat entity) {
        return TextureMap.field_110575_b;
    }
}
