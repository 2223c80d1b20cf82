/*
 * Draws a turntable's captured blocks on the client, rotated about the visual's pivot and normal.
 * mesh turns a visual into cells sharing palettes and caches the result weakly per visual,
 * evicting entries to stay within a byte budget. render eases the displayed angle through the
 * mesh's Animation, then emits each cell's quads or falls back to the block renderer. The cache is
 * emptied when a client level unloads.
 */
package com.evmevel.neoforge.turntable;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.evmevel.animation.VisualClock;
import com.evmevel.neoforge.transfer.client.NativeSnapshotPalette;
import com.evmevel.turntable.TurntableGeometry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.joml.Quaternionf;

@EventBusSubscriber(modid = "evmevel", value = Dist.CLIENT)
final class NativeTurntableRenderer implements BlockEntityRenderer<NativeTurntableEntity> {
    /**
     * MAX_CACHE limits the summed estimated bytes of all cached meshes; MAX_QUADS limits the quad
     * bytes built for one mesh.
     */
    private static final int MAX_CACHE = 16 * 1024 * 1024, MAX_QUADS = 8 * 1024 * 1024;
    /**
     * Cells with equal state and appearance share a palette; states with a block entity also key
     * on position, so each gets its own.
     */
    private record Key(BlockState state, CompoundTag appearance, BlockPos tilePosition) {
    }
    private record Cell(BlockPos offset, BlockPos lightPos, NativeSnapshotPalette.Palette palette) {
    }

    // Eases from the last shown angle to a newly confirmed target over one tick.
    private static final class Animation {
        /**
         * confirmed stays NaN until the first call.
         */
        private double from, confirmed = Double.NaN, change;
        /**
         * The first target is shown at once. A new target restarts the ease from the angle
         * currently shown, so changing target mid-ease never jumps.
         */
        double rotation(double target, double localTick) {
            if (!Double.isFinite(confirmed)) {
                confirmed = target;
                from = target;
                change = localTick;
            } else if (confirmed != target) {
                from = at(localTick);
                confirmed = target;
                change = localTick;
            }
            return at(localTick);
        }
        private double at(double tick) {
            // arc is the shortest signed turn: from 350 to 10 gives (10 − 350 + 540) % 360 − 180 =
            // 20. Progress is clamped to 0..1 over one tick after the change.
            double arc = (confirmed - from + 540) % 360 - 180;
            return TurntableGeometry.wrap(from
                    + arc * Math.max(0, Math.min(1, tick - change)));
        }
    }

    private record Mesh(List<Cell> cells, int bytes, Animation animation) {
    }

    private static final VisualClock CLOCK = new VisualClock();
    /**
     * Weak keys let a mesh go once its visual is no longer referenced elsewhere.
     */
    private static final Map<NativeTurntableVisual, Mesh> CACHE = new WeakHashMap<>();
    NativeTurntableRenderer(BlockEntityRendererProvider.Context context) {
    }

    static void clear() {
        CACHE.clear();
    }

    @SubscribeEvent
    public static void unloaded(LevelEvent.Unload event) {
        if (event.getLevel().isClientSide()) clear();
    }

    private static Mesh mesh(NativeTurntableEntity owner, NativeTurntableVisual view) {
        Mesh existing = CACHE.get(view);
        if (existing != null) return existing;
        // The estimate is 256 bytes of overhead, 96 per cell and each new palette's retained
        // bytes; addExact throws on overflow. Each build gets the quad budget still left.
        int bytes = 256, quadBytes = 0;
        HashMap<Key, NativeSnapshotPalette.Palette> palettes = new HashMap<>();
        ArrayList<Cell> cells = new ArrayList<>(view.cells().size());
        for (NativeTurntableVisual.Cell cell : view.cells()) {
            BlockPos context = owner.getBlockPos().offset(cell.offset());
            Key key = new Key(cell.state(), cell.appearance(),
                    cell.state().hasBlockEntity() ? context : null);
            NativeSnapshotPalette.Palette palette = palettes.get(key);
            if (palette == null) {
                palette = NativeSnapshotPalette.build(owner.getLevel(), context, cell.state(),
                        cell.appearance(), MAX_QUADS - quadBytes);
                quadBytes = Math.addExact(quadBytes, palette.quadBytes());
                bytes = Math.addExact(bytes, palette.retainedBytes());
                palettes.put(key, palette);
            }
            cells.add(new Cell(cell.offset(), context, palette));
            bytes = Math.addExact(bytes, 96);
        }
        Mesh next = new Mesh(List.copyOf(cells), bytes, new Animation());
        // Entries are evicted in map iteration order until the new mesh fits. A mesh larger than
        // MAX_CACHE is returned but not cached, so it is rebuilt on the next frame.
        int used = CACHE.values().stream().mapToInt(Mesh::bytes).sum();
        while (used + bytes > MAX_CACHE && !CACHE.isEmpty()) {
            Iterator<Map.Entry<NativeTurntableVisual, Mesh>> iterator = CACHE.entrySet().iterator();
            if (!iterator.hasNext()) break;
            used -= iterator.next().getValue().bytes();
            iterator.remove();
        }
        if (bytes <= MAX_CACHE) CACHE.put(view, next);
        return next;
    }

    @Override
    public void render(NativeTurntableEntity owner, float partial, PoseStack poses,
            MultiBufferSource buffers, int light, int overlay) {
        NativeTurntableVisual view = owner.visual();
        Level world = owner.getLevel();
        if (view == null || world == null) return;
        Minecraft mc = Minecraft.getInstance();
        Mesh mesh = mesh(owner, view);
        // The target angle is eased by the shared clock's sample, which is given the pause state.
        double angle = mesh.animation().rotation(owner.visualAngle(),
                CLOCK.sample(System.nanoTime(), mc.isPaused()));
        Vec3 pivot = view.pivot();
        Direction normal = view.normal();
        poses.pushPose();
        try {
            poses.translate(pivot.x, pivot.y, pivot.z);
            // Translating to the pivot, rotating by the negated angle about the normal and
            // translating back turns the whole mesh about the pivot.
            poses.mulPose(new Quaternionf().rotationAxis(
                    (float) Math.toRadians(-angle), normal.getStepX(), normal.getStepY(), normal.getStepZ()));
            poses.translate(-pivot.x, -pivot.y, -pivot.z);
            for (Cell cell : mesh.cells()) {
                NativeSnapshotPalette.Palette palette = cell.palette();
                // Light comes from the cell's own world position when that chunk is present,
                // otherwise from the light passed in.
                int cellLight = world.hasChunkAt(cell.lightPos())
                        ? LevelRenderer.getLightColor(world, cell.lightPos())
                        : light;
                poses.pushPose();
                try {
                    poses.translate(cell.offset().getX(), cell.offset().getY(), cell.offset().getZ());
                    // Fallback palettes draw through the block renderer; otherwise each layer's
                    // quads are drawn with tint scaled by face shade.
                    if (palette.fallback()) mc.getBlockRenderer().renderSingleBlock(palette.state(), poses, buffers,
                            cellLight, overlay, palette.data(), null);
                    else for (NativeSnapshotPalette.Layer layer : palette.layers()) {
                        VertexConsumer buffer = buffers.getBuffer(layer.type());
                        for (BakedQuad quad : layer.quads()) {
                            int tint = quad.isTinted() ? mc.getBlockColors().getColor(palette.state(),
                                    world, cell.lightPos(), quad.getTintIndex()) : 0xffffff;
                            float shade = world.getShade(quad.getDirection(), quad.isShade());
                            buffer.putBulkData(poses.last(), quad,
                                    (tint >> 16 & 255) / 255.0f * shade,
                                    (tint >> 8 & 255) / 255.0f * shade,
                                    (tint & 255) / 255.0f * shade, 1.0f, cellLight, overlay);
                        }
                    }
                    // Block entity contents are drawn only when the dispatcher has a renderer for
                    // them.
                    if (palette.tile() != null && mc.getBlockEntityRenderDispatcher().getRenderer(palette.tile()) != null)
                        mc.getBlockEntityRenderDispatcher().render(palette.tile(), partial, poses, buffers);
                } finally {
                    poses.popPose();
                }
            }
        } finally {
            poses.popPose();
        }
    }

    @Override public AABB getRenderBoundingBox(NativeTurntableEntity owner) {
        NativeTurntableVisual view = owner.visual();
        // The visual's bounds are relative to the block, so they are moved to its position.
        return view == null ? new AABB(owner.getBlockPos()) : view.bounds().move(owner.getBlockPos());
    }
    @Override public boolean shouldRenderOffScreen(NativeTurntableEntity owner) {
        return owner.visual() != null;
    }
    @Override public boolean shouldRender(NativeTurntableEntity owner, Vec3 camera) {
        // Nothing is drawn beyond 64 blocks from the camera.
        return owner.visual() != null
                && getRenderBoundingBox(owner).distanceToSqr(camera) <= 64 * 64;
    }
}
