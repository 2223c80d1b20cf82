/*
 * Draws the Maxwell drive of a constructor tile: a body mesh and a lights mesh from the
 * constructor model cache, then flat textured quads for three inlet ports and a fuel gauge with up
 * to eight bars. The meshes come from per-size tables built at class load, indexed by the clamped
 * model number and by the layout width's position in MaxwellEngine.widths(). When no table entry
 * fits, the generic body is scaled instead. draw looks sprites up in the atlas by the same names
 * that stitch passes to it.
 */
package com.evmevel.client.constructors;

import com.evmevel.blocks.FrameMachineDesign;
import com.evmevel.drives.MaxwellEngine;
import com.evmevel.drives.MaxwellModels;
import com.evmevel.machines.CoreLayout;
import com.evmevel.tiles.TileEntityConstructor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureMap;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;

/**
 * Draws the Maxwell drive body and lights, its fluid inlet ports and the fuel gauge.
 */
final class MaxwellRenderer {
    private static final String BODY = "longburn_drive/maxwell_body.obj";
    private static final String INLET = "evmevel:blocks/resource_ports/fluid_in_off";
    private static final String GAUGE = "evmevel:blocks/longburn_drive/maxwell_gauge";
    private static final String BAR = "evmevel:blocks/longburn_drive/maxwell_gauge_bar";
    static final String BELL_HEAT = "evmevel:blocks/longburn_drive/maxwell_bell_heat";
    /**
     * Packs two 16-bit light halves; vertex splits them with >>> 16 and & 0xFFFF, so 0xF000F0
     * gives 0xF0 and 0xF0.
     */
    private static final int FULL_LIGHT = 0xF000F0;
    private static final int BARS = 8;
    private static final int[] WIDTHS = MaxwellEngine.widths();
    /**
     * Row 0 of both tables stays null because the static loop starts at model 1; model 0 always
     * takes the generic branch in draw.
     */
    private static final String[][] BODIES = new String[3][WIDTHS.length];
    private static final String[][] LIGHTS = new String[3][WIDTHS.length];
    static {
        for (int model = 1; model < 3; model++) {
            for (int i = 0; i < WIDTHS.length; i++) {
                BODIES[model][i] = "longburn_drive/" + MaxwellModels.body(model, WIDTHS[i]);
                LIGHTS[model][i] =
                        "longburn_drive/" + MaxwellModels.lights(model, WIDTHS[i]);
            }
        }
    }

    private MaxwellRenderer() {
    }

    static void stitch(TextureMap atlas) {
        for (String sprite : new String[] {
                INLET, GAUGE, BAR, BELL_HEAT, "evmevel:blocks/longburn_drive/maxwell_exhaust_gas"
        }) {
            atlas.func_174942_a(new ResourceLocation(sprite));
        }
    }

    static void draw(TileEntityConstructor tile, BufferBuilder buffer,
                     double x, double y, double z, int light) {
        EnumFacing front = tile.facing();
        FrameMachineDesign spec = tile.core().specification();
        CoreLayout shape = tile.layout();
        // Scales stretch the generic body from the design footprint to the current layout, e.g.
        // layout width 6 over design width 4 gives 1.5.
        double widthScale = (double) shape.width / (double) spec.width;
        double depthScale = (double) shape.depth / (double) spec.depth;
        int level = tile.maxwellActiveLevel();
        int size = sizeIndex(shape.width);
        int model = MaxwellModels.clamp(tile.driveSettings().model);
        // Falls back when the model is 0, the width is not in WIDTHS, or the depth differs from
        // the one MaxwellEngine expects for that width.
        if (model == 0 || size < 0
                || shape.depth != MaxwellEngine.depth(shape.width)) {
            // No per-size model: scale the generic body and place the bell light on it.
            UniversalConstructorModelCache.getByKey(BODY).emitScaled(buffer,
                    x, y, z, front, spec.width, spec.depth, light,
                    1f, widthScale, widthScale, depthScale);
            // bx centres the light scaled to 0.99 across the width and lifts it by the same
            // margin; width 4 gives 0.02. For depth 4, ax is 2.7 and az is 0.02, chosen by facing
            // on the X or Z axis.
            double bx = shape.width * (1d - 0.99d) / 2d;
            double ax = shape.depth * 0.6749999999999999d;
            double az = shape.depth * 0.005d;
            double bellX = front == EnumFacing.WEST ? ax
                    : front == EnumFacing.EAST ? az : bx;
            double bellZ = front == EnumFacing.NORTH ? ax
                    : front == EnumFacing.SOUTH ? az : bx;
            UniversalConstructorModelCache.getByKey(LIGHTS[1][0]).emitScaled(
                    buffer, x + bellX, y + bx, z + bellZ, front,
                    spec.width, spec.depth,
                    level == 0 ? light : FULL_LIGHT, level == 0 ? 0.35f : 1f,
                    widthScale * 0.99d, widthScale * 0.99d, depthScale * 0.32d,
                    level);
        } else {
            UniversalConstructorModelCache.getByKey(BODIES[model][size])
                    .emitScaled(buffer, x, y, z, front, shape.width, shape.depth,
                            light, 1f, 1d, 1d, 1d);
            UniversalConstructorModelCache.getByKey(LIGHTS[model][size])
                    .emitScaled(buffer, x, y, z, front, shape.width, shape.depth,
                            level == 0 ? light : FULL_LIGHT, level == 0 ? 0.35f : 1f,
                            1d, 1d, 1d, level);
        }

        // Removes the render origin offset and the tile's own position from x, y and z; face()
        // then adds back the BlockPos it is given.
        BlockPos offset = tile.renderOriginOffset();
        x -= offset.func_177958_n() + tile.func_174877_v().func_177958_n();
        y -= offset.func_177956_o() + tile.func_174877_v().func_177956_o();
        z -= offset.func_177952_p() + tile.func_174877_v().func_177952_p();

        TextureMap atlas = Minecraft.func_71410_x().func_147117_R();
        TextureAtlasSprite inlet = atlas.func_110572_b(INLET);
        // A half extent of 0.4375 makes each port quad 0.875 wide, leaving a 1/16 border, and
        // 0.001 lifts it just off the block face.
        face(buffer, inlet, tile.maxwellPort(front), front, x, y, z,
                -0.4375d, 0.4375d, -0.4375d, 0.4375d, light, 0.001d);
        EnumFacing left = front.func_176735_f();
        EnumFacing right = front.func_176746_e();
        face(buffer, inlet, tile.maxwellPort(left), left, x, y, z,
                -0.4375d, 0.4375d, -0.4375d, 0.4375d, light, 0.001d);
        face(buffer, inlet, tile.maxwellPort(right), right, x, y, z,
                -0.4375d, 0.4375d, -0.4375d, 0.4375d, light, 0.001d);

        // The gauge sits one column past the width centre, at the height centre, in layer 0, and
        // faces the front.
        BlockPos gauge = tile.cell(MaxwellEngine.faceCenter(shape.width) + 1, MaxwellEngine.faceCenter(shape.height), 0);
        face(buffer, atlas.func_110572_b(GAUGE), gauge, front, x, y, z,
                -0.4375d, 0.4375d, -0.4375d, 0.4375d, light, 0.001d);
        TextureAtlasSprite bar = atlas.func_110572_b(BAR);
        int filled = MaxwellEngine.bars(tile.maxwellFuel(), tile.maxwellCapacity(), BARS);
        for (int i = 0; i < filled; i++) {
            // Bars step 6 × 0.875 / 64 ≈ 0.082 upward from about -0.287 for bar 0, and each is
            // 0.0547 tall; the 0.002 offset draws them in front of the gauge quad at 0.001.
            double bottom = (-21 + 6 * i) * 0.875d / 64d;
            face(buffer, bar, gauge, front, x, y, z, -0.26d, 0.26d,
                    bottom, bottom + 0.0546875d, FULL_LIGHT, 0.002d);
        }
    }

    /**
     * Returns the first index whose width matches, or -1 when none does, which selects the generic
     * body.
     */
    private static int sizeIndex(int width) {
        for (int i = 0; i < WIDTHS.length; i++) {
            if (WIDTHS[i] == width) {
                return i;
            }
        }
        return -1;
    }

    private static void face(BufferBuilder buffer, TextureAtlasSprite tex,
                             BlockPos at, EnumFacing face, double x, double y,
                             double z, double left, double right, double bottom,
                             double top, int light, double offset) {
        // The quad centre is the cell centre pushed half a block plus offset along the face's X
        // and Z direction; y gets no push, so only horizontal faces are placed on a block side.
        double cx = x + at.func_177958_n() + 0.5 + face.func_82601_c() * (0.5 + offset);
        double cy = y + at.func_177956_o() + 0.5;
        double cz = z + at.func_177952_p() + 0.5 + face.func_82599_e() * (0.5 + offset);
        // The rotated facing gives the quad's horizontal axis, along which left and right are
        // measured; bottom and top are plain y offsets.
        EnumFacing u = face.func_176735_f();
        int dx = u.func_82601_c();
        int dz = u.func_82599_e();
        // Corners go bottom-left, bottom-right, top-right, top-left, each paired with the sprite's
        // matching U and V bound.
        vertex(buffer, cx + dx * left, cy + bottom, cz + dz * left,
                tex.func_94209_e(), tex.func_94210_h(), light);
        vertex(buffer, cx + dx * right, cy + bottom, cz + dz * right,
                tex.func_94212_f(), tex.func_94210_h(), light);
        vertex(buffer, cx + dx * right, cy + top, cz + dz * right,
                tex.func_94212_f(), tex.func_94206_g(), light);
        vertex(buffer, cx + dx * left, cy + top, cz + dz * left,
                tex.func_94209_e(), tex.func_94206_g(), light);
    }

    private static void vertex(BufferBuilder buffer, double x, double y, double z,
                               float u, float v, int light) {
        // Each vertex gets opaque white, the given UV and the light split into its high and low 16
        // bits.
        buffer.func_181662_b(x, y, z).func_181666_a(1f, 1f, 1f, 1f)
                .func_187315_a(u, v).func_187314_a(light >>> 16, light & 0xFFFF)
                .func_181675_d();
    }
}
