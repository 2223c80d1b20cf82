/*
 * Replaces the registered baked segmented door models with wrappers whose unsided quad list is the
 * original's unsided quads plus a panel mesh from SegmentedPanelMesh, turned to the model's
 * facing. Side-specific requests pass straight to the original. When the block state carries a
 * non-negative finish, the wrapper returns a variant built for that finish and tiling phase, kept
 * in a per-model access-ordered cache bounded by an estimated byte size. Once the wrappers are
 * installed, SegmentedDoorChunks.reload makes tracked door sections resolve their render chunks
 * again.
 */
package com.evmevel.client.segmented;

import com.evmevel.blocks.ProgrammableHousingState;
import com.evmevel.client.UnifiedTextureSprites;
import com.evmevel.segmented.SegmentedDoorBlock;
import com.evmevel.segmented.SegmentedPanelMesh;
import com.evmevel.tiles.ScreenHousingTextures;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.block.model.ItemCameraTransforms;
import net.minecraft.client.renderer.block.model.ItemOverrideList;
import net.minecraft.client.renderer.block.model.ModelResourceLocation;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.client.renderer.vertex.VertexFormatElement;
import net.minecraft.util.EnumFacing;
import net.minecraftforge.client.event.ModelBakeEvent;
import net.minecraftforge.client.model.pipeline.UnpackedBakedQuad;
import net.minecraftforge.common.property.IExtendedBlockState;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.eventhandler.SubscribeEvent;
import net.minecraftforge.fml.relauncher.Side;

/** Wraps the baked segmented door models so that the panel mesh, with its
 * front and edge textures, is added to the original model's quads. Blocks with
 * a finish get a cached variant textured with that finish and tiling phase. */
@Mod.EventBusSubscriber(modid = "evmevel", value = Side.CLIENT)
public final class SegmentedDoorModels
{
    private SegmentedDoorModels() {}

    /** Replaces every baked facing/top/bottom combination. */
    @SubscribeEvent
    public static void bake(ModelBakeEvent event)
    {
        for (EnumFacing facing : EnumFacing.field_176754_o) for (boolean top : new boolean[] { false, true })
        for (boolean bottom : new boolean[] { false, true })
        {
            // The property order in the variant string is alphabetical (baked, bottom, facing,
            // top), the order in which blockstate variant keys are written. Only the baked=true
            // variants are wrapped.
            String variant = "baked=true,bottom=" + bottom + ",facing="
                    + facing.func_176610_l() + ",top=" + top;
            ModelResourceLocation key = new ModelResourceLocation(
                    "evmevel:segmented_door", variant);
            IBakedModel original = event.getModelRegistry().func_82594_a(key);
            // A combination with no registered model is skipped and the registry entry stays as it
            // was.
            if (original != null)
                event.getModelRegistry().func_82595_a(key, new Model(original,
                        facing, top, bottom));
        }
        // The next client tick records each section's chunk and compile afresh, so a compile
        // recorded before this bake is never the one compared against.
        SegmentedDoorChunks.reload();
    }

    // Cache key for a finish texture and tiling phase.
    private static final class Variant
    {
        final int texture; final long phase;
        Variant(int texture, long phase) { this.texture = texture; this.phase = phase; }
        /**
         * The 64-bit phase is folded into 32 bits by xoring its halves; for example, texture 2
         * with phase 1 hashes to 2 * 31 + 1 = 63.
         */
        @Override public int hashCode() { return texture * 31 + (int) (phase ^ phase >>> 32); }
        @Override public boolean equals(Object other)
        { return other instanceof Variant && texture == ((Variant) other).texture
                && phase == ((Variant) other).phase; }
    }

    // Maps the mesh's texture coordinates into the atlas sprite.
    private static SegmentedPanelMesh.Texture texture(TextureAtlasSprite image)
    {
        return new SegmentedPanelMesh.Texture()
        {
            // Each mesh coordinate is passed unchanged to the sprite, one method per axis, so the
            // mesh works in the sprite's own coordinate range.
            @Override public float u(double coord) { return image.func_94214_a(coord); }
            @Override public float v(double coord) { return image.func_94207_b(coord); }
        };
    }

    private static final class Model implements IBakedModel
    {
        /**
         * The quads list holds the complete unsided list. The bytes field is this model's size
         * estimate, and retained is the sum of the bytes of the cached variants.
         */
        final IBakedModel original; final List<BakedQuad> quads;
        final EnumFacing facing;
        final boolean top, bottom;
        // Access-ordered, so the least recently used variant is evicted first
        // once the estimated size limit is reached.
        final Map<Variant, Model> variants = new LinkedHashMap<>(16, 0.75f, true);
        final int bytes; int retained;

        /**
         * A finish of -1 selects the default segmented panel texture for the front.
         */
        Model(IBakedModel original, EnumFacing facing, boolean top, boolean bottom)
        { this(original, facing, top, bottom, -1, 0L); }
        Model(IBakedModel original, EnumFacing facing, boolean top, boolean bottom, int finish)
        { this(original, facing, top, bottom, finish, 0L); }
        Model(IBakedModel original, EnumFacing facing, boolean top, boolean bottom,
                int finish, long phase)
        {
            this.facing = facing; this.top = top; this.bottom = bottom;
            this.original = original; List<BakedQuad> result = new ArrayList<>(
                    original.func_188616_a(null, null, 0));
            TextureAtlasSprite front = Minecraft.func_71410_x().func_147117_R().func_110572_b(
                    finish < 0 ? "evmevel:blocks/segmented/segmented_panel"
                    : ScreenHousingTextures.fullTexture(finish));
            TextureAtlasSprite edge = Minecraft.func_71410_x().func_147117_R().func_110572_b(
                    "evmevel:blocks/programmable_glass/metal_side");
            // Quarter turns from the south-facing mesh to this model's facing.
            int rotation = ((int) (180 - facing.func_185119_l()) / 90) & 3;
            VertexFormat format = new VertexFormat(DefaultVertexFormats.field_176600_a);
            // Each record holds one vertex as x, y, z, u, v and the three normal parts. The
            // counter lives in a one-element array because the lambda cannot assign a captured
            // local.
            float[][] records = new float[4][8]; int[] count = { 0 };
            SegmentedPanelMesh.Texture image = texture(front);
            SegmentedPanelMesh.Surface body = new SegmentedPanelMesh.Surface(
                    image, image, UnifiedTextureSprites.aspect(front), false);
            // The mesh emits vertices one at a time; every fourth completes a quad.
            SegmentedPanelMesh.nativeCellPhase(top, bottom, phase, body,
                    texture(edge), (x, y, z, u, v, nx, ny, nz) ->
                    {
                        float[] record = records[count[0]++];
                        // Mesh positions are in sixteenths of a block, and z is also shifted by
                        // half a block.
                        record[0] = (float) (x / 16.0);
                        record[1] = (float) (y / 16.0);
                        record[2] = (float) (z / 16.0 + 0.5);
                        record[3] = u; record[4] = v;
                        record[5] = nx; record[6] = ny; record[7] = nz;
                        // The four records are reused for the next quad once the counter resets.
                        if (count[0] != 4) return; count[0] = 0;
                        // The normal is turned about the vertical axis. At rotation 1, a normal of
                        // (0, 0, 1) becomes (1, 0, 0).
                        float rx = rotation == 1 ? nz : rotation == 2 ? -nx
                                : rotation == 3 ? -nz : nx;
                        float rz = rotation == 1 ? -nx : rotation == 2 ? -nz
                                : rotation == 3 ? nx : nz;
                        // Faces along z are the panel front; the rest are edges.
                        TextureAtlasSprite sprite = nz != 0 ? front : edge;
                        UnpackedBakedQuad.Builder builder = new UnpackedBakedQuad.Builder(format);
                        builder.setTexture(sprite); builder.setQuadTint(-1);
                        builder.setApplyDiffuseLighting(false);
                        // The quad orientation is derived from the rotated normal, so it matches
                        // the turned geometry.
                        builder.setQuadOrientation(EnumFacing.func_176737_a(rx, ny, rz));
                        for (float[] vertex : records) for (int index = 0; index < format.func_177345_h(); index++)
                        {
                            // Positions turn about the block centre. At rotation 1, a vertex at x
                            // 0.25, z 0.75 moves to x 0.75, z 0.75.
                            float vx = rotation == 1 ? vertex[2] : rotation == 2 ? 1 - vertex[0]
                                    : rotation == 3 ? 1 - vertex[2] : vertex[0];
                            float vz = rotation == 1 ? 1 - vertex[0] : rotation == 2 ? 1 - vertex[2]
                                    : rotation == 3 ? vertex[0] : vertex[2];
                            VertexFormatElement element = format.func_177348_c(index);
                            switch (element.func_177375_c())
                            {
                                case POSITION: builder.put(index, vx, vertex[1], vz, 1); break;
                                case COLOR: builder.put(index, 1, 1, 1, 1); break;
                                case NORMAL: builder.put(index, rx, ny, rz, 0); break;
                                // Only the first UV set receives the mesh coordinates; any other
                                // UV set is written as zero.
                                case UV: if (element.func_177369_e() == 0)
                                    builder.put(index, vertex[3], vertex[4], 0, 1);
                                else builder.put(index, 0, 0, 0, 1); break;
                                // Elements not handled above are put without data.
                                default: builder.put(index);
                            }
                        }
                        BakedQuad quad = builder.build();
                        // The quad is rebuilt from the unpacked quad's vertex data and face, with
                        // tint -1 and the chosen sprite.
                        result.add(new BakedQuad(quad.func_178209_a(),
                                -1, quad.func_178210_d(), sprite, false, format));
                    });
            quads = Collections.unmodifiableList(result);
            // Rough memory estimate used to bound the variant cache.
            int size = 128;
            // The estimate counts 128 bytes, plus 96 per quad, plus 4 per vertex-data int. Ten
            // quads of 28 ints each give 128 + 10 * 208 = 2208.
            for (BakedQuad quad : quads) size += 96 + quad.func_178209_a().length * 4;
            bytes = size;
        }
        @Override public List<BakedQuad> func_188616_a(IBlockState state, EnumFacing side, long random)
        {
            // Panel quads appear only in the unsided list, so sided requests are answered by the
            // original alone.
            if (side != null) return original.func_188616_a(state, side, random);
            // A finished block uses a variant built with its finish texture and
            // tiling phase.
            if (state instanceof IExtendedBlockState)
            {
                IExtendedBlockState extended = (IExtendedBlockState) state;
                Integer finish = extended.getValue(
                        ProgrammableHousingState.FINISH);
                if (finish != null && finish >= 0)
                {
                    Integer animation = extended.getValue(SegmentedDoorBlock.UV_PHASE);
                    int packed = animation == null ? 0 : animation;
                    // Packed as five bits of column above five bits of row.
                    int cell = packed >>> 5 & 31, pulse = packed & 31;
                    TextureAtlasSprite sprite = Minecraft.func_71410_x().func_147117_R()
                            .func_110572_b(ScreenHousingTextures.fullTexture(finish));
                    // Different packed values that produce the same tile phase share one variant.
                    Variant key = new Variant(finish, SegmentedPanelMesh
                            .tilePhase(cell, pulse, UnifiedTextureSprites.aspect(sprite)));
                    // Lookup, construction and eviction all run under this lock, which keeps
                    // retained equal to the total bytes of the cached variants.
                    synchronized (variants)
                    {
                        Model model = variants.get(key);
                        if (model == null)
                        {
                            model = new Model(original, facing, top, bottom, finish, key.phase);
                            // Evict the least recently used variants to make room.
                            while (!variants.isEmpty() && retained + model.bytes > 65536)
                            {
                                Iterator<Model> it = variants.values().iterator();
                                retained -= it.next().bytes; it.remove();
                            }
                            // A model too large for the cache is used without caching.
                            if (model.bytes <= 65536)
                            { variants.put(key, model); retained += model.bytes; }
                        }
                        // A model that was not cached is still returned, and a later request for
                        // the same key builds it again.
                        return model.quads;
                    }
                }
            }
            // States that are not extended, lack a finish or carry a negative finish get the
            // default-textured quads.
            return quads;
        }
        @Override public boolean func_177555_b() { return false; }
        @Override public boolean func_177556_c() { return true; }
        @Override public boolean func_188618_c() { return false; }
        /**
         * The particle texture, camera transforms and item overrides all come from the original
         * model.
         */
        @Override public TextureAtlasSprite func_177554_e() { return original.func_177554_e(); }
        @Override public ItemCameraTransforms func_177552_f() { return original.func_177552_f(); }
        @Override public ItemOverrideList func_188617_f() { return original.func_188617_f(); }
    }
}
