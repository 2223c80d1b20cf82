/*
 * Replaces the block highlight for segmented doors: on each highlight event it finds the loaded
 * door entity at the targeted block, computes its geometry at the root's current pose, and draws
 * the header box when the hit falls inside it, else the full bounds.
 */
package com.evmevel.neoforge.client;

import com.evmevel.neoforge.segmented.NativeSegmentedDoorEntity;
import com.evmevel.neoforge.segmented.NativeSegmentedGeometry;
import com.evmevel.neoforge.segmented.NativeSegmentedTargets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderHighlightEvent;

@EventBusSubscriber(modid = "evmevel", value = Dist.CLIENT)
public final class NativeSegmentedOutline {
    private NativeSegmentedOutline() {
    }

    /**
     * Returns null when no geometry snapshot exists; the header is inflated by 0.001 on every side
     * so hits lying exactly on its surface still select it.
     */
    public static AABB selected(
        NativeSegmentedDoorEntity entity,
        Vec3 hit
    ) {
        NativeSegmentedGeometry.Snapshot snapshot =
            NativeSegmentedTargets.geometry(entity, NativeSegmentedTargets.pose(entity.root()));
        if (snapshot == null) {
            return null;
        }
        AABB header = snapshot.header();
        return header != null && header.inflate(0.001).contains(hit)
            ? header
            : snapshot.bounds();
    }

    @SubscribeEvent
    public static void render(
        RenderHighlightEvent.Block event
    ) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        BlockHitResult hit = event.getTarget();
        NativeSegmentedDoorEntity entity =
            NativeSegmentedTargets.loaded(level, hit.getBlockPos());
        // Targets that are not loaded segmented doors keep the default highlight untouched.
        if (entity == null) {
            return;
        }
        AABB box = selected(
            entity,
            hit.getLocation()
        );
        if (box != null) {
            NativeBoxOutline.draw(event, box);
        }
    }
}
