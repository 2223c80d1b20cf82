/*
 * Checks the ordinary liquid renderer against each programmable contact block: for each block id,
 * mode, facing and inversion it places the contact at one fixed position, fills the contact's two
 * contained parts in three patterns, puts each of four liquids on each of the six neighbours in
 * turn, renders that liquid and tests the quads. run drives the loops and owns every world change,
 * clearing the seven touched positions in its finally block. render turns BufferBuilder output
 * into per-quad arrays of local position and UV. assertStill and contains are the geometric checks
 * over those arrays, and require turns any failed check into an IllegalStateException that ends
 * the run.
 */
package com.evmevel.client;

import com.evmevel.blocks.ContainedFluids;
import com.evmevel.blocks.WaterloggedParts;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.BlockLiquid;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.init.Blocks;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/** Compares ordinary Minecraft fluid rendering with every programmable contact. */
final class NativeFluidContactChecks {
    /**
     * Stops at the first broken expectation; only when every case passes and both sample counters
     * exceed 1000 does it print the PASS line. output is used only for the single saved capture.
     */
    static void run(Minecraft mc, File output) throws Exception {
        World world = mc.field_71441_e;
        // The block here and its six neighbours are overwritten and cleared again, so nothing at
        // this spot survives the run.
        BlockPos pos = new BlockPos(310, 36, 142);
        String[] ids = {"programmable_wall", "programmable_porthole_wall",
                        "programmable_glass", "programmable_diagonal_wall",
                        "programmable_diagonal_porthole", "programmable_diagonal_glass",
                        "programmable_door", "programmable_trapdoor",
                        "programmable_diagonal_trapdoor"};
        // cases counts one per liquid, fill pattern and neighbour face; wetSamples and drySamples
        // count grid points that passed each sampling check; stillVertices sums the counts
        // returned by assertStill.
        int cases = 0;
        int wetSamples = 0;
        int drySamples = 0;
        int stillVertices = 0;
        try {
            for (String id : ids) {
                for (int depth = 0; depth < 3; depth++)
                for (EnumFacing surfaceFacing : EnumFacing.field_176754_o)
                for (boolean cavity : new boolean[]{false, true}) {
                    Block block = Block.func_149684_b("evmevel:" + id);
                    IBlockState contact = block.func_176223_P();
                    // Each block family keeps its orientation in different properties: glass keeps
                    // only whether the facing lies on the X axis, and doors and the final fallback
                    // keep only the facing, so depth and cavity do not change the state for those.
                    if (block instanceof com.evmevel.blocks.BlockProgrammableWall)
                        contact = contact.func_177226_a(com.evmevel.blocks.BlockProgrammableWall.FACING,
                                                       surfaceFacing)
                                         .func_177226_a(com.evmevel.blocks.BlockProgrammableWall.INVERTED,
                                                       cavity)
                                         .func_177226_a(com.evmevel.blocks.BlockProgrammableWall.DEPTH,
                                                       depth);
                    else if (block instanceof com.evmevel.blocks.BlockProgrammableGlass)
                        contact = contact.func_177226_a(com.evmevel.blocks.BlockGlassWall.ROTATED,
                                                       surfaceFacing.func_176740_k() == net.minecraft.util.EnumFacing.Axis.X)
                                         .func_177226_a(com.evmevel.blocks.BlockGlassWall.DEPTH,
                                                       depth);
                    else if (block instanceof com.evmevel.blocks.BlockConfigurableSpaceDoor)
                        contact = contact.func_177226_a(com.evmevel.blocks.BlockVandorDoor.FACING,
                                                       surfaceFacing);
                    else
                        contact = contact.func_177226_a(com.evmevel.blocks.BlockProgrammableTrapdoor.field_176284_a,
                                                       surfaceFacing);
                    world.func_180501_a(pos, contact, 2);
                    TileEntity contactTile = world.func_175625_s(pos);
                    // A TileEntityAnimatedScreenSelector here must come from a
                    // BlockProgrammableWall, or the cast throws ClassCastException; diagonal
                    // shapes also get the depth through the tile.
                    if (contactTile instanceof com.evmevel.tiles.TileEntityAnimatedScreenSelector
                            && ((com.evmevel.blocks.BlockProgrammableWall) block).isDiagonalShape())
                        ((com.evmevel.tiles.TileEntityAnimatedScreenSelector)
                                contactTile).setDiagonalGeometry(depth, 0);
                    // The glass state keeps only the axis, so the tile is given the full facing.
                    if (contactTile instanceof com.evmevel.tiles.TileEntityProgrammableGlass)
                        ((com.evmevel.tiles.TileEntityProgrammableGlass) contactTile)
                                .setPanelFacing(surfaceFacing);
                    // The same ContainedFluids is reused for every liquid and fill pattern below;
                    // both of its slots are rewritten each time, so nothing carries over between
                    // patterns.
                    ContainedFluids contained = WaterloggedParts.data(contactTile);
                    for (Block liquid : new Block[]{Blocks.field_150355_j, Blocks.field_150358_i,
                                                    Blocks.field_150353_l, Blocks.field_150356_k})
                    for (int filled = 0; filled < 3; filled++) {
                        // The first two liquid blocks use WATER and the last two use LAVA, so the
                        // contained fluid always matches the kind of the neighbouring liquid.
                        net.minecraftforge.fluids.Fluid contactFluid =
                                liquid == Blocks.field_150355_j || liquid == Blocks.field_150358_i
                                        ? net.minecraftforge.fluids.FluidRegistry.WATER
                                        : net.minecraftforge.fluids.FluidRegistry.LAVA;
                        // Fill patterns: filled 0 gives slot 0 fluid and slot 1 null, filled 1
                        // gives slot 0 null and slot 1 fluid, and filled 2 fills both slots.
                        contained.set(0, filled == 1 ? null
                                : new net.minecraftforge.fluids.FluidStack(contactFluid, 1000));
                        contained.set(1, filled == 0 ? null
                                : new net.minecraftforge.fluids.FluidStack(contactFluid, 1000));
                    // Only one neighbour holds liquid at a time, because each is cleared at the
                    // end of its iteration.
                    for (EnumFacing face : EnumFacing.values()) {
                        BlockPos target = pos.func_177972_a(face);
                        IBlockState state = liquid.func_176223_P();
                        // The second block of each pair gets field_176367_b set to 4; the first
                        // keeps its default state.
                        if (liquid == Blocks.field_150358_i || liquid == Blocks.field_150356_k) {
                            state = state.func_177226_a(BlockLiquid.field_176367_b, 4);
                        }
                        world.func_180501_a(target, state, 2);
                        List<double[][]> quads = render(mc, world, target, state);
                        require(!quads.isEmpty(), "ordinary liquid still renders");
                        // Quads come back relative to target; adding the face offset moves them
                        // into the contact block's frame. For EAST, a vertex at x=0 of the target
                        // becomes x=1.
                        for (double[][] quad : quads) {
                            for (double[] vertex : quad) {
                                vertex[0] += face.func_82601_c();
                                vertex[1] += face.func_96559_d();
                                vertex[2] += face.func_82599_e();
                            }
                        }
                        // plane is the contact cube's side facing the neighbour. For EAST the axis
                        // is 0 and the plane is 1.0; for WEST the axis is 0 and the plane is 0.0.
                        int axis = face.func_176740_k() == EnumFacing.Axis.X ? 0
                                 : face.func_176740_k() == EnumFacing.Axis.Y ? 1 : 2;
                        double plane = face.func_176743_c() == EnumFacing.AxisDirection.POSITIVE
                                ? 1.0 : 0.0;
                        stillVertices += assertStill(quads, axis, plane,
                                new net.minecraftforge.fluids.FluidStack(contactFluid, 1000));
                        // With both parts wet, any quad lying flat on the contact plane must have
                        // a zero cross product, meaning no area.
                        for (double[][] quad : quads) {
                            boolean flatContact = true;
                            for (double[] vertex : quad) {
                                flatContact &= Math.abs(vertex[axis] - plane) < 0.003;
                            }
                            if (!flatContact) {
                                continue;
                            }
                            net.minecraft.util.math.Vec3d a = new net.minecraft.util.math.Vec3d(
                                    quad[0][0], quad[0][1], quad[0][2]);
                            net.minecraft.util.math.Vec3d b = new net.minecraft.util.math.Vec3d(
                                    quad[1][0], quad[1][1], quad[1][2]);
                            net.minecraft.util.math.Vec3d c = new net.minecraft.util.math.Vec3d(
                                    quad[2][0], quad[2][1], quad[2][2]);
                            // The cross product of edges a→b and a→c vanishes only when the first
                            // three vertices are collinear or coincide.
                            net.minecraft.util.math.Vec3d n = b.func_178788_d(a).func_72431_c(
                                    c.func_178788_d(a));
                            if (filled == 2) {
                                require(n.func_189985_c() < 1.0e-12,
                                    "native water film over a fully wet solid/pane contact "
                                    + id + " face=" + face + " mode=" + depth
                                    + " facing=" + surfaceFacing);
                            }
                        }
                        // Vertical faces are not sampled. The other faces get a 7×7 grid on the
                        // plane, offset off the eighths; a=1, b=1 gives (1.17/8, 1.29/8) =
                        // (0.14625, 0.16125).
                        if (axis != 1)
                        for (int a = 1; a < 8; a++)
                        for (int b = 1; b < 8; b++) {
                            double[] local = new double[3];
                            local[axis] = plane;
                            local[(axis + 1) % 3] = (a + 0.17) / 8.0;
                            local[(axis + 2) % 3] = (b + 0.29) / 8.0;
                            // The sample is pushed 0.02 against the face direction, so it lies
                            // just inside the contact block.
                            net.minecraft.util.math.Vec3d inside =
                                new net.minecraft.util.math.Vec3d(local[0], local[1], local[2])
                                    .func_178787_e(new net.minecraft.util.math.Vec3d(face.func_176730_m())
                                            .func_186678_a(-0.02));
                            // Only points inside a cell of the contact's volume count, with each
                            // box grown by 0.006; other points are skipped and not counted.
                            boolean solidGap = false;
                            for (WaterloggedParts.Cell cell
                                    : WaterloggedParts.volume(world, pos).cells) {
                                if (cell.box.func_186664_h(0.006).func_72318_a(inside)) {
                                    solidGap = true;
                                    break;
                                }
                            }
                            if (!solidGap) {
                                continue;
                            }
                            // The part found for the inside point decides whether the liquid
                            // behind this spot is held by the contact.
                            int part = WaterloggedParts.side(world, pos, inside);
                            boolean wet = WaterloggedParts.fluid(world, pos, part) != null;
                            boolean emitted = false;
                            // A face counts as drawn at the sample only if some flat contact quad
                            // strictly contains it in the two in-plane coordinates.
                            for (double[][] quad : quads) {
                                boolean flatContact = true;
                                for (double[] vertex : quad) {
                                    flatContact &= Math.abs(vertex[axis] - plane) < 0.003;
                                }
                                if (flatContact && contains(quad, local, axis)) {
                                    emitted = true;
                                    break;
                                }
                            }
                            // Wet spots must show no liquid border. Dry spots must show the face
                            // only for fills 0 and 1, the first liquid of each pair, and the lower
                            // half (y < 0.5); other dry spots are neither checked nor counted.
                            if (wet) {
                                require(!emitted,
                                    "native fluid border in wet gap " + id
                                    + " mode=" + depth + " facing=" + surfaceFacing
                                    + " inverted=" + cavity + " liquid=" + liquid
                                    + " face=" + face + " fill=" + filled + " p="
                                    + java.util.Arrays.toString(local));
                                wetSamples++;
                            } else if (filled < 2 && (liquid == Blocks.field_150355_j
                                       || liquid == Blocks.field_150353_l)
                                       && local[1] < 0.5) {
                                require(emitted, "native fluid face lost across dry gap "
                                        + id + " mode=" + depth + " liquid="
                                        + liquid + " fill=" + filled + " face="
                                        + face + " p=" + java.util.Arrays.toString(local));
                                drySamples++;
                            }
                        }
                        // With both parts full, no surface from WaterloggedSurfaceMesh for this
                        // tile may use the neighbour's face as its boundary.
                        if (filled == 2)
                        for (com.evmevel.client.WaterloggedSurfaceMesh.Surface surface
                                : com.evmevel.client.WaterloggedSurfaceMesh.get(
                                        contactTile)) {
                            require(surface.boundary != face,
                                    "contained border against matching ordinary liquid "
                                    + id + " face=" + face);
                        }
                        // Exactly one capture per id: depth 0, NORTH, not inverted, the first
                        // water block, both parts filled, liquid to the east.
                        if (depth == 0 && surfaceFacing == EnumFacing.NORTH && !cavity
                                && liquid == Blocks.field_150355_j && filled == 2
                                && face == EnumFacing.EAST) {
                            ContactRenderCapture.save(mc, output,
                                    "ordinary-water-contact-" + id, pos, target);
                        }
                        world.func_175698_g(target);
                        cases++;
                    }
                    }
                    // Clears the contact before the next configuration is placed.
                    world.func_175698_g(pos);
                }
            }
        } finally {
            // Runs even after a failed require, so a broken case does not leave liquid or a
            // contact block behind.
            world.func_175698_g(pos);
            for (EnumFacing face : EnumFacing.values()) {
                world.func_175698_g(pos.func_177972_a(face));
            }
        }
        // Guards against runs whose samples were all skipped, which would otherwise pass without
        // checking anything.
        require(wetSamples > 1000 && drySamples > 1000, "native contact coverage");
        System.out.println("[evmevel][reprolab] native-fluid-contacts PASS cases=" + cases
            + " wetSamples=" + wetSamples + " drySamples=" + drySamples
            + " stillVertices=" + stillVertices
            + " source/flow water/lava shapes facings inversions six boundaries both renderers no films over fully wet solid contacts");
    }

    /**
     * Renders one liquid block into a fresh buffer and returns one array per quad; each vertex
     * holds x, y, z relative to target's corner, then u and v.
     */
    static List<double[][]> render(Minecraft mc, World world, BlockPos target,
                                   IBlockState state) {
        BufferBuilder builder = new BufferBuilder(4096);
        // 7 = GL_QUADS
        builder.func_181668_a(7, DefaultVertexFormats.field_176600_a);
        mc.func_175602_ab().func_175018_a(state, target, world, builder);
        builder.func_178977_d();
        ByteBuffer bytes = builder.func_178966_f();
        // The stride is the vertex size in bytes of the same format the buffer was begun with, so
        // offsets stay aligned with each vertex.
        int stride = DefaultVertexFormats.field_176600_a.func_177338_f();
        List<double[][]> quads = new ArrayList<double[][]>();
        // Vertices are read in consecutive groups of four because the buffer was begun in quad
        // mode.
        for (int first = 0; first < builder.func_178989_h(); first += 4) {
            double[][] quad = new double[4][5];
            for (int index = 0; index < 4; index++) {
                int offset = (first + index) * stride;
                // Bytes 0, 4 and 8 are the position floats, bytes 12 to 15 are skipped, and bytes
                // 16 and 20 are the texture coordinates that assertStill compares with the sprite
                // bounds.
                quad[index] = new double[]{
                    bytes.getFloat(offset) - target.func_177958_n(),
                    bytes.getFloat(offset + 4) - target.func_177956_o(),
                    bytes.getFloat(offset + 8) - target.func_177952_p(),
                    bytes.getFloat(offset + 16), bytes.getFloat(offset + 20)};
            }
            quads.add(quad);
        }
        return quads;
    }

    /**
     * Every vertex of a quad lying on the plane (within 0.003) must have UVs inside the sprite
     * that WaterloggedRenderer picks for this fluid, with 1e-6 slack. Returns how many vertices
     * were checked; off-plane quads are ignored.
     */
    static int assertStill(List<double[][]> quads, int axis, double plane,
                           net.minecraftforge.fluids.FluidStack fluid) {
        TextureAtlasSprite still = WaterloggedRenderer.sprite(fluid);
        int vertices = 0;
        for (double[][] quad : quads) {
            boolean boundary = true;
            for (double[] p : quad) {
                boundary &= Math.abs(p[axis] - plane) < 0.003;
            }
            if (!boundary) {
                continue;
            }
            for (double[] p : quad) {
                require(p[3] >= still.func_94209_e() - 1.0e-6 && p[3] <= still.func_94212_f() + 1.0e-6
                        && p[4] >= still.func_94206_g() - 1.0e-6
                        && p[4] <= still.func_94210_h() + 1.0e-6,
                        "connected fluid interface must use still artwork, including the solid pane footprint");
                vertices++;
            }
        }
        return vertices;
    }

    /**
     * Splits the quad into the triangles (0,1,2) and (0,2,3) and runs a barycentric test in the
     * two axes other than axis. Example: a=(0,0), b=(1,0), c=(0,1) and point (0.25,0.25) give
     * denom 1, s 0.5, t 0.25, so the point is inside.
     */
    private static boolean contains(double[][] quad, double[] point, int axis) {
        int u = (axis + 1) % 3;
        int v = (axis + 2) % 3;
        for (int pivot = 1; pivot < 3; pivot++) {
            double[] a = quad[0], b = quad[pivot], c = quad[pivot + 1];
            double denom = (b[v] - c[v]) * (a[u] - c[u])
                         + (c[u] - b[u]) * (a[v] - c[v]);
            // A near-zero denominator means the triangle has no area in this projection, so only
            // the other triangle can match.
            if (Math.abs(denom) < 1.0e-10) {
                continue;
            }
            double s = ((b[v] - c[v]) * (point[u] - c[u])
                     + (c[u] - b[u]) * (point[v] - c[v])) / denom;
            double t = ((c[v] - a[v]) * (point[u] - c[u])
                     + (a[u] - c[u]) * (point[v] - c[v])) / denom;
            // The strict margins mean a point on an edge or vertex is not inside.
            if (s > 1.0e-6 && t > 1.0e-6 && s + t < 0.999999) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each check throws IllegalStateException with its message, so run stops at the first failure.
     */
    private static void require(boolean ok, String message) {
        if (!ok) {
            throw new IllegalStateException(message);
        }
    }
}
