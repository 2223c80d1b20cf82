/*
 * On each model bake, clears a cache of pre-rotated coupler models and replaces every
 * non-inventory coupler block model in the registry with a wrapper that delegates to the original.
 * The cache is filled once per bake event, using the vertex format of the first matched model and
 * released and locked source models placed by a CardinalFrame. At render time the wrapper reads
 * the FRAME_UP property and the block state to pick a cached model, falling back to the original
 * model when none applies. Bake and vertex-byte counters are kept for inspection.
 */
package com.evmevel.coupler.client;

import com.evmevel.coupler.BlockCoupler;
import com.evmevel.coupler.BlockCouplerSlab;
import com.evmevel.geometry.CardinalFrame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Matrix4f;

import net.minecraft.block.BlockSlab;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.block.model.ItemCameraTransforms;
import net.minecraft.client.renderer.block.model.ItemOverrideList;
import net.minecraft.client.renderer.block.model.ModelResourceLocation;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.client.event.ModelBakeEvent;
import net.minecraftforge.client.model.IModel;
import net.minecraftforge.client.model.ModelLoaderRegistry;
import net.minecraftforge.common.model.TRSRTransformation;
import net.minecraftforge.common.property.IExtendedBlockState;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.relauncher.Side;
import net.minecraftforge.fml.relauncher.SideOnly;

@SideOnly(Side.CLIENT)
@Mod.EventBusSubscriber(modid = "evmevel", value = Side.CLIENT)
public final class CouplerFrameModels {
    /**
     * Indexed as [forward facing index][up facing index][locked 0 or 1][part], where part 0 is the
     * bottom slab, 1 the top slab and 2 the full block; same-axis facing pairs and non-upright
     * slab frames stay null.
     */
    private static final IBakedModel[][][][] MODELS = new IBakedModel[6][6][2][3];
    private static long bytes;
    private static int bakes;

    private CouplerFrameModels() {}

    @SubscribeEvent
    public static void bake(ModelBakeEvent event) {
        // Clears entries from any earlier bake event so a rebake never serves models built against
        // a previous atlas.
        for (IBakedModel[][][] forwardModels : MODELS) {
            for (IBakedModel[][] upModels : forwardModels) {
                for (IBakedModel[] lockedModels : upModels) Arrays.fill(lockedModels, null);
            }
        }
        bytes = 0L;
        bakes = 0;
        // Iterates a copy of the keys, since the loop writes replacement models back into the same
        // registry.
        List<ModelResourceLocation> keys = new ArrayList<>(event.getModelRegistry().func_148742_b());
        for (ModelResourceLocation key : keys) {
            // Only block-state variants of the two coupler models in the mod's namespace are
            // wrapped; item ("inventory") variants keep their original model.
            if (!key.func_110624_b().equals("evmevel")
                    || (!key.func_110623_a().equals("square_coupler")
                    && !key.func_110623_a().equals("vehicle_coupler_slab"))
                    || key.func_177518_c().equals("inventory")) continue;
            IBakedModel base = event.getModelRegistry().func_82594_a(key);
            VertexFormat format = format(base);
            // bakes is reset above and raised by every bake call, so the cache is built only for
            // the first matched key, using that model's vertex format.
            if (bakes == 0) build(format);
            event.getModelRegistry().func_82595_a(key, new Framed(base));
        }
    }

    /**
     * Takes the format from the first general quad, or else from the first face that has quads,
     * and throws if the model has none at all.
     */
    private static VertexFormat format(IBakedModel model) {
        List<BakedQuad> quads = model.func_188616_a(null, null, 0L);
        if (quads.isEmpty()) {
            for (EnumFacing side : EnumFacing.values()) {
                quads = model.func_188616_a(null, side, 0L);
                if (!quads.isEmpty()) break;
            }
        }
        if (quads.isEmpty()) throw new IllegalStateException("Coupler authored model is empty");
        return new VertexFormat(quads.get(0).getFormat());
    }

    private static void build(VertexFormat format) {
        try {
            // locked 0 loads the released variants and 1 the locked ones; only the bottom slab is
            // loaded, because the top half is produced by translation.
            for (int locked = 0; locked < 2; locked++) {
                IModel full = ModelLoaderRegistry.getModel(new ResourceLocation("evmevel"
                        + ":block/square_coupler_" + (locked == 0 ? "released" : "locked")));
                IModel slab = ModelLoaderRegistry
                        .getModel(new ResourceLocation("evmevel"
                                + ":block/vehicle_coupler_slab_"
                                + (locked == 0 ? "released" : "locked") + "_bottom"));
                for (EnumFacing forward : EnumFacing.values()) for (EnumFacing up : EnumFacing.values()) {
                    // A forward and up on the same axis cannot form a frame, so those entries are
                    // skipped and stay null.
                    if (forward.func_176740_k() == up.func_176740_k()) continue;
                    CardinalFrame frame = CardinalFrame.of(forward.func_176745_a(), up.func_176745_a());
                    MODELS[forward.func_176745_a()][up.func_176745_a()][locked][2] =
                            bake(full, format, frame, 0.5, 0.5);
                    // Slab entries exist only for a horizontal forward with up pointing straight
                    // up or down.
                    if (forward.func_176740_k().func_176722_c()
                            && up.func_176740_k() == EnumFacing.Axis.Y) {
                        // Half 0 keeps the slab pivot at y .25; half 1 moves it to .75, lifting
                        // the bottom slab into the top half.
                        for (int half = 0; half < 2; half++) MODELS[forward
                                .func_176745_a()][up.func_176745_a()][locked][half] =
                                        bake(slab, format, frame, .25, .25 + half * .5);
                    }
                }
            }
        } catch (Exception failure) {
            throw new IllegalStateException("Could not bake Coupler frames", failure);
        }
    }

    /**
     * The upper 3x3 block holds the frame's components, and each translation entry is the target
     * pivot minus frame.transform of the source pivot (.5, sourceY, .5), so that pivot lands at
     * (.5, targetY, .5); for example, if transform left y unchanged, sourceY .25 and targetY .75
     * give m13 = .5.
     */
    private static IBakedModel bake(IModel source, VertexFormat format, CardinalFrame frame,
            double sourceY, double targetY) {
        Matrix4f matrix = new Matrix4f();
        matrix.setIdentity();
        for (int row = 0; row < 3; row++) for (int col = 0; col < 3; col++)
            matrix.setElement(row, col, frame.component(row, col));
        matrix.m03 = (float) (.5 - frame.transform(0, .5, sourceY, .5));
        matrix.m13 = (float) (targetY - frame.transform(1, .5, sourceY, .5));
        matrix.m23 = (float) (.5 - frame.transform(2, .5, sourceY, .5));
        // Sprites are looked up by name in the block texture atlas.
        IBakedModel model = source.bake(new TRSRTransformation(matrix), format,
                location -> Minecraft.func_71410_x().func_147117_R()
                        .func_110572_b(location.toString()));
        bakes++;
        // side -1 stands for the general (null-face) quads and 0 to 5 for each face; each vertex
        // data element is counted as four bytes.
        for (int side = -1; side < 6; side++) {
            for (BakedQuad quad : model.func_188616_a(null,
                    side < 0 ? null : EnumFacing.func_82600_a(side), 0L)) {
                bytes += (long) quad.func_178209_a().length * Float.BYTES;
            }
        }
        return model;
    }

    /**
     * Number of models baked since the last bake event began.
     */
    public static int bakeCount() {
        return bakes;
    }

    /**
     * Approximate vertex data size of every cached model, reset on each bake event.
     */
    public static long vertexBytes() {
        return bytes;
    }

    /**
     * Registry replacement that keeps the base model's other properties but swaps its quads for a
     * cached framed model when the state carries a frame.
     */
    private static final class Framed implements IBakedModel {
        private final IBakedModel base;

        Framed(IBakedModel base) {
            this.base = base;
        }

        @Override
        public List<BakedQuad> func_188616_a(IBlockState state, EnumFacing side, long seed) {
            // States without extended properties, such as a null state, get the base model's quads
            // unchanged.
            if (!(state instanceof IExtendedBlockState)) return base.func_188616_a(state, side, seed);
            IExtendedBlockState extended = (IExtendedBlockState) state;
            Integer up = extended.getValue(BlockCoupler.FRAME_UP);
            IBlockState clean = extended.getClean();
            // Without FRAME_UP the base model is used, queried with the clean state.
            if (up == null) return base.func_188616_a(clean, side, seed);
            int forward = clean.func_177229_b(BlockCoupler.FACING).func_176745_a();
            int locked = clean.func_177229_b(BlockCoupler.LOCKED) ? 1 : 0;
            // Full couplers use part 2, and slabs use 0 for the bottom half or 1 for the top half.
            int part = clean.func_177230_c() instanceof BlockCouplerSlab ? (clean
                    .func_177229_b(BlockCouplerSlab.HALF) == BlockSlab.EnumBlockHalf.TOP
                            ? 1
                            : 0)
                    : 2;
            // FRAME_UP is used directly as an index, so it must lie in 0 to 5.
            IBakedModel selected = MODELS[forward][up][locked][part];
            // Null entries, such as a same-axis forward and up or a slab not standing upright,
            // fall back to the base model.
            return selected == null ? base.func_188616_a(clean, side, seed)
                    : selected.func_188616_a(clean, side, seed);
        }

        @Override
        public boolean func_177555_b() {
            return base.func_177555_b();
        }

        @Override
        public boolean func_177556_c() {
            return base.func_177556_c();
        }

        @Override
        public boolean func_188618_c() {
            // Always reports false instead of delegating to the base model.
            return false;
        }

        @Override
        public TextureAtlasSprite func_177554_e() {
            return base.func_177554_e();
        }

        @Override
        public ItemCameraTransforms func_177552_f() {
            return base.func_177552_f();
        }

        @Override
        public ItemOverrideList func_188617_f() {
            return base.func_188617_f();
        }
    }
}
