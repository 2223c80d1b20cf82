/*
 * Draws the cockpit chair block entity, either in place or carried on a ground vehicle, together
 * with the screens on its touch panel. A client clock sampled once per frame drives every lift
 * animation. Each chair keeps a Pose in a weak map that turns the server's lift revisions into a
 * smooth progress value, and the frame drop, button press and panel surface positions all derive
 * from that value. Model parts are drawn through a facing-aligned pose; then each visible panel
 * slot is drawn as touch rows, an instrument, or cached texture artwork.
 */
package com.evmevel.neoforge;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.evmevel.animation.VisualClock;
import com.evmevel.neoforge.client.NativeMaterialPlayback;
import com.evmevel.neoforge.screen.NativeScreenControls;
import com.evmevel.neoforge.screen.NativeYokeGeometry;
import com.evmevel.neoforge.seating.NativeChairEntity;
import com.evmevel.neoforge.seating.NativeCockpitLift;
import com.evmevel.neoforge.seating.NativeCockpitSurfaceEdit;
import com.evmevel.neoforge.seating.NativeCockpitThrottle;
import com.evmevel.neoforge.seating.NativeCockpitTouch;
import com.evmevel.neoforge.seating.NativeSeatBlock;
import com.evmevel.neoforge.seating.NativeSeatKind;
import com.evmevel.neoforge.vehicle.NativeGroundVehicle;
import com.evmevel.persistence.SignalControlData;
import com.evmevel.screen.VehicleInstrument;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

import org.joml.Matrix4f;

@EventBusSubscriber(modid = "evmevel", value = Dist.CLIENT)
public final class NativeCockpitLiftRenderer implements BlockEntityRenderer<NativeChairEntity> {
    /**
     * Shared by every renderer instance and advanced only in frame(), so all chairs drawn in one
     * frame see the same time.
     */
    private static final VisualClock CLOCK = new VisualClock();
    /**
     * Weak keys let a chair's Pose go once nothing else references that chair entity.
     */
    private static final Map<NativeChairEntity, Pose> POSES = new WeakHashMap<>();
    private static double clock;
    /**
     * Packed light with block and sky light both at 15, so screens and artwork ignore the world's
     * lighting.
     */
    private static final int FULL_LIGHT = 0xf000f0;
    private final NativeScreenRowsRenderer touch;
    private final NativeVehicleStatusRenderer instruments;
    /**
     * Scratch matrices reused for every instrument surface instead of allocating new ones per
     * draw.
     */
    private final Matrix4f ui = new Matrix4f();
    private final Matrix4f surfaceMatrix = new Matrix4f();
    /**
     * One cached touch-row result per slot: the source controls and meter value it was built from,
     * plus the rows actually shown.
     */
    private record LiveRows(
            NativeScreenControls original,
            int packed,
            NativeScreenControls shown
    ) {}
    /**
     * Per carried chair, indexed by panel slot; the array is sized from the panel's slot count
     * when first created.
     */
    private final Map<NativeChairEntity, LiveRows[]> carriedRows = new WeakHashMap<>();
    /**
     * Access-ordered, so together with the 256-entry cap in artwork() the entry dropped is the
     * least recently read capture.
     */
    private final Map<Integer, NativeMaterialPlayback.Material> artwork = new LinkedHashMap<>(32, 0.75F, true);

    NativeCockpitLiftRenderer(BlockEntityRendererProvider.Context context) {
        touch = new NativeScreenRowsRenderer(context.getFont());
        instruments = new NativeVehicleStatusRenderer(context.getFont());
        // Hands the chair entity the same clock this renderer animates with, so both read one time
        // base.
        NativeChairEntity.bindLiftClientClock(() -> clock);
    }

    @SubscribeEvent
    public static void frame(RenderFrameEvent.Pre event) {
        clock = CLOCK.sample(System.nanoTime(), Minecraft.getInstance().isPaused());
    }

    public static double visualProgress(NativeChairEntity owner) {
        // The Pose is created on first use and reused afterwards, which keeps a running lift
        // transition continuous across frames.
        return POSES.computeIfAbsent(owner, ignored -> new Pose()).sample(owner, clock);
    }

    /**
     * Per-chair lift animation state: start value, start time and goal of the current transition,
     * plus when the lift button was last pressed.
     */
    private static final class Pose {
        private long revision = -1L;
        private double from;
        private double started;
        private double buttonStarted;
        private boolean goal;

        /**
         * On the first call the state is seeded from the lift; afterwards it only changes when the
         * lift reports a higher revision.
         */
        double sample(NativeChairEntity tile, double now) {
            NativeCockpitLift motion = tile.lift();
            if (revision < 0L) {
                from = motion.from();
                // Back-dates the start by the elapsed time the lift reports, so a chair first seen
                // mid-motion resumes at the right point.
                started = tile.liftReceivedAt() - tile.liftElapsed();
                goal = motion.retracted();
                // Negative infinity keeps button() at zero until a real change arrives.
                buttonStarted = Double.NEGATIVE_INFINITY;
            } else if (motion.revision() > revision) {
                // The new transition starts from wherever the current one is at the receive time,
                // never earlier than the old start, so the lift does not jump.
                double received = Math.max(started, tile.liftReceivedAt());
                from = at(received);
                started = received;
                goal = motion.retracted();
                buttonStarted = received;
            }
            // Max keeps a lower revision seen later from counting as new.
            revision = Math.max(revision, motion.revision());
            return at(now);
        }

        private double at(double now) {
            // Progress reaches 1 after 30 clock units from started.
            return NativeCockpitLift.interpolate(from, goal, (now - started) / 30.0D);
        }

        double button(double now) {
            // Full press of 0.028125 for 4 units after a change, then linear release over 4 more:
            // at buttonStarted+6 the factor is (8-6)/4 = 0.5, giving 0.0140625; from +8 on it is
            // 0.
            return 0.028125D * Math.max(0.0D, Math.min(1.0D, (buttonStarted
                    + 8.0D - now)
                    / 4.0D));
        }
    }

    @Override
    public void render(
            NativeChairEntity tile,
            float partial,
            PoseStack stack,
            MultiBufferSource buffers,
            int light,
            int overlay
    ) {
        // In place there is no vehicle, so the chair's own throttle steps, slot activity and rows
        // are used.
        renderAt(tile, null, null, stack, buffers, light, overlay);
    }

    public void renderCarried(
            NativeChairEntity tile,
            NativeGroundVehicle craft,
            BlockPos local,
            PoseStack stack,
            MultiBufferSource buffers,
            int light,
            int overlay
    ) {
        // Carried: the craft and the chair's local position supply the throttle levels, surface
        // visibility and meter values instead.
        renderAt(tile, craft, local, stack, buffers, light, overlay);
    }

    private void renderAt(
            NativeChairEntity tile,
            NativeGroundVehicle craft,
            BlockPos local,
            PoseStack stack,
            MultiBufferSource buffers,
            int light,
            int overlay
    ) {
        // Nothing is drawn for inert, removed or levelless chairs, or for proxy seat blocks.
        if (tile.inert() || tile.isRemoved() || tile.getLevel() == null
                || NativeSeatBlock.proxy(tile.getBlockState())) {
            return;
        }
        double bank = 0.0D;
        double seat = 0.0D;
        Direction facing = tile.getBlockState().getValue(NativeSeatBlock.FACING);
        if (tile.kind() == NativeSeatKind.COCKPIT) {
            // visualProgress runs first and inserts the Pose, so the POSES.get below cannot return
            // null.
            bank = visualProgress(tile);
            seat = tile.seatPosition();
            Pose pose = POSES.get(tile);
            VertexConsumer buffer = buffers.getBuffer(RenderType.cutout());
            stack.pushPose();
            try {
                // Rotates about the block's vertical centre line; NORTH (yaw 180) gives 0 degrees
                // and SOUTH (yaw 0) gives 180.
                stack.translate(0.5D, 0.0D, 0.5D);
                stack.mulPose(Axis.YP.rotationDegrees(180.0F - facing.toYRot()));
                stack.translate(-0.5D, 0.0D, -0.5D);
                // The cockpit frame sinks by three quarters of the lift progress.
                part(NativeSeatModels.cockpitPart(false),
                        bank * 0.75D, stack, buffer, light, overlay);
                // Everything drawn after this moves with the seat along local z.
                stack.translate(0.0D, 0.0D, 1.0D * seat);
                quads(NativeSeatModels.cockpitSeat(tile.throttleCount() == 1), stack,
                        buffer, light, overlay);
                // The pressed part of the model drops by the button depth from the Pose.
                part(NativeSeatModels.cockpitPart(true),
                        pose.button(clock), stack, buffer, light, overlay);
                part(NativeSeatModels.cockpitSlideButton(),
                        tile.seatButtonDrop(), stack, buffer, light, overlay);
                for (int side = 0; side < tile.throttleCount(); side++) {
                    stack.pushPose();
                    try {
                        Vec3 pivot = NativeCockpitThrottle.pivot(side, tile.throttleCount());
                        stack.translate(pivot.x, pivot.y, pivot.z);
                        // Throttle sides map to armrest indices starting at 3.
                        int arm = 3 + side;
                        // Carried chairs convert the vehicle's throttle level into a step using
                        // that armrest's min and max range.
                        int step = craft == null ? tile.throttleStep(side) : SignalControlData.stepForLevel(
                                craft.cockpitThrottleLevel(local, side),
                                tile.armrestMin(arm), tile.armrestMax(arm));
                        stack.mulPose(Axis.XP.rotationDegrees((float) NativeCockpitThrottle.angle(
                                side, step, tile.throttleCount())));
                        quads(NativeSeatModels.cockpitThrottle(side), stack, buffer,
                                light, overlay);
                    } finally {
                        stack.popPose();
                    }
                }
            } finally {
                stack.popPose();
            }
        }
        // Panels are drawn even for non-cockpit seats, using zero bank and seat offsets.
        NativeCockpitTouch panel = tile.cockpitTouch();
        if (panel == null) {
            return;
        }
        for (int slot = 0; slot < panel.controlSlots(); slot++) {
            // Surface geometry depends on facing, lift progress and seat position, so screens
            // follow the moving parts.
            NativeYokeGeometry.Face face = panel.surface(facing, slot, bank, seat);
            // Slots without geometry are skipped, as are slots that are inactive in place or
            // hidden on the carrying vehicle.
            if (face == null
                    || (craft == null ? !panel.active(slot)
                    : !craft.cockpitSurfaceVisible(local, slot))) {
                continue;
            }
            NativeCockpitSurfaceEdit settings = panel.settings(slot);
            int pixels = panel.visibleHeight(face, slot);
            // A surface with no visible height or with playback set to 0 draws nothing.
            if (pixels == 0 || settings.playback() == 0) {
                continue;
            }
            // -2 selects the touch rows, -1 the seat's original artwork
            if (settings.artwork() == -2) {
                touch.emitCockpit(face, rows(tile, panel.visibleControls(slot),
                        craft, local, slot),
                        stack, buffers, FULL_LIGHT, tile.getLevel().getGameTime(),
                        pixels);
            } else if (settings.instrument() != null) {
                VehicleInstrument instrument = settings.instrument();
                // Instrument height depends on whether the slot splits its surface, whether it is
                // a monitor, and the face height.
                int height = instrument.cockpitHeight(panel.splitsSurface(slot),
                        !panel.monitor(slot), face.height());
                NativeScreenRowsRenderer.cockpitMatrix(face, height, stack, ui,
                        surfaceMatrix);
                instruments.drawInstrument(instrument, height, tile, craft, surfaceMatrix,
                        buffers, 1.0F, false, false);
            } else {
                // A negative original artwork, or any other negative choice besides -1 and -2,
                // draws nothing.
                int choice = settings.artwork() == -1
                        ? panel.originalArtwork(slot) : settings.artwork();
                if (choice >= 0) {
                    artwork(choice, settings, face, pixels, stack, buffers, overlay);
                }
            }
        }
    }

    private NativeScreenControls rows(NativeChairEntity tile, NativeScreenControls source,
            NativeGroundVehicle craft, BlockPos local, int slot) {
        // Rows stay as they are in place or when empty; only carried chairs merge in live meter
        // values.
        if (craft == null || source.rows().isEmpty()) {
            return source;
        }
        int packed = craft.meterSurface(local, slot);
        LiveRows[] cache = carriedRows.computeIfAbsent(tile,
                ignored -> new LiveRows[tile.cockpitTouch().controlSlots()]);
        LiveRows saved = cache[slot];
        // The source is compared by identity, so a new controls object always rebuilds even if its
        // content is equal.
        if (saved != null && saved.original == source && saved.packed == packed) {
            return saved.shown;
        }
        NativeScreenControls shown = NativeVehicleStatusRenderer.withMeters(source, packed);
        cache[slot] = new LiveRows(source, packed, shown);
        return shown;
    }

    private void artwork(int choice, NativeCockpitSurfaceEdit settings,
            NativeYokeGeometry.Face face, int pixels, PoseStack stack,
            MultiBufferSource buffers, int overlay) {
        ModernFinishCatalog.Entry entry = ModernFinishCatalog.entry(choice);
        // A capture is stored even if it is null, so a missing playback is not recaptured each
        // frame and falls back to the atlas sprite below.
        if (!artwork.containsKey(choice)) {
            artwork.put(choice, NativeMaterialPlayback.capture(entry));
            // Once 257 entries exist, the first key in access order, the least recently used one,
            // is removed.
            if (artwork.size() > 256) {
                artwork.remove(artwork.keySet().iterator().next());
            }
        }
        NativeMaterialPlayback.Material playback = artwork.get(choice);
        // Fraction of the face shown, e.g. 12 visible pixels on a 16-pixel face gives 0.75.
        float visible = (float) pixels / face.height();
        VertexConsumer output;
        float u1;
        float u2;
        float v1;
        float v2;
        // Playback materials use their own texture and span its full width; otherwise the static
        // sprite is taken from the block atlas.
        if (playback != null) {
            int mode = settings.playback();
            int frame = playback.frame(mode, settings.speed(), NativeMaterialPlayback.tick());
            output = buffers.getBuffer(RenderType.entityCutoutNoCull(playback.texture(mode)));
            u1 = 0.0F;
            u2 = 1.0F;
            v1 = (float) playback.top(mode, frame);
            // The frame's vertical range is cut to the visible fraction, so the texture is cropped
            // rather than squeezed.
            v2 = v1 + ((float) playback.bottom(mode, frame) - v1) * visible;
        } else {
            Function<ResourceLocation, TextureAtlasSprite> atlas = Minecraft.getInstance()
                    .getTextureAtlas(InventoryMenu.BLOCK_ATLAS);
            TextureAtlasSprite sprite = atlas.apply(ResourceLocation.parse(entry.texture()));
            output = buffers.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
            u1 = sprite.getU0();
            u2 = sprite.getU(entry.u());
            v1 = sprite.getV0();
            v2 = sprite.getV(entry.v() * visible);
        }
        Vec3 origin = face.topLeft();
        Vec3 right = face.right();
        // Scaling only the down edge shortens the quad to the visible height, matching the cropped
        // texture range.
        Vec3 down = face.down().scale(visible);
        Vec3 normal = face.normal();
        PoseStack.Pose pose = stack.last();
        // Corners run bottom-left, bottom-right, top-right, top-left, and the UVs pick left/right
        // and top/bottom the same way.
        for (int corner = 0; corner < 4; corner++) {
            boolean lower = corner < 2;
            boolean far = corner == 1 || corner == 2;
            output.addVertex(pose.pose(),
                            (float) (origin.x + (far ? right.x : 0.0D) + (lower ? down.x : 0.0D)),
                            (float) (origin.y + (far ? right.y : 0.0D) + (lower ? down.y : 0.0D)),
                            (float) (origin.z + (far ? right.z : 0.0D) + (lower ? down.z : 0.0D)))
                    .setColor(-1)
                    .setUv(far ? u2 : u1, lower ? v2 : v1)
                    .setLight(FULL_LIGHT)
                    .setOverlay(overlay)
                    .setNormal(pose, (float) normal.x, (float) normal.y, (float) normal.z);
        }
    }

    private static void part(
            List<BakedQuad> part,
            double drop,
            PoseStack stack,
            VertexConsumer buffer,
            int light,
            int overlay
    ) {
        stack.pushPose();
        try {
            stack.translate(0.0D, -drop, 0.0D);
            quads(part, stack, buffer, light, overlay);
        } finally {
            stack.popPose();
        }
    }

    private static void quads(
            List<BakedQuad> quads,
            PoseStack stack,
            VertexConsumer buffer,
            int light,
            int overlay
    ) {
        for (BakedQuad quad : quads) {
            Direction direction = quad.getDirection();
            // Fixed per-face shading: top 1.0, bottom 0.5, X-facing sides 0.6, Z-facing sides 0.8.
            float shade = direction.getAxis() == Direction.Axis.Y ? direction == Direction.UP
                    ? 1.0F : 0.5F : direction.getAxis() == Direction.Axis.X ? 0.6F : 0.8F;
            buffer.putBulkData(stack.last(), quad, shade, shade, shade, 1.0F, light, overlay);
        }
    }

    @Override
    public AABB getRenderBoundingBox(NativeChairEntity tile) {
        // Widens the block box to 4 by 3 by 4 so parts reaching beyond the chair's own block are
        // not culled.
        return new AABB(tile.getBlockPos()).inflate(1.5D, 1.0D, 1.5D);
    }
}
