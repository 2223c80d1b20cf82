/*
 * Turns per-axis cut planes into owner cells by sampling each grid cell at its center. A cell gets
 * the subclass side unless its sample lies strictly inside a solid box, and equal owners are
 * merged along the longest axis into one appended run.
 */
package com.evmevel.fluid;

import java.util.List;

/** Builds minimal water-cell runs from axis-aligned volume samples. */
public abstract class FluidRuns<B, C, W, P> {
    /** Lower corner for axis 0..2. */
    protected abstract double minimum(B box, int axis);
    /** Upper corner for axis 0..2. */
    protected abstract double maximum(B box, int axis);
    /** Owner side for the sampled point, or -1. */
    protected abstract int side(W world, P position, double[] aperture, double x, double y, double z);
    /** Builds a typed owner cell. */
    protected abstract C createCell(double minimumX, double minimumY, double minimumZ,
                                    double maximumX, double maximumY, double maximumZ, int side);

    public final void append(List<C> cells, List<B> solid, double[][] cuts, W world, P position, double[] aperture) {
        // Cells per axis are one fewer than the cut values, so cuts of length 4 give 3 cells.
        int[] count = { cuts[0].length - 1, cuts[1].length - 1, cuts[2].length - 1 };
        // The span axis has the most cells and comparisons are strict, so ties keep the later
        // axis: counts {3,5,5} give span 2, major 0, minor 1.
        int span = 2;
        for (int i = 0; i < 2; i++) {
            if (count[i] > count[span]) span = i;
        }
        int major = (span + 1) % 3;
        int minor = (span + 2) % 3;
        double[] lower = new double[3];
        double[] upper = new double[3];
        double[] sample = new double[3];
        for (int high = 0; high < count[major]; high++) {
            for (int wide = 0; wide < count[minor]; wide++) {
                lower[major] = cuts[major][high]; upper[major] = cuts[major][high + 1];
                sample[major] = (lower[major] + upper[major]) * 0.5D;
                lower[minor] = cuts[minor][wide]; upper[minor] = cuts[minor][wide + 1];
                sample[minor] = (lower[minor] + upper[minor]) * 0.5D;
                // current -1 means no run is open; start is the span cut where the open run began.
                int current = -1; double start = 0.0D;
                for (int along = 0; along < count[span]; along++) {
                    sample[span] = (cuts[span][along] + cuts[span][along + 1]) * 0.5D;
                    double x = sample[0], y = sample[1], z = sample[2];
                    int owner = side(world, position, aperture, x, y, z);
                    for (int index = 0; index < solid.size(); index++) {
                        B box = solid.get(index);
                        // Strict comparisons mean a sample lying on a box face is not treated as
                        // solid.
                        if (x > minimum(box, 0) && x < maximum(box, 0) && y > minimum(box, 1) && y < maximum(box, 1)
                                && z > minimum(box, 2) && z < maximum(box, 2)) {
                            owner = -1;
                            break;
                        }
                    }
                    // An owner change closes the previous run at this cell's lower cut and opens
                    // the next there; -1 owners open nothing.
                    if (owner != current) {
                        if (current >= 0) add(cells, lower, upper, span, start, cuts[span][along], current);
                        current = owner; start = cuts[span][along];
                    }
                }
                // Closes a run that reaches the last span cut.
                if (current >= 0) add(cells, lower, upper, span, start, cuts[span][count[span]], current);
            }
        }
    }

    /**
     * Overwrites only the span entries of the shared bounds arrays; major and minor entries are
     * reset for each column before use.
     */
    private void add(List<C> cells, double[] lower, double[] upper, int span, double minimum, double maximum, int side) {
        lower[span] = minimum; upper[span] = maximum;
        cells.add(createCell(lower[0], lower[1], lower[2], upper[0], upper[1], upper[2], side));
    }

    protected FluidRuns() { }
}
