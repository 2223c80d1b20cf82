/*
 * Turns an item's baked model into a triangle mesh for a builder part, caches it, and emits only
 * the part of that mesh that belongs to the current progress. geometry resolves a part key through
 * NativeBuilderProducts, builds an Entry from the item's quads and stores it in an access-ordered
 * cache. emit asks the model how many vertices the progress allows, rebuilds the vertex array only
 * when that count changes, and writes flat-coloured vertices. A single byte budget covers both the
 * cached models and their vertex arrays, and the least recently used entries are dropped until new
 * data fits.
 */
package com.evmevel.neoforge.builders.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.evmevel.geometry.BuilderFabricationMesh;
import com.evmevel.neoforge.builders.NativeBuilderProducts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

/// Caches part models and emits only their assembled vertex prefix.
final class NativeBuilderPartFabrication
{
    /**
     * Byte budget of 12 MiB, shared by every cached model's own bytes and the vertex arrays it
     * holds at 4 bytes per int.
     */
    private static final long BUDGET = 6L * 1024 * 1024 * 2;
    private static final int[][] TRIANGLE_VERTICES = {{0, 1, 2}, {0, 2, 3}};
    /**
     * Access order puts the least recently used entry at the head of iteration, which is the one
     * retire drops.
     */
    private static final LinkedHashMap<String, Entry> CACHE = new LinkedHashMap<>(16, 0.75F, true);
    private static final Map<String, ItemStack> PRODUCTS = new HashMap<>();
    /**
     * Running total of the bytes charged against BUDGET; it must rise and fall with every cache
     * put, retire and vertex-array swap.
     */
    private static long retained;

    private NativeBuilderPartFabrication()
    {
    }

    static final class Entry
    {
        final String key;
        final BuilderFabricationMesh.Model model;
        /**
         * Vertex count of the stored array; stays -1 until emit stores one.
         */
        int count = -1;
        int[] vertices;

        Entry(String key, ItemStack stack, boolean press)
        {
            this.key = key;
            var minecraft = Minecraft.getInstance();
            var item = minecraft.getItemRenderer().getModel(stack, minecraft.level, null, 0);
            var input = new ArrayList<BuilderFabricationMesh.Triangle>();
            // Side -1 reads the quads with a null face before the six directional faces. The loop
            // stops at 2048 triangles, and each quad adds two.
            for (var pass : item.getRenderPasses(stack, false))
                for (int side = -1; side < 6 && input.size() < 2048; side++)
                {
                    var face = side < 0 ? null : Direction.from3DDataValue(side);
                    // The fixed seed makes every build of the same stack read the same quads.
                    for (var quad : pass.getQuads(null, face, RandomSource.create(0)))
                    {
                        if (input.size() >= 2048)
                            break;
                        var raw = quad.getVertices();
                        int stride = raw.length / 4;
                        // Skips quad data that is not four vertices of at least eight ints each.
                        if (stride < 8 || raw.length % 4 != 0)
                            continue;
                        // An untinted quad uses -1, whose channels are all 0xFF, so append
                        // multiplies each colour channel by 255/255 and leaves it unchanged.
                        int tint = quad.isTinted() ? minecraft.getItemColors().getColor(stack, quad.getTintIndex()) : -1;
                        append(input, raw, stride, quad.getSprite(), tint);
                    }
                }
            var scale = item.getTransforms().fixed.scale;
            // Smallest absolute axis of the fixed display scale; for example, a scale of (0.5,
            // -0.25, 1) gives 0.25.
            double fixed = Math.min(Math.abs(scale.x()), Math.min(Math.abs(scale.y()), Math.abs(scale.z())));
            var id = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
            this.model = new BuilderFabricationMesh.Model(input, press, id.endsWith("_module"), fixed);
        }
    }

    static ItemStack item(String machine, int index)
    {
        var key = NativeBuilderProducts.parts(machine).get(index);
        // Memoizes the result stack per part key, so partResult runs once per key until clear.
        return PRODUCTS.computeIfAbsent(key, ignored -> NativeBuilderProducts.partResult(machine, index));
    }

    static Entry geometry(String machine, int index)
    {
        var key = NativeBuilderProducts.parts(machine).get(index);
        var entry = CACHE.get(key);
        if (entry != null)
            return entry;
        var stack = item(machine, index);
        if (stack.isEmpty())
            return null;
        entry = new Entry(key, stack, machine.equals("assembly_press"));
        // Eviction runs before the size check, so a model larger than BUDGET empties the cache, is
        // returned uncached, and is rebuilt on the next call.
        evict(entry.model.bytes);
        if (entry.model.bytes <= BUDGET)
        {
            CACHE.put(key, entry);
            retained += entry.model.bytes;
        }
        return entry;
    }

    static void emit(Entry entry, double progress, PoseStack.Pose pose, VertexConsumer target, TextureAtlasSprite colorSprite)
    {
        int count = entry.model.count(progress);
        var data = entry.vertices;
        // A new array is needed only when none is stored or the progress maps to a different
        // vertex count, so steady progress reuses the stored prefix.
        if (data == null || count != entry.count)
        {
            data = entry.model.build(count);
            if (entry.vertices != null)
            {
                // Uncharges the old array before the new one is charged, so retained never counts
                // both.
                retained -= entry.vertices.length * 4L;
                entry.vertices = null;
            }
            long bytes = data.length * 4L;
            // Keeps at least one entry while freeing room for the new array.
            while (CACHE.size() > 1 && retained + bytes > BUDGET)
                retire();
            // The entry may have been retired above or never cached. If so, data is still drawn
            // for this call but is not kept.
            if (CACHE.containsKey(entry.key) && retained + bytes <= BUDGET)
            {
                entry.vertices = data;
                entry.count = count;
                retained += bytes;
            }
        }
        // Every vertex samples the centre of colorSprite, so only the packed vertex colour shows.
        float u = colorSprite.getU(0.5F);
        float v = colorSprite.getV(0.5F);
        for (int at = 0; at < data.length; at += 4)
        {
            int color = data[at + 3];
            // The top byte of the colour holds the face: face / 2 picks the axis and even faces
            // point negative. For example, face 3 gives the normal (0, 1, 0) and face 4 gives (0,
            // 0, -1).
            int face = color >>> 24;
            int sign = (face & 1) == 0 ? -1 : 1;
            target.addVertex(pose.pose(),
                            Float.intBitsToFloat(data[at]),
                            Float.intBitsToFloat(data[at + 1]),
                            Float.intBitsToFloat(data[at + 2]))
                    .setColor(0xFF000000 | color & 0x00FFFFFF)
                    .setUv(u, v)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(15728880)
                    .setNormal(pose, face / 2 == 0 ? sign : 0, face / 2 == 1 ? sign : 0, face / 2 == 2 ? sign : 0);
        }
    }

    /// Splits a quad into two triangles that sample the sprite texel tinted by the quad colour.
    private static void append(List<BuilderFabricationMesh.Triangle> input, int[] raw, int stride, TextureAtlasSprite sprite, int tint)
    {
        int color = raw[3];
        // Multiplies the first vertex's colour channels, low byte first, by the tint's red, green
        // and blue, so a tint of 0xFF8080 halves green and blue.
        int red = (color & 0xFF) * (tint >>> 16 & 0xFF) / 255;
        int green = (color >>> 8 & 0xFF) * (tint >>> 8 & 0xFF) / 255;
        int blue = (color >>> 16 & 0xFF) * (tint & 0xFF) / 255;
        // Two triangles per quad make this the quad's index while input has an even size.
        int surface = input.size() / 2;
        BuilderFabricationMesh.Pixels pixels = (u, v) ->
        {
            int width = sprite.contents().width();
            int height = sprite.contents().height();
            // Maps atlas coordinates into the sprite's own texels, clamped so edge UVs stay inside
            // the image.
            int x = Math.clamp((int) ((u - sprite.getU0()) / (sprite.getU1() - sprite.getU0()) * width), 0, width - 1);
            int y = Math.clamp((int) ((v - sprite.getV0()) / (sprite.getV1() - sprite.getV0()) * height), 0, height - 1);
            int pixel = sprite.getPixelRGBA(0, x, y);
            // Keeps the texel alpha and repacks the scaled channels with red at bit 16.
            return pixel & 0xFF000000
                    | ((pixel & 0xFF) * red / 255) << 16
                    | (((pixel >>> 8) & 0xFF) * green / 255) << 8
                    | (((pixel >>> 16) & 0xFF) * blue / 255);
        };
        // Splits the quad along its 0–2 diagonal.
        for (var indices : TRIANGLE_VERTICES)
        {
            var positions = new double[9];
            var uv = new double[6];
            for (int index = 0; index < 3; index++)
            {
                int base = indices[index] * stride;
                for (int axis = 0; axis < 3; axis++)
                    positions[index * 3 + axis] = Float.intBitsToFloat(raw[base + axis]);
                // UV sits at int offsets 4 and 5 of each vertex, after position and colour.
                uv[index * 2] = Float.intBitsToFloat(raw[base + 4]);
                uv[index * 2 + 1] = Float.intBitsToFloat(raw[base + 5]);
            }
            input.add(new BuilderFabricationMesh.Triangle(positions, uv, surface, pixels));
        }
    }

    private static void evict(long bytes)
    {
        // Drops least recently used entries until the new bytes fit or the cache is empty.
        while (!CACHE.isEmpty() && retained + bytes > BUDGET)
            retire();
    }

    private static void retire()
    {
        var iterator = CACHE.values().iterator();
        var entry = iterator.next();
        // Uncharges both the model and any vertex array the entry still holds.
        retained -= entry.model.bytes + (entry.vertices == null ? 0 : entry.vertices.length * 4L);
        iterator.remove();
    }

    static void clear()
    {
        CACHE.clear();
        PRODUCTS.clear();
        retained = 0;
    }
}
