/*
 * Builds small fixture worlds of programmable glass cells and checks that the frame mesh from
 * GlassFrameModel.build matches the reference geometry that the older draw paths write into a
 * recording buffer, vertex by vertex. run drives two fixture families: flat contours (single
 * cells, neighbours, 3×3 rings) and junctions (corners, cross, T-bar), in every case unloading the
 * fixture world in a finally block. Single-cell and junction fixtures then go through
 * lightAndLayers, which checks render-layer routing, ambient occlusion and uniform light through
 * the wrapper model and the block renderers. Every check goes through require, which throws with
 * the current fixture label, so the PASS report is written only when all checks succeed.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockGlassWall;
import com.evmevel.blocks.BlockProgrammableGlass;
import com.evmevel.blocks.BlockProgrammableWall;
import com.evmevel.blocks.PanelDepth;
import com.evmevel.blocks.PanelJoins;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityProgrammableGlass;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockModelRenderer;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.block.model.ItemOverrideList;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.client.renderer.vertex.VertexFormatElement;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.BlockRenderLayer;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;
import net.minecraftforge.client.ForgeHooksClient;
import net.minecraftforge.client.MinecraftForgeClient;
import net.minecraftforge.client.model.pipeline.ForgeBlockModelRenderer;
import net.minecraftforge.common.property.IExtendedBlockState;

/** Immutable quad identity and lighting probe for {@code glass-frame-geometry.txt}. */
final class GlassFrameGeometryChecks {
    /**
     * Anchor cell for every fixture; lightAndLayers reads this position directly, so fixtures must
     * keep the tile under test here.
     */
    private static final BlockPos POS = new BlockPos(8, 80, 8);
    /**
     * Label of the fixture being checked, set before each fixture is built and prefixed to every
     * failure message by require.
     */
    private static String fixture;
    /**
     * Counts compare calls that passed every check; compare increments it only after its last
     * require.
     */
    private static int cases;
    /**
     * Running total of recorded source vertices across passing compare calls.
     */
    private static int vertices;

    static void run(Minecraft mc, File output) throws Exception {
        // Counters are reset so the report reflects only this run.
        vertices = 0;
        cases = 0;
        // The cast throws ClassCastException if the registry name resolves to a different block
        // type.
        BlockProgrammableGlass block = (BlockProgrammableGlass)
                Block.func_149684_b("evmevel:programmable_glass");
        // choice fails early when a catalog entry is missing or maps back to another texture path.
        int plain = choice("frames/frames-screen-full/frame_plain_1254");
        int light = choice("frames/frames-door-window/lights-cyan-1");
        int interior = choice("light_alloy_hull");
        int exterior = choice("dark_wall_panel");
        // -1 selects the stock front (expectedSprites then expects the rail texture); the other
        // two are catalog entries.
        int[] fronts = {-1, plain, light};
        // Flat loop: 2 rotations × 3 depths × 3 fronts × 6 contours gives 108 fixtures, each
        // passing through compare once.
        for (boolean rotated : new boolean[]{false, true}) {
            for (int depth = 0; depth < 3; depth++) {
                for (int front : fronts) {
                    // Contour 0 is a lone cell, 1 adds the right neighbour, 2 the cell above, 3
                    // both, 4 the full 3×3 ring and 5 the ring without its top-right corner.
                    for (int shape = 0; shape < 6; shape++) {
                        EnumFacing facing = rotated ? EnumFacing.EAST : EnumFacing.NORTH;
                        fixture = "flat rotated=" + rotated + " depth=" + depth
                                + " front=" + front + " contour=" + shape;
                        List<VehicleStructure.Cell> cells = new ArrayList<>();
                        IBlockState state = state(block, facing, depth);
                        add(cells, state, POS, facing, front, interior, exterior);
                        EnumFacing right = facing.func_176746_e();
                        if (shape == 1 || shape == 3) {
                            add(cells, state, POS.func_177972_a(right), facing, front,
                                    interior, exterior);
                        }
                        if (shape == 2 || shape == 3) {
                            add(cells, state, POS.func_177984_a(), facing, front,
                                    interior, exterior);
                        }
                        if (shape >= 4) {
                            for (int x = -1; x <= 1; x++) {
                                for (int y = -1; y <= 1; y++) {
                                    // Skips the centre, already added, and for contour 5 the (1,
                                    // 1) corner.
                                    if ((x != 0 || y != 0) && (shape != 5 || x != 1 || y != 1)) {
                                        add(cells, state, POS.func_177967_a(right, x).func_177981_b(y),
                                                facing, front, interior, exterior);
                                    }
                                }
                            }
                        }
                        VehicleWorld world = new VehicleWorld(mc.field_71441_e,
                                VehicleStructure.display(cells));
                        // The try/finally unloads surface groups even when a require throws, so
                        // one failing fixture cannot leave its world registered.
                        try {
                            TileEntityProgrammableGlass tile =
                                    (TileEntityProgrammableGlass) world.func_175625_s(POS);
                            // Expected frame mask indexed by contour, e.g. 15 for the lone cell
                            // and 0 for the full ring.
                            int[] masks = {15, 13, 7, 133, 0, 128};
                            require(GlassSurfaceGroups.frameMask(tile) == masks[shape],
                                    "local contour mask");
                            GlassFrameModel.Mesh mesh = compare(tile, state,
                                    DefaultVertexFormats.field_176600_a);
                            // A frame carried by the vehicle world must be neither supported by
                            // nor rendered through GlassFrameChunks.
                            require(!GlassFrameChunks.supported(tile, state)
                                    && !GlassFrameChunks.rendered(tile),
                                    "carried frame entered native publication");
                            // Material and layer checks need the lone cell, whose frame is not
                            // altered by neighbours.
                            if (shape == 0) {
                                if (front == plain) {
                                    require(!mesh.translucent.isEmpty(),
                                            "authored partial alpha lost blending");
                                }
                                // With a stock front the rail sprite must make up all of the
                                // translucent list and none of the cutout list.
                                if (front < 0) {
                                    require(!mesh.translucent.isEmpty()
                                            && !mesh.cutout.isEmpty(),
                                            "stock front/custom side alpha partition missing");
                                    TextureAtlasSprite rail = mc.func_147117_R()
                                            .func_110572_b("evmevel:blocks/space_doors/medium/double_frame_metal");
                                    for (BakedQuad quad : mesh.translucent) {
                                        require(quad.func_187508_a() == rail,
                                                "opaque side material moved into blending");
                                    }
                                    for (BakedQuad quad : mesh.cutout) {
                                        require(quad.func_187508_a() != rail,
                                                "antialiased stock front lost blending");
                                    }
                                }
                                lightAndLayers(mc, block, world, tile, state, mesh);
                                // formats runs only for the unrotated, depth-0, plain-front lone
                                // cell.
                                if (!rotated && depth == 0 && front == plain) {
                                    formats(tile, state, mesh);
                                }
                            }
                        } finally {
                            GlassSurfaceGroups.unload(world);
                        }
                    }
                }
            }
        }
        // Junction loop: for each facing in this array, 3 depths × 4 topologies × 3 fronts.
        for (EnumFacing facing : EnumFacing.field_176754_o) {
            for (int depth = 0; depth < 3; depth++) {
                for (int shape = 0; shape < 4; shape++) {
                    for (int front : new int[]{-1, plain, light}) {
                        fixture = "junction facing=" + facing + " depth=" + depth
                                + " topology=" + shape + " front=" + front;
                        List<VehicleStructure.Cell> cells = new ArrayList<>();
                        IBlockState state = state(block, facing, depth);
                        // With a stock front the centre cell also gets -1 side textures, while the
                        // neighbours keep the catalog sides.
                        add(cells, state, POS, facing, front,
                                front < 0 ? -1 : interior,
                                front < 0 ? -1 : exterior);
                        // Arm cells use a perpendicular facing; topology 0 has only the forward
                        // arm, 1 only the backward arm, 2 and 3 both arms plus a same-facing
                        // neighbour on one side, and 2 also one on the other side.
                        EnumFacing arm = facing.func_176746_e();
                        IBlockState armState = state(block, arm, depth);
                        if (shape != 1) {
                            add(cells, armState, POS.func_177972_a(facing), arm, front,
                                    interior, exterior);
                        }
                        if (shape != 0) {
                            add(cells, armState,
                                    POS.func_177972_a(facing.func_176734_d()), arm, front,
                                    interior, exterior);
                        }
                        if (shape >= 2) {
                            add(cells, state, POS.func_177972_a(facing.func_176735_f()),
                                    facing, front, interior, exterior);
                        }
                        if (shape == 2) {
                            add(cells, state, POS.func_177972_a(facing.func_176746_e()),
                                    facing, front, interior, exterior);
                        }
                        VehicleWorld world = new VehicleWorld(mc.field_71441_e,
                                VehicleStructure.display(cells));
                        try {
                            TileEntityProgrammableGlass tile =
                                    (TileEntityProgrammableGlass) world.func_175625_s(POS);
                            // Every topology must form a corner; only topology 3 must also form a
                            // bar.
                            require(PanelJoins.flatCorner(state, world, POS) != null,
                                    "missing junction fixture");
                            require((PanelJoins.flatBar(state, world, POS) != null) == (shape == 3),
                                    "T-bar fixture shape");
                            GlassFrameModel.Mesh mesh = compare(tile, state,
                                    DefaultVertexFormats.field_176600_a);
                            // Junction frames must stay entirely out of the translucent layer.
                            require(mesh.translucent.isEmpty(),
                                    "released opaque corner/bar changed blend policy");
                            lightAndLayers(mc, block, world, tile, state, mesh);
                        } finally {
                            GlassSurfaceGroups.unload(world);
                        }
                    }
                }
            }
        }
        // Reached only when no require threw, so the counts describe a fully passing run.
        String result = "glass-frame-geometry PASS cases=" + cases
                + " vertices=" + vertices
                + " positions UVs normals sprites two-sided flat contours corners"
                + " cross T-bar depth facing alpha layers uniform/emissive light"
                + " immutable formats carried fallback";
        // The report file is written as UTF-8 into the output directory and closed by
        // try-with-resources.
        try (PrintWriter report = new PrintWriter(new File(output,
                "glass-frame-geometry.txt"), "UTF-8")) {
            report.println(result);
        }
        System.out.println("[evmevel][reprolab] " + result);
    }

    private static int choice(String name) {
        // Requires a non-negative index whose texture is exactly the blocks path for the same
        // name.
        int value = ScreenHousingTextures.screenIndex(name);
        require(value >= 0 && ScreenHousingTextures.texture(value).equals(
                "evmevel:blocks/" + name), "missing catalog fixture " + name);
        return value;
    }

    private static IBlockState state(BlockProgrammableGlass block, EnumFacing facing,
            int depth) {
        // ROTATED is true for facings on the X axis, so EAST sets it and NORTH clears it.
        return block.func_176223_P()
                .func_177226_a(BlockGlassWall.ROTATED, facing.func_176740_k() == EnumFacing.Axis.X)
                .func_177226_a(BlockGlassWall.DEPTH, Integer.valueOf(depth));
    }

    private static void add(List<VehicleStructure.Cell> cells, IBlockState state,
            BlockPos pos, EnumFacing facing, int front, int interior, int exterior) {
        // The tile is used only to serialize position, facing and frame appearance into the cell's
        // NBT.
        TileEntityProgrammableGlass tile = new TileEntityProgrammableGlass();
        tile.func_174878_a(pos);
        tile.setPanelFacing(facing);
        tile.frameAppearance.front = front;
        tile.frameAppearance.interior = interior;
        tile.frameAppearance.exterior = exterior;
        cells.add(new VehicleStructure.Cell(pos, state, tile.func_189515_b(new NBTTagCompound())));
    }

    private static GlassFrameModel.Mesh compare(TileEntityProgrammableGlass tile,
            IBlockState state, VertexFormat format) {
        // Builds the mesh, then replays the reference drawing into a Recorder to compare each
        // vertex.
        GlassFrameModel.Mesh mesh = GlassFrameModel.build(tile, state, format);
        Recorder source = new Recorder();
        BlockProgrammableWall.FlatCorner corner = PanelJoins.flatCorner(state,
                tile.func_145831_w(), tile.func_174877_v());
        BlockProgrammableWall.FlatCorner bar = PanelJoins.flatBar(state,
                tile.func_145831_w(), tile.func_174877_v());
        double angle;
        double depth;
        // Without a corner the plain frame mesh is drawn, rotated -90 degrees when ROTATED is set
        // and shifted by the depth offset; joins take 180 minus the flat facing's angle and add no
        // depth.
        if (corner == null) {
            GlassFrameMesh.get(tile).draw(source, 0, 0);
            angle = ((Boolean) state.func_177229_b(BlockGlassWall.ROTATED)).booleanValue() ? -90 : 0;
            depth = PanelDepth.offset(((Integer) state.func_177229_b(BlockGlassWall.DEPTH))
                    .intValue());
        } else {
            angle = 180 - PanelJoins.flatFacing(state, tile.func_145831_w(), tile.func_174877_v())
                    .func_185119_l();
            depth = 0;
            if (bar == null) {
                TEProgrammableGlass.meshes(tile, state, corner).frame.draw(source, 0, 0);
            } else {
                // A bar is drawn as a stem part and a cross part, both sized from the front arm
                // length.
                FlatPanelBarRenderer.Material stem = FlatPanelBarRenderer.material(tile, state);
                FlatPanelBarRenderer.Material cross = FlatPanelBarRenderer.barMaterial(tile, state,
                        bar.frontArm.doubleValue());
                FlatPanelBarRenderer.part(stem.opaque, 0, 0, bar.frontArm.doubleValue(),
                        stem.depth, stem.left, stem.width, 0.02).draw(source, 0, 0);
                FlatPanelBarRenderer.part(cross.opaque, 3, 5, bar.frontArm.doubleValue(),
                        cross.depth, cross.left, cross.width, 0.02).draw(source, 0, 0);
            }
        }
        // Mesh quads come in front/back pairs built from one four-vertex source quad, so 10 mesh
        // quads need 20 source points; the message reports mesh vertices (quads × 4) against
        // source points.
        require(mesh.quads.size() * 2 == source.points.size(),
                "two-sided vertex count actual=" + mesh.quads.size() * 4
                        + " source=" + source.points.size());
        // The mesh must hold its own equal copy of the format, so later changes to the caller's
        // format cannot reach it; formats relies on this.
        require(mesh.format != format && mesh.format.equals(format), "format was not snapshotted");
        Set<TextureAtlasSprite> sprites = expectedSprites(tile);
        double sine = Math.sin(Math.toRadians(angle));
        double cosine = Math.cos(Math.toRadians(angle));
        // Steps by two because index q is the front quad and q + 1 its reversed back face.
        for (int q = 0; q < mesh.quads.size(); q += 2) {
            BakedQuad quad = mesh.quads.get(q);
            BakedQuad back = mesh.quads.get(q + 1);
            int[] data = quad.func_178209_a();
            int[] reverse = back.func_178209_a();
            int stride = mesh.format.func_181719_f();
            // The UV element offset is in bytes and is divided by 4 to index int words of the
            // vertex data.
            int uv = mesh.format.func_177344_b(0) / 4;
            require(data.length == stride * 4 && reverse.length == data.length,
                    "record stride mismatch");
            require(quad.func_187508_a() == back.func_187508_a()
                    && sprites.contains(quad.func_187508_a()), "authored sprite identity lost");
            require(!quad.shouldApplyDiffuseLighting()
                    && quad.func_178211_c() == -1, "frame color policy changed");
            for (int v = 0; v < 4; v++) {
                // Source points for pair q start at q * 2, since each pair consumes four points.
                float[] point = source.points.get(q * 2 + v);
                // Pixel coordinates become block-centred units and are rotated about the block
                // centre; with angle -90, a point at x=16, z=8 and depth 0 gives x=0.5, z=0 and
                // lands at X=0.5, Z=1.0.
                double x = point[0] / 16.0 - 0.5;
                double z = (point[2] + depth) / 16.0 - 0.5;
                int at = v * stride;
                near(Float.intBitsToFloat(data[at]), 0.5 + cosine * x + sine * z, "X");
                near(Float.intBitsToFloat(data[at + 1]), point[1] / 16.0, "Y");
                near(Float.intBitsToFloat(data[at + 2]), 0.5 - sine * x + cosine * z, "Z");
                // UVs must match the source floats bit for bit, not just within tolerance.
                require(data[at + uv] == Float.floatToRawIntBits(point[3])
                        && data[at + uv + 1] == Float.floatToRawIntBits(point[4]),
                        "atlas UV changed");
                TextureAtlasSprite sprite = quad.func_187508_a();
                // The 1e-6 slack absorbs float rounding at the sprite's edges.
                require(point[3] >= sprite.func_94209_e() - 1e-06
                        && point[3] <= sprite.func_94212_f() + 1e-06
                        && point[4] >= sprite.func_94206_g() - 1e-06
                        && point[4] <= sprite.func_94210_h() + 1e-06,
                        "UV outside assigned sprite");
                // The source normal is rotated by the same angle, and the quad's face must be the
                // facing nearest that rotated vector.
                double nx = cosine * point[5] + sine * point[7];
                double nz = -sine * point[5] + cosine * point[7];
                require(quad.func_178210_d() == EnumFacing.func_176737_a(
                        (float) nx, point[6], (float) nz), "face does not follow source normal");
                // Packed normals are checked only when the format has a normal element, one signed
                // byte per axis scaled by 127.
                if (mesh.format.func_177350_b()) {
                    int packed = data[at + mesh.format.func_177342_c() / 4];
                    near((byte) packed / 127.0, quantize(nx), "NX");
                    near((byte) (packed >> 8) / 127.0, quantize(point[6]), "NY");
                    near((byte) (packed >> 16) / 127.0, quantize(nz), "NZ");
                }
                // Vertex colour must be all bits set.
                require(data[at + mesh.format.func_177340_e() / 4] == -1, "vertex color changed");
                // The back face lists vertices 0, 3, 2, 1 of the front, i.e. index (4 - v) & 3,
                // and every attribute word must be identical.
                for (int word = 0; word < stride; word++) {
                    require(data[at + word] == reverse[((4 - v) & 3) * stride + word],
                            "reverse winding changed attached attributes");
                }
            }
        }
        // Equal total size plus an identity set of that same size shows the two layer lists share
        // no quad and repeat none.
        require(mesh.cutout.size() + mesh.translucent.size() == mesh.quads.size(),
                "layer split lost/duplicated geometry");
        Set<BakedQuad> partition = Collections.newSetFromMap(new IdentityHashMap<>());
        partition.addAll(mesh.cutout);
        partition.addAll(mesh.translucent);
        require(partition.size() == mesh.quads.size(), "layer partition overlaps");
        // Counted only after every check for this mesh has passed.
        cases++;
        vertices += source.points.size();
        return mesh;
    }

    private static Set<TextureAtlasSprite> expectedSprites(TileEntityProgrammableGlass tile) {
        // An identity set, because sprites are compared by reference elsewhere in compare.
        Set<TextureAtlasSprite> result = Collections.newSetFromMap(new IdentityHashMap<>());
        TextureMap atlas = Minecraft.func_71410_x().func_147117_R();
        // Rail, interior and exterior names fall back to the given defaults; the front is the rail
        // texture for -1 and the catalog texture otherwise.
        String[] names = {
                tile.frameAppearance.rail("evmevel:blocks/space_doors/medium/double_frame_metal"),
                tile.frameAppearance.interior("evmevel:blocks/programmable_glass/metal_side"),
                tile.frameAppearance.exterior("evmevel:blocks/programmable_glass/metal_side"),
                tile.frameAppearance.front < 0
                        ? "evmevel:blocks/space_doors/medium/double_frame_metal"
                        : ScreenHousingTextures.texture(tile.frameAppearance.front)
        };
        for (String name : names) {
            TextureAtlasSprite sprite = atlas.func_110572_b(name);
            result.add(sprite);
            // Each base sprite also admits four edge variants from FrameEdgeTextures.
            for (int side = 0; side < 4; side++) {
                result.add(FrameEdgeTextures.edge(sprite, side));
            }
        }
        return result;
    }

    private static void formats(TileEntityProgrammableGlass tile, IBlockState state,
            GlassFrameModel.Mesh initial) {
        int width = initial.format.func_181719_f();
        // Snapshot of the first quad's data, used to detect later mutation of the initial mesh.
        int[] retained = initial.quads.get(0).func_178209_a().clone();
        VertexFormat mutable = VehicleVertexFormatRuntimeChecks.format(true);
        // Built before the format is changed, so this mesh records the extended width.
        GlassFrameModel.Mesh extended = compare(tile, state, mutable);
        int extendedWidth = extended.format.func_181719_f();
        // Clears the mutable format and refills it with the elements of format(false), changing it
        // in place.
        mutable.func_177339_a();
        for (VertexFormatElement element : VehicleVertexFormatRuntimeChecks.format(false)
                .func_177343_g()) {
            mutable.func_181721_a(element);
        }
        require(extended.format.func_181719_f() == extendedWidth
                && extended.quads.get(0).func_178209_a().length == 4 * extendedWidth,
                "mutable global format rewrote retained records");
        // A build after the change must follow the new width, while the earlier meshes keep
        // theirs.
        GlassFrameModel.Mesh restored = compare(tile, state, mutable);
        require(restored.format.func_181719_f() == mutable.func_181719_f(),
                "format switch retained old width");
        require(initial.format.func_181719_f() == width
                && Arrays.equals(retained, initial.quads.get(0).func_178209_a()),
                "another format build mutated prior mesh");
    }

    private static void lightAndLayers(Minecraft mc, BlockProgrammableGlass block,
            VehicleWorld world, TileEntityProgrammableGlass tile, IBlockState state,
            GlassFrameModel.Mesh mesh) {
        // Corners and bars carry no emission; other frames use the appearance's light value.
        int emission = PanelJoins.flatCorner(state, world, POS) == null
                ? tile.frameAppearance.light() : 0;
        // The tile carries the mesh and light for the chunk path; both are cleared at the end.
        tile.frameChunkMesh = mesh;
        tile.frameChunkLight = emission;
        // Proxy world whose (BlockPos, int) int method returns light that varies by position, so a
        // result sampled from a neighbour would differ from the value at POS; every other call
        // goes to the fixture world.
        IBlockAccess access = (IBlockAccess) Proxy.newProxyInstance(
                GlassFrameGeometryChecks.class.getClassLoader(),
                new Class[]{IBlockAccess.class}, (proxy, method, args) -> {
                    if (method.getReturnType() == int.class && Arrays.equals(
                            method.getParameterTypes(), new Class[]{BlockPos.class, int.class})) {
                        BlockPos p = (BlockPos) args[0];
                        // Sky is 4 + x mod 6 shifted left by 20, block is max(requested, 2 + (z &
                        // 3)) shifted left by 4; at POS (8, 80, 8) with emission 0 this gives sky
                        // 6, block 2, i.e. 0x600020.
                        return (4 + Math.floorMod(p.func_177958_n(), 6) << 20)
                                | Math.max(((Integer) args[1]).intValue(),
                                2 + (p.func_177952_p() & 3)) << 4;
                    }
                    return method.invoke(world, args);
                });
        IBlockState extended = block.getExtendedState(
                block.func_176221_a(state, access, POS), access, POS);
        int expected = access.func_175626_b(POS, emission);
        // Emissive frames expect full block light: with emission 15 at POS, 0x6000F0.
        if (emission > 0) {
            expected = (expected & ~0xFFFF) | 0xF0;
        }
        // The packed light read at each face neighbour must equal the value at POS, so the frame
        // is lit uniformly.
        for (EnumFacing face : EnumFacing.field_82609_l) {
            require(extended.func_185889_a(access, POS.func_177972_a(face)) == expected,
                    "frame substituted neighbour light");
        }
        // Through the real fixture world the extended state must expose no native frame mesh.
        require(((IExtendedBlockState) block.getExtendedState(state, world, POS))
                .getValue(BlockProgrammableGlass.FRAME_MESH) == null,
                "carried access exposed native mesh");
        // A one-element array lets the anonymous model count delegations.
        int[] delegated = {0};
        IBakedModel base = new IBakedModel() {
            @Override
            public List<BakedQuad> func_188616_a(IBlockState state, EnumFacing side,
                    long seed) {
                delegated[0]++;
                return mesh.quads;
            }

            @Override
            public boolean func_177555_b() {
                return true;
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
                return mc.func_147117_R().func_174944_f();
            }

            @Override
            public ItemOverrideList func_188617_f() {
                return ItemOverrideList.field_188022_a;
            }
        };
        GlassFrameModel model = new GlassFrameModel(base);
        // The current render layer is restored in finally so later rendering sees the layer it had
        // before.
        BlockRenderLayer previous = MinecraftForgeClient.getRenderLayer();
        try {
            ForgeHooksClient.setRenderLayer(BlockRenderLayer.SOLID);
            // In SOLID the wrapper must hand back the base model's list itself, after exactly one
            // delegation.
            require(model.func_188616_a(extended, null, 0L) == mesh.quads
                    && delegated[0] == 1, "stock delegate lost");
            ForgeHooksClient.setRenderLayer(BlockRenderLayer.CUTOUT_MIPPED);
            require(model.func_188616_a(extended, null, 0L) == mesh.cutout, "cutout routing");
            // CUTOUT must route to the same cutout list as CUTOUT_MIPPED.
            ForgeHooksClient.setRenderLayer(BlockRenderLayer.CUTOUT);
            require(model.func_188616_a(extended, null, 0L) == mesh.cutout,
                    "OptiFine no-mipmap cutout routing");
            ForgeHooksClient.setRenderLayer(BlockRenderLayer.TRANSLUCENT);
            require(model.func_188616_a(extended, null, 0L) == mesh.translucent,
                    "translucent routing");
            // Ambient occlusion is off for the extended state and left to the base model for the
            // plain state.
            require(!model.isAmbientOcclusion(extended) && model.isAmbientOcclusion(state),
                    "custom/default AO policy");
            // Side-specific queries stay empty even though the base model returns quads for every
            // side.
            for (EnumFacing face : EnumFacing.field_82609_l) {
                require(model.func_188616_a(extended, face, 0L).isEmpty(),
                        "custom side quads duplicated");
            }
        } finally {
            ForgeHooksClient.setRenderLayer(previous);
        }
        // Model with quads only on the unculled list and ambient occlusion off, fed to the block
        // renderers.
        IBakedModel full = new IBakedModel() {
            @Override
            public List<BakedQuad> func_188616_a(IBlockState state, EnumFacing side,
                    long seed) {
                return side == null ? mesh.quads : Collections.emptyList();
            }

            @Override
            public boolean func_177555_b() {
                return false;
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
                return mc.func_147117_R().func_174944_f();
            }

            @Override
            public ItemOverrideList func_188617_f() {
                return ItemOverrideList.field_188022_a;
            }
        };
        // Both the vanilla and the Forge renderer must reproduce the uniform light.
        for (BlockModelRenderer renderer : new BlockModelRenderer[]{
                new BlockModelRenderer(mc.func_184125_al()),
                new ForgeBlockModelRenderer(mc.func_184125_al())}) {
            BufferBuilder buffer = new BufferBuilder(65536);
            // Mode 7 is quads, in the block vertex format.
            buffer.func_181668_a(7, DefaultVertexFormats.field_176600_a);
            renderer.func_187497_c(access, full, extended, POS, buffer, false, 0L);
            buffer.func_178977_d();
            // Every mesh quad must be emitted, four vertices each, because side culling is off.
            require(buffer.func_178989_h() == mesh.quads.size() * 4, "terrain renderer count");
            ByteBuffer bytes = buffer.func_178966_f();
            VertexFormat format = buffer.func_178973_g();
            for (int v = 0; v < buffer.func_178989_h(); v++) {
                // The second UV element of the block format holds the lightmap; each vertex must
                // carry the expected packed light.
                require(bytes.getInt(v * format.func_177338_f() + format.func_177344_b(1)) == expected,
                        "terrain renderer changed uniform/emissive light");
            }
        }
        // Clears the chunk fields set above for this check.
        tile.frameChunkMesh = null;
        tile.frameChunkLight = 0;
    }

    /**
     * Captures position, UV and normal per vertex into an 8-float record (0–2 position, 3–4 UV,
     * 5–7 normal); colour and lightmap calls are ignored and nothing is written to the byte
     * buffer.
     */
    private static final class Recorder extends BufferBuilder {
        final List<float[]> points = new ArrayList<>();
        private final float[] point = new float[8];

        Recorder() {
            // Small capacity is enough because the overridden methods never write to the
            // underlying buffer.
            super(16);
        }

        @Override
        public BufferBuilder func_181662_b(double x, double y, double z) {
            point[0] = (float) x;
            point[1] = (float) y;
            point[2] = (float) z;
            return this;
        }

        @Override
        public BufferBuilder func_187315_a(double u, double v) {
            point[3] = (float) u;
            point[4] = (float) v;
            return this;
        }

        @Override
        public BufferBuilder func_181663_c(float x, float y, float z) {
            point[5] = x;
            point[6] = y;
            point[7] = z;
            return this;
        }

        @Override
        public BufferBuilder func_181669_b(int r, int g, int b, int a) {
            return this;
        }

        @Override
        public BufferBuilder func_187314_a(int sky, int block) {
            return this;
        }

        @Override
        public void func_181675_d() {
            // The scratch array is reused for every vertex, so each record is cloned.
            points.add(point.clone());
        }
    }

    private static double quantize(double value) {
        // Rounds to six decimals to drop float noise, then truncates toward zero into a signed
        // byte; 0.5 becomes 63.5, then 63, then 63/127.
        return (byte) (int) (Math.rint(value * 127.0 * 1000000.0) / 1000000.0) / 127.0;
    }

    private static void near(double actual, double expected, String field) {
        // NaN or infinite values fail, and the difference must stay below 1e-6.
        require(Double.isFinite(actual) && Double.isFinite(expected)
                && Math.abs(actual - expected) < 0.000001,
                field + " " + actual + " != " + expected);
    }

    private static void require(boolean value, String reason) {
        if (!value) {
            // The fixture label identifies which of the looped cases failed.
            throw new IllegalStateException("Glass frame geometry " + fixture + ": " + reason);
        }
    }

    /**
     * Static checks only; instances are not created.
     */
    private GlassFrameGeometryChecks() {}
}
