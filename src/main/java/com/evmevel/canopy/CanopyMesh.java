/*
 * Loads every authored canopy mesh once, while the class initializes, from a bundled JSON array
 * into MODELS, DIMENSIONS and MATERIALS. It then adds the derived models and checks the total
 * model count. The physics helpers turn Face lists into posed CanopyFace copies through shared,
 * swinging shell faces open with pose. They hand those copies, with the facing and block
 * coordinates, to CanopyPhysics for boxes or ray hits, and convert the results back to Minecraft
 * types.
 */
package com.evmevel.canopy;

import com.evmevel.screen.VehicleInstrument;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;

/**
 * Authored canopy meshes, read once from the bundled JSON data, with the legacy rotation,
 * collision and ray helpers built on CanopyPhysics and CanopyTransform.
 */
public final class CanopyMesh {
    /** Model id to faces, in the order read. Derived entries replace loaded ones of the same id. */
    public static final Map<String, List<Face>> MODELS = new LinkedHashMap<>();
    /** Model id to whole-block width, length and height, each rounded up with a floor of 1. */
    public static final Map<String, int[]> DIMENSIONS = new HashMap<>();
    /** Every material named by a loaded face. */
    public static final Set<String> MATERIALS = new LinkedHashSet<>();

    static {
        // Runs on first use of the class, so any loading failure here leaves the class
        // uninitialized.
        load();
    }

    private CanopyMesh() {}

    /**
     * Mutable holder of one polygon, with one uv pair per vertex in the same order. The loader
     * sets only vertices, uv, material, baseMaterial, group and doubleSided; the other fields keep
     * their defaults unless other code sets them.
     */
    public static final class Face {
        public Vec3d[] vertices;
        public double[][] uv;
        public String material;
        public String baseMaterial;
        public String group;
        public boolean doubleSided;
        public boolean glazing;
        public boolean tiled;
        public boolean sideGlass;
        /** Instrument shown on this face, or null. */
        public VehicleInstrument display;
        /** Uv spanning a joined main pane, or null. */
        public double[][] joinedStretchUv;
    }

    private static void load() {
        // The resource must exist; a missing file raises IllegalStateException rather than leaving
        // an empty model set.
        try (InputStream in = CanopyMesh.class.getResourceAsStream("/assets/evmevel/data/canopy_meshes.json")) {
            if (in == null) throw new IllegalStateException("Missing authored canopy data");
            for (JsonElement raw : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonArray()) {
                JsonObject record = raw.getAsJsonObject();
                List<Face> faces = new ArrayList<>();
                // Starts at 0, so a mesh wholly below y = 0 still gets height 1.
                double top = 0;
                for (JsonElement faceRaw : record.getAsJsonArray("faces")) {
                    JsonObject json = faceRaw.getAsJsonObject();
                    Face face = new Face();
                    // The vertex count comes from v; uv must hold at least as many entries, or
                    // get(i) throws.
                    int count = json.getAsJsonArray("v").size();
                    face.vertices = new Vec3d[count];
                    face.uv = new double[count][2];
                    for (int i = 0; i < count; i++) {
                        var p = json.getAsJsonArray("v").get(i).getAsJsonArray();
                        var u = json.getAsJsonArray("uv").get(i).getAsJsonArray();
                        face.vertices[i] = new Vec3d(p.get(0).getAsDouble(), p.get(1).getAsDouble(), p.get(2).getAsDouble());
                        face.uv[i][0] = u.get(0).getAsDouble();
                        face.uv[i][1] = u.get(1).getAsDouble();
                        // top tracks the highest vertex y over every face of the record, counting
                        // panes the canopy filter drops later.
                        top = Math.max(top, face.vertices[i].field_72448_b);
                    }
                    face.material = json.get("material").getAsString();
                    // base_material is optional and falls back to material; the rear-pane filter
                    // below matches on it.
                    face.baseMaterial = json.has("base_material") ? json.get("base_material").getAsString() : face.material;
                    face.group = json.get("group").getAsString();
                    face.doubleSided = json.get("double").getAsBoolean();
                    // MATERIALS gets material, not baseMaterial, and also keeps materials of faces
                    // the canopy filter drops later.
                    MATERIALS.add(face.material);
                    faces.add(face);
                }
                String id = record.get("id").getAsString();
                // The standard canopy drops its rear glass pane.
                if (id.equals("canopy")) faces.removeIf(face -> face.baseMaterial.equals("glass")
                        && CanopyShapes.rearPane(face.vertices.length, index -> face.vertices[index].field_72449_c, 2));
                var footprint = record.getAsJsonArray("footprint");
                // A later record with the same id replaces the earlier one in both maps.
                MODELS.put(id, Collections.unmodifiableList(faces));
                // Worked example: footprint [2.3, 1.0] with top 1.4 gives {3, 1, 2}, and a
                // footprint of [0.4, 0.4] still gives 1 by 1.
                DIMENSIONS.put(id, new int[]{Math.max(1, (int) Math.ceil(footprint.get(0).getAsDouble())),
                        Math.max(1, (int) Math.ceil(footprint.get(1).getAsDouble())), Math.max(1, (int) Math.ceil(top))});
            }
        } catch (IOException error) {
            // The static initializer cannot throw checked exceptions, so read and close failures
            // are rethrown unchecked.
            throw new UncheckedIOException(error);
        }
        // Derived entries are built from the loaded data, so they come after it.
        DIMENSIONS.put("long_canopy", new int[]{1, 3, 1});
        MODELS.put("long_canopy", OpeningCanopyGeometry.faces(1, 3, 1, false));
        DIMENSIONS.put("large_front_canopy_glass", new int[]{5, 1, 5});
        MODELS.put("large_front_canopy_glass", LargeCanopyGeometry.faces(5, new LargeCanopySettings()));
        // The count check comes after this call, so any models it adds to MODELS are counted too.
        CanopyVariants.init();
        // The count includes the derived entries, as the port's loader requires.
        if (MODELS.size() != 41) throw new IllegalStateException("Canopy model coverage " + MODELS.size());
    }

    /** Turns a block-local point about the cell centre, from the north-facing model to facing. */
    public static Vec3d rotate(Vec3d v, EnumFacing facing) {
        // Works on offsets from the cell centre. SOUTH negates both offsets, while WEST and EAST
        // swap x and z with one sign flipped. NORTH, UP and DOWN return the point unchanged. For
        // example, (1, y, 0.5) becomes (0.5, y, 0) for WEST and (0.5, y, 1) for EAST.
        double x = v.field_72450_a - 0.5, z = v.field_72449_c - 0.5;
        switch (facing) {
            case SOUTH: return new Vec3d(0.5 - x, v.field_72448_b, 0.5 - z);
            case WEST: return new Vec3d(0.5 + z, v.field_72448_b, 0.5 - x);
            case EAST: return new Vec3d(0.5 - z, v.field_72448_b, 0.5 + x);
            default: return v;
        }
    }

    /**
     * Shell vertices turn about the hinge line at y = 1, z = 2 by the eased opening angle; other
     * vertices, and every vertex at progress 0, stay where they are.
     */
    public static Vec3d pose(Vec3d v, String id, int width, double progress, boolean shell) {
        if (!shell || progress == 0) return v;
        // Smoothstep easing: progress 0.5 stays 0.5, giving 52.5 degrees, and progress 1 gives the
        // full 105. progress is not clamped here.
        double eased = progress * progress * (3.0 - 2.0 * progress);
        double angle = Math.toRadians(105.0 * eased), dy = v.field_72448_b - 1.0, dz = v.field_72449_c - 2.0;
        // Rotation in the y–z plane about y 1, z 2. At 90 degrees, a vertex at y 1, z 3 moves to y
        // 0, z 2.
        return new Vec3d(v.field_72450_a, 1.0 + dy * Math.cos(angle) - dz * Math.sin(angle),
                2.0 + dy * Math.sin(angle) + dz * Math.cos(angle));
    }

    public static List<AxisAlignedBB> collision(List<Face> faces, String id, int width, int progress, EnumFacing facing, BlockPos pos) {
        // The int overload only widens progress; both overloads build plain collision boxes, with
        // windows false.
        return collision(faces, id, width, (double) progress, facing, pos);
    }

    public static List<AxisAlignedBB> collision(List<Face> faces, String id, int width, double progress, EnumFacing facing, BlockPos pos) {
        return boxes(shared(faces, id, width, progress), facing, pos, false);
    }

    /** Glazing faces only, with rails along each edge, for faces already posed. */
    public static List<AxisAlignedBB> windowCollision(List<Face> faces, EnumFacing facing, BlockPos pos) {
        // Progress 0 makes pose return every vertex as is, so the faces keep their given pose and
        // the id and width passed here play no part.
        return boxes(shared(faces, "posed", 1, 0), facing, pos, true);
    }

    public static RayTraceResult trace(List<Face> faces, String id, int width, double progress, EnumFacing facing,
                                       BlockPos pos, Vec3d start, Vec3d end) {
        // A miss returns null. On a hit, the point becomes a Vec3d and the hit's face value goes
        // through EnumFacing.func_82600_a, with the block position attached.
        CanopyPhysics.Hit hit = CanopyPhysics.trace(shared(faces, id, width, progress), facing.func_176745_a(),
                pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p(), point(start), point(end));
        return hit == null ? null : new RayTraceResult(new Vec3d(hit.x, hit.y, hit.z), EnumFacing.func_82600_a(hit.face), pos);
    }

    private static List<AxisAlignedBB> boxes(List<CanopyFace> faces, EnumFacing facing, BlockPos pos, boolean windows) {
        List<AxisAlignedBB> result = new ArrayList<>();
        // CanopyPhysics works on raw coordinates, so the facing and position are unpacked here,
        // and each returned box is rebuilt as an AxisAlignedBB.
        for (CanopyPhysics.Box box : CanopyPhysics.boxes(faces, facing.func_176745_a(),
                pos.func_177958_n(), pos.func_177956_o(), pos.func_177952_p(), windows))
            result.add(new AxisAlignedBB(box.minX, box.minY, box.minZ, box.maxX, box.maxY, box.maxZ));
        return result;
    }

    private static CanopyPoint point(Vec3d v) { return new CanopyPoint(v.field_72450_a, v.field_72448_b, v.field_72449_c); }

    /** Posed copies as shared faces; faces of fewer than three vertices span nothing and are left out. */
    private static List<CanopyFace> shared(List<Face> faces, String id, int width, double progress) {
        List<CanopyFace> result = new ArrayList<>(faces.size());
        for (Face face : faces) {
            // Skipped faces are dropped outright, so the result can be shorter than the input.
            if (face.vertices.length < 3) continue;
            CanopyPoint[] points = new CanopyPoint[face.vertices.length];
            double[][] uv = new double[points.length][];
            for (int i = 0; i < points.length; i++) {
                // Only faces in the shell group swing open; pose leaves every other face in place.
                points[i] = point(pose(face.vertices[i], id, width, progress, "shell".equals(face.group)));
                // Missing or malformed uv entries become {0, 0}. Valid ones are cloned, so the
                // shared copies never alias the loaded arrays.
                uv[i] = face.uv != null && i < face.uv.length && face.uv[i] != null && face.uv[i].length == 2
                        ? face.uv[i].clone() : new double[2];
            }
            result.add(new CanopyFace(points, uv, face.material, face.baseMaterial, face.group, face.doubleSided,
                    face.glazing, face.tiled, face.sideGlass));
        }
        return result;
    }
}
