/*
 * Makes each RenderSection a NativeSegmentedSectionUploads.Section. It remembers the latest
 * compile task it created and stamps that task with a fresh publication. It drops the task when
 * its tasks are cancelled. Its remaining methods expose the section's origin, compiled data and
 * dirty flag through the interface.
 */
package com.evmevel.neoforge.mixin;

import com.evmevel.neoforge.client.NativeSegmentedSectionUploads;

import net.minecraft.client.renderer.chunk.RenderRegionCache;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(SectionRenderDispatcher.RenderSection.class)
public abstract class SegmentedRenderSectionMixin
        implements NativeSegmentedSectionUploads.Section {

    @Unique
    private volatile Object evmevel$terrainTask;

    @Inject(method = "createCompileTask", at = @At("RETURN"))
    private void evmevel$created(
            final RenderRegionCache cache,
            final CallbackInfoReturnable<Object> callback) {
        final Object task = callback.getReturnValue();
        // Every returned task is recorded, whatever its type.
        this.evmevel$terrainTask = task;
        // Only tasks that implement Task (rebuild tasks, through SegmentedRebuildTaskMixin)
        // receive a publication.
        if (task instanceof NativeSegmentedSectionUploads.Task tracked) {
            tracked.evmevel$terrainPublication(
                    NativeSegmentedSectionUploads.publication(this));
        }
    }

    @Inject(method = "cancelTasks", at = @At("HEAD"))
    private void evmevel$cancelled(
            final CallbackInfoReturnable<Boolean> callback) {
        // Cleared at HEAD, so the reference is gone before the original method runs.
        this.evmevel$terrainTask = null;
    }

    @Override
    public BlockPos evmevel$terrainOrigin() {
        // The cast through Object is needed because the mixin class is not statically a
        // RenderSection. The same holds for the getters below.
        return ((SectionRenderDispatcher.RenderSection) (Object) this).getOrigin();
    }

    @Override
    public Object evmevel$terrainCompiled() {
        return ((SectionRenderDispatcher.RenderSection) (Object) this).getCompiled();
    }

    @Override
    public Object evmevel$terrainTask() {
        return this.evmevel$terrainTask;
    }

    @Override
    public boolean evmevel$terrainDirty() {
        return ((SectionRenderDispatcher.RenderSection) (Object) this).isDirty();
    }
}
