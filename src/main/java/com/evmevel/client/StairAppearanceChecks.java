/*
 * Checks on the client that the mod's programmable stairs look like vanilla stairs. run goes
 * through every facing, half and shape. For each generated quad it finds the vanilla model quad on
 * the same face that contains the quad's centre and compares their UVs there. It then places both
 * blocks at pos under controlled neighbour light and compares the light each reports, the tile's
 * default texture layout and that layout's NBT round trip. lighting renders quads into a
 * BufferBuilder and compares per-face colour and light words with those of a lit vanilla block.
 */
package com.evmevel.client;

import com.evmevel.blocks.ModBlocks;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.block.BlockStairs;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockRendererDispatcher;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.EnumSkyBlock;
import org.lwjgl.opengl.GL11;

/**
 * Client-side checks that programmable stairs match vanilla stairs in UV
 * mapping, recess light and rendered brightness.
 */
final class StairAppearanceChecks {

    /**
     * Every check goes through here, so the first mismatch throws and stops the whole run; later
     * combinations are not checked.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException("stair appearance: " + message);
    }

    static void run(Minecraft client, BlockPos pos) {
        // Counts the generated quads that passed the UV check; it is printed only if the whole run
        // succeeds.
        int samples = 0;
        try {
            for (EnumFacing facing : EnumFacing.field_176754_o)
                for (BlockStairs.EnumHalf half : BlockStairs.EnumHalf.values())
                    for (BlockStairs.EnumShape shape : BlockStairs.EnumShape.values()) {
                        IBlockState vanilla = Blocks.field_150476_ad.func_176223_P()
                            .func_177226_a(BlockStairs.field_176309_a, facing)
                            .func_177226_a(BlockStairs.field_176308_b, half)
                            .func_177226_a(BlockStairs.field_176310_M, shape);
                        IBakedModel vanillaModel = client.func_175602_ab().func_184389_a(vanilla);
                        // Merges the quads for the null side with each side's list, so a generated
                        // quad can match a vanilla quad whatever list vanilla put it in. The fixed
                        // seed 0 keeps the model's quad choice repeatable.
                        List<BakedQuad> vanillaQuads = new ArrayList<>(vanillaModel.func_188616_a(vanilla, null, 0L));
                        for (EnumFacing side : EnumFacing.values())
                            vanillaQuads.addAll(vanillaModel.func_188616_a(vanilla, side, 0L));
                        IBlockState actual = ModBlocks.PROGRAMMABLE_STAIRS.func_176223_P()
                            .func_177226_a(BlockStairs.field_176309_a, facing)
                            .func_177226_a(BlockStairs.field_176308_b, half)
                            .func_177226_a(BlockStairs.field_176310_M, shape);
                        // Builds the generated mesh with value 8, the same value later passed to
                        // setStairGeometry for the recess-light check.
                        for (BakedQuad quad : ProgrammableStairMesh.quads(actual, 8,
                            vanillaModel.func_177554_e())) {
                            // Averages the four corners. For a face spanning y 0.5 to 1 and x 0 to
                            // 1, this samples (0.5, 0.75), away from edges that neighbouring
                            // vanilla quads share.
                            Vec3d centre = point(quad, 0).func_178787_e(point(quad, 1))
                                .func_178787_e(point(quad, 2)).func_178787_e(point(quad, 3)).func_186678_a(0.25);
                            BakedQuad match = null;
                            // Takes the first vanilla quad with the same func_178210_d value whose
                            // area holds the centre.
                            for (BakedQuad candidate : vanillaQuads)
                                if (candidate.func_178210_d() == quad.func_178210_d()
                                    && contains(candidate, centre)) {
                                    match = candidate;
                                    break;
                                }
                            require(match != null, "generated face covered by vanilla stair surface "
                                + facing + "/" + half + "/" + shape + "/" + quad.func_178210_d());
                            // Ints 4 and 5 of each vertex are read as U and V, the same way uv()
                            // reads them.
                            for (int component = 4; component <= 5; component++) {
                                double delta = Math.abs(uv(quad, centre, component)
                                    - uv(match, centre, component));
                                // A difference of a whole sprite width (16 pixels) passes, because
                                // 0 and 16 are the same sprite edge when the texture repeats.
                                require(delta < 0.02 || Math.abs(delta - 16.0) < 0.02,
                                    "vanilla UV parity " + facing + "/" + half + "/" + shape
                                        + "/" + quad.func_178210_d() + " uv=" + component
                                        + " delta=" + delta);
                            }
                            samples++;
                        }
                        // Places vanilla stairs, clears the six neighbours and gives them sky 15
                        // and block 11, then zeroes pos itself. The light the state reports
                        // therefore depends only on neighbour light.
                        client.field_71441_e.func_180501_a(pos, vanilla, 2);
                        for (EnumFacing neighbour : EnumFacing.values())
                            client.field_71441_e.func_175698_g(pos.func_177972_a(neighbour));
                        for (EnumFacing neighbour : EnumFacing.values()) {
                            client.field_71441_e.func_175653_a(EnumSkyBlock.SKY, pos.func_177972_a(neighbour), 15);
                            client.field_71441_e.func_175653_a(EnumSkyBlock.BLOCK, pos.func_177972_a(neighbour), 11);
                        }
                        client.field_71441_e.func_175653_a(EnumSkyBlock.SKY, pos, 0);
                        client.field_71441_e.func_175653_a(EnumSkyBlock.BLOCK, pos, 0);
                        int vanillaRecessLight = vanilla.func_185889_a(client.field_71441_e, pos);
                        // Placing the programmable stairs creates the tile read below; the cast
                        // expects that tile type at pos.
                        client.field_71441_e.func_180501_a(pos, actual, 2);
                        TileEntityAnimatedScreenSelector tile =
                            (TileEntityAnimatedScreenSelector) client.field_71441_e.func_175625_s(pos);
                        require(tile.getMainTextureLayout() == 1,
                            "new stairs default to Tile");
                        // The light at pos is zeroed again before each read, so every mount starts
                        // from the same light as the vanilla reading.
                        for (int hit : new int[] {0, 1, 2}) {
                            tile.setStairGeometry(8, hit);
                            client.field_71441_e.func_175653_a(EnumSkyBlock.SKY, pos, 0);
                            client.field_71441_e.func_175653_a(EnumSkyBlock.BLOCK, pos, 0);
                            require(actual.func_185889_a(client.field_71441_e, pos)
                                    == vanillaRecessLight,
                                "recess light matches vanilla for mount " + hit);
                        }
                        // Saves layout 0 to NBT and reads it back into the same tile. Layout 0
                        // must survive a load rather than fall back to the default 1.
                        tile.setMainTextureLayout(0);
                        tile.func_145839_a(tile.func_189515_b(new NBTTagCompound()));
                        require(tile.getMainTextureLayout() == 0,
                            "saved Fit remains Fit");
                    }
            // Runs once, after all shape combinations have passed.
            lighting(client, pos);
        } finally {
            // Removes the block at pos whether the checks pass or throw.
            client.field_71441_e.func_175698_g(pos);
        }
        // Reached only when no require threw.
        System.out.println("[evmevel][reprolab] stair-appearance PASS vanilla UV samples="
            + samples + " recess light all mounts, Tile default and saved Fit");
    }

    private static void lighting(Minecraft client, BlockPos pos) {
        // The setting in previousAmbientOcclusion is set to 0 and then 2 for the two passes. It is
        // restored in finally so a failure leaves it unchanged.
        int previousAmbientOcclusion = client.field_71474_y.field_74348_k;
        try {
            for (int ambientOcclusion : new int[] {0, 2}) {
                client.field_71474_y.field_74348_k = ambientOcclusion;

                IBlockState vanillaLit = Blocks.field_150348_b.func_176223_P();
                client.field_71441_e.func_180501_a(pos, vanillaLit, 2);
                light(client, pos);
                // Baseline: the per-face colour and light words of a full vanilla block in uniform
                // light.
                Map<EnumFacing, int[]> vanillaBrightness = render(client, vanillaLit, pos);

                // With vanilla stairs at pos and vanillaLit placed below, this records how the
                // block under the stairs renders. That is the reference for the darkening check.
                client.field_71441_e.func_180501_a(pos, Blocks.field_150476_ad.func_176223_P(), 2);
                light(client, pos);
                client.field_71441_e.func_180501_a(pos.func_177977_b(), vanillaLit, 2);
                Map<EnumFacing, int[]> vanillaBelow = render(client, vanillaLit, pos.func_177977_b());
                for (EnumFacing below : EnumFacing.field_176754_o)
                    for (BlockStairs.EnumHalf half : BlockStairs.EnumHalf.values())
                        for (int hit : new int[] {0, 1, 2}) {
                            // Shape is left at its default; each facing, half and mount is
                            // rendered with geometry value 4.
                            IBlockState rendered = ModBlocks.PROGRAMMABLE_STAIRS.func_176223_P()
                                .func_177226_a(BlockStairs.field_176309_a, below)
                                .func_177226_a(BlockStairs.field_176308_b, half);
                            client.field_71441_e.func_180501_a(pos, rendered, 2);
                            ((TileEntityAnimatedScreenSelector) client.field_71441_e
                                .func_175625_s(pos)).setStairGeometry(4, hit);
                            light(client, pos);
                            Map<EnumFacing, int[]> actualBrightness = render(client, rendered, pos);
                            // Every face must match exactly. A face missing from both maps gives
                            // null twice, which Arrays.equals treats as equal.
                            for (EnumFacing quadFace : EnumFacing.values())
                                require(Arrays.equals(actualBrightness.get(quadFace),
                                        vanillaBrightness.get(quadFace)),
                                    "rendered recess brightness/diffuse shading matches lit vanilla face "
                                        + ambientOcclusion + "/" + below + "/" + half
                                        + "/" + hit + "/" + quadFace + " actual="
                                        + Arrays.toString(actualBrightness.get(quadFace))
                                        + " expected="
                                        + Arrays.toString(vanillaBrightness.get(quadFace)));
                            // light() cleared the block below, because it lies in the cleared
                            // cube, so it is placed again before it is rendered.
                            client.field_71441_e.func_180501_a(pos.func_177977_b(), vanillaLit, 2);
                            require(Arrays.equals(render(client, vanillaLit, pos.func_177977_b())
                                        .get(EnumFacing.UP), vanillaBelow.get(EnumFacing.UP)),
                                "block under empty stair region must not darken compared with vanilla "
                                    + ambientOcclusion + "/" + below + "/" + half + "/" + hit);
                        }
            }
        } finally {
            client.field_71474_y.field_74348_k = previousAmbientOcclusion;
        }
    }

    /**
     * Clears every block in the 5x5x5 cube around pos except pos (124 of 125 positions) and gives
     * each sky 15 and block 11. It then zeroes pos, so only neighbour light can reach the rendered
     * faces.
     */
    private static void light(Minecraft client, BlockPos pos) {
        for (BlockPos neighbour : BlockPos.func_177980_a(pos.func_177982_a(-2, -2, -2), pos.func_177982_a(2, 2, 2))) {
            if (!neighbour.equals(pos))
                client.field_71441_e.func_175698_g(neighbour);
            client.field_71441_e.func_175653_a(EnumSkyBlock.SKY, neighbour, 15);
            client.field_71441_e.func_175653_a(EnumSkyBlock.BLOCK, neighbour, 11);
        }
        client.field_71441_e.func_175653_a(EnumSkyBlock.SKY, pos, 0);
        client.field_71441_e.func_175653_a(EnumSkyBlock.BLOCK, pos, 0);
    }

    private static Map<EnumFacing, int[]> render(
        Minecraft client,
        IBlockState state,
        BlockPos pos
    ) {
        // Starts with 0x10000 bytes for one block's quads.
        BufferBuilder buffer = new BufferBuilder(0x10000);
        buffer.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_176600_a);
        BlockRendererDispatcher dispatcher = client.func_175602_ab();
        IBakedModel model = dispatcher.func_184389_a(state);
        // Renders through the model renderer using the block's extended state. The false flag
        // turns off side culling, so faces touching cleared neighbours are still drawn.
        dispatcher.func_175019_b().func_178267_a(client.field_71441_e, model,
            state.func_177230_c().getExtendedState(state, client.field_71441_e, pos), pos, buffer, false);
        // Finishes the buffer so its ByteBuffer and vertex count can be read below.
        buffer.func_178977_d();
        Map<EnumFacing, int[]> result = new EnumMap<>(EnumFacing.class);
        ByteBuffer data = buffer.func_178966_f();
        // Byte offsets come from the vertex format: stride per vertex, the colour offset, and the
        // offset reported for element 1, read here as the light word.
        int stride = buffer.func_178973_g().func_177338_f();
        int colorOffset = buffer.func_178973_g().func_177340_e();
        int lightOffset = buffer.func_178973_g().func_177344_b(1);
        // Every four vertices form one quad, since the buffer was begun with GL_QUADS.
        for (int quadVertex = 0; quadVertex < buffer.func_178989_h(); quadVertex += 4) {
            Vec3d[] points = new Vec3d[3];
            for (int i = 0; i < 3; i++) {
                int index = (quadVertex + i) * stride;
                points[i] = new Vec3d(data.getFloat(index),
                    data.getFloat(index + 4), data.getFloat(index + 8));
            }
            // The face is taken from the cross product of two edges of the first three vertices.
            // For corners (0,1,0), (0,1,1) and (1,1,1) the edges (0,0,1) and (1,0,1) give (0,1,0),
            // which is UP.
            Vec3d normal = points[1].func_178788_d(points[0])
                .func_72431_c(points[2].func_178788_d(points[0]));
            EnumFacing face = EnumFacing.func_176737_a((float) normal.field_72450_a,
                (float) normal.field_72448_b, (float) normal.field_72449_c);
            for (int vertex = 0; vertex < 4; vertex++) {
                int index = (quadVertex + vertex) * stride;
                int[] values = new int[] {data.getInt(index + colorOffset),
                    data.getInt(index + lightOffset)};
                // The first vertex stored for a face becomes its reference. Every later vertex on
                // that face, from any quad, must carry the same colour and light pair.
                int[] previous = result.put(face, values);
                require(previous == null || Arrays.equals(previous, values),
                    "uniform lit air must not darken individual stair patches " + face);
            }
        }
        // Resets the builder after its data has been copied into the result arrays.
        buffer.func_178965_a();
        return result;
    }

    private static Vec3d point(BakedQuad quad, int vertex) {
        int[] values = quad.func_178209_a();
        // Each vertex takes a quarter of the ints, and its first three ints hold the position as
        // float bits.
        int offset = vertex * values.length / 4;
        return new Vec3d(Float.intBitsToFloat(values[offset]),
            Float.intBitsToFloat(values[offset + 1]), Float.intBitsToFloat(values[offset + 2]));
    }

    /** A coplanar sampled point belongs to the vanilla quad, not merely any face. */
    private static boolean contains(BakedQuad quad, Vec3d point) {
        // Treats the quad as a parallelogram from vertex 0 along edges to vertices 1 and 3. Each
        // edge fraction is a dot product divided by the squared edge length. The point must lie in
        // the plane, with a triple product near zero, and both fractions must be within 0 to 1,
        // with a tolerance of 1e-7.
        Vec3d origin = point(quad, 0);
        Vec3d edgeU = point(quad, 1).func_178788_d(origin);
        Vec3d edgeV = point(quad, 3).func_178788_d(origin);
        Vec3d toPoint = point.func_178788_d(origin);
        double u = toPoint.func_72430_b(edgeU) / edgeU.func_189985_c();
        double v = toPoint.func_72430_b(edgeV) / edgeV.func_189985_c();
        return Math.abs(toPoint.func_72430_b(edgeU.func_72431_c(edgeV))) < 0.0000001
            && u >= -0.0000001 && u <= 1.0000001
            && v >= -0.0000001 && v <= 1.0000001;
    }

    /** Interpolates the quad's UV at a point, in sprite pixels (0 to 16). */
    private static double uv(BakedQuad quad, Vec3d point, int uvComponent) {
        // Uses the same edge fractions as contains to step from vertex 0's UV toward the UVs of
        // vertices 1 and 3. For an edge fraction of 0.5, the result sits halfway between vertex
        // 0's UV and that neighbour's UV.
        Vec3d origin = point(quad, 0);
        Vec3d edgeU = point(quad, 1).func_178788_d(origin);
        Vec3d edgeV = point(quad, 3).func_178788_d(origin);
        Vec3d toPoint = point.func_178788_d(origin);
        int[] values = quad.func_178209_a();
        int stride = values.length / 4;
        double baseValue = Float.intBitsToFloat(values[uvComponent]);
        double result = baseValue
            + (toPoint.func_72430_b(edgeU) / edgeU.func_189985_c())
                * (Float.intBitsToFloat(values[stride + uvComponent]) - baseValue)
            + (toPoint.func_72430_b(edgeV) / edgeV.func_189985_c())
                * (Float.intBitsToFloat(values[3 * stride + uvComponent]) - baseValue);
        // Converts the atlas coordinate into sprite pixels. For a sprite from 0.5 to 0.5625, the
        // value 0.53125 gives 16 × 0.03125 / 0.0625 = 8.
        return 16.0 * (result - (uvComponent == 4
            ? quad.func_187508_a().func_94209_e() : quad.func_187508_a().func_94206_g()))
            / (uvComponent == 4
                ? quad.func_187508_a().func_94212_f() - quad.func_187508_a().func_94209_e()
                : quad.func_187508_a().func_94210_h() - quad.func_187508_a().func_94206_g());
    }
}
