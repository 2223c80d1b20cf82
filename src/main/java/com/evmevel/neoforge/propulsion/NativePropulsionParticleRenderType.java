/*
 * Registers the propulsion particle shader on the client mod bus when NativePropulsionResources is
 * active, and sets up blended drawing of the particle atlas for propulsion particles. The shader
 * is chosen through a supplier each time a batch begins, so particles still draw with the game's
 * particle shader when none was registered.
 */
package com.evmevel.neoforge.propulsion;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;

import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

/** Blended particle render type that uses the propulsion shader when it is registered. */
@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NativePropulsionParticleRenderType implements ParticleRenderType {
    /**
     * The single instance that NativePropulsionParticle returns as its render type.
     */
    public static final NativePropulsionParticleRenderType INSTANCE = new NativePropulsionParticleRenderType();
    /**
     * Stays null until the registration callback supplies the loaded shader.
     */
    private static ShaderInstance shader;

    private NativePropulsionParticleRenderType() {}

    @SubscribeEvent public static void shaders(RegisterShadersEvent event) throws IOException {
        if (NativePropulsionResources.active()) event.registerShader(new ShaderInstance(event.getResourceProvider(), ResourceLocation.parse("evmevel:propulsion_particle"), DefaultVertexFormat.PARTICLE), value -> shader = value);
    }

    @Override public BufferBuilder begin(Tesselator tessellator, TextureManager textures) {
        // Depth writes stay on while alpha blending is enabled.
        RenderSystem.depthMask(true);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.setShaderTexture(0, TextureAtlas.LOCATION_PARTICLES);
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        RenderSystem.setShader(() -> shader == null ? GameRenderer.getParticleShader() : shader);
        // Starts a quad batch in the particle vertex format, which the particle's vertex calls
        // fill.
        return tessellator.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);
    }

    @Override public boolean isTranslucent() { return false; }
    /**
     * The name shown when this render type is printed.
     */
    @Override public String toString() { return "VANDOR_PROPULSION_SOURCE"; }
}
