// Stand-in for Minecraft 1.12.2 (no registry serves it): only what the mod calls.
package net.minecraft.client.renderer;

// Uploads nothing: the builder is emptied as after a draw.
public class WorldVertexBufferUploader {
    public void func_181679_a(BufferBuilder buffer) {
        buffer.func_178965_a();
    }
}
