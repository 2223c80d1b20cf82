/*
 * Tests how water inside a waterlogged programmable door renders, for each facing in the iterated
 * array, closed and open, placement depths 0 to 2, and one or two filled levels. That is twelve
 * cases per facing. Each case places a door and a ring of water blocks at a fixed spot in the
 * client world. It then checks the door's contained-water mesh from WaterloggedSurfaceMesh for
 * surface height and internal caps, and matches its corners against the native fluid quads from
 * NativeFluidContactChecks. A failed require throws and ends the run, the finally block clears the
 * area either way, and the PASS line prints only after every case has passed.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockVandorDoor;
import com.evmevel.blocks.WaterloggedParts;
import com.evmevel.tiles.TileEntitySpaceDoor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.block.BlockDoor;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.init.Blocks;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.World;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

/**
 * Holds only static members: run drives every case and require is the shared assertion.
 */
final class DoorFluidSurfaceChecks {
    static void run(Minecraft mc, File output) throws Exception {
        World world = mc.field_71441_e;
        // Set before the loops so the finally block has a position to clear even if the first case
        // fails.
        BlockPos pos = new BlockPos(332, 40, 142);
        // Raised only after a case has passed its checks and been cleaned up, so the printed count
        // is the number of cases that passed.
        int cases = 0;
        try {
            for (EnumFacing facing : EnumFacing.field_176754_o) {
                for (boolean open : new boolean[] {false, true}) {
                    for (int depth = 0; depth < 3; depth++) {
                        for (int levels = 1; levels <= 2; levels++) {
                            // Open doors are placed with x shifted by 4, so closed and open cases
                            // use separate columns.
                            pos = new BlockPos(332 + (open ? 4 : 0), 40, 142);
                            IBlockState state = Block.func_149684_b("evmevel:programmable_door")
                                .func_176223_P()
                                .func_177226_a(BlockVandorDoor.FACING, facing)
                                .func_177226_a(BlockVandorDoor.OPEN, open);
                            world.func_180501_a(pos, state, 2);
                            world.func_180501_a(pos.func_177984_a(), state.func_177226_a(
                                BlockVandorDoor.HALF, BlockDoor.EnumDoorHalf.UPPER), 2);
                            ((TileEntitySpaceDoor) world.func_175625_s(pos)).setPlacementDepth(depth);
                            // Fills sides 0 and 1 of each door block up to levels with 1000 units
                            // of water, so with levels 1 only the lower half holds water.
                            for (int y = 0; y < levels; y++) for (int side = 0; side < 2; side++)
                                WaterloggedParts.data(world.func_175625_s(pos.func_177981_b(y))).set(
                                side, new FluidStack(FluidRegistry.WATER, 1000));
                            // Ring of water around the door column, one block per filled level
                            List<BlockPos> pool = new ArrayList<>();
                            // Each level adds the 3x3 ring minus the centre: 8 blocks for one
                            // level and 16 for two.
                            for (int y = 0; y < levels; y++) for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
                                if (x == 0 && z == 0) continue;
                                BlockPos at = pos.func_177982_a(x, y, z);
                                world.func_180501_a(at, Blocks.field_150355_j.func_176223_P(), 2);
                                pool.add(at);
                            }
                            // With only the lower half filled, the upper half must report dry and
                            // give an empty mesh.
                            if (levels == 1) {
                                require(!WaterloggedParts.wet(world, pos.func_177984_a()),
                                    "lower-only water never renders in upper door");
                                require(WaterloggedSurfaceMesh.get(world.func_175625_s(pos.func_177984_a())).isEmpty(),
                                    "upper door emits no water mesh");
                            }
                            // The top filled door block: the lower half when levels is 1, the one
                            // offset by 1 in y when levels is 2.
                            BlockPos surfacePos = pos.func_177981_b(levels - 1);
                            for (WaterloggedSurfaceMesh.Surface surface :
                                WaterloggedSurfaceMesh.get(world.func_175625_s(surfacePos))) {
                                // Only top faces are checked, and every vertex must lie strictly
                                // between 0.5 and 0.9995. This keeps the water top just under the
                                // frame's 1.0 height instead of flush with it.
                                if (surface.boundary != EnumFacing.UP) continue;
                                for (Vec3d vertex : surface.vertices) require(
                                    vertex.field_72448_b < 0.9995 && vertex.field_72448_b > 0.5,
                                    "exposed water stays below coplanar door frame");
                            }
                            // With both halves filled, the lower block may have no top face and
                            // the upper block no bottom face, so no cap is drawn at the join.
                            if (levels == 2) {
                                for (WaterloggedSurfaceMesh.Surface surface :
                                    WaterloggedSurfaceMesh.get(world.func_175625_s(pos))) require(
                                    surface.boundary != EnumFacing.UP,
                                    "no internal water cap between door blocks");
                                for (WaterloggedSurfaceMesh.Surface surface :
                                    WaterloggedSurfaceMesh.get(world.func_175625_s(pos.func_177984_a()))) require(
                                    surface.boundary != EnumFacing.DOWN,
                                    "no internal bottom cap between door blocks");
                            }
                            // Maps each corner, keyed in thousandths relative to the door's x and
                            // z, to the last native height seen there. For example, a pool block
                            // at x offset -1 with vertex x 1.0 gives relative x 0.0, which becomes
                            // key part "0".
                            Map<String, Double> heights = new HashMap<>();
                            int shared = 0;
                            for (BlockPos at : pool) {
                                if (at.func_177956_o() != surfacePos.func_177956_o()) continue;
                                // Only ring blocks at the same y as surfacePos are rendered, and a
                                // quad counts as a top face only if all its vertices lie above
                                // 0.5.
                                for (double[][] quad : NativeFluidContactChecks.render(
                                    mc, world, at, world.func_180495_p(at))) {
                                    boolean top = true;
                                    for (double[] vertex : quad) top &= vertex[1] > 0.5;
                                    if (!top) continue;
                                    for (double[] vertex : quad) {
                                        double x = at.func_177958_n() - pos.func_177958_n() + vertex[0];
                                        double z = at.func_177952_p() - pos.func_177952_p() + vertex[2];
                                        String key = Math.round(x * 1000) + ":" + Math.round(z * 1000);
                                        // put returns the earlier height, so a repeated key means
                                        // two quads share that corner. Their heights must agree
                                        // within 0.002, and each such match is counted.
                                        Double previous = heights.put(key, vertex[1]);
                                        if (previous != null) {
                                            require(Math.abs(previous - vertex[1]) < 0.002,
                                                "pool corner height discontinuity " + key + " "
                                                + previous + " vs " + vertex[1]
                                                + " facing=" + facing + " depth=" + depth);
                                            shared++;
                                        }
                                    }
                                }
                            }
                            // More than 8 matched corners are required, showing that the ring's
                            // top quads really join each other.
                            require(shared > 8, "pool shares surface corners");
                            for (WaterloggedSurfaceMesh.Surface surface :
                                WaterloggedSurfaceMesh.get(world.func_175625_s(surfacePos))) {
                                if (surface.boundary != EnumFacing.UP) continue;
                                for (Vec3d vertex : surface.vertices) {
                                    // Only door vertices on a block corner, with x and z each
                                    // within 1e-8 of 0 or 1, are compared. A vertex at (1, 0.88,
                                    // 0) looks up key "1000:0", which must exist and hold a native
                                    // height within 0.002.
                                    if ((Math.abs(vertex.field_72450_a) < 1.0E-8
                                        || Math.abs(vertex.field_72450_a - 1.0) < 1.0E-8)
                                        && (Math.abs(vertex.field_72449_c) < 1.0E-8
                                        || Math.abs(vertex.field_72449_c - 1.0) < 1.0E-8)) {
                                        Double nativeHeight = heights.get(
                                            Math.round(vertex.field_72450_a * 1000) + ":"
                                            + Math.round(vertex.field_72449_c * 1000));
                                        require(nativeHeight != null
                                            && Math.abs(nativeHeight - vertex.field_72448_b) < 0.002,
                                            "contained and native surface meet");
                                    }
                                }
                            }
                            // Images are saved only for NORTH at depth 0, giving one per levels
                            // and open pairing.
                            if (facing == EnumFacing.NORTH && depth == 0) ContactRenderCapture.save(
                                mc, output, "door-" + levels + "-block-pool-"
                                + (open ? "open" : "closed"), 45.0F,
                                pos, pos.func_177984_a(), pool.toArray(new BlockPos[0]));
                            // Clears the ring and both door halves so the next case starts from
                            // empty blocks.
                            for (BlockPos at : pool) world.func_175698_g(at);
                            world.func_175698_g(pos.func_177984_a());
                            world.func_175698_g(pos);
                            cases++;
                        }
                    }
                }
            }
        } finally {
            // Runs even when require throws, clearing a 3x3 area, two blocks high, around the last
            // position used.
            for (int x = -1; x <= 1; x++) for (int y = 0; y < 2; y++) for (int z = -1; z <= 1; z++)
                world.func_175698_g(pos.func_177982_a(x, y, z));
        }
        // Reached only when no check failed.
        System.out.println("[evmevel][reprolab] door-fluid-surface PASS cases=" + cases
            + " one/two-block pools noncoplanar top surfaces seamless vertical joins"
            + " all shared corner heights lower-only meshes four facings three depths"
            + " open/closed");
    }

    /**
     * Shared by every check: a false condition throws IllegalStateException carrying the given
     * message.
     */
    private static void require(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
    }
}
