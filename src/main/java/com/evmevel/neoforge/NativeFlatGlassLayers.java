/*
 * Builds the render types for Programmable Glass. FRAME draws with a shader that `shaders`
 * supplies once the shader event fires. `media` hands out media layers: the transparent ones are
 * cached per texture, and the opaque ones come straight from NativePanelPlaybackRenderer.
 * `buffers` pre-registers a render buffer for each distinct transparent media texture in the
 * finish catalog, using the same instances that `media` returns later.
 */
package com.evmevel.neoforge;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RegisterRenderBuffersEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

/** Render layers for the Programmable Glass frame and media passes. */
final class NativeFlatGlassLayers extends RenderType {
    /**
     * Stays null until the shader registration callback runs, and FRAME's shader shard reads it
     * lazily through a supplier.
     */
    private static ShaderInstance shader;
    /**
     * Subclassing RenderType gives access to the protected shard constants such as NO_CULL,
     * LIGHTMAP and MAIN_TARGET used below.
     */
    private NativeFlatGlassLayers() {
        super("flat_glass_layers", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 1536, false, false,
                () -> {}, () -> {});
    }

    /**
     * Colour blends by source alpha, while the destination alpha is replaced by the source alpha
     * (ONE, ZERO). Teardown turns blending off again.
     */
    private static final RenderStateShard.TransparencyStateShard SOURCE_BLEND =
            new RenderStateShard.TransparencyStateShard("flat_glass_source_blend", () -> {
                RenderSystem.enableBlend();
                RenderSystem.blendFuncSeparate(
                        GlStateManager.SourceFactor.SRC_ALPHA,
                        GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                        GlStateManager.SourceFactor.ONE,
                        GlStateManager.DestFactor.ZERO);
            }, RenderSystem::disableBlend);

    /** Frame layer drawn with the custom frame shader, source-alpha blending and no culling. */
    static final RenderType FRAME = RenderType.create("flat_glass_selected_frame",
            DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS, 1536, true, false,
            RenderType.CompositeState.builder()
                    .setShaderState(new RenderStateShard.ShaderStateShard(() -> shader))
                    .setTextureState(new RenderStateShard.TextureStateShard(TextureAtlas.LOCATION_BLOCKS, false, false))
                    .setTransparencyState(SOURCE_BLEND)
                    .setCullState(NO_CULL)
                    .setLightmapState(LIGHTMAP)
                    .setWriteMaskState(COLOR_DEPTH_WRITE)
                    .setOutputState(MAIN_TARGET)
                    .createCompositeState(false));

    /**
     * Guarded by the synchronized `media` method.
     */
    private static final Map<ResourceLocation, RenderType> TRANSPARENT_MEDIA = new HashMap<>();
    /**
     * Opaque layers are fetched again on every call. Transparent ones are memoized per texture, so
     * drawing uses the same instance that `buffers` registered.
     */
    static synchronized RenderType media(ResourceLocation texture, boolean opaque) {
        return opaque ? NativePanelPlaybackRenderer.renderType(texture, true)
                : TRANSPARENT_MEDIA.computeIfAbsent(texture,
                        id -> NativePanelPlaybackRenderer.renderType(id, false));
    }

    static void shaders(RegisterShadersEvent event) throws IOException {
        // The loaded shader reaches FRAME only through the callback that stores it in `shader`.
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.parse("evmevel:flat_glass_frame"), DefaultVertexFormat.BLOCK),
                s -> shader = s);
    }

    static void buffers(RegisterRenderBuffersEvent event) {
        // Tracks the ids already registered, so a texture shared between entries or slots gets one
        // buffer.
        HashSet<ResourceLocation> registered = new HashSet<>();
        for (ModernFinishCatalog.Entry entry : ModernFinishCatalog.ENTRIES) {
            ModernFinishCatalog.Playback descriptor = entry.playback();
            if (descriptor == null) continue;
            for (String texture : new String[] {
                    descriptor.staticTexture(), descriptor.offTexture(),
                    descriptor.animationTexture()}) {
                // Any of the three playback textures may be absent.
                if (texture == null) continue;
                ResourceLocation id = ResourceLocation.parse(texture);
                // Registers the cached transparent type, which is the same object `media(id,
                // false)` returns at draw time.
                if (registered.add(id)) event.registerRenderBuffer(media(id, false));
            }
        }
    }
}
