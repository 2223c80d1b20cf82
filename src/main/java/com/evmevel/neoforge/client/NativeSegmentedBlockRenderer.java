/*
 * Draws segmented doors as block entities from a cached per-door presentation: a visual derived
 * from the door's publication and client terrain projection, its render bounds, and a lazily
 * captured motion. presentation() is the single path used by render, the bounding box and the
 * static visual, motion and selection-pose queries, and it reuses the cached entry while
 * publication, projection and facing are unchanged. The cache is weakly keyed by entity, trimmed
 * against an estimated byte budget and emptied when a client level unloads. Static counters feed
 * stats() with render calls, body draws and light samples.
 */
package com.evmevel.neoforge.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.evmevel.neoforge.NativeSegmentedRenderer;
import com.evmevel.neoforge.segmented.NativeSegmentedDoorEntity;
import com.evmevel.neoforge.segmented.NativeSegmentedDoorSettings;
import com.evmevel.neoforge.segmented.NativeSegmentedTerrainSnapshot;
import com.evmevel.neoforge.segmented.NativeSegmentedVisual;
import com.evmevel.persistence.SegmentedWindowLayout;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;

public final class NativeSegmentedBlockRenderer implements BlockEntityRenderer<NativeSegmentedDoorEntity> {
    /**
     * Estimated byte budget for all cached presentations, 1 << 20 = 1,048,576.
     */
    private static final int BUDGET = 1 << 20;

    private static final class Presentation {
        final NativeSegmentedDoorEntity.Publication source;
        final NativeSegmentedTerrainSnapshot.ClientProjection client;
        final NativeSegmentedVisual visual;
        final AABB bounds;
        /**
         * Not final because observe() fills it on first use, and a rebuilt presentation inherits
         * it while the publication object is the same.
         */
        NativeSegmentedVisual.Motion motion;

        Presentation(NativeSegmentedDoorEntity.Publication source, NativeSegmentedTerrainSnapshot.ClientProjection client,
                NativeSegmentedVisual visual, AABB bounds, NativeSegmentedVisual.Motion motion) {
            this.source = source;
            this.client = client;
            this.visual = visual;
            this.bounds = bounds;
            this.motion = motion;
        }

        // Rough retained-size estimate used for the cache budget.
        int bytes() {
            // A height-4 visual counts as 512 + 4 * 128 = 1024 bytes, so about 1024 such entries
            // fit the budget.
            return 512 + visual.height() * 128;
        }
    }

    /**
     * Weak keys let an entry vanish once its entity is otherwise unreachable; the map is only
     * touched through the static methods here.
     */
    private static final WeakHashMap<NativeSegmentedDoorEntity, Presentation> PRESENTATIONS = new WeakHashMap<>();
    private static long calls;
    private static long draws;
    private static long lightSamples;

    public record Stats(long calls, long bodyDraws, long lightSamples) {}

    public static Stats stats() {
        return new Stats(calls, draws, lightSamples);
    }

    /**
     * Packed light per row, row 0 being the door's own block; with 32 slots, render relies on a
     * visual height of at most 32.
     */
    private final int[] lights = new int[32];
    private final BlockPos.MutableBlockPos lightPos = new BlockPos.MutableBlockPos();

    public NativeSegmentedBlockRenderer(BlockEntityRendererProvider.Context context) {}

    private static Presentation presentation(NativeSegmentedDoorEntity tile) {
        var source = tile.publication();
        if (source == null) return null;
        var client = tile.clientTerrain();
        var found = PRESENTATIONS.get(tile);
        // A cache hit needs the identical publication and projection objects, compared by
        // reference, and an unchanged facing.
        if (found != null && found.source == source && found.client == client && found.visual.facing() == tile.facing()) {
            return found;
        }
        var original = source.visual();
        NativeSegmentedVisual visual;
        // An inert door is shown as a 1x1 legacy placeholder that keeps only the original facing
        // and the projection's header terrain.
        if (tile.inert()) {
            visual = new NativeSegmentedVisual(1, 1, 0, original.facing(), -1,
                    NativeSegmentedDoorSettings.LEGACY, List.of(NativeSegmentedDoorSettings.LEGACY),
                    List.of(SegmentedWindowLayout.SINGLE), true, false, false, true, client.headerTerrain());
        } else {
            visual = new NativeSegmentedVisual(original.width(), original.height(), original.column(), tile.facing(),
                    original.texture(), original.settings(), original.rows(), original.windows(), original.ready(),
                    client.suppressed(), client.awaitingChunk(),
                    NativeSegmentedTerrainSnapshot.eligible(original), client.headerTerrain(), original.artwork());
        }
        // Bounds are reused when only the projection changed, and the motion is kept whenever the
        // publication is the same, so a projection update does not restart an animation.
        var bounds = found != null && found.source == source && found.visual.facing() == tile.facing()
                ? found.bounds
                : NativeSegmentedRenderer.bounds(tile.getBlockPos(), visual);
        found = new Presentation(source, client, visual, bounds,
                found != null && found.source == source ? found.motion : null);
        PRESENTATIONS.put(tile, found);
        // The total estimate is summed over every entry, then entries are removed in the map's
        // iteration order until it fits; that order is unspecified, so the entry just stored can
        // itself be evicted, yet it is still returned to this caller.
        int retained = 0;
        for (var value : PRESENTATIONS.values()) retained += value.bytes();
        Iterator<Map.Entry<NativeSegmentedDoorEntity, Presentation>> iterator = PRESENTATIONS.entrySet().iterator();
        while (retained > BUDGET && iterator.hasNext()) {
            var removed = iterator.next();
            retained -= removed.getValue().bytes();
            iterator.remove();
        }
        return found;
    }

    private static NativeSegmentedVisual.Motion observe(NativeSegmentedDoorEntity tile, Presentation p) {
        // Built once per presentation, with the starting pose sampled from tile.pose(0.0D) at
        // first use; later calls return this same Motion until a different publication replaces
        // the presentation.
        if (p.motion == null) {
            var source = p.source.motion();
            p.motion = new NativeSegmentedVisual.Motion(source.identity(), source.motionIdentity(), source.sequence(),
                    source.targetOpen(), tile.pose(0.0D), source.ticksPerSection(), source.started(), source.duration());
        }
        return p.motion;
    }

    public static NativeSegmentedVisual visual(NativeSegmentedDoorEntity tile) {
        var p = presentation(tile);
        return p == null ? null : p.visual;
    }

    public static NativeSegmentedVisual.Motion motion(NativeSegmentedDoorEntity tile) {
        var p = presentation(tile);
        return p == null ? null : observe(tile, p);
    }

    public static double selectionPoseWithoutPolling(NativeSegmentedDoorEntity tile) {
        // Inert, suppressed or chunk-waiting doors report a closed pose of 0 without touching the
        // cache.
        if (tile.inert() || tile.clientTerrain().suppressed() || tile.clientTerrain().awaitingChunk()) return 0.0D;
        var p = presentation(tile);
        return p == null ? 0.0D : NativeSegmentedRenderer.selectionPose(p.visual, observe(tile, p), tile.getLevel(), tile.getBlockPos());
    }

    public static double selectionPose(NativeSegmentedDoorEntity tile) {
        // Chunk readiness is polled before the pose is read, so a chunk that just arrived is
        // reflected in this result.
        NativeSegmentedChunks.pollReady(tile);
        return selectionPoseWithoutPolling(tile);
    }

    @Override
    public void render(NativeSegmentedDoorEntity tile, float partial, PoseStack poses,
                       MultiBufferSource buffers, int light, int overlay) {
        // Only the entity with topOffset 0 draws the whole door, which matches
        // shouldRenderOffScreen; a missing level also skips drawing.
        if (tile.topOffset() != 0 || tile.getLevel() == null) return;
        calls++;
        NativeSegmentedChunks.pollReady(tile);
        // A suppressed door whose direction and position settings are both 0 draws nothing at all.
        if (tile.clientTerrain().suppressed()
                && tile.settings().direction == 0 && tile.settings().position == 0) return;
        var p = presentation(tile);
        if (p == null || !p.visual.ready()) return;
        var pos = tile.getBlockPos();
        // Light is sampled one block lower per row: a door at y=70 with height 3 samples y=70, 69
        // and 68.
        for (int row = 0; row < p.visual.height(); row++) {
            lights[row] = LevelRenderer.getLightColor(tile.getLevel(), lightPos.set(pos.getX(), pos.getY() - row, pos.getZ()));
            lightSamples++;
        }
        // Counted only after the readiness check, so calls minus draws gives the renders skipped
        // after polling.
        draws++;
        var gates = NativeSegmentedGateContexts.prepare(tile);
        // Inert doors and doors still waiting on a chunk render closed, without consulting the
        // motion.
        if (tile.inert() || p.visual.awaitingChunk()) {
            NativeSegmentedRenderer.renderClosed(p.visual, poses, buffers, lights, overlay, gates.context,
                    gates.leftPose(), gates.rightPose());
            return;
        }
        NativeSegmentedRenderer.render(p.visual, observe(tile, p), tile.getLevel(), pos, poses, buffers, lights,
                overlay, gates.context, gates.leftPose(), gates.rightPose());
    }

    @Override
    public boolean shouldRenderOffScreen(NativeSegmentedDoorEntity tile) {
        return tile.topOffset() == 0;
    }

    @Override
    public int getViewDistance() {
        // Maximum distance in blocks at which these doors are rendered.
        return 256;
    }

    @Override
    public AABB getRenderBoundingBox(NativeSegmentedDoorEntity tile) {
        var p = presentation(tile);
        // Without a publication the box falls back to the door's single block.
        return p == null ? new AABB(tile.getBlockPos()) : p.bounds;
    }

    @EventBusSubscriber(modid = "evmevel", value = Dist.CLIENT)
    public static final class Lifecycle {
        @SubscribeEvent public static void unload(LevelEvent.Unload event) {
            // Any client level unload empties the whole cache, including entries for entities of
            // other levels.
            if (event.getLevel().isClientSide()) PRESENTATIONS.clear();
        }
    }
}
