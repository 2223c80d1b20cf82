/*
 * Builds a client-side preview mesh from an item's baked model quads and draws it cut off at a
 * height fraction, so the block appears partly built. mesh reads the raw vertex data, applies the
 * item tint, and rescales the model into the unit cube. Meshes are cached by item-and-components
 * hash in an access-ordered map, bounded by an estimated byte budget. render and upperY both
 * obtain meshes through mesh. The cache is dropped when the client level changes, on resource
 * reload, and on logout.
 */
package com.evmevel.neoforge.builders.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.evmevel.neoforge.NativeScreenCatalogRenderer;
import com.evmevel.neoforge.builders.NativeBlockRecipeData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.Direction;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;

@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NativeBlockRecipePreview {
    /**
     * Scratch buffer for clipping. A quad cut by one plane yields at most five points, so six
     * slots are enough.
     */
    private static final Point[] CLIPPED = new Point[6];
    /**
     * With access order true, get moves a bucket to the end, so iteration starts at the least
     * recently used bucket. Buckets are lists because different stacks can share a hash.
     */
    private static final LinkedHashMap<Integer, List<Mesh>> CACHE = new LinkedHashMap<>(32, 0.75f, true);
    /**
     * Sum of the estimated sizes of all cached meshes.
     */
    private static long bytes;
    /**
     * Counts every mesh build, including builds too large to cache.
     */
    private static long builds;
    /**
     * The level the cache belongs to; it is only ever compared by reference.
     */
    private static Object world;
    private static final long BUDGET = 4L * 1024L * 1024L;

    private static Mesh mesh(ItemStack input) {
        final var minecraft = Minecraft.getInstance();
        // A different level reference, including null, drops every cached mesh.
        if (world != minecraft.level) {
            clear();
            world = minecraft.level;
        }
        final var hash = ItemStack.hashItemAndComponents(input);
        final var bucket = CACHE.get(hash);
        if (bucket != null) {
            for (final var item : bucket) {
                // Hash collisions are resolved by comparing item and components in full.
                if (ItemStack.isSameItemSameComponents(item.stack, input)) return item;
            }
        }
        // Ineligible stacks are not cached, so this check runs again on every call for them.
        if (!NativeBlockRecipeData.eligible(input)) return null;
        // Count 1 makes the cached key independent of stack size.
        final var stack = input.copyWithCount(1);
        final var model = minecraft.getItemRenderer().getModel(stack, minecraft.level, null, 0);
        final var faces = new ArrayList<Point[]>();
        float minX = Float.POSITIVE_INFINITY, minY = minX, minZ = minX;
        float maxX = Float.NEGATIVE_INFINITY, maxY = maxX, maxZ = maxX;
        for (final var pass : model.getRenderPasses(stack, false)) {
            // Selector -1 fetches the quads with no cull face (null side); 0..5 then fetch each
            // direction's quads.
            for (int selector = -1; selector < 6; ++selector) {
                // A fixed seed makes randomised model variants come out the same on every build.
                final var random = RandomSource.create(42L);
                final var side = selector < 0 ? null : Direction.from3DDataValue(selector);
                for (final var quad : pass.getQuads(null, side, random)) {
                    final var raw = quad.getVertices();
                    final var stride = raw.length / 4;
                    // Ints 0–5 of each vertex are read (position, colour, uv), and fewer than 8
                    // ints per vertex is rejected.
                    if (stride < 8 || raw.length % 4 != 0) throw new IllegalArgumentException("Recipe preview vertex format");
                    final var face = new Point[4];
                    // A tint of -1 has 255 in every channel, so untinted colours pass through
                    // unchanged. A tinted example: channel 200 with tint 128 gives 200*128/255 =
                    // 100.
                    final var tint = quad.isTinted() ? minecraft.getItemColors().getColor(stack, quad.getTintIndex()) : -1;
                    for (int index = 0; index < 4; ++index) {
                        final var offset = index * stride;
                        final var x = Float.intBitsToFloat(raw[offset]);
                        final var y = Float.intBitsToFloat(raw[offset + 1]);
                        final var z = Float.intBitsToFloat(raw[offset + 2]);
                        if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z)) {
                            throw new IllegalArgumentException("Recipe preview nonfinite vertex");
                        }
                        final int rgba = raw[offset + 3];
                        // Packed vertex colour is ABGR; apply the ARGB tint per channel and repack as ARGB.
                        final var color = (rgba & 0xFF000000) | ((rgba & 0xFF) * ((tint >> 16) & 0xFF) / 255 << 16)
                                | (((rgba >> 8) & 0xFF) * ((tint >> 8) & 0xFF) / 255 << 8)
                                | (((rgba >> 16) & 0xFF) * (tint & 0xFF) / 255);
                        final var normal = quad.getDirection();
                        face[index] = new Point(x, y, z, Float.intBitsToFloat(raw[offset + 4]),
                                Float.intBitsToFloat(raw[offset + 5]), color, normal.getStepX(), normal.getStepY(), normal.getStepZ());
                        minX = Math.min(minX, x); minY = Math.min(minY, y); minZ = Math.min(minZ, z);
                        maxX = Math.max(maxX, x); maxY = Math.max(maxY, y); maxZ = Math.max(maxZ, z);
                    }
                    faces.add(face);
                    // 1024 + 16381*256 already exceeds BUDGET, so meshes with more than 16380
                    // faces are built but never cached. This cap stops a single build from growing
                    // without limit.
                    if (faces.size() > 32_768) throw new IllegalArgumentException("Recipe preview face bound");
                }
            }
        }
        if (faces.isEmpty()) return null;
        // Scale divides by the largest extent, but never by less than 1, so small models are not
        // enlarged. Example: an x span of 0..2 gives a scale of 0.5, and the centre then moves to
        // 0.5.
        final var scale = 1f / Math.max(1f, Math.max(maxX - minX, Math.max(maxY - minY, maxZ - minZ)));
        final var cx = (maxX + minX) / 2f;
        final var cy = (maxY + minY) / 2f;
        final var cz = (maxZ + minZ) / 2f;
        for (final var face : faces) {
            for (int index = 0; index < 4; ++index) {
                final var point = face[index];
                face[index] = new Point((point.x - cx) * scale + 0.5f, (point.y - cy) * scale + 0.5f,
                        (point.z - cz) * scale + 0.5f, point.u, point.v, point.color, point.nx, point.ny, point.nz);
            }
        }
        // minY and maxY are stored in normalised space and drive the clipping height; the byte
        // figure is the estimate the budget uses.
        final var built = new Mesh(stack, List.copyOf(faces), (minY - cy) * scale + 0.5f,
                (maxY - cy) * scale + 0.5f, 1024L + faces.size() * 256L);
        ++builds;
        // An over-budget mesh is still returned but not cached, so it is rebuilt on every call.
        if (built.bytes <= BUDGET) {
            CACHE.computeIfAbsent(hash, ignored -> new ArrayList<>()).add(built);
            bytes += built.bytes;
            // Evict least recently used buckets until the cache fits the budget again.
            while (bytes > BUDGET) {
                final var iterator = CACHE.values().iterator();
                for (final var retired : iterator.next()) bytes -= retired.bytes;
                iterator.remove();
            }
        }
        return built;
    }

    public static void render(ItemStack stack, PoseStack poses, MultiBufferSource buffers, int light, int overlay, float fraction) {
        // A non-positive or NaN fraction draws nothing.
        if (stack.isEmpty() || !Float.isFinite(fraction) || fraction <= 0f) return;
        final var mesh = mesh(stack);
        if (mesh == null) return;
        final var target = buffers.getBuffer(RenderType.entityTranslucentCull(TextureAtlas.LOCATION_BLOCKS));
        // Example: minY 0, maxY 1, fraction 0.25 gives a cut plane at y 0.25.
        final var top = mesh.minY + (mesh.maxY - mesh.minY) * Math.min(1f, fraction);
        for (final var face : mesh.faces) {
            if (fraction >= 1f) {
                emit(face[0], face[1], face[2], face[3], poses, target, light, overlay);
                continue;
            }
            // Clip the quad against the horizontal plane at the current build height.
            var count = 0;
            // The walk starts from the last vertex so the closing edge 3→0 is tested. A crossing
            // point is added whenever an edge crosses the plane, and each vertex at or below the
            // plane is kept.
            var previous = face[3];
            var previousIn = previous.y <= top;
            for (final var point : face) {
                final var inHeight = point.y <= top;
                if (inHeight != previousIn) {
                    // The vertices differ in side, so their y values differ and the divisor is
                    // never zero.
                    CLIPPED[count++] = previous.mix(point, (top - previous.y) / (point.y - previous.y));
                }
                if (inHeight) CLIPPED[count++] = point;
                previous = point;
                previousIn = inHeight;
            }
            // Fewer than three points means the face lies entirely above the cut.
            if (count < 3) continue;
            if (count == 4) emit(CLIPPED[0], CLIPPED[1], CLIPPED[2], CLIPPED[3], poses, target, light, overlay);
            else for (int index = 1; index + 1 < count; ++index) {
                emit(CLIPPED[0], CLIPPED[index], CLIPPED[index + 1], CLIPPED[index + 1], poses, target, light, overlay);
            }
        }
    }

    private static void emit(Point a, Point b, Point c, Point d, PoseStack poses,
                             VertexConsumer target, int light, int overlay) {
        point(a, poses, target, light, overlay);
        point(b, poses, target, light, overlay);
        point(c, poses, target, light, overlay);
        point(d, poses, target, light, overlay);
    }

    /**
     * Vertex attributes are written in the order the entity vertex format expects.
     */
    private static void point(Point point, PoseStack poses, VertexConsumer target, int light, int overlay) {
        target.addVertex(poses.last().pose(), point.x, point.y, point.z).setColor(point.color)
                .setUv(point.u, point.v).setOverlay(overlay).setLight(light)
                .setNormal(poses.last(), point.nx, point.ny, point.nz);
    }

    public static float upperY(ItemStack stack, float fraction) {
        final var mesh = mesh(stack);
        // Without a mesh this returns 0.5; otherwise the fraction is clamped to 0..1 before
        // interpolating.
        return mesh == null ? 0.5f : mesh.minY + (mesh.maxY - mesh.minY) * Math.clamp(fraction, 0f, 1f);
    }

    public static long builds() { return builds; }
    public static long retainedBytes() { return bytes; }
    /**
     * world is reset to null so the next mesh call records the current level. CLIPPED is nulled so
     * it holds no stale points.
     */
    public static void clear() { CACHE.clear(); bytes = 0L; world = null; Arrays.fill(CLIPPED, null); }

    /**
     * Reloaded resources can change models and textures, so the cached meshes are dropped.
     */
    @SubscribeEvent
    public static void reload(RegisterClientReloadListenersEvent event) {
        event.registerReloadListener((ResourceManagerReloadListener) ignored -> {
            clear();
            NativeScreenCatalogRenderer.clearAll();
        });
    }

    private NativeBlockRecipePreview() {}

    private record Point(float x, float y, float z, float u, float v, int color,
                         float nx, float ny, float nz) {
        /**
         * Interpolates position and uv, and keeps this point's colour and normal.
         */
        Point mix(Point other, float fraction) {
            return new Point(x + (other.x - x) * fraction, y + (other.y - y) * fraction,
                    z + (other.z - z) * fraction, u + (other.u - u) * fraction,
                    v + (other.v - v) * fraction, color, nx, ny, nz);
        }
    }
    private record Mesh(ItemStack stack, List<Point[]> faces, float minY, float maxY, long bytes) {}

    /**
     * No bus is given here, unlike the outer class, so this subscriber uses the default event bus
     * for the logout event.
     */
    @EventBusSubscriber(modid = "evmevel", value = Dist.CLIENT)
    public static final class Lifecycle {
        @SubscribeEvent
        public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
            NativeBlockRecipePreview.clear();
            NativeScreenCatalogRenderer.clearAll();
        }
    }
}
