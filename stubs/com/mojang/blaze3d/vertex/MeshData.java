// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls; draws nothing.
package com.mojang.blaze3d.vertex;

/** The vertices a builder collected, ready to upload. */
public class MeshData implements AutoCloseable {
    private final int vertexCount;

    MeshData(int vertexCount) {
        this.vertexCount = vertexCount;
    }

    public int vertexCount() {
        return vertexCount;
    }

    /**
     * Releases nothing; Minecraft's close frees its buffers.
     */
    @Override
    public void close() {
    }
}
