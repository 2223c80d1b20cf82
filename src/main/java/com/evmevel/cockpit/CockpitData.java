/*
 * Loads the JSON metadata for each cockpit design from the mod's resources and holds it as
 * block-space geometry: reserved cells, collision boxes, overlay surfaces and the pivots of
 * interactive rig parts. The get methods are the entry points. They check the id, build each
 * design once from its assembly, surfaces and rig files, and keep it in a shared cache guarded by
 * the class lock. For chair_siderests at heights below 3, a second constructor derives a lowered
 * copy from the cached full-height design by passing its y coordinates through chairY. Static
 * rotate and unrotate turn design-space points and boxes to a placed facing, and cell maps
 * reserved cells onto world positions.
 */
package com.evmevel.cockpit;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.Vec3d;

/** Block-space metadata for one cockpit design. */
public final class CockpitData {
    /**
     * Ids that get accepts, besides cockpit_single, which loads its own resource folder but
     * reports the id cockpit.
     */
    public static final String[] IDS = { "cockpit", "chair_siderests", "yoke_screen" };
    /**
     * Keys are plain design ids for full-height data and "id@step" for lowered chair variants,
     * e.g. "chair_siderests@1"; entries are never removed.
     */
    private static final Map<String, CockpitData> CACHE = new HashMap<String, CockpitData>();

    public final String id;
    public final List<BlockPos> cells = new ArrayList<BlockPos>();
    /**
     * Collision boxes in design space, in the order added: sliced convex solids first, then the
     * plain boxes not replaced by them.
     */
    public final List<AxisAlignedBB> boxes = new ArrayList<AxisAlignedBB>();
    // Kind 1 is the seat assembly and its buttons; kind 2 is the screen bank.
    public final Map<AxisAlignedBB, Integer> moving = new IdentityHashMap<AxisAlignedBB, Integer>();
    public final List<Surface> surfaces = new ArrayList<Surface>();
    public final List<String> controls = new ArrayList<String>();
    /**
     * Insertion order follows the rig file, matching controls.
     */
    public final Map<String, Vec3d> pivots = new LinkedHashMap<String, Vec3d>();
    public final AxisAlignedBB bounds;
    /**
     * Null when the assembly's seat_position_blocks is JSON null; the lowered constructor
     * dereferences it, so only designs with a seat can be lowered.
     */
    public final Vec3d seat;
    /** Height of the rider entity origin in blocks. */
    public final double riderY;

    /**
     * Returns the top-level object of the resource read as UTF-8; a missing resource raises
     * IllegalArgumentException and a read failure is wrapped in IllegalStateException, so callers
     * only ever see unchecked errors.
     */
    private static JsonObject json(String id, String file)
    {
        String path = "/assets/evmevel/cockpits/" + id + "/" + file + ".json";

        try (InputStream in = CockpitData.class.getResourceAsStream(path))
        {
            if (in == null)
            {
                throw new IllegalArgumentException("Missing cockpit metadata " + path);
            }

            return new JsonParser().parse(new InputStreamReader(in, "UTF-8")).getAsJsonObject();
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads the first three numbers as x, y, z; extra elements are ignored and fewer throw.
     */
    private static Vec3d vector(JsonArray a)
    {
        return new Vec3d(a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble());
    }

    /**
     * Six numbers read as min x, y, z followed by max x, y, z.
     */
    private static AxisAlignedBB box(JsonArray a)
    {
        return new AxisAlignedBB(a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble(),
                a.get(3).getAsDouble(), a.get(4).getAsDouble(), a.get(5).getAsDouble());
    }

    /**
     * Reads assembly, surfaces and rig in that order; any missing key or malformed entry throws
     * out of the constructor, so nothing gets cached for that id.
     */
    private CockpitData(String id)
    {
        this.id = id.equals("cockpit_single") ? "cockpit" : id;
        JsonObject assembly = json(id, "assembly");
        bounds = box(assembly.getAsJsonArray("bounds_blocks"));
        seat = assembly.get("seat_position_blocks").isJsonNull() ? null : vector(assembly.getAsJsonArray("seat_position_blocks"));
        // An explicit rider origin wins; otherwise the rider sits a fixed 0.4890625 below the
        // seat's y, and a design with no seat gets 0.
        riderY = assembly.has("rider_entity_origin_blocks") ? vector(assembly.getAsJsonArray("rider_entity_origin_blocks")).field_72448_b
                : (seat == null ? 0.0 : seat.field_72448_b - 0.4890625);

        for (JsonElement e : assembly.getAsJsonArray("reserved_cells"))
        {
            Vec3d v = vector(e.getAsJsonArray());
            // The constructor floors each coordinate, so 0.9 becomes 0 and -0.1 becomes -1.
            cells.add(new BlockPos(v));
        }

        Set<String> convex = new HashSet<String>();
        // Convex solids are sliced into boxes; the plain collision boxes of the
        // same meshes are then skipped.
        if (assembly.has("collision_convex_solids"))
        {
            for (JsonElement e : assembly.getAsJsonArray("collision_convex_solids"))
            {
                JsonObject solid = e.getAsJsonObject();
                // The "part/mesh" key is matched against the "part/box" of the plain boxes below,
                // so a plain box is skipped only when its box name equals the solid's mesh name
                // within the same part.
                convex.add(solid.get("part").getAsString() + "/" + solid.get("mesh").getAsString());

                for (AxisAlignedBB b : CockpitCollision.slices(solid))
                {
                    addBox(b, solid.get("part").getAsString());
                }
            }
        }

        for (JsonElement e : assembly.getAsJsonArray("collision_boxes"))
        {
            JsonObject b = e.getAsJsonObject();
            if (convex.contains(b.get("part").getAsString() + "/" + b.get("box").getAsString()))
            {
                continue;
            }

            Vec3d min = vector(b.getAsJsonArray("min")), max = vector(b.getAsJsonArray("max"));
            addBox(new AxisAlignedBB(min.field_72450_a, min.field_72448_b, min.field_72449_c, max.field_72450_a,
                    max.field_72448_b, max.field_72449_c), b.get("part").getAsString());
        }

        for (JsonElement e : json(id, "surfaces").getAsJsonArray("surfaces"))
        {
            surfaces.add(new Surface(e.getAsJsonObject()));
        }

        for (JsonElement e : json(id, "rig").getAsJsonArray("parts"))
        {
            JsonObject part = e.getAsJsonObject();
            String name = part.get("id").getAsString();
            // A part with no interactive flag counts as interactive; only an explicit false keeps
            // it out of controls and pivots.
            if (part.has("interactive") && !part.get("interactive").getAsBoolean())
            {
                continue;
            }
            controls.add(name);
            pivots.put(name, vector(part.getAsJsonArray("pivot")));
        }

        // Checked after everything is read, so a design with no reserved cells, or with no
        // collision boxes of either kind, is rejected even though its surfaces and rig loaded.
        if (cells.isEmpty() || boxes.isEmpty())
        {
            throw new IllegalArgumentException("Empty cockpit " + id);
        }
    }

    /**
     * Every box is recorded; parts are tagged as moving only when the id is cockpit, and only for
     * the seat assembly, the screen bank and parts whose name ends in _button.
     */
    private void addBox(AxisAlignedBB box, String part)
    {
        boxes.add(box);
        if (id.equals("cockpit") && (part.equals("seat_assembly") || part.equals("screen_bank")
                || part.endsWith("_button")))
        {
            moving.put(box, part.equals("screen_bank") ? 2 : 1);
        }
    }

    /**
     * Synchronized on the class, like the height overload, so concurrent first calls build a
     * single instance per id.
     */
    public static synchronized CockpitData get(String id)
    {
        if (!Arrays.asList(IDS).contains(id) && !id.equals("cockpit_single"))
        {
            throw new IllegalArgumentException("Unknown cockpit " + id);
        }
        CockpitData found = CACHE.get(id);
        if (found == null)
        {
            found = new CockpitData(id);
            CACHE.put(id, found);
        }
        return found;
    }

    /** Lowers a point for a chair height: above the join it drops by the full step, below it is scaled. */
    public static double chairY(double y, int height)
    {
        // With height 1 the drop is 0.25: y 0.8 becomes 0.55, and y 0.2 becomes 0.2 × 0.2125 /
        // 0.4625 ≈ 0.092. At y 0.4625 both branches give 0.2125, so the mapping is continuous.
        // Height 3 or more leaves y unchanged, and height 0 or less drops by 0.375.
        double join = 0.4625;
        double drop = (3 - Math.max(0, Math.min(3, height))) / 8.0;
        return y >= join ? y - drop : y * (join - drop) / join;
    }

    /**
     * Only chair_siderests gets lowered variants; every other design, and a height of exactly 3,
     * returns the shared full-height instance.
     */
    public static synchronized CockpitData get(String id, int height)
    {
        CockpitData source = get(id);
        if (!id.equals("chair_siderests") || height == 3)
        {
            return source;
        }

        // Heights outside 0..3 are clamped for the key, so -2 shares the "chair_siderests@0"
        // entry; a height above 3 gets its own "@3" entry, which chairY leaves at full height.
        int step = Math.max(0, Math.min(3, height));
        String key = id + "@" + step;
        CockpitData found = CACHE.get(key);
        if (found == null)
        {
            found = new CockpitData(source, step);
            CACHE.put(key, found);
        }
        return found;
    }

    /**
     * Keeps x and z and passes each y through chairY, except riderY, which drops by the full step.
     * Cells and controls are copied unchanged because they are block positions and names.
     */
    private CockpitData(CockpitData source, int height)
    {
        id = source.id;
        cells.addAll(source.cells);
        controls.addAll(source.controls);
        bounds = lower(source.bounds, height);
        seat = new Vec3d(source.seat.field_72450_a, chairY(source.seat.field_72448_b, height), source.seat.field_72449_c);
        riderY = source.riderY - (3 - height) / 8.0;
        for (AxisAlignedBB b : source.boxes)
        {
            // Each lowered box is a new instance and becomes the moving key, carrying over the
            // kind of the source box it came from.
            AxisAlignedBB next = lower(b, height);
            boxes.add(next);
            if (source.moving.containsKey(b))
            {
                moving.put(next, source.moving.get(b));
            }
        }
        for (Surface surface : source.surfaces)
        {
            surfaces.add(new Surface(surface, height));
        }
        for (Map.Entry<String, Vec3d> part : source.pivots.entrySet())
        {
            Vec3d p = part.getValue();
            pivots.put(part.getKey(), new Vec3d(p.field_72450_a, chairY(p.field_72448_b, height), p.field_72449_c));
        }
    }

    /**
     * Only the two y bounds change; chairY never decreases as y grows, so min stays at or below
     * max.
     */
    private static AxisAlignedBB lower(AxisAlignedBB b, int height)
    {
        return new AxisAlignedBB(b.field_72340_a, chairY(b.field_72338_b, height), b.field_72339_c,
                b.field_72336_d, chairY(b.field_72337_e, height), b.field_72334_f);
    }

    /** Turns a point within the unit cell to the given horizontal facing; other facings leave it unchanged. */
    public static Vec3d rotate(Vec3d p, EnumFacing facing)
    {
        // Example: (0.2, y, 0.9) becomes (0.8, y, 0.1) for SOUTH, (0.9, y, 0.8) for WEST and (0.1,
        // y, 0.2) for EAST; NORTH leaves design coordinates as they are.
        switch (facing)
        {
            case SOUTH:
                return new Vec3d(1.0 - p.field_72450_a, p.field_72448_b, 1.0 - p.field_72449_c);
            case WEST:
                return new Vec3d(p.field_72449_c, p.field_72448_b, 1.0 - p.field_72450_a);
            case EAST:
                return new Vec3d(1.0 - p.field_72449_c, p.field_72448_b, p.field_72450_a);
            default:
                return p;
        }
    }

    /** Inverse of rotate. */
    public static Vec3d unrotate(Vec3d p, EnumFacing facing)
    {
        // WEST and EAST turn in opposite senses, so each undoes the other: WEST takes (x, z) to
        // (z, 1 − x) and EAST takes that back to (x, z). SOUTH is its own inverse.
        return rotate(p, facing == EnumFacing.EAST ? EnumFacing.WEST
                : (facing == EnumFacing.WEST ? EnumFacing.EAST : facing));
    }

    /**
     * Only the two corners are rotated; the box constructor sorts each axis, so the flipped
     * corners still give a valid box.
     */
    public static AxisAlignedBB rotate(AxisAlignedBB b, EnumFacing facing)
    {
        Vec3d a = rotate(new Vec3d(b.field_72340_a, b.field_72338_b, b.field_72339_c), facing);
        Vec3d c = rotate(new Vec3d(b.field_72336_d, b.field_72337_e, b.field_72334_f), facing);
        return new AxisAlignedBB(a.field_72450_a, a.field_72448_b, a.field_72449_c, c.field_72450_a, c.field_72448_b,
                c.field_72449_c);
    }

    public BlockPos cell(BlockPos root, BlockPos cell, EnumFacing facing)
    {
        // Rotates the cell's horizontal centre so an offset turns around its own block: cell (0,
        // 0, -1) has centre (0.5, 0, -0.5), which facing SOUTH becomes (0.5, 0, 1.5), floors to
        // (0, 0, 1) and is added to root.
        return root.func_177971_a(new BlockPos(rotate(new Vec3d(cell).func_72441_c(0.5, 0.0, 0.5), facing)));
    }

    public List<BlockPos> cells(BlockPos root, EnumFacing facing)
    {
        // Gives one world position per reserved cell, in the same order; duplicates are kept.
        List<BlockPos> result = new ArrayList<BlockPos>();
        for (BlockPos cell : cells)
        {
            result.add(cell(root, cell, facing));
        }
        return result;
    }

    /** A two-dimensional surface with an overlay offset along its normal. */
    public static final class Surface
    {
        public final String id, role;
        /**
         * Origin is the point at (0, 0), u and v span the surface across x and y, and the normal
         * marks its front.
         */
        public final Vec3d origin, u, v, normal;
        public final double offset;

        Surface(JsonObject e)
        {
            id = e.get("id").getAsString();
            role = e.get("role").getAsString();
            origin = vector(e.getAsJsonArray("origin_blocks"));
            u = vector(e.getAsJsonArray("u_vector_blocks"));
            v = vector(e.getAsJsonArray("v_vector_blocks"));
            normal = vector(e.getAsJsonArray("normal"));
            offset = e.get("overlay_offset_blocks").getAsDouble();
        }

        Surface(Surface source, int height)
        {
            id = source.id;
            role = source.role;
            origin = new Vec3d(source.origin.field_72450_a, chairY(source.origin.field_72448_b, height),
                    source.origin.field_72449_c);
            // Only the origin moves; u, v and the normal are kept, so the lowered surface keeps
            // its size and direction.
            u = source.u;
            v = source.v;
            normal = source.normal;
            offset = source.offset;
        }

        private Surface(Surface source, Vec3d origin, Vec3d v)
        {
            id = source.id;
            role = source.role;
            this.origin = origin;
            u = source.u;
            this.v = v;
            normal = source.normal;
            offset = source.offset;
        }

        /** The top (y 0.5..1, y = 0 being the bottom edge) or bottom half of a split surface. */
        public Surface half(boolean top)
        {
            // Halving v gives the half its own 0..1 y range; the top half starts halfway along the
            // original v.
            Vec3d halfV = v.func_186678_a(0.5);
            return new Surface(this, top ? origin.func_178787_e(halfV) : origin, halfV);
        }

        public Vec3d point(double x, double y)
        {
            // Maps (x, y) in 0..1 to a block-space point pushed off the surface by offset along
            // the normal, whose length is used as given.
            return origin.func_178787_e(u.func_186678_a(x)).func_178787_e(v.func_186678_a(y))
                    .func_178787_e(normal.func_186678_a(offset));
        }

        /** Returns {x, y, t} with t along the segment, or null; only hits against the front of the surface count. */
        public double[] hit(Vec3d start, Vec3d end)
        {
            Vec3d delta = end.func_178788_d(start);
            double denominator = delta.func_72430_b(normal);
            // A segment travelling with the normal or parallel to it can only meet the back or
            // never cross, so it is rejected.
            if (denominator >= -1.0e-9)
            {
                return null;
            }

            // t is where the segment crosses the plane through origin; the overlay offset used by
            // point is not applied here.
            double t = origin.func_178788_d(start).func_72430_b(normal) / denominator;
            if (t < 0.0 || t > 1.0)
            {
                return null;
            }

            Vec3d p = start.func_178787_e(delta.func_186678_a(t)).func_178788_d(origin);
            // Each dot product divided by the squared length gives the fraction along u and v.
            // Example: origin 0, u (1,0,0), v (0,1,0), normal (0,0,1), segment (0.5,0.5,1) to
            // (0.5,0.5,-1): denominator -2, t 0.5, result {0.5, 0.5, 0.5}.
            double x = p.func_72430_b(u) / u.func_189985_c(), y = p.func_72430_b(v) / v.func_189985_c();
            return x >= 0.0 && x <= 1.0 && y >= 0.0 && y <= 1.0 ? new double[] { x, y, t } : null;
        }
    }
}
