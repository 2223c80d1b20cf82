/*
 * Wraps the baked models of the programmable pressure plate's power variants and its inventory
 * variant so their quads are retextured to the finish carried in the extended block state. bake
 * runs on ModelBakeEvent and replaces each variant found in the registry with a Model around the
 * original. Model's quad query reads FINISH, falling back to the door_inner index. It remaps each
 * source quad's texture coordinates from its old sprite onto the finish's sprite and caches the
 * result per finish and side. The other members delegate to the source model or return fixed
 * values.
 */
package com.evmevel.client;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.evmevel.blocks.ProgrammableHousingState;
import com.evmevel.tiles.ScreenHousingTextures;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.block.model.ItemCameraTransforms;
import net.minecraft.client.renderer.block.model.ItemOverrideList;
import net.minecraft.client.renderer.block.model.ModelResourceLocation;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.EnumFacing;
import net.minecraftforge.client.event.ModelBakeEvent;
import net.minecraftforge.common.property.IExtendedBlockState;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.relauncher.Side;

@Mod.EventBusSubscriber(modid = "evmevel", value = Side.CLIENT)
public final class PressurePlateModels {
    /**
     * Builds 17 variant names: power=0 through power=15 at indexes 0 to 15, then inventory at
     * index 16.
     */
    private static String[] variants() {
        String[] result = new String[17];
        for (int level = 0; level < 16; level++) {
            result[level] = "power=" + level;
        }
        result[16] = "inventory";
        return result;
    }

    @SubscribeEvent
    public static void bake(ModelBakeEvent event) {
        for (String name : variants()) {
            ModelResourceLocation key = new ModelResourceLocation(
                "evmevel:programmable_pressure_plate", name);
            IBakedModel base = (IBakedModel)
                event.getModelRegistry().func_82594_a(key);
            // Variants absent from the registry are skipped rather than wrapped around null.
            if (base != null) {
                event.getModelRegistry().func_82595_a(key, new Model(base));
            }
        }
    }

    private static final class Model implements IBakedModel {
        private final IBakedModel source;
        /**
         * There is one cache per wrapped variant, so the key only needs finish and side, and the
         * random seed is left out. Entries beyond 512 are evicted by Guava.
         */
        private final Cache<String, List<BakedQuad>> cache = CacheBuilder
            .newBuilder().maximumSize(512).build();

        Model(IBakedModel source) {
            this.source = source;
        }

        @Override
        public List<BakedQuad> func_188616_a(IBlockState state,
            EnumFacing side, long random) {
            // The door_inner index is used when the state is null, not extended, or has no FINISH
            // value, for example when an item queries with a null state.
            int finish = ScreenHousingTextures.screenIndex("door_inner");
            if (state instanceof IExtendedBlockState) {
                Integer selected = (Integer) ((IExtendedBlockState) state)
                    .getValue(ProgrammableHousingState.FINISH);
                if (selected != null) finish = selected.intValue();
            }
            // Finish 3 with side UP gives the key "3:UP", and a null side gives "3:null".
            String key = finish + ":" + side;
            List<BakedQuad> result = cache.getIfPresent(key);
            if (result != null) return result;
            TextureAtlasSprite target = Minecraft.func_71410_x()
                .func_147117_R().func_110572_b(
                    ScreenHousingTextures.texture(finish));
            List<BakedQuad> transformed = new ArrayList<BakedQuad>();
            for (BakedQuad quad :
                source.func_188616_a(state, side, random)) {
                // The vertex data is cloned so that rewriting texture coordinates leaves the
                // source model's quads unchanged.
                int[] vertices = quad.func_178209_a().clone();
                int stride = vertices.length / 4;
                // The texture pair is read and written at index offset and offset+1 within each
                // vertex's stride.
                int offset = quad.getFormat().func_177344_b(0) / 4;
                TextureAtlasSprite old = quad.func_187508_a();
                for (int vertex = 0; vertex < 4; vertex++) {
                    int index = vertex * stride + offset;
                    // Maps the coordinate to its relative place in the old sprite. For example,
                    // with func_94209_e at 0.25 and func_94212_f at 0.5, a U of 0.375 gives 0.5.
                    // Scaled by 16 that becomes 8, which is passed to the target sprite. V is
                    // handled the same way with func_94206_g and func_94210_h.
                    float fromU = (Float.intBitsToFloat(vertices[index])
                        - old.func_94209_e()) /
                        (old.func_94212_f() - old.func_94209_e());
                    float fromV =
                        (Float.intBitsToFloat(vertices[index + 1])
                        - old.func_94206_g()) /
                        (old.func_94210_h() - old.func_94206_g());
                    vertices[index] = Float.floatToRawIntBits(
                        target.func_94214_a(fromU * 16F));
                    vertices[index + 1] = Float.floatToRawIntBits(
                        target.func_94207_b(fromV * 16F));
                }
                // The other quad attributes are copied from the source, but the sprite is set to
                // target, which is what the checks' sprite-name test reads.
                transformed.add(new BakedQuad(vertices, quad.func_178211_c(),
                    quad.func_178210_d(), target,
                    quad.shouldApplyDiffuseLighting(), quad.getFormat()));
            }
            // The list is made unmodifiable because the same cached instance is handed to every
            // later call with this key.
            result = Collections.unmodifiableList(transformed);
            cache.put(key, result);
            return result;
        }

        @Override
        public boolean func_177555_b() {
            return source.func_177555_b();
        }

        @Override
        public boolean func_177556_c() {
            return true;
        }

        @Override
        public boolean func_188618_c() {
            return false;
        }

        @Override
        public TextureAtlasSprite func_177554_e() {
            return source.func_177554_e();
        }

        @Override
        public ItemCameraTransforms func_177552_f() {
            return source.func_177552_f();
        }

        @Override
        public ItemOverrideList func_188617_f() {
            return source.func_188617_f();
        }
    }
}
