/*
 * Draws wall bodies, window panes and glass instruments for wall block entities, using whichever
 * bake was most recently published. Bakes are staged per model bakery by prepare, stamped with a
 * rising generation number, and moved into the volatile active slot when that bakery's baking
 * completes, unless a newer generation is already active. shouldRender and renderWall each read
 * active once and work from that snapshot. emit converts baked quads into vertices for a buffer.
 * It remaps UVs into a playback material's current frame and uses render types whose shaders are
 * filled in when the shaders are registered.
 */
package com.evmevel.neoforge;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.evmevel.neoforge.client.NativeMaterialPlayback;
import com.evmevel.neoforge.shape.NativeWallEntity;
import com.evmevel.neoforge.shape.PanelPlayback;
import com.evmevel.neoforge.vehicle.NativeGroundVehicle;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

import org.joml.Vector3f;

/** Renders wall bodies and panes from the currently published bake. */
@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NativePanelPlaybackRenderer implements BlockEntityRenderer<BlockEntity> {
    /**
     * Glass shader, assigned by the registration callback in shaders; it stays null until then,
     * and the shader shards read it through a supplier so the later value is used.
     */
    private static ShaderInstance shader;
    /** Shader used by the frame body layers. */
    private static ShaderInstance frameShader;

    /** Glazing render states drawn with this mod's shaders. */
    private static final class Types extends RenderType {
        private Types() {
            // Extending RenderType gives this nested class access to the protected create method
            // and the shared state shards used below.
            super("evmevel_glazing", DefaultVertexFormat.BLOCK,
                VertexFormat.Mode.QUADS, 1536, false, false, () -> { }, () -> { });
        }

        /**
         * Same as the four-argument form with back-face culling off.
         */
        static RenderType pane(final ResourceLocation texture, final boolean opaque, final boolean frame) {
            return pane(texture, opaque, frame, false);
        }

        static RenderType pane(final ResourceLocation texture, final boolean opaque, final boolean frame,
                final boolean cull) {
            // Each call builds a new RenderType. Opaque layers draw without blending, write color
            // and depth to the main target and are not sorted. Translucent layers blend, write
            // color only, go to the translucent target and are sorted on upload. The frame flag
            // picks frameShader or shader lazily when the layer is applied.
            return create("evmevel_glazing", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS,
                1536, true, !opaque,
                CompositeState.builder()
                    .setShaderState(new RenderStateShard.ShaderStateShard(
                        () -> frame ? frameShader : shader))
                    .setTextureState(new RenderStateShard.TextureStateShard(texture, false, false))
                    .setTransparencyState(opaque ? NO_TRANSPARENCY : TRANSLUCENT_TRANSPARENCY)
                    .setCullState(cull ? CULL : NO_CULL)
                    .setLightmapState(LIGHTMAP)
                    .setWriteMaskState(opaque ? COLOR_DEPTH_WRITE : COLOR_WRITE)
                    .setOutputState(opaque ? MAIN_TARGET : TRANSLUCENT_TARGET)
                    .createCompositeState(false));
        }
    }

    /**
     * Unculled, non-frame glass layer for a given texture.
     */
    static RenderType renderType(final ResourceLocation texture, final boolean opaque) {
        return Types.pane(texture, opaque, false);
    }

    /**
     * Loads the panel_glass and panel_frame shaders in the mod namespace; a loading failure in the
     * ShaderInstance constructor propagates as IOException.
     */
    @SubscribeEvent public static void shaders(final RegisterShadersEvent event) throws IOException {
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("evmevel", "panel_glass"),
                DefaultVertexFormat.BLOCK), value -> shader = value);
        event.registerShader(new ShaderInstance(event.getResourceProvider(),
                ResourceLocation.fromNamespaceAndPath("evmevel", "panel_frame"),
                DefaultVertexFormat.BLOCK), value -> frameShader = value);
    }

    /** A bake tagged with the generation in which it was prepared. */
    private record Prepared(long generation, NativeFlatWallModel.Bake bake) { }

    /**
     * Incremented on every prepare, so a later-staged bake always carries a larger generation than
     * an earlier one.
     */
    private static final AtomicLong GENERATION = new AtomicLong();
    /**
     * Guava weakKeys compares bakeries by identity and drops an entry once its bakery is
     * collected; at most two bakeries are staged at once.
     */
    private static final Cache<Object, Prepared> PENDING =
        CacheBuilder.newBuilder().weakKeys().maximumSize(2).build();
    /**
     * Volatile so render threads can read the published bake without taking the publish lock.
     */
    private static volatile Prepared active;

    /** Currently published bake, absent until the first baking completes. */
    static NativeFlatWallModel.Bake currentBake() {
        // Reads the field once so the null check and the returned bake come from the same
        // snapshot.
        final Prepared value = active;
        return value == null ? null : value.bake;
    }

    /** Stages a bake per bakery; it is published once that bakery finishes baking. */
    static void prepare(final Object bakery, final NativeFlatWallModel.Bake bake) {
        // A second prepare for the same bakery replaces the earlier staged bake with a newer
        // generation.
        PENDING.put(bakery, new Prepared(GENERATION.incrementAndGet(), bake));
    }

    @SubscribeEvent public static void completed(final ModelEvent.BakingCompleted event) {
        publish(event.getModelBakery());
    }

    /**
     * Synchronized so the compare and the write of active happen together. The staged entry is
     * always removed, even when it is not published. Example: with active at generation 3, a
     * bakery staged at generation 2 that finishes late is discarded, while one staged at 4
     * replaces it.
     */
    private static synchronized void publish(final Object bakery) {
        final Prepared prepared = PENDING.getIfPresent(bakery);
        PENDING.invalidate(bakery);
        if (prepared != null && (active == null || prepared.generation > active.generation)) {
            active = prepared;
        }
    }

    /** Registers the programmable renderer when the porthole wall block exists. */
    @SubscribeEvent public static void register(final EntityRenderersEvent.RegisterRenderers event) {
        // The programmable renderer is registered only when that block id is present in the block
        // registry.
        if (BuiltInRegistries.BLOCK.containsKey(ResourceLocation.fromNamespaceAndPath(
                "evmevel", "programmable_porthole_wall"))) {
            event.registerBlockEntityRenderer(
                EvmeVelBootstrap.PROGRAMMABLE_ENTITY.get(), NativeProgrammableRenderer::new);
        }
    }

    /** Opaque, unculled frame body layer. */
    static RenderType frameRenderType() {
        return BodyLayer.VALUE;
    }

    /** Opaque frame body layer, culled or not. */
    static RenderType frameRenderType(final boolean cull) {
        return cull ? BodyLayer.CULLED : BodyLayer.VALUE;
    }

    /**
     * Opaque requests reuse the opaque layers; otherwise cull selects TRANSLUCENT_CULLED or
     * TRANSLUCENT.
     */
    static RenderType frameRenderType(final boolean cull, final boolean opaque) {
        return opaque ? frameRenderType(cull) : cull
            ? BodyLayer.TRANSLUCENT_CULLED : BodyLayer.TRANSLUCENT;
    }

    /** Frame body render types on the block atlas. */
    private static final class BodyLayer {
        /**
         * Holder class, so the four shared frame layers are created when BodyLayer is first used
         * rather than when the outer class loads.
         */
        static final RenderType VALUE = Types.pane(TextureAtlas.LOCATION_BLOCKS, true, true);
        static final RenderType CULLED =
            Types.pane(TextureAtlas.LOCATION_BLOCKS, true, true, true);
        static final RenderType TRANSLUCENT =
            Types.pane(TextureAtlas.LOCATION_BLOCKS, false, true);
        static final RenderType TRANSLUCENT_CULLED =
            Types.pane(TextureAtlas.LOCATION_BLOCKS, false, true, true);
    }

    public AABB getRenderBoundingBox(final BlockEntity t) {
        // Walls supply their own bounds; other block entities are limited to their single block.
        return t instanceof NativeWallEntity w ? w.renderBounds() : new AABB(t.getBlockPos());
    }

    /** Renders only walls with something to draw here, within view distance. */
    @Override public boolean shouldRender(final BlockEntity tile, final Vec3 camera) {
        // Something needs drawing here only if the wall has a diagonal body the chunk does not
        // draw, or is a porthole or glass.
        if (!(tile instanceof NativeWallEntity wall)) return false;
        final var appearance = wall.wallAppearance();
        if (!((appearance.geometry().diagonal() && !appearance.chunkBody())
            || wall.isPorthole() || wall.isGlass())) return false;
        final Prepared ready = active;
        // Nothing is drawn before the first publish, or for glass that NativeDiagonalGlassTerrain
        // already reports as baked into terrain.
        if (ready == null || (wall.isGlass() && NativeDiagonalGlassTerrain.baked(wall)))
            return false;
        final BlockPos pos = tile.getBlockPos();
        // The distance is measured from the block center and compared squared to avoid a square
        // root. Example: a camera 10 blocks away with range 64 gives 100 < 4096, so it renders.
        final double x = camera.x - (pos.getX() + 0.5);
        final double y = camera.y - (pos.getY() + 0.5);
        final double z = camera.z - (pos.getZ() + 0.5);
        final double range = getViewDistance();
        return x * x + y * y + z * z < range * range;
    }

    @Override public void render(final BlockEntity tile, final float partial, final PoseStack poses,
            final MultiBufferSource buffers, final int light, final int overlay) {
        // World rendering passes no vehicle and no local position.
        if (tile instanceof NativeWallEntity wall)
            renderWall(wall, null, null, poses, buffers, light, overlay);
    }

    /** Draws the diagonal body when the chunk does not, then the pane and glass instruments. */
    public static void renderWall(final NativeWallEntity wall,
            final NativeGroundVehicle craft, final BlockPos local, final PoseStack poses,
            final MultiBufferSource buffers, final int light, final int overlay) {
        // One snapshot is used for both body and pane, so both come from the same bake even if a
        // publish happens mid-frame.
        final Prepared current = active;
        if (current == null) return;
        final var appearance = wall.wallAppearance();
        // The terrain-baked skip applies only in the world; walls drawn for a vehicle still draw
        // their glass here.
        if (craft == null && wall.isGlass() && NativeDiagonalGlassTerrain.baked(wall)) return;
        // The body uses the first surface's sprite with no material, so the quads keep their atlas
        // UVs. It draws at tick 0 into the opaque, unculled frame layer.
        if (appearance.geometry().diagonal() && !appearance.chunkBody())
            emit(current.bake.bodyProjection(appearance), current.bake.surfaces.get(0),
                null, PanelPlayback.DEFAULT, 0L, poses.last(),
                buffers.getBuffer(BodyLayer.VALUE), light, overlay);
        // Walls that are neither porthole nor glass are finished once their body is drawn.
        if (!wall.isPorthole() && !wall.isGlass()) return;
        final var pane = current.bake.paneProjection(appearance);
        if (pane == null || pane.quads().isEmpty()) return;
        final PanelPlayback playback = appearance.playback();
        // The pane picks its layer from the playback mode, and the same layer is handed to the
        // instrument renderer so instruments share its buffer.
        final RenderType layer = pane.renderType(playback.mode());
        final VertexConsumer target = buffers.getBuffer(layer);
        emit(pane.quads(), pane.source(), pane.material(), playback,
            NativeMaterialPlayback.tick(), poses.last(), target, light, overlay);
        NativeGlassInstrumentRenderer.render(wall, craft, local,
            poses, buffers, layer);
    }

    private static final class Transform {
        final Vector3f position = new Vector3f();
        final Vector3f normal = new Vector3f();
    }

    /**
     * Per-thread scratch vectors avoid allocating for every vertex and keep concurrent emits from
     * sharing state.
     */
    private static final ThreadLocal<Transform> TRANSFORM =
        ThreadLocal.withInitial(Transform::new);

    /** Writes every other quad into the target, remapping UVs to the material's current frame. */
    static void emit(final List<BakedQuad> quads, final ProgrammableModel.MaterialSnapshot source,
            final NativeMaterialPlayback.Material material, final PanelPlayback playback,
            final long tick, final PoseStack.Pose pose, final VertexConsumer target,
            final int light, final int overlay) {
        // Each quad holds 4 vertices of 8 ints in the block layout: position at 0 to 2, packed
        // color at 3, UV at 4 and 5, and the packed normal at 7. The baked lightmap at 6 is
        // replaced by the light argument.
        final Transform transform = TRANSFORM.get();
        final TextureAtlasSprite sprite = source.sprite();
        final float lowU = sprite.getU0(), lowV = sprite.getV0();
        // Width and height are the part of the sprite the material actually uses. Example: U0
        // 0.25, U1 0.5 and usedU 0.5 give a width of 0.125.
        final float width = (sprite.getU1() - lowU) * source.usedU();
        final float height = (sprite.getV1() - lowV) * source.usedV();
        final int frame = material == null ? 0 : material.frame(
            playback.mode(), playback.speed(), tick);
        final double top = material == null ? 0.0 : material.top(playback.mode(), frame);
        // Without a material the frame is 0 and the V window is 0 to 1, but the remap below is
        // skipped anyway.
        final double span = material == null ? 1.0
            : material.bottom(playback.mode(), frame) - top;
        // The index advances by two, so only quads at indices 0, 2, 4 and so on are written.
        for (int q = 0; q < quads.size(); q += 2) {
            final int[] data = quads.get(q).getVertices();
            for (int v = 0; v < 4; v++) {
                final int at = v * 8, normal = data[at + 7];
                float u = Float.intBitsToFloat(data[at + 4]);
                double mappedV = Float.intBitsToFloat(data[at + 5]);
                if (material != null) {
                    // U becomes a 0 to 1 fraction of the used sprite area, and V is placed inside
                    // the frame's top to bottom window. Example: u 0.3125 with lowU 0.25 and width
                    // 0.125 gives 0.5; a V fraction of 0.5 with top 0.25 and bottom 0.5 gives
                    // 0.375.
                    u = (u - lowU) / width;
                    mappedV = top + span * ((mappedV - lowV) / height);
                }
                pose.pose().transformPosition(Float.intBitsToFloat(data[at]),
                    Float.intBitsToFloat(data[at + 1]), Float.intBitsToFloat(data[at + 2]),
                    transform.position);
                // Normal components are signed bytes; the casts sign-extend them and dividing by
                // 127 gives -1 to 1. For example, 0x7F becomes 1.0 and 0x81 becomes -1.0.
                pose.transformNormal((byte) normal / 127.0F,
                    (byte) (normal >>> 8) / 127.0F, (byte) (normal >>> 16) / 127.0F,
                    transform.normal);
                final float x = transform.position.x, y = transform.position.y, z = transform.position.z;
                final float nx = transform.normal.x, ny = transform.normal.y, nz = transform.normal.z;
                // Light and overlay come from the caller, not from the quad's own data.
                target.addVertex(x, y, z).setColor(data[at + 3]).setUv(u, (float) mappedV)
                    .setOverlay(overlay).setLight(light).setNormal(nx, ny, nz);
            }
        }
    }
}
