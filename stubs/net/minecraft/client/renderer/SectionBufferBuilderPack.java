// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls; draws nothing.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;

public class SectionBufferBuilderPack implements AutoCloseable {
    private final Map<RenderType, ByteBufferBuilder> buffers = new HashMap<>();

    public ByteBufferBuilder buffer(RenderType type) {
        // A buffer is made on first request for any render type; Minecraft's pack makes one per
        // chunk layer up front.
        return buffers.computeIfAbsent(type, t -> new ByteBufferBuilder(t.bufferSize()));
    }

    @Override
    public void close() {
        buffers.values().forEach(ByteBufferBuilder::close);
    }
}
