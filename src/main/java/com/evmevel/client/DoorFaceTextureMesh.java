/*
 * Covers the front and back Z faces of an axis-aligned box with repeated copies of one sprite,
 * writing white, lit, normal-carrying quads into a BufferBuilder. The overloads default aspect and
 * scale to 1.
 */
package com.evmevel.client;

import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/** Tiles a sprite across the two Z faces of a door box. */
final class DoorFaceTextureMesh {
    static void draw(BufferBuilder buffer, TextureAtlasSprite sprite, double[] b, int light) {
        draw(buffer, sprite, b, light, 1.0);
    }

    static void draw(BufferBuilder buffer, TextureAtlasSprite sprite, double[] b, int light, double aspect) {
        draw(buffer, sprite, b, light, aspect, 1.0);
    }

    static void draw(BufferBuilder buffer, TextureAtlasSprite sprite, double[] b, int light, double aspect,
                     double scale) {
        draw(buffer, sprite, b, light, aspect, scale, scale);
    }

    static void draw(BufferBuilder buffer, TextureAtlasSprite sprite, double[] b, int light, double aspect,
                     double scaleX, double scaleY) {
        // Tile size in blocks: aspect 2 at scale 1 gives 2 by 1, aspect 0.5 gives 1 by 2, and a
        // scale of 2 halves both.
        final double width = Math.max(1.0, aspect) / scaleX, height = Math.max(1.0, 1.0 / aspect) / scaleY;
        // b holds min x, y, z then max x, y, z; the 1e-9 margin stops rounding from adding a
        // sliver tile at the far edge.
        for (double x = b[0]; x < b[3] - 1e-9; x += width)
            for (double y = b[1]; y < b[4] - 1e-9; y += height) {
                double x1 = Math.min(x + width, b[3]), y1 = Math.min(y + height, b[4]);
                // The last tile is clipped rather than squeezed: in a 3-wide box with width 2, the
                // second tile spans 1, so u = 0.5 and only half the sprite shows.
                double u = (x1 - x) / width, spanV = (y1 - y) / height;
                // Side 0 is the face at b[2] facing -Z, side 1 the face at b[5] facing +Z.
                for (int side = 0; side < 2; side++) {
                    double z = b[side == 0 ? 2 : 5];
                    // The two faces list their vertices in opposite order so each winds outward; V
                    // runs from 1 at the lower edge up to 1 - spanV.
                    double[][] p = side == 0
                            ? new double[][] { {x,y,z,0,1},{x,y1,z,0,1-spanV},{x1,y1,z,u,1-spanV},{x1,y,z,u,1} }
                            : new double[][] { {x,y,z,0,1},{x1,y,z,u,1},{x1,y1,z,u,1-spanV},{x,y1,z,0,1-spanV} };
                    // UV fractions are scaled by 16 for the sprite lookup, and the packed light is
                    // split into its high and low 16 bits.
                    for (double[] v : p)
                        buffer.func_181662_b(v[0], v[1], v[2])
                                .func_181669_b(255, 255, 255, 255)
                                .func_187315_a(sprite.func_94214_a(v[3] * 16),
                                        sprite.func_94207_b(v[4] * 16))
                                .func_187314_a(light >>> 16, light & 0xFFFF)
                                .func_181663_c(0, 0, side == 0 ? -1 : 1).func_181675_d();
                }
            }
    }
}
