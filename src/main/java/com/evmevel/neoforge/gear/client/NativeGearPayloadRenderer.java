/*
 * Draws the cells of a gear entity's payload view inside the pose given by the payload's relative
 * transform. It does this only for views that are not materialized and for roots that are not
 * inert. The first draw of a view bakes one palette per distinct key and stores the cell list,
 * with a byte estimate, in a weak map keyed by the view. The cache belongs to one level object:
 * drawing in another level, or unloading the tracked level, empties it. Before a new entry is
 * stored, entries are evicted until the summed estimates fit under the limit.
 */
package com.evmevel.neoforge.gear.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.evmevel.neoforge.gear.NativeGearEntity;
import com.evmevel.neoforge.gear.NativeGearPayload;
import com.evmevel.neoforge.gear.NativeGearPayloadView;
import com.evmevel.neoforge.transfer.client.NativeSnapshotPalette;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.joml.Matrix4f;

/**
 * Draws payloads that are not yet materialized as snapshots in the payload's transformed frame.
 *
 * <p>Baked snapshot palettes are kept in a size-bounded weak cache per payload view.</p>
 */
@EventBusSubscriber(modid = "evmevel", value = Dist.CLIENT)
public final class NativeGearPayloadRenderer {
    /**
     * Upper bound on the summed byte estimates of all cached headers (16 MiB).
     */
    private static final int LIMIT = 16 * 1024 * 1024;
    /**
     * Quad budget for one build: each newly built palette receives whatever part of it earlier
     * palettes left unused.
     */
    private static final int QUAD_LIMIT = 8 * 1024 * 1024;
    /**
     * Cells with equal keys share one palette; tileOffset is set only for states with a block
     * entity, so plain blocks with the same state and projection reuse a palette wherever they
     * sit.
     */
    private record Key(BlockState state, BlockPos tileOffset, CompoundTag projection) {}
    private record Cell(BlockPos offset, NativeSnapshotPalette.Palette palette) {}
    private record Header(List<Cell> cells, int bytes) {}
    /**
     * Weak keys drop a header once its view is no longer referenced elsewhere; eviction takes the
     * first key the map iterates, which is not the oldest.
     */
    private static final Map<NativeGearPayloadView, Header> CACHE = new WeakHashMap<>();
    /**
     * Level the cached palettes were built against, compared by identity.
     */
    private static Object world;

    public static void clear() { CACHE.clear(); world = null; }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) { if (event.getLevel() == world) clear(); }

    /**
     * Walks every cached header on each call, so the cost grows with cache size.
     */
    public static int retainedBytes() {
        int bytes = 0;
        for (Header header : CACHE.values()) bytes += header.bytes;
        return bytes;
    }

    /**
     * Estimate starts at 512 plus 64 per cell, then adds each new palette's retained bytes; e.g.
     * 10 cells sharing 2 palettes give 1152 plus those two palettes. Math.addExact throws
     * ArithmeticException instead of wrapping.
     */
    private static Header build(Level level, BlockPos context, NativeGearPayloadView view) {
        Minecraft.getInstance();
        var palettes = new HashMap<Key, NativeSnapshotPalette.Palette>();
        var cells = new ArrayList<Cell>(view.cells().size());
        int bytes = 512 + view.cells().size() * 64;
        int quadBytes = 0;
        for (NativeGearPayloadView.Cell cell : view.cells()) {
            var key = new Key(cell.state(), cell.state().hasBlockEntity() ? cell.source() : null, cell.projection());
            var palette = palettes.get(key);
            if (palette == null) {
                // The palette is baked at the world position context plus source, so
                // level-dependent data comes from that spot.
                palette = NativeSnapshotPalette.build(level, context.offset(cell.source()), cell.state(),
                        key.projection, QUAD_LIMIT - quadBytes);
                quadBytes = Math.addExact(quadBytes, palette.quadBytes());
                // Quad bytes are left out here because they are added once, in total, when the
                // header is made.
                bytes = Math.addExact(bytes, palette.retainedBytes() - palette.quadBytes());
                palettes.put(key, palette);
            }
            cells.add(new Cell(cell.source(), palette));
        }
        return new Header(List.copyOf(cells), Math.addExact(bytes, quadBytes));
    }

    public static void draw(NativeGearEntity root, double phase, float partial,
                            PoseStack poses, MultiBufferSource buffers, int light, int overlay) {
        // Uses the root's own level and block position as the world context.
        draw(root, root.getLevel(), root.getBlockPos(), phase, partial, poses, buffers, light, overlay);
    }

    static void draw(NativeGearEntity root, Level level, BlockPos context,
                     double phase, float partial,
                     PoseStack poses, MultiBufferSource buffers, int light, int overlay) {
        var view = root.payloadView();
        // In these cases nothing is drawn and the cache is left untouched.
        if (view == null || view.materialized() || root.inert()) return;
        // Entries built against a previous level are dropped before any lookup.
        if (world != level) { clear(); world = level; }
        var header = CACHE.get(view);
        if (header == null) {
            header = build(level, context, view);
            // If the new header alone exceeds LIMIT, this empties the cache and the header is then
            // not stored.
            while (retainedBytes() + header.bytes > LIMIT && !CACHE.isEmpty())
                CACHE.remove(CACHE.keySet().iterator().next());
            if (header.bytes <= LIMIT) CACHE.put(view, header); // An oversized header is still drawn, just not cached.
        }
        var transform = NativeGearPayload.relativeTransform(root, phase, view.reference());
        // Matrix4f takes column-major arguments, so each group of four is one column: the
        // transform's rows become the matrix rows and the translation lands in the last column.
        var matrix = new Matrix4f(
                (float) transform.xx(), (float) transform.yx(), (float) transform.zx(), 0.0F,
                (float) transform.xy(), (float) transform.yy(), (float) transform.zy(), 0.0F,
                (float) transform.xz(), (float) transform.yz(), (float) transform.zz(), 0.0F,
                (float) transform.tx(), (float) transform.ty(), (float) transform.tz(), 1.0F);
        poses.pushPose();
        poses.mulPose(matrix);
        var minecraft = Minecraft.getInstance();
        for (Cell cell : header.cells) {
            var palette = cell.palette;
            poses.pushPose();
            // Moves to the cell's offset inside the payload frame.
            poses.translate(cell.offset.getX(), cell.offset.getY(), cell.offset.getZ());
            // Fallback palettes go through the standard single-block renderer with the palette's
            // model data.
            if (palette.fallback()) {
                minecraft.getBlockRenderer().renderSingleBlock(palette.state(), poses, buffers,
                        light, overlay, palette.data(), null);
            } else for (NativeSnapshotPalette.Layer layer : palette.layers()) {
                VertexConsumer buffer = buffers.getBuffer(layer.type());
                for (BakedQuad quad : layer.quads()) {
                    // Tint is looked up at the world position context plus offset; untinted quads
                    // use white.
                    var color = quad.isTinted()
                            ? minecraft.getBlockColors().getColor(palette.state(), level,
                                    context.offset(cell.offset), quad.getTintIndex()) : 0xFFFFFF;
                    // Shading uses the face normal after the transform, so lighting follows the
                    // rotated orientation.
                    var normal = transform.vector(quad.getDirection().getStepX(),
                            quad.getDirection().getStepY(), quad.getDirection().getStepZ());
                    // Weights are 1.0 up, 0.5 down, 0.8 along z and 0.6 along x; e.g. a normal
                    // (0.707, 0.707, 0) gives 0.5·0.6 + 0.5·1.0 = 0.8.
                    var shade = quad.isShade()
                            ? (float) (normal.x * normal.x * 0.6 + normal.y * normal.y
                                * (normal.y > 0.0 ? 1.0 : 0.5) + normal.z * normal.z * 0.8) : 1.0F;
                    // Each colour channel is scaled by the shade; alpha stays 1.
                    buffer.putBulkData(poses.last(), quad, ((color >> 16) & 0xFF) / 255.0F * shade,
                            ((color >> 8) & 0xFF) / 255.0F * shade, (color & 0xFF) / 255.0F * shade,
                            1.0F, light, overlay);
                }
            }
            if (palette.tile() != null) {
                BlockEntityRenderer<BlockEntity> renderer =
                        minecraft.getBlockEntityRenderDispatcher().getRenderer(palette.tile());
                // Without a level, render the tile directly instead of through the dispatcher.
                if (renderer != null) {
                    if (root.getLevel() == null)
                        renderer.render(palette.tile(), partial, poses, buffers, light, overlay);
                    else minecraft.getBlockEntityRenderDispatcher().render(palette.tile(),
                            partial, poses, buffers);
                }
            }
            // Pairs with the per-cell push, so each cell starts again from the payload transform.
            poses.popPose();
        }
        // Pairs with the push that applied the payload transform.
        poses.popPose();
    }

    private NativeGearPayloadRenderer() {}
}
