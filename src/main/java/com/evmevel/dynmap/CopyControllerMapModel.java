/*
 * Builds block-map geometry once, at class initialisation, from a JSON block model on the
 * classpath, then re-emits it rotated for each block. model walks and merges the parent chain,
 * texture resolves '#' aliases, and load turns each element face into four textured vertices in
 * block units with a palette index. render turns those vertices by quarter turns about the block's
 * vertical centre line and passes each face to MapSurface.emit. Any load error becomes an
 * IllegalStateException thrown during static initialisation, so the class cannot be used if the
 * model is broken.
 */
package com.evmevel.dynmap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.util.EnumFacing;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.Vec3d;

import org.dynmap.renderer.MapDataContext;
import org.dynmap.renderer.RenderPatch;

final class CopyControllerMapModel {
    /**
     * One face: its palette index and its four vertices, unmodifiable once loaded.
     */
    private static final class Face {
        final int texture;
        final List<MapSurface.Vertex> vertices;
        Face(int texture, List<MapSurface.Vertex> vertices) {
            this.texture = texture;
            this.vertices = vertices;
        }
    }

    private static final List<Face> FACES = load();

    private static double[] array(JsonArray values) {
        double[] out = new double[values.size()];
        for (int i = 0; i < out.length; i++) out[i] = values.get(i).getAsDouble();
        return out;
    }

    /**
     * Returns the model merged with all its parents, root first. parents records every name seen,
     * so a repeated name or a chain of more than 16 files fails. Other child keys, such as
     * elements, replace the parent's wholesale.
     */
    private static JsonObject model(String name, Set<String> parents, int depth) throws IOException {
        if (depth >= 16 || !parents.add(name)) throw new IOException("Cyclic or oversized Copy Controller model parent chain: " + name);
        ResourceLocation location = new ResourceLocation(name);
        String path = location.func_110623_a();
        // Paths with '..' or a leading slash are refused, so the lookup stays under the
        // namespace's models folder.
        if (path.contains("..") || path.startsWith("/")) throw new IOException("Invalid Copy Controller parent path");
        try (InputStream in = CopyControllerMapModel.class.getResourceAsStream("/assets/" + location.func_110624_b() + "/models/" + path + ".json")) {
            if (in == null) throw new IOException("Copy Controller model missing: " + name);
            JsonObject child = new JsonParser().parse(new InputStreamReader(in, "UTF-8")).getAsJsonObject();
            JsonObject merged = child.has("parent") ? model(child.get("parent").getAsString(), parents, depth + 1) : new JsonObject();
            JsonObject textures = new JsonObject();
            // Parent textures are copied first, so child entries with the same key overwrite them.
            if (merged.has("textures")) for (Map.Entry<String, JsonElement> entry : merged.getAsJsonObject("textures").entrySet()) textures.add(entry.getKey(), entry.getValue());
            if (child.has("textures")) for (Map.Entry<String, JsonElement> entry : child.getAsJsonObject("textures").entrySet()) textures.add(entry.getKey(), entry.getValue());
            for (Map.Entry<String, JsonElement> entry : child.entrySet()) if (!entry.getKey().equals("parent") && !entry.getKey().equals("textures")) merged.add(entry.getKey(), entry.getValue());
            merged.add("textures", textures);
            return merged;
        }
    }

    /**
     * Follows '#name' references through the merged textures until a plain path remains; a
     * revisited alias or more than 32 hops throws.
     */
    private static String texture(JsonObject model, String reference) throws IOException {
        Set<String> aliases = new HashSet<String>();
        while (reference.startsWith("#")) {
            if (aliases.size() >= 32 || !aliases.add(reference)) throw new IOException("Cyclic Copy Controller texture alias");
            JsonElement value = model.getAsJsonObject("textures").get(reference.substring(1));
            if (value == null) throw new IOException("Missing Copy Controller texture " + reference);
            reference = value.getAsString();
        }
        return reference;
    }

    private static List<Face> load() {
        try {
            JsonObject model = model("evmevel:block/copy_controller", new HashSet<String>(), 0);
            // Geometry must come from the file or an ancestor; without elements there is nothing
            // to draw.
            if (!model.has("elements")) throw new IOException("Native Copy Controller model has no inherited geometry");
            List<Face> faces = new ArrayList<Face>();
            List<String> palette = Arrays.asList("bottom", "top", "left", "right", "front", "back");
            for (JsonElement value : model.getAsJsonArray("elements")) {
                JsonObject element = value.getAsJsonObject();
                double[] lo = array(element.getAsJsonArray("from")), hi = array(element.getAsJsonArray("to"));
                for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject("faces").entrySet()) {
                    EnumFacing side = EnumFacing.valueOf(entry.getKey().toUpperCase(Locale.ROOT));
                    JsonObject face = entry.getValue().getAsJsonObject();
                    String texture = texture(model, face.get("texture").getAsString());
                    // Only the last path segment counts, and its position in palette becomes the
                    // texture index, so ".../front" gives 4.
                    int index = palette.indexOf(texture.substring(texture.lastIndexOf('/') + 1));
                    if (index < 0) throw new IOException("Unknown Copy Controller texture");
                    double[][] points;
                    // Corner order matches the corners array below: the first point takes (u0,v0),
                    // then (u0,v1), (u1,v1), (u1,v0); values are model units of 0..16.
                    switch (side) {
                        case DOWN: points = new double[][] {{lo[0], lo[1], hi[2]}, {lo[0], lo[1], lo[2]}, {hi[0], lo[1], lo[2]}, {hi[0], lo[1], hi[2]}}; break;
                        case UP: points = new double[][] {{lo[0], hi[1], lo[2]}, {lo[0], hi[1], hi[2]}, {hi[0], hi[1], hi[2]}, {hi[0], hi[1], lo[2]}}; break;
                        case NORTH: points = new double[][] {{hi[0], hi[1], lo[2]}, {hi[0], lo[1], lo[2]}, {lo[0], lo[1], lo[2]}, {lo[0], hi[1], lo[2]}}; break;
                        case SOUTH: points = new double[][] {{lo[0], hi[1], hi[2]}, {lo[0], lo[1], hi[2]}, {hi[0], lo[1], hi[2]}, {hi[0], hi[1], hi[2]}}; break;
                        case WEST: points = new double[][] {{lo[0], hi[1], lo[2]}, {lo[0], lo[1], lo[2]}, {lo[0], lo[1], hi[2]}, {lo[0], hi[1], hi[2]}}; break;
                        default: points = new double[][] {{hi[0], hi[1], hi[2]}, {hi[0], lo[1], hi[2]}, {hi[0], lo[1], lo[2]}, {hi[0], hi[1], lo[2]}};
                    }
                    // Without an explicit uv, the face's extent within the element bounds is used:
                    // a north face from (2,0,2) to (14,12,14) gets {16-14, 16-12, 16-2, 16-0} =
                    // {2,4,14,16}.
                    double[] uv = face.has("uv") ? array(face.getAsJsonArray("uv")) : side == EnumFacing.DOWN ? new double[] {lo[0], 16 - hi[2], hi[0], 16 - lo[2]}
                            : side == EnumFacing.UP ? new double[] {lo[0], lo[2], hi[0], hi[2]}
                            : side == EnumFacing.NORTH ? new double[] {16 - hi[0], 16 - hi[1], 16 - lo[0], 16 - lo[1]}
                            : side == EnumFacing.SOUTH ? new double[] {lo[0], 16 - hi[1], hi[0], 16 - lo[1]}
                            : side == EnumFacing.WEST ? new double[] {lo[2], 16 - hi[1], hi[2], 16 - lo[1]} : new double[] {16 - hi[2], 16 - hi[1], 16 - lo[2], 16 - lo[1]};
                    double[][] corners = {{uv[0], uv[1]}, {uv[0], uv[3]}, {uv[2], uv[3]}, {uv[2], uv[1]}};
                    List<MapSurface.Vertex> vertices = new ArrayList<MapSurface.Vertex>();
                    // Rotation shifts which uv corner each vertex takes: 90 gives vertex 0 corner
                    // 1, and floorMod keeps negative rotations in 0..3.
                    int rotation = face.has("rotation") ? face.get("rotation").getAsInt() / 90 : 0;
                    for (int i = 0; i < 4; i++) {
                        double[] p = points[i], t = corners[Math.floorMod(i + rotation, 4)];
                        // Positions and texture coordinates are divided by 16 to map model units
                        // onto one block.
                        vertices.add(new MapSurface.Vertex(new Vec3d(p[0] / 16, p[1] / 16, p[2] / 16), t[0] / 16, t[1] / 16));
                    }
                    faces.add(new Face(index, Collections.unmodifiableList(vertices)));
                }
            }
            return Collections.unmodifiableList(faces);
        } catch (IOException | RuntimeException error) {
            throw new IllegalStateException("Cannot load native Copy Controller map geometry", error);
        }
    }

    /**
     * Each quarter turn maps (x, z) to (1 - z, x), about the vertical line through the block
     * centre: (0.25, y, 0) becomes (1, y, 0.25). Texture coordinates are unchanged, turns of zero
     * or less leave faces as loaded, and base offsets each palette index. New vertex lists leave
     * the shared FACES untouched.
     */
    static RenderPatch[] render(MapDataContext context, int base, int turns) {
        List<RenderPatch> out = new ArrayList<RenderPatch>();
        for (Face face : FACES) {
            List<MapSurface.Vertex> rotated = new ArrayList<MapSurface.Vertex>();
            for (MapSurface.Vertex vertex : face.vertices) {
                double x = vertex.p.field_72450_a, z = vertex.p.field_72449_c;
                for (int t = 0; t < turns; t++) {
                    double old = x;
                    x = 1 - z;
                    z = old;
                }
                rotated.add(new MapSurface.Vertex(new Vec3d(x, vertex.p.field_72448_b, z), vertex.u, vertex.v));
            }
            MapSurface.emit(context, out, rotated, base + face.texture);
        }
        return out.toArray(new RenderPatch[0]);
    }

    private CopyControllerMapModel() {}
}
