// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.world.gen;

import java.util.Random;

/** Sums levels of 2D gradient noise, each at half the frequency of the one before. */
public class NoiseGeneratorPerlin {
    /**
     * Minecraft builds these levels from simplex noise; here they are gradient noise sampled at y
     * 0.
     */
    private final NoiseGeneratorImproved[] levels;
    public NoiseGeneratorPerlin(Random r, int count) {
        levels = new NoiseGeneratorImproved[count];
        for (int i = 0; i < count; i++) levels[i] = new NoiseGeneratorImproved(r);
    }
    public double func_151601_a(double x, double z) {
        double sum = 0.0D, f = 1.0D;
        for (NoiseGeneratorImproved g : levels) { sum += g.noise(x * f, 0.0D, z * f) / f; f /= 2.0D; }
        return sum;
    }
}
