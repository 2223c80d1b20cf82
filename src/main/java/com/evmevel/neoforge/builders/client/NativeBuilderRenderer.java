/*
 * Draws formed builder structures and advances their client-side motion. render hands drive tiles
 * to NativeDriveRenderer. Other tiles get a Rack holding battery-bay and fabrication motion, plus
 * progress motion from NativeBuilderProgressMotion for synthesis tiles. The base mesh, the gantry
 * parts and the effects are then emitted in structure space. A shared VisualClock supplies now to
 * every motion, and clear resets the clock along with every related cache.
 */
package com.evmevel.neoforge.builders.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.evmevel.animation.VisualClock;
import com.evmevel.machines.BuilderFabricationPose;
import com.evmevel.machines.CoreLayout;
import com.evmevel.neoforge.builders.NativeBuilderEntity;
import com.evmevel.neoforge.builders.NativeDriveDesign;
import com.evmevel.neoforge.rack.NativeBatteryModule;
import com.evmevel.rack.BatteryChargeBar;
import com.evmevel.rack.EmbeddedRackMotion;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/// Renders formed builder machines with their moving parts and effects.
public final class NativeBuilderRenderer implements BlockEntityRenderer<NativeBuilderEntity>
{
    /**
     * Static so every tile and the motion caches read one timeline; clear replaces it.
     */
    private static VisualClock clock = new VisualClock();

    private record Rack(UUID identity, EmbeddedRackMotion motion, BuilderFabricationPose fabrication)
    {
    }

    private static final Map<Level, LinkedHashMap<BlockPos, Rack>> racks = new WeakHashMap<>();

    public NativeBuilderRenderer(BlockEntityRendererProvider.Context context)
    {
    }

    public static void clear()
    {
        clock = new VisualClock();
        racks.clear();
        NativeBuilderProgressMotion.clear();
        NativeBuilderPartFabrication.clear();
        NativeDriveRenderer.clear();
    }

    private static Rack motion(NativeBuilderEntity tile, NativeBuilderEntity.Visual visual, double now)
    {
        var values = racks.computeIfAbsent(tile.getLevel(), ignored -> new LinkedHashMap<>(16, 0.75F, true));
        var rack = values.get(tile.getBlockPos());
        // A changed tile key replaces the Rack, so a different structure at the same position
        // starts with fresh motion.
        if (rack == null || !rack.identity.equals(tile.key()))
        {
            rack = new Rack(tile.key(), new EmbeddedRackMotion(), new BuilderFabricationPose());
            values.put(tile.getBlockPos().immutable(), rack);
            // Access-ordered like the progress states, with at most 256 positions per level and
            // the least recently used evicted.
            if (values.size() > 256)
                values.remove(values.keySet().iterator().next());
        }
        int mask = 0;
        for (int bay = 0; bay < 4; bay++)
            if (!visual.batteries().get(bay).isEmpty())
                mask |= 1 << bay;
        rack.motion.observe(mask,
                visual.batterySequences().get(0),
                visual.batterySequences().get(1),
                visual.batterySequences().get(2),
                visual.batterySequences().get(3),
                level(visual, 0), level(visual, 1), level(visual, 2), level(visual, 3), now);
        rack.fabrication.observe(now, visual.working());
        return rack;
    }

    private static int level(NativeBuilderEntity.Visual visual, int bay)
    {
        // Charge bar height in pixels for the bay's battery energy, with 10,000 passed as the
        // second argument.
        return BatteryChargeBar.pixels(NativeBatteryModule.energy(visual.batteries().get(bay)), 10_000);
    }

    /// Advances a tile's client-side rack, fabrication or drive motion.
    public static void observe(NativeBuilderEntity tile)
    {
        if (tile.getLevel() == null)
            return;
        // Production tiles advance rack motion. Other tiles with the OCULUS drive advance drive
        // motion, and the rest do nothing here.
        if (tile.production())
            motion(tile, tile.visual(), now());
        else if (tile.drive() == NativeDriveDesign.OCULUS)
            NativeDriveRenderer.observe(tile, now());
    }

    public static double now()
    {
        return clock.sample(System.nanoTime(), Minecraft.getInstance().isPaused());
    }

    public static void orient(PoseStack poses, Direction facing, int width, int depth)
    {
        // Rotates about Y and shifts so the rotated footprint still starts at the origin. East
        // turns 90 degrees, so x spans 0..depth and z spans 0..width; north is left as is.
        switch (facing)
        {
            case EAST -> {
                poses.translate(depth, 0, 0);
                poses.mulPose(Axis.YP.rotationDegrees(-90));
            }
            case SOUTH -> {
                poses.translate(width, 0, depth);
                poses.mulPose(Axis.YP.rotationDegrees(180));
            }
            case WEST -> {
                poses.translate(0, 0, width);
                poses.mulPose(Axis.YP.rotationDegrees(90));
            }
            default -> {
            }
        }
    }

    @Override
    public void render(NativeBuilderEntity tile, float partial, PoseStack poses, MultiBufferSource buffers, int light, int overlay)
    {
        // A tile that is removed, inert, unformed or has no level is skipped, as is everything
        // until the model cache is ready.
        if (tile.isRemoved() || tile.inert() || tile.getLevel() == null || !tile.formed() || !NativeBuilderModelCache.ready())
            return;
        if (tile.drive() != null)
        {
            NativeDriveRenderer.render(tile, poses, buffers, light, overlay, now());
            return;
        }
        var visual = tile.visual();
        double time = now();
        // Progress motion is sampled only for synthesis tiles; the others pass null.
        renderVisual(visual, poses, buffers, light, overlay, time, nearby(tile), motion(tile, visual, time),
                tile.synthesis() ? NativeBuilderProgressMotion.sample(tile, visual, time) : null);
    }

    private static boolean nearby(NativeBuilderEntity tile)
    {
        var camera = Minecraft.getInstance().getCameraEntity();
        // 576 is 24 squared, so close-range effects need the camera within 24 blocks of the tile's
        // centre.
        return camera != null && camera.distanceToSqr(tile.getBlockPos().getX() + 0.5,
                tile.getBlockPos().getY() + 0.5, tile.getBlockPos().getZ() + 0.5) <= 576;
    }

    /// Renders a visual without per-tile rack or progress motion.
    public static void renderVisual(NativeBuilderEntity.Visual visual, PoseStack poses,
                                    MultiBufferSource buffers, int light, int overlay, double now, boolean nearby)
    {
        renderVisual(visual, poses, buffers, light, overlay, now, nearby, null, null);
    }

    private static void renderVisual(NativeBuilderEntity.Visual visual, PoseStack poses,
                                     MultiBufferSource buffers, int light, int overlay, double now,
                                     boolean nearby, Rack motion, NativeBuilderProgressMotion.State progress)
    {
        if (!visual.formed() || !NativeBuilderModelCache.ready())
            return;
        poses.pushPose();
        try
        {
            // Moves the origin from the rendering tile to the structure corner, so orient and the
            // meshes work in structure space.
            poses.translate(-visual.pivot().getX(), -visual.pivot().getY(), -visual.pivot().getZ());
            orient(poses, visual.facing(), NativeBuilderModelCache.width(visual.design()), 3);
            // Without a Rack, the phase is raw clock time while working and 0 when idle.
            double work = motion == null ? (visual.working() ? now : 0) : motion.fabrication.phase();
            var geometry = buffers.getBuffer(NativeBuilderModelCache.LAYER);
            // The gantry's arm and head move independently of its static frame.
            if (visual.design().equals("enclosed_gantry"))
            {
                NativeBuilderModelCache.gantryMesh("static").emit(poses.last(), geometry, light, overlay);
                double arm = BuilderFabricationPose.armZ(work);
                poses.pushPose();
                try
                {
                    // The head is emitted inside the arm's translation, so it follows the arm
                    // along z and adds its own x offset.
                    poses.translate(0, 0, arm);
                    NativeBuilderModelCache.gantryMesh("gantry_arm").emit(poses.last(), geometry, light, overlay);
                    poses.translate(BuilderFabricationPose.headX(work), 0, 0);
                    NativeBuilderModelCache.gantryMesh("gantry_head").emit(poses.last(), geometry, light, overlay);
                }
                finally
                {
                    // Each pushPose is paired with a popPose in finally, so a failed emit cannot
                    // leave the pose stack unbalanced.
                    poses.popPose();
                }
            } else
                NativeBuilderModelCache.mesh(visual.design(), false).emit(poses.last(), geometry, light, overlay);
            NativeSynthesisEffects.mounted(visual, poses, buffers, light, overlay,
                    motion == null ? null : motion.motion, now);
            if (nearby)
            {
                if (visual.design().equals("synthesis_tower"))
                    NativeSynthesisEffects.processing(visual, poses, buffers, now, progress);
                else
                    NativeSynthesisEffects.partProcessing(visual, poses, buffers, now, work);
            }
        }
        finally
        {
            poses.popPose();
        }
    }

    @Override
    public int getViewDistance()
    {
        return 64;
    }

    @Override
    public AABB getRenderBoundingBox(NativeBuilderEntity tile)
    {
        var p = tile.getBlockPos().subtract(tile.pivot());
        var shape = tile.layout();
        // Spans the structure's extents from its pivot-relative corner, padded by half a block.
        return new AABB(p.getX(), p.getY(), p.getZ(), p.getX() + shape.extentX(), p.getY() + shape.height, p.getZ() + shape.extentZ()).inflate(0.5);
    }
}
