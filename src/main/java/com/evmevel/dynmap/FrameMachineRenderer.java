/*
 * Draws multi-block frame machines for the dynmap renderer, using geometry loaded once from a
 * bundled JSON catalog. Each call to getRenderPatchList resolves a part block to its owning core
 * block, then picks a Design from the core's block name. An unformed core draws its standalone
 * CoreMesh shape, while parts of an unformed machine draw nothing. A formed machine gets its size
 * from observer scaling or the Maxwell width, and only blocks at the footprint's corners draw
 * anything. Those blocks transform the design faces into their own local frame, drop faces a
 * neighbour will draw, and for Maxwell engines add front and side panels. Built patch arrays are
 * cached under keys that encode every input that changes the geometry.
 */
package com.evmevel.dynmap;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.gson.Gson;
import com.evmevel.blocks.MachineMountSurface;
import com.evmevel.drives.MaxwellEngine;
import com.evmevel.geometry.CoreMesh;
import com.evmevel.navigation.ObserverScale;
import com.evmevel.vehicle.VehicleRotation;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;

import org.dynmap.renderer.CustomRenderer;
import org.dynmap.renderer.DynmapBlockState;
import org.dynmap.renderer.MapDataContext;
import org.dynmap.renderer.RenderPatch;

public final class FrameMachineRenderer extends CustomRenderer {

    /**
     * One polygon of a formed machine; each vertex row holds x, y, z followed by the two texture
     * coordinates read at point[3] and point[4].
     */
    private static final class Face {

        int texture;
        double[][] vertices;
    }

    /**
     * Field names match the JSON keys Gson maps onto. width, height and depth are the design's
     * default size in blocks; states holds one face list per mode, and its length decides how the
     * mode is chosen.
     */
    private static final class Design {

        int width;
        int height;
        int depth;
        int core_texture;
        int inlet_texture;
        int gauge_texture;
        String core;
        Face[][] states;
    }

    /**
     * colors must be sorted ascending for the binary search in the unformed path; solid color i
     * uses texture index textures.length + i.
     */
    private static final class Catalog {

        String[] textures;
        int[] colors;
        Map<String, Design> designs;
    }

    /**
     * Loaded during class initialisation, so a missing or unreadable resource makes the class fail
     * to initialise.
     */
    private static final Catalog CATALOG = load();

    /**
     * Cached arrays are returned as-is to every caller that hits the same key; once 2048 entries
     * are stored, older entries are evicted.
     */
    private final Cache<String, RenderPatch[]> meshes =
        CacheBuilder.newBuilder().maximumSize(2048).build();

    /**
     * Throws IllegalStateException both when the resource is absent and when reading fails.
     */
    private static Catalog load() {

        try (InputStream input =
                 FrameMachineRenderer.class.getResourceAsStream(
                     "/assets/evmevel/data/dynmap_frame_models.json")) {

            if (input == null) {
                throw new IllegalStateException("Missing Core map geometry");
            }
            return new Gson().fromJson(
                       new InputStreamReader(input, StandardCharsets.UTF_8), Catalog.class);

        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
    }

    @Override
    protected int getMaximumTextureCount() {

        // Named textures come first, then one slot per solid color, matching the index arithmetic
        // used for untextured core faces.
        return CATALOG.textures.length + CATALOG.colors.length;
    }

    @Override
    public String[] getTileEntityFieldsNeeded() {

        return new String[] {
            "ConstructorOwner", "ConstructorCoreX", "ConstructorCoreZ",
            "ObserverInverted", "ObserverWidth", "NavigationScreenOn",
            "MachineActivity", "MaxwellWidth", "MaxwellActiveLevel"
        };
    }

    /**
     * Anything that is not a Number, including null, Boolean or numeric strings, yields the
     * fallback.
     */
    private static int integer(Object value, int fallback) {

        return value instanceof Number ? ((Number) value).intValue() : fallback;
    }

    /**
     * True only for Boolean.TRUE or a nonzero Number; a string such as "1" counts as off.
     */
    private static boolean on(Object value) {

        return Boolean.TRUE.equals(value)
            || (value instanceof Number && ((Number) value).intValue() != 0);
    }

    @Override
    public RenderPatch[] getRenderPatchList(MapDataContext context) {

        // Part blocks render on behalf of their owner, which is reached through the stored offset.
        boolean part =
            context.getBlockType().blockName.equals("evmevel:constructor_part");
        BlockPos owner = BlockPos.field_177992_a;

        if (part) {

            Object raw = context.getBlockTileEntityField("ConstructorOwner");

            // A part with no numeric owner field draws nothing.
            if (!(raw instanceof Number)) {
                return new RenderPatch[0];
            }

            owner = BlockPos.func_177969_a(((Number) raw).longValue());

            // Offsets beyond 16 on any component are rejected, so lookups relative to the owner
            // stay within that range of this block.
            if (Math.abs(owner.func_177958_n()) > 16
                    || Math.abs(owner.func_177956_o()) > 16
                    || Math.abs(owner.func_177952_p()) > 16) {
                return new RenderPatch[0];
            }
        }

        int ox = owner.func_177958_n();
        int oy = owner.func_177956_o();
        int oz = owner.func_177952_p();

        // A part uses the owner's state, so design, facing and the formed flag all come from the
        // core.
        DynmapBlockState state =
            part ? context.getBlockTypeAt(ox, oy, oz) : context.getBlockType();

        if (state == null || state.blockName == null) {
            return new RenderPatch[0];
        }

        // The catalog key is the block name with every "evmevel:" occurrence removed.
        Design design =
            CATALOG.designs.get(state.blockName.replace("evmevel:", ""));

        if (design == null) {
            return new RenderPatch[0];
        }

        // Unformed: parts draw nothing and the core draws its CoreMesh shape. That shape depends
        // only on the block name, so the cache key is the name plus ":core".
        if (!state.isStateMatch("formed", "true")) {

            if (part) {
                return new RenderPatch[0];
            }

            String key = state.blockName + ":core";
            RenderPatch[] cached = meshes.getIfPresent(key);

            if (cached != null) {
                return cached;
            }

            List<RenderPatch> result = new ArrayList<>();
            CoreMesh.Palette corePalette = CoreMesh.palette(design.core);

            for (CoreMesh.Face face : CoreMesh.faces(design.core)) {

                int texture = design.core_texture;

                if (!face.textured) {

                    // A color missing from the sorted list gives a negative index and aborts
                    // rendering with an exception instead of being skipped.
                    int color = Arrays.binarySearch(
                                    CATALOG.colors, face.rgb(corePalette));

                    if (color < 0) {
                        throw new IllegalStateException("Missing Core map color");
                    }

                    texture = CATALOG.textures.length + color;
                }

                List<MapSurface.Vertex> polygon = new ArrayList<>(4);

                // Untextured faces stretch the whole texture over the quad: vertices 0 to 3 get
                // (u, v) of (0,0), (1,0), (1,1), (0,1).
                for (int vertex = 0; vertex < 4; vertex++) {

                    polygon.add(new MapSurface.Vertex(
                        new Vec3d(
                            face.coordinate(vertex, 0),
                            face.coordinate(vertex, 1),
                            face.coordinate(vertex, 2)
                        ),
                        face.textured
                            ? face.u(vertex)
                            : vertex == 0 || vertex == 3 ? 0 : 1,
                        face.textured
                            ? face.v(vertex)
                            : vertex < 2 ? 0 : 1
                    ));
                }

                MapSurface.emit(context, result, polygon, texture);
            }

            RenderPatch[] built = result.toArray(new RenderPatch[0]);
            meshes.put(key, built);
            return built;
        }

        // Any facing other than east, south or west, including a missing property, is treated as
        // north.
        EnumFacing facing =
            state.isStateMatch("facing", "east") ? EnumFacing.EAST :
            state.isStateMatch("facing", "south") ? EnumFacing.SOUTH :
            state.isStateMatch("facing", "west") ? EnumFacing.WEST :
            EnumFacing.NORTH;

        // The core's cell within the machine footprint defaults to 0 when the field is absent.
        int x = integer(
                    context.getBlockTileEntityFieldAt(
                        "ConstructorCoreX", ox, oy, oz), 0);
        int z = integer(
                    context.getBlockTileEntityFieldAt(
                        "ConstructorCoreZ", ox, oy, oz), 0);

        int width = design.width;
        int height = design.height;
        int depth = design.depth;
        double scale = 1.0D;
        // For example, a block named evmevel:x_core gives the observer key "x".
        String observerDesign =
            state.blockName.replace("evmevel:", "")
                .replace("_core", "");
        Object rawWidth =
            context.getBlockTileEntityFieldAt("ObserverWidth", ox, oy, oz);
        boolean maxwell = "longburn_drive".equals(design.core);

        // If ObserverWidth is present, it must be numeric and the design must be an observer, or
        // nothing is drawn. The footprint then becomes square (depth equals width), and a
        // scale-rejected width also draws nothing.
        if (rawWidth != null) {

            if (!(rawWidth instanceof Number)
                || !ObserverScale.observer(observerDesign)) {
                return new RenderPatch[0];
            }

            try {

                width = ObserverScale.width(
                            observerDesign, ((Number) rawWidth).intValue());
                height = ObserverScale.height(observerDesign, width);
                depth = width;
                scale = ObserverScale.linearScale(observerDesign, width);

            } catch (IllegalArgumentException invalid) {
                return new RenderPatch[0];
            }
        }

        // Maxwell engines take their size from MaxwellWidth, falling back to the design width, and
        // make height equal to width. These values override any observer values set above.
        if (maxwell) {

            width = integer(
                        context.getBlockTileEntityFieldAt(
                            "MaxwellWidth", ox, oy, oz), design.width);

            try {
                depth = MaxwellEngine.depth(width);
                height = width;
            } catch (IllegalArgumentException invalid) {
                return new RenderPatch[0];
            }
        }

        // Only cells at the footprint corners render. For example, width 3 and depth 5 allow x of
        // 0 or 2 and z of 0 or 4; any other cell returns no patches.
        if ((x != 0 && x != width - 1)
                || (z != 0 && z != depth - 1)) {
            return new RenderPatch[0];
        }

        // The rotation count is (facing index + 2) & 3, because + binds tighter than &, which
        // keeps it within 0 to 3.
        BlockPos pivot =
            VehicleRotation.cell(
                new BlockPos(x, 0, z), width, depth,
                facing.func_176736_b() + 2 & 3);
        boolean inverted =
            on(context.getBlockTileEntityFieldAt(
                   "ObserverInverted", ox, oy, oz));

        // These give the machine origin relative to this block. An inverted machine hangs from the
        // core, so its origin sits height - 1 below it.
        int dx = ox - pivot.func_177958_n();
        int dy = oy - (inverted ? height - 1 : 0);
        int dz = oz - pivot.func_177952_p();
        boolean active =
            on(context.getBlockTileEntityFieldAt(
                   maxwell ? "MaxwellActiveLevel" : "NavigationScreenOn",
                   ox, oy, oz));
        int activity =
            integer(
                context.getBlockTileEntityFieldAt(
                    "MachineActivity", ox, oy, oz), 1);

        // One state always gives mode 0, and two states give 1 only when active. With three or
        // more, an active machine clamps activity into 0..2, so activity 5 gives 2 and activity -1
        // gives 0.
        int mode =
            design.states.length == 1 ? 0
                : design.states.length == 2
                    ? (active ? 1 : 0)
                    : active ? Math.max(0, Math.min(2, activity)) : 0;

        // Height, depth and scale are left out of the key because they follow from the block name
        // and width.
        String key =
            state.blockName + ":" + facing + ":" + mode
                + ":" + dx + ":" + dy + ":" + dz
                + ":" + inverted + ":" + width;
        RenderPatch[] cached = meshes.getIfPresent(key);

        if (cached != null) {
            return cached;
        }

        List<RenderPatch> result = new ArrayList<>();

        // For Maxwell engines this is the actual-to-design size ratio, so width 6 on a design
        // width of 3 scales x and y by 2.0. Otherwise it is the observer scale, 1.0 when no
        // observer width is set.
        double across = maxwell ? width / (double) design.width : scale;
        double length = maxwell ? depth / (double) design.depth : scale;

        for (Face face : design.states[mode]) {

            List<MapSurface.Vertex> polygon =
                new ArrayList<>(face.vertices.length);

            for (double[] point : face.vertices) {

                // Inverted machines mirror y within the design height before scaling; the point is
                // then rotated into the footprint and shifted by the origin offset.
                Vec3d p =
                    MachineMountSurface.rotate(
                        new Vec3d(
                            point[0] * across,
                            (inverted
                                ? design.height - point[1]
                                : point[1]) * across,
                            point[2] * length
                        ),
                        facing, width, depth
                    ).func_72441_c(dx, dy, dz);
                polygon.add(new MapSurface.Vertex(
                                p, point[3], point[4]));
            }

            // The y mirror flips the winding, so reversing the vertex order restores the face's
            // original winding.
            if (inverted) {
                Collections.reverse(polygon);
            }

            // Faces on this block's upper boundary are left to the neighbouring
            // block when that neighbour still lies within the machine.
            boolean owned = true;
            // Rotating onto the X axis swaps the footprint, so world x spans depth and world z
            // spans width.
            double[] extent = {
                facing.func_176740_k()
                    == EnumFacing.Axis.X ? depth : width,
                height,
                facing.func_176740_k()
                    == EnumFacing.Axis.X ? width : depth
            };
            int[] origin = {dx, dy, dz};

            // For example, with extent 3 on an axis and origin offset 0, the test is 1 < 3, so the
            // face is dropped for the next block to draw. At offset -2 the test is 3 < 3, which
            // fails, so the last block keeps the face.
            for (int axis = 0; axis < 3; axis++) {

                boolean upper = true;

                for (MapSurface.Vertex vertex : polygon) {
                    upper &=
                        Math.abs(vertex.at(axis) - 1.0D)
                            < 0.00000001D;
                }

                if (upper
                        && 1 - origin[axis]
                            < extent[axis] - 0.00000001D) {
                    owned = false;
                }
            }

            if (owned) {
                MapSurface.emit(context, result, polygon, face.texture);
            }
        }

        // Panels sit at the centre of each face plus half a block. Two go on the north side, an
        // inlet and a gauge one block further along x, and one inlet goes on each of the west and
        // east sides.
        if (maxwell) {

            double front = MaxwellEngine.faceCenter(width) + 0.5D;
            double mid = MaxwellEngine.faceCenter(height) + 0.5D;
            double side = MaxwellEngine.faceCenter(depth) + 0.5D;

            maxwellPanel(
                context, result, facing, width, depth,
                dx, dy, dz, front, mid, 0.0D,
                EnumFacing.NORTH, design.inlet_texture);
            maxwellPanel(
                context, result, facing, width, depth,
                dx, dy, dz, front + 1.0D, mid, 0.0D,
                EnumFacing.NORTH, design.gauge_texture);
            maxwellPanel(
                context, result, facing, width, depth,
                dx, dy, dz, 0.0D, mid, side,
                EnumFacing.WEST, design.inlet_texture);
            maxwellPanel(
                context, result, facing, width, depth,
                dx, dy, dz, width, mid, side,
                EnumFacing.EAST, design.inlet_texture);
        }

        RenderPatch[] built = result.toArray(new RenderPatch[0]);
        meshes.put(key, built);
        return built;
    }

    /**
     * The panel centre is rotated and shifted the same way as machine faces, and the outward
     * direction combines the facing and side indices. The panel is a 0.875-block square, and its v
     * coordinate runs from 1 at the bottom to 0 at the top.
     */
    private static void maxwellPanel(
            MapDataContext context, List<RenderPatch> result,
            EnumFacing facing, int width, int depth, int dx, int dy,
            int dz, double x, double y, double z,
            EnumFacing side, int texture) {

        Vec3d center =
            MachineMountSurface.rotate(
                new Vec3d(x, y, z), facing, width, depth)
                    .func_72441_c(dx, dy, dz);
        EnumFacing outward =
            EnumFacing.func_176731_b(
                facing.func_176736_b() + side.func_176736_b() + 2 & 3);
        Vec3d inside = center.func_178788_d(
                           new Vec3d(outward.func_176730_m())
                               .func_186678_a(0.5D));

        // Only the block directly behind the panel renders it.
        if (!new BlockPos(inside).equals(BlockPos.field_177992_a)) {
            return;
        }

        // Nudge the panel outward so it sits just above the machine surface.
        center = center.func_178787_e(
                     new Vec3d(outward.func_176730_m())
                         .func_186678_a(0.0000005D));
        Vec3d axis =
            new Vec3d(outward.func_176735_f().func_176730_m())
                .func_186678_a(0.4375D);
        Vec3d left = center.func_178788_d(axis);
        Vec3d right = center.func_178787_e(axis);

        MapSurface.emitUnclipped(
            context, result,
            Arrays.asList(
                new MapSurface.Vertex(
                    left.func_72441_c(0, -0.4375D, 0),
                    0.0D, 1.0D),
                new MapSurface.Vertex(
                    right.func_72441_c(0, -0.4375D, 0),
                    1.0D, 1.0D),
                new MapSurface.Vertex(
                    right.func_72441_c(0, 0.4375D, 0),
                    1.0D, 0.0D),
                new MapSurface.Vertex(
                    left.func_72441_c(0, 0.4375D, 0),
                    0.0D, 0.0D)
            ),
            texture);
    }
}
