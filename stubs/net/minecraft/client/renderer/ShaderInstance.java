// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls; draws nothing.
package net.minecraft.client.renderer;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

/**
 * A named shader read as the game reads it: its definition (shaders/core/NAME.json) with the vertex and fragment
 * programs it names (.vsh, .fsh, which must be there) and the uniforms it declares; nothing is compiled.
 */
public class ShaderInstance implements AutoCloseable {
    private final ResourceLocation name;
    private final Map<String, Uniform> uniforms = new HashMap<>();

    public ShaderInstance(ResourceProvider resources, ResourceLocation name, VertexFormat format) throws IOException {
        this.name = name;
        JsonObject definition;
        try (Reader in = resources.getResourceOrThrow(name.withPath("shaders/core/" + name.getPath() + ".json")).openAsReader()) {
            definition = JsonParser.parseReader(in).getAsJsonObject();
        }
        for (String stage : new String[] {"vertex", "fragment"}) {
            ResourceLocation program = ResourceLocation.parse(definition.get(stage).getAsString());
            try (InputStream in = resources.open(program.withPath("shaders/core/" + program.getPath() + (stage.equals("vertex") ? ".vsh" : ".fsh")))) {
                in.readAllBytes();
            }
        }
        if (definition.has("uniforms")) {
            for (JsonElement declared : definition.getAsJsonArray("uniforms")) {
                Uniform uniform = new Uniform(declared.getAsJsonObject().get("name").getAsString());
                // Only the first listed value is set, as one float; Minecraft reads the declared
                // type, the count and every value.
                uniform.set(declared.getAsJsonObject().getAsJsonArray("values").get(0).getAsFloat());
                uniforms.put(uniform.getName(), uniform);
            }
        }
    }

    /** The uniform the definition declares by that name; null for any other. */
    public Uniform getUniform(String uniform) {
        return uniforms.get(uniform);
    }

    public String getName() {
        return name.toString();
    }

    @Override
    public void close() {
    }
}
