/*
 * Runs client-side regression checks that build two-cell displayed vehicle worlds and compare what
 * joined surfaces report and emit against reference worlds whose policies are forced to join or
 * stay separate. `run` sweeps rotation, edge direction and every pair of the six join policies
 * through the glass and porthole checks, then runs the eligibility and legacy depth checks. Every
 * check goes through `need`, which counts it and records failure text in static state that `run`
 * resets, so checks are meant to start from `run`. Each world is unloaded from the surface and
 * porthole group caches in a finally block, and any recorded failure makes `run` throw after
 * printing at most sixteen.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockGlassWall;
import com.evmevel.blocks.BlockProgrammablePortholeBlock;
import com.evmevel.blocks.BlockProgrammableWall;
import com.evmevel.surface.TextureJoinOwner;
import com.evmevel.surface.TextureJoinSettings;
import com.evmevel.tiles.ScreenHousingTextures;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;
import com.evmevel.tiles.TileEntityProgrammableGlass;
import com.evmevel.vehicle.VehicleStructure;
import com.evmevel.vehicle.VehicleWorld;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;

/** World-coordinate matrices for presentational texture joining. */
final class DirectionalJoinRegressionChecks {
    /**
     * Origin of every test pair; the second cell sits one step away along the tested edge, or
     * directly above it in the depth checks.
     */
    private static final BlockPos BASE = new BlockPos(8, 80, 8);
    /**
     * Shared by every check and cleared at the start of run, so a second run does not inherit
     * earlier failures.
     */
    private static final List<String> FAILURES = new ArrayList<>();
    private static int checks;

    static void run(Minecraft mc) {
        FAILURES.clear();
        checks = 0;
        // Unrotated pairs step east and rotated pairs step south, and both also step up. That
        // gives 2 rotations × 2 steps × 36 policy pairs = 144 iterations, each adding 16 checks
        // (two glass calls and two porthole calls, each making two checks per endpoint), so 2304
        // checks in total.
        for (boolean rotated : new boolean[] {false, true}) {
            EnumFacing across = rotated ? EnumFacing.SOUTH : EnumFacing.EAST;
            for (EnumFacing step : new EnumFacing[] {across, EnumFacing.UP})
                for (int a = 0; a < 6; a++)
                    for (int b = 0; b < 6; b++) {
                        glass(mc, rotated, step, a, b, false);
                        glass(mc, rotated, step, a, b, true);
                        porthole(mc, "programmable_porthole_wall", rotated, step, a, b);
                        porthole(mc, "programmable_porthole_block", rotated, step, a, b);
                    }
        }
        eligibility(mc);
        legacyDepthPairs(mc);
        System.out.println("[evmevel][reprolab] directional-join-regression checks=" + checks
                + " failures=" + FAILURES.size());
        // Only the first sixteen failures are printed, but the exception still reports the full
        // count and the first failure.
        for (int i = 0; i < Math.min(16, FAILURES.size()); i++)
            System.out.println("[evmevel][reprolab] join-failure " + FAILURES.get(i));
        if (!FAILURES.isEmpty()) throw new IllegalStateException(
                "Directional joins: " + FAILURES.size() + " failures; first=" + FAILURES.get(0));
        System.out.println("[evmevel][reprolab] directional-join-regression PASS mutual "
                + "axis policy/both endpoints/default and selected emitted frames/flat and full apertures");
    }

    /**
     * Maps a join policy to the edges it accepts: 0 none, 1 all, 2 only vertical, 3 only
     * horizontal, 4 only Z-axis and 5 only X-axis steps. For example, policy 4 admits SOUTH but
     * not UP, and any value outside 0..5 throws AssertionError.
     */
    private static boolean admits(int policy, EnumFacing step) {
        switch (policy) {
            case 0: return false;
            case 1: return true;
            case 2: return step.func_176740_k() == EnumFacing.Axis.Y;
            case 3: return step.func_176740_k() != EnumFacing.Axis.Y;
            case 4: return step.func_176740_k() == EnumFacing.Axis.Z;
            case 5: return step.func_176740_k() == EnumFacing.Axis.X;
            default: throw new AssertionError(policy);
        }
    }

    /**
     * Counts every check, passing or not, so the printed total includes failures.
     */
    private static void need(boolean valid, String detail) {
        checks++;
        if (!valid) FAILURES.add(detail);
    }

    /**
     * Builds a displayed world with cell 0 at BASE using policy a and cell 1 one step along `step`
     * using policy b. When `selected` is set, glass tiles are given a named frame artwork instead
     * of the default frame; other tiles ignore the flag.
     */
    private static VehicleWorld pair(Minecraft mc, Block block, IBlockState state,
            EnumFacing step, int a, int b, boolean selected) {
        List<VehicleStructure.Cell> cells = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            BlockPos at = BASE.func_177967_a(step, i);
            TileEntity tile = block.createTileEntity(mc.field_71441_e, state);
            // The position is set before serialization so the saved tile data carries the cell's
            // coordinates.
            tile.func_174878_a(at);
            ((TextureJoinOwner) tile).setTextureJoin(new TextureJoinSettings(i == 0 ? a : b, 0));
            if (tile instanceof TileEntityProgrammableGlass && selected)
                ((TileEntityProgrammableGlass) tile).frameAppearance.front =
                    ScreenHousingTextures.screenIndex("frames/frames-screen-full/frame_plain_1254");
            cells.add(new VehicleStructure.Cell(at, state, tile.func_189515_b(new NBTTagCompound())));
        }
        return new VehicleWorld(mc.field_71441_e, VehicleStructure.display(cells));
    }

    /**
     * Compares a glass pair with policies a/b against a reference pair forced to 1/1 or 0/0. For
     * example, with a=2, b=1 and an EAST step, admits(2, EAST) is false, so the reference is 0/0
     * and each endpoint must report one column.
     */
    private static void glass(Minecraft mc, boolean rotated, EnumFacing step,
            int a, int b, boolean selected) {
        Block block = Block.func_149684_b("evmevel:programmable_glass");
        IBlockState state = block.func_176223_P()
            .func_177226_a(BlockGlassWall.ROTATED, rotated);
        VehicleWorld actual = pair(mc, block, state, step, a, b, selected);
        // A join needs both sides to agree: the first cell must admit the step and the second must
        // admit the opposite direction.
        boolean join = admits(a, step) && admits(b, step.func_176734_d());
        VehicleWorld reference = pair(mc, block, state, step, join ? 1 : 0, join ? 1 : 0, selected);
        try {
            for (int i = 0; i < 2; i++) {
                BlockPos at = BASE.func_177967_a(step, i);
                TileEntityProgrammableGlass tile =
                    (TileEntityProgrammableGlass) actual.func_175625_s(at);
                TileEntityProgrammableGlass expected =
                    (TileEntityProgrammableGlass) reference.func_175625_s(at);
                String label = "glass " + (selected ? "selected" : "default")
                    + " rotated=" + rotated + " edge=" + step + " policies=" + a + "/" + b + " endpoint=" + i;
                // Both the emitted quads and the layout extent are checked at each endpoint, so a
                // lopsided join on one side is caught.
                need(records(mc, tile, state, selected).equals(records(mc, expected, state, selected)),
                    label + " emitted frame differs from " + (join ? "joined" : "separate") + " oracle");
                GlassSurfaceGroups.Layout layout = GlassSurfaceGroups.frameLayout(tile);
                // Vertical pairs spread along rows and horizontal pairs along columns; a joined
                // pair must span 2 and a separate one 1.
                need((step.func_176740_k() == EnumFacing.Axis.Y
                    ? layout.rows : layout.columns) == (join ? 2 : 1),
                    label + " frame artwork extent");
            }
        } finally {
            // Unloading both worlds drops cached groups so the next matrix case cannot reuse stale
            // layouts.
            GlassSurfaceGroups.unload(actual);
            GlassSurfaceGroups.unload(reference);
        }
    }

    /**
     * Turns a tile's emitted quads into sortable text. Selected frames come from GlassFrameModel
     * with the block vertex format. Default frames come from the block's actual state at the
     * tile's position, rendered through the baked model's unsided quads plus the quads for each
     * face.
     */
    private static List<String> records(Minecraft mc, TileEntityProgrammableGlass tile,
            IBlockState state, boolean selected) {
        List<BakedQuad> quads = new ArrayList<>();
        if (selected) {
            quads.addAll(GlassFrameModel.build(tile, state, DefaultVertexFormats.field_176600_a).quads);
        } else {
            IBlockState actual = state.func_177230_c()
                .func_176221_a(state, tile.func_145831_w(), tile.func_174877_v());
            IBakedModel model = mc.func_175602_ab().func_184389_a(actual);
            quads.addAll(model.func_188616_a(actual, null, 0));
            for (EnumFacing face : EnumFacing.values())
                quads.addAll(model.func_188616_a(actual, face, 0));
        }
        List<String> result = new ArrayList<>();
        for (BakedQuad quad : quads)
            result.add(quad.func_187508_a().func_94215_i() + ":" + quad.func_178210_d()
                + ":" + java.util.Arrays.toString(quad.func_178209_a()));
        // Sorting makes the comparison independent of the order in which quads are emitted.
        Collections.sort(result);
        return result;
    }

    /**
     * Same comparison as glass for a porthole block, with WEST facing standing in for rotation. It
     * checks the aperture group extent and the captured housing and pane geometry against the
     * forced-policy oracle.
     */
    private static void porthole(Minecraft mc, String id, boolean rotated, EnumFacing step,
            int a, int b) {
        Block block = Block.func_149684_b("evmevel:" + id);
        IBlockState state = block.func_176223_P()
            .func_177226_a(BlockProgrammableWall.FACING,
                rotated ? EnumFacing.WEST : EnumFacing.NORTH);
        VehicleWorld actual = pair(mc, block, state, step, a, b, false);
        boolean join = admits(a, step) && admits(b, step.func_176734_d());
        VehicleWorld reference = pair(mc, block, state, step, join ? 1 : 0, join ? 1 : 0, false);
        try {
            for (int i = 0; i < 2; i++) {
                BlockPos at = BASE.func_177967_a(step, i);
                TileEntityAnimatedScreenSelector tile =
                    (TileEntityAnimatedScreenSelector) actual.func_175625_s(at);
                TileEntityAnimatedScreenSelector expected =
                    (TileEntityAnimatedScreenSelector) reference.func_175625_s(at);
                TEAnimatedScreenSelector.PortholeGroup group =
                    TEAnimatedScreenSelector.portholeGroup(tile, state);
                String label = id + " rotated=" + rotated + " edge=" + step
                    + " policies=" + a + "/" + b + " endpoint=" + i;
                need((step.func_176740_k() == EnumFacing.Axis.Y
                    ? group.rows : group.columns) == (join ? 2 : 1), label + " aperture extent");
                PortholeRetainedGeometry.Surfaces mesh = PortholeRetainedGeometry.capture(tile, state);
                PortholeRetainedGeometry.Surfaces oracle = PortholeRetainedGeometry.capture(expected, state);
                need(mesh.housing.sameGeometry(oracle.housing)
                    && mesh.pane.sameGeometry(oracle.pane), label
                    + " emitted aperture differs from " + (join ? "joined" : "separate") + " oracle");
            }
        } finally {
            // Porthole pairs fill both the porthole and the glass surface caches, so both are
            // cleared.
            PortholeGroupCache.unload(actual);
            PortholeGroupCache.unload(reference);
            GlassSurfaceGroups.unload(actual);
            GlassSurfaceGroups.unload(reference);
        }
    }

    /**
     * Starts from joined east pairs with mutual policy 1 and checks that the group splits after
     * one neighbour is edited. Each edit is made while the group is already built, so the tests
     * cover invalidation of a warm group.
     */
    private static void eligibility(Minecraft mc) {
        Block block = Block.func_149684_b("evmevel:programmable_glass");
        IBlockState state = block.func_176223_P();
        VehicleWorld world = pair(mc, block, state, EnumFacing.EAST, 1, 1, true);
        try {
            TileEntityProgrammableGlass root = (TileEntityProgrammableGlass) world.func_175625_s(BASE);
            TileEntityProgrammableGlass other =
                (TileEntityProgrammableGlass) world.func_175625_s(BASE.func_177974_f());
            need(GlassSurfaceGroups.frameLayout(root).columns == 2,
                "equal selected frame settings join before edit");
            // Clearing the neighbour's selected frame makes the two artworks differ, and marking
            // it dirty tells the tile it changed.
            other.frameAppearance.front = -1;
            other.func_70296_d();
            need(GlassSurfaceGroups.frameLayout(root).columns == 1,
                "different selected frame artwork splits warm frame group");
            int first = ScreenHousingTextures.screenIndex("light_alloy_hull");
            int second = ScreenHousingTextures.screenIndex("dark_wall_panel");
            root.setMaterial(first);
            other.setMaterial(second);
            need(GlassSurfaceGroups.layout(root).columns == 1,
                "different pane materials stay separate despite mutual On");
            // Restoring the same material leaves the tint as the only difference, so this check
            // isolates tint.
            other.setMaterial(first);
            other.setAppearance(2, true);
            need(GlassSurfaceGroups.layout(root).columns == 1,
                "different pane tint stays separate despite mutual On");
        } finally {
            GlassSurfaceGroups.unload(world);
        }
        for (String id : new String[] {"programmable_porthole_wall", "programmable_porthole_block"}) {
            block = Block.func_149684_b("evmevel:" + id);
            state = block.func_176223_P();
            world = pair(mc, block, state, EnumFacing.EAST, 1, 1, false);
            try {
                TileEntityAnimatedScreenSelector root =
                    (TileEntityAnimatedScreenSelector) world.func_175625_s(BASE);
                TileEntityAnimatedScreenSelector other =
                    (TileEntityAnimatedScreenSelector) world.func_175625_s(BASE.func_177974_f());
                need(TEAnimatedScreenSelector.portholeGroup(root, state).columns == 2,
                    id + " compatible shape joins before edit");
                // Adding one modulo 4 always gives a different shape when shapes are 0..3; for
                // example, 3 wraps to 0.
                other.setPortholeShape((root.getPortholeShape() + 1) % 4);
                need(TEAnimatedScreenSelector.portholeGroup(root, state).columns == 1,
                    id + " different aperture shape splits warm topology");
            } finally {
                PortholeGroupCache.unload(world);
                GlassSurfaceGroups.unload(world);
            }
        }
    }

    /**
     * Stacks two porthole cells vertically over each horizontal facing and every pair of depths
     * 0..2. Full porthole blocks are expected to join at any depth, while wall portholes join only
     * at equal depths. For example, wall depths 1/2 use a reference with depths 1/2 and policy 0,
     * and each endpoint must report one row.
     */
    private static void legacyDepthPairs(Minecraft mc) {
        for (String id : new String[] {"programmable_porthole_wall", "programmable_porthole_block"}) {
            for (EnumFacing facing : EnumFacing.field_176754_o)
                for (int lower = 0; lower < 3; lower++)
                    for (int upper = 0; upper < 3; upper++) {
                        Block block = Block.func_149684_b("evmevel:" + id);
                        boolean full = block instanceof BlockProgrammablePortholeBlock;
                        IBlockState a = block.func_176223_P()
                            .func_177226_a(BlockProgrammableWall.FACING, facing)
                            .func_177226_a(BlockProgrammableWall.DEPTH, lower);
                        IBlockState b = a.func_177226_a(BlockProgrammableWall.DEPTH, upper);
                        boolean joined = full || lower == upper;
                        // Policy 2 admits only vertical steps, which is the stacking axis, so
                        // whether the pair joins depends only on the block states.
                        VehicleWorld actual = depthPair(mc, block, a, b, 2);
                        // For full blocks, the reference resets both depths to 0, so their output
                        // must not depend on depth.
                        VehicleWorld reference = depthPair(mc, block,
                            full ? a.func_177226_a(BlockProgrammableWall.DEPTH, 0) : a,
                            full ? b.func_177226_a(BlockProgrammableWall.DEPTH, 0) : b,
                            joined ? 1 : 0);
                        try {
                            for (int endpoint = 0; endpoint < 2; endpoint++) {
                                BlockPos at = BASE.func_177981_b(endpoint);
                                TileEntityAnimatedScreenSelector tile =
                                    (TileEntityAnimatedScreenSelector) actual.func_175625_s(at);
                                TileEntityAnimatedScreenSelector oracle =
                                    (TileEntityAnimatedScreenSelector) reference.func_175625_s(at);
                                // States are read back from each world because the reference holds
                                // different depths than the actual pair for full blocks.
                                IBlockState state = actual.func_180495_p(at);
                                IBlockState expected = reference.func_180495_p(at);
                                String label = id + " legacy depth=" + lower + "/" + upper
                                    + " facing=" + facing + " endpoint=" + endpoint;
                                need(TEAnimatedScreenSelector.portholeGroup(tile, state).rows
                                    == (joined ? 2 : 1), label + " actual aperture span");
                                PortholeRetainedGeometry.Surfaces mesh =
                                    PortholeRetainedGeometry.capture(tile, state);
                                PortholeRetainedGeometry.Surfaces match =
                                    PortholeRetainedGeometry.capture(oracle, expected);
                                need(mesh.housing.sameGeometry(match.housing)
                                    && mesh.pane.sameGeometry(match.pane),
                                    label + " exact emitted housing/pane");
                            }
                        } finally {
                            PortholeGroupCache.unload(actual);
                            PortholeGroupCache.unload(reference);
                            GlassSurfaceGroups.unload(actual);
                            GlassSurfaceGroups.unload(reference);
                        }
                    }
        }
    }

    /**
     * Builds a vertical pair with lower at BASE and upper above it, both with the same join
     * policy. Both also get the same fixed glass shade and appearance, so pane settings never stop
     * them from joining.
     */
    private static VehicleWorld depthPair(Minecraft mc, Block block, IBlockState lower,
            IBlockState upper, int policy) {
        List<VehicleStructure.Cell> cells = new ArrayList<>();
        for (int endpoint = 0; endpoint < 2; endpoint++) {
            BlockPos at = BASE.func_177981_b(endpoint);
            IBlockState state = endpoint == 0 ? lower : upper;
            TileEntityAnimatedScreenSelector tile =
                (TileEntityAnimatedScreenSelector) block.createTileEntity(mc.field_71441_e, state);
            tile.func_174878_a(at);
            tile.setTextureJoin(new TextureJoinSettings(policy, 0));
            tile.setGlassShade(2);
            tile.setGlassAppearance(1, true);
            cells.add(new VehicleStructure.Cell(at, state, tile.func_189515_b(new NBTTagCompound())));
        }
        return new VehicleWorld(mc.field_71441_e, VehicleStructure.display(cells));
    }

    private DirectionalJoinRegressionChecks() {}
}
