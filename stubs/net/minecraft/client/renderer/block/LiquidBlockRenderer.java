// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls; draws nothing.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

/** Works out a fluid block's surface: its own height and its four top corners from the heights around it. */
public class LiquidBlockRenderer {
    /** The fluid's surface at pos; its corners are worked out, and nothing is drawn. */
    public void tesselate(BlockAndTintGetter level, BlockPos pos, VertexConsumer consumer, BlockState block, FluidState fluid) {
        Fluid type = fluid.getType();
        float own = getHeight(level, type, pos, block, fluid);
        float north = height(level, type, pos.north()), south = height(level, type, pos.south());
        float east = height(level, type, pos.east()), west = height(level, type, pos.west());
        calculateAverageHeight(level, type, own, north, west, pos.relative(Direction.NORTH).relative(Direction.WEST));
        calculateAverageHeight(level, type, own, north, east, pos.relative(Direction.NORTH).relative(Direction.EAST));
        calculateAverageHeight(level, type, own, south, east, pos.relative(Direction.SOUTH).relative(Direction.EAST));
        calculateAverageHeight(level, type, own, south, west, pos.relative(Direction.SOUTH).relative(Direction.WEST));
    }

    private float height(BlockAndTintGetter level, Fluid fluid, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return getHeight(level, fluid, pos, state, state.getFluidState());
    }

    /** Full (1) under the same fluid, else the fluid's own height; 0 for no such fluid, -1 for a solid block. */
    public float getHeight(BlockAndTintGetter level, Fluid fluid, BlockPos pos, BlockState state, FluidState fluidState) {
        // Types are compared with ==, so still and flowing forms differ; Minecraft's isSame treats
        // them as one fluid.
        if (fluidState.getType() == fluid) return level.getFluidState(pos.above()).getType() == fluid ? 1.0F : fluidState.getOwnHeight();
        return state.isSolid() ? -1.0F : 0.0F;
    }

    /** A top corner: full if a side is full, else the mean of the heights that hold fluid there (own, both sides, the diagonal). */
    private float calculateAverageHeight(BlockAndTintGetter level, Fluid fluid, float own, float first, float second, BlockPos diagonal) {
        if (first >= 1.0F || second >= 1.0F) return 1.0F;
        // This is a plain mean of the positive heights; Minecraft weights heights of 0.8 or more
        // ten times, counts zero heights, and reads the diagonal only when a side holds fluid.
        float sum = 0, count = 0;
        for (float h : new float[] {own, first, second, height(level, fluid, diagonal)}) {
            if (h >= 1.0F) return 1.0F;
            if (h > 0) { sum += h; count++; }
        }
        return count == 0 ? 0.0F : sum / count;
    }
}
