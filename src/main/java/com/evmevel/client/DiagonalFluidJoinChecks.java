/*
 * Checks that vanilla water beside a diagonal glass wall joined to a porthole wall renders as
 * still water along the shared face, whichever side of the pane is wet. run walks two geometry
 * modes, each facing, inversion, upper or lower porthole and porthole depth, and skips
 * combinations whose porthole does not join. For each joined case it fills one of the tile's two
 * fluid slots and puts water blocks beside the glass and the porthole on that side. It then
 * renders the glass neighbour's water through NativeFluidContactChecks and asserts the quads are
 * still. One configuration is also scanned for a thin top strip and captured to an image.
 */
package com.evmevel.client;

import com.evmevel.blocks.BlockProgrammableWall;
import com.evmevel.blocks.ContainedFluids;
import com.evmevel.blocks.WaterloggedParts;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;

import java.io.File;
import java.util.List;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.init.Blocks;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

final class DiagonalFluidJoinChecks {
    static void run(Minecraft mc, File output) throws Exception {
        World world = mc.field_71441_e;
        // This is a fixed site. The finally block clears the 3x3x3 cube around it, which covers
        // the porthole above or below and the water blocks beside both.
        BlockPos pos = new BlockPos(330, 48, 146);
        int cases = 0;
        int vertices = 0;
        boolean flushStrip = false;
        Block glass = Block.func_149684_b("evmevel:programmable_diagonal_glass");
        Block porthole = Block.func_149684_b("evmevel:programmable_porthole_wall");
        try {
            for (int mode = 0; mode < 2; mode++)
                for (EnumFacing facing : EnumFacing.field_176754_o)
                    for (boolean inverted : new boolean[] { false, true })
                        for (boolean upper : new boolean[] { false, true })
                            for (int depth = 0; depth < 3; depth++) {
                                BlockPos join = upper ? pos.func_177984_a() : pos.func_177977_b();
                                IBlockState state = glass.func_176223_P()
                                    .func_177226_a(BlockProgrammableWall.FACING, facing)
                                    .func_177226_a(BlockProgrammableWall.INVERTED, inverted);
                                world.func_180501_a(pos, state, 2);
                                ((TileEntityAnimatedScreenSelector) world.func_175625_s(pos))
                                    .setDiagonalGeometry(mode, 0);
                                world.func_180501_a(join, porthole.func_176223_P()
                                    .func_177226_a(BlockProgrammableWall.FACING, facing)
                                    .func_177226_a(BlockProgrammableWall.DEPTH, depth), 2);
                                // NaN from flatEnd means the porthole does not join at this depth,
                                // so the case is cleared and not counted.
                                if (Double.isNaN(BlockProgrammableWall.flatEnd(state, world, pos, upper))) {
                                    world.func_175698_g(join);
                                    world.func_175698_g(pos);
                                    continue;
                                }
                                for (int side = 0; side < 2; side++) {
                                    // The fluid data is fetched again on each side pass. Exactly
                                    // one of slots 0 and 1 gets 1000 mB of water and the other is
                                    // set to null, so the second pass does not keep the first
                                    // pass's water.
                                    ContainedFluids data = WaterloggedParts.data(world.func_175625_s(pos));
                                    data.set(0, side == 0 ? new FluidStack(FluidRegistry.WATER, 1000) : null);
                                    data.set(1, side == 1 ? new FluidStack(FluidRegistry.WATER, 1000) : null);
                                    // Side 0 wets the face in the facing direction and side 1 the
                                    // opposite face, and both water blocks go on that face.
                                    EnumFacing face = side == 0 ? facing : facing.func_176734_d();
                                    BlockPos nativePos = pos.func_177972_a(face);
                                    BlockPos nativeJoin = join.func_177972_a(face);
                                    world.func_180501_a(nativePos, Blocks.field_150355_j.func_176223_P(), 2);
                                    world.func_180501_a(nativeJoin, Blocks.field_150355_j.func_176223_P(), 2);
                                    // Only the glass's neighbour is rendered, while the water
                                    // beside the porthole stays in the world during the render.
                                    List<double[][]> quads = NativeFluidContactChecks.render(
                                        mc, world, nativePos, world.func_180495_p(nativePos));
                                    // Move the neighbour's quads into this block's coordinate space
                                    for (double[][] quad : quads) {
                                        for (double[] p : quad) {
                                            // For face EAST the offsets are (1, 0, 0), so a
                                            // neighbour vertex at x = 0 lands at x = 1, the shared
                                            // face.
                                            p[0] += face.func_82601_c();
                                            p[1] += face.func_96559_d();
                                            p[2] += face.func_82599_e();
                                        }
                                    }
                                    // axis and edge name the shared face plane in pos-local
                                    // coordinates. X faces test component 0 and the others
                                    // component 2, and the plane sits at 1 for positive directions
                                    // and 0 for negative ones; for example, WEST gives axis 0 and
                                    // edge 0.
                                    int axis = face.func_176740_k() == EnumFacing.Axis.X ? 0 : 2;
                                    double edge = face.func_176743_c() == EnumFacing.AxisDirection.POSITIVE
                                        ? 1.0D : 0.0D;
                                    // The vertex count returned by assertStill is summed only for
                                    // the report line.
                                    vertices += NativeFluidContactChecks.assertStill(quads, axis, edge,
                                        new FluidStack(FluidRegistry.WATER, 1000));
                                    // The strip scan and the image capture run for this single
                                    // configuration only.
                                    if (mode == 0 && facing == EnumFacing.NORTH && inverted && upper
                                        && depth == 1 && side == 0) {
                                        for (double[][] quad : quads) {
                                            boolean strip = true;
                                            double high = 0.0D;
                                            for (double[] p : quad) {
                                                // A quad is a strip when every vertex lies within
                                                // 0.003 of the shared face plane, and it is flagged
                                                // when its highest vertex is above 0.95, at the top
                                                // of the block.
                                                strip &= Math.abs(p[axis] - edge) < 0.003D;
                                                high = Math.max(high, p[1]);
                                            }
                                            flushStrip |= strip && high > 0.95D;
                                        }
                                        ContactRenderCapture.save(mc, output,
                                            "half-width-glass-porthole-water-top", pos, join,
                                            new BlockPos[] { nativePos, nativeJoin });
                                    }
                                    // Both water blocks are removed before the next side, so the
                                    // two wet sides never coexist in the world.
                                    world.func_175698_g(nativePos);
                                    world.func_175698_g(nativeJoin);
                                    cases++;
                                }
                                world.func_175698_g(join);
                                world.func_175698_g(pos);
                            }
        } finally {
            for (int x = -1; x <= 1; x++)
                for (int y = -1; y <= 1; y++)
                    for (int z = -1; z <= 1; z++) {
                        world.func_175698_g(pos.func_177982_a(x, y, z));
                    }
        }
        // Each joined configuration adds two cases, so 64 requires exactly 32 joined
        // configurations. A wrong count and a found strip report the same message.
        require(cases == 64 && !flushStrip,
            "water sheet remains over the half-width top/near glass-porthole join");
        System.out.println("[evmevel][reprolab] diagonal-fluid-joins PASS cases=" + cases
            + " stillVertices=" + vertices
            + " half/full-width four facings inversions upper/lower portholes both wet sides"
            + " no top/near pane-footprint strip");
    }

    private static void require(boolean ok, String message) {
        if (!ok) {
            throw new IllegalStateException(message);
        }
    }
}
