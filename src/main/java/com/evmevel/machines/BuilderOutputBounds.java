/*
 * Picks a fixed output box for each builder machine name. The centre getters give the point where
 * a product sits. The three boxes are shared, immutable constants.
 */
package com.evmevel.machines;

/**
 * The output enclosure of a builder machine, in block units of the machine's unrotated frame
 * (x across its width, z across its depth, y up from its base).
 */
public final class BuilderOutputBounds {
    /** Centred between the four synthesis laser sources at x .70/2.30 and z .95/2.30. */
    private static final BuilderOutputBounds SYNTHESIS = new BuilderOutputBounds(1.0, 1.0, 1.125, 2.0, 2.0, 2.125);
    /** Centred between the press sources at x 1.125/3.125 and z .4375/2.50, below their 2.4375 height. */
    private static final BuilderOutputBounds PRESS = new BuilderOutputBounds(1.625, 0.5, 0.96875, 2.625, 1.5, 1.96875);
    /** Under the printing head, which starts at x 2.5 and z 1.5625. */
    private static final BuilderOutputBounds OTHER = new BuilderOutputBounds(2.0, 1.0, 1.0625, 3.0, 2.0, 2.0625);

    public final double minX, minY, minZ, maxX, maxY, maxZ;

    public BuilderOutputBounds(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
    }

    /**
     * Names are matched exactly. Any other name, including null, gets OTHER.
     */
    public static BuilderOutputBounds forMachine(String machine) {
        if ("synthesis_tower".equals(machine)) return SYNTHESIS;
        if ("assembly_press".equals(machine)) return PRESS;
        return OTHER;
    }

    /**
     * For SYNTHESIS the centre is (1.5, 1.5, 1.625); for PRESS it is (2.125, 1.0, 1.46875).
     */
    public double centerX() {
        return (minX + maxX) / 2;
    }

    public double centerY() {
        return (minY + maxY) / 2;
    }

    public double centerZ() {
        return (minZ + maxZ) / 2;
    }
}
