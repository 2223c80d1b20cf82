/*
 * Estimates terrain heights for an atlas tile from the world seed and its biome layer: a 17×17
 * grid of columns, one every four pixels, each gets a surface height from octave noise densities
 * weighted by a 5×5 biome blend. shade() fills the noise arrays for the tile, computes the grid,
 * then bilinearly interpolates it per pixel to recolour water and slope-shade land, returning the
 * grid as bytes. All buffers are reused fields, so one instance serves one thread at a time;
 * CruiseAtlas calls it only from its single worker and also reads the surface noise for lighting.
 */
package com.evmevel.navigation;

import java.util.Random;

import net.minecraft.init.Biomes;
import net.minecraft.world.biome.Biome;
import net.minecraft.world.gen.ChunkGeneratorSettings;
import net.minecraft.world.gen.NoiseGeneratorOctaves;
import net.minecraft.world.gen.NoiseGeneratorPerlin;
import net.minecraft.world.gen.layer.GenLayer;

final class CruiseRelief {
    private static final int GRID = 17;                 // (64 / 4) + 1
    private static final int VERTICAL = 33;             // (256 / 8) + 1

    /**
     * All generators draw from one seeded Random, so their construction order fixes each one's
     * values.
     */
    private final NoiseGeneratorOctaves lower, upper, blend, depth;
    final NoiseGeneratorPerlin surface;
    private final ChunkGeneratorSettings settings =
        new ChunkGeneratorSettings.Factory().func_177864_b();
    /**
     * Read as column * VERTICAL + y with column = x * GRID + z, one 33-value vertical line per
     * grid column.
     */
    private final double[] lowerNoise = new double[GRID * VERTICAL * GRID];
    private final double[] upperNoise = new double[lowerNoise.length];
    private final double[] blendNoise = new double[lowerNoise.length];
    private final double[] depthNoise = new double[GRID * GRID];
    /**
     * Indexed z * GRID + x, transposed relative to the noise column index.
     */
    private final double[] height = new double[GRID * GRID];
    // 5x5 biome blending kernel.
    private final float[] weights = new float[25];

    CruiseRelief(long seed) {
        Random random = new Random(seed);
        lower = new NoiseGeneratorOctaves(random, 16);
        upper = new NoiseGeneratorOctaves(random, 16);
        blend = new NoiseGeneratorOctaves(random, 8);
        surface = new NoiseGeneratorPerlin(random, 4);
        // Built and discarded so the shared Random is consumed in the same sequence before depth
        // is created.
        new NoiseGeneratorOctaves(random, 10);          // Vanilla depth/scale samplers.
        depth = new NoiseGeneratorOctaves(random, 16);
        for (int dz = -2; dz <= 2; ++dz) {
            for (int dx = -2; dx <= 2; ++dx) {
                // Example: the centre weight is 10 / √0.2 ≈ 22.4 and a corner (±2, ±2) is 10 /
                // √8.2 ≈ 3.5.
                weights[(dz + 2) * 5 + dx + 2] = (float) (10.0 / Math.sqrt(dx * dx + dz * dz + 0.2));
            }
        }
    }

    byte[] shade(CruiseAtlas.Tile tile, GenLayer biomes, CruiseScratch scratch,
                 boolean amplified, int[] pixels) {
        int stride = tile.step;
        // Grid nodes are four pixels, i.e. 4 * step blocks, apart; noise origins are in node units
        // and frequencies scale with stride.
        int originX = tile.x / (4 * stride), originZ = tile.z / (4 * stride);
        double horizontal = settings.field_177811_a * stride;
        double vertical = settings.field_177809_b;
        lower.func_76304_a(lowerNoise, originX, 0, originZ, 17, 33, 17,
                horizontal, vertical, horizontal);
        upper.func_76304_a(upperNoise, originX, 0, originZ, 17, 33, 17,
                horizontal, vertical, horizontal);
        blend.func_76304_a(blendNoise, originX, 0, originZ, 17, 33, 17,
                horizontal / settings.field_177825_h,
                vertical / settings.field_177827_i,
                horizontal / settings.field_177821_j);
        depth.func_76305_a(depthNoise, originX, originZ, 17, 17,
                settings.field_177808_e * stride, settings.field_177803_f * stride,
                settings.field_177804_g);

        // A biome row spans 16 node gaps of stride layer cells plus a two-cell border each side;
        // e.g. stride 4 gives 69 cells over 5 rows.
        int rowWidth = 16 * stride + 5;
        for (int z = 0; z < 17; ++z) {
            scratch.reset();
            int[] ids = biomes.func_75904_a(tile.x / 4 - 2, tile.z / 4 + z * stride - 2, rowWidth, 5);
            for (int x = 0; x < 17; ++x) {
                // Centre cell of node x lies in the middle of the five queried rows.
                int center = x * stride + 2 + rowWidth * 2;
                int column = x * GRID + z;
                float base = Biome.func_180276_a(ids[center],
                        Biomes.field_76772_c).func_185355_j();
                double weight = 0.0, elevation = 0.0, variation = 0.0;
                for (int dz = -2; dz <= 2; ++dz) {
                    for (int dx = -2; dx <= 2; ++dx) {
                        Biome biome = Biome.func_180276_a(ids[center + dx + dz * rowWidth],
                                Biomes.field_76772_c);
                        double d = biome.func_185355_j();
                        double v = biome.func_185360_m();
                        if (amplified && d > 0.0) {
                            d = 1.0 + 2.0 * d;
                            v = 1.0 + 4.0 * v;
                        }
                        double w = weights[(dz + 2) * 5 + dx + 2] / (d + 2.0);
                        // Neighbours whose func_185355_j() exceeds the centre biome's count half
                        // as much.
                        if (biome.func_185355_j() > base) w *= 0.5;
                        weight += w;
                        elevation += w * d;
                        variation += w * v;
                    }
                }

                // Example: raw 16000 gives 2, then 4, capped to 0.125; raw -8000 gives 0.3, then
                // -1.1, then -0.55 / 2.8 ≈ -0.196.
                double d = depthNoise[column] / 8000.0;
                if (d < 0.0) d = -d * 0.3;
                d = d * 3.0 - 2.0;
                d = d < 0.0 ? Math.max(-1.0, d * 0.5) / 2.8
                        : Math.min(1.0, d) / 8.0;
                double centerY = settings.field_177823_k
                        + ((elevation / weight * 4.0 - 1.0) / 8.0 + d * 0.2)
                        * settings.field_177823_k * 0.5;
                height[z * GRID + x] = surfaceHeight(column, centerY, variation / weight * 0.9 + 0.1);
            }
        }

        int size = CruiseAtlas.SIZE;
        for (int z = 0; z < size; ++z) {
            for (int x = 0; x < size; ++x) {
                int i = (z / 4) * GRID + x / 4;
                // Pixel centres sit at quarter offsets within a grid cell, e.g. x = 5 uses cell 1
                // with fx = 0.375; x / 4 is at most 15, so the +1 neighbours stay inside the
                // 17-wide grid.
                double fx = (x % 4 + 0.5) / 4.0;
                double fz = (z % 4 + 0.5) / 4.0;
                double nw = height[i], ne = height[i + 1];
                double sw = height[i + GRID], se = height[i + GRID + 1];
                double h = (nw + (ne - nw) * fx) * (1.0 - fz)
                        + (sw + (se - sw) * fx) * fz;
                int p = z * size + x;
                // Below field_177841_q - 1 the pixel becomes water, lightening toward the shore
                // over 23 blocks; e.g. 12 blocks deep gives shallow ≈ 0.48.
                if (h < settings.field_177841_q - 1) {
                    double shallow = Math.max(0.0,
                            1.0 - (settings.field_177841_q - h) / 23.0);
                    pixels[p] = 0xFF000000
                            | (int) (28 + 22 * shallow) << 16
                            | (int) (78 + 43 * shallow) << 8
                            | (int) (129 + 27 * shallow);
                    continue;
                }
                // Height change per block along x plus along z, both interpolated; rises toward +x
                // or +z brighten, clamped to 0.64–1.32.
                double slope = ((ne - nw) * (1.0 - fz) + (se - sw) * fz
                        + (sw - nw) * (1.0 - fx) + (se - ne) * fx) / (4 * tile.step);
                int color = pixels[p];
                if (color == 0xFF28659B) {
                    // Ocean-coloured pixel above sea level: sand near the waterline, grass above.
                    color = h < settings.field_177841_q + 2 ? 0xFFC7B77C : 0xFF637E4F;
                }
                double light = Math.max(0.64, Math.min(1.32, 1.0 + 0.6 * slope));
                pixels[p] = 0xFF000000
                        | Math.min(255, (int) (((color >> 16) & 255) * light)) << 16
                        | Math.min(255, (int) (((color >> 8) & 255) * light)) << 8
                        | Math.min(255, (int) ((color & 255) * light));
            }
        }
        byte[] elevations = new byte[height.length];
        for (int i = 0; i < height.length; ++i) {
            // Heights are clamped to field_177841_q - 1 … 255; values above 127 come out negative
            // as signed bytes.
            elevations[i] = (byte) Math.round(Math.max(settings.field_177841_q - 1,
                    Math.min(255.0, height[i])));
        }
        return elevations;
    }

    private double surfaceHeight(int column, double center, double variation) {
        // Height in blocks of the topmost crossing from air to solid density.
        double above = -10.0;
        for (int y = VERTICAL - 2; y >= 0; --y) {
            int i = column * VERTICAL + y;
            double mix = Math.max(0.0, Math.min(1.0, (blendNoise[i] / 10.0 + 1.0) * 0.5));
            double density = (1.0 - mix) * lowerNoise[i] / settings.field_177806_d
                    + mix * upperNoise[i] / settings.field_177810_c;
            double sink = (y - center) * settings.field_177817_l * 0.5 / variation;
            // Nodes below centre are pushed toward solid four times as strongly as nodes above are
            // pushed toward air.
            density -= sink < 0.0 ? 4.0 * sink : sink;
            if (y > VERTICAL - 4) {
                // The top three nodes blend linearly toward -10, closing the column off at the
                // top.
                density += (-10.0 - density) * (y - (VERTICAL - 4)) / 3.0;
            }
            // Interpolates the zero crossing between this node and the one above; e.g. y = 10,
            // density 0.5, above -1.5 gives 10.25 × 8 = 82 blocks.
            if (density >= 0.0) return (y + density / (density - above)) * 8.0;
            above = density;
        }
        return 0.0;
    }
}
