/*
 * Turns a vehicle structure, decoded from an NBT tag or passed in directly, into a coloured voxel
 * grid for a preview. sample sizes the grid from the structure bounds and two voxel caps. It then
 * samples colour points across each cell's block faces, or fills boxes when a block has no usable
 * faces. Per-state face data comes from geometry and is kept in a shared access-ordered cache that
 * remember trims by estimated bytes and entry count; clear empties it. A finished Sample is halved
 * until its count of exposed voxel faces fits MAX_FACES.
 */
package com.evmevel.client;

import com.evmevel.copier.core.BlueprintCompression;
import com.evmevel.vehicle.VehiclePreview;
import com.evmevel.vehicle.VehicleStructure;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.block.BlockChest;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.IBakedModel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.IResource;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;

final class VehiclePreviewSampler {
    /**
     * Upper limit on voxels per block edge; sample lowers the density further when the total or
     * per-axis caps would be exceeded.
     */
    static final int VOXELS_PER_BLOCK = 8;
    static final int MAX_VOXELS = 128 * 1024;
    static final int MAX_AXIS = VOXELS_PER_BLOCK * 64;
    static final int MAX_FACES = 65536;
    /**
     * Total face sample points shared out evenly across all cells of one structure.
     */
    private static final int POINT_BUDGET = 2_000_000;
    /**
     * Cap on the summed byte estimates of cached Geometry entries.
     */
    private static final int GEOMETRY_BUDGET = 4 * 1024 * 1024;

    /**
     * Flat colour grid indexed as (y * depth + z) * width + x, where 0 means empty; the
     * constructor also derives a centre and span from the occupied voxels.
     */
    static final class Sample {
        final int[] colors;
        final int width, height, depth;
        final float centerX, centerY, centerZ, span;

        Sample(int[] colors, int width, int height, int depth) {
            this.colors = colors;
            this.width = width;
            this.height = height;
            this.depth = depth;
            // Min starts past the grid and max at -1, so a max still below 0 afterwards means no
            // voxel is occupied.
            int minX = width, minY = height, minZ = depth, maxX = -1, maxY = -1, maxZ = -1;
            for (int y = 0; y < height; y++) for (int z = 0; z < depth; z++) for (int x = 0; x < width; x++)
                if (occupied(x, y, z)) {
                    minX = Math.min(minX, x); minY = Math.min(minY, y); minZ = Math.min(minZ, z);
                    maxX = Math.max(maxX, x); maxY = Math.max(maxY, y); maxZ = Math.max(maxZ, z);
                }
            centerX = maxX < 0 ? width / 2f : (minX + maxX + 1) / 2f;
            centerY = maxY < 0 ? height / 2f : (minY + maxY + 1) / 2f;
            centerZ = maxZ < 0 ? depth / 2f : (minZ + maxZ + 1) / 2f;
            // With no occupied voxel the span is 1; otherwise it is 1.5 times the larger of the
            // height and the horizontal diagonal. For example, an extent of 4 by 2 by 4 gives
            // hypot(4, 4) = 5.66, so the span is 8.49.
            span = maxX < 0 ? 1f : Math.max(1f, Math.max(maxY - minY + 1, (float) Math.hypot(maxX - minX + 1, maxZ - minZ + 1)) * 1.5f);
        }

        /**
         * Out-of-range coordinates count as empty, so voxels on the grid border expose their outer
         * faces.
         */
        boolean occupied(int x, int y, int z) {
            return x >= 0 && x < width && y >= 0 && y < height && z >= 0 && z < depth
                && colors[(y * depth + z) * width + x] != 0;
        }

        /**
         * Drops the alpha byte; callers get only RGB.
         */
        int color(int x, int y, int z) { return colors[(y * depth + z) * width + x] & 0xFFFFFF; }
        /**
         * Rough memory estimate: a fixed overhead plus four bytes per voxel.
         */
        int bytes() { return 64 + colors.length * 4; }

        /**
         * Counts voxel sides whose neighbour is empty and stops as soon as the count passes
         * MAX_FACES, so a dense grid does not need a full scan.
         */
        boolean excessiveFaces() {
            int faces = 0;
            for (int y = 0; y < height; y++) for (int z = 0; z < depth; z++) for (int x = 0; x < width; x++) {
                if (!occupied(x, y, z)) continue;
                for (EnumFacing side : EnumFacing.field_82609_l)
                    if (!occupied(x + side.func_82601_c(), y + side.func_96559_d(), z + side.func_82599_e())
                        && ++faces > MAX_FACES) return true;
            }
            return false;
        }

        /**
         * Halves each axis, rounding up, so odd sizes keep their last row. For example, 5 by 3 by
         * 1 becomes 3 by 2 by 1.
         */
        Sample reduced() {
            int w = (width + 1) / 2, h = (height + 1) / 2, d = (depth + 1) / 2;
            int[] next = new int[w * h * d];
            for (int y = 0; y < height; y++) for (int z = 0; z < depth; z++) for (int x = 0; x < width; x++) {
                int color = colors[(y * depth + z) * width + x];
                // Several source voxels map to one target, and the last non-empty one in y, z, x
                // order overwrites the others.
                if (color != 0) next[(y / 2 * d + z / 2) * w + x / 2] = color;
            }
            return new Sample(next, w, h, d);
        }
    }

    /**
     * One quad with four corners, per-corner texture coordinates and vertex colours, plus a
     * texture to sample; corners are ordered so that 0-1 and 3-2 run along u and 0-3 and 1-2 run
     * along v.
     */
    private static final class Face {
        final float[] x = new float[4], y = new float[4], z = new float[4];
        final float[] u = new float[4], v = new float[4];
        final float[] red = new float[4], green = new float[4], blue = new float[4];
        final int[] pixels;
        final int width, height, tint;
        final double edgeU, edgeV;

        Face(BakedQuad quad, int tint) {
            this.tint = tint;
            int[] raw = quad.func_178209_a();
            // Vertex data holds four equal records, so the record length is a quarter of the
            // array.
            int stride = raw.length / 4;
            TextureAtlasSprite sprite = quad.func_187508_a();
            width = sprite.func_94211_a();
            height = sprite.func_94216_b();
            // With no frames the pixel array stays null, and color then falls back to opaque grey.
            int[][] levels = sprite.func_110970_k() == 0 ? null : sprite.func_147965_a(0);
            pixels = levels == null || levels.length == 0 ? null : levels[0];
            float du = sprite.func_94212_f() - sprite.func_94209_e();
            float dv = sprite.func_94210_h() - sprite.func_94206_g();
            for (int i = 0; i < 4; i++) {
                int at = i * stride;
                // The low byte of the packed vertex colour is read as red, the next as green and
                // the third as blue.
                int vertex = raw[at + 3];
                red[i] = (vertex & 255) / 255f;
                green[i] = (vertex >>> 8 & 255) / 255f;
                blue[i] = (vertex >>> 16 & 255) / 255f;
                x[i] = Float.intBitsToFloat(raw[at]);
                y[i] = Float.intBitsToFloat(raw[at + 1]);
                z[i] = Float.intBitsToFloat(raw[at + 2]);
                // Atlas coordinates are remapped to 0..1 within the sprite's own rectangle.
                u[i] = (Float.intBitsToFloat(raw[at + 4]) - sprite.func_94209_e()) / du;
                v[i] = (Float.intBitsToFloat(raw[at + 5]) - sprite.func_94206_g()) / dv;
            }
            // The longer of each pair of opposite edges sets how many samples sample takes along
            // that direction.
            edgeU = Math.max(edge(0, 1), edge(3, 2));
            edgeV = Math.max(edge(0, 3), edge(1, 2));
        }

        /**
         * Builds a quad from 1/16-unit vertices and a pixel rectangle on a standalone texture,
         * turned to the given facing; NORTH and any facing not handled below stay unrotated.
         */
        Face(int[] pixels, int width, int height, float[][] vertices, int u0, int v0, int u1, int v1, EnumFacing facing) {
            this.pixels = pixels;
            this.width = width;
            this.height = height;
            tint = 0xFFFFFF;
            // Vertices 0 and 3 get v1 and vertices 1 and 2 get v0, so the texture's lower edge
            // lands on the first and last corners.
            float[] us = { u0, u0, u1, u1 }, vs = { v1, v0, v0, v1 };
            for (int i = 0; i < 4; i++) {
                // Converts to block units centred on the origin so that the swaps below rotate
                // about the block centre.
                double xx = vertices[i][0] / 16.0 - 0.5;
                double zz = vertices[i][2] / 16.0 - 0.5;
                double rx = xx, rz = zz;
                // Rotate the vertex about the block centre to match the chest facing.
                switch (facing) {
                    case SOUTH: rx = -xx; rz = -zz; break;
                    case WEST: rx = zz; rz = -xx; break;
                    case EAST: rx = -zz; rz = xx; break;
                    default: break;
                }
                x[i] = (float) (rx + 0.5);
                y[i] = vertices[i][1] / 16f;
                z[i] = (float) (rz + 0.5);
                u[i] = us[i] / width;
                v[i] = vs[i] / height;
                red[i] = green[i] = blue[i] = 1f;
            }
            edgeU = Math.max(edge(0, 1), edge(3, 2));
            edgeV = Math.max(edge(0, 3), edge(1, 2));
        }

        /**
         * Bilinear blend: a moves from corner 0 to 1 (and from 3 to 2), and b moves from the 0-1
         * side to the 3-2 side.
         */
        float interpolate(float[] values, double a, double b) {
            return (float) ((values[0] * (1 - a) + values[1] * a) * (1 - b) + (values[3] * (1 - a) + values[2] * a) * b);
        }

        double edge(int a, int b) {
            return Math.sqrt(Math.pow(x[a] - x[b], 2) + Math.pow(y[a] - y[b], 2) + Math.pow(z[a] - z[b], 2));
        }

        /**
         * Returns 0 for a sample that should be skipped; otherwise an opaque ARGB colour scaled by
         * the tint and the interpolated vertex colour.
         */
        int color(double a, double b) {
            int color = 0xFFAAAAAA;
            if (pixels != null && width > 0 && height > 0) {
                int px = Math.max(0, Math.min(width - 1, (int) (interpolate(u, a, b) * width)));
                int py = Math.max(0, Math.min(height - 1, (int) (interpolate(v, a, b) * height)));
                int at = py * width + px;
                if (at < pixels.length) color = pixels[at];
            }
            // Pixels with alpha below 128 count as holes, which lets cutout textures leave gaps.
            if (color >>> 24 < 128) return 0;
            return 0xFF000000
                | (int) ((color >> 16 & 255) * (tint >> 16 & 255) / 255f * interpolate(red, a, b)) << 16
                | (int) ((color >> 8 & 255) * (tint >> 8 & 255) / 255f * interpolate(green, a, b)) << 8
                | (int) ((color & 255) * (tint & 255) / 255f * interpolate(blue, a, b));
        }
    }

    /**
     * Cached sampling data for one block state: its faces, a box with fallback colour for filling,
     * and whether the box is filled solid first.
     */
    private static final class Geometry {
        final List<Face> faces;
        final AxisAlignedBB bounds;
        final int fallback, bytes;
        final boolean solid;

        Geometry(List<Face> faces, AxisAlignedBB bounds, int fallback, boolean solid) {
            this.faces = faces;
            this.bounds = bounds;
            this.fallback = fallback;
            this.solid = solid;
            // Rough byte estimate used only for the cache budget in remember.
            bytes = 128 + faces.size() * 256;
        }
    }

    /**
     * Access order is on, so each get moves an entry to the end and the iterator starts at the
     * least recently used entry.
     */
    private static final LinkedHashMap<IBlockState, Geometry> GEOMETRY = new LinkedHashMap<>(64, 0.75f, true);
    private static int geometryBytes;

    /**
     * Resets the byte tally together with the map so the budget check starts from zero again.
     */
    static void clear() { GEOMETRY.clear(); geometryBytes = 0; }

    /**
     * Prefers the VehiclePreview array over the compressed VehicleDesign; returns null when
     * neither key is present with tag type 7, or when decoding or sampling throws.
     */
    static Sample read(NBTTagCompound tag) {
        if (!tag.func_150297_b("VehicleDesign", 7) && !tag.func_150297_b("VehiclePreview", 7)) return null;
        try {
            VehicleStructure structure = tag.func_150297_b("VehiclePreview", 7)
                ? VehiclePreview.read(tag)
                : VehicleStructure.decode(BlueprintCompression.decode(tag.func_74762_e("VehicleDesignCodec"), tag.func_74770_j("VehicleDesign")));
            return sample(structure);
        } catch (IOException | RuntimeException ignored) { return null; }
    }

    /**
     * Returns null if any runtime exception occurs while sampling.
     */
    static Sample sample(VehicleStructure structure) {
        try {
        // Adds 2 to each axis because every cell is shifted by +1 below, leaving a one-block
        // margin on each side.
        double sx = Math.max(1, structure.bounds.field_72336_d) + 2;
        double sy = Math.max(1, structure.bounds.field_72337_e) + 2;
        double sz = Math.max(1, structure.bounds.field_72334_f) + 2;
        // Takes the smallest of the per-block limit, the per-axis limit and the cube root of
        // voxels per block of volume. For example, 12 by 7 by 12 blocks gives cbrt(131072 / 1008)
        // = 5.07.
        double density = Math.min(VOXELS_PER_BLOCK, Math.min((double) MAX_AXIS / Math.max(sx, Math.max(sy, sz)),
            Math.cbrt(MAX_VOXELS / (sx * sy * sz))));
        int w, h, d;
        // Rounding up can still overshoot. Continuing the example, 61 by 36 by 61 is 133956
        // voxels, so density drops by 3% to 4.91, which gives 59 by 35 by 59 = 121835.
        while (true) {
            w = Math.max(1, (int) Math.ceil(sx * density));
            h = Math.max(1, (int) Math.ceil(sy * density));
            d = Math.max(1, (int) Math.ceil(sz * density));
            if ((long) w * h * d <= MAX_VOXELS) break;
            density *= 0.97;
        }
        int[] colors = new int[w * h * d];
        // Shares the point budget evenly; with 1000 cells each cell may place 2000 points.
        int cellBudget = Math.max(1, POINT_BUDGET / Math.max(1, structure.cells.size()));
        for (VehicleStructure.Cell cell : structure.cells) {
            Geometry model = geometry(cell.state);
            // A solid state is first filled through its whole box in the fallback colour, and face
            // samples then paint over it.
            if (model.solid) box(colors, w, h, d, cell.pos, model.bounds, density, model.fallback, true);
            if (model.faces.isEmpty()) { box(colors, w, h, d, cell.pos, model.bounds, density, model.fallback, false); continue; }
            // Uses every stride-th face so that at most cellBudget faces are sampled. For example,
            // with 2000 points and 6 faces the stride is 1, the limit is 17, and each face gets at
            // most 18 by 18 points, 1944 in total.
            int stride = Math.max(1, (model.faces.size() + cellBudget - 1) / cellBudget);
            int count = (model.faces.size() + stride - 1) / stride;
            // Per-face sample grid size so that all faces of the cell stay within the cell budget.
            int limit = Math.max(0, (int) Math.sqrt(Math.max(1, cellBudget / count)) - 1);
            boolean wrote = false;
            for (int f = 0; f < model.faces.size(); f += stride) {
                Face face = model.faces.get(f);
                // Aims for about 1.5 samples per voxel along each edge; a full block edge at
                // density 8 gives 12 steps, or 13 points.
                int across = Math.max(0, Math.min(limit, (int) Math.ceil(face.edgeU * density * 1.5)));
                int down = Math.max(0, Math.min(limit, (int) Math.ceil(face.edgeV * density * 1.5)));
                for (int b = 0; b <= down; b++) for (int a = 0; a <= across; a++) {
                    // A face with zero steps in a direction is sampled once, at its midpoint.
                    double u = across == 0 ? 0.5 : (double) a / across, v = down == 0 ? 0.5 : (double) b / down;
                    int color = face.color(u, v);
                    if (color == 0) continue;
                    double x = face.interpolate(face.x, u, v), y = face.interpolate(face.y, u, v), z = face.interpolate(face.z, u, v);
                    // Floating-point interpolation may land exactly on a block boundary; keep samples occupied.
                    put(colors, w, h, d, (cell.pos.func_177958_n() + 1 + inset(x)) * density,
                        (cell.pos.func_177956_o() + 1 + inset(y)) * density,
                        (cell.pos.func_177952_p() + 1 + inset(z)) * density, color);
                    wrote = true;
                }
            }
            // If every sample fell on a transparent pixel, the cell still shows as a hollow box in
            // the fallback colour.
            if (!wrote) box(colors, w, h, d, cell.pos, model.bounds, density, model.fallback, false);
        }
        // Halving repeats until the exposed face count fits or the grid is a single voxel.
        Sample sample = new Sample(colors, w, h, d);
        while (sample.excessiveFaces() && (sample.width > 1 || sample.height > 1 || sample.depth > 1)) sample = sample.reduced();
        return sample;
        } catch (RuntimeException ignored) { return null; }
    }

    /**
     * Moves coordinates that sit exactly on a block edge just inside it, so that flooring in put
     * lands in this block's voxel.
     */
    private static double inset(double value) { return value == 0.0 ? 1e-6 : value == 1.0 ? 0.999999 : value; }

    /**
     * Samples that fall outside the grid are dropped without error.
     */
    private static void put(int[] colors, int w, int h, int d, double x, double y, double z, int color) {
        int xx = (int) Math.floor(x), yy = (int) Math.floor(y), zz = (int) Math.floor(z);
        if (xx >= 0 && xx < w && yy >= 0 && yy < h && zz >= 0 && zz < d) colors[(yy * d + zz) * w + xx] = color;
    }

    /**
     * Fills the box given by b, offset by the same +1 margin, using floor for the low edge and
     * ceil for the high edge, with half-open voxel ranges clamped to the grid; with solid false
     * only the outer layer of voxels is written.
     */
    private static void box(int[] colors, int w, int h, int d, BlockPos at, AxisAlignedBB b, double density, int color, boolean solid) {
        int x0 = Math.max(0, (int) Math.floor((at.func_177958_n() + 1 + b.field_72340_a) * density));
        int y0 = Math.max(0, (int) Math.floor((at.func_177956_o() + 1 + b.field_72338_b) * density));
        int z0 = Math.max(0, (int) Math.floor((at.func_177952_p() + 1 + b.field_72339_c) * density));
        int x1 = Math.min(w, (int) Math.ceil((at.func_177958_n() + 1 + b.field_72336_d) * density));
        int y1 = Math.min(h, (int) Math.ceil((at.func_177956_o() + 1 + b.field_72337_e) * density));
        int z1 = Math.min(d, (int) Math.ceil((at.func_177952_p() + 1 + b.field_72334_f) * density));
        for (int y = y0; y < y1; y++) for (int z = z0; z < z1; z++) for (int x = x0; x < x1; x++)
            if (solid || x == x0 || x == x1 - 1 || y == y0 || y == y1 - 1 || z == z0 || z == z1 - 1)
                colors[(y * d + z) * w + x] = 0xFF000000 | color;
    }

    /**
     * Builds or fetches the cached faces and bounds for a state. Any runtime exception while
     * collecting faces empties the list, so the cell falls back to box filling.
     */
    private static Geometry geometry(IBlockState state) {
        Geometry cached = GEOMETRY.get(state);
        if (cached != null) return cached;
        List<Face> faces = new ArrayList<>();
        AxisAlignedBB bounds = new AxisAlignedBB(0, 0, 0, 1, 1, 1);
        int fallback = 0xAAAAAA;
        // If the query throws, the fallback colour stays 0xAAAAAA, and likewise the bounds stay a
        // full unit cube.
        try { fallback = state.func_185909_g(null, BlockPos.field_177992_a).field_76291_p; } catch (RuntimeException ignored) {}
        try { bounds = state.func_185900_c(null, BlockPos.field_177992_a); } catch (RuntimeException ignored) {}
        try {
            Minecraft mc = Minecraft.func_71410_x();
            // Chests are built from the entity chest skin instead of the baked block model.
            if (state.func_177230_c() instanceof BlockChest) {
                chest(faces, state);
                // Chest geometry uses fixed bounds of 1/16 to 15/16 across and 0.875 high, a fixed
                // colour, and solid false.
                cached = new Geometry(Collections.unmodifiableList(faces), new AxisAlignedBB(1 / 16.0, 0, 1 / 16.0, 15 / 16.0, 0.875, 15 / 16.0), 0x987040, false);
                return remember(state, cached);
            }
            IBakedModel model = mc.func_175602_ab().func_184389_a(state);
            // Takes quads with no side first, then each of the six sides, and stops at 64 faces to
            // bound both cache size and sampling cost.
            sides: for (int side = -1; side < 6; side++) for (BakedQuad quad : model.func_188616_a(state, side < 0 ? null : EnumFacing.field_82609_l[side], 0L)) {
                if (faces.size() >= 64) break sides;
                int tint = 0xFFFFFF;
                // A negative tint from the colour lookup is treated as no tint (white).
                if (quad.func_178212_b()) tint = mc.func_184125_al().func_186724_a(state, null, null, quad.func_178211_c());
                if (tint < 0) tint = 0xFFFFFF;
                faces.add(new Face(quad, tint));
            }
        } catch (RuntimeException ignored) { faces.clear(); }
        // A null bounds result is replaced by the unit cube so that box never receives null.
        cached = new Geometry(Collections.unmodifiableList(faces), bounds == null ? new AxisAlignedBB(0, 0, 0, 1, 1, 1) : bounds, fallback, state.func_185917_h());
        return remember(state, cached);
    }

    /**
     * Evicts least recently used entries until the new one fits the byte budget and fewer than 512
     * remain; an entry larger than the whole budget empties the cache and is still stored.
     */
    private static Geometry remember(IBlockState state, Geometry cached) {
        while (!GEOMETRY.isEmpty() && (geometryBytes + cached.bytes > GEOMETRY_BUDGET || GEOMETRY.size() >= 512)) {
            Iterator<Geometry> it = GEOMETRY.values().iterator();
            geometryBytes -= it.next().bytes;
            it.remove();
        }
        GEOMETRY.put(state, cached);
        geometryBytes += cached.bytes;
        return cached;
    }

    /**
     * Reads the chest texture, picking the trapped skin only for that one block, and turns three
     * boxes into quads; an IOException becomes IllegalStateException, which geometry catches as a
     * runtime exception.
     */
    private static void chest(List<Face> faces, IBlockState state) {
        String skin = state.func_177230_c() == Blocks.field_150447_bR ? "trapped" : "normal";
        try (IResource resource = Minecraft.func_71410_x().func_110442_L()
            .func_110536_a(new ResourceLocation("minecraft:textures/entity/chest/" + skin + ".png"))) {
            BufferedImage image = ImageIO.read(resource.func_110527_b());
            if (image == null) throw new IOException("Invalid chest skin");
            int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
            EnumFacing facing = state.func_177229_b(BlockChest.field_176459_a);
            // Boxes in 1/16 units: 14x10x14 at the bottom, 14x5x14 from height 9, and 2x4x1 on the
            // z = 0 side, each with its own texture origin.
            chestBox(faces, pixels, image.getWidth(), image.getHeight(), facing, 1, 0, 1, 14, 10, 14, 0, 19);
            chestBox(faces, pixels, image.getWidth(), image.getHeight(), facing, 1, 9, 1, 14, 5, 14, 0, 0);
            chestBox(faces, pixels, image.getWidth(), image.getHeight(), facing, 7, 7, 0, 2, 4, 1, 0, 0);
        } catch (IOException error) { throw new IllegalStateException("Cannot sample chest skin", error); }
    }

    /**
     * Adds six quads for an axis-aligned box from (x, y, z) with size w, h, d, taking texture
     * rectangles from a box unwrap that starts at (u, v).
     */
    private static void chestBox(List<Face> out, int[] pixels, int width, int height, EnumFacing facing,
                                 float x, float y, float z, int w, int h, int d, int u, int v) {
        float X = x + w, Y = y + h, Z = z + d;
        // Quad order: the low-z side, high-z side, low-x side, high-x side, top, then bottom.
        float[][][] quads = { {{x,y,z},{x,Y,z},{X,Y,z},{X,y,z}}, {{X,y,Z},{X,Y,Z},{x,Y,Z},{x,y,Z}},
            {{x,y,Z},{x,Y,Z},{x,Y,z},{x,y,z}}, {{X,y,z},{X,Y,z},{X,Y,Z},{X,y,Z}},
            {{x,Y,z},{x,Y,Z},{X,Y,Z},{X,Y,z}}, {{x,y,Z},{x,y,z},{X,y,z},{X,y,Z}} };
        // Each row is {u0, v0, u1, v1}, and the rows line up with the quads above.
        int[][] uv = { {u+d,v+d,u+d+w,v+d+h}, {u+d+w+d,v+d,u+d+w+d+w,v+d+h}, {u,v+d,u+d,v+d+h},
            {u+d+w,v+d,u+d+w+d,v+d+h}, {u+d,v,u+d+w,v+d}, {u+d+w,v,u+d+w+w,v+d} };
        // Texture coordinates are laid out on a 64-unit grid and scaled here to the image's actual
        // width and height.
        for (int i = 0; i < 6; i++) out.add(new Face(pixels, width, height, quads[i],
            uv[i][0] * width / 64, uv[i][1] * height / 64, uv[i][2] * width / 64, uv[i][3] * height / 64, facing));
    }

    private VehiclePreviewSampler() {}
}
