/*
 * Client-only mod-bus registration of the table's block entity renderer, its menu screen and three
 * standalone part models. The renderer draws the chip frame and chip item, then the bay frame with
 * a sliding module whose motion is kept per level and position. After that it draws either the
 * chosen artwork as a quad over the screen plane or the MAP hook for a selected navigation map.
 * Render bounds are cached per table and recomputed whenever the table returns a different plane
 * object. shouldRender fills that cache and culls against an enlarged near box.
 */
package com.evmevel.neoforge.navigation;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.evmevel.animation.VisualClock;
import com.evmevel.navigation.NavigationLayout;
import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.neoforge.client.NativeMaterialPlayback;
import com.evmevel.rack.EmbeddedRackMotion;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.model.data.ModelData;

@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NativeNavigationTableClient {
    @FunctionalInterface
    public interface MapRenderer {
        void map(
            NativeNavigationTableEntity table,
            PoseStack poses,
            MultiBufferSource buffers,
            int light,
            float partial
        );
    }
    /**
     * Public and non-final so it can be reassigned; the default lambda draws nothing, so a
     * selected navigation map stays blank until then.
     */
    public static MapRenderer MAP = (table, poses, buffers, light, partial) -> { };

    static ResourceLocation part(String name) {
        // For example, part("bay_frame") gives evmevel:block/navigation_table/bay_frame.
        return ResourceLocation.fromNamespaceAndPath("evmevel", "block/navigation_table/" + name);
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(NativeNavigationTableBindings.ENTITY, Renderer::new);
    }

    @SubscribeEvent
    public static void menus(RegisterMenuScreensEvent event) {
        event.register(NativeNavigationTableBindings.MENU, NativeNavigationTableScreen::new);
    }

    @SubscribeEvent
    public static void models(ModelEvent.RegisterAdditional event) {
        // These names must match the model calls in render, because only standalone models
        // registered here get loaded.
        for (String name : new String[]{"bay_frame", "bay_module", "chip_frame"}) {
            event.register(ModelResourceLocation.standalone(part(name)));
        }
    }

    private static final class Renderer
        implements BlockEntityRenderer<NativeNavigationTableEntity> {
        /**
         * One clock per renderer, shared by every table it draws.
         */
        private final VisualClock clock = new VisualClock();

        private record Bounds(NavigationLayout.Screen plane, AABB box, AABB near) { }

        /**
         * Weak keys let cached bounds of unloaded tables be collected.
         */
        private final Map<
            NativeNavigationTableEntity,
            Bounds
        > bounds = new WeakHashMap<>();
        /**
         * Insertion-ordered per level, so render can evict the oldest position once the map passes
         * 2048 entries.
         */
        private final Map<
            Level,
            LinkedHashMap<BlockPos, EmbeddedRackMotion>
        > motion = new WeakHashMap<>();

        /**
         * Captured materials keyed by canonical finish id; this class never removes entries.
         */
        private final Map<
            Integer,
            NativeMaterialPlayback.Material
        > playback = new HashMap<>();

        Renderer(BlockEntityRendererProvider.Context context) { }

        private static void face(PoseStack poses, Direction direction) {
            poses.translate(0.5d, 0.0d, 0.5d);
            // Rotates about the vertical axis through the block centre. NORTH (yRot 180) turns 0
            // degrees and SOUTH (yRot 0) turns 180, so parts modelled facing north turn to face
            // the table's direction.
            poses.mulPose(Axis.YP.rotationDegrees(-direction.toYRot() + 180.0f));
            poses.translate(-0.5d, 0.0d, -0.5d);
        }

        private static void model(
            String name,
            PoseStack poses,
            MultiBufferSource buffers,
            int light,
            int overlay
        ) {
            Minecraft mc = Minecraft.getInstance();
            BakedModel model = mc.getModelManager().getModel(
                ModelResourceLocation.standalone(part(name))
            );
            // Drawn in the cutout layer with a white tint, no block state and empty model data.
            mc.getBlockRenderer().getModelRenderer().renderModel(
                poses.last(), buffers.getBuffer(RenderType.cutout()),
                null, model,
                1.0f, 1.0f, 1.0f, light, overlay, ModelData.EMPTY, RenderType.cutout()
            );
        }

        private void artwork(
            NativeNavigationTableEntity table,
            PoseStack poses,
            MultiBufferSource buffers,
            int overlay
        ) {
            int choice = table.texture();
            // Nothing is drawn without reader ownership, with a negative texture choice or with
            // artwork switched off.
            if (!table.ownsReader() || choice < 0 || !table.artworkOn()) {return;}
            ModernFinishCatalog.Entry entry = ModernFinishCatalog.option(choice);
            RenderType layer;
            float u0;
            float u1;
            float v0;
            float v1;
            // Animated finishes use their own texture over its full width, with a vertical window
            // picked per frame. Mode 2 animates and mode 1 is static, following the table's
            // playback config.
            if (entry.playback() != null) {
                NativeMaterialPlayback.Material material =
                    playback.computeIfAbsent(entry.canonical(), id -> NativeMaterialPlayback.capture(entry));
                var config = table.playback();
                int mode = config.animated() ? 2 : 1;
                int frame = material.frame(mode, config.speed(), NativeMaterialPlayback.tick());
                layer = RenderType.entityCutoutNoCull(material.texture(mode));
                u0 = 0.0f;
                u1 = 1.0f;
                v0 = (float) material.top(mode, frame);
                v1 = (float) material.bottom(mode, frame);
            } else {
                // Static finishes use their sprite's UV bounds inside the block atlas.
                TextureAtlasSprite sprite = Minecraft.getInstance()
                    .getTextureAtlas(InventoryMenu.BLOCK_ATLAS)
                    .apply(ResourceLocation.parse(entry.texture()));
                layer = RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS);
                u0 = sprite.getU0();
                u1 = sprite.getU1();
                v0 = sprite.getV0();
                v1 = sprite.getV1();
            }
            VertexConsumer target = buffers.getBuffer(layer);
            NavigationLayout.Screen screen = table.plane();
            // The corners go top-left, bottom-left, bottom-right, top-right, with v0 at the top
            // edge, which matches the v flip used for clicks in the block.
            point(target, poses, table, screen.topLeft, screen.normal, u0, v0, overlay);
            point(target, poses, table, screen.bottomLeft, screen.normal, u0, v1, overlay);
            point(target, poses, table, screen.bottomRight, screen.normal, u1, v1, overlay);
            point(target, poses, table, screen.topRight, screen.normal, u1, v0, overlay);
        }

        private static void point(
            VertexConsumer target,
            PoseStack poses,
            NativeNavigationTableEntity table,
            NavigationLayout.Vec3 corner,
            NavigationLayout.Vec3 normal,
            float u,
            float v,
            int overlay
        ) {
            // The corners are world coordinates, so the block position is subtracted for the
            // block-local pose. Each corner is pushed 0.000625 along the normal to keep the quad
            // off the surface beneath, and 15728880 is the packed full-bright light value.
            double offset = 0.000625d;
            BlockPos pos = table.getBlockPos();
            target.addVertex(
                    poses.last().pose(),
                    (float) (corner.x - pos.getX() + normal.x * offset),
                    (float) (corner.y - pos.getY() + normal.y * offset),
                    (float) (corner.z - pos.getZ() + normal.z * offset)
                ).setColor(255, 255, 255, 255).setUv(u, v)
                .setOverlay(overlay).setLight(15728880)
                .setNormal(poses.last(), (float) normal.x, (float) normal.y, (float) normal.z);
        }

        @Override
        public void render(
            NativeNavigationTableEntity table,
            float partial,
            PoseStack poses,
            MultiBufferSource buffers,
            int light,
            int overlay
        ) {
            // Unformed tables draw nothing, including their bay and mount.
            if (!table.formed()) {return;}
            Minecraft mc = Minecraft.getInstance();
            if (table.hasMount()) {
                poses.pushPose();
                face(poses, table.getBlockState().getValue(NativeNavigationTableBlock.FACING));
                // FLAT tables lift the mount 0.375 blocks, the same as its click window in the
                // block.
                poses.translate(
                    0.0d,
                    table.kind() == NavigationLayout.Kind.FLAT ? 0.375d : 0.0d,
                    0.0d
                );
                model("chip_frame", poses, buffers, light, overlay);
                if (!table.chipStack().isEmpty()) {
                    // Centred across the face, 0.28125 up, slightly out from the face along
                    // negative z, and scaled to 0.3.
                    poses.translate(0.5d, 0.28125d, -0.035d);
                    poses.scale(0.3f, 0.3f, 0.3f);
                    mc.getItemRenderer().renderStatic(
                        table.chipStack(), ItemDisplayContext.FIXED,
                        light, overlay, poses, buffers, table.getLevel(), 0
                    );
                }
                poses.popPose();
            }
            if (table.hasModuleBay()) {
                poses.pushPose();
                face(poses, table.moduleFacing());
                model("bay_frame", poses, buffers, light, overlay);
                // The sampled time stops advancing while the game is paused.
                double now = clock.sample(System.nanoTime(), mc.isPaused());
                LinkedHashMap<BlockPos, EmbeddedRackMotion> worldMotion = motion.computeIfAbsent(table.getLevel(), k -> new LinkedHashMap<>());
                EmbeddedRackMotion anim =
                    worldMotion.computeIfAbsent(table.visualPosition(), k -> new EmbeddedRackMotion());
                // Above 2048 positions, the first key in insertion order is dropped, which bounds
                // memory per level.
                if (worldMotion.size() > 2048) {var iterator = worldMotion.keySet().iterator(); iterator.next(); iterator.remove();}
                // Reports whether a module is present and its sequence number; the remaining
                // channels are unused and passed as zero.
                anim.observe(
                    table.moduleStack().isEmpty() ? 0 : 1, table.moduleSequence(), 0L, 0L, 0L,
                    0, 0, 0, 0, now
                );
                if (anim.visible(0, now)) {
                    // The module slides outward along negative z by the animated offset.
                    poses.translate(0.0d, 0.0d, -anim.offset(0, now));
                    model("bay_module", poses, buffers, light, overlay);
                }
                poses.popPose();
            }
            // Artwork shows when no navigation is selected or the visual is public; otherwise the
            // map hook draws.
            if (!table.selectedNavigation() || table.publicVisual()) {
                artwork(table, poses, buffers, overlay);
            } else {MAP.map(table, poses, buffers, light, partial);}
        }

        @Override
        public AABB getRenderBoundingBox(NativeNavigationTableEntity table) {
            NavigationLayout.Screen screen = table.plane();
            Bounds cached = bounds.get(table);
            // The cache is checked by identity, so a new plane object, even an equal one,
            // recomputes the box.
            if (cached != null && cached.plane == screen) {return cached.box;}
            // A table without the reader only needs its own block, padded by 0.25.
            if (!table.ownsReader()) {
                AABB block = new AABB(table.getBlockPos()).inflate(0.25);
                bounds.put(table, new Bounds(screen, block, block.inflate(64.0)));
                return block;
            }
            double minX = Math.min(Math.min(screen.bottomLeft.x, screen.bottomRight.x), Math.min(screen.topLeft.x, screen.topRight.x));
            // Height comes from bottomLeft and topRight only, and the box floor is set to the
            // block's own Y below.
            double minY = Math.min(screen.bottomLeft.y, screen.topRight.y);
            double minZ = Math.min(Math.min(screen.bottomLeft.z, screen.bottomRight.z), Math.min(screen.topLeft.z, screen.topRight.z));
            double maxX = Math.max(Math.max(screen.bottomLeft.x, screen.bottomRight.x), Math.max(screen.topLeft.x, screen.topRight.x));
            double maxY = Math.max(screen.bottomLeft.y, screen.topRight.y);
            double maxZ = Math.max(Math.max(screen.bottomLeft.z, screen.bottomRight.z), Math.max(screen.topLeft.z, screen.topRight.z));
            AABB box = new AABB(
                minX, table.getBlockPos().getY(), minZ,
                maxX, maxY, maxZ
            ).inflate(0.25d);
            // The near box adds 64 blocks all round and sets the camera distance used by
            // shouldRender.
            bounds.put(table, new Bounds(screen, box, box.inflate(64.0d)));
            return box;
        }

        @Override
        public boolean shouldRender(
            NativeNavigationTableEntity table,
            Vec3 camera
        ) {
            // Called for its side effect, so the cache lookup below always finds an entry.
            getRenderBoundingBox(table);
            return bounds.get(table).near.contains(camera);
        }

        @Override
        public boolean shouldRenderOffScreen(NativeNavigationTableEntity table) {
            return false;
        }
    }

    private NativeNavigationTableClient() { }
}
