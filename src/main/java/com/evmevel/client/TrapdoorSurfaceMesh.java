/*
 * Emits a trapdoor's artwork faces into a buffer. TrapdoorSurfaceLayout builds the face layout
 * from the uv table, the face range and the flags. Each emitted vertex goes through
 * TEProgrammableTrapdoor.vertex, with the sprite picked by the face's half flag.
 */
package com.evmevel.client;

import com.evmevel.render.TrapdoorSurfaceLayout;

import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/**
 * Draws the artwork faces of a trapdoor box from its corners and per-corner coordinates, laid out
 * by the shared TrapdoorSurfaceLayout: the lower face of each pair takes the lower sprite, the
 * other the upper. The same rule as the port's NativeTrapdoorMesh surface.
 */
final class TrapdoorSurfaceMesh
{
    private TrapdoorSurfaceMesh() {}

    static void draw(BufferBuilder buffer, TextureAtlasSprite upper, TextureAtlasSprite lower, double[][] corners,
                     double[][] uv, int light, int first, int end, boolean repeat, boolean doorArtwork,
                     boolean customDoor)
    {
        // Both sprites are needed, because any face may take either one; a missing one fails at
        // once instead of partway through the buffer.
        if (upper == null || lower == null)
            throw new IllegalArgumentException("Trapdoor material");
        // A face whose half flag is set takes the lower sprite, the others the upper one.
        TrapdoorSurfaceLayout.build(uv, first, end, repeat, doorArtwork, customDoor).emit(corners,
            (x, y, z, u, v, half, nx, ny, nz) ->
                TEProgrammableTrapdoor.vertex(buffer, half ? lower : upper, x, y, z, u, v, light, nx, ny, nz));
    }
}
