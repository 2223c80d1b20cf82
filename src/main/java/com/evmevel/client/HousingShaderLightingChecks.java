/*
 * Checks that the registered programmable housing model gets the same per-vertex ambient occlusion
 * and lightmap output as the same faces rebuilt by the vanilla FaceBakery, under a block vertex
 * format wider than 32 bytes. run builds each housing state and renders every quad and its
 * reference through the real BlockModelRenderer, in a small fake world built by access around POS.
 * It then compares the position-sorted vertex records that physicalLight extracts. Floor and
 * ceiling quads are also replayed with their vertex order rotated, to prove the comparison can
 * catch misplaced corner light. The smooth-lighting setting and Forge render layer are changed for
 * the run and restored in finally.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockAnimatedScreenSelector;
import com.evmevel.blocks.BlockProgrammableSlab;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.blocks.ProgrammableHousingState;
import com.evmevel.tiles.FaceTextures;
import com.evmevel.tiles.ScreenHousingTextures;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.BlockSlab;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockModelRenderer;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.BlockFaceUV;
import net.minecraft.client.renderer.block.model.BlockPartFace;
import net.minecraft.client.renderer.block.model.FaceBakery;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.block.model.ItemCameraTransforms;
import net.minecraft.client.renderer.block.model.ItemOverrideList;
import net.minecraft.client.renderer.block.model.ModelRotation;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.init.Biomes;
import net.minecraft.init.Blocks;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.BlockRenderLayer;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.WorldType;
import net.minecraft.world.biome.Biome;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.MinecraftForgeClient;
import net.minecraftforge.common.property.IExtendedBlockState;

import org.lwjgl.util.vector.Vector3f;

final class HousingShaderLightingChecks {
    /**
     * Fixed position where every housing is rendered; the fake world's light values are computed
     * from offsets to this point.
     */
    private static final BlockPos POS = new BlockPos(8, 100, 8);
    /**
     * Counts passing runs; it is printed and then incremented, so the first pass reports zero.
     */
    private static int generation;

    static void run(Minecraft mc) throws Exception {
        // Loads a class named Config from the classpath and calls its static getVersion; if either
        // is absent the run throws before any render state is changed.
        String version = (String) Class.forName("Config").getMethod("getVersion").invoke(null);
        // The plain block format of position, color, texture and lightmap is 28 bytes, so this
        // demands a format widened with extra per-vertex data.
        require(DefaultVertexFormats.field_176600_a.func_177338_f() > 32, "live shader vertex format is required");

        // setBlockLayer is resolved by reflection because plain BufferBuilder does not declare it;
        // getMethod throws NoSuchMethodException if it is missing.
        Method layer = BufferBuilder.class.getMethod("setBlockLayer", BlockRenderLayer.class);
        int previousAO = mc.field_71474_y.field_74348_k;
        BlockRenderLayer previousLayer = MinecraftForgeClient.getRenderLayer();
        BlockModelRenderer renderer = mc.func_175602_ab().func_175019_b();
        int faces = 0, gradients = 0, rejected = 0;
        try {
            // Value 2 selects full smooth lighting, so the renderer takes its per-vertex AO path
            // instead of flat lighting.
            mc.field_71474_y.field_74348_k = 2;
            ForgeHooksClient.setRenderLayer(BlockRenderLayer.SOLID);
            // Family 0 is the full block, 1 a bottom slab, 2 a top slab and 3 the storage block;
            // four families times four horizontal facings times six quads gives the 96 faces
            // required at the end.
            for (int family = 0; family < 4; family++) {
                for (EnumFacing facing : EnumFacing.field_176754_o) {
                    Block block = family == 0 ? ModBlocks.PROGRAMMABLE_BLOCK
                            : family == 3 ? ModBlocks.PROGRAMMABLE_STORAGE : ModBlocks.PROGRAMMABLE_SLAB;
                    IBlockState state = block.func_176223_P()
                            .func_177226_a(BlockAnimatedScreenSelector.FACING, facing);
                    if (family == 1 || family == 2)
                        state = state.func_177226_a(BlockProgrammableSlab.HALF,
                                family == 2 ? BlockSlab.EnumBlockHalf.TOP : BlockSlab.EnumBlockHalf.BOTTOM);
                    // All six VISIBLE bits (0x3F) are set so no face is hidden; only the storage
                    // family gets its own default finish.
                    IExtendedBlockState extended = ((IExtendedBlockState) state)
                            .withProperty(ProgrammableHousingState.FINISH,
                                    family == 3 ? ScreenHousingTextures.DEFAULT_STORAGE : 0)
                            .withProperty(ProgrammableHousingState.SIDE_FINISH, -1)
                            .withProperty(ProgrammableHousingState.FACES, FaceTextures.DEFAULT)
                            .withProperty(ProgrammableHousingState.TILE_SIDES, 1)
                            .withProperty(ProgrammableHousingState.VISIBLE, 0x3F);
                    IBakedModel housing = mc.func_175602_ab().func_184389_a(state);
                    require(housing instanceof ProgrammableHousingModel, "registered housing model missing");
                    require(housing.func_177555_b(), "registered housing model disables AO");
                    IBlockAccess world = access(state);
                    // Only the null-side quad list is read, and it must hold exactly six quads,
                    // one per face.
                    List<BakedQuad> quads = housing.func_188616_a(extended, null, 0L);
                    require(quads.size() == 6, "housing face coverage changed");
                    for (BakedQuad quad : quads) {
                        // Both quads go through the same renderer, world and state, so any
                        // difference comes from how the housing quad lays out its vertices
                        // compared with FaceBakery's layout.
                        int[] oracle = light(renderer, world, extended, housing, reference(quad), layer);
                        int[] actual = light(renderer, world, extended, housing, quad, layer);
                        require(Arrays.equals(oracle, actual), "FaceBakery AO mismatch family=" + family
                                + " facing=" + facing + " face=" + quad.func_178210_d());
                        // Each vertex record is five ints with the lightmap last, so index
                        // vertex*5+4 is that vertex's lightmap; a face counts as a gradient once
                        // any corner differs from vertex 0.
                        for (int vertex = 1; vertex < 4; vertex++) {
                            if (oracle[vertex * 5 + 4] != oracle[4]) {
                                gradients++;
                                break;
                            }
                        }
                        // Floor and ceiling quads are rotated by one vertex (order 1,2,3,0),
                        // keeping the same set of positions. physicalLight sorts by position, so
                        // the output changes only if the renderer ties corner light to vertex
                        // order. A mismatch proves the comparison can catch misplaced light.
                        if (quad.func_178210_d().func_176740_k() == EnumFacing.Axis.Y) {
                            int[] data = quad.func_178209_a();
                            int[] bent = data.clone();
                            int stride = data.length / 4;
                            System.arraycopy(data, stride, bent, 0, stride * 3);
                            System.arraycopy(data, 0, bent, stride * 3, stride);
                            BakedQuad displaced = new BakedQuad(bent, -1, quad.func_178210_d(),
                                    quad.func_187508_a(), false, quad.getFormat());
                            if (!Arrays.equals(oracle, light(renderer, world, extended, housing, displaced, layer)))
                                rejected++;
                        }
                        faces++;
                    }
                }
            }
        } finally {
            // Restored in finally so a failed check does not leave the game with changed lighting
            // or a changed render layer.
            mc.field_71474_y.field_74348_k = previousAO;
            ForgeHooksClient.setRenderLayer(previousLayer);
        }
        // A pass needs all 96 faces checked, at least one face with uneven corner light, and at
        // least one rotated floor or ceiling caught by the comparison.
        require(faces == 96 && gradients > 0 && rejected > 0, "fixture cannot reject displaced floor lighting");
        System.out.println("[evmevel][reprolab] housing-shader-lighting PASS version=" + version
                + " generation=" + generation++ + " vertex-bytes="
                + DefaultVertexFormats.field_176600_a.func_177338_f() + " faces=" + faces + " gradients="
                + gradients + " rejected-displaced-floors=" + rejected
                + " cubes/both-slab-halves/storage/all-facings"
                + " actual-OptiFine-vertex-light-contract; scene appearance separate");
    }

    /**
     * The fake world holds the center state at POS and one stone block at the up-west-north
     * diagonal, so AO sees an occluder. Every other position is air.
     */
    private static IBlockAccess access(IBlockState center) {
        return new IBlockAccess() {
            @Override public IBlockState func_180495_p(BlockPos position) {
                return position.equals(POS) ? center : position.equals(POS.func_177984_a().func_177976_e().func_177978_c())
                        ? Blocks.field_150348_b.func_176223_P() : Blocks.field_150350_a.func_176223_P();
            }
            // Block light runs from 2 to 14 and sky light from 1 to 15, and is raised to minimum
            // when lower; both are packed as block<<4 | sky<<20. At POS this gives block 2, sky 1;
            // one block up gives 2+5=7 and 1+2=3.
            @Override public int func_175626_b(BlockPos position, int minimum) {
                int gx = position.func_177958_n() - POS.func_177958_n();
                int gy = position.func_177956_o() - POS.func_177956_o();
                int gz = position.func_177952_p() - POS.func_177952_p();
                int block = 2 + Math.floorMod(gx * 3 + gy * 5 + gz * 7, 13);
                int sky = 1 + Math.floorMod(gx * 7 + gy * 2 + gz * 3, 15);
                return ((Math.max(block, minimum)) << 4) | (sky << 20);
            }
            @Override public TileEntity func_175625_s(BlockPos position) { return null; }
            @Override public boolean func_175623_d(BlockPos position) {
                return func_180495_p(position).func_177230_c() == Blocks.field_150350_a;
            }
            @Override public Biome func_180494_b(BlockPos position) { return Biomes.field_76772_c; }
            @Override public int func_175627_a(BlockPos position, EnumFacing facing) { return 0; }
            @Override public WorldType func_175624_G() { return WorldType.field_77137_b; }
            // Solidity comes from the fake states themselves, so only the stone and the center
            // block can report solid sides.
            @Override public boolean isSideSolid(BlockPos position, EnumFacing side, boolean fallback) {
                return func_180495_p(position).isSideSolid(this, position, side);
            }
        };
    }

    /**
     * The quad's corner floats are scaled by 16 into model units, and their min and max become
     * FaceBakery's from/to box. This assumes an axis-aligned quad with x, y, z in the first three
     * ints of each vertex. A full 0-16 UV is used with no rotation, because texture coordinates
     * are never compared.
     */
    static BakedQuad reference(BakedQuad quad) {
        float[] min = {Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY};
        float[] max = {Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY};
        int[] data = quad.func_178209_a();
        int stride = data.length / 4;
        for (int vertex = 0; vertex < 4; vertex++) {
            for (int axis = 0; axis < 3; axis++) {
                float value = Float.intBitsToFloat(data[vertex * stride + axis]) * 16f;
                min[axis] = Math.min(min[axis], value);
                max[axis] = Math.max(max[axis], value);
            }
        }
        BlockPartFace face = new BlockPartFace(null, -1, "#all",
                new BlockFaceUV(new float[] {0f, 0f, 16f, 16f}, 0));
        return new FaceBakery().func_178414_a(new Vector3f(min[0], min[1], min[2]),
                new Vector3f(max[0], max[1], max[2]), face, quad.func_187508_a(), quad.func_178210_d(),
                ModelRotation.X0_Y0, null, false, false);
    }

    private static int[] light(BlockModelRenderer renderer, IBlockAccess world, IBlockState state,
            IBakedModel housing, BakedQuad quad, Method layer) throws Exception {
        // The wrapper model returns the quad only for the null side and copies the housing's AO
        // and gui3d flags, so the renderer takes the same lighting path as for the real model.
        IBakedModel one = new IBakedModel() {
            @Override public List<BakedQuad> func_188616_a(IBlockState target, EnumFacing side, long seed) {
                return side == null ? Collections.singletonList(quad) : Collections.emptyList();
            }
            @Override public boolean func_177555_b() { return housing.func_177555_b(); }
            @Override public boolean func_177556_c() { return housing.func_177556_c(); }
            @Override public boolean func_188618_c() { return false; }
            @Override public TextureAtlasSprite func_177554_e() { return quad.func_187508_a(); }
            @Override public ItemCameraTransforms func_177552_f() { return ItemCameraTransforms.field_178357_a; }
            @Override public ItemOverrideList func_188617_f() { return ItemOverrideList.field_188022_a; }
        };
        BufferBuilder buffer = new BufferBuilder(512);
        // The buffer layer is set before begin, matching the SOLID layer that run installed
        // through ForgeHooksClient.
        layer.invoke(buffer, BlockRenderLayer.SOLID);
        // Mode 7 is GL_QUADS, drawn in the shared block format whose width run checked.
        buffer.func_181668_a(7, DefaultVertexFormats.field_176600_a);
        // checkSides is false so no face is culled against neighbors; a false return means nothing
        // was drawn.
        require(renderer.func_187493_a(world, one, state, POS, buffer, false, 0L), "empty actual shader AO output");
        buffer.func_178977_d();
        return physicalLight(buffer);
    }

    /**
     * Reduces a one-quad buffer to 20 ints. Each vertex gives its x, y, z bits, its packed color
     * carrying AO shade, and its lightmap from texture element 1. Format offsets are in bytes,
     * hence the divide by 4.
     */
    static int[] physicalLight(BufferBuilder buffer) {
        require(buffer.func_178989_h() == 4, "single face changed vertex count");
        VertexFormat format = buffer.func_178973_g();
        int stride = format.func_181719_f();
        int[] raw = buffer.func_181672_a().func_179013_a();
        List<int[]> vertices = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            int base = i * stride;
            vertices.add(new int[] {raw[base], raw[base + 1], raw[base + 2],
                    raw[base + format.func_177340_e() / 4], raw[base + format.func_177344_b(1) / 4]});
        }
        // Sorting by x, then y, then z removes any dependence on which corner a quad starts with,
        // so reference and actual records line up vertex by vertex.
        vertices.sort((a, b) -> {
            for (int k = 0; k < 3; k++) {
                int c = Float.compare(Float.intBitsToFloat(a[k]), Float.intBitsToFloat(b[k]));
                if (c != 0) return c;
            }
            return 0;
        });
        int[] out = new int[20];
        for (int i = 0; i < 4; i++) System.arraycopy(vertices.get(i), 0, out, i * 5, 5);
        return out;
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError("Housing shader lighting: " + message);
    }

    private HousingShaderLightingChecks() { }
}
