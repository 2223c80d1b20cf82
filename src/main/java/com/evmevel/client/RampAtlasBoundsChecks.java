/*
 * Renders the material faces of one ramp tile into a private buffer and checks every emitted
 * vertex UV against the bounds of the iron block sprite. It throws at the first vertex outside
 * those bounds and otherwise returns the vertex count.
 */
package com.evmevel.client;

import com.evmevel.ramp.RampGeometry;
import com.evmevel.tiles.TileEntityControlledRamp;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.init.Blocks;

/** Checks that generated ramp material UVs stay inside the iron block sprite. */
final class RampAtlasBoundsChecks {
    static int check(Minecraft mc, TileEntityControlledRamp tile) {
        TextureAtlasSprite sprite = mc.func_175602_ab().func_184389_a(Blocks.field_150339_S.func_176223_P())
            .func_177554_e();
        BufferBuilder buffer = new BufferBuilder(4096);
        // Mode 7 is OpenGL's quad mode, so each face emits four vertices.
        buffer.func_181668_a(7, BlockSurfaceFormat.get());
        TEControlledRamp.FaceEmitter emitter = new TEControlledRamp.FaceEmitter(buffer);
        TEControlledRamp.MaterialFaces faces = new TEControlledRamp.MaterialFaces(tile);
        // Emits every box of pose 0 through one emitter and one shared MaterialFaces.
        for (RampGeometry.Box box : tile.geometry(0)) {
            TEControlledRamp.materialCuboid(emitter, box, tile, 0, faces);
        }
        buffer.func_178977_d();
        // The vertex stride and the byte offset of the first texture pair, with u at that offset
        // and v 4 bytes after it.
        int stride = buffer.func_178973_g().func_177338_f();
        int offset = buffer.func_178973_g().func_177344_b(0);
        for (int vertex = 0; vertex < buffer.func_178989_h(); vertex++) {
            float u = buffer.func_178966_f().getFloat(vertex * stride + offset);
            float v = buffer.func_178966_f().getFloat(vertex * stride + offset + 4);
            // Allows 1.0E-6 past each sprite edge for float rounding.
            if (u < sprite.func_94209_e() - 1.0E-6 || u > sprite.func_94212_f() + 1.0E-6
                    || v < sprite.func_94206_g() - 1.0E-6 || v > sprite.func_94210_h() + 1.0E-6) {
                throw new IllegalStateException("ramp iron atlas escape at " + tile.func_174877_v() + " vertex="
                    + vertex + " uv=" + u + "," + v + " iron=" + sprite.func_94209_e() + ".."
                    + sprite.func_94212_f() + "," + sprite.func_94206_g() + ".." + sprite.func_94210_h());
            }
        }
        return buffer.func_178989_h();
    }

    private RampAtlasBoundsChecks() {
    }
}
