// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.renderer.block.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ResourceLocation;
import org.lwjgl.util.vector.Vector3f;

// A block model read from its JSON: elements with faces and rotations, texture variables, parent.
public class ModelBlock {
    private final List<BlockPart> field_178324_i;
    private final boolean field_178322_i;
    private final boolean field_178319_j;
    protected final Map<String, String> field_178318_c;
    public ModelBlock field_178315_d;
    protected ResourceLocation field_178317_b;
    public String field_178317_a = "";

    public ModelBlock(ResourceLocation parent, List<BlockPart> elements, Map<String, String> textures,
            boolean ambientOcclusion, boolean gui3d) {
        this.field_178324_i = elements;
        this.field_178322_i = ambientOcclusion;
        this.field_178319_j = gui3d;
        this.field_178318_c = textures;
        this.field_178317_b = parent;
    }

    /**
     * Reads only parent, textures, elements and ambientocclusion. The display transforms and item
     * overrides in the JSON are skipped, unlike Minecraft's deserializer, which reads both. gui3d
     * is true here as it is there.
     */
    public static ModelBlock func_178307_a(Reader reader) {
        JsonObject json = new JsonParser().parse(reader).getAsJsonObject();
        ResourceLocation parent = json.has("parent") ? new ResourceLocation(json.get("parent").getAsString()) : null;
        Map<String, String> textures = new HashMap<>();
        if (json.has("textures")) {
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("textures").entrySet()) {
                textures.put(e.getKey(), e.getValue().getAsString());
            }
        }
        List<BlockPart> elements = new ArrayList<>();
        if (json.has("elements")) {
            for (JsonElement e : json.getAsJsonArray("elements")) elements.add(part(e.getAsJsonObject()));
        }
        boolean ao = !json.has("ambientocclusion") || json.get("ambientocclusion").getAsBoolean();
        return new ModelBlock(parent, elements, textures, ao, true);
    }

    private static Vector3f vec(JsonArray a) {
        return new Vector3f(a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat());
    }

    /**
     * Nothing is validated in this stub. Minecraft rejects coordinates outside -16 to 32, rotation
     * angles other than 0, ±22.5 and ±45, and elements with no faces.
     */
    private static BlockPart part(JsonObject o) {
        Vector3f from = vec(o.getAsJsonArray("from"));
        Vector3f to = vec(o.getAsJsonArray("to"));
        BlockPartRotation rotation = null;
        if (o.has("rotation")) {
            JsonObject r = o.getAsJsonObject("rotation");
            Vector3f origin = vec(r.getAsJsonArray("origin"));
            origin.scale(0.0625F);
            EnumFacing.Axis axis = EnumFacing.Axis.valueOf(r.get("axis").getAsString().toUpperCase(java.util.Locale.ROOT));
            boolean rescale = r.has("rescale") && r.get("rescale").getAsBoolean();
            rotation = new BlockPartRotation(origin, axis, r.get("angle").getAsFloat(), rescale);
        }
        Map<EnumFacing, BlockPartFace> faces = new EnumMap<>(EnumFacing.class);
        if (o.has("faces")) {
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("faces").entrySet()) {
                JsonObject f = e.getValue().getAsJsonObject();
                EnumFacing side = EnumFacing.valueOf(e.getKey().toUpperCase(java.util.Locale.ROOT));
                float[] uv = null;
                if (f.has("uv")) {
                    JsonArray a = f.getAsJsonArray("uv");
                    uv = new float[] {a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat(), a.get(3).getAsFloat()};
                }
                int uvRotation = f.has("rotation") ? f.get("rotation").getAsInt() : 0;
                EnumFacing cull = f.has("cullface") ? EnumFacing.valueOf(f.get("cullface").getAsString().toUpperCase(java.util.Locale.ROOT)) : null;
                int tint = f.has("tintindex") ? f.get("tintindex").getAsInt() : -1;
                faces.put(side, new BlockPartFace(cull, tint, f.get("texture").getAsString(), new BlockFaceUV(uv, uvRotation)));
            }
        }
        boolean shade = !o.has("shade") || o.get("shade").getAsBoolean();
        return new BlockPart(from, to, faces, rotation, shade);
    }

    public List<BlockPart> func_178298_a() {
        return field_178324_i.isEmpty() && field_178315_d != null ? field_178315_d.func_178298_a()
            : Collections.unmodifiableList(field_178324_i);
    }

    public boolean func_178309_b() {
        return field_178315_d != null ? field_178315_d.func_178309_b() : field_178322_i;
    }

    public boolean func_178311_c() {
        return field_178319_j;
    }

    public ResourceLocation func_178305_e() {
        return field_178317_b;
    }

    public boolean func_178300_b(String name) {
        return !"missingno".equals(func_178308_c(name));
    }

    /**
     * A name without a leading # is returned as it stands in this stub. Minecraft adds the # and
     * resolves the name as a texture variable.
     */
    public String func_178308_c(String name) {
        String texture = name;
        for (int depth = 0; depth < 32 && texture.startsWith("#"); depth++) {
            String found = lookup(texture.substring(1));
            if (found == null) return "missingno";
            texture = found;
        }
        return texture.startsWith("#") ? "missingno" : texture;
    }

    private String lookup(String variable) {
        for (ModelBlock m = this; m != null; m = m.field_178315_d) {
            String t = m.field_178318_c.get(variable);
            if (t != null) return t;
        }
        return null;
    }
}
