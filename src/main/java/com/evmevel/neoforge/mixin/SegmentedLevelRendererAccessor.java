/*
 * Accessor on LevelRenderer that returns its current ViewArea, the grid of render sections around
 * the camera, and its SectionRenderDispatcher, which builds and uploads those sections; both are
 * the renderer's live references.
 */
package com.evmevel.neoforge.mixin;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the level renderer's view area and section render dispatcher. */
@Mixin(LevelRenderer.class)
public interface SegmentedLevelRendererAccessor {
    @Accessor("viewArea")
    ViewArea evmevel$segmentedViewArea();

    @Accessor("sectionRenderDispatcher")
    SectionRenderDispatcher evmevel$segmentedDispatcher();
}
