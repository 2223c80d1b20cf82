/*
 * Slices one six-value box out of BlockProgrammableWall.clip for a wall cell and scales it,
 * recomputing the whole clip array on every call.
 */
package com.evmevel.blocks;

import java.util.Arrays;

import net.minecraft.block.state.IBlockState;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;

/** The neighbour-derived clip boxes of a diagonal wall, in its north-facing local frame. */
public final class DiagonalNeighbourBounds {
    private DiagonalNeighbourBounds() {}

    /**
     * Six values (min x, y, z, max x, y, z) of clip box number box, times scale (16 gives pixels);
     * box 0 is the keep box, later ones are solid neighbours cut out. Empty past the last box.
     */
    public static double[] local(IBlockAccess world, BlockPos pos, IBlockState state, int box, double scale) {
        double[] clip = BlockProgrammableWall.clip(state, world, pos);
        // Box b needs values b*6 to b*6+5. With an 18-value clip, boxes 0 to 2 exist, while box 3
        // (needing 24 values) or any negative box returns an empty array.
        if (box < 0 || box * 6 + 6 > clip.length) return new double[0];
        double[] result = Arrays.copyOfRange(clip, box * 6, box * 6 + 6);
        for (int i = 0; i < 6; i++) result[i] *= scale;
        return result;
    }
}
