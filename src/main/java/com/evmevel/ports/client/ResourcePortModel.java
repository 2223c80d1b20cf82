/*
 * Replaces the baked model of each resource port block with one that picks its quads per side from
 * the block's extended state. The pre-stitch handler requests the hull sprite plus an on and an
 * off sprite for input and output of every port kind, so the bake handler can later fetch them
 * from the atlas. The bake handler bakes five unrotated face models per block and keeps their
 * per-side quads in a five-by-six table. It then registers one wrapper per facing variant, and all
 * six share that table and one housing cache. At render time, two bits per side choose hull, input
 * or output, a lit bitmask chooses the on sprite, and a housing choice retextures hull sides.
 */
package com.evmevel.ports.client;

import com.evmevel.client.RetexturedItemModel;
import com.evmevel.ports.ResourcePortBlock;
import com.evmevel.ports.ResourcePorts;
import com.evmevel.tiles.ScreenHousingTextures;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.block.model.ItemCameraTransforms;
import net.minecraft.client.renderer.block.model.ItemOverrideList;
import net.minecraft.client.renderer.block.model.ModelResourceLocation;
import net.minecraft.client.renderer.block.model.ModelRotation;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.client.event.ModelBakeEvent;
import net.minecraftforge.client.event.TextureStitchEvent;
import net.minecraftforge.client.model.IModel;
import net.minecraftforge.client.model.ModelLoaderRegistry;
import net.minecraftforge.common.property.IExtendedBlockState;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.relauncher.Side;

@Mod.EventBusSubscriber(modid = "evmevel", value = Side.CLIENT)
public final class ResourcePortModel implements IBakedModel {
    /**
     * Model registered for this facing before the replacement; it serves states without port data
     * and supplies the particle sprite, camera transforms, overrides and one flag below.
     */
    private final IBakedModel fallback;
    /**
     * Indexed [variant][side index]: variant 0 is the hull, 1 and 2 are input off and on, 3 and 4
     * are output off and on.
     */
    private final List<BakedQuad>[][] faces;
    private final HousingQuads housing;

    private ResourcePortModel(IBakedModel fallback, List<BakedQuad>[][] faces, HousingQuads housing) {
        this.fallback = fallback;
        this.faces = faces;
        this.housing = housing;
    }

    @SubscribeEvent
    public static void stitch(TextureStitchEvent.Pre event) {
        event.getMap().func_174942_a(new ResourceLocation("evmevel", "blocks/resource_ports/port_hull"));
        for (ResourcePortBlock.Kind kind : ResourcePortBlock.Kind.values()) {
            for (String direction : new String[]{"in", "out"}) {
                for (String state : new String[]{"off", "on"}) {
                    event.getMap().func_174942_a(new ResourceLocation(
                            "evmevel", "blocks/resource_ports/" + kind.texture + "_" + direction + "_" + state));
                }
            }
        }
    }

    @SubscribeEvent
    public static void bake(ModelBakeEvent event) {
        for (ResourcePortBlock block : ResourcePorts.BLOCKS) {
            List<BakedQuad>[][] faces = new List[5][6];
            String[] variants = {
                "port_hull",
                block.kind.texture + "_in_off",
                block.kind.texture + "_in_on",
                block.kind.texture + "_out_off",
                block.kind.texture + "_out_on"
            };
            // Every variant is baked without rotation, so all six facing models return the same
            // quads for a given side.
            for (int variant = 0; variant < 5; variant++) {
                try {
                    IModel source = ModelLoaderRegistry.getModel(new ResourceLocation(
                            "evmevel", "block/resource_ports/" + variants[variant]));
                    IBakedModel baked = source.bake(ModelRotation.X0_Y0, DefaultVertexFormats.field_176599_b,
                            texture -> Minecraft.func_71410_x().func_147117_R()
                                    .func_110572_b(texture.toString()));
                    for (EnumFacing side : EnumFacing.values()) {
                        // Only quads reported for a concrete side are kept, which matches the quad
                        // lookup returning nothing for a null side; each list is copied and
                        // wrapped read-only because it is shared.
                        faces[variant][side.func_176745_a()] = Collections.unmodifiableList(
                                new ArrayList<>(baked.func_188616_a(null, side, 0L)));
                    }
                } catch (Exception failure) {
                    // Any load or bake failure stops model baking and names the variant that
                    // failed.
                    throw new IllegalStateException("Cannot bake resource port face " + variants[variant],
                            failure);
                }
            }
            // The hull's quads are the originals that the housing cache retextures.
            HousingQuads housing = new HousingQuads(faces[0]);
            for (EnumFacing side : EnumFacing.values()) {
                ModelResourceLocation location = new ModelResourceLocation(block.getRegistryName(),
                        "facing=" + side.func_176610_l());
                IBakedModel fallback = event.getModelRegistry().func_82594_a(location);
                // The blockstate must declare every one of the six facing variants; a missing one
                // is fatal.
                if (fallback == null) throw new IllegalStateException("Missing resource port blockstate " + location);
                event.getModelRegistry().func_82595_a(location,
                        new ResourcePortModel(fallback, faces, housing));
            }
        }
    }

    @Override public List<BakedQuad> func_188616_a(IBlockState state, EnumFacing side, long rand) {
        if (side == null) return Collections.emptyList();
        // States without extended data, or without packed face bits, render exactly as the
        // fallback model does.
        if (!(state instanceof IExtendedBlockState)) {
            return fallback.func_188616_a(state, side, rand);
        }
        Integer packed = ((IExtendedBlockState) state).getValue(ResourcePortBlock.PORT_FACES);
        Integer lit = ((IExtendedBlockState) state).getValue(ResourcePortBlock.LIT);
        if (packed == null) return fallback.func_188616_a(state, side, rand);
        // Each side owns two bits, starting at twice its index. Example: for the side with index 2
        // and packed 32, (32 >> 4) & 3 gives 2, an output face.
        int mode = (packed >> (side.func_176745_a() * 2)) & 3;
        Integer choice = ((IExtendedBlockState) state).getValue(ResourcePortBlock.HOUSING);
        // Housing applies only to mode 0 sides and only when a choice of 0 or more is present;
        // otherwise those sides keep the plain hull.
        if (mode == 0 && choice != null && choice >= 0) {
            return housing.face(choice, side);
        }
        // Mode 1 maps to input off, mode 2 to output off, and modes 0 and 3 to the hull; for a
        // non-hull face, a set lit bit for this side moves to the on variant next to it, so 3
        // becomes 4.
        int variant = mode == 1 ? 1 : mode == 2 ? 3 : 0;
        if (variant != 0 && lit != null && (lit & (1 << side.func_176745_a())) != 0) variant++;
        return faces[variant][side.func_176745_a()];
    }

    /** Bounded cache of retextured housing faces. */
    private static final class HousingQuads {
        /**
         * Ceiling on the estimated byte size of all cached entries, 2,097,152.
         */
        private static final long LIMIT = 2L * 1024L * 1024L;

        /**
         * Running size estimate for the entries in the cache; only changed inside the synchronized
         * lookup.
         */
        private long bytes;
        private final List<BakedQuad>[] originals;

        /**
         * Access-ordered map keyed by housing choice; when full it is cleared whole rather than
         * trimmed.
         */
        private final LinkedHashMap<Integer, List<BakedQuad>[]> cache =
                new LinkedHashMap<>(16, 0.75f, true);

        HousingQuads(List<BakedQuad>[] originals) { this.originals = originals; }

        /**
         * Synchronized so the map and byte count change together; a hit returns from the stored
         * six-side array, while a miss builds all six sides at once.
         */
        synchronized List<BakedQuad> face(int choice, EnumFacing side) {
            List<BakedQuad>[] found = cache.get(choice);
            if (found != null) return found[side.func_176745_a()];
            TextureAtlasSprite sprite = Minecraft.func_71410_x().func_147117_R()
                    .func_110572_b(ScreenHousingTextures.texture(choice));
            @SuppressWarnings("unchecked")
            List<BakedQuad>[] result = new List[6];
            // Estimate: 128 for the entry, 128 plus 4 per vertex int for each quad, and 32 per
            // side. A quad with 28 ints adds 240.
            long size = 128L;
            for (EnumFacing face : EnumFacing.values()) {
                List<BakedQuad> quads = new ArrayList<>();
                for (BakedQuad quad : originals[face.func_176745_a()]) {
                    BakedQuad changed = RetexturedItemModel.retextureQuad(quad, sprite);
                    quads.add(changed);
                    size += 128L + (long) changed.func_178209_a().length * 4L;
                }
                result[face.func_176745_a()] = Collections.unmodifiableList(quads);
                size += 32L;
            }
            // Reaching 128 entries, or a new entry that would pass the limit, empties the whole
            // cache and resets the count before the new entry goes in.
            if (cache.size() >= 128 || bytes + size > LIMIT) {
                cache.clear();
                bytes = 0L;
            }
            // A result larger than the limit on its own is still returned but never stored, so it
            // is rebuilt on each call.
            if (size <= LIMIT) {
                cache.put(choice, result);
                bytes += size;
            }
            return result[side.func_176745_a()];
        }
    }

    /**
     * The two fixed flags are set here; every other property is taken from the fallback model.
     */
    @Override public boolean func_177555_b() { return true; }
    @Override public boolean func_177556_c() { return fallback.func_177556_c(); }
    @Override public boolean func_188618_c() { return false; }
    @Override public TextureAtlasSprite func_177554_e() { return fallback.func_177554_e(); }
    @Override public ItemCameraTransforms func_177552_f() { return fallback.func_177552_f(); }
    @Override public ItemOverrideList func_188617_f() { return fallback.func_188617_f(); }
}
