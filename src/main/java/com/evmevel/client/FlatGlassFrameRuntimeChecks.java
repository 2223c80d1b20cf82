/*
 * Tests the frame of a flat cross junction of programmable glass. Each fixture sets a root glass
 * panel and four neighbours with a given facing, orientations for the front and back branches, and
 * a material for each neighbour. It then checks that `PanelJoins` sees a full cross and not a T.
 * The frame mesh from `TEProgrammableGlass.meshes` must sample only the two metal sprites, cap the
 * roof and floor at five probe points, and be returned again as the same object on a repeat call.
 * Each fixture's cells are removed before the next one starts.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockGlassWall;
import com.evmevel.blocks.BlockProgrammableGlass;
import com.evmevel.blocks.BlockProgrammableWall;
import com.evmevel.blocks.PanelJoins;
import com.evmevel.tiles.TileEntityProgrammableGlass;

import net.minecraft.block.Block;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/**
 * Flat cross-frame regression for programmable glass.
 *
 * Builds every facing, branch-orientation and material combination around a
 * cross junction and verifies the generated frame geometry caps the roof and
 * floor, samples only the metal textures and is not rebuilt when unchanged.
 */
final class FlatGlassFrameRuntimeChecks {
    static void check(World world, BlockPos root, String[] ids) {
        TextureAtlasSprite rail = Minecraft.func_71410_x().func_147117_R().func_110572_b(
                "evmevel:blocks/space_doors/medium/double_frame_metal");
        TextureAtlasSprite side = Minecraft.func_71410_x().func_147117_R().func_110572_b(
                "evmevel:blocks/programmable_glass/metal_side");
        int count = 0;
        // 4 facings × 4 hand patterns × 81 assignments = 1296 fixtures.
        for (EnumFacing facing : EnumFacing.field_176754_o) for (int hands = 0; hands < 4; hands++)
                for (int assignment = 0; assignment < 81; assignment++) {
            EnumFacing left = facing.func_176735_f();
            EnumFacing right = facing.func_176746_e();
            BlockPos[] cells = {root, root.func_177972_a(facing), root.func_177972_a(facing.func_176734_d()),
                    root.func_177972_a(left), root.func_177972_a(right)};
            // Bit 0 of `hands` picks left or right for the front cell and bit 1 for the back cell,
            // while the two side cells always use `facing`.
            EnumFacing[] directions = {facing, (hands & 1) == 0 ? left : right,
                    (hands & 2) == 0 ? left : right, facing, facing};
            // `assignment` is read as four base-3 digits (81 = 3^4), one per neighbour, and the
            // root is always material 1. For example, 5 gives front 2, back 1, left 0, right 0.
            int code = assignment;
            try {
                for (int i = 0; i < cells.length; i++) {
                    int material = i == 0 ? 1 : code % 3;
                    if (i > 0) code /= 3;
                    put(world, cells[i], ids[material], directions[i]);
                }
                IBlockState state = world.func_180495_p(root);
                BlockProgrammableWall.FlatCorner corner = PanelJoins.flatCorner(state, world, root);
                // A full cross needs both arms of exactly 6.0 and straight joins on both sides,
                // and losing any of these means a neighbour was not joined.
                require(corner != null && corner.frontArm.doubleValue() == 6.0 && corner.backArm.doubleValue() == 6.0
                        && corner.straightLeft && corner.straightRight, "cross fixture lost a branch");
                require(PanelJoins.flatBar(state, world, root) == null, "cross entered T rendering");
                TEProgrammableGlass.CornerMeshes meshes = TEProgrammableGlass.meshes(
                        (TileEntityProgrammableGlass) world.func_175625_s(root), state, corner);
                require(meshes.frame.samplesOnly(rail, side), "cross cap samples outside the metal texture");
                // Probes use 0–16 block coordinates: the centre and points 2 units in from each
                // edge midpoint.
                double[][] probes = {{2, 8}, {8, 2}, {8, 8}, {8, 14}, {14, 8}};
                for (double[] point : probes) {
                    require(capAt(meshes.frame, point[0], point[1], true),
                            "transparent glass exposed through cross roof at " + point[0] + "," + point[1]);
                    require(capAt(meshes.frame, point[0], point[1], false),
                            "transparent glass exposed through cross floor at " + point[0] + "," + point[1]);
                }
                // Reference equality shows the cached mesh was reused and not rebuilt for an
                // unchanged state.
                require(meshes == TEProgrammableGlass.meshes(
                        (TileEntityProgrammableGlass) world.func_175625_s(root), state, corner),
                        "unchanged cross frame rebuilt");
                count++;
            } finally {
                // Removing every cell in `finally` keeps a failed fixture from leaving blocks
                // behind when its exception moves up.
                for (BlockPos cell : cells) world.func_175698_g(cell);
            }
        }
        System.out.println("[evmevel] flat-glass-cross-frame PASS " + count + " material/facing fixtures");
    }

    private static boolean capAt(StaticSurfaceMesh frame, double x, double z, boolean top) {
        // Queries a 0.2-wide column around (x, z) in a thin slab just above y 16 or just below y
        // 0. Any vertex of the frame there counts as a cap.
        return frame.box(x - 0.1, top ? 16.005 : -0.02, z - 0.1,
                x + 0.1, top ? 16.02 : -0.005, z + 0.1, false).vertexCount() > 0;
    }

    private static void put(World world, BlockPos pos, String id, EnumFacing facing) {
        // Looks up the block by its `evmevel` registry name and fails at once if the id is not
        // registered.
        Block block = Block.field_149771_c.func_82594_a(new ResourceLocation("evmevel", id));
        if (block == null) throw new IllegalStateException("Missing frame fixture " + id);
        IBlockState state = block.func_176223_P();
        if (block instanceof BlockProgrammableGlass) {
            // Glass records only its axis, with `ROTATED` true for east/west facings, so its exact
            // facing is set on the tile entity afterwards.
            state = state.func_177226_a(BlockGlassWall.ROTATED, facing.func_176740_k() == EnumFacing.Axis.X)
                    .func_177226_a(BlockGlassWall.DEPTH, 0);
        } else {
            state = state.func_177226_a(BlockProgrammableWall.FACING, facing)
                    .func_177226_a(BlockProgrammableWall.DEPTH, 0);
        }
        // Flag 3 both notifies neighbours and sends the change to clients.
        world.func_180501_a(pos, state, 3);
        TileEntity tile = world.func_175625_s(pos);
        if (tile instanceof TileEntityProgrammableGlass) ((TileEntityProgrammableGlass) tile).setPanelFacing(facing);
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }

    private FlatGlassFrameRuntimeChecks() {}
}
