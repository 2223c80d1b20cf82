/*
 * Tracks one 16-aligned terrain section of the segmented view area so a caller can force one
 * rebuild of it and later ask whether an upload of that rebuild was observed. Every public call
 * except close and dirty rebinds first, so when the view area hands out a different section object
 * the old observation is closed and a new one opened. The compiled data and terrain task captured
 * at bind time are the baseline that uploaded() compares against.
 */
package com.evmevel.neoforge.client;

import com.evmevel.neoforge.mixin.SegmentedLevelRendererAccessor;
import com.evmevel.neoforge.mixin.SegmentedViewAreaInvoker;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ViewArea;
import net.minecraft.client.renderer.chunk.RenderRegionCache;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;
import net.minecraft.core.BlockPos;

public final class NativeSectionUpload implements AutoCloseable {
    private final BlockPos origin;
    private SectionRenderDispatcher.RenderSection section;
    private Object compiled;
    private Object task;
    private boolean requested;
    private NativeSegmentedSectionUploads.Observation observation;

    public NativeSectionUpload(BlockPos pos) {
        // Clearing the low four bits snaps to the section origin, rounding toward negative
        // infinity: x=37 gives 32 and x=-1 gives -16.
        this.origin = new BlockPos(pos.getX() & ~15, pos.getY() & ~15, pos.getZ() & ~15);
        bind();
    }

    private void bind() {
        var renderer = (SegmentedLevelRendererAccessor) Minecraft.getInstance().levelRenderer;
        ViewArea view = renderer.evmevel$segmentedViewArea();
        SectionRenderDispatcher.RenderSection candidate = view == null
                ? null
                : ((SegmentedViewAreaInvoker) view).evmevel$segmentedSection(origin);
        // A lookup that answers with a section at a different origin is treated as no section at
        // all.
        if (candidate != null && !candidate.getOrigin().equals(origin)) candidate = null;
        // Same section object as before: the existing observation, baseline snapshot and requested
        // flag are kept.
        if (candidate == section) return;
        close();
        section = candidate;
        // Resetting requested lets a newly bound section be submitted once more.
        requested = false;
        if (section != null) {
            var tracked = (NativeSegmentedSectionUploads.Section) section;
            observation = NativeSegmentedSectionUploads.observe(tracked);
            compiled = section.getCompiled();
            task = tracked.evmevel$terrainTask();
        }
    }

    @Override
    public void close() {
        if (observation != null) observation.close();
        observation = null;
    }

    public void dirty() {
        if (section != null) section.setDirty(false);
    }

    public boolean uploaded() {
        bind();
        return section != null
                && NativeSegmentedSectionUploads.observedUpload(
                        (NativeSegmentedSectionUploads.Section) section, compiled, task);
    }

    public void submit() {
        bind();
        // requested limits this to one rebuild request per bound section.
        if (section == null || requested) return;
        var renderer = (SegmentedLevelRendererAccessor) Minecraft.getInstance().levelRenderer;
        var dispatcher = renderer.evmevel$segmentedDispatcher();
        if (dispatcher == null) return;
        // The dirty flag is raised before the async rebuild is queued and cleared right after, so
        // the section leaves this call not marked dirty while its rebuild is already pending.
        section.setDirty(false);
        section.rebuildSectionAsync(dispatcher, new RenderRegionCache());
        section.setNotDirty();
        requested = true;
    }
}
