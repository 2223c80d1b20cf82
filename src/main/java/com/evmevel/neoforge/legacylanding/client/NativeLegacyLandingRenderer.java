/*
 * Draws a landing-gear block entity each frame, but only for a loaded, non-inert root tile. It
 * reads a smoothed extension value from NativeLegacyVisualClock and centres the pose stack on the
 * gear's footprint, rotating it by the block's facing. It then draws baked model parts chosen by
 * kind and size, plus a piston column built vertex by vertex. The wheel and nose parts are lowered
 * by the extension, and ski kinds hide a nose piece when a matching neighbour connects on that
 * end. Baked quads and piston vertices both get the same hand-applied per-face shading.
 */
package com.evmevel.neoforge.legacylanding.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.evmevel.gear.core.LegacyLandingLayout;
import com.evmevel.gear.core.LegacyLandingSettings;
import com.evmevel.neoforge.NativeLegacyLandingModels;
import com.evmevel.neoforge.legacylanding.NativeLegacyLandingBlock;
import com.evmevel.neoforge.legacylanding.NativeLegacyLandingEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/** Client-only landing-gear model renderer. */
public final class NativeLegacyLandingRenderer implements BlockEntityRenderer<NativeLegacyLandingEntity> {
    /**
     * The context is not used; the renderer keeps no state between calls.
     */
    public NativeLegacyLandingRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(NativeLegacyLandingEntity tile, float partial, PoseStack poses, MultiBufferSource buffers,
                       int light, int overlay) {
        // Only the physical root draws, so a gear made of several blocks is rendered once; the
        // level check comes first because the clock and the neighbour lookups both need the level.
        if (tile.getLevel() == null || tile.inert() || !tile.physicalRoot()) return;
        // Smoothed downward travel in blocks, which the clock clamps to 0..4.
        double progress = NativeLegacyVisualClock.pose(tile);
        int size = tile.settings().size();
        // Size indexes SIZES clamped to 3, so size 4 reuses the size-3 model names, e.g. size 4
        // reads SIZES[3].
        String prefix = tile.kind().id + "_" + NativeLegacyLandingModels.SIZES[Math.min(3, size)];
        // One cutout buffer serves the baked parts and the piston alike.
        VertexConsumer buffer = buffers.getBuffer(RenderType.cutout());
        poses.pushPose();
        try {
            // A size-4 gear pivots at 1.0 instead of the block centre 0.5, matching the two-block
            // spacing that connected uses for that size.
            double center = 0.5 + (size == 4 ? 0.5 : 0.0);
            poses.translate(center, 0, center);
            // Rotates about the pivot by 180 minus the facing's yaw, e.g. a south facing (yaw 0)
            // turns 180 degrees and a north facing (yaw 180) turns 0.
            poses.mulPose(Axis.YP.rotationDegrees(180 - tile.getBlockState().getValue(NativeLegacyLandingBlock.FACING).toYRot()));
            // Moves the origin back half a block so model coordinates in 0..1 block space sit
            // around the pivot.
            poses.translate(-0.5, 0, -0.5);
            // The fixed part is drawn before the nested push, so the extension offset never moves
            // it.
            draw(prefix + "_fixed", poses, buffer, light, overlay);
            // A nested pose confines the downward offset to the wheel and nose parts; popping it
            // afterwards returns the piston to the unshifted frame.
            poses.pushPose();
            poses.translate(0, -progress, 0);
            draw(prefix + "_wheel", poses, buffer, light, overlay);
            if (tile.kind().ski) {
                // Each nose is drawn only when no connected gear sits on that end, front being the
                // facing direction.
                if (!connected(tile, true)) draw(prefix + "_nose_front", poses, buffer, light, overlay);
                if (!connected(tile, false)) draw(prefix + "_nose_rear", poses, buffer, light, overlay);
            }
            poses.popPose();
            // The piston runs from its anchor down past its rest length by the current progress,
            // so it stretches as the gear extends; the thicker column is used only for wheeled
            // gears of size 3 or more.
            piston(poses, buffer, light, overlay, LegacyLandingSettings.pistonAnchor(size),
                LegacyLandingSettings.pistonAnchor(size) - LegacyLandingSettings.pistonLength(size) - progress,
                size >= 3 && !tile.kind().nonWheeled);
        } finally {
            // The outer pop runs in finally so the caller's pose stack is restored even if drawing
            // throws.
            poses.popPose();
        }
    }

    /**
     * Looks one block ahead along the facing (front) or behind it, or two blocks for size 4. It
     * decides the connection through LegacyLandingLayout.connectedEnd, passing whether the kinds
     * match, both sizes, both 2D facing values and both progress values.
     */
    private static boolean connected(NativeLegacyLandingEntity tile, boolean front) {
        BlockState state = tile.getBlockState();
        Direction facing = state.getValue(NativeLegacyLandingBlock.FACING);
        BlockPos next = tile.getBlockPos().relative(front ? facing : facing.getOpposite(), tile.settings().size() == 4 ? 2 : 1);
        // An unloaded neighbour counts as not connected, so the nose stays visible.
        if (!NativeLegacyLandingBlock.loaded(tile.getLevel(), next)) return false;
        NativeLegacyLandingEntity other = NativeLegacyLandingBlock.owner(tile.getLevel(), next);
        return other != null && LegacyLandingLayout.connectedEnd(true, other.kind() == tile.kind(), tile.settings().size(),
            other.settings().size(), facing.get2DDataValue(), other.getBlockState().getValue(NativeLegacyLandingBlock.FACING).get2DDataValue(),
            tile.progress(), other.progress());
    }

    /**
     * Shades each baked quad by its face: up 1.0, down 0.5, X-facing 0.6 and Z-facing 0.8, with
     * alpha always 1.
     */
    private static void draw(String name, PoseStack poses, VertexConsumer buffer, int light, int overlay) {
        for (BakedQuad quad : NativeLegacyLandingModels.quads(name)) {
            Direction normal = quad.getDirection();
            float shade = normal.getAxis() == Direction.Axis.Y ? normal == Direction.UP ? 1 : 0.5f
                : normal.getAxis() == Direction.Axis.X ? 0.6f : 0.8f;
            buffer.putBulkData(poses.last(), quad, shade, shade, shade, 1, light, overlay);
        }
    }

    /**
     * Builds a square column from top down to bottom, spanning low..high on both X and Z:
     * 0.25..0.75 when large, otherwise 0.375..0.625. Side faces are emitted in segments of at most
     * one block, so the texture V never exceeds the sprite. For example, top 1.5 and bottom -1.2
     * give segments 1.5 to 0.5, 0.5 to -0.5 and -0.5 to -1.2, with v of 1, 1 and 0.7. If bottom is
     * not below top, no sides are drawn but both caps still are.
     */
    private static void piston(PoseStack poses, VertexConsumer buffer, int light, int overlay, double top, double bottom, boolean large) {
        TextureAtlasSprite sprite = Minecraft.getInstance().getTextureAtlas(TextureAtlas.LOCATION_BLOCKS)
            .apply(ResourceLocation.parse("evmevel:frame-default/metal_side"));
        double low = large ? 0.25 : 0.375, high = large ? 0.75 : 0.625;
        // The 1.0E-8 margin keeps floating drift from emitting a near-zero sliver segment.
        for (double upper = top; upper > bottom + 1.0E-8; upper -= 1) {
            double lower = Math.max(bottom, upper - 1), v = upper - lower;
            // Each side uses the sprite's middle vertical strip (u 0.375..0.625), stretched over
            // the segment height v.
            quad(poses, buffer, sprite, light, overlay, Direction.NORTH, low, upper, low, high, upper, low, high, lower, low, low, lower, low, 0.375, 0, 0.625, v);
            quad(poses, buffer, sprite, light, overlay, Direction.SOUTH, high, upper, high, low, upper, high, low, lower, high, high, lower, high, 0.375, 0, 0.625, v);
            quad(poses, buffer, sprite, light, overlay, Direction.WEST, low, upper, high, low, upper, low, low, lower, low, low, lower, high, 0.375, 0, 0.625, v);
            quad(poses, buffer, sprite, light, overlay, Direction.EAST, high, upper, low, high, upper, high, high, lower, high, high, lower, low, 0.375, 0, 0.625, v);
        }
        // Both caps sample the centre square of the sprite.
        quad(poses, buffer, sprite, light, overlay, Direction.UP, low, top, high, high, top, high, high, top, low, low, top, low, 0.375, 0.375, 0.625, 0.625);
        quad(poses, buffer, sprite, light, overlay, Direction.DOWN, low, bottom, low, high, bottom, low, high, bottom, high, low, bottom, high, 0.375, 0.375, 0.625, 0.625);
    }

    /**
     * Emits the four corners in the order given, with UVs (u0,v0), (u1,v0), (u1,v1), (u0,v1); the
     * caller's corner order sets the winding.
     */
    private static void quad(PoseStack poses, VertexConsumer buffer, TextureAtlasSprite sprite, int light, int overlay, Direction normal,
                             double x0, double y0, double z0, double x1, double y1, double z1, double x2, double y2, double z2,
                             double x3, double y3, double z3, double u0, double v0, double u1, double v1) {
        vertex(poses, buffer, sprite, light, overlay, normal, x0, y0, z0, u0, v0);
        vertex(poses, buffer, sprite, light, overlay, normal, x1, y1, z1, u1, v0);
        vertex(poses, buffer, sprite, light, overlay, normal, x2, y2, z2, u1, v1);
        vertex(poses, buffer, sprite, light, overlay, normal, x3, y3, z3, u0, v1);
    }

    private static void vertex(PoseStack poses, VertexConsumer buffer, TextureAtlasSprite sprite, int light, int overlay,
                               Direction normal, double x, double y, double z, double u, double v) {
        // Same per-face shade table as draw, so piston and model faces match.
        float shade = normal.getAxis() == Direction.Axis.Y ? normal == Direction.UP ? 1 : 0.5f
            : normal.getAxis() == Direction.Axis.X ? 0.6f : 0.8f;
        // Sprite-relative UVs are mapped into the block atlas, and the normal is transformed by
        // the current pose.
        buffer.addVertex(poses.last().pose(), (float) x, (float) y, (float) z).setColor(shade, shade, shade, 1)
            .setUv(sprite.getU((float) u), sprite.getV((float) v)).setLight(light).setOverlay(overlay)
            .setNormal(poses.last(), normal.getStepX(), normal.getStepY(), normal.getStepZ());
    }

    @Override
    public AABB getRenderBoundingBox(NativeLegacyLandingEntity tile) {
        // The box is widened 2 blocks sideways and 5 vertically so the two-block footprint and a
        // gear extended up to 4 blocks down are not culled early.
        return new AABB(tile.getBlockPos()).inflate(2, 5, 2);
    }

    /**
     * Gear stays visible out to 128 blocks.
     */
    @Override public int getViewDistance() { return 128; }
}
