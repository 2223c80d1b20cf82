/*
 * Renders programmable trapdoor leaves into in-memory vertex buffers and checks their geometry,
 * side UVs and captured pixels, throwing an IllegalStateException at the first mismatch and
 * printing one PASS line per group. run calls mixedFrames, then solidMaterials, then sweeps framed
 * leaves over shape, position, facing, half, ladder flag, texture layout and opening amount. Each
 * case writes a configured tile to NBT, rebuilds it inside a one-cell VehicleWorld, draws the
 * world's copy with TEProgrammableTrapdoor.drawConfiguredLeaf, and maps every quad back into the
 * leaf's unit box with inverse so the tests compare against 0..1 coordinates. Selected cases are
 * also drawn into offscreen framebuffers and saved as PNG files in the output directory.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockProgrammableDiagonalTrapdoor;
import com.evmevel.blocks.ModBlocks;
import com.evmevel.tiles.FrameAppearance;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityProgrammableDiagonalTrapdoor;
import com.evmevel.tiles.TileEntityProgrammableTrapdoor;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.block.Block;
import net.minecraft.block.BlockTrapDoor;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.GlStateManager;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagLong;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ScreenShotHelper;
import net.minecraft.util.math.BlockPos;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

/**
 * Holds only static methods and keeps no state between calls, so each check builds its own tiles,
 * worlds and buffers.
 */
final class TrapdoorFrameChecks {

    /**
     * Any failed require aborts the whole run, so the later groups are reached only when the
     * earlier ones pass.
     */
    static void run(Minecraft mc, File output) throws Exception {
        mixedFrames(mc, output);

        solidMaterials(mc);
        // The frame texture index used for every framed case below; it is passed to configure and
        // also resolved to the atlas sprite the leaf is drawn with.
        int reported = ScreenHousingTextures.screenIndex("frames/frames-door-window/lights-cyan-1");
        int cases = 0;
        // The aperture sweep and its captures both draw with this one sprite from the block atlas.
        TextureAtlasSprite frame = mc.func_147117_R()
                .func_110572_b(ScreenHousingTextures.fullTexture(reported));
        // Nested sweep over 2 shapes, 3 positions, each facing in field_176754_o, 2 halves, 2
        // ladder flags, 3 layouts and 3 opening amounts; cases counts every combination that
        // passes.
        for (boolean diagonal : new boolean[] { false, true }) {
            for (int corner = 0; corner < 3; ++corner) {
                for (EnumFacing facing : EnumFacing.field_176754_o) {
                    for (boolean upper : new boolean[] { false, true }) {
                        for (boolean ladder : new boolean[] { false, true }) {
                            for (int layout = 0; layout < 3; ++layout) {
                                Block block = Block.func_149684_b(diagonal
                                        ? "evmevel:programmable_diagonal_trapdoor"
                                        : "evmevel:programmable_trapdoor");
                                // Facing and half go on the block state, while position, ladder
                                // flag, frame and layout go to the tile through configure and
                                // setTextureLayout.
                                IBlockState state = block.func_176223_P()
                                        .func_177226_a((IProperty) BlockTrapDoor.field_176284_a, facing)
                                        .func_177226_a(BlockTrapDoor.field_176285_M,
                                                upper ? BlockTrapDoor.DoorHalf.TOP : BlockTrapDoor.DoorHalf.BOTTOM);
                                TileEntityProgrammableTrapdoor tile = diagonal
                                        ? new TileEntityProgrammableDiagonalTrapdoor()
                                        : new TileEntityProgrammableTrapdoor();
                                tile.configure(reported, corner, ladder, 0, 0);
                                tile.setTextureLayout(layout);
                                // Serialising the tile and rebuilding it in a VehicleWorld means
                                // the checked tile is the one that world reads back from NBT, so a
                                // field lost in the round trip would show up as a change in the
                                // drawn leaf.
                                VehicleWorld world = new VehicleWorld(mc.field_71441_e,
                                        VehicleStructure.display(Collections.singletonList(new VehicleStructure.Cell(
                                                BlockPos.field_177992_a, state,
                                                tile.func_189515_b(new NBTTagCompound())))));
                                // From here on the world's copy replaces the locally built tile.
                                tile = (TileEntityProgrammableTrapdoor) world.func_175625_s(BlockPos.field_177992_a);
                                for (double open : new double[] { 0, .5, 1 }) {
                                    double[][] corners = diagonal
                                            ? BlockProgrammableDiagonalTrapdoor.corners(state,
                                                    (TileEntityProgrammableDiagonalTrapdoor) tile, open)
                                            : tile.corners(state, open);
                                    // Maps world positions into the leaf's own box at this opening
                                    // amount, so 0 and 1 on each local axis are the leaf's faces
                                    // and edges.
                                    double[][] inverse = inverse(corners);
                                    // The leaf axes carrying material U and V are found from how
                                    // the material coordinates change between corners; diagonal
                                    // non-centre leaves read V from component 1, the others from
                                    // component 2.
                                    double[][] materials = TEProgrammableTrapdoor.materialCoordinates(tile, state);
                                    int faceCorners = diagonal && corner != 2 ? 1 : 2;
                                    int aperU = axis(materials, 0);
                                    int aperV = axis(materials, faceCorners);
                                    // The three axis indexes sum to 3, so the one left over is the
                                    // leaf's thickness axis.
                                    int aperDepth = 3 - aperU - aperV;
                                    BufferBuilder builder = new BufferBuilder(65536);
                                    // Mode 7 is GL_QUADS, so vertices come in groups of four,
                                    // which every loop below relies on when it steps i by 4.
                                    builder.func_181668_a(7, BlockSurfaceFormat.get());
                                    TEProgrammableTrapdoor.drawConfiguredLeaf(builder, frame, tile, state, open, 0xF000F0);
                                    builder.func_178977_d();
                                    // Side quad UVs are checked before the aperture tests; the
                                    // axis argument follows faceCorners, 2 for diagonal non-centre
                                    // leaves and 0 otherwise.
                                    nativeEdgeUvs(builder, corners,
                                            diagonal && corner != 2 ? 2 : 0, diagonal);
                                    ByteBuffer data = builder.func_178966_f();
                                    int stride = BlockSurfaceFormat.get().func_177338_f();
                                    int inner = 0;
                                    // Each vertex position is read as three floats at byte offsets
                                    // 0, 4 and 8 of its stride, then pushed through inverse to get
                                    // local coordinates q.
                                    for (int i = 0; i < builder.func_178989_h(); i += 4) {
                                        double[][] q = new double[4][3];
                                        for (int vertex = 0; vertex < 4; ++vertex)
                                            for (int axis = 0; axis < 3; ++axis) {
                                                // Starts from the translation column and adds the
                                                // 3x3 part times the world position.
                                                q[vertex][axis] = inverse[axis][3];
                                                for (int cell = 0; cell < 3; ++cell)
                                                    q[vertex][axis] += inverse[axis][cell]
                                                            * data.getFloat((i + vertex) * stride + cell * 4);
                                            }
                                        // A quad is a face when all four vertices share one
                                        // thickness value; minimum and maximum record how far it
                                        // reaches through the thickness.
                                        boolean face = true;
                                        double minimum = 1, maximum = 0;
                                        for (double[] point : q) {
                                            face &= Math.abs(point[aperDepth] - q[0][aperDepth]) < 1.0e-5;
                                            minimum = Math.min(minimum, point[aperDepth]);
                                            maximum = Math.max(maximum, point[aperDepth]);
                                        }
                                        // A face quad must leave the aperture probe uncovered in
                                        // both triangles of its split along vertices 0 and 2;
                                        // covering it means the frame's opening is filled.
                                        if (face) {
                                            require(!inside(q[0], q[1], q[2], aperU, aperV)
                                                            && !inside(q[0], q[2], q[3], aperU, aperV),
                                                    "opaque triangle covers aperture " + diagonal + "/" + corner
                                                            + "/" + facing + "/" + open);
                                            continue;
                                        }
                                        // Only quads running through more than 0.99 of the
                                        // thickness can be inner walls; the negated comparison
                                        // also skips a NaN span.
                                        if (!(maximum - minimum > .99)) continue;
                                        boolean wall = false;
                                        // A wall lies flat at one U or V value strictly inside the
                                        // box, between 1e-4 and 0.9999, so the leaf's outer edges
                                        // at 0 or 1 never count and only the aperture's own border
                                        // walls add to inner.
                                        for (int fixed : new int[] { aperU, aperV }) {
                                            boolean plane = q[0][fixed] > 1.0e-4
                                                    && q[0][fixed] < .9999;
                                            for (double[] point : q)
                                                plane &= Math.abs(point[fixed] - q[0][fixed]) < 1.0e-5;
                                            wall |= plane;
                                        }
                                        if (wall) ++inner;
                                    }
                                    // At least four walls are required, e.g. one per side of a
                                    // rectangular opening; the message carries every sweep
                                    // variable and the material coordinates to locate the failing
                                    // pose.
                                    require(inner >= 4,
                                            "missing extruded inside border walls=" + inner
                                                    + " diagonal=" + diagonal
                                                    + " position=" + corner + " facing=" + facing
                                                    + " inverted=" + upper + " sliding=" + ladder
                                                    + " layout=" + layout + " pose=" + open
                                                    + " uv=" + Arrays.deepToString(materials));
                                    ++cases;
                                    // Screenshots are taken once per shape and position: north
                                    // facing, bottom half, no ladder, layout 1, closed, once
                                    // straight on and once oblique.
                                    if (facing == EnumFacing.NORTH && !upper && !ladder && layout == 1
                                            && open == 0) {
                                        String shape = diagonal ? "diagonal" : "regular";
                                        capture(mc, output, tile, state, frame, inverse, aperU, aperV, aperDepth,
                                                shape + "-" + corner, false);
                                        capture(mc, output, tile, state, frame, inverse, aperU, aperV, aperDepth,
                                                shape + "-" + corner, true);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        System.out.println("[evmevel][reprolab] trapdoor-frame-aperture PASS cases=" + cases
                + " regular diagonal all mounts facings inversions hinge/slide closed/moving/open all layouts inner-walls");
    }

    /**
     * Builds two-leaf assemblies sharing one motion group and checks whether the root leaf draws a
     * border rail on the edge facing its neighbour. With a neighbour configured with texture 0 the
     * rail must be there; with both leaves framed it must be there exactly when
     * materialCoordinates reports tiled.
     */
    private static void mixedFrames(Minecraft mc, File output) throws Exception {
        int first = ScreenHousingTextures.screenIndex("frames/frames-door-window/lights-cyan-1");
        int second = ScreenHousingTextures.screenIndex("frames/frames-door-window/lights-amber-1");
        int cases = 0;
        // The second frame must itself be a valid frame, otherwise the both-framed cases would not
        // pair two different authored frames.
        require(FrameAppearance.valid(second), "second authored frame fixture");
        for (boolean diagonal : new boolean[] { false, true })
            for (int corner = 0; corner < 3; ++corner)
                for (EnumFacing facing : EnumFacing.field_176754_o)
                    for (int layout = 0; layout < 3; ++layout)
                        for (boolean inert : new boolean[] { false, true }) {
                            BlockPos root = new BlockPos(2, 2, 2);
                            // The neighbour sits one block from root in the direction
                            // func_176746_e derives from the facing, so the projection below finds
                            // which leaf edge touches it.
                            BlockPos relative = root.func_177972_a(facing.func_176746_e());
                            List<VehicleStructure.Cell> cells = new ArrayList<>();
                            // Both positions are stored as packed longs in one list that each leaf
                            // receives as its own copy under TrapdoorAssembly.
                            NBTTagList group = new NBTTagList();
                            group.func_74742_a(new NBTTagLong(root.func_177986_g()));
                            group.func_74742_a(new NBTTagLong(relative.func_177986_g()));
                            Block block = diagonal ? ModBlocks.PROGRAMMABLE_DIAGONAL_TRAPDOOR
                                    : ModBlocks.PROGRAMMABLE_TRAPDOOR;
                            IBlockState state = block.func_176223_P()
                                    .func_177226_a((IProperty) BlockTrapDoor.field_176284_a, facing);
                            for (int index = 0; index < 2; ++index) {
                                TileEntityProgrammableTrapdoor tile = diagonal
                                        ? new TileEntityProgrammableDiagonalTrapdoor()
                                        : new TileEntityProgrammableTrapdoor();
                                tile.func_174878_a(index == 0 ? root : relative);
                                // Root always carries the first frame; the neighbour carries the
                                // second frame when inert is true and index 0 otherwise, which is
                                // the mixed case named in the capture files.
                                tile.configure(index == 0 ? first : (inert ? second : 0), corner, false, 0, 0);
                                tile.setTextureLayout(layout);
                                NBTTagCompound payload = tile.func_189515_b(new NBTTagCompound());
                                payload.func_74782_a("TrapdoorAssembly", group.func_74737_b());
                                cells.add(new VehicleStructure.Cell(tile.func_174877_v(), state, payload));
                            }
                            VehicleWorld world = new VehicleWorld(mc.field_71441_e,
                                    VehicleStructure.display(cells));
                            TileEntityProgrammableTrapdoor tile = (TileEntityProgrammableTrapdoor) world
                                    .func_175625_s(root);
                            // The rebuilt world must still join both leaves into one group and
                            // place the neighbour at its cell position, otherwise the rail test
                            // would measure an isolated leaf.
                            require(tile.group().size() == 2, "mixed fixture lost shared mechanism");
                            require(world.func_175625_s(relative).func_174877_v().equals(relative),
                                    "mixed fixture tile coordinates differ from cells");
                            BufferBuilder builder = new BufferBuilder(65536);
                            builder.func_181668_a(7, BlockSurfaceFormat.get());
                            // Only the root leaf is drawn, closed, with the first frame's sprite.
                            TEProgrammableTrapdoor.drawConfiguredLeaf(builder,
                                    mc.func_147117_R().func_110572_b(ScreenHousingTextures.fullTexture(first)),
                                    tile, state, 0, 0xF000F0);
                            builder.func_178977_d();
                            double[][] corners = diagonal
                                    ? BlockProgrammableDiagonalTrapdoor.corners(state,
                                            (TileEntityProgrammableDiagonalTrapdoor) tile, 0)
                                    : tile.corners(state, 0);
                            double[][] inverse = inverse(corners);
                            ByteBuffer data = builder.func_178966_f();
                            int stride = BlockSurfaceFormat.get().func_177338_f();
                            // Local axis 0 carries U, V lies on axis 1 for diagonal non-centre
                            // leaves and axis 2 otherwise, and depth is whichever of 1 and 2 is
                            // left, e.g. componentV 2 gives depth 1.
                            int componentV = diagonal && corner != 2 ? 1 : 2;
                            int depth = 3 - componentV;
                            // Projects the root-to-neighbour block offset onto local U and V; only
                            // the x and z columns are used because the two positions differ only
                            // horizontally.
                            double directionU = inverse[0][0]
                                    * ((double) relative.func_177958_n() - root.func_177958_n())
                                    + inverse[0][2]
                                    * ((double) relative.func_177952_p() - root.func_177952_p());
                            double directionV = inverse[componentV][0]
                                    * ((double) relative.func_177958_n() - root.func_177958_n())
                                    + inverse[componentV][2]
                                    * ((double) relative.func_177952_p() - root.func_177952_p());
                            // The larger projection picks the edge facing the neighbour; the probe
                            // sits 0.01 inside that edge and at the fixed off-centre value on the
                            // other axis, e.g. directionU 1 and directionV 0 give probe (0.99,
                            // 0.519).
                            boolean u = Math.abs(directionU) > Math.abs(directionV);
                            double probeU = u ? (directionU > 0 ? .99 : .01) : .473;
                            double probeV = u ? .519 : (directionV > 0 ? .99 : .01);
                            boolean rail = false;
                            for (int i = 0; i < builder.func_178989_h(); i += 4) {
                                double[][] q = new double[4][3];
                                for (int vertex = 0; vertex < 4; ++vertex)
                                    for (int axis = 0; axis < 3; ++axis) {
                                        q[vertex][axis] = inverse[axis][3];
                                        for (int cell = 0; cell < 3; ++cell)
                                            q[vertex][axis] += inverse[axis][cell]
                                                    * data.getFloat((i + vertex) * stride + cell * 4);
                                    }
                                // Only quads flat in depth, judged from vertices 0, 1 and 2, are
                                // tested; one covering the probe means a rail is drawn along that
                                // edge.
                                if (!(Math.abs(q[0][depth] - q[1][depth]) < 1.0e-5
                                        && Math.abs(q[0][depth] - q[2][depth]) < 1.0e-5))
                                    continue;
                                rail |= insideAt(q[0], q[1], q[2], 0, componentV, probeU, probeV)
                                        || insideAt(q[0], q[2], q[3], 0, componentV, probeU, probeV);
                            }
                            // The boolean result of this overload, with the group and scratch
                            // arrays, sets the expectation for the both-framed case.
                            boolean tiled = TEProgrammableTrapdoor.materialCoordinates(tile, state,
                                    tile.group(), new double[8][3], new double[8][3], 1);
                            require(rail == (!inert || tiled), "frame contact diagonal=" + diagonal
                                    + " position=" + corner + " facing=" + facing
                                    + " layout=" + layout + " both=" + inert + " rail=" + rail);
                            ++cases;
                            // Pair PNGs are written only for regular leaves at position 0 facing
                            // north, one per layout and inert value.
                            if (!diagonal && corner == 0 && facing == EnumFacing.NORTH)
                                capturePair(mc, output, world, root,
                                        "trapdoor-pair-" + (inert ? "frames" : "mixed") + "-layout-" + layout);
                        }
        System.out.println("[evmevel][reprolab] trapdoor-mixed-frame PASS cases=" + cases
                + " ordinary neighbours retain border; different authored frames join; "
                + "Tile retains per-leaf borders; all facings regular/diagonal positions; "
                + "shared motion group unchanged");
    }

    /**
     * Draws the root leaf and the tile one block along +x side by side into a 512x256 offscreen
     * buffer and saves it as a PNG; the finally block pops both matrices and restores the
     * translation and the main framebuffer even when drawing or writing fails.
     */
    private static void capturePair(Minecraft mc, File output, VehicleWorld world, BlockPos root, String name)
            throws Exception {
        Framebuffer fbo = new Framebuffer(512, 256, true);
        GlStateManager.func_179128_n(5889);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        float halfDepth = 16;
        // The orthographic box, x from -0.05 to 2.05 and y from -0.05 to 1.05, fits two unit-wide
        // leaves with a small margin and matches the 2:1 buffer; depth of plus or minus 16 keeps
        // the leaves from being clipped.
        GlStateManager.func_179130_a(-.05, 2.05, -.05, 1.05, -halfDepth, halfDepth);
        GlStateManager.func_179128_n(5888);
        GlStateManager.func_179094_E();
        BufferBuilder builder = Tessellator.func_178181_a().func_178180_c();
        try (TurntableRenderState saved = new TurntableRenderState()) {
            fbo.func_147610_a(true);
            GlStateManager.func_179096_D();
            // Rotating -90 degrees about x sends world z to screen y and world y to depth, so the
            // view runs along the world y axis onto horizontal leaves.
            GlStateManager.func_179114_b(-90, 1, 0, 0);
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179082_a(.12F, .18F, .25F, 1);
            GlStateManager.func_179086_m(16640);
            GlStateManager.func_179126_j();
            GlStateManager.func_179129_p();
            GlStateManager.func_179106_n();
            GlStateManager.func_179140_f();
            GlStateManager.func_179098_w();
            GlStateManager.func_179141_d();
            GlStateManager.func_179084_k();
            GlStateManager.func_179131_c(1, 1, 1, 1);
            mc.field_71460_t.func_175072_h();
            mc.func_110434_K().func_110577_a(TextureMap.field_110575_b);
            builder.func_181668_a(7, BlockSurfaceFormat.get());
            // setTranslation shifts each leaf by its index along x, so the neighbour lands in the
            // right half; each leaf uses its own housing texture and the world's block state at
            // its position.
            for (int index = 0; index < 2; ++index) {
                BlockPos position = root.func_177965_g(index);
                TileEntityProgrammableTrapdoor tile = (TileEntityProgrammableTrapdoor) world.func_175625_s(position);
                builder.func_178969_c(index, 0, 0);
                TEProgrammableTrapdoor.drawConfiguredLeaf(builder,
                        mc.func_147117_R().func_110572_b(
                                ScreenHousingTextures.fullTexture(tile.getHousingTexture())),
                        tile, world.func_180495_p(position), 0, 0xF000F0);
            }
            Tessellator.func_178181_a().func_78381_a();
            // glFinish makes drawing complete before the pixels are read back from fbo.
            GL11.glFinish();
            ImageIO.write(ScreenShotHelper.func_186719_a(512, 256, fbo), "png",
                    new File(output, name + ".png"));
        } finally {
            // The Tessellator builder is shared, so the translation set in the loop is reset
            // before returning.
            builder.func_178969_c(0, 0, 0);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(5889);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(5888);
            fbo.func_147608_a();
            mc.func_147110_a().func_147610_a(true);
        }
    }

    /**
     * For every side quad, compares each vertex's stored UV with the metal_side sprite sampled at
     * the vertex's in-plane position in pixels, after scaling the thickness back to block units,
     * so frame sides keep an ordinary leaf's pixel scale.
     */
    private static void nativeEdgeUvs(BufferBuilder builder, double[][] corners, int u, boolean diagonal) {
        double[][] inverse = inverse(corners);
        ByteBuffer data = builder.func_178966_f();
        int stride = BlockSurfaceFormat.get().func_177338_f();
        // The thickness axis is 1 when u is 0 and 2 otherwise; face quads lying in it are skipped.
        int depth = u == 0 ? 1 : 2;
        TextureAtlasSprite edge = Minecraft.func_71410_x().func_147117_R()
                .func_110572_b("evmevel:blocks/programmable_glass/metal_side");
        for (int i = 0; i < builder.func_178989_h(); i += 4) {
            double[][] q = new double[4][3];
            for (int vertex = 0; vertex < 4; ++vertex)
                for (int axis = 0; axis < 3; ++axis) {
                    q[vertex][axis] = inverse[axis][3];
                    for (int cell = 0; cell < 3; ++cell)
                        q[vertex][axis] += inverse[axis][cell]
                                * data.getFloat((i + vertex) * stride + cell * 4);
                }
            // plane ends as the highest axis on which all four vertices agree; -1 means the quad
            // is not axis-aligned in local space, which fails the check.
            int plane = -1;
            for (int axis = 0; axis < 3; ++axis) {
                boolean fixed = true;
                for (int other = 1; other < 4; ++other)
                    fixed &= Math.abs(q[other][axis] - q[0][axis]) < 1.0e-5;
                if (fixed)
                    plane = axis;
            }
            if (plane == depth)
                continue;
            require(plane >= 0, "edge plane absent");
            for (int vertex = 0; vertex < 4; ++vertex) {
                double[] local = q[vertex].clone();
                // Local thickness 0..1 becomes 0.125 of a block for diagonal leaves and 0.1875 for
                // regular ones; e.g. a regular vertex at thickness 1 becomes 0.1875, which is 3
                // pixels after the times-16 below.
                local[depth] *= diagonal ? .125 : .1875;
                // The two in-plane coordinates: z and y for plane 0, x and z for plane 1, x and y
                // for plane 2.
                double lx = plane == 0 ? local[2] : local[0];
                double ly = plane == 1 ? local[2] : local[1];
                // Stored UVs are read as floats at byte offsets 16 and 20 of each vertex.
                float intendedU = data.getFloat((i + vertex) * stride + 16);
                float intendedV = data.getFloat((i + vertex) * stride + 20);
                // The sprite maps pixel 0..16 onto its atlas range, and both U and V must match
                // within 1e-5.
                require(Math.abs(edge.func_94214_a(lx * 16) - intendedU) < 1.0e-5
                        && Math.abs(edge.func_94207_b(ly * 16) - intendedV) < 1.0e-5,
                        "frame side UV differs from ordinary leaf pixel scale first=" + u
                                + " diagonal=" + diagonal);
            }
        }
    }

    /**
     * Barycentric test of point (px, py) against triangle abc projected onto axes x and y.
     */
    private static boolean insideAt(double[] a, double[] b, double[] c, int x, int y, double px, double py) {
        double area = cross(a, b, c, x, y);
        // A degenerate triangle, area under 1e-8, never contains the point.
        if (Math.abs(area) < 1.0e-8)
            return false;
        // p's third coordinate stays 0, which cross ignores because it reads only axes x and y.
        double[] p = new double[3];
        p[x] = px;
        p[y] = py;
        double wa = cross(p, b, c, x, y) / area;
        double wb = cross(a, p, c, x, y) / area;
        double wc = cross(a, b, p, x, y) / area;
        // All three weights must exceed 1e-5, so a point on or very near an edge counts as
        // outside.
        return wa > 1.0e-5 && wb > 1.0e-5 && wc > 1.0e-5;
    }

    /**
     * Checks that non-frame materials draw a solid leaf: for each chosen texture, shape and
     * position, the closed leaf must cover the probe point on both faces.
     */
    private static void solidMaterials(Minecraft mc) {
        LinkedHashSet<Integer> textures = new LinkedHashSet<>();
        // The reinforced leaf is added first and LinkedHashSet keeps insertion order, so the check
        // below reads it as the first element; a repeat of it in the loop is ignored.
        textures.add(ScreenHousingTextures.screenIndex("cargo_doors/low/reinforced_leaf"));
        // Adds every visible texture that is not a valid frame or is a frame without a border.
        for (int index = 0; index < ScreenHousingTextures.IDS.length; ++index)
            if (ScreenHousingTextures.visible(index)
                    && (!FrameAppearance.valid(index) || !FrameAppearance.border(index)))
                textures.add(index);
        require(ScreenHousingTextures.texture(textures.iterator().next())
                        .endsWith("door_reinforced_leaf_low_half"),
                "reported virtual Reinforced Leaf sprite missing");
        int cases = 0;
        for (int reported : textures) {
            // A negative index fails here, before it is used to look up a texture.
            require(reported >= 0, "reported Reinforced Leaf choice missing");
            TextureAtlasSprite sprite = mc.func_147117_R()
                    .func_110572_b(ScreenHousingTextures.texture(reported));
            require(sprite != mc.func_147117_R().func_174944_f(),
                    "solid leaf sprite missing: " + reported);
            for (boolean diagonal : new boolean[] { false, true })
                for (int corner = 0; corner < 3; ++corner) {
                    Block block = Block.func_149684_b(diagonal
                            ? "evmevel:programmable_diagonal_trapdoor"
                            : "evmevel:programmable_trapdoor");
                    IBlockState state = block.func_176223_P();
                    TileEntityProgrammableTrapdoor tile = diagonal
                            ? new TileEntityProgrammableDiagonalTrapdoor()
                            : new TileEntityProgrammableTrapdoor();
                    // Every case uses the default state, no ladder and the closed pose.
                    tile.configure(reported, corner, false, 0, 0);
                    VehicleWorld world = new VehicleWorld(mc.field_71441_e,
                            VehicleStructure.display(Collections.singletonList(new VehicleStructure.Cell(
                                    BlockPos.field_177992_a, state, tile.func_189515_b(new NBTTagCompound())))));
                    tile = (TileEntityProgrammableTrapdoor) world.func_175625_s(BlockPos.field_177992_a);
                    BufferBuilder builder = new BufferBuilder(4096);
                    builder.func_181668_a(7, BlockSurfaceFormat.get());
                    TEProgrammableTrapdoor.drawConfiguredLeaf(builder, sprite, tile, state, 0, 0xF000F0);
                    builder.func_178977_d();
                    double[][] corners = diagonal
                            ? BlockProgrammableDiagonalTrapdoor.corners(state,
                                    (TileEntityProgrammableDiagonalTrapdoor) tile, 0)
                            : tile.corners(state, 0);
                    double[][] inverse = inverse(corners);
                    double[][] materials = TEProgrammableTrapdoor.materialCoordinates(tile, state);
                    // Picks the U, V and thickness axes the same way as the aperture sweep.
                    int faceCorners = diagonal && corner != 2 ? 1 : 2;
                    int u = axis(materials, 0);
                    int v = axis(materials, faceCorners);
                    int depth = 3 - u - v;
                    int stride = BlockSurfaceFormat.get().func_177338_f();
                    boolean[] covered = new boolean[2];
                    ByteBuffer data = builder.func_178966_f();
                    for (int i = 0; i < builder.func_178989_h(); i += 4) {
                        double[][] q = new double[4][3];
                        for (int vertex = 0; vertex < 4; ++vertex)
                            for (int axis = 0; axis < 3; ++axis) {
                                q[vertex][axis] = inverse[axis][3];
                                for (int cell = 0; cell < 3; ++cell)
                                    q[vertex][axis] += inverse[axis][cell]
                                            * data.getFloat((i + vertex) * stride + cell * 4);
                            }
                        // Side 0 and side 1 are the two faces at thickness 0 and 1; a quad counts
                        // only if all four vertices lie within 1e-4 of that face.
                        for (int side = 0; side < 2; ++side) {
                            boolean face = true;
                            for (double[] point : q)
                                face &= Math.abs(point[depth] - side) < .0001;
                            // && binds tighter than ||, so this skips a quad that is off this face
                            // or covers the probe in neither triangle.
                            if (!face || !inside(q[0], q[1], q[2], u, v)
                                    && !inside(q[0], q[2], q[3], u, v))
                                continue;
                            covered[side] = true;
                        }
                    }
                    // The vertex count in the message helps tell an empty draw from a leaf with a
                    // hole.
                    require(covered[0] && covered[1], "ordinary material leaf must "
                            + "cover its center on both sides, choice=" + reported
                            + " diagonal=" + diagonal + " position=" + corner
                            + " vertices=" + builder.func_178989_h());
                    ++cases;
                }
        }
        System.out.println("[evmevel][reprolab] trapdoor-solid-materials PASS cases=" + cases
                + " exact reported Reinforced Leaf virtual-half sprite, all visible "
                + "non-cutout catalog choices regular/diagonal all positions solid leaf centers");
    }

    /**
     * Same strict barycentric test as insideAt with the probe fixed at (0.473, 0.519); being off
     * the exact centre, it does not fall on a quad's 0-2 diagonal or a midline through the centre,
     * where both triangles would reject it.
     */
    private static boolean inside(double[] a, double[] b, double[] c, int u, int v) {
        double determinant = cross(a, b, c, u, v);
        if (Math.abs(determinant) < 1.0e-8)
            return false;
        double[] p = new double[3];
        p[u] = 0.473;
        p[v] = 0.519;
        double wa = cross(p, b, c, u, v) / determinant;
        double wb = cross(a, p, c, u, v) / determinant;
        double wc = cross(a, b, p, u, v) / determinant;
        return wa > 1.0e-5 && wb > 1.0e-5 && wc > 1.0e-5;
    }

    /**
     * Twice the signed area of abc in the (u, v) plane; the sign follows winding, and dividing
     * sub-areas by it in the callers gives weights that do not depend on winding.
     */
    private static double cross(double[] a, double[] b, double[] c, int u, int v) {
        return (b[u] - a[u]) * (c[v] - a[v]) - (b[v] - a[v]) * (c[u] - a[u]);
    }

    // Picks the leaf axis along which the given material coordinate changes most.
    private static int axis(double[][] uv, int component) {
        // Corner 1 << axis is one step along that axis from corner 0, so each difference is the
        // change per axis; ties keep the lower axis, e.g. changes of 0, 0 and 1 for corners 1, 2
        // and 4 give 2.
        int result = 0;
        for (int axis = 1; axis < 3; ++axis)
            if (Math.abs(uv[1 << axis][component] - uv[0][component])
                    > Math.abs(uv[1 << result][component] - uv[0][component]))
                result = axis;
        return result;
    }

    // Affine map from world coordinates into the leaf's unit box spanned by corners 1, 2 and 4.
    private static double[][] inverse(double[][] corners) {
        // Basis row c is the edge from corner 0 to corner 1 << c.
        double[][] basis = new double[3][3];
        double[][] inverse = new double[3][4];
        for (int component = 0; component < 3; ++component)
            for (int axis = 0; axis < 3; ++axis)
                basis[component][axis] = corners[1 << component][axis] - corners[0][axis];
        // Row r is the cross product of the other two edges divided by the triple product, so it
        // dots to 1 with edge r and to 0 with the others. Corners lying in one plane make the
        // triple product zero. Example: corner 0 at the origin with edges (1,0,0), (0,0.1875,0)
        // and (0,0,1) gives row 1 as (0, 1/0.1875, 0), so world y 0.1875 maps to local 1.
        for (int row = 0; row < 3; ++row) {
            double[] first = basis[(row + 1) % 3];
            double[] second = basis[(row + 2) % 3];
            for (int axis = 0; axis < 3; ++axis)
                inverse[row][axis] = first[(axis + 1) % 3] * second[(axis + 2) % 3]
                        - first[(axis + 2) % 3] * second[(axis + 1) % 3];
            double determinant = 0;
            for (int axis = 0; axis < 3; ++axis)
                determinant += inverse[row][axis] * basis[row][axis];
            for (int axis = 0; axis < 3; ++axis) {
                inverse[row][axis] /= determinant;
                // The fourth column subtracts each row applied to corner 0, so corner 0 maps to
                // local (0, 0, 0).
                inverse[row][3] -= inverse[row][axis] * corners[0][axis];
            }
        }
        return inverse;
    }

    /**
     * Draws the leaf into a 256x256 offscreen buffer through a matrix built from inverse, so the
     * leaf's local U and V fill the image, then requires the centre pixel to still show the clear
     * colour and writes the PNG.
     */
    private static void capture(Minecraft mc, File output, TileEntityProgrammableTrapdoor tile, IBlockState state,
            TextureAtlasSprite frame, double[][] inverse, int u, int v, int depth, String name, boolean oblique)
            throws Exception {
        Framebuffer fbo = new Framebuffer(256, 256, true);
        GlStateManager.func_179128_n(5889);
        GlStateManager.func_179094_E();
        GlStateManager.func_179096_D();
        // The 0..1 orthographic box matches the leaf's local unit box.
        GlStateManager.func_179130_a(0, 1, 0, 1, -32, 32);
        GlStateManager.func_179128_n(5888);
        GlStateManager.func_179094_E();
        try (TurntableRenderState saved = new TurntableRenderState()) {
            fbo.func_147610_a(true);
            GlStateManager.func_179096_D();
            FloatBuffer matrix = BufferUtils.createFloatBuffer(16);
            // local lists which inverse row feeds screen x, y and depth.
            int[] local = { u, v, depth };
            // Filled column by column, as glMultMatrix expects: rows 0 to 2 are the U, V and depth
            // rows of inverse, with depth scaled by 0.1, and row 3 is (0, 0, 0, 1), so each vertex
            // lands at its local U, V on screen.
            for (int column = 0; column < 4; ++column)
                for (int row = 0; row < 4; ++row)
                    matrix.put(row == 3 ? (column == 3 ? 1 : 0)
                            : (float) (inverse[local[row]][column] * (row == 2 ? .1 : 1)));
            matrix.flip();
            // The oblique view tilts 25 degrees about x and -25 about y around the image centre
            // (0.5, 0.5); being multiplied in before the leaf matrix, it acts on the already
            // mapped leaf.
            if (oblique) {
                GlStateManager.func_179137_b(.5, .5, 0);
                GlStateManager.func_179114_b(25, 1, 0, 0);
                GlStateManager.func_179114_b(-25, 0, 1, 0);
                GlStateManager.func_179137_b(-.5, -.5, 0);
            }
            GL11.glMultMatrix(matrix);
            GlStateManager.func_179132_a(true);
            GlStateManager.func_179082_a(.2F, .05F, .3F, 1);
            GlStateManager.func_179086_m(16640);
            GlStateManager.func_179126_j();
            GlStateManager.func_179129_p();
            GlStateManager.func_179106_n();
            GlStateManager.func_179140_f();
            GlStateManager.func_179098_w();
            GlStateManager.func_179141_d();
            // Alpha test 516 (GL_GREATER) at 0.1 keeps texels with alpha at or below 0.1 from
            // covering the clear colour.
            GlStateManager.func_179092_a(516, .1F);
            GlStateManager.func_179084_k();
            mc.field_71460_t.func_175072_h();
            mc.func_110434_K().func_110577_a(TextureMap.field_110575_b);
            BufferBuilder builder = Tessellator.func_178181_a().func_178180_c();
            builder.func_178969_c(0, 0, 0);
            builder.func_181668_a(7, BlockSurfaceFormat.get());
            TEProgrammableTrapdoor.drawConfiguredLeaf(builder, frame, tile, state, 0, 0xF000F0);
            Tessellator.func_178181_a().func_78381_a();
            GL11.glFinish();
            BufferedImage image = ScreenShotHelper.func_186719_a(256, 256, fbo);
            // Pixel (128, 128) is the image centre, near the probe used by the geometry checks.
            // The clear colour .2, .05, .3 gives about 51, 13 and 77 in 8-bit channels (0.05 x 255
            // = 12.75, 0.3 x 255 = 76.5), and each channel must be within 2 of that.
            int hole = image.getRGB(128, 128);
            require(Math.abs(((hole >> 16) & 255) - 51) < 3 && Math.abs(((hole >> 8) & 255) - 13) < 3
                    && Math.abs((hole & 255) - 77) < 3, "framebuffer aperture has backing");
            ImageIO.write(image, "png", new File(output, "trapdoor-frame-open-" + name
                    + (oblique ? "-oblique" : "") + ".png"));
        } finally {
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(5889);
            GlStateManager.func_179121_F();
            GlStateManager.func_179128_n(5888);
            fbo.func_147608_a();
            mc.func_147110_a().func_147610_a(true);
        }
    }

    /**
     * Every check fails through here, with a prefix marking the message as coming from the
     * trapdoor frame checks.
     */
    private static void require(boolean condition, String message) {
        if (!condition)
            throw new IllegalStateException("Trapdoor frame: " + message);
    }
}
