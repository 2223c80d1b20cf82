/*
 * Keeps a client-side record of which installed glass walls the current flat-wall bake draws into
 * terrain. Model-change events and bake swaps go through refresh, which records the wanted state
 * per terrain section in a pending Batch and restarts that section's upload. advance copies a
 * batch's wanted states into the visible map only after its upload reports done. Wall removal and
 * client level unload clear walls, batches and the remembered bake.
 */
package com.evmevel.neoforge;

import com.evmevel.neoforge.client.NativeSectionUpload;
import com.evmevel.neoforge.fluid.NativeFluidEvents;
import com.evmevel.neoforge.fluid.NativeFluidWorld;
import com.evmevel.neoforge.shape.NativeWallEntity;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.SectionPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

/**
 * Tracks which installed glass walls are baked into terrain. Each change
 * rebuilds the covering terrain section, and the tracked state is updated
 * once that section has been uploaded.
 */
@EventBusSubscriber(modid = "evmevel", value = Dist.CLIENT)
public final class NativeDiagonalGlassTerrain {
    /**
     * Walls currently counted as baked; only the keys matter, and weak keys drop walls that are no
     * longer referenced.
     */
    private static final Map<NativeWallEntity, Boolean> visible =
            new WeakHashMap<>();
    /**
     * Keyed by packed section position, so all changed walls in one section share a single upload.
     */
    private static final Map<Long, Batch> pending = new HashMap<>();
    /**
     * Last bake seen by advance; a different instance means all baked walls must be rechecked.
     */
    private static NativeFlatWallModel.Bake atlas;

    private static final class Batch {
        /**
         * Wanted baked state per wall instance, compared by identity.
         */
        final Map<NativeWallEntity, Boolean> targets =
                new IdentityHashMap<>();
        private NativeSectionUpload upload;

        /**
         * Each change discards the earlier upload, so targets are applied only after a rebuild
         * requested after the latest change.
         */
        void restart(NativeWallEntity wall) {
            close();
            upload = new NativeSectionUpload(wall.getBlockPos());
            upload.dirty();
        }

        void close() {
            if (upload != null) {
                upload.close();
            }
        }
    }

    static boolean baked(NativeWallEntity wall) {
        return visible.containsKey(wall);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void changed(NativeFluidEvents.Updated event) {
        // Only model changes on installed glass walls in the client's current level are tracked.
        if (!event.modelChanged
                || !(event.host instanceof NativeWallEntity wall)
                || !wall.isGlass() || wall.getLevel() !=
                Minecraft.getInstance().level || !NativeFluidWorld.installed(wall)) {
            return;
        }
        NativeFlatWallModel.Bake current =
                NativePanelPlaybackRenderer.currentBake();
        if (current != null) {
            refresh(current, wall);
        }
    }

    private static void refresh(
            NativeFlatWallModel.Bake bake, NativeWallEntity wall) {
        // Whether the current bake puts this wall's appearance into terrain glass.
        boolean target = bake.terrainGlass(wall.wallAppearance()).baked();
        long section = SectionPos.asLong(wall.getBlockPos());
        Batch batch = pending.get(section);
        Boolean previous = batch == null
                ? null : batch.targets.get(wall);
        // Nothing to do when a pending target already matches, or, with none pending, when the
        // wanted state equals the applied one.
        if ((previous != null && previous == target)
                || previous == null && target == baked(wall)) {
            return;
        }
        if (batch == null) {
            batch = new Batch();
            pending.put(section, batch);
        }
        batch.targets.put(wall, target);
        // Recording a new target restarts the section's upload, even if other walls in the batch
        // were nearly done.
        batch.restart(wall);
    }

    @SubscribeEvent
    public static void remove(NativeFluidEvents.Removed event) {
        if (!(event.host instanceof NativeWallEntity wall) || !wall.isGlass()) {
            return;
        }
        // The wall leaves both the applied state and any pending batch.
        visible.remove(wall);
        long section = SectionPos.asLong(wall.getBlockPos());
        Batch batch = pending.get(section);
        // A batch is closed and dropped only once its last wall is gone.
        if (batch != null && batch.targets.remove(wall) != null
                && batch.targets.isEmpty()) {
            batch.close();
            pending.remove(section);
        }
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        // Server-side level unloads leave client state alone.
        if (!event.getLevel().isClientSide()) {
            return;
        }
        pending.values().forEach(Batch::close);
        pending.clear();
        visible.clear();
        // Cleared so the next bake seen is treated as new.
        atlas = null;
    }

    @SubscribeEvent
    public static void advance(RenderLevelStageEvent event) {
        // Runs once per rendered frame, at the after-sky stage only.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) {
            return;
        }
        NativeFlatWallModel.Bake current =
                NativePanelPlaybackRenderer.currentBake();
        if (current == null) {
            return;
        }
        if (atlas != current) {
            atlas = current;
            // Iterates a snapshot of the baked walls; only those still installed are rechecked
            // against the new bake.
            for (NativeWallEntity wall : List.copyOf(visible.keySet())) {
                if (NativeFluidWorld.installed(wall)) {
                    refresh(current, wall);
                }
            }
        }
        Iterator<Batch> iterator = pending.values().iterator();
        while (iterator.hasNext()) {
            Batch batch = iterator.next();
            // Batches whose upload has not finished keep waiting.
            if (!batch.upload.uploaded()) {
                continue;
            }
            batch.targets.forEach((wall, target) -> {
                // A wall counts as baked only if its target is true and it is still installed when
                // the upload completes.
                if (target && NativeFluidWorld.installed(wall)) {
                    visible.put(wall, Boolean.TRUE);
                } else {
                    visible.remove(wall);
                }
            });
            batch.close();
            iterator.remove();
        }
    }

    private NativeDiagonalGlassTerrain() {
    }
}
