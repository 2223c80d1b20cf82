/*
 * Draws animated trapdoors on the client from meshes cached per owner position. Model baking
 * registers a Bake per bakery through prepare, and the matching BakingCompleted event makes it
 * active if it is newer than the current one. render takes the active Bake and the clock's pose,
 * and emitAt looks up or rebuilds the owner's Draw, writes each piece's moving corners into
 * per-thread scratch and lets the mesh emit them. Each Bake holds its Draws in a
 * least-recently-used map kept under a byte budget.
 */
package com.evmevel.neoforge;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.evmevel.neoforge.trapdoor.NativeTrapdoorVisual;
import com.evmevel.persistence.TrapdoorData;
import com.evmevel.render.TrapdoorArtworkCoordinates;
import com.evmevel.render.TrapdoorFrameLayout;
import com.evmevel.render.TrapdoorLeafPose;
import com.evmevel.render.TrapdoorSurfaceLayout;
import com.evmevel.segmented.SegmentedPanelMesh;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.Material;
import net.minecraft.core.BlockPos;
import net.minecraft.server.packs.resources.ResourceManager;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;

@EventBusSubscriber(modid = "evmevel", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class NativeTrapdoorRenderer {
    private NativeTrapdoorRenderer() {}

    /**
     * Per-thread corner buffers of eight three-coordinate points, reused by every piece drawn on
     * that thread.
     */
    private static final ThreadLocal<Scratch> SCRATCH = ThreadLocal.withInitial(Scratch::new);
    private static final class Scratch {
        final double[][] moving = new double[8][3];
        final double[][] frame = new double[8][3];
    }

    /** Owner-scoped mesh; artwork coordinates come from the closed pose and the owner position. */
    private static final class Draw {
        final Draw[] pieces;
        final int texture, layout, joins;
        final boolean rawTile, framed, tall;
        final TrapdoorLeafPose pose;
        final NativeTrapdoorVisual.ArtworkBounds artwork;
        final NativeTrapdoorMesh mesh;

        Draw(NativeTrapdoorVisual visual, BlockPos owner, Materials materials) {
            TrapdoorData cfg = visual.settings().choices();
            texture = cfg.texture;
            layout = cfg.layout();
            rawTile = cfg.tileTexture;
            joins = visual.frameJoins();
            pose = visual.pose();
            artwork = visual.artwork();
            // Tall holds only for diagonal poses whose position is not 2; it puts the V origin on
            // the owner's Y and the target row at 2.
            tall = pose.diagonal && pose.position != 2;
            // A split pose becomes two child Draws, one per piece, each with its own mesh; the
            // parent has no mesh of its own.
            if (pose.splitCenter) {
                pieces = new Draw[2];
                for (int i = 0; i < 2; i++) {
                    pieces[i] = new Draw(new NativeTrapdoorVisual(visual.settings(), pose.piece(i), visual.artwork(),
                            visual.frameJoins(), visual.open()), owner, materials);
                }
                mesh = null;
                framed = false;
                return;
            }
            pieces = null;
            // Picks the world axis for artwork width. Diagonal poses use X on even turns and flat
            // poses on odd turns, so a flat pose with one turn takes U from the owner's X and,
            // since it is not tall, takes V from Z.
            boolean widthX = pose.diagonal ? (pose.turns & 1) == 0 : (pose.turns & 1) != 0;
            int originU = widthX ? owner.getX() : owner.getZ();
            int originV = tall ? owner.getY() : widthX ? owner.getZ() : owner.getX();
            NativeTrapdoorMaterials.Surface s = materials.surface(texture);
            double[][] closed = new double[8][3], uv = new double[8][3];
            // Artwork coordinates come from the closed pose at time 0, so the cached mesh does not
            // depend on how far the door is open.
            pose.write(0, true, closed);
            boolean repeat = TrapdoorArtworkCoordinates.write(
                    closed, uv, widthX, tall, pose.diagonal, pose.position, originU, originV,
                    artwork.minU(), artwork.minV(), artwork.maxU(), artwork.maxV(), layout,
                    rawTile, s.doorArtwork(), s.aspect());
            int targetV = tall ? 2 : 0;
            // A framed mesh gets the metal texture as its edge texture, so emitPiece adds no
            // separate rigid edges for it.
            framed = s.borders() != null;
            mesh = framed
                    ? NativeTrapdoorMesh.frame(
                            TrapdoorFrameLayout.build(uv, targetV, repeat,
                                    pose.diagonal ? .125 : .1875, joins,
                                    s.borders().fractions(), s.frameAspect()), s.upper(), materials.metal())
                    : NativeTrapdoorMesh.surface(
                            TrapdoorSurfaceLayout.build(uv, targetV, targetV + 2, repeat,
                                    repeat && s.doorArtwork() && layout != 2,
                                    s.customDoor()), s.upper(), s.lower());
        }

        /**
         * The owner is not compared because Draws are stored by owner. The open flag is not
         * compared either, because the mesh is built from the closed pose.
         */
        boolean matches(NativeTrapdoorVisual visual) {
            TrapdoorData cfg = visual.settings().choices();
            return texture == cfg.texture && layout == cfg.layout()
                    && rawTile == cfg.tileTexture && joins == visual.frameJoins()
                    && pose.equals(visual.pose()) && artwork.equals(visual.artwork());
        }

        long retainedBytes() {
            // Each Draw adds a flat 1024, so a split Draw counts 1024 plus two pieces of 1024 plus
            // mesh each.
            return 1024L + (pieces == null ? mesh.retainedBytes() : pieces[0].retainedBytes() + pieces[1].retainedBytes());
        }
    }

    public interface Materials {
        NativeTrapdoorMaterials.Surface surface(int texture);
        SegmentedPanelMesh.Texture metal();
    }

    public static final class Bake {
        private final Materials materials;
        /**
         * Access order makes iteration start at the least recently used owner, the end that
         * eviction removes from.
         */
        private final LinkedHashMap<BlockPos, Draw> draws = new LinkedHashMap<>(32, .75f, true);
        private long bytes;
        private long builds;

        Bake(NativeFlatWallModel.Bake wall, Function<Material, TextureAtlasSprite> sprites,
                ResourceManager resources) {
            this(new NativeTrapdoorMaterials(wall, sprites, resources));
        }
        Bake(Materials materials) {
            this.materials = Objects.requireNonNull(materials);
        }

        private Draw draw(NativeTrapdoorVisual visual, BlockPos owner) {
            Draw draw = draws.get(owner);
            if (draw != null && draw.matches(visual)) return draw;
            Draw next = new Draw(visual, owner, materials);
            builds++;
            // The stale Draw's bytes are released before the budget check, so a replacement is not
            // counted twice.
            if (draw != null) {
                draws.remove(owner);
                bytes -= draw.retainedBytes();
            }
            // A Draw larger than the whole budget is returned but never cached, so it is rebuilt
            // on every call.
            if (next.retainedBytes() <= BUDGET) {
                draws.put(owner.immutable(), next);
                bytes += next.retainedBytes();
                // Evicts from the oldest end until the total fits. The new entry is last and fits
                // on its own, so it is never evicted.
                while (bytes > BUDGET) {
                    Iterator<Draw> it = draws.values().iterator();
                    bytes -= it.next().retainedBytes();
                    it.remove();
                }
            }
            return next;
        }
        public long retainedBytes() { return bytes; }
        public long meshBuilds() { return builds; }
    }
    /**
     * 16 << 20 is 16,777,216 bytes of estimated retainedBytes.
     */
    private static final int BUDGET = 16 << 20;

    private record Prepared(long generation, Bake bake) { }
    private static final AtomicLong GENERATION = new AtomicLong();
    /**
     * Weak keys compare bakeries by identity and let an abandoned bakery be collected; an entry
     * dropped by the size bound never becomes active.
     */
    private static final Cache<Object, Prepared> PENDING = CacheBuilder.newBuilder().weakKeys().maximumSize(2).build();
    private static volatile Prepared active;
    static void prepare(Object bakery, Function<Material, TextureAtlasSprite> sprites,
            NativeFlatWallModel.Bake wall, ResourceManager resources) {
        PENDING.put(bakery, new Prepared(GENERATION.incrementAndGet(), new Bake(wall, sprites, resources)));
    }
    /**
     * Only a newer generation replaces the active Bake, so a bake that finishes after a later one
     * cannot win; synchronized keeps the compare and the assignment together.
     */
    @SubscribeEvent public static synchronized void completed(ModelEvent.BakingCompleted event) {
        Prepared prepared = PENDING.getIfPresent(event.getModelBakery());
        PENDING.invalidate(event.getModelBakery());
        if (prepared != null && (active == null || prepared.generation > active.generation)) active = prepared;
    }

    public static void render(NativeTrapdoorVisual visual, Object world, BlockPos owner, PoseStack matrices,
            MultiBufferSource buffers, int light, int overlay) {
        Prepared prepared = active;
        // Nothing is drawn until a bake has completed.
        if (prepared == null) return;
        renderAt(prepared.bake, visual, owner, NativeTrapdoorVisualClock.pose(
                world, owner, visual.open()), matrices, buffers, light, overlay);
    }

    public static void renderAt(Bake bake, NativeTrapdoorVisual visual, BlockPos owner,
            double doorPose, PoseStack matrices, MultiBufferSource buffers, int light, int overlay) {
        emitAt(bake, visual, owner, doorPose, matrices.last(),
                buffers.getBuffer(NativePanelPlaybackRenderer.frameRenderType()), light, overlay);
    }

    /** Emits one Trapdoor into the given consumer. */
    public static void emitAt(Bake bake, NativeTrapdoorVisual visual, BlockPos owner, double doorPose,
            PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay) {
        Draw draw = bake.draw(visual, owner);
        if (draw.pieces != null) {
            for (Draw piece : draw.pieces) emitPiece(bake, piece, doorPose, pose, consumer, light, overlay);
        } else emitPiece(bake, draw, doorPose, pose, consumer, light, overlay);
    }

    private static void emitPiece(Bake bake, Draw draw, double doorPose, PoseStack.Pose pose,
            VertexConsumer consumer, int light, int overlay) {
        Scratch scratch = SCRATCH.get();
        // Writes the corners for the current opening into scratch, which the mesh reads at once.
        draw.pose.write(doorPose, false, scratch.moving);
        draw.mesh.emit(scratch.moving, scratch.frame, pose, consumer, light, overlay);
        if (!draw.framed) {
            NativeTrapdoorMesh.emitEdges(scratch.moving, draw.pose.diagonal, draw.tall,
                    bake.materials.metal(), pose, consumer, light, overlay);
        }
    }
}
