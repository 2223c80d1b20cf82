// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.client.renderer.block.model;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.resources.model.Material;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;

import org.joml.Vector3f;

/** A block model read from JSON: its texture variables and elements (the parent is not followed). */
public class BlockModel {
    private final Map<String, String> textures;
    private final List<BlockElement> elements;
    private final boolean ambientOcclusion;

    public BlockModel(Map<String, String> textures, List<BlockElement> elements, boolean ambientOcclusion) {
        this.textures = textures;
        this.elements = elements;
        this.ambientOcclusion = ambientOcclusion;
    }

    public static BlockModel fromString(String json) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        Map<String, String> textures = new LinkedHashMap<>();
        if (root.has("textures"))
            for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("textures").entrySet()) textures.put(e.getKey(), e.getValue().getAsString());
        List<BlockElement> elements = new ArrayList<>();
        if (root.has("elements")) for (JsonElement e : root.getAsJsonArray("elements")) elements.add(element(e.getAsJsonObject()));
        boolean ao = !root.has("ambientocclusion") || root.get("ambientocclusion").getAsBoolean();
        return new BlockModel(textures, elements, ao);
    }

    private static Vector3f vector(JsonArray array) {
        return new Vector3f(array.get(0).getAsFloat(), array.get(1).getAsFloat(), array.get(2).getAsFloat());
    }

    private static BlockElement element(JsonObject json) {
        // Any coordinates are taken; Minecraft rejects from and to values outside -16 to 32.
        Vector3f from = vector(json.getAsJsonArray("from"));
        Vector3f to = vector(json.getAsJsonArray("to"));
        BlockElementRotation rotation = null;
        if (json.has("rotation")) {
            JsonObject r = json.getAsJsonObject("rotation");
            // Any angle is taken here; Minecraft's parser rejects angles other than 0, 22.5 or 45
            // either way.
            rotation = new BlockElementRotation(vector(r.getAsJsonArray("origin")).mul(0.0625F),
                    Direction.Axis.byName(r.get("axis").getAsString()), r.get("angle").getAsFloat(),
                    r.has("rescale") && r.get("rescale").getAsBoolean());
        }
        boolean shade = !json.has("shade") || json.get("shade").getAsBoolean();
        Map<Direction, BlockElementFace> faces = new EnumMap<>(Direction.class);
        BlockElement element = new BlockElement(from, to, faces, rotation, shade);
        if (json.has("faces"))
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("faces").entrySet()) {
                Direction side = Direction.byName(e.getKey());
                JsonObject f = e.getValue().getAsJsonObject();
                float[] uvs = null;
                if (f.has("uv")) {
                    JsonArray a = f.getAsJsonArray("uv");
                    uvs = new float[] {a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat(), a.get(3).getAsFloat()};
                }
                if (uvs == null) uvs = element.uvsByFace(side);
                String texture = f.get("texture").getAsString();
                Direction cull = f.has("cullface") ? Direction.byName(f.get("cullface").getAsString()) : null;
                int tint = f.has("tintindex") ? f.get("tintindex").getAsInt() : BlockElementFace.NO_TINT;
                // Any face rotation is kept; Minecraft accepts only 0, 90, 180 or 270.
                faces.put(side, new BlockElementFace(cull, tint, texture.startsWith("#") ? texture.substring(1) : texture,
                        new BlockFaceUV(uvs, f.has("rotation") ? f.get("rotation").getAsInt() : 0)));
            }
        return element;
    }

    public List<BlockElement> getElements() {
        return elements;
    }

    public boolean hasAmbientOcclusion() {
        return ambientOcclusion;
    }

    public boolean hasTexture(String name) {
        return textures.containsKey(name.startsWith("#") ? name.substring(1) : name);
    }

    /** The texture a variable names, following "#other" references; the missing texture when it names none. */
    public Material getMaterial(String name) {
        String value = name.startsWith("#") ? name.substring(1) : name;
        // The walk gives up after 16 hops; Minecraft follows any chain and returns the missing
        // texture only on a loop, so a longer chain resolves there but not here.
        for (int depth = 0; depth < 16; depth++) {
            String next = textures.get(value);
            if (next == null) return new Material(InventoryMenu.BLOCK_ATLAS, ResourceLocation.withDefaultNamespace("missingno"));
            if (!next.startsWith("#")) return new Material(InventoryMenu.BLOCK_ATLAS, ResourceLocation.parse(next));
            value = next.substring(1);
        }
        return new Material(InventoryMenu.BLOCK_ATLAS, ResourceLocation.withDefaultNamespace("missingno"));
    }
}
