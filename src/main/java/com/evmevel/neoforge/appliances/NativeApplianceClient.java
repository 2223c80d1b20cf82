/*
 * Registers the appliance block entity renderer, its menu screen and a standalone top-frame model
 * on the client mod bus, then draws each appliance. The renderer works inside a pose rotated to
 * the block's facing, so everything after the rotation is drawn in north-facing local space. In
 * that space it draws a reader frame with chip contents, then a half-size push button whose on
 * state comes from a per-level, per-position timing table. Scanners also get the frame model on
 * top, with the held map or item laid flat on it. The button timing lives on the renderer
 * instance, keyed weakly by level object.
 */
package com.evmevel.neoforge.appliances;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.evmevel.neoforge.NativeMountedSwitchBlock;
import com.evmevel.neoforge.EvmeVelBootstrap;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.model.data.ModelData;

/** Native appliance client bindings for model registration, rendering, and menu screens. */
@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NativeApplianceClient {
    /**
     * Drawn only for scanners; it must be registered in models() so the model manager loads it for
     * the getModel lookup in render.
     */
    private static final ResourceLocation FRAME =
        ResourceLocation.fromNamespaceAndPath("evmevel", "block/appliance_top_frame");
    /**
     * Per-position record of the last button sequence seen and the visual time its press began;
     * Long.MIN_VALUE marks a record that has not yet seen the tile, and -100 lies well outside the
     * 8-unit press window.
     */
    private static final class ButtonClock {
        long sequence = Long.MIN_VALUE;
        double started = -100.0D;
    }

    private NativeApplianceClient() {}

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(NativeApplianceBindings.ENTITY, Renderer::new);
    }

    @SubscribeEvent
    public static void menus(RegisterMenuScreensEvent event) {
        event.register(NativeApplianceBindings.MENU, NativeApplianceScreen::new);
    }

    @SubscribeEvent
    public static void models(ModelEvent.RegisterAdditional event) {
        // Standalone registration makes FRAME a baked model even though no block state uses it.
        event.register(ModelResourceLocation.standalone(FRAME));
    }

    private static final class Renderer implements BlockEntityRenderer<NativeApplianceEntity> {
        private final com.evmevel.animation.VisualClock clock =
            new com.evmevel.animation.VisualClock();
        /**
         * Outer keys are level objects held weakly, so a level's table can be dropped once nothing
         * else references it; inner maps keep insertion order so pressed() can evict the oldest
         * position.
         */
        private final Map<Object, LinkedHashMap<BlockPos, ButtonClock>> buttons = new WeakHashMap<>();

        Renderer(BlockEntityRendererProvider.Context ignored) {}

        /**
         * The button reads as pressed for 8 clock units after each change of the tile's
         * buttonSequence. On first sight of a tile that is not pressed, started is back-dated by 8
         * so the button comes into view released instead of replaying a press. Example: now = 50
         * and first sight, not pressed, gives started = 42, and 50 - 42 = 8 is not below 8, so the
         * result is false. If it was pressed, started = 50 and it shows on until now reaches 58.
         */
        private boolean pressed(NativeApplianceEntity tile) {
            double now = clock.sample(System.nanoTime(), Minecraft.getInstance().isPaused());
            LinkedHashMap<BlockPos, ButtonClock> entries =
                buttons.computeIfAbsent(tile.getLevel(), level -> new LinkedHashMap<>());
            ButtonClock motion = entries.computeIfAbsent(tile.getBlockPos(), ignored -> new ButtonClock());
            if (motion.sequence != tile.buttonSequence()) {
                boolean first = motion.sequence == Long.MIN_VALUE;
                motion.sequence = tile.buttonSequence();
                motion.started = first && !tile.pressed() ? now - 8.0D : now;
            }
            // At most one position is added per call, so removing the first-inserted entry keeps
            // each level's table at 2048 positions.
            if (entries.size() > 2048) {
                entries.remove(entries.keySet().iterator().next());
            }
            return now - motion.started < 8.0D;
        }

        /**
         * Draws a block state's own baked model at the current pose into the cutout buffer with
         * white tint and no model data.
         */
        private static void model(
            net.minecraft.world.level.block.state.BlockState state, PoseStack p,
            net.minecraft.client.renderer.MultiBufferSource b, int light, int overlay
        ) {
            Minecraft mc = Minecraft.getInstance();
            mc.getBlockRenderer().getModelRenderer().renderModel(
                p.last(),
                b.getBuffer(RenderType.cutout()),
                state,
                mc.getBlockRenderer().getBlockModel(state),
                1.0F,
                1.0F,
                1.0F,
                light,
                overlay,
                ModelData.EMPTY,
                RenderType.cutout()
            );
        }

        @Override
        public void render(
            NativeApplianceEntity t, float partial, PoseStack p,
            net.minecraft.client.renderer.MultiBufferSource b, int light, int overlay
        ) {
            // Returns before pushPose, so nothing needs popping on this path.
            if (t.inert()) {
                return;
            }
            Minecraft mc = Minecraft.getInstance();
            // The front panel takes the light of the block it faces.
            if (t.getLevel() != null) {
                light = LevelRenderer.getLightColor(
                    t.getLevel(), t.getBlockPos().relative(t.getBlockState().getValue(NativeApplianceBlock.FACING))
                );
            }
            // Every inner push is paired with a pop, and the finally block pops this outer pose
            // even if a draw throws, keeping the caller's stack balanced.
            p.pushPose();
            try {
                // Rotate around the block centre to match the facing.
                p.translate(0.5, 0.0, 0.5);
                // 180 minus toYRot gives 0 degrees for NORTH (toYRot 180) and 180 for SOUTH
                // (toYRot 0), so local space always faces north; that is why NORTH is passed to
                // the reader and button below.
                p.mulPose(Axis.YP.rotationDegrees(
                    180.0F - t.getBlockState().getValue(NativeApplianceBlock.FACING).toYRot()
                ));
                p.translate(-0.5, 0.0, -0.5);
                p.pushPose();
                p.translate(0.25, 0.25, -1.015);
                // Reader frame and chip contents on the front face.
                com.evmevel.neoforge.NativeReaderRenderer.Bake bake =
                    com.evmevel.neoforge.NativeDoorRenderer.currentReaderBake();
                // The frame is skipped when no reader bake is available, but the chip contents are
                // still drawn.
                if (bake != null) {
                    net.minecraft.client.renderer.RenderType readerType =
                        net.minecraft.client.renderer.RenderType.entityCutoutNoCull(
                                net.minecraft.client.renderer.texture.TextureAtlas.LOCATION_BLOCKS);
                    var reader = b.getBuffer(readerType);
                    bake.frame(true, Direction.NORTH, 0, p.last(), reader, light, overlay, false);
                    bake.frame(true, Direction.NORTH, 0, p.last(), reader, light, overlay, true);
                }
                var visual = t.chipVisual();
                var motion = t.chipMotion();
                // The sampled age and rejected flag drive the contents animation for this
                // position.
                var sampledReader = com.evmevel.neoforge.NativeReaderVisualClock.sample(
                    t.getLevel(),
                    t.getBlockPos(),
                    0,
                    visual,
                    motion
                );
                com.evmevel.neoforge.NativeReaderRenderer.contents(
                    visual,
                    motion,
                    sampledReader.age(),
                    sampledReader.rejected(),
                    Direction.NORTH,
                    0,
                    p,
                    b,
                    light,
                    overlay
                );
                // Returns to the facing-rotated block space before placing the button.
                p.popPose();
                p.pushPose();
                // Half-size push button above the reader.
                p.translate(0.25, 0.75, -0.02);
                p.scale(0.5F, 0.5F, 0.5F);
                p.translate(-0.5, -0.5, -1.0);
                // pressed(t) runs every frame, which keeps that position's timing record current
                // even when the state does not change.
                model(EvmeVelBootstrap.PUSH_BUTTON.get()
                    .defaultBlockState()
                    .setValue(NativeMountedSwitchBlock.FACING, Direction.NORTH)
                    .setValue(NativeMountedSwitchBlock.ON, pressed(t)), p, b, light, overlay);
                p.popPose();
                // The frame and its item sit on top of the block, so light is resampled from the
                // block above.
                if (t.scanner()) {
                    if (t.getLevel() != null) {
                        light = LevelRenderer.getLightColor(t.getLevel(), t.getBlockPos().above());
                    }
                    // renderModel gets a null state because this model belongs to no block.
                    BakedModel frame = mc.getModelManager().getModel(ModelResourceLocation.standalone(FRAME));
                    mc.getBlockRenderer().getModelRenderer().renderModel(
                        p.last(),
                        b.getBuffer(RenderType.cutout()),
                        null,
                        frame,
                        1.0F,
                        1.0F,
                        1.0F,
                        light,
                        overlay,
                        ModelData.EMPTY,
                        RenderType.cutout()
                    );
                    // A filled map with both an id and saved data is drawn by the map renderer.
                    // Any other item, or a map missing either, is rendered as a FIXED item.
                    ItemStack original = t.frameStack();
                    if (!original.isEmpty()) {
                        p.pushPose();
                        MapId id = original.get(DataComponents.MAP_ID);
                        MapItemSavedData data = original.is(Items.FILLED_MAP) && t.getLevel() != null
                            ? MapItem.getSavedData(original, t.getLevel())
                            : null;
                        if (id != null && data != null) {
                            // The map renderer draws 128 units across, and 0.005859375 is 0.75 /
                            // 128. The map therefore covers 0.75 of a block, from 0.125 to 0.875,
                            // lying flat just above the top face.
                            p.translate(0.125, 1.041, 0.125);
                            p.mulPose(Axis.XP.rotationDegrees(90.0F));
                            p.scale(0.005859375F, 0.005859375F, 0.005859375F);
                            mc.gameRenderer
                                .getMapRenderer()
                                .render(p, b, id, data, true, light);
                        } else {
                            // The item is centred on the top face, tipped flat and shrunk to 0.65,
                            // slightly higher than a map so the two paths stay clear of the frame.
                            p.translate(0.5, 1.047, 0.5);
                            p.mulPose(Axis.XP.rotationDegrees(-90.0F));
                            p.scale(0.65F, 0.65F, 0.65F);
                            mc.getItemRenderer()
                                .renderStatic(
                                    original,
                                    ItemDisplayContext.FIXED,
                                    light,
                                    overlay,
                                    p,
                                    b,
                                    t.getLevel(),
                                    0
                                );
                        }
                        p.popPose();
                    }
                }
            } finally {
                p.popPose();
            }
        }
    }
}
