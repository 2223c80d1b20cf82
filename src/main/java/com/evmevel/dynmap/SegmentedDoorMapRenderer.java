/*
 * Builds dynmap render patches for one cell of a segmented door. getRenderPatchList reads the
 * cell's tile fields through the MapDataContext and fills a 14-slot pose from
 * SegmentedDoorGeometry and SegmentedTreads. It then either draws the row as a panel through the
 * native panel mesh or, for gate artwork, finds joined neighbours and asks SegmentedGateContext
 * for row masks that SegmentedGateMapMeshes turns into patches. Neighbours are found by relative
 * lookups and only count when they share the door's fields, and mapped and point pose quads and
 * single points the same way, so gate pieces line up with panels.
 */
package com.evmevel.dynmap;

import com.evmevel.segmented.SegmentedArtwork;
import com.evmevel.segmented.SegmentedDoorGeometry;
import com.evmevel.segmented.SegmentedDoorSettings;
import com.evmevel.segmented.SegmentedGateContext;
import com.evmevel.segmented.SegmentedNativePanelMesh;
import com.evmevel.segmented.SegmentedPanelMesh;
import com.evmevel.segmented.SegmentedPanelTransform;
import com.evmevel.segmented.SegmentedTreads;
import com.evmevel.tiles.ScreenHousingTextures;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.Vec3d;

import org.dynmap.renderer.MapDataContext;
import org.dynmap.renderer.RenderPatch;

/**
 * Map-accurate segmented door. Each cell draws its own row of the door as it rests, open or
 * closed: a panel in its artwork, or for gate artwork the gate meshes, joined to the rows above
 * and below and to a door beside it that moves with this one, as the client's renderer joins them.
 */
public final class SegmentedDoorMapRenderer extends HousingRenderer {
    /** Texture slots after the housing textures: the gate materials, the plain panel, the panel edge. */
    private static final int GATES = ScreenHousingTextures.BUILTIN_COUNT,
            PLAIN = GATES + SegmentedGateMapMeshes.MATERIALS.length, EDGE = PLAIN + 1;
    /** Fields a door beside this one must share to move with it. */
    private static final String[] SHARED = {"SegmentedHeight", "SegmentedColumns", "SegmentedSlide",
            "SegmentedStraight", "SegmentedPosition", "SegmentedSpeed"};

    @Override
    protected int getMaximumTextureCount() {
        // EDGE is the last slot, so the count is EDGE + 1.
        return EDGE + 1;
    }

    @Override
    public String[] getTileEntityFieldsNeeded() {
        // The six SHARED fields are listed because joins compares them between neighbouring cells.
        return new String[] {"SegmentedTexture", "SegmentedCellTexture", "SegmentedTopOffset", "SegmentedColumn",
                "SegmentedOpen", "SegmentedTread", SHARED[0], SHARED[1], SHARED[2], SHARED[3], SHARED[4], SHARED[5]};
    }

    private static int at(MapDataContext ctx, String field, int dx, int dy, int dz) {
        // Reads an integer field at an offset from this block, with 0 as the fallback passed to
        // integer.
        return integer(ctx.getBlockTileEntityFieldAt(field, dx, dy, dz), 0);
    }

    /** The cell's own artwork, else the door's; -1 for the plain panel. */
    private static int artwork(MapDataContext ctx, int dx, int dy, int dz) {
        Object cell = ctx.getBlockTileEntityFieldAt("SegmentedCellTexture", dx, dy, dz);
        // Only a Number counts as a per-cell choice; anything else, including absence, falls back
        // to the door-wide SegmentedTexture and then to -1.
        return cell instanceof Number ? ((Number) cell).intValue()
                : integer(ctx.getBlockTileEntityFieldAt("SegmentedTexture", dx, dy, dz), -1);
    }

    /** The gate artwork of each row of the door column dx, dz away, or -1 where a row is not part of that door. */
    private static int[] styles(MapDataContext ctx, int dx, int dz, int row, int height) {
        int[] styles = new int[height];
        for (int r = 0; r < height; r++) {
            // Row r lies r rows below the top, so dy = row - r steps from this cell to it; for row
            // 2 of a height-4 door dy runs 2, 1, 0, -1 for rows 0 to 3.
            int dy = row - r;
            // A cell counts only when it is the same block, reports itself as row r and belongs to
            // a door of the same height, with heights under 1 read as 1.
            styles[r] = ctx.getBlockTypeAt(dx, dy, dz).blockName.equals(ctx.getBlockType().blockName)
                    && at(ctx, "SegmentedTopOffset", dx, dy, dz) == r && Math.max(1, at(ctx, SHARED[0], dx, dy, dz)) == height
                    ? SegmentedArtwork.gate(artwork(ctx, dx, dy, dz)) : -1;
        }
        return styles;
    }

    /** True when the cell dx, dz away is this row of the next column of the same door, facing the same way. */
    private static boolean joins(MapDataContext ctx, String facing, int dx, int dz, int row, int column) {
        // The neighbour must be the same block, face the same way, sit exactly one column over and
        // report the same row.
        if (!ctx.getBlockTypeAt(dx, 0, dz).blockName.equals(ctx.getBlockType().blockName)
                || !ctx.getBlockTypeAt(dx, 0, dz).isStateMatch("facing", facing)
                || at(ctx, "SegmentedColumn", dx, 0, dz) != column || at(ctx, "SegmentedTopOffset", dx, 0, dz) != row) return false;
        // All six shared fields must then be equal; Objects.equals lets two absent values match,
        // and any difference leaves the two doors unjoined.
        for (String field : SHARED)
            if (!Objects.equals(ctx.getBlockTileEntityFieldAt(field, dx, 0, dz), ctx.getBlockTileEntityFieldAt(field, 0, 0, 0))) return false;
        return true;
    }

    private static double open(MapDataContext ctx, int dx, int dz) {
        // The map has no animation, so progress is only 1 when SegmentedOpen is true and 0
        // otherwise.
        return booleanValue(ctx.getBlockTileEntityFieldAt("SegmentedOpen", dx, 0, dz)) ? 1 : 0;
    }

    @Override
    public RenderPatch[] getRenderPatchList(MapDataContext ctx) {
        // Height and columns are clamped to at least 1, so a missing field still gives a one-cell
        // door and the styles array is never empty.
        int row = at(ctx, "SegmentedTopOffset", 0, 0, 0), height = Math.max(1, at(ctx, SHARED[0], 0, 0, 0));
        int column = at(ctx, "SegmentedColumn", 0, 0, 0), columns = Math.max(1, at(ctx, SHARED[1], 0, 0, 0));
        int direction = at(ctx, SHARED[2], 0, 0, 0), choice = artwork(ctx, 0, 0, 0);
        boolean straight = booleanValue(ctx.getBlockTileEntityField(SHARED[3]));
        // The depth offset comes from the default settings' position for the stored index.
        double progress = open(ctx, 0, 0), depth = SegmentedDoorSettings.DEFAULT.position(at(ctx, SHARED[4], 0, 0, 0)).depthOffset();
        EnumFacing facing = EnumFacing.NORTH;
        // Each facing in the array is tried and the last match wins; north stays when none
        // matches.
        for (EnumFacing f : EnumFacing.field_176754_o) if (ctx.getBlockType().isStateMatch("facing", f.func_176610_l())) facing = f;
        // A quarter turn from the facing's angle: north 0, west 1, south 2, east 3.
        int rotation = ((int) (180.0F - facing.func_185119_l()) / 90) & 3;
        // Slots 11 and 12 of the pose decide the tread split in mapped.
        double[] pose = new double[14];
        SegmentedDoorGeometry.panel(row, height, column, columns, progress, direction, straight, pose);
        // The depth shift is applied before SegmentedTreads.describe reads the pose.
        pose[2] += depth;
        // A straight door always passes a tread of 16; otherwise the stored SegmentedTread is
        // used, with 16 as its fallback.
        SegmentedTreads.describe(pose, row, height, column, columns, progress, direction,
                straight ? 16 : integer(ctx.getBlockTileEntityField("SegmentedTread"), 16), depth);
        List<RenderPatch> out = new ArrayList<>();
        int kind = SegmentedArtwork.gate(choice);
        // A negative kind means the artwork is not a gate: the row becomes one panel, in the plain
        // slot when no artwork is chosen (-1) or in the choice's own texture slot.
        if (kind < 0) {
            panel(ctx, out, row, height, column, choice < 0 ? PLAIN : texture(choice), pose, rotation);
            return out.toArray(new RenderPatch[0]);
        }
        // rx, rz is one step in the direction of facing.func_176746_e(); the left neighbour is
        // looked for one step the other way as column - 1, the right one as column + 1.
        int rx = facing.func_176746_e().func_82601_c(), rz = facing.func_176746_e().func_82599_e();
        boolean left = joins(ctx, facing.func_176610_l(), -rx, -rz, row, column - 1);
        boolean right = joins(ctx, facing.func_176610_l(), rx, rz, row, column + 1);
        // Join bits are 1 for left and 2 for right, so both give 3; neighbour styles are only read
        // for joined sides and stay null otherwise.
        SegmentedGateContext context = new SegmentedGateContext(height, columns, column, direction, straight, depth, true,
                (left ? 1 : 0) | (right ? 2 : 0), styles(ctx, 0, 0, row, height),
                left ? styles(ctx, -rx, -rz, row, height) : null, right ? styles(ctx, rx, rz, row, height) : null);
        SegmentedGateContext.Scratch scratch = new SegmentedGateContext.Scratch();
        // An unjoined side reuses this door's own progress, so the context sees no difference
        // across it.
        context.prepare(progress, left ? open(ctx, -rx, -rz) : progress, right ? open(ctx, rx, rz) : progress, rotation, scratch);
        // Masks of absent neighbours at the top or bottom row count as 0.
        SegmentedGateMapMeshes.emit(ctx, out, kind, context.preparedMask(row, scratch),
                row + 1 < height ? context.preparedMask(row + 1, scratch) : 0,
                row > 0 ? context.preparedMask(row - 1, scratch) : 0, row, pose, rotation, GATES);
        return out.toArray(new RenderPatch[0]);
    }

    /** The row's panel as the client's native panel mesh builds it: the body in its texture, the edges in the panel edge. */
    private static void panel(MapDataContext ctx, List<RenderPatch> out, int row, int height, int column, int body,
            double[] pose, int rotation) {
        // Each texture marks itself as the current one when asked for a vertex's u, just before the vertex.
        int[] current = new int[2];
        // current[0] is the texture slot of the quad being built and current[1] counts its
        // vertices from 0 to 3; quad holds four 8-float vertices.
        float[] quad = new float[32];
        SegmentedPanelMesh.Texture image = texture(current, body);
        // The same texture serves both sides of the body surface.
        SegmentedNativePanelMesh.build(row, height, column, true, new SegmentedPanelMesh.Surface(image, image, 1.0, false),
                texture(current, EDGE), (x, y, z, u, v, nx, ny, nz) -> {
                    // Each vertex lands at offset current[1] * 8, so the fourth fills floats 24 to
                    // 31.
                    int at = current[1] * 8;
                    float[] vertex = {(float) x, (float) y, (float) z, u, v, nx, ny, nz};
                    System.arraycopy(vertex, 0, quad, at, 8);
                    if (++current[1] == 4) {
                        // quad is cloned because the array is reused for the next quad; the slot
                        // is the one the last u call recorded.
                        mapped(ctx, out, quad.clone(), row, pose, rotation, current[0]);
                        current[1] = 0;
                    }
                });
    }

    /** Texture coordinates as fractions of the texture (0..16 becomes 0..1). */
    private static SegmentedPanelMesh.Texture texture(int[] current, int index) {
        // u also records index as the current slot, which is how panel learns each quad's texture;
        // 8 becomes 0.5 on both axes.
        return new SegmentedPanelMesh.Texture() {
            @Override public float u(double coordinate) { current[0] = index; return (float) (coordinate / 16.0); }
            @Override public float v(double coordinate) { return (float) (coordinate / 16.0); }
        };
    }

    /**
     * One quad of four 8-float vertices (x, y, z in 0..16 with z about the panel's middle, u, v,
     * normal), posed as the client's drawSection poses it: each tread strip narrower than 16
     * pixels takes its own pose. Row moves the door's pose into this row's cell.
     */
    static void mapped(MapDataContext ctx, List<RenderPatch> out, float[] data, int row, double[] pose, int rotation,
            int texture) {
        // Only a 14-slot pose with a tread under 16 in slot 12 is split; slot 11 under 2 passes 1
        // to split, else 0.
        boolean split = pose.length >= 14 && pose[12] < 16;
        float[] source = split ? SegmentedTreads.split(data, pose[11] < 2 ? 1 : 0, (int) pose[12]) : data;
        double[] strip = new double[6], world = new double[6];
        // Each 32 floats is one quad; a split may return several, and a trailing part shorter than
        // 32 floats is ignored.
        for (int at = 0; at + 32 <= source.length; at += 32) {
            // A split quad is posed by its own strip pose in place of the door's pose.
            if (split) SegmentedPanelTransform.treadPose(source, at, pose, strip);
            List<MapSurface.Vertex> polygon = new ArrayList<>(4);
            for (int vertex = at; vertex < at + 32; vertex += 8) {
                // The row offset moves the vertex into this row's cell; u and v are carried over
                // unchanged from slots 3 and 4.
                SegmentedPanelTransform.vertex(source, vertex, split ? strip : pose, rotation, 0, row, 0, world);
                polygon.add(new MapSurface.Vertex(new Vec3d(world[0], world[1], world[2]), source[vertex + 3], source[vertex + 4]));
            }
            MapSurface.emitUnclipped(ctx, out, polygon, texture);
        }
    }

    /** A point in block units (z about the panel's middle), posed into this row's cell as mapped poses a vertex. */
    static Vec3d point(double x, double y, double z, int row, double[] pose, int rotation) {
        double[] world = new double[6];
        // Block units are scaled by 16 into the pixel units vertex works in, so (0.5, 1, 0)
        // becomes (8, 16, 0); the other five floats are zero because only the position is used.
        SegmentedPanelTransform.vertex(new float[] {(float) (x * 16), (float) (y * 16), (float) (z * 16), 0, 0, 0, 0, 0}, 0,
                pose, rotation, 0, row, 0, world);
        return new Vec3d(world[0], world[1], world[2]);
    }
}
