/*
 * Draws a telescopic landing gear as three pieces: a fixed housing, a leg that slides down by the
 * tile's interpolated progress (carrying a wheel or ski), and a textured arm from the anchor down
 * to the leg. When the gear sits in a VehicleWorld that has a craft and the gear is wheeled, the
 * wheel model is split into a tyre part (sprite names ending /rubber or /hub) and the rest. The
 * rest only steers, while the tyre steers and also rolls with the distance travelled. Split parts
 * and packed vertex arrays live in identity-keyed static caches that clearWheelModels empties
 * together. draw replays those arrays when the model is stable and the item format is 28 bytes,
 * and otherwise hands the model to the block model renderer.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockNonWheeledLandingGear;
import com.evmevel.blocks.BlockTelescopicLandingGear;
import com.evmevel.tiles.TileEntityLandingGear;
import com.evmevel.vehicle.EntityGroundVehicle;
import com.evmevel.vehicle.VehicleWorld;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.OpenGlHelper;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.block.model.ItemCameraTransforms;
import net.minecraft.client.renderer.block.model.ItemOverrideList;
import net.minecraft.client.renderer.block.model.ModelResourceLocation;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.tileentity.TileEntitySpecialRenderer;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.Vec3i;

/** Renders the leg and spins wheels only for real mounted vehicle gear. */
public final class TELandingGear extends TileEntitySpecialRenderer<TileEntityLandingGear> {
    /**
     * Indexed by gear size clamped to 3, this is the axle height in the leg model, used as the
     * pivot for steering and rolling; size 4 and above gives -0.125.
     */
    private static final double[] WHEEL_CENTERS = {0.25D, 0.375D, 0.4375D, -0.125D};
    /**
     * Wheel radius per clamped size, indexed like WHEEL_CENTERS and passed to
     * VehicleWheelMotion.roll with the distance travelled.
     */
    private static final double[] WHEEL_RADII = {0.25D, 0.375D, 0.4375D, 0.875D};
    /**
     * Maps a loaded wheel model to its two split parts, with index 0 for the rest and 1 for the
     * tyre. Reusing the same WheelPart objects every frame keeps their identity fixed, which is
     * what lets modelVertices find their cached arrays.
     */
    private static final Map<IBakedModel, IBakedModel[]> wheelModels = new IdentityHashMap<>();
    /**
     * Packed vertex ints per model, compared by identity and filled lazily by draw.
     */
    private static final Map<IBakedModel, int[]> modelVertices = new IdentityHashMap<>();
    private static final EnumFacing[] SIDES = EnumFacing.values();
    /**
     * When false, draw skips the vertex cache and always uses the block model renderer.
     */
    static boolean cacheModels = true;
    /**
     * Rises by one each time draw builds a new vertex array, so a count that keeps climbing shows
     * the cache is missing.
     */
    static int modelBuilds;

    /** Clears all cached wheel parts and prepared vertex data. */
    static void clearWheelModels() {
        // Both maps are cleared together so no vertex array outlives the split parts it was built
        // from.
        wheelModels.clear();
        modelVertices.clear();
    }

    /**
     * Both parts are created on the first request for a model and reused afterwards; tyre picks
     * which one is returned.
     */
    static IBakedModel wheelPart(IBakedModel model, boolean tyre) {
        IBakedModel[] parts = wheelModels.computeIfAbsent(model,
                m -> new IBakedModel[] {new WheelPart(m, false), new WheelPart(m, true)});
        return parts[tyre ? 1 : 0];
    }

    /** Exposes one wheel part as a stable model. */
    private static final class WheelPart implements IBakedModel {
        /**
         * Kept so draw can judge stability on the source model rather than on the filtered copy.
         */
        final IBakedModel original;
        /**
         * Quads from the original's unsided list after filtering.
         */
        final List<BakedQuad> general;
        final Map<EnumFacing, List<BakedQuad>> faces = new EnumMap<>(EnumFacing.class);

        /**
         * Separates the wheel part from the model.
         */
        WheelPart(IBakedModel original, boolean tyre) {
            // The original is queried once for the unsided list and once per side here, so later
            // lookups never reach it again and later changes to its quads are not seen.
            this.original = original;
            general = filter(original.func_188616_a(null, null, 0), tyre);
            for (EnumFacing side : EnumFacing.values()) {
                faces.put(side, filter(original.func_188616_a(null, side, 0), tyre));
            }
        }

        /**
         * A quad is kept when "its sprite name ends with /rubber or /hub" equals tyre, so the two
         * parts split every quad with no overlap or loss. For example, a quad on a .../hub sprite
         * goes to the tyre part and one on any other sprite goes to the rest.
         */
        private static List<BakedQuad> filter(List<BakedQuad> source, boolean tyre) {
            List<BakedQuad> result = new ArrayList<>();
            for (BakedQuad quad : source) {
                String name = quad.func_187508_a().func_94215_i();
                if ((name.endsWith("/rubber") || name.endsWith("/hub")) == tyre) {
                    result.add(quad);
                }
            }
            return Collections.unmodifiableList(result);
        }

        @Override
        public List<BakedQuad> func_188616_a(@javax.annotation.Nullable IBlockState state, @javax.annotation.Nullable EnumFacing side, long seed) {
            // State and seed are ignored, and every side has an entry because the constructor
            // fills all of EnumFacing.values().
            return side == null ? general : faces.get(side);
        }

        @Override
        public boolean func_177555_b() {
            return original.func_177555_b();
        }

        @Override
        public boolean func_177556_c() {
            return original.func_177556_c();
        }

        @Override
        public boolean func_188618_c() {
            // Unlike the other accessors, this one does not delegate to the original.
            return false;
        }

        @Override
        public TextureAtlasSprite func_177554_e() {
            return original.func_177554_e();
        }

        @Override
        public ItemCameraTransforms func_177552_f() {
            return original.func_177552_f();
        }

        @Override
        public ItemOverrideList func_188617_f() {
            return original.func_188617_f();
        }
    }

    @Override
    public void func_192841_a(TileEntityLandingGear tile, double x, double y, double z, float partialTicks, int destroyStage, float alpha) {
        IBlockState state = tile.func_145831_w().func_180495_p(tile.func_174877_v());
        // Only a telescopic gear block whose LOWER property is not true draws; the block with
        // LOWER true renders nothing here.
        if (!(state.func_177230_c() instanceof BlockTelescopicLandingGear) || Boolean.TRUE.equals(state.func_177229_b(BlockTelescopicLandingGear.LOWER))) {
            return;
        }
        String family = state.func_177230_c().getRegistryName().func_110623_a();
        boolean nonWheeled = state.func_177230_c() instanceof BlockNonWheeledLandingGear;
        // Model identifiers for the housing and the wheel, chosen by the block's registry path and
        // the tile size.
        ModelResourceLocation FIXED = RenderIdentifierCache.gear(family, tile.getSize(), false);
        ModelResourceLocation WHEEL = RenderIdentifierCache.gear(family, tile.getSize(), true);
        float anchor = BlockTelescopicLandingGear.pistonAnchor(tile.getSize());
        float pistonLength = BlockTelescopicLandingGear.pistonLength(tile.getSize());
        // Interpolates extension between ticks; for example, previous 1.0, progress 2.0 and
        // partialTicks 0.25 give t = 1.25 blocks of downward travel.
        float t = tile.previous + (tile.progress - tile.previous) * partialTicks;

        bindBlockTextures();
        GlStateManager.func_179094_E();
        // Size 4 moves the pivot half a block further along x and z, and the facing rotation plus
        // the -0.5 shift below then turn the model about that point.
        GlStateManager.func_179137_b(x + 0.5D + (tile.getSize() == 4 ? 0.5D : 0.0D), y,
                z + 0.5D + (tile.getSize() == 4 ? 0.5D : 0.0D));
        GlStateManager.func_179114_b(180.0F - ((EnumFacing) state.func_177229_b(BlockTelescopicLandingGear.FACING)).func_185119_l(), 0.0F, 1.0F, 0.0F);
        GlStateManager.func_179137_b(-0.5D, 0.0D, -0.5D);
        // The saved values are restored just before the final pop, so renderers that run later see
        // the previous brightness.
        float oldU = OpenGlHelper.lastBrightnessX;
        float oldV = OpenGlHelper.lastBrightnessY;
        int light = tile.func_145831_w().func_175626_b(tile.func_174877_v(), 0);
        // The packed light value is split into its low 16 bits and its high 16 bits; for example,
        // 0x00F000A0 becomes 0xA0 and 0xF0.
        OpenGlHelper.func_77475_a(OpenGlHelper.field_77476_b, light & 0xFFFF, light >>> 16);
        GlStateManager.func_179140_f();
        GlStateManager.func_179129_p();
        draw(FIXED);
        // This nested pair limits the -t offset to the wheel or ski; it is closed before the arm
        // is drawn.
        GlStateManager.func_179094_E();
        GlStateManager.func_179109_b(0.0F, -t, 0.0F);
        EntityGroundVehicle craft = tile.func_145831_w() instanceof VehicleWorld ? ((VehicleWorld) tile.func_145831_w()).craft : null;
        if (craft != null && !nonWheeled) {
            // All sizes above 3 share the last table entry.
            int size = Math.min(3, tile.getSize());
            double center = WHEEL_CENTERS[size];
            double radius = WHEEL_RADII[size];
            // The full wheel model, which wheelPart then splits.
            IBakedModel wheel = Minecraft.func_71410_x().func_175599_af().func_175037_a().func_178083_a().func_174953_a(WHEEL);
            double distance = VehicleWheelMotion.sample(craft, tile.func_174877_v(), partialTicks);
            // Steering turns about the vertical line through (0.5, center, 0.5), and both parts
            // are drawn after it, so both steer.
            GlStateManager.func_179137_b(0.5D, center, 0.5D);
            GlStateManager.func_179114_b(VehicleWheelMotion.steer(craft, tile.func_174877_v()), 0.0F, 1.0F, 0.0F);
            GlStateManager.func_179137_b(-0.5D, -center, -0.5D);
            draw(wheelPart(wheel, false));
            // Roll is added on top of the steering already applied, about x through the same
            // point, so only the tyre part both steers and rolls; alignment relates the craft's
            // facing to the gear's facing.
            GlStateManager.func_179137_b(0.5D, center, 0.5D);
            GlStateManager.func_179114_b(VehicleWheelMotion.roll(distance, radius,
                    VehicleWheelMotion.alignment(craft.structure.facing, (EnumFacing) state.func_177229_b(BlockTelescopicLandingGear.FACING))), 1.0F, 0.0F, 0.0F);
            GlStateManager.func_179137_b(-0.5D, -center, -0.5D);
            draw(wheelPart(wheel, true));
        } else {
            // Without a craft, or for non-wheeled gear, the whole wheel model is drawn without
            // motion.
            draw(WHEEL);
            if (nonWheeled) {
                BlockNonWheeledLandingGear block = (BlockNonWheeledLandingGear) state.func_177230_c();
                if (block.ski) {
                    for (boolean front : new boolean[] {false, true}) {
                        // A ski draws a tip model on each end, front and back, that connectedEnd
                        // reports as not joined.
                        if (!block.connectedEnd(tile.func_145831_w(), tile.func_174877_v(), front)) {
                            draw(RenderIdentifierCache.gearTip(family, tile.getSize(), front));
                        }
                    }
                }
            }
        }
        // Closes the nested pair. The arm below stays in the housing's space and reaches the leg
        // through its bottom value instead.
        GlStateManager.func_179121_F();
        // For example, anchor 1.0, piston length 0.5 and t 1.25 give a bottom of -0.75; the wide
        // arm is used only for wheeled gear of size 3 or more.
        drawArm(anchor, anchor - pistonLength - t, tile.getSize() >= 3 && !nonWheeled);

        GlStateManager.func_179089_o();
        GlStateManager.func_179145_e();
        GlStateManager.func_179131_c(1.0F, 1.0F, 1.0F, 1.0F);
        OpenGlHelper.func_77475_a(OpenGlHelper.field_77476_b, oldU, oldV);
        GlStateManager.func_179121_F();
    }

    /**
     * Builds the four sides in segments of at most one block from the top down, then caps both
     * ends, and submits everything as one batch.
     */
    private void drawArm(double top, double bottom, boolean extraLarge) {
        TextureAtlasSprite sprite = Minecraft.func_71410_x().func_147117_R()
                .func_110572_b("evmevel:blocks/programmable_glass/metal_side");
        BufferBuilder b = Tessellator.func_178181_a().func_178180_c();
        b.func_181668_a(7, BlockSurfaceFormat.get());
        // The cross-section is 0.5 wide for the extra-large arm and 0.25 otherwise, centred in the
        // block.
        double low = extraLarge ? 0.25D : 0.375D;
        double high = extraLarge ? 0.75D : 0.625D;
        // The texture is tiled once per block of arm length.
        for (double upper = top; upper > bottom + 1.0E-8D; upper -= 1.0D) {
            // The last segment is clipped to bottom; the 1.0E-8 margin in the loop stops a
            // float-error sliver from becoming an extra segment. For example, top 1.0 and bottom
            // -0.75 give the segments 1.0 to 0.0 and 0.0 to -0.75.
            double lower = Math.max(bottom, upper - 1.0D);
            // The V span is the segment length in sixteenths, so a 0.75 segment uses 12 texels
            // rather than squeezing the whole texture.
            double v = (upper - lower) * 16.0D;
            armQuad(b, sprite, low, upper, low, high, upper, low, high, lower, low, low, lower, low, 6.0D, 0.0D, 10.0D, v);
            armQuad(b, sprite, high, upper, high, low, upper, high, low, lower, high, high, lower, high, 6.0D, 0.0D, 10.0D, v);
            armQuad(b, sprite, low, upper, high, low, upper, low, low, lower, low, low, lower, high, 6.0D, 0.0D, 10.0D, v);
            armQuad(b, sprite, high, upper, low, high, upper, high, high, lower, high, high, lower, low, 6.0D, 0.0D, 10.0D, v);
        }
        // Both caps use the fixed 6..10 square of the texture on both axes.
        armQuad(b, sprite, low, top, high, high, top, high, high, top, low, low, top, low, 6.0D, 6.0D, 10.0D, 10.0D);
        armQuad(b, sprite, low, bottom, low, high, bottom, low, high, bottom, high, low, bottom, high, 6.0D, 6.0D, 10.0D, 10.0D);
        Tessellator.func_178181_a().func_78381_a();
    }

    /**
     * Gives the first corner (u0,v0), the second (u1,v0), the third (u1,v1) and the fourth
     * (u0,v1), each converted through the sprite, so corners must be passed in order around the
     * face.
     */
    private static void armQuad(BufferBuilder b, TextureAtlasSprite s, double x0, double y0, double z0,
            double x1, double y1, double z1, double x2, double y2, double z2, double x3, double y3, double z3,
            double u0, double v0, double u1, double v1) {
        WorldSurface.rawQuad(b, false,
                x0, y0, z0, s.func_94214_a(u0), s.func_94207_b(v0),
                x1, y1, z1, s.func_94214_a(u1), s.func_94207_b(v0),
                x2, y2, z2, s.func_94214_a(u1), s.func_94207_b(v1),
                x3, y3, z3, s.func_94214_a(u0), s.func_94207_b(v1));
    }

    private void bindBlockTextures() {
        func_147499_a(TextureMap.field_110575_b);
    }

    /**
     * Looks up the baked model for the identifier and draws it through the overload below.
     */
    private void draw(ModelResourceLocation model) {
        Minecraft mc = Minecraft.func_71410_x();
        draw(mc.func_175599_af().func_175037_a().func_178083_a().func_174953_a(model));
    }

    /**
     * A WheelPart is judged by its original, because its quads are a filtered copy of that model's
     * quads.
     */
    private void draw(IBakedModel model) {
        // Stable models are drawn from cached vertex data; others go through the block model renderer.
        boolean stable = model instanceof WheelPart
                ? DoorQuadPlan.stableQuads(((WheelPart) model).original)
                : DoorQuadPlan.stableQuads(model);
        // The cached array is sized at 7 ints per vertex, so any other byte size of the item
        // format must take the uncached path.
        if (!cacheModels || !stable || DefaultVertexFormats.field_176599_b.func_177338_f() != 28) {
            Minecraft.func_71410_x().func_175602_ab().func_175019_b().func_178262_a(model, 1.0F, 1.0F, 1.0F, 1.0F);
            return;
        }
        // The cache is keyed by identity, so a new model object for the same resource misses and
        // is built again.
        int[] data = modelVertices.get(model);
        if (data == null) {
            // Faces are added in EnumFacing order, then the unsided list; the buffer starts at
            // 4096 bytes.
            BufferBuilder prepared = new BufferBuilder(4096);
            prepared.func_181668_a(7, DefaultVertexFormats.field_176599_b);
            for (EnumFacing side : SIDES) {
                prepare(prepared, model.func_188616_a(null, side, 0));
            }
            prepare(prepared, model.func_188616_a(null, null, 0));
            prepared.func_178977_d();
            // The array holds 7 ints per vertex, matching the 28-byte check above; for example, 24
            // vertices give 168 ints.
            data = new int[prepared.func_178989_h() * 7];
            prepared.func_178966_f().asIntBuffer().get(data);
            modelVertices.put(model, data);
            modelBuilds++;
        }
        // A model with no quads leaves an empty array, which is cached like any other and skipped
        // here without starting a draw.
        if (data.length == 0) {
            return;
        }
        BufferBuilder buffer = Tessellator.func_178181_a().func_178180_c();
        buffer.func_181668_a(7, DefaultVertexFormats.field_176599_b);
        // The whole cached array is handed over in one call, so replaying a model does not walk
        // its quads again.
        buffer.func_178981_a(data);
        Tessellator.func_178181_a().func_78381_a();
    }

    /** Stores the quad data and the normal used by the lighting equation. */
    private static void prepare(BufferBuilder buffer, List<BakedQuad> quads) {
        for (BakedQuad quad : quads) {
            buffer.func_178981_a(quad.func_178209_a());
            buffer.func_178990_f(1.0F, 1.0F, 1.0F);
            // The normal is read from the quad's own face value, not computed from its vertex
            // positions.
            Vec3i normal = quad.func_178210_d().func_176730_m();
            buffer.func_178975_e(normal.func_177958_n(), normal.func_177956_o(), normal.func_177952_p());
        }
    }
}
