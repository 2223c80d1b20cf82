/*
 * Exposes ViewArea's getRenderSectionAt, so code can cast a ViewArea to this interface to find the
 * RenderSection at a block position.
 */
package com.evmevel.neoforge.mixin;

import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ViewArea.class)
public interface SegmentedViewAreaInvoker {

    @Invoker("getRenderSectionAt")
    SectionRenderDispatcher.RenderSection evmevel$segmentedSection(
            BlockPos pos);
}
