// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls; draws nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    static BufferSource immediate(ByteBufferBuilder storage) {
        return new BufferSource(storage);
    }

    class BufferSource implements MultiBufferSource {
        /** While the launcher draws a frame: where every buffer source's vertices go, kept (null when not kept). */
        public static MultiBufferSource drawnInto;
        protected final ByteBufferBuilder sharedBuffer;

        protected BufferSource(ByteBufferBuilder sharedBuffer) {
            this.sharedBuffer = sharedBuffer;
        }

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            if (drawnInto != null) return drawnInto.getBuffer(type);
            return new BufferBuilder(sharedBuffer, type.mode(), type.format());
        }

        public void endBatch() {
        }

        public void endBatch(RenderType type) {
        }
    }
}
