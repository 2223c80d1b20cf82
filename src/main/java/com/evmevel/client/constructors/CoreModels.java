/*
 * Builds the constructor cores' appearance from CoreMesh faces in two ways: as baked quads that
 * replace the block and item models, and as per-vertex data written straight into a caller's
 * buffer while a core is being fabricated. Texture stitching registers one flat sprite plus one
 * legacy sprite per core id. Model baking then looks up those sprites, publishes them in a shared
 * map and wraps each existing model so it draws the generated quads. Stitching has to run before
 * baking, and emit draws nothing for an id until a bake has published its sprites.
 */
package com.evmevel.client.constructors;

import com.evmevel.blocks.FrameMachineDesign;
import com.evmevel.geometry.CoreMesh;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.block.model.ItemCameraTransforms;
import net.minecraft.client.renderer.block.model.ItemOverrideList;
import net.minecraft.client.renderer.block.model.ItemTransformVec3f;
import net.minecraft.client.renderer.block.model.ModelResourceLocation;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.client.renderer.vertex.VertexFormatElement;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.client.event.ModelBakeEvent;
import net.minecraftforge.client.event.TextureStitchEvent;
import net.minecraftforge.client.model.pipeline.UnpackedBakedQuad;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.relauncher.Side;

import org.lwjgl.util.vector.Vector3f;

/** Baked block/item models for constructor cores, plus their fabrication-time emission into a buffer. */
@Mod.EventBusSubscriber(modid = "evmevel", value = Side.CLIENT)
public final class CoreModels {
    /**
     * Pair of atlas sprites for one core id: untextured faces sample the flat sprite and textured
     * faces sample the legacy one.
     */
    private static final class Sprites {
        final TextureAtlasSprite flat;
        final TextureAtlasSprite legacy;
        Sprites(TextureAtlasSprite flat, TextureAtlasSprite legacy) {
            this.flat = flat;
            this.legacy = legacy;
        }
    }

    /**
     * Published by bake and read by emit; it starts empty, so emit skips every id until models
     * have been baked.
     */
    private static Map<String, Sprites> sprites = Collections.emptyMap();

    @SubscribeEvent
    public static void stitch(TextureStitchEvent.Pre event) {
        // Sprites are registered during the pre-stitch phase because bake can only look up sprites
        // that the atlas already holds.
        event.getMap().func_174942_a(new ResourceLocation("evmevel:blocks/core_flat"));
        for (String id : CoreMesh.IDS) {
            event.getMap().func_174942_a(new ResourceLocation(CoreMesh.legacyTexture(id)));
        }
    }

    @SubscribeEvent
    public static void bake(ModelBakeEvent event) {
        // The flat sprite is shared by every core id; only the legacy sprite differs per id.
        TextureAtlasSprite white = Minecraft.func_71410_x().func_147117_R().func_110572_b("evmevel:blocks/core_flat");
        // Filled locally and swapped into sprites in one assignment after all ids are done, so
        // emit never reads a half-built map.
        Map<String, Sprites> next = new LinkedHashMap<>();
        for (String id : CoreMesh.IDS) {
            TextureAtlasSprite legacy = Minecraft.func_71410_x().func_147117_R().func_110572_b(CoreMesh.legacyTexture(id));
            next.put(id, new Sprites(white, legacy));
            List<BakedQuad> quads = quads(id, white, legacy);
            // The item model and the four unformed facing states get the same quad list; variants
            // absent from the registry are skipped rather than created.
            for (String variant : Arrays.asList("inventory", "facing=north,formed=false", "facing=south,formed=false", "facing=east,formed=false", "facing=west,formed=false")) {
                ModelResourceLocation key = new ModelResourceLocation("evmevel:" + FrameMachineDesign.get(id).block, variant);
                IBakedModel original = event.getModelRegistry().func_82594_a(key);
                // The wrapper keeps the original model for its particle sprite, item overrides and
                // camera transforms.
                if (original != null) event.getModelRegistry().func_82595_a(key, new Model(original, quads));
            }
        }
        sprites = Collections.unmodifiableMap(next);
    }

    private static List<BakedQuad> quads(String id, TextureAtlasSprite flat, TextureAtlasSprite legacy) {
        List<BakedQuad> result = new ArrayList<BakedQuad>();
        VertexFormat format = DefaultVertexFormats.field_176599_b; // ITEM: POSITION + COLOR + UV0 + NORMAL + PADDING
        CoreMesh.Palette palette = CoreMesh.palette(id);
        for (CoreMesh.Face face : CoreMesh.faces(id)) {
            int rgb = face.rgb(palette);
            TextureAtlasSprite sprite = face.textured ? legacy : flat;
            UnpackedBakedQuad.Builder builder = new UnpackedBakedQuad.Builder(format);
            builder.setTexture(sprite);
            builder.setQuadOrientation(EnumFacing.func_176737_a((float) face.nx, (float) face.ny, (float) face.nz));
            builder.setQuadTint(-1); // no tinting
            // Only textured faces are shaded by face direction; flat faces show their vertex color
            // without that shading.
            builder.setApplyDiffuseLighting(face.textured);
            for (int vertex = 0; vertex < 4; vertex++) {
                // Each vertex fills every element of the format in order, so elements with no case
                // here, such as padding, still get an empty put to keep the builder's element
                // count right.
                for (int element = 0; element < format.func_177345_h(); element++) {
                    VertexFormatElement field = format.func_177348_c(element);
                    switch (field.func_177375_c()) {
                        case POSITION:
                            builder.put(element, (float) face.coordinate(vertex, 0), (float) face.coordinate(vertex, 1), (float) face.coordinate(vertex, 2), 1f);
                            break;
                        case COLOR:
                            // Unpacks 0xRRGGBB into 0..1 channels with full alpha; for example
                            // 0x336699 becomes 0.2, 0.4, 0.6.
                            builder.put(element, ((rgb >> 16) & 255) / 255f, ((rgb >> 8) & 255) / 255f, (rgb & 255) / 255f, 1f);
                            break;
                        case UV:
                            // Face UVs are in 0..1 while the sprite's interpolation takes 0..16
                            // texel units, hence the multiply by 16; a u of 0.5 lands in the
                            // sprite's horizontal middle.
                            builder.put(element, sprite.func_94214_a(face.u(vertex) * 16d), sprite.func_94207_b(face.v(vertex) * 16d), 0f, 1f);
                            break;
                        // Normals are directions, so their fourth component is 0.
                        case NORMAL: builder.put(element, (float) face.nx, (float) face.ny, (float) face.nz, 0f); break;
                        default: builder.put(element);
                    }
                }
            }
            result.add(builder.build());
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Writes one four-vertex quad per face of the progress-dependent mesh, colored with the
     * fabrication palette color instead of the baked one. The chained calls write position, color,
     * texture and lightmap in that order, so the buffer must already be begun in quad mode with a
     * format of that element order.
     */
    public static void emit(BufferBuilder buffer, String id, double progress, int light) {
        Sprites atlas = sprites.get(id);
        if (atlas == null) return;
        CoreMesh.Palette palette = CoreMesh.palette(id);
        for (CoreMesh.Face face : CoreMesh.faces(id, progress)) {
            TextureAtlasSprite sprite = face.textured ? atlas.legacy : atlas.flat;
            int rgb = face.fabricationRGB(palette);
            for (int vertex = 0; vertex < 4; vertex++) {
                // light packs two 16-bit lightmap coordinates: the upper half is passed first and
                // the lower half second, so 0x00F000F0 gives 240 and 240.
                buffer.func_181662_b(face.coordinate(vertex, 0), face.coordinate(vertex, 1), face.coordinate(vertex, 2)).func_181669_b((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, 255)
                    .func_187315_a(sprite.func_94214_a(face.u(vertex) * 16d), sprite.func_94207_b(face.v(vertex) * 16d)).func_187314_a(light >>> 16, light & 0xFFFF).func_181675_d();
            }
        }
    }

    /**
     * Baked model that substitutes the generated quads while delegating the particle sprite and
     * item overrides to the model it replaces.
     */
    private static final class Model implements IBakedModel {
        private final IBakedModel source;
        private final List<BakedQuad> quads;
        private final ItemCameraTransforms transforms;

        Model(IBakedModel source, List<BakedQuad> quads) {
            this.source = source;
            this.quads = quads;
            ItemCameraTransforms base = source.func_177552_f();
            // Keeps the source GUI rotation and translation but forces a uniform 0.54 scale; every
            // other camera transform is copied unchanged.
            ItemTransformVec3f gui = new ItemTransformVec3f(base.field_178354_e.field_178364_b, base.field_178354_e.field_178365_c, new Vector3f(0.54f, 0.54f, 0.54f));
            transforms = new ItemCameraTransforms(base.field_188036_k, base.field_188037_l, base.field_188038_m, base.field_188039_n, base.field_178353_d, gui, base.field_181699_o, base.field_181700_p);
        }

        /**
         * All quads are returned only for the unculled pass with a null side, so none is dropped
         * when a neighbouring block covers a face.
         */
        @Override public List<BakedQuad> func_188616_a(IBlockState state, EnumFacing side, long random) { return side == null ? quads : Collections.<BakedQuad>emptyList(); }
        /**
         * Ambient occlusion is off, the item renders as 3D in the GUI, and no built-in renderer is
         * used.
         */
        @Override public boolean func_177555_b() { return false; }
        @Override public boolean func_177556_c() { return true; }
        @Override public boolean func_188618_c() { return false; }
        @Override public TextureAtlasSprite func_177554_e() { return source.func_177554_e(); }
        @Override public ItemCameraTransforms func_177552_f() { return transforms; }
        @Override public ItemOverrideList func_188617_f() { return source.func_188617_f(); }
    }

    private CoreModels() {}
}
