// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.world.gen;

import java.util.Random;

/** Sums octaves of gradient noise, each at half the frequency of the one before. */
public class NoiseGeneratorOctaves {
    private final NoiseGeneratorImproved[] generators;

    public NoiseGeneratorOctaves(Random r, int octaves) {
        generators = new NoiseGeneratorImproved[octaves];
        for (int i = 0; i < octaves; i++) generators[i] = new NoiseGeneratorImproved(r);
    }
    public double[] func_76304_a(double[] out, int x, int y, int z, int sx, int sy, int sz, double scaleX, double scaleY, double scaleZ) {
        if (out == null || out.length < sx * sy * sz) out = new double[sx * sy * sz];
        else java.util.Arrays.fill(out, 0, sx * sy * sz, 0.0D);
        double f = 1.0D;
        for (NoiseGeneratorImproved g : generators) {
            int i = 0;
            for (int a = 0; a < sx; a++) for (int c = 0; c < sz; c++) for (int b = 0; b < sy; b++)
                out[i++] += g.noise((x + a) * scaleX * f, (y + b) * scaleY * f, (z + c) * scaleZ * f) / f;
            f /= 2.0D;
        }
        return out;
    }
    public double[] func_76305_a(double[] out, int x, int z, int sx, int sz, double scaleX, double scaleZ, double exponent) {
        return func_76304_a(out, x, 10, z, sx, 1, sz, scaleX, 1.0D, scaleZ);
    }
}
