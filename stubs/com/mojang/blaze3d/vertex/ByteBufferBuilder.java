// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls; draws nothing.
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder implements AutoCloseable {
    private final int capacity;

    /**
     * Reserves nothing; Minecraft's allocates native memory.
     */
    public ByteBufferBuilder(int capacity) {
        this.capacity = capacity;
    }

    public int capacity() {
        return capacity;
    }

    @Override
    public void close() {
    }
}
