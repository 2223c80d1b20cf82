/*
 * Places one leaf in a row that opens from the low edge, from the high edge or split in the
 * middle. It gives the leaf's hinge offset from its own edge and how far it travels, both reduced
 * by 1/16.
 */
package com.evmevel.render;

/** Resolves the hinge and travel of one leaf in a trapdoor group.*/
public final class TrapdoorGroupMotion {
    public static final int SPLIT = 0;
    public static final int LOW_EDGE = 1;
    public static final int HIGH_EDGE = 2;
    public static final int COUNT = 3;

    public final boolean high;
    public final double hinge;
    public final double travel;

    /**
     * For three leaves split, split is 1.5, so leaf 1 is low with distance 1, hinge -0.9375 and
     * travel 1.4375.
     */
    public TrapdoorGroupMotion(int mode, int leafIndex, int openLeafCount) {
        double split = openLeafCount / 2.0;
        boolean high = mode == HIGH_EDGE
                || mode == SPLIT && leafIndex >= split;
        int distance = high ? openLeafCount - 1 - leafIndex : leafIndex;
        this.high = high;
        hinge = 0.0625 - distance;
        travel = (mode == SPLIT
                ? high
                ? openLeafCount - split
                : split
                : openLeafCount) - 0.0625;
    }
}
