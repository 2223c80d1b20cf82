/*
 * Tracks, on each render-section rebuild task, the publication it was created for and its uploaded
 * result, and reports how the task finished. SegmentedRenderSectionMixin hands the publication in
 * through the setter when the task is created. When doTask returns, the completion hook checks
 * that publication against the owning section. If it is still current, or the section is observed,
 * the hook attaches a callback to the returned future that passes the result or failure to
 * NativeSegmentedSectionUploads.completed.
 */
package com.evmevel.neoforge.mixin;

import com.evmevel.neoforge.client.NativeSegmentedSectionUploads;

import java.util.concurrent.CompletableFuture;

import net.minecraft.client.renderer.SectionBufferBuilderPack;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.minecraft.client.renderer.chunk.SectionRenderDispatcher$RenderSection$RebuildTask")
public abstract class SegmentedRebuildTaskMixin
        implements NativeSegmentedSectionUploads.Task {

    /**
     * The RenderSection that encloses this inner task. Remap is off, so the field is looked up by
     * this exact name.
     */
    @Shadow(remap = false)
    @Final
    private SectionRenderDispatcher.RenderSection this$1;

    @Unique
    private NativeSegmentedSectionUploads.Publication evmevel$publication;

    @Unique
    private volatile Object evmevel$uploaded;

    @Override
    public void evmevel$terrainPublication(
            final NativeSegmentedSectionUploads.Publication publication) {
        this.evmevel$publication = publication;
        // A new publication clears any earlier uploaded value, so a result stored for an older
        // publication is never read as belonging to this one.
        this.evmevel$uploaded = null;
    }

    @Override
    public NativeSegmentedSectionUploads.Publication evmevel$terrainPublication() {
        return this.evmevel$publication;
    }

    @Override
    public Object evmevel$terrainUploaded() {
        return this.evmevel$uploaded;
    }

    @Override
    public void evmevel$terrainUploaded(final Object compiled) {
        this.evmevel$uploaded = compiled;
    }

    @Inject(method = "doTask", at = @At("RETURN"))
    private void evmevel$completion(
            final SectionBufferBuilderPack buffers,
            final CallbackInfoReturnable<CompletableFuture<?>> callback) {
        // This cast holds because SegmentedRenderSectionMixin makes every RenderSection implement
        // Section.
        final NativeSegmentedSectionUploads.Section section =
                (NativeSegmentedSectionUploads.Section) this.this$1;
        // If the publication is stale and nobody observes the section, no callback is registered
        // at all.
        if (!NativeSegmentedSectionUploads.current(
                section, this.evmevel$publication)
                && !NativeSegmentedSectionUploads.observed(section)) {
            return;
        }
        // whenComplete fires on both success and failure; exactly one of result and failure is
        // non-null.
        callback.getReturnValue().whenComplete(
                (final Object result, final Throwable failure) ->
                        NativeSegmentedSectionUploads.completed(
                                section, this, result, failure));
    }
}
