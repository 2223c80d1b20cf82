// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls; draws nothing.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    public static void drawWithShader(MeshData mesh) {
        mesh.close();
    }
}
