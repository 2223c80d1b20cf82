/*
 * Tests the fluid surface drawn at a fixed position beside programmable glass whose two
 * WaterloggedParts slots are filled. Heights come from the quads that
 * NativeFluidContactChecks.render returns, and top reduces them to their highest y. The glass case
 * must match a field_150348_b neighbour within 0.002 and stay at or below 0.9. The glass's own
 * upward mesh must meet that height. A stacked glass column must meet a flowing-water top at full
 * height. Three image captures are saved to output. The finally block clears the 3x3 layer and the
 * cell above the neighbour even when a check throws.
 */
package com.evmevel.client;

import com.evmevel.blocks.WaterloggedParts;

import java.io.File;

import net.minecraft.block.Block;
import net.minecraft.block.BlockLiquid;
import net.minecraft.client.Minecraft;
import net.minecraft.init.Blocks;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;
import net.minecraftforge.fluids.FluidRegistry;
import net.minecraftforge.fluids.FluidStack;

final class FluidHeightRegressionChecks {

    static void run(Minecraft mc, File output) throws Exception {
        BlockPos pos = new BlockPos(350, 48, 146);
        try {
            // Fills the 3x3 layer centred on pos with field_150355_j, so the centre fluid has like
            // neighbours on every side except where overwritten next.
            for (int x = -1; x <= 1; x++) {
                for (int z = -1; z <= 1; z++) {
                    mc.field_71441_e.func_180501_a(pos.func_177982_a(x, 0, z),
                            Blocks.field_150355_j.func_176223_P(), 2);
                }
            }
            mc.field_71441_e.func_180501_a(pos.func_177974_f(),
                    Blocks.field_150348_b.func_176223_P(), 2);
            // Reference height with an ordinary solid neighbour, taken before that neighbour is
            // swapped for glass.
            double vanilla = top(mc, pos);
            mc.field_71441_e.func_180501_a(pos.func_177974_f(),
                    Block.func_149684_b("evmevel:programmable_glass")
                            .func_176223_P(), 2);
            TileEntity tile = mc.field_71441_e.func_175625_s(pos.func_177974_f());
            // Fills slots 0 and 1 with 1000 units of water each. The glass tile must exist at this
            // point, since data(tile) is called on whatever func_175625_s returned.
            for (int side = 0; side < 2; side++) {
                WaterloggedParts.data(tile).set(side,
                        new FluidStack(FluidRegistry.WATER, 1000));
            }
            double joined = top(mc, pos);
            // Fails on drift or on a raised surface. For example, 0.888 against 0.889 passes,
            // 0.888 against 0.891 fails on drift, and any joined value above 0.9 fails even when
            // it matches.
            if (Math.abs(vanilla - joined) > 0.002 || joined > 0.9D) {
                throw new IllegalStateException("Glass raises native free surface: "
                        + vanilla + " -> " + joined);
            }
            for (WaterloggedSurfaceMesh.Surface face
                    : WaterloggedSurfaceMesh.get(tile)) {
                if (face.boundary == EnumFacing.UP) {
                    for (Vec3d point : face.vertices) {
                        // Only vertices of the glass's UP-boundary faces whose x is 0 (within
                        // 1e-8) must sit at the native height. Vertices elsewhere on the face are
                        // not compared.
                        if (Math.abs(point.field_72450_a) < 1.0e-8D
                                && Math.abs(point.field_72448_b - joined) > 0.002D) {
                            throw new IllegalStateException(
                                    "Contained/native waterline mismatch");
                        }
                    }
                }
            }
            // Copies the neighbour's state into the cell above it, then fills that tile's two
            // slots, giving a two-high wet glass column.
            mc.field_71441_e.func_180501_a(pos.func_177974_f().func_177984_a(),
                    mc.field_71441_e.func_180495_p(pos.func_177974_f()), 2);
            TileEntity upper = mc.field_71441_e.func_175625_s(
                    pos.func_177974_f().func_177984_a());
            for (int side = 0; side < 2; side++) {
                WaterloggedParts.data(upper).set(side,
                        new FluidStack(FluidRegistry.WATER, 1000));
            }
            // Puts field_150358_i at pos with field_176367_b set to 8, so the render below tests
            // the flowing case against the column.
            mc.field_71441_e.func_180501_a(pos,
                    Blocks.field_150358_i.func_176223_P().func_177226_a(
                            BlockLiquid.field_176367_b, 8), 2);
            boolean sharedTop = false;
            for (double[][] quad : NativeFluidContactChecks.render(mc, mc.field_71441_e,
                    pos, mc.field_71441_e.func_180495_p(pos))) {
                // A quad counts as a top only if every vertex has y above 0.5. Its vertices at x
                // above 0.999 must then reach at least 0.998, and at least one such vertex must
                // exist.
                boolean top = true;
                for (double[] v : quad) {
                    top &= v[1] > 0.5D;
                }
                if (top) {
                    for (double[] v : quad) {
                        if (v[0] > 0.999D) {
                            sharedTop = true;
                            if (v[1] < 0.998D) {
                                throw new IllegalStateException(
                                        "Falling-water gap below wet glass column: "
                                                + v[1]);
                            }
                        }
                    }
                }
            }
            if (!sharedTop) {
                throw new IllegalStateException("Missing flowing-water top");
            }
            ContactRenderCapture.save(mc, output, "glass-stacked-flow", 0.0F, pos,
                    pos.func_177974_f(),
                    new BlockPos[] {pos.func_177974_f().func_177984_a()});
            // Removes the upper glass and restores still water at pos, so the next two captures
            // show the single-glass waterline from the 5.0F and -5.0F settings.
            mc.field_71441_e.func_175698_g(
                    pos.func_177974_f().func_177984_a());
            mc.field_71441_e.func_180501_a(pos,
                    Blocks.field_150355_j.func_176223_P(), 2);
            ContactRenderCapture.save(mc, output, "glass-waterline-above", 5.0F,
                    pos, pos.func_177974_f(), new BlockPos[0]);
            ContactRenderCapture.save(mc, output, "glass-waterline-below", -5.0F,
                    pos, pos.func_177974_f(), new BlockPos[0]);
        } finally {
            mc.field_71441_e.func_175698_g(pos.func_177974_f().func_177984_a());
            for (int x = -1; x <= 1; x++) {
                for (int z = -1; z <= 1; z++) {
                    mc.field_71441_e.func_175698_g(pos.func_177982_a(x, 0, z));
                }
            }
        }
        System.out.println("[evmevel][reprolab] fluid-free-height PASS"
                + " native stone/glass bank height parity contained surface"
                + " continuity stacked flowing-water corners grazing-angle captures");
    }

    /**
     * Starts at 0.0, so a position that renders no quads reports 0.0 rather than failing.
     */
    private static double top(Minecraft mc, BlockPos pos) {
        double top = 0.0D;
        for (double[][] quad : NativeFluidContactChecks.render(mc, mc.field_71441_e, pos,
                mc.field_71441_e.func_180495_p(pos))) {
            for (double[] point : quad) {
                top = Math.max(top, point[1]);
            }
        }
        return top;
    }
}
