// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls; draws nothing.
package net.minecraft.client.renderer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

/** A named shader with its uniforms; nothing is compiled. */
public class ShaderInstance implements AutoCloseable {
    private final ResourceLocation name;
    private final Map<String, Uniform> uniforms = new HashMap<>();

    public ShaderInstance(ResourceProvider resources, ResourceLocation name, VertexFormat format) throws IOException {
        this.name = name;
    }

    public Uniform getUniform(String uniform) {
        return uniforms.computeIfAbsent(uniform, Uniform::new);
    }

    public String getName() {
        return name.toString();
    }

    @Override
    public void close() {
    }
}
