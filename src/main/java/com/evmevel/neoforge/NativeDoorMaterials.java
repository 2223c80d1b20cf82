/*
 * Rebuilds a door model's baked quads so its faces, frame rails and glass carry chosen materials.
 * Each entry point takes the model's quads, measures an axis-aligned box with bounds, and then
 * either remaps UVs in place or generates new geometry. tile and clip cut a surface into
 * texture-sized cells, while polygon and customFace build flat quads from point arrays. Vertex
 * data uses eight ints per vertex: position at 0–2, packed colour at 3, UV at 4–5 and packed
 * normal at 7. Results come back as immutable lists, except that frame and glass return their
 * input list when they have nothing to change.
 */
package com.evmevel.neoforge;

import com.evmevel.neoforge.ProgrammableModel.MaterialSnapshot;
import com.evmevel.neoforge.client.NativeBlockMaterials;
import com.evmevel.neoforge.door.NativeDoorGlass;
import com.evmevel.neoforge.door.NativeDoorSettings;
import com.evmevel.render.GlassRenderPolicy;
import com.evmevel.render.JoinedDoorTiles;
import com.evmevel.render.ReactorArtworkMesh;
import com.evmevel.render.TextureLayoutMode;
import com.evmevel.segmented.SegmentedPanelMesh;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

@SuppressWarnings("deprecation")
final class NativeDoorMaterials
{
    /**
     * Holds only static helpers; the private constructor prevents instances.
     */
    private NativeDoorMaterials()
    {
    }

    static List<BakedQuad> content(List<BakedQuad> original)
    {
        // Delegates unchanged to NativeDoorArtwork.content.
        return NativeDoorArtwork.content(original);
    }

    /**
     * Rebuilds a quad around new vertex data and a new sprite, keeping the original's tint index,
     * facing, shading flag and ambient-occlusion flag; callers use it whenever only positions, UVs
     * or colours change.
     */
    static BakedQuad copy(
        BakedQuad quad,
        int[] data,
        TextureAtlasSprite sprite
    )
    {
        return new BakedQuad(
            data,
            quad.getTintIndex(),
            quad.getDirection(),
            sprite,
            quad.isShade(),
            quad.hasAmbientOcclusion()
        );
    }

    /**
     * Recognises hinge quads by their sprite path suffix; face, reactor and companyGlass leave
     * these out of the measured door surface.
     */
    static boolean hinge(BakedQuad quad)
    {
        return quad
            .getSprite()
            .contents()
            .name()
            .getPath()
            .endsWith("/hinge");
    }

    /**
     * Returns {minX, minY, minZ, maxX, maxY, maxZ} over every vertex of the quads the predicate
     * accepts. When none are accepted, the minima stay at positive infinity and the maxima at
     * negative infinity, which face detects with Double.isFinite.
     */
    static double[] bounds(
        List<BakedQuad> source,
        Predicate<BakedQuad> accept
    )
    {
        var bounds = new double[] {
            Double.POSITIVE_INFINITY,
            Double.POSITIVE_INFINITY,
            Double.POSITIVE_INFINITY,
            Double.NEGATIVE_INFINITY,
            Double.NEGATIVE_INFINITY,
            Double.NEGATIVE_INFINITY
        };
        for (var quad : source)
        {
            if (!accept.test(quad))
            {
                continue;
            }
            for (var vertex = 0; vertex < 4; vertex++)
            {
                for (var axis = 0; axis < 3; axis++)
                {
                    // Each vertex occupies eight ints, so vertex*8+axis reads the x, y or z float
                    // bits.
                    var value = Float.intBitsToFloat(
                        quad.getVertices()[vertex * 8 + axis]
                    );
                    bounds[axis] = Math.min(bounds[axis], value);
                    bounds[axis + 3] = Math.max(
                        bounds[axis + 3],
                        value
                    );
                }
            }
        }
        return bounds;
    }

    /**
     * Copies every artwork quad into one cell of a columns-by-rows grid laid over the destination
     * box, remapping only x and y; z, colour and UVs are kept. The source box needs nonzero x and
     * y extents, since they divide the scale.
     */
    static void appendTile(
        List<BakedQuad> output,
        List<BakedQuad> artwork,
        double[] source,
        double[] destination,
        int column,
        int row,
        int columns,
        int rows)
    {
        var width = JoinedDoorTiles.span(
            destination[0],
            destination[3],
            columns);
        var height = JoinedDoorTiles.span(
            destination[1],
            destination[4],
            rows);
        // Maps the artwork box onto one cell; e.g. source x 0..1 with a cell width of 0.5 gives
        // scaleX 0.5, so a vertex at x 0.4 in column 1 of a destination starting at 0 lands at 0 +
        // 0.5 + 0.2 = 0.7.
        var scaleX = width / (source[3] - source[0]);
        var scaleY = height / (source[4] - source[1]);
        for (var quad : artwork)
        {
            // Cloned so the artwork quads stay untouched and can be placed again in other cells.
            var data = quad.getVertices().clone();
            for (var offset = 0; offset < data.length; offset += 8)
            {
                var x = Float.intBitsToFloat(data[offset]);
                var y = Float.intBitsToFloat(data[offset + 1]);
                data[offset] =
                    Float.floatToRawIntBits((float)(destination[0]
                        + column * width
                        + (x - source[0]) * scaleX));
                data[offset + 1] =
                    Float.floatToRawIntBits((float)(destination[1]
                        + row * height
                        + (y - source[1]) * scaleY));
            }
            output.add(copy(quad, data, quad.getSprite()));
        }
    }

    /**
     * Converts a tile-relative coordinate to atlas space, first scaling it by the fraction of the
     * sprite the material uses, so 1 reaches the edge of the used region rather than of the whole
     * sprite.
     */
    private static float u(
        MaterialSnapshot material,
        double value
    )
    {
        return material.sprite().getU(
            (float) (value * material.usedU())
        );
    }

    private static float v(
        MaterialSnapshot material,
        double value
    )
    {
        return material.sprite().getV(
            (float) (value * material.usedV())
        );
    }

    /**
     * A polygon corner during clipping: its eight-int vertex plus its position in tile space,
     * where each integer step is one texture repeat.
     */
    private record Point(
        int[] data,
        double u,
        double v)
    {
    }

    /**
     * One Sutherland–Hodgman pass: keeps the part of the polygon on one side of the line u =
     * boundary or v = boundary (inclusive), inserting a new corner wherever an edge crosses it.
     * Example: clipping a square with u from 0 to 2 to u >= 1 leaves corners at u 1 and 2.
     */
    private static List<Point> clip(
        List<Point> input,
        boolean u,
        double boundary,
        boolean greater
    )
    {
        var output = new ArrayList<Point>();
        for (var index = 0; index < input.size(); index++)
        {
            // The start is the previous corner, wrapping around from the last one, so every edge,
            // including the closing one, is tested.
            var start =
                input.get((index + input.size() - 1) % input.size());
            var end = input.get(index);
            var startValue = u ? start.u : start.v;
            var endValue = u ? end.u : end.v;
            var startInside = greater
                ? startValue >= boundary
                : startValue <= boundary;
            var endInside = greater
                ? endValue >= boundary
                : endValue <= boundary;
            if (startInside != endInside)
            {
                // Fraction along the edge where it meets the boundary; a crossing means the two
                // end values differ, so the denominator is nonzero here.
                var amount = (boundary - startValue)
                    / (endValue - startValue);
                var data = start.data.clone();
                // Only position (0–2) and UV (4–5) are interpolated; colour, lightmap and normal
                // are taken from the start vertex.
                for (var offset : new int[] {0, 1, 2, 4, 5})
                {
                    data[offset] = Float.floatToRawIntBits(
                        (float)(Float.intBitsToFloat(start.data[offset])
                            + (Float.intBitsToFloat(end.data[offset])
                                - Float.intBitsToFloat(start.data[offset]))
                                * amount)
                    );
                }
                output.add(new Point(
                    data,
                    start.u + (end.u - start.u) * amount,
                    start.v + (end.v - start.v) * amount));
            }
            if (endInside)
            {
                output.add(end);
            }
        }
        return output;
    }

    // Splits the model quad along texture tile boundaries and emits each
    // clipped piece as triangles (stored as quads with a repeated vertex).
    static List<BakedQuad> tile(
        BakedQuad quad,
        MaterialSnapshot target,
        double scale)
    {
        return tile(quad, target, scale, scale);
    }

    /**
     * Tile space uses the two position components lying in the face plane: z replaces x on
     * X-facing quads, and z replaces y on Y-facing quads. The texture's longer side spans more
     * than one unit so it keeps its aspect ratio; e.g. usedU/usedV of 2 gives tiles 2 units wide
     * and 1 high. The scale factors apply to x and y, never to z.
     */
    static List<BakedQuad> tile(
        BakedQuad quad,
        MaterialSnapshot target,
        double scaleX,
        double scaleY
    )
    {
        var source = quad.getVertices();
        var axis = quad.getDirection().getAxis();
        var ua = axis == Direction.Axis.X ? 2 : 0;
        var va = axis == Direction.Axis.Y ? 2 : 1;
        var aspect = target.usedU() / target.usedV();
        var width = Math.max(1D, aspect);
        var height = Math.max(1D, 1D / aspect);
        var minU = Double.POSITIVE_INFINITY;
        var minV = minU;
        var maxU = -minU;
        var maxV = -minU;
        var polygon = new ArrayList<Point>();
        for (var i = 0; i < 4; i++)
        {
            var v = Arrays.copyOfRange(source, i * 8, i * 8 + 8);
            var a = Float.intBitsToFloat(v[ua])
                * (ua == 2 ? 1D : scaleX) / width;
            // Negated so tile v grows downward as y rises, matching texture orientation.
            var b = -Float.intBitsToFloat(v[va])
                * (va == 2 ? 1D : scaleY) / height;
            polygon.add(new Point(v, a, b));
            minU = Math.min(minU, a);
            maxU = Math.max(maxU, a);
            minV = Math.min(minV, b);
            maxV = Math.max(maxV, b);
        }
        var result = new ArrayList<BakedQuad>();
        // The epsilon keeps a face that ends exactly on a tile edge from spawning an empty extra
        // cell; a span of 0 to 2 visits cells 0 and 1 only.
        for (var x = (int) Math.floor(minU + 1.0E-7);
            x < Math.ceil(maxU - 1.0E-7); x++)
        {
            for (var y = (int) Math.floor(minV + 1.0E-7);
                y < Math.ceil(maxV - 1.0E-7); y++)
            {
                // Four clips cut the polygon down to the cell [x, x+1] by [y, y+1].
                var p =
                    clip(polygon, true, x, true);
                p = clip(p, true, x + 1, false);
                p = clip(p, false, y, true);
                p = clip(p, false, y + 1, false);
                // Fan triangulation from the first corner; a polygon clipped to fewer than three
                // corners emits nothing.
                for (var t = 1; t + 1 < p.size(); t++)
                {
                    var tri = new Point[] {
                        p.get(0),
                        p.get(t),
                        p.get(t + 1),
                        p.get(t + 1)
                    };
                    var data = new int[32];
                    for (var i = 0; i < 4; i++)
                    {
                        System.arraycopy(tri[i].data, 0, data, i * 8, 8);
                        // UVs are rewritten relative to the cell, so each cell shows one full copy
                        // of the texture.
                        data[i * 8 + 4] = Float.floatToRawIntBits(
                            u(target, tri[i].u - x));
                        data[i * 8 + 5] = Float.floatToRawIntBits(
                            v(target, tri[i].v - y));
                    }
                    result.add(copy(quad, data, target.sprite()));
                }
            }
        }
        return result;
    }

    /**
     * Counts as interior frame: any metal_side quad, any double_frame_metal quad not facing along
     * Z, and a non-Z quad whose sprite is the particle texture when that texture is the light
     * alloy hull or the programmable glass door side. "broad" marks the front and back faces.
     */
    static boolean interior(
        BakedQuad q,
        String particle
    )
    {
        var name = q.getSprite().contents().name().getPath();
        var broad = q.getDirection().getAxis() == Direction.Axis.Z;
        return name.endsWith("/metal_side")
            || (name.endsWith("/double_frame_metal") && !broad)
            || (!broad && name.equals(particle)
                && (particle.endsWith("/light_alloy_hull")
                    || particle.endsWith("/programmable_glass/door_side")));
    }

    /**
     * Retextures frame quads with glass rail materials. Front rails (double_frame_metal on the
     * broad faces, only for part 0) and interior rails each use their own setting, and a negative
     * setting turns that group off; all other quads pass through unchanged.
     */
    static List<BakedQuad> frame(
        List<BakedQuad> source,
        String particle,
        NativeDoorSettings settings,
        int part,
        double scale,
        NativeFlatWallModel.Bake materials
    )
    {
        var front = part == 0
            && settings.frames().front >= 0;
        var inner = settings.frames().interior >= 0;
        if (!front && !inner)
        {
            // Nothing to replace, so the original list is returned rather than a copy.
            return source;
        }
        // Box around all frame quads; it decides which edge a quad belongs to and lets the rail
        // texture span the whole frame.
        var b = bounds(source, quad ->
            quad.getSprite()
                .contents()
                .name()
                .getPath()
                .endsWith("/double_frame_metal")
            || interior(quad, particle)
            );
        var result = new ArrayList<BakedQuad>();
        for (var q : source)
        {
            var name = q.getSprite().contents().name().getPath();
            var broad = q.getDirection().getAxis() == Direction.Axis.Z;
            // The front setting wins when a quad qualifies for both groups.
            var selected =
                front && name.endsWith("/double_frame_metal")
                && broad
                    ? materials.glassRails.get(settings.frames().front)
                    : inner && interior(q, particle)
                    ? materials.glassRails.get(settings.frames().interior)
                    : null;
            if (selected == null)
            {
                result.add(q);
                continue;
            }
            // A rail without edge textures is simply tiled with its surface material, after the
            // tint index is cleared to -1.
            if (selected.edges().isEmpty())
            {
                result.addAll(tile(
                    new BakedQuad(
                        q.getVertices(),
                        -1,
                        q.getDirection(),
                        q.getSprite(),
                        q.isShade(),
                        q.hasAmbientOcclusion()),
                    selected.surface(),
                    scale
                ));
                continue;
            }
            var data = q.getVertices().clone();
            var qb = bounds(List.of(q), value -> true);
            // Y-facing quads, and broad quads wider than tall, run horizontally.
            var horizontal = q.getDirection().getAxis() == Direction.Axis.Y
                || (broad && qb[3] - qb[0] >= qb[4] - qb[1]);
            // The edge index comes from comparing the quad's centre with the frame's: horizontal
            // quads above the centre take 0 and those below take 1; vertical ones with the larger
            // x take 3, and the rest take 2.
            var edge = horizontal
                ? ((qb[1] + qb[4]) / 2D >= (b[1] + b[4]) / 2D ? 0 : 1)
                : ((qb[0] + qb[3]) / 2D >= (b[0] + b[3]) / 2D ? 3 : 2);
            var target = selected.edges().get(edge);
            for (var i = 0; i < 4; i++)
            {
                var x = Float.intBitsToFloat(data[i * 8]);
                var y = Float.intBitsToFloat(data[i * 8 + 1]);
                var z = Float.intBitsToFloat(data[i * 8 + 2]);
                // Fallback UVs re-normalise the quad's existing coordinates within its old sprite
                // to 0..1.
                double mappedU = (
                    Float.intBitsToFloat(data[i * 8 + 4])
                    - q.getSprite().getU0()
                ) / (q.getSprite().getU1() - q.getSprite().getU0());
                double mappedV = (
                    Float.intBitsToFloat(data[i * 8 + 5])
                    - q.getSprite().getV0()
                ) / (q.getSprite().getV1() - q.getSprite().getV0());
                // With a frame box of positive width and height, u instead runs along the rail
                // across the whole frame, and v runs across the rail: by depth when the quad has z
                // extent, otherwise by y on horizontal faces, or else by x.
                if (b[3] > b[0] && b[4] > b[1])
                {
                    mappedU = horizontal
                        ? (x - b[0]) / (b[3] - b[0])
                        : (b[4] - y) / (b[4] - b[1]);
                    if (qb[5] - qb[2] > 1.0E-6)
                    {
                        mappedV = (z - qb[2]) / (qb[5] - qb[2]);
                    }
                    else if (horizontal && qb[4] > qb[1])
                    {
                        mappedV = (qb[4] - y) / (qb[4] - qb[1]);
                    }
                    else if (qb[3] > qb[0])
                    {
                        mappedV = (x - qb[0]) / (qb[3] - qb[0]);
                    }
                }
                data[i * 8 + 4] = Float.floatToRawIntBits(u(target, mappedU));
                data[i * 8 + 5] = Float.floatToRawIntBits(v(target, mappedV));
            }
            result.add(new BakedQuad(
                data,
                -1,
                q.getDirection(),
                target.sprite(),
                q.isShade(),
                q.hasAmbientOcclusion()));
        }
        return List.copyOf(result);
    }

    static List<BakedQuad> glass(
        List<BakedQuad> source,
        NativeDoorSettings settings,
        double scale,
        MaterialSnapshot target)
    {
        return glass(source, settings, scale, scale, target);
    }

    /**
     * Maps the target material onto glass quads and multiplies each vertex alpha by the glass
     * opacity; a glass material of -2 leaves the quads untouched.
     */
    static List<BakedQuad> glass(
        List<BakedQuad> source,
        NativeDoorSettings settings,
        double scaleX,
        double scaleY,
        MaterialSnapshot target
    )
    {
        var scale = scaleX;
        var glass = settings.glass();
        if (glass.material == -2)
        {
            return source;
        }
        var b = bounds(source, q -> true);
        // TextureLayoutMode decides, from the layout and the scaled glass size, whether the
        // texture is stretched once over the whole glass or repeated by tile.
        var fit = TextureLayoutMode.fit(
            glass.layout,
            (b[3] - b[0]) * scaleX,
            (b[4] - b[1]) * scaleY,
            target.usedU() / target.usedV()
        );
        var alpha = Math.round(
            GlassRenderPolicy.opacity(glass.material, glass.tint) * 255F
        );
        var result = new ArrayList<BakedQuad>();
        for (var q : source)
        {
            List<BakedQuad> mapped;
            if (!fit)
            {
                mapped = tile(q, target, scaleX, scaleY);
            }
            else
            {
                // Stretched mode: u runs from the box's min x to its max x and v from its top
                // down; the 1.0E-9 floor avoids dividing by zero on a flat box.
                var d = q.getVertices().clone();
                for (var i = 0; i < 4; i++)
                {
                    var x = Float.intBitsToFloat(d[i * 8]);
                    var y = Float.intBitsToFloat(d[i * 8 + 1]);
                    d[i * 8 + 4] = Float.floatToRawIntBits(
                        u(target, (x - b[0])
                            / Math.max(1.0E-9, b[3] - b[0])));
                    d[i * 8 + 5] = Float.floatToRawIntBits(
                        v(target, (b[4] - y)
                            / Math.max(1.0E-9, b[4] - b[1])));
                }
                mapped = List.of(copy(q, d, target.sprite()));
            }
            for (var m : mapped)
            {
                var d = m.getVertices().clone();
                for (var i = 0; i < 4; i++)
                {
                    // Scales the alpha byte by alpha/255 with rounding and keeps RGB; e.g. vertex
                    // alpha 255 with a glass alpha of 128 gives (255*128+127)/255 = 128.
                    d[i * 8 + 3] = (d[i * 8 + 3] & 0x00ffffff)
                        | ((((d[i * 8 + 3] >>> 24) * alpha + 127) / 255)
                            << 24);
                }
                result.add(copy(m, d, target.sprite()));
            }
        }
        return List.copyOf(result);
    }

    static List<BakedQuad> face(
        List<BakedQuad> source,
        NativeDoorSettings settings,
        MaterialSnapshot target,
        boolean mirror,
        double scale)
    {
        return face(source, settings, target, mirror, scale, scale);
    }

    /**
     * Replaces the door's broad faces with new quads on its front and back planes that carry the
     * target material, tiled or stretched according to the texture layout. Hinges and non-Z source
     * quads are kept, and mirror reflects the new faces about the door's x centre. Throws when no
     * non-hinge quad exists.
     */
    static List<BakedQuad> face(
        List<BakedQuad> source,
        NativeDoorSettings settings,
        MaterialSnapshot target,
        boolean mirror,
        double scale,
        double scaleY
    )
    {
        var b = bounds(source, q -> !hinge(q));
        if (!Double.isFinite(b[0]))
        {
            throw new IllegalArgumentException(
                "Door has no material surface"
            );
        }
        var fit = TextureLayoutMode.fit(
            settings.textureLayout(),
            b[3] - b[0],
            b[4] - b[1],
            target.usedU() / target.usedV()
        );
        var result = new ArrayList<BakedQuad>();
        // In fit mode one tile covers the whole face; otherwise a tile is the texture's
        // aspect-correct size divided by the scale, e.g. a square texture at scale 1.5 gives tiles
        // 0.667 units wide.
        var width = fit
            ? b[3] - b[0]
            : Math.max(1, target.usedU() / target.usedV()) / scale;
        var height = fit
            ? b[4] - b[1]
            : Math.max(1, target.usedV() / target.usedU()) / scaleY;
        // Cells start at the min corner; a final partial cell gets spanU or spanV below 1, so the
        // texture is cropped rather than squeezed. For a face 1 wide with tiles 0.667 wide, the
        // second column has spanU 0.5.
        for (var x = b[0]; x < b[3] - 1.0E-9; x += width)
        {
            for (var y = b[1]; y < b[4] - 1.0E-9; y += height)
            {
                var x1 = Math.min(x + width, b[3]);
                var y1 = Math.min(y + height, b[4]);
                var spanU = (x1 - x) / width;
                var spanV = (y1 - y) / height;
                for (var side = 0; side < 2; side++)
                {
                    var z = b[side == 0 ? 2 : 5];
                    // Side 0 sits on the min-z plane facing north and side 1 on the max-z plane
                    // facing south; the reversed corner order keeps each one facing outward. v is
                    // 1 at the cell's bottom, so partial cells show the lower part of the texture.
                    var p = side == 0
                        ? new double[][] {
                            {x, y, z, 0, 1},
                            {x, y1, z, 0, 1 - spanV},
                            {x1, y1, z, spanU, 1 - spanV},
                            {x1, y, z, spanU, 1}}
                        : new double[][] {
                            {x, y, z, 0, 1},
                            {x1, y, z, spanU, 1},
                            {x1, y1, z, spanU, 1 - spanV},
                            {x, y1, z, 0, 1 - spanV}};
                    var custom = NativeBlockMaterials.material(
                        settings.faceTexture());
                    // Custom door materials supply separate upper and lower textures and are used
                    // only in fit mode.
                    if (fit && custom != null && custom.door())
                    {
                        customFace(
                            result,
                            p,
                            custom,
                            side == 0 ? Direction.NORTH : Direction.SOUTH,
                            mirror ? b[0] + b[3] : Double.NaN);
                    }
                    else
                    {
                        result.add(polygon(
                            p,
                            target,
                            side == 0 ? Direction.NORTH : Direction.SOUTH,
                            mirror ? b[0] + b[3] : Double.NaN
                        ));
                    }
                }
            }
        }
        for (var q : source)
        {
            // Source broad faces are dropped because the new quads replace them.
            if (!hinge(q) && q.getDirection().getAxis() == Direction.Axis.Z)
            {
                continue;
            }
            result.add(q);
        }
        return List.copyOf(result);
    }

    /**
     * Splits a face polygon at v = 0.5, mapping the upper half to the material's upper texture and
     * the lower half to its lower texture, each stretched over that texture's full v range.
     */
    private static void customFace(
        List<BakedQuad> result,
        double[][] points,
        NativeBlockMaterials.Material custom,
        Direction normal,
        double mirror)
    {
        for (var upper : new boolean[] {true, false})
        {
            var clipped = new ArrayList<double[]>();
            for (var i = 0; i < points.length; i++)
            {
                var a = points[
                    (i + points.length - 1) % points.length];
                var b = points[i];
                // The upper half is v <= 0.5 because v 0 is the top of the face; both tests are
                // inclusive, so a point at exactly 0.5 belongs to both halves.
                var ai = upper ? a[4] <= .5 : a[4] >= .5;
                var bi = upper ? b[4] <= .5 : b[4] >= .5;
                if (ai != bi)
                {
                    // All five components (x, y, z, u, v) are interpolated to the crossing point.
                    var t = (.5 - a[4]) / (b[4] - a[4]);
                    var p = new double[5];
                    for (var c = 0; c < 5; c++)
                    {
                        p[c] = a[c] + t * (b[c] - a[c]);
                    }
                    clipped.add(p);
                }
                if (bi)
                {
                    clipped.add(b);
                }
            }
            var material = new MaterialSnapshot(
                upper ? custom.upper() : custom.lower(),
                1,
                1
            );
            // Each triangle repeats its last corner to fill a four-vertex quad.
            for (var i = 1; i + 1 < clipped.size(); i++)
            {
                var tri = new double[][] {
                    clipped.get(0).clone(),
                    clipped.get(i).clone(),
                    clipped.get(i + 1).clone(),
                    clipped.get(i + 1).clone()
                };
                for (var x : tri)
                {
                    // Rescales v into the half's own 0..1 range; e.g. v 0.25 becomes 0.5 in the
                    // upper half, and v 0.75 becomes 0.5 in the lower half.
                    x[4] = upper ? x[4] * 2 : (x[4] - .5) * 2;
                }
                result.add(polygon(tri, material, normal, mirror));
            }
        }
    }

    /**
     * Packs four {x, y, z, u, v} points into quad vertex data with opaque white colour, zero
     * lightmap and a normal along z. A non-NaN mirror reflects x to mirror - x and reverses the
     * corner order, so the winding still faces the same way after the reflection.
     */
    private static BakedQuad polygon(
        double[][] p,
        MaterialSnapshot target,
        Direction direction,
        double mirror
    )
    {
        var data = new int[32];
        for (var i = 0; i < 4; i++)
        {
            var source = Double.isNaN(mirror) ? i : 3 - i;
            var v = p[source];
            data[i * 8] = Float.floatToRawIntBits((float)
                (Double.isNaN(mirror) ? v[0] : mirror - v[0]));
            data[i * 8 + 1] = Float.floatToRawIntBits((float) v[1]);
            data[i * 8 + 2] = Float.floatToRawIntBits((float) v[2]);
            // -1 sets every colour byte, giving opaque white.
            data[i * 8 + 3] = -1;
            data[i * 8 + 4] =
                Float.floatToRawIntBits(u(target, v[3]));
            data[i * 8 + 5] =
                Float.floatToRawIntBits(v(target, v[4]));
            // Writes only the z byte of the packed normal: -127 for north and 127 for south.
            data[i * 8 + 7] =
                ((direction == Direction.NORTH ? -127 : 127) & 255) << 16;
        }
        return new BakedQuad(
            data,
            -1,
            direction,
            target.sprite(),
            false,
            false
        );
    }

    /**
     * Builds reactor artwork doors: ReactorArtworkMesh emits vertices through the sink, which
     * gathers them four at a time into quads. Panes show the image on both faces at glass opacity,
     * while solid leaves get the edge texture on their rims and keep the leaf's hinge and side
     * quads.
     */
    static List<BakedQuad> reactor(
        List<BakedQuad> leaf,
        boolean pane,
        MaterialSnapshot image,
        MaterialSnapshot edge,
        NativeDoorGlass glass,
        boolean mirror,
        double scale
    )
    {
        var bounds = bounds(leaf, quad -> !hinge(quad));
        var result = new ArrayList<BakedQuad>();
        // A shared buffer and a one-element counter let the lambda mutate state; the sink relies
        // on vertices arriving in whole groups of four.
        var data = new int[32];
        var index = new int[] { 0 };
        SegmentedPanelMesh.Texture texture =
            new SegmentedPanelMesh.Texture()
            {
                @Override
                public float u(double u)
                {
                    // The mesh supplies UVs in 0..16, which are divided down to a 0..1 fraction
                    // before atlas mapping.
                    return NativeDoorMaterials.u(image, u / 16D);
                }

                @Override
                public float v(double v)
                {
                    return NativeDoorMaterials.v(image, v / 16D);
                }
            };
        SegmentedPanelMesh.Texture rim =
            new SegmentedPanelMesh.Texture()
            {
                @Override
                public float u(double u)
                {
                    return NativeDoorMaterials.u(edge, u / 16D);
                }

                @Override
                public float v(double v)
                {
                    return NativeDoorMaterials.v(edge, v / 16D);
                }
            };
        SegmentedPanelMesh.Sink sink =
            (x, y, z, u, v, nx, ny, nz) ->
            {
                var at = index[0] * 8;
                data[at] = Float.floatToRawIntBits((float)
                    (mirror ? bounds[0] + bounds[3] - x : x));
                data[at + 1] = Float.floatToRawIntBits((float) y);
                data[at + 2] = Float.floatToRawIntBits((float) z);
                // White, with alpha taken from the glass opacity for panes (material -2 treated as
                // -1) or a full 255 otherwise.
                data[at + 3] = 0xffffff
                    | (Math.round(pane
                        ? GlassRenderPolicy.opacity(
                            glass.material == -2 ? -1 : glass.material,
                            glass.tint) * 255F
                        : 255F) << 24);
                data[at + 4] = Float.floatToRawIntBits(u);
                data[at + 5] = Float.floatToRawIntBits(v);
                if (++index[0] == 4)
                {
                    // Cloned because the next four vertices overwrite the buffer.
                    var quad = data.clone();
                    // Reflection reverses the winding, so vertices 0 and 3, and 1 and 2, are
                    // swapped, and the x normal is negated when choosing the facing.
                    if (mirror)
                    {
                        for (var a = 0; a < 2; a++)
                        {
                            for (var k = 0; k < 8; k++)
                            {
                                var swap = quad[a * 8 + k];
                                quad[a * 8 + k] = quad[(3 - a) * 8 + k];
                                quad[(3 - a) * 8 + k] = swap;
                            }
                        }
                    }
                    // Faces whose normal points mostly along z take the image sprite; all other
                    // faces take the edge sprite.
                    result.add(new BakedQuad(
                        quad,
                        -1,
                        Direction.getNearest(
                            mirror ? -nx : nx,
                            ny,
                            nz
                        ),
                        Math.abs(nz) > .5 ? image.sprite() : edge.sprite(),
                        true,
                        true
                    ));
                    index[0] = 0;
                }
            };
        if (pane)
        {
            // The surface aspect is the image's used width over its used height, measured in
            // pixels.
            ReactorArtworkMesh.pane(
                bounds,
                new SegmentedPanelMesh.Surface(
                    texture,
                    texture,
                    (double) image.sprite().contents().width()
                        * image.usedU()
                        / (image.sprite().contents().height()
                            * image.usedV()),
                    false
                ),
                glass.layout,
                scale,
                sink
            );
        }
        else
        {
            ReactorArtworkMesh.build(bounds, false, texture, rim, sink);
            for (var q : leaf)
            {
                if (!hinge(q) && q.getDirection().getAxis() == Direction.Axis.Z)
                {
                    continue;
                }
                result.add(q);
            }
        }
        return List.copyOf(result);
    }

    /**
     * Builds one south-facing quad at the door's mid depth that spans the non-hinge bounds, with
     * the whole target texture stretched over it.
     */
    static List<BakedQuad> companyGlass(
        List<BakedQuad> leaf,
        MaterialSnapshot target
    )
    {
        var b = bounds(leaf, q -> !hinge(q));
        var z = (b[2] + b[5]) / 2;
        return List.of(polygon(
            new double[][] {
                {b[0], b[1], z, 0, 1},
                {b[3], b[1], z, 1, 1},
                {b[3], b[4], z, 1, 0},
                {b[0], b[4], z, 0, 0}
            },
            target,
            Direction.SOUTH,
            Double.NaN
        ));
    }
}
