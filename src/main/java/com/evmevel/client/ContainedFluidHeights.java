/*
 * Works out how high a fluid surface stands at any point of a block, treating waterlogged parts
 * that hold the fluid as full source blocks. state substitutes the fluid's default state for such
 * parts. corner averages the fluid depth of the four blocks that meet at a block corner, and
 * height interpolates between the four corners of the block.
 */
package com.evmevel.client;

import com.evmevel.blocks.WaterloggedParts;

import net.minecraft.block.BlockLiquid;
import net.minecraft.block.material.Material;
import net.minecraft.block.state.IBlockState;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraftforge.fluids.Fluid;
import net.minecraftforge.fluids.FluidStack;

final class ContainedFluidHeights {
    static IBlockState state(World world, BlockPos pos, Fluid fluid) {
        IBlockState state = world.func_180495_p(pos);
        // Either of the two stored sides holding this fluid makes the position count as the
        // fluid's default block state, whatever the block actually is.
        if (WaterloggedParts.supports(state)) {
            for (int side = 0; side < 2; side++) {
                FluidStack stored = WaterloggedParts.fluid(world, pos, side);
                if (stored != null && stored.getFluid() == fluid) {
                    return fluid.getBlock().func_176223_P();
                }
            }
        }
        return state;
    }

    static double corner(World world, BlockPos pos, Fluid fluid, int x, int z) {
        Material material = fluid.getBlock().func_176223_P().func_185904_a();
        float depth = 0.0F;
        int count = 0;
        for (int dx = 0; dx < 2; dx++) {
            for (int dz = 0; dz < 2; dz++) {
                // For corner (x, z), the offsets x-dx and z-dz select the four blocks sharing that
                // corner. Corner (1,1) samples the block itself and its +X, +Z and +X+Z
                // neighbours.
                BlockPos at = pos.func_177982_a(x - dx, 0, z - dz);
                // Any of the four neighbours having this fluid directly above it makes the corner
                // full height.
                if (state(world, at.func_177984_a(), fluid).func_185904_a() == material) {
                    return 1.0D;
                }
                IBlockState state = state(world, at, fluid);
                if (state.func_185904_a() == material && state.func_177227_a().contains(BlockLiquid.field_176367_b)) {
                    int level = state.func_177229_b(BlockLiquid.field_176367_b);
                    float d = BlockLiquid.func_149801_b(level);
                    // Source and falling levels weigh ten times as much in the corner average
                    if (level >= 8 || level == 0) {
                        depth += d * 10.0F;
                        count += 10;
                    }
                    depth += d;
                    count++;
                } else if (!state.func_185904_a().func_76220_a()) {
                    depth += 1.0F;
                    count++;
                }
            }
        }
        // When all four blocks are solid, the fallback height is 8/9. Otherwise the height is 1
        // minus the average depth; four air blocks give 1 - 4/4 = 0.
        return count == 0 ? 8.0D / 9.0D : 1.0F - depth / count;
    }

    static double height(World world, BlockPos pos, Fluid fluid, double x, double z) {
        double corner00 = corner(world, pos, fluid, 0, 0);
        double corner01 = corner(world, pos, fluid, 0, 1);
        double corner11 = corner(world, pos, fluid, 1, 1);
        double corner10 = corner(world, pos, fluid, 1, 0);
        // Bilinear interpolation with x and z as fractions across the block: at x=0, z=0 only
        // corner00 counts. The 0.001 keeps a full surface just below 1.0.
        return (corner00 * (1.0D - x) + corner10 * x) * (1.0D - z)
                + (corner01 * (1.0D - x) + corner11 * x) * z - 0.001D;
    }
}
