/*
 * Reads the bundled ship system catalog once, in the static initialiser, into three shared tables:
 * faces per model id, whole-block dimensions per id, and the set of materials in use. Each catalog
 * face becomes a CanopyMesh.Face with vertices, texture coordinates, a material and a double-sided
 * flag. Dimensions come from the record's footprint and its highest vertex. bounds then scans one
 * model's faces for a box clamped to the unit cell.
 */
package com.evmevel.shipsystems;

import com.evmevel.canopy.CanopyMesh;
import com.google.gson.JsonArray;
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

import net.minecraft.util.math.Vec3d;

/**
 * Ship system meshes, read once from the bundled catalog. A model is drawn in its own frame (x
 * right, y up from the mount face, z back) and placed through MountFrame.
 */
public final class ShipSystemMesh {
    /** Model id to faces, in catalog order; each id is also the block's and its item's name. */
    public static final Map<String, List<CanopyMesh.Face>> MODELS = new LinkedHashMap<>();
    /** Model id to whole-block width, length and height, each rounded up with a floor of 1. */
    public static final Map<String, int[]> DIMENSIONS = new HashMap<>();
    /** Every material named by a loaded face; each is a sprite under blocks/ship_systems/. */
    public static final Set<String> MATERIALS = new LinkedHashSet<>();

    static {
        // A missing resource or a malformed record throws here, inside the static initialiser, so
        // the class then fails to initialise.
        try (InputStream in = ShipSystemMesh.class.getResourceAsStream("/assets/evmevel/data/ship_systems.json")) {
            if (in == null) throw new IllegalStateException("Missing ship system catalog");
            // The catalog is a JSON array of records, each with id, footprint and faces; each face
            // has v, uv, material and an optional double.
            for (JsonElement raw : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonArray()) {
                JsonObject record = raw.getAsJsonObject();
                List<CanopyMesh.Face> faces = new ArrayList<>();
                // top tracks the largest field_72448_b among the record's vertices and never goes
                // below 0.
                double top = 0;
                for (JsonElement faceRaw : record.getAsJsonArray("faces")) {
                    JsonObject json = faceRaw.getAsJsonObject();
                    JsonArray points = json.getAsJsonArray("v"), uvs = json.getAsJsonArray("uv");
                    CanopyMesh.Face face = new CanopyMesh.Face();
                    face.vertices = new Vec3d[points.size()];
                    face.uv = new double[points.size()][];
                    for (int i = 0; i < points.size(); i++) {
                        // v and uv are read at the same index, so uv needs at least as many
                        // entries as v.
                        JsonArray p = points.get(i).getAsJsonArray(), u = uvs.get(i).getAsJsonArray();
                        face.vertices[i] = new Vec3d(p.get(0).getAsDouble(), p.get(1).getAsDouble(), p.get(2).getAsDouble());
                        face.uv[i] = new double[] {u.get(0).getAsDouble(), u.get(1).getAsDouble()};
                        top = Math.max(top, face.vertices[i].field_72448_b);
                    }
                    // baseMaterial starts out equal to material.
                    face.material = face.baseMaterial = json.get("material").getAsString();
                    face.doubleSided = json.has("double") && json.get("double").getAsBoolean();
                    MATERIALS.add(face.material);
                    faces.add(face);
                }
                String id = record.get("id").getAsString();
                JsonArray footprint = record.getAsJsonArray("footprint");
                // A repeated id replaces the earlier faces and dimensions, and the LinkedHashMap
                // keeps the id in its first position.
                MODELS.put(id, Collections.unmodifiableList(faces));
                // Footprint 1.5 by 0.4 with top 2.0 gives {2, 1, 2}; a flat model with top 0 still
                // gets height 1.
                DIMENSIONS.put(id, new int[] {Math.max(1, (int) Math.ceil(footprint.get(0).getAsDouble())),
                        Math.max(1, (int) Math.ceil(footprint.get(1).getAsDouble())), Math.max(1, (int) Math.ceil(top))});
            }
        } catch (IOException error) {
            // The checked exception is wrapped so the static block can throw it.
            throw new UncheckedIOException(error);
        }
    }

    private ShipSystemMesh() {}

    /** The least and greatest corner of the model's vertices in its own frame, kept within the unit cell. */
    public static double[] bounds(String id) {
        // The box starts inverted, with minimums 1 and maximums 0, so real vertices replace both;
        // a model with no vertices returns {1, 1, 1, 0, 0, 0}.
        double[] box = {1, 1, 1, 0, 0, 0};
        // An id not in MODELS makes get return null, and the loop then throws
        // NullPointerException.
        for (CanopyMesh.Face face : MODELS.get(id))
            for (Vec3d v : face.vertices) {
                double[] p = {v.field_72450_a, v.field_72448_b, v.field_72449_c};
                for (int axis = 0; axis < 3; axis++) {
                    // Values are clamped into 0..1: a vertex at -0.2 leaves the minimum at 0, and
                    // one at 1.4 caps the maximum at 1.
                    box[axis] = Math.max(0, Math.min(box[axis], p[axis]));
                    box[axis + 3] = Math.min(1, Math.max(box[axis + 3], p[axis]));
                }
            }
        return box;
    }
}
