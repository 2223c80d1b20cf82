/*
 * Client-side setup for resource ports: it registers the port menu screen and, after model baking,
 * swaps each port block model for a wrapper that draws artwork per face. The wrapper pre-bakes
 * each side's original quads retextured to the hull sprite and to the four in/out, on/off sprites.
 * For each face it then picks one set, using the port's visual model data or, if there is none,
 * default placed settings. Disabled faces with a housing choice get quads retextured on demand to
 * a catalog material and kept in a size-bounded cache.
 */
package com.evmevel.neoforge.ports.client;

import com.evmevel.neoforge.ModernFinishCatalog;
import com.evmevel.neoforge.ports.NativePortBindings;
import com.evmevel.neoforge.ports.NativePortBlock;
import com.evmevel.neoforge.ports.NativePortKind;
import com.evmevel.neoforge.ports.NativeResourcePortEntity;
import com.evmevel.ports.ResourcePortSettings;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.Material;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;

@EventBusSubscriber(modid = "evmevel", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NativePortClient {
    @SubscribeEvent public static void screens(RegisterMenuScreensEvent event) {
        if (NativePortBindings.enabled()) event.register(NativePortBindings.MENU, NativePortScreen::new);
    }

    /**
     * Only variants in the evmevel namespace whose path equals a kind's id are wrapped, and
     * inventory variants pass through. computeIfAbsent builds one PortModel per kind, so every
     * matching variant of a kind shares the wrapper made from the first original seen.
     */
    @SubscribeEvent public static void models(ModelEvent.ModifyBakingResult event) {
        if (!NativePortBindings.enabled()) return;
        EnumMap<NativePortKind, BakedModel> models = new EnumMap<>(NativePortKind.class);
        event.getModels().replaceAll((id, original) -> {
            if (id.getVariant().equals("inventory") || !id.id().getNamespace().equals("evmevel")) return original;
            for (var kind : NativePortKind.values()) {
                if (id.id().getPath().equals(kind.id))
                    return models.computeIfAbsent(kind, ignored -> new PortModel(original, kind, event));
            }
            return original;
        });
    }

    /**
     * Remaps the texture coordinates of each of the four vertices from the quad's sprite to the
     * given one, keeping tint, direction, shading and ambient occlusion. Stride is the number of
     * ints per vertex, and u and v sit at ints 4 and 5 of each vertex block. Example: with old U0
     * 0.50 and U1 0.75, u 0.625 gives relative 0.5, and a new sprite with U0 0.10 and U1 0.20 then
     * yields 0.15.
     */
    public static BakedQuad retextureQuad(BakedQuad quad, TextureAtlasSprite sprite) {
        TextureAtlasSprite old = quad.getSprite();
        int[] data = quad.getVertices().clone();
        int stride = data.length / 4;
        for (int vertex = 0; vertex < 4; vertex++) {
            int index = vertex * stride;
            // Preserve each vertex's relative position inside the source sprite.
            float u = (Float.intBitsToFloat(data[index + 4]) - old.getU0()) / (old.getU1() - old.getU0());
            float v = (Float.intBitsToFloat(data[index + 5]) - old.getV0()) / (old.getV1() - old.getV0());
            data[index + 4] = Float.floatToRawIntBits(sprite.getU0() + u * (sprite.getU1() - sprite.getU0()));
            data[index + 5] = Float.floatToRawIntBits(sprite.getV0() + v * (sprite.getV1() - sprite.getV0()));
        }
        return new BakedQuad(data, quad.getTintIndex(), quad.getDirection(), sprite, quad.isShade(), quad.hasAmbientOcclusion());
    }

    private static final class PortModel extends BakedModelWrapper<BakedModel> {
        /**
         * Prebaked quads indexed first by side 3D data value, then by mode: 0 hull, 1 input off, 2
         * input on, 3 output off, 4 output on.
         */
        private final List<BakedQuad>[][] faces;
        /**
         * Housing quads per catalog choice, one list per side, in an access-ordered map;
         * housingBytes is the running size estimate of its entries.
         */
        private final LinkedHashMap<Integer, List<BakedQuad>[]> housings = new LinkedHashMap<>(16, 0.75F, true);
        private long housingBytes;

        PortModel(BakedModel original, NativePortKind kind, ModelEvent.ModifyBakingResult event) {
            super(original);
            faces = new List[6][5];
            for (Direction side : Direction.values()) {
                // Only side-specific quads are taken, and getQuads returns nothing for a null
                // side, so the original's unculled quads are never drawn.
                List<BakedQuad> source = original.getQuads(null, side, RandomSource.create(0L));
                for (int mode = 0; mode < 5; mode++) {
                    // Mode 2 or less means in and an even mode means on, so mode 3 gives
                    // <texture>_out_off.
                    String name = mode == 0 ? "port_hull"
                            : kind.texture + "_" + (mode <= 2 ? "in" : "out") + "_" + (mode % 2 == 0 ? "on" : "off");
                    TextureAtlasSprite sprite = event.getTextureGetter().apply(new Material(InventoryMenu.BLOCK_ATLAS,
                            ResourceLocation.fromNamespaceAndPath("evmevel", "blocks/resource_ports/" + name)));
                    var quads = new ArrayList<BakedQuad>(source.size());
                    for (BakedQuad quad : source) quads.add(NativePortClient.retextureQuad(quad, sprite));
                    faces[side.get3DDataValue()][mode] = List.copyOf(quads);
                }
            }
        }

        @Override
        public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data, RenderType layer) {
            if (side == null) return List.of();
            int face = side.get3DDataValue();
            NativeResourcePortEntity.Visual visual = data.get(NativeResourcePortEntity.VISUAL);
            // Without visual data, including every call through the three-argument getQuads, the
            // placed defaults for the block's facing are used, or north when there is no state.
            ResourcePortSettings settings = visual == null
                    ? ResourcePortSettings.placed(state == null ? Direction.NORTH.get3DDataValue() : state.getValue(NativePortBlock.FACING).get3DDataValue())
                    : visual.settings();
            // A disabled face shows the chosen housing material instead of the hull whenever the
            // choice is 0 or more.
            if (settings.face(face) == ResourcePortSettings.Face.DISABLED && settings.housingChoice >= 0)
                return housing(settings.housingChoice, side);
            int mode = switch (settings.face(face)) {
                case DISABLED -> 0;
                case INPUT -> 1;
                case OUTPUT -> 3;
            };
            // lit holds one bit per face; a set bit moves input or output to its on variant (1 to
            // 2, 3 to 4) unless the port is inert, and disabled faces stay on the hull.
            if (mode != 0 && visual != null && !visual.inert() && (visual.lit() & (1 << face)) != 0) mode++;
            return faces[face][mode];
        }

        /**
         * synchronized guards the shared cache and its byte counter. It retextures the hull quads
         * (mode 0) of all six sides to the catalog sprite and estimates memory as 128 bytes base,
         * 128 plus 4 per vertex int for each quad, and 32 per side. For example, one 32-int quad
         * per side gives 128 + 6 × 288 = 1856.
         */
        private synchronized List<BakedQuad> housing(int choice, Direction side) {
            var cached = housings.get(choice);
            if (cached != null) return cached[side.get3DDataValue()];
            TextureAtlasSprite sprite = Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS)
                    .apply(ResourceLocation.parse(ModernFinishCatalog.option(choice).texture()));
            @SuppressWarnings("unchecked") List<BakedQuad>[] retextured = new List[6];
            long bytes = 128;
            for (Direction face : Direction.values()) {
                var quads = new ArrayList<BakedQuad>();
                for (BakedQuad quad : faces[face.get3DDataValue()][0]) {
                    BakedQuad material = NativePortClient.retextureQuad(quad, sprite);
                    quads.add(material);
                    bytes += 128 + material.getVertices().length * 4L;
                }
                retextured[face.get3DDataValue()] = List.copyOf(quads);
                bytes += 32;
            }
            // When adding would pass 128 entries or 2 MiB, the whole cache is dropped instead of
            // single entries being evicted.
            if (housings.size() >= 128 || housingBytes + bytes > 2 * 1024 * 1024L) {
                // Choices and generated vertex memory are both bounded, so the client cache
                // cannot grow without limit.
                housings.clear();
                housingBytes = 0;
            }
            // An entry larger than the cap by itself is returned but not cached.
            if (bytes <= 2 * 1024 * 1024) {
                housings.put(choice, retextured);
                housingBytes += bytes;
            }
            return retextured[side.get3DDataValue()];
        }
        @Override public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) { return getQuads(state, side, random, ModelData.EMPTY, null); }
    }

    private NativePortClient() {}
}
